/*
 * Stand-in for the device SDK's REST wrapper (rws.service.property): the body of GET
 * property/authex. The keys are not in the app's code; they are named after the getters that
 * AuthSettingManager calls: {"settings":{"customAuthenticationMethod":bool,"billingCodeFunc":bool}}.
 * The REST server stand-in must send the same. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.property;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class AuthExSettingResponseBody extends Element implements ResponseBody {
    private static final String KEY_SETTINGS = "settings";

    public AuthExSettingResponseBody(Map<String, Object> values) {
        super(values);
    }

    public Settings getSettings() {
        Map<String, Object> value = getObjectValue(KEY_SETTINGS);
        return value == null ? null : new Settings(value);
    }

    public static class Settings extends Element {
        private static final String KEY_CUSTOM_AUTHENTICATION_METHOD = "customAuthenticationMethod";
        private static final String KEY_BILLING_CODE_FUNC = "billingCodeFunc";

        public Settings(Map<String, Object> values) {
            super(values);
        }

        public boolean getCustomAuthenticationMethod() {
            return getBooleanValue(KEY_CUSTOM_AUTHENTICATION_METHOD);
        }

        public boolean getBillingCodeFunc() {
            return getBooleanValue(KEY_BILLING_CODE_FUNC);
        }
    }
}
