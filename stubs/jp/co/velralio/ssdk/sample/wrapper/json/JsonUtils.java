/*
 * Stand-in for the device SDK's REST wrapper (wrapper.json): encodes a body's map (nested maps,
 * lists, strings, booleans; null values left out) as JSON text, handed on to Gson. Not the
 * device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.json;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

public class JsonUtils {
    private static final Encoder ENCODER = new Encoder();

    public static Encoder getEncoder() {
        return ENCODER;
    }

    public static class Encoder {
        private final Gson gson = new Gson();

        public String encode(Object value) throws EncodedException {
            try {
                return gson.toJson(value);
            } catch (JsonIOException e) {
                throw new EncodedException(e);
            }
        }
    }
}
