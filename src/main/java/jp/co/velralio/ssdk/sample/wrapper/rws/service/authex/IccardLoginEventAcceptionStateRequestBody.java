/*
 * Builds a JSON request body with one boolean entry saying whether IC card login events are
 * accepted, stored in a map that starts empty. Callers set the flag, then read the content type
 * and the encoded text for sending; the getter and remove method work on the same key. An encoding
 * failure logs the exception class and returns an empty JSON object, so the flag is then absent
 * from the body.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

public class IccardLoginEventAcceptionStateRequestBody extends WritableElement implements RequestBody {
    private static final String TAG = "Auth:ICLEAS_RB";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    /**
     * The property name is matched exactly as spelled here; changing this string changes the field
     * name in the encoded body, while the accessor names follow the same spelling.
     */
    private static final String KEY_ICCARD_LOGIN_ACCEPTION = "iccardLoginAccception";
    
    public IccardLoginEventAcceptionStateRequestBody() {
        super(new HashMap<String, Object>());
    }

    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    public String toEntityString() {
        try {
            // Encoding runs once for the debug log and again for the result, and either call can
            // end in the catch block.
            DebugLogger.outputDebugLog("toEntityString : " + JsonUtils.getEncoder().encode(values));
            return JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
            return "{}";
        }
    }

    public boolean getIccardLoginAccception() {
            return getBooleanValue(KEY_ICCARD_LOGIN_ACCEPTION);
    }

    public void setIccardLoginAccception(boolean val) {
        setBooleanValue(KEY_ICCARD_LOGIN_ACCEPTION, val);
    }

    public boolean removeIccardLoginAccception() {
        return removeBooleanValue(KEY_ICCARD_LOGIN_ACCEPTION);
    }
}
