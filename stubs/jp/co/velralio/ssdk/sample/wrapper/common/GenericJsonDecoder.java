/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): JSON text to a map, handed on to
 * Gson. Whole numbers decode as Long (Gson's default, Double, would make a number read as text
 * "12.0"). Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class GenericJsonDecoder {
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * @param json a JSON object as text
     * @return its map; an empty map for empty text, "null" or text that is no JSON object
     */
    public static Map<String, Object> decodeToMap(String json) {
        Map<String, Object> map = null;
        try {
            map = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        } catch (JsonParseException e) {
            // 空・JSON以外のボディ(エラーページ等)は空マップとする
        }
        return map == null ? new HashMap<String, Object>() : map;
    }
}
