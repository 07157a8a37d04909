/*
 * Builds a JSON request body with one string entry, the operation lock state, in a map that starts
 * empty. Callers set the state, for example to VALUE_LOCKED, then read the content type and
 * encoded text to send; the setter accepts any string, not only that constant. If encoding fails,
 * a warning with the exception class is logged and an empty JSON object is returned instead.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestBody;
import jp.co.velralio.ssdk.sample.wrapper.common.WritableElement;
import jp.co.velralio.ssdk.sample.wrapper.json.EncodedException;
import jp.co.velralio.ssdk.sample.wrapper.json.JsonUtils;

public class SystemRestrictionStateRequestBody extends WritableElement implements RequestBody {

    private static final String TAG = "Auth:SRS_RB";

    /** Content-Type */
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    /** 操作ロック状態 キー*/
    private static final String KEY_LOCKSTATE = "lockstate";

    /** ロック状態 操作ロック中 */
    public static final String VALUE_LOCKED = "locked";

    public SystemRestrictionStateRequestBody() {
        super(new HashMap<String, Object>());
    }

    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    public String toEntityString() {
        try {
            // The map is encoded once for the debug log and once more for the returned text.
            DebugLogger.outputDebugLog("toEntityString : " + JsonUtils.getEncoder().encode(values));
            return JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
            // Falling back to "{}" drops the lock state from the body, so the receiver gets no
            // lockstate field.
            return "{}";
        }
    }

    /**
     * 操作ロック状態を取得する。
     *
     * @return 操作ロック状態
     */
    public String getLockstate() {
        return getStringValue(KEY_LOCKSTATE);
    }

    /**
     * 操作ロック状態を設定する。
     *
     * @param value 操作ロック状態
     */
    public void setLockstate(String value) {
        setStringValue(KEY_LOCKSTATE, value);
    }

    /**
     * 操作ロック状態を削除する。
     *
     * @return 削除した操作ロック状態
     */
    public String removeLockstate() {
        return removeStringValue(KEY_LOCKSTATE);
    }
}
