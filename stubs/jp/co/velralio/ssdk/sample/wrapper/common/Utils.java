/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): helpers for the bodies and for the
 * error a REST client throws. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;

public class Utils {

    public static Map<String, Object> createElementMap() {
        return new HashMap<String, Object>();
    }

    public static <T> List<T> createElementList() {
        return new ArrayList<T>();
    }

    /**
     * @param body the decoded response body (GenericJsonDecoder never gives null)
     */
    public static InvalidResponseException createInvalidResponseException(RestResponse response,
            Map<String, Object> body) {
        return new InvalidResponseException(response, new ErrorResponseBody(body));
    }
}
