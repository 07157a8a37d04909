/*
 * Wraps a parsed response map and walks it as nested views: the top-level "data" object becomes a
 * Data, whose "buzzerData" object becomes a BuzzerData that exposes the buzzer kind string. Each
 * object getter builds a new wrapper over the nested map on every call and returns null when that
 * object is absent, so callers must null-check each level. The two kind constants are string
 * values the kind can be compared with.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class BuzzerRequest extends Element implements ResponseBody {
    public static final String BUZZER_KIND_ACCEPT = "accept";
    public static final String BUZZER_KIND_REJECT = "reject";

    private static final String KEY_DATA = "data";
    
    public BuzzerRequest(Map<String, Object> values) {
        super(values);
    }

    public static class Data extends Element {
        private static final String KEY_BUZZER_DATA = "buzzerData";
        
        public Data(Map<String, Object> values) {
            super(values);
        }
        
        public BuzzerData getBuzzerData() {
            Map<String, Object> value = getObjectValue(KEY_BUZZER_DATA);
            return (value == null) ?
                null :
                new BuzzerData(value);
        }
    }

    public static class BuzzerData extends Element {
        private static final String KEY_BUZZER_KIND = "buzzerKind";
        
        public BuzzerData(Map<String, Object> values) {
            super(values);
        }
        
        public String getBuzzerKind() {
            return getStringValue(KEY_BUZZER_KIND);
        }
    }

    public Data getData() {
        Map<String, Object> value = getObjectValue(KEY_DATA);
        // Null when the response has no "data" object; otherwise a fresh Data view per call.
        return ( value == null) ?
                null :
                new Data( value);
    }
}
