/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): what ApiClient sends: header, query
 * (optional) and body (optional). Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

public class Request {
    private RequestHeader header;
    private RequestQuery query;
    private RequestBody body;

    public RequestHeader getHeader() {
        return header;
    }

    public void setHeader(RequestHeader header) {
        this.header = header;
    }

    public RequestQuery getQuery() {
        return query;
    }

    public void setQuery(RequestQuery query) {
        this.query = query;
    }

    public RequestBody getBody() {
        return body;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }
}
