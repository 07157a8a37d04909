/*
 * Stand-in for the device SDK's REST wrapper (wrapper.client): an HTTP response of any status, as
 * ApiClient received it; the callers judge the status. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.client;

import java.io.IOException;

import org.apache.http.StatusLine;

public class RestResponse {
    private final StatusLine statusLine;
    private final byte[] content;

    public RestResponse(StatusLine statusLine, byte[] content) {
        this.statusLine = statusLine;
        this.content = content;
    }

    public int getStatusCode() {
        return statusLine.getStatusCode();
    }

    public String getReasonPhrase() {
        return statusLine.getReasonPhrase();
    }

    /**
     * @return e.g. "HTTP/1.1 200 OK"
     */
    public String getStatusLine() {
        return statusLine.toString();
    }

    /**
     * @param charset 文字コード名
     * @return the body as text ("" when the response had none)
     * @throws IOException the charset is unknown
     */
    public String makeContentString(String charset) throws IOException {
        return new String(content, charset);
    }
}
