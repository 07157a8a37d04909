/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): a JSON object built through its map,
 * which the request bodies encode. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.List;
import java.util.Map;

public class WritableElement extends Element {

    public WritableElement(Map<String, Object> values) {
        super(values);
    }

    protected void setStringValue(String key, String value) {
        values.put(key, value);
    }

    protected String removeStringValue(String key) {
        return (String) values.remove(key);
    }

    protected void setBooleanValue(String key, Boolean value) {
        values.put(key, value);
    }

    protected Boolean removeBooleanValue(String key) {
        return (Boolean) values.remove(key);
    }

    protected void setObjectValue(String key, Map<String, Object> value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> removeObjectValue(String key) {
        return (Map<String, Object>) values.remove(key);
    }

    protected <T> void setArrayValue(String key, List<T> value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> removeArrayValue(String key) {
        return (List<T>) values.remove(key);
    }
}
