/*
 * Builds the JSON body sent in reply to an authentication dialog: a requestID string and a nested
 * userInput object. userInput in turn nests inputParam, which holds the entered user ID, password,
 * PIN, user code or extension input. The userInput and inputParam getters each store a fresh
 * element map on first use before wrapping it, so a chain such as getUserInput().getInputParam()
 * always reaches the map that sits inside the body. toEntityString then encodes the whole tree as
 * JSON.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

public class AuthDialogInputParameterRequestBody extends WritableElement implements RequestBody {
    private static final String KEY_REQUEST_ID = "requestID";
    private static final String KEY_USER_INPUT = "userInput";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    private static final String TAG = "Auth:DIP_RB";    // AuthDialogInputParameterRequestBody
    /**
     * Dialog type strings. Each equals the like-named DIALOG_TYPE_ constant in AuthDialogRequest,
     * so a type read from a request compares equal to these.
     */
    public static final String VALUE_DIALOG_USERPASS = "dialog_userpass";
    public static final String VALUE_DIALOG_EXTENSION = "dialog_extension";
    public static final String VALUE_DIALOG_PASSWORD = "dialog_password";
    public static final String VALUE_DIALOG_PIN = "dialog_pin";

    @Override
    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    @Override
    public String toEntityString() {
        // Fallback for a failed encode: an EncodedException gives an empty JSON object instead of
        // propagating.
        String str = "{}";
        try {
            // only the keys are logged, the body carries passwords and PINs
            DebugLogger.outputDebugLog("authDialogInputParameter" + values.keySet());
            str = JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            // Only the exception's class name is logged, not its message or stack trace.
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
        }
        return str;
    }
    public AuthDialogInputParameterRequestBody() {
        // Starts from an empty map, so requestID and userInput exist only after they have been set
        // or fetched.
        super(new HashMap<String,Object>());
    }

    public String getRequestId() {
        return getStringValue(KEY_REQUEST_ID);
    }

    /**
     * Uses the same requestID key that AuthDialogRequestInner reads from the incoming request.
     */
    public void setRequestId(String RequestId) {
        setStringValue(KEY_REQUEST_ID, RequestId);
    }
    /**
     * Clears the requestID entry; within this class it is the only remover for that key.
     */
    public String removeLockstate() {
        return removeStringValue(KEY_REQUEST_ID);
    }

    /**
     * First level of lazy creation: an empty map is stored under userInput before it is wrapped,
     * so later calls return a view over that same stored map.
     */
    public UserInput getUserInput() {
        Map<String, Object> data = getObjectValue(KEY_USER_INPUT);
        if (data == null) {
            data = Utils.createElementMap();
            setObjectValue(KEY_USER_INPUT, data);
        }
        return new UserInput(data);
    }

    /**
     * Returns null when no userInput was set; otherwise the removed map is wrapped and is no
     * longer part of the body.
     */
    public UserInput removeUserInput() {
        Map<String, Object> data = removeObjectValue(KEY_USER_INPUT);
        return (data == null) ? null : new UserInput(data);
    }

    /**
     * Nested userInput object with the dialogType and dialogCommand strings and the inputParam
     * sub-object.
     */
    public static class UserInput extends WritableElement{
        private static final String KEY_DIALOG_TYPE = "dialogType";
        private static final String KEY_DIALOG_COMMAND = "dialogCommand";
        private static final String KEY_INPUT_PARAM = "inputParam";
        public UserInput(Map<String,Object> values) {
            super(values);
        }

        public String getDialogType() {
            return getStringValue(KEY_DIALOG_TYPE);
        }

        public void setDialogType(String dialogType) {
            setStringValue(KEY_DIALOG_TYPE, dialogType);
        }

        public String removeDialogType() {
            return removeStringValue(KEY_DIALOG_TYPE);
        }

        public String getDialogCommand() {
            return getStringValue(KEY_DIALOG_COMMAND);
        }

        public void setDialogCommand(String dialogCommand) {
            setStringValue(KEY_DIALOG_COMMAND, dialogCommand);
        }

        /**
         * Removes the dialogCommand entry; the password key is held in InputParam, not here.
         */
        public String removePassword() {
            return removeStringValue(KEY_DIALOG_COMMAND);
        }

        /**
         * Second level of lazy creation: an empty inputParam map is stored inside userInput on
         * first access, so values set through the result end up nested two levels deep in the
         * body.
         */
        public InputParam getInputParam() {
            Map<String, Object> data = getObjectValue(KEY_INPUT_PARAM);
            if (data == null) {
                data = Utils.createElementMap();
                setObjectValue(KEY_INPUT_PARAM, data);
            }
            return new InputParam(data);
        }

        public InputParam removeInputParam() {
            Map<String, Object> data = removeObjectValue(KEY_INPUT_PARAM);
            return (data == null) ? null : new InputParam(data);
        }

    }

    /**
     * Innermost object holding the values the user typed in. Keys that were never set are absent
     * from its map.
     */
    public static class InputParam extends WritableElement {
        private static final String KEY_USER_ID = "userID";
        private static final String KEY_PASSWORD = "password";
        /**
         * The JSON key is pinnumber, in lower case, although the accessors say PinNumber.
         */
        private static final String KEY_PIN_NUMBER = "pinnumber";
        private static final String KEY_USERCODE = "usercode";
        private static final String KEY_EXTENSION_INPUT = "extensionInput";

        public InputParam(Map<String, Object> values) {
            super(values);
        }

        public String getUserID() {
            return getStringValue(KEY_USER_ID);
        }

        public void setUserID(String userID) {
            setStringValue(KEY_USER_ID, userID);
        }

        public String removeUserID() {
            return removeStringValue(KEY_USER_ID);
        }

        public String getPassword() {
            return getStringValue(KEY_PASSWORD);
        }

        public void setPassword(String password) {
            setStringValue(KEY_PASSWORD, password);
        }

        public String removePassword() {
            return removeStringValue(KEY_PASSWORD);
        }

        public String getPinNumber() {
            return getStringValue(KEY_PIN_NUMBER);
        }

        public void setPinNumber(String pin) {
            setStringValue(KEY_PIN_NUMBER, pin);
        }

        public String removePinNumber() {
            return removeStringValue(KEY_PIN_NUMBER);
        }

        public String getUsercode() {
            return getStringValue(KEY_USERCODE);
        }

        public void setUsercode(String usercode) {
            setStringValue(KEY_USERCODE, usercode);
        }

        public String removeUsercode() {
            return removeStringValue(KEY_USERCODE);
        }

        public String getExtentionInput() {
            return getStringValue(KEY_EXTENSION_INPUT);
        }

        public void setExtentionInput(String extensionInput) {
            setStringValue(KEY_EXTENSION_INPUT, extensionInput);
        }

        public String removeExtentionInput() {
            return removeStringValue(KEY_EXTENSION_INPUT);
        }

    }
}
