/*
 * Builds a JSON registration request whose single top-level entry, "application", is a nested
 * object with an app name, a list of type strings and a boolean HDD access flag. getApplication
 * creates and stores the nested map when none exists, then wraps that map in an Application view
 * for the caller to fill; removeApplication takes the entry out again. Once filled, the content
 * type and encoded text are read for sending, with an empty JSON object returned if encoding
 * fails.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

public class RegisterRequestBody extends WritableElement implements RequestBody {
    private static final String TAG = "Auth:RgstRB";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    private static final String KEY_APPLICATION = "application";

    public RegisterRequestBody() {
        super(new HashMap<String, Object>());
    }

    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    public String toEntityString() {
        try {
            // The map, including any nested application object, is encoded twice: once for the
            // debug log and once for the result.
            DebugLogger.outputDebugLog("toEntityString : " + JsonUtils.getEncoder().encode(values));
            return JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
            // Falling back to "{}" means the application entry is left out of the body whenever
            // encoding fails.
            return "{}";
        }
    }

    public Application getApplication() {
        Map<String, Object> elm = getObjectValue(KEY_APPLICATION);
        // Lazy creation gives a fresh body something to write into; because the new map is stored
        // at once, calling this getter alone puts an "application" entry into the body.
        if (elm == null) {
            elm = Utils.createElementMap();
            setObjectValue(KEY_APPLICATION, elm);
        }
        return new Application(elm);
    }

    public Application removeApplication() {
        Map<String, Object> elm = removeObjectValue(KEY_APPLICATION);
        // Returns the removed entry wrapped in a view, or null when no application was present.
        return elm == null ?
            null :
            new Application(elm);
    }

    /**
     * Writable view over the nested application map; its keys are public so other code can use the
     * same property names.
     */
    public static class Application extends WritableElement {
        public static final String KEY_APP_NAME = "appName";    // アプリ名
        public static final String KEY_TYPE = "type";           // アプリタイプ
        public static final String KEY_HDD_ACCESS = "hddAccess";    // HDDアクセス要求有無

        public Application(Map<String, Object> values) {
            super(values);
        }
        
        public String getAppName() {
            return getStringValue(KEY_APP_NAME);
        }

        public void setAppName(String val) {
            setStringValue(KEY_APP_NAME, val);
        }

        public String removeAppName() {
            return removeStringValue(KEY_APP_NAME);
        }

        /**
         * The type is held as a list of strings, encoded as a JSON array under "type", not as a
         * single string.
         */
        public List<String> getType() {
            return getArrayValue(KEY_TYPE);
        }

        public void setType(List<String> val) {
            setArrayValue(KEY_TYPE, val);
        }

        public List<String> removeType() {
            return removeArrayValue(KEY_TYPE);
        }

        /**
         * Boolean field read through the base class accessor, unlike the two string-or-list fields
         * above.
         */
        public boolean getHddAccess() {
            return getBooleanValue(KEY_HDD_ACCESS);
        }

        public void setHddAccess(boolean val) {
            setBooleanValue(KEY_HDD_ACCESS, val);
        }

        public boolean removeHddAccess() {
            return removeBooleanValue(KEY_HDD_ACCESS);
        }
    }
}
