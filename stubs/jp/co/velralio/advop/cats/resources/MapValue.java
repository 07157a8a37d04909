/*
 * Stand-in for the device's CATS library (resources): reads one value of a resource that the monitor
 * service sends as a HashMap (JSON numbers arrive as Double). The app does not show the keys; this
 * stand-in keys each value by its getter's name without "get" (status, appAcl, userID...). Not the
 * device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.util.Map;

final class MapValue {

    private MapValue() {
    }

    static Object get(Map<String, ?> map, String key) {
        return map == null ? null : map.get(key);
    }

    static int toInt(Map<String, ?> map, String key) {
        Object v = get(map, key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static Double toDouble(Map<String, ?> map, String key) {
        Object v = get(map, key);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    static String toStr(Map<String, ?> map, String key) {
        Object v = get(map, key);
        return v == null ? null : String.valueOf(v);
    }
}
