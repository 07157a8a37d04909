/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): the error body
 * {"errors":[{"message_id":..., "message":...}]}. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.List;
import java.util.Map;

public class ErrorResponseBody extends Element implements ResponseBody {
    private static final String KEY_ERRORS = "errors";

    public ErrorResponseBody(Map<String, Object> values) {
        super(values);
    }

    /**
     * @return the errors, or null when the body has none
     */
    public ErrorsArray getErrors() {
        List<Map<String, Object>> value = getArrayValue(KEY_ERRORS);
        return value == null ? null : new ErrorsArray(value);
    }

    public static class ErrorsArray extends ArrayElement<ErrorInfo> {
        public ErrorsArray(List<Map<String, Object>> list) {
            super(list);
        }

        @Override
        protected ErrorInfo createElement(Map<String, Object> value) {
            return new ErrorInfo(value);
        }
    }

    public static class ErrorInfo extends Element {
        private static final String KEY_MESSAGE_ID = "message_id";
        private static final String KEY_MESSAGE = "message";

        public ErrorInfo(Map<String, Object> values) {
            super(values);
        }

        public String getMessageId() {
            return getStringValue(KEY_MESSAGE_ID);
        }

        public String getMessage() {
            return getStringValue(KEY_MESSAGE);
        }
    }
}
