/*
 * Stand-in for the device SDK's REST wrapper (rws.service.property): reads the device's auth
 * settings from its REST server. The paths are not in the app's code (AuthSettingManager's
 * comments say only "GET property/auth" and "GET property/authex"); /rws/property/auth and
 * /rws/property/authex are taken from those comments and from the /rws/... paths of the other
 * clients, and the REST server stand-in must serve the same. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.property;

import java.io.IOException;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;
import jp.co.velralio.ssdk.sample.wrapper.common.ApiClient;
import jp.co.velralio.ssdk.sample.wrapper.common.GenericJsonDecoder;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Request;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestHeader;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;

public class PropertyClient extends ApiClient {
    private static final String REST_PATH_AUTH = "/rws/property/auth";
    private static final String REST_PATH_AUTH_EX = "/rws/property/authex";

    /**
     * GET property/auth.
     * @throws InvalidResponseException any status but 200 (503 while the device is busy)
     */
    public Response<AuthSettingResponseBody> authSetting() throws IOException, InvalidResponseException {
        final RestResponse rsp = get(REST_PATH_AUTH);
        final Map<String, Object> body = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        if (rsp.getStatusCode() != 200) {
            throw Utils.createInvalidResponseException(rsp, body);
        }
        return new Response<AuthSettingResponseBody>(rsp, new AuthSettingResponseBody(body));
    }

    /**
     * GET property/authex.
     * @throws InvalidResponseException any status but 200 (503 while the device is busy)
     */
    public Response<AuthExSettingResponseBody> authExSetting() throws IOException, InvalidResponseException {
        final RestResponse rsp = get(REST_PATH_AUTH_EX);
        final Map<String, Object> body = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        if (rsp.getStatusCode() != 200) {
            throw Utils.createInvalidResponseException(rsp, body);
        }
        return new Response<AuthExSettingResponseBody>(rsp, new AuthExSettingResponseBody(body));
    }

    /**
     * GET with the local system user's headers, as AuthClient sends them.
     */
    private RestResponse get(String path) throws IOException {
        final RequestHeader header = new RequestHeader();
        header.put("Host", AuthExListener.getHostPort());
        header.put("X-SS-Authorization", "JExvY2FsU3lzdGVtATo=");
        final Request request = new Request();
        request.setHeader(header);
        return execute(build("GET", path, request));
    }
}
