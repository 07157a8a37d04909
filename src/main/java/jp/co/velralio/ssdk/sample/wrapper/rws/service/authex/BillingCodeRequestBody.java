/*
 * Builds a JSON request body that carries a billing code and its label as two string entries in a
 * map that the constructor creates empty. Callers fill the entries with the setters, then read the
 * content type and the encoded text when sending; the getters and remove methods read or take out
 * the same two keys. Encoding goes through the shared JSON encoder, and a failure yields an empty
 * JSON object instead of an exception.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

public class BillingCodeRequestBody extends WritableElement implements RequestBody {
    private static final String TAG = "Auth:BC_RB";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    /**
     * The keys are public so other code can refer to the same JSON property names.
     */
    public static final String KEY_BILLING_CODE = "billingCode";
    public static final String KEY_BILLING_CODE_LABEL = "billingCodeLabel";

    public BillingCodeRequestBody() {
        super(new HashMap<String, Object>());
    }

    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    public String toEntityString() {
        try {
            // The map is encoded twice, once for the debug log and once for the return value, so
            // an encoding failure in the logging call already jumps to the catch block.
            DebugLogger.outputDebugLog("toEntityString : " + JsonUtils.getEncoder().encode(values));
            return JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
            // Only the exception's class name is logged, and the caller still gets a valid JSON
            // body, though with no entries.
            return "{}";
        }
    }

    public String getBillingCode() {
        return getStringValue(KEY_BILLING_CODE);
    }

    public void setBillingCode(String val) {
        setStringValue(KEY_BILLING_CODE, val);
    }

    public String removeBillingCode() {
        return removeStringValue(KEY_BILLING_CODE);
    }

    public String getBillingCodeLabel() {
        return getStringValue(KEY_BILLING_CODE_LABEL);
    }

    public void setBillingCodeLabel(String val) {
        setStringValue(KEY_BILLING_CODE_LABEL, val);
    }

    public String removeBillingCodeLabel() {
        return removeStringValue(KEY_BILLING_CODE_LABEL);
    }
}
