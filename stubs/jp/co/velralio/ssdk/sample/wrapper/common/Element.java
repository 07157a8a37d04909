/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): a JSON object read through a map
 * (from GenericJsonDecoder): nested objects are Map<String,Object>, arrays List, numbers Long or
 * Double. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.List;
import java.util.Map;

public class Element {
    protected final Map<String, Object> values;

    public Element(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * @return the value as text (a number as its digits), or null when absent
     */
    protected String getStringValue(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    protected Boolean getBooleanValue(String key) {
        return (Boolean) values.get(key);
    }

    /**
     * @return the nested object itself (not a copy), or null when absent
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getObjectValue(String key) {
        return (Map<String, Object>) values.get(key);
    }

    /**
     * @return the array itself (not a copy), or null when absent
     */
    @SuppressWarnings("unchecked")
    protected <T> List<T> getArrayValue(String key) {
        return (List<T>) values.get(key);
    }
}
