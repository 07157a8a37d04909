/*
 * Reads an authentication dialog request from a decoded map through two levels of nesting: the
 * top-level data object, then authDialogRequest inside it. authDialogRequest gives the requestID,
 * the display flag, the dialog type and an extension message. Each level's getter returns null
 * when its key is missing, so callers must check getData() and then getAuthDialogRequest() before
 * reading fields.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class AuthDialogRequest extends Element implements ResponseBody {
    private static final String KEY_DATA = "data";

    /**
     * Expected dialogType values. The usercode and pin_error types have no matching VALUE_
     * constant in AuthDialogInputParameterRequestBody.
     */
    public static final String DIALOG_TYPE_DIALOG_USERPASS = "dialog_userpass";
    public static final String DIALOG_TYPE_DIALOG_USERCODE = "dialog_usercode";
    public static final String DIALOG_TYPE_DIALOG_PIN = "dialog_pin";
    public static final String DIALOG_TYPE_DIALOG_PIN_ERROR = "dialog_pin_error";
    public static final String DIALOG_TYPE_DIALOG_PASSWORD = "dialog_password";
    public static final String DIALOG_TYPE_DIALOG_EXTENSION = "dialog_extension";

    public AuthDialogRequest(Map<String, Object> values) {
        super(values);
    }

    public Data getData() {
        Map<String, Object> data = getObjectValue(KEY_DATA);
        return data == null ? null : new Data(data);
    }

    public static class Data extends Element {
        private static final String KEY_AUTH_DIALOG_REQUEST = "authDialogRequest";

        public Data(Map<String, Object> values) {
            super(values);
        }

        public AuthDialogRequestInner getAuthDialogRequest() {
            Map<String, Object> data = getObjectValue(KEY_AUTH_DIALOG_REQUEST);
            return data == null ? null : new AuthDialogRequestInner(data);
        }

    }
    /**
     * Innermost object, found under data.authDialogRequest.
     */
    public static class AuthDialogRequestInner extends Element {
        private static final String KEY_REQUEST_ID = "requestID";
        private static final String KEY_DISPLAY = "display";
        private static final String KEY_DIALOG_TYPE = "dialogType";
        private static final String KEY_EXTENSION_MESSAGE = "extensionMessage";

        public AuthDialogRequestInner(Map<String, Object> values) {
            super(values);
        }

        public String getRequestID() {
            return getStringValue(KEY_REQUEST_ID);
        }

        /**
         * display is returned as a primitive boolean, so callers have no null case to handle.
         */
        public boolean getDisplay() {
            return getBooleanValue(KEY_DISPLAY);
        }

        public String getDialogType() {
            return getStringValue(KEY_DIALOG_TYPE);
        }

        public String getExtensionMessage() {
            return getStringValue(KEY_EXTENSION_MESSAGE);
        }
    }

}
