/*
 * Read-only views over a user authentication request map, walked as nested objects: the top-level
 * "data" object becomes Data, whose "userAuthRequest" object becomes UserAuthRequestInner. That
 * inner view gives the request ID and extended credential as strings and wraps its "credential"
 * and "supplicant" objects as Credential, with user ID and password, and Supplicant, with term,
 * device and requesting application. Every object getter builds a new wrapper per call and returns
 * null when its object is missing, so callers null-check each level before going deeper.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class UserAuthRequest extends Element implements ResponseBody {
    public static final String KEY_DATA = "data";

    public UserAuthRequest(Map<String, Object> values) {
        super(values);
    }

    public static class Data extends Element {
        public static final String KEY_USER_AUTH_REQUEST = "userAuthRequest";

        public Data(Map<String, Object> values) {
            super(values);
        }

        public UserAuthRequestInner getUserAuthRequest() {
            Map<String, Object> value = getObjectValue(KEY_USER_AUTH_REQUEST);
            // Null when the data object has no "userAuthRequest" entry.
            return (value == null) ?
                null :
                new UserAuthRequestInner(value);
        }
    }

    public static class UserAuthRequestInner extends Element {
        public static final String KEY_REQUEST_ID = "requestID";
        public static final String KEY_CREDENTIAL = "credential";
        public static final String KEY_EXT_CREDENTIAL = "extCredential";
        public static final String KEY_SUPPLICANT = "supplicant";

        public UserAuthRequestInner(Map<String, Object> values) {
            super(values);
        }

        public String getRequestID() {
            return getStringValue(KEY_REQUEST_ID);
        }

        public Credential getCredential() {
            Map<String, Object> value = getObjectValue(KEY_CREDENTIAL);
            // Null when no credential object is present, in which case there is no user ID or
            // password to read.
            return (value == null) ?
                null :
                new Credential(value);
        }

        /**
         * Read as a plain string, unlike "credential", which is a nested object.
         */
        public String getExtCredential() {
            return getStringValue(KEY_EXT_CREDENTIAL);
        }

        public Supplicant getSupplicant() {
            Map<String, Object> value = getObjectValue(KEY_SUPPLICANT);
            // Null when the request carries no supplicant object.
            return (value == null) ?
                    null :
                    new Supplicant(value);
        }
    }

    public static class Credential extends Element {
        public static final String KEY_USER_ID = "userID";
        public static final String KEY_PASSWORD = "password";

        public Credential(Map<String, Object> values) {
            super(values);
        }

        public String getUserID() {
            return getStringValue(KEY_USER_ID);
        }

        public String getPassword() {
            return getStringValue(KEY_PASSWORD);
        }
    }

    /**
     * The KEY_ constants are property names; the rest are string values the getters' results can
     * be compared with, the TERM_ ones for the term and the DEVICE_ ones for the device.
     */
    public static class Supplicant extends Element {
        public static final String KEY_TERM = "term";
        public static final String GLOBAL = "global";
        public static final String TERM_REMOTE = "remote";
        public static final String TERM_LOCAL = "local";
        public static final String OTHER = "other";
        public static final String KEY_DEVICE = "device";
        public static final String DEVICE_ICCARD = "iccard";
        public static final String PRINT = "print";
        public static final String WIM = "wim";
        public static final String DEVICE_SOP_EXT_DEVICE = "sopExtDevice";
        public static final String KEY_REQUEST_APPLICATION = "requestApplication";

        public Supplicant(Map<String, Object> values) {
            super(values);
        }

        public String getTerm() {
            return getStringValue(KEY_TERM);
        }

        public String getDevice() {
            return getStringValue(KEY_DEVICE);
        }

        public String getRequestApplication() {
            return getStringValue(KEY_REQUEST_APPLICATION);
        }
    }

    public Data getData() {
        Map<String, Object> value = getObjectValue(KEY_DATA);
        // Null when the map has no "data" object, which is the first null check on the way down to
        // the credential.
        return (value == null) ?
                null :
                new Data(value);
    }
}
