/*
 * Builds the JSON body of a user authentication request over a HashMap with three top-level
 * entries: credential (a nested map read through Credential), device and extCredential.
 * getCredential creates the nested credential map on its first call and stores it in the body
 * before wrapping it, so Credential works on the same map instance the body holds. toEntityString
 * encodes the whole map, and getContentType reports the matching JSON media type.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.auth;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

/**
 * User authentication request body (JSON)
 */
public class UserAuthRequestRequestBody extends WritableElement implements RequestBody {
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    private static final String KEY_CREDENTIAL = "credential";
    private static final String KEY_AUTH_DEVICE = "device";
    private static final String KEY_EXT_CREDENTIAL = "extCredential";

    private static final String TAG = "Auth:UsrARB";    // UserAuthRequestRequestBody

    public UserAuthRequestRequestBody() {
        // Starts from an empty map, so an entry exists only after a setter or getCredential has
        // added it.
        super(new HashMap<String, Object>());
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    @Override
    public String toEntityString() {
        // Fallback for a failed encode: an EncodedException gives an empty JSON object instead of
        // propagating.
        String result = "{}";
        try {
            // only the keys are logged, the body carries credentials
            DebugLogger.outputDebugLog("userAuthRequest" + values.keySet());
            result = JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            // Only the exception's class name is logged, not its message or stack trace.
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
        }
        return result;
    }

    /**
     * Lazy creation: the first call stores a fresh element map under credential, and later calls
     * find and wrap that same stored map, so repeated calls address one nested object.
     */
    public Credential getCredential() {
        Map<String, Object> data = getObjectValue(KEY_CREDENTIAL);
        if (data == null) {
            data = Utils.createElementMap();
            setObjectValue(KEY_CREDENTIAL, data);
        }
        return new Credential(data);
    }

    /**
     * Takes the credential entry out of the body. Returns null when none was set, otherwise a
     * Credential over the removed map, which is no longer part of the encoded body.
     */
    public Credential removeCredential() {
        Map<String, Object> data = removeObjectValue(KEY_CREDENTIAL);
        return (data == null) ? null : new Credential(data);
    }
    public String getExtCredential() {
        return getStringValue(KEY_EXT_CREDENTIAL);
    }

    public void setExtCredential(String extCredential) {
        setStringValue(KEY_EXT_CREDENTIAL, extCredential);
    }

    public String removeExtCredential() {
        return removeStringValue(KEY_EXT_CREDENTIAL);
    }

    public String getAuthDevice() {
        return getStringValue(KEY_AUTH_DEVICE);
    }

    public void setAuthDevice(String device) {
        this.setStringValue(KEY_AUTH_DEVICE, device);
    }

    public String removeAuthDevice() {
        return removeStringValue(KEY_AUTH_DEVICE);
    }

    /**
     * Writable view over the nested credential map that holds the userID and password strings.
     */
    public static class Credential extends WritableElement {
        public static final String KEY_USER_ID = "userID";
        public static final String KEY_PASSWORD = "password";
        public Credential(Map<String, Object> values) {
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
    }
}
