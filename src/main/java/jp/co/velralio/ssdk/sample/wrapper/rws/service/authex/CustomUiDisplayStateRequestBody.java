/*
 * Builds a JSON request body holding one boolean entry, the display restriction flag, in a map
 * that starts empty. Callers set the flag, then take the content type and the encoded text to
 * send; the getter and remove method read or take out the same key. If encoding fails, the warning
 * logs only the exception class and the body falls back to an empty JSON object, which drops the
 * flag from what is sent.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

public class CustomUiDisplayStateRequestBody extends WritableElement implements RequestBody {
    private static final String TAG = "Auth:CUDS_RB";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    /**
     * Private, unlike the billing code keys, so the property is reached only through the three
     * accessors below.
     */
    private static final String KEY_DISPLAY_RESTRICTION = "displayRestriction";
    
    public CustomUiDisplayStateRequestBody() {
        super(new HashMap<String, Object>());
    }

    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    public String toEntityString() {
        try {
            DebugLogger.outputDebugLog("toEntityString : " + JsonUtils.getEncoder().encode(values));
            return JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
            return "{}";
        }
    }

    public boolean getDisplayRestriction() {
            return getBooleanValue(KEY_DISPLAY_RESTRICTION);
    }

    public void setDisplayRestriction(boolean val) {
        setBooleanValue(KEY_DISPLAY_RESTRICTION, val);
    }

    public boolean removeDisplayRestriction() {
        return removeBooleanValue(KEY_DISPLAY_RESTRICTION);
    }
}
