/*
 * Stand-in for the device SDK's REST wrapper (rws.service.property): the body of GET property/auth.
 * The keys are not in the app's code; they are named after the getters that AuthSettingManager
 * calls: {"settings":{"userAuthenticationMethod":"off"|"usercode"|"basic"|"windows"|"ldap",
 * "userAdministratorAuthenticationMethod":bool,"authenticationTimeoutValue":seconds}}. The REST
 * server stand-in must send the same. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.property;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class AuthSettingResponseBody extends Element implements ResponseBody {
    private static final String KEY_SETTINGS = "settings";

    public AuthSettingResponseBody(Map<String, Object> values) {
        super(values);
    }

    public Settings getSettings() {
        Map<String, Object> value = getObjectValue(KEY_SETTINGS);
        return value == null ? null : new Settings(value);
    }

    public static class Settings extends Element {
        private static final String KEY_USER_AUTHENTICATION_METHOD = "userAuthenticationMethod";
        private static final String KEY_USER_ADMINISTRATOR_AUTHENTICATION_METHOD = "userAdministratorAuthenticationMethod";
        private static final String KEY_AUTHENTICATION_TIMEOUT_VALUE = "authenticationTimeoutValue";

        public Settings(Map<String, Object> values) {
            super(values);
        }

        public String getUserAuthenticationMethod() {
            return getStringValue(KEY_USER_AUTHENTICATION_METHOD);
        }

        public boolean getUserAdministratorAuthenticationMethod() {
            return getBooleanValue(KEY_USER_ADMINISTRATOR_AUTHENTICATION_METHOD);
        }

        /**
         * @return the timeout in seconds, or null when absent
         */
        public Integer getAuthenticationTimeoutValue() {
            Number value = (Number) values.get(KEY_AUTHENTICATION_TIMEOUT_VALUE);
            return value == null ? null : value.intValue();
        }
    }
}
