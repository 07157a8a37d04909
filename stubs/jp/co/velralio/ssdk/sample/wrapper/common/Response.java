/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): a successful response's body
 * (callers read only the body). Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;

public class Response<T extends ResponseBody> {
    private final T body;

    public Response(RestResponse response, T body) {
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
