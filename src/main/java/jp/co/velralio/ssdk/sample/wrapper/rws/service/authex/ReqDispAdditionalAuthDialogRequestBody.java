/*
 * Builds a JSON request body for an additional authentication dialog: one top-level "request"
 * object holding a dialog type and an extension message, both strings. getRequest creates and
 * stores the nested map when none exists, then wraps it in a Request view for the caller to set
 * fields; removeRequest takes the object out again. The content type and the encoded text are then
 * read for sending, with an empty JSON object if encoding fails.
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

public class ReqDispAdditionalAuthDialogRequestBody extends WritableElement implements RequestBody {
    private static final String TAG = "Auth:RDA_AD_RB";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    private static final String KEY_REQUEST = "request";

    public ReqDispAdditionalAuthDialogRequestBody() {
        super(new HashMap<String, Object>());
    }

    public String getContentType() {
        return CONTENT_TYPE_JSON;
    }

    public String toEntityString() {
        try {
            DebugLogger.outputDebugLog("toEntityString : " + JsonUtils.getEncoder().encode(values));
            // Encoding is done twice, first for the debug log and then for the returned text,
            // covering the nested request object too.
            return JsonUtils.getEncoder().encode(values);
        } catch (EncodedException e) {
            Log.w(TAG, "toEntityString " + e.getClass().getSimpleName());
            // With "{}" as the fallback, the dialog type and message are both missing from the
            // body after an encoding failure.
            return "{}";
        }
    }

    public Request getRequest() {
        Map<String, Object> elm = getObjectValue(KEY_REQUEST);
        // The new map is stored before it is wrapped, so the first call adds an empty "request"
        // object to the body even if no field is set afterwards.
        if (elm == null) {
            elm = Utils.createElementMap();
            setObjectValue(KEY_REQUEST, elm);
        }
        return new Request(elm);
    }

    public Request removeRequest() {
        Map<String, Object> elm = removeObjectValue(KEY_REQUEST);
        // Null when no request object was present; otherwise the removed map wrapped in a fresh
        // view.
        return elm == null ?
            null :
            new Request( elm);
    }

    /**
     * Writable view over the nested request map; the public keys let other code use the same
     * property names.
     */
    public static class Request extends WritableElement {
        public static final String KEY_DIALOG_TYPE = "dialogType";
        public static final String KEY_EXTENSION_MESSAGE = "extensionMessage";

        public Request(Map<String, Object> values) {
            super(values);
        }

        public String getDialogType() {
            return getStringValue(KEY_DIALOG_TYPE);
        }

        public void setDialogType(String val) {
            setStringValue(KEY_DIALOG_TYPE, val);
        }

        public String removeDialogType() {
            return removeStringValue(KEY_DIALOG_TYPE);
        }

        public String getExtensionMessage() {
            return getStringValue( KEY_EXTENSION_MESSAGE);
        }

        public void setExtensionMessage(String val) {
            setStringValue( KEY_EXTENSION_MESSAGE, val);
        }

        public String removeExtensionMessage() {
            return removeStringValue( KEY_EXTENSION_MESSAGE);
        }
    }
}
