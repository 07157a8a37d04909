/*
 * Calls three local-system auth REST endpoints: active user, user authentication token, and active
 * billing code. Each public method builds a Request with the fixed local-system headers and a
 * body, then hands it to a private overload on a newly created AuthClient. That overload runs the
 * request through ApiClient's build and execute and decodes the UTF-8 reply as JSON into a map. On
 * 200 it wraps the map in a typed response body, and for any other status it throws
 * InvalidResponseException.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.auth;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.ssdk.sample.wrapper.client.RestContext;
import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;
import jp.co.velralio.ssdk.sample.wrapper.common.ApiClient;
import jp.co.velralio.ssdk.sample.wrapper.common.GenericJsonDecoder;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Request;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestHeader;
import jp.co.velralio.ssdk.sample.wrapper.common.RequestQuery;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.common.Utils;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.LocalSystemRestContext;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.RegisterRequestBody;

import org.apache.http.HttpStatus;

/**
 * Auth REST APIクライアント。<br>
 * 
 */
public class AuthClient extends ApiClient {
    /**
     * Only getProtocol returns this value; the request methods here do not consult it.
     */
    private static final String protocol = "https"; // http or https

    private static final String REST_PATH_ACTIVE_USER = "/rws/system/auth/activeUser";
    private static final String REST_PATH_USER_AUTH_REQUEST = "/rws/system/auth/userAuthRequest";
    private static final String REST_PATH_ACTIVE_BILLING_CODE = "/rws/system/auth/activeBillingCode";
    private static final String QUERY_ISSUE_TOKEN = "issueToken";
    private static final String QUERY_VALUE_ISSUE = "1";

    private static final String TAG = "Auth:ACli";

    /** ローカルシステムユーザ用HTTPヘッダの設定情報 */
    private static final Map<String, String> headers = new HashMap<String, String>();
    static {
        // The map is filled once, when the class loads, so Host holds whatever
        // AuthExListener.getHostPort returned at that moment and later changes never reach it. The
        // map is shared by all instances and only read afterwards.
        headers.put("Host", AuthExListener.getHostPort());
        // A fixed authorization value that is sent with every request built by
        // createHeaderWithLocalSystemUser.
        headers.put("X-SS-Authorization", "JExvY2FsU3lzdGVtATo=");
    }

    /** REST APIクライアント Context */
    private RestContext context = new LocalSystemRestContext();

    /**
     * コンストラクタです。<br>
     */
    public AuthClient() {
        super();
    }

    /**
     * コンストラクタです。<br>
     * @param context REST APIクライアント Context
     */
    public AuthClient(RestContext context) {
        // The field initializer still runs after super(context), so the context field is a new
        // LocalSystemRestContext whatever the argument is. Only ApiClient receives the context
        // passed in.
        super(context);
    }

	/**
	 * プロトコル取得<br>
	 * @return "http" or "https"
	 * */
    public static String getProtocol() {
        return protocol;
    }

    /**
     * ローカルシステムユーザ用Restful API実行用ヘッダを生成します。<br>
     * @return RequestHeader
     */
    private RequestHeader createHeaderWithLocalSystemUser() {
        // Builds a fresh RequestHeader on every call and puts the shared entries into it, rather
        // than handing out the static map itself.
        final RequestHeader header = new RequestHeader();
        header.putAll(headers);
        return header;
    }

    /**
     * セッション中ユーザの情報を取得します。<br>
     * @return ActiveUser.ResponseBody のレスポンス
     * @throws InvalidResponseException
     * @throws IOException
     */
    public Response<ActiveUserResponseBody> activeUser() 
    		throws IOException, InvalidResponseException {
        //Restful APIをコールする
    	AuthClient client = new AuthClient();
        // The call runs on a new AuthClient built with ApiClient's default context, not on this
        // instance.
        final RequestHeader header = createHeaderWithLocalSystemUser();
        // Attaches the same RegisterRequestBody type that activeBillingCode uses.
        final RegisterRequestBody body = new RegisterRequestBody();
        final Request request = new Request();
        request.setHeader(header);
        request.setBody(body);
        final Response<ActiveUserResponseBody> ret = client
                .activeUser(request);
        
        return ret;
    }
    
    /**
     * セッション中ユーザの情報を取得します。<br>
     * @param request Request<ActiveUser.RequestBody>
     * @return ActiveUser.ResponseBody のレスポンス
     * @throws InvalidResponseException
     * @throws IOException
     */
    private Response<ActiveUserResponseBody> activeUser(final Request request)
    		throws IOException, InvalidResponseException {
        //Restful APIをコールする
        final RestResponse restResponse = execute(build("GET", REST_PATH_ACTIVE_USER, request));
        // The reply is decoded before the status is checked, so error replies are also turned into
        // a map and passed on to the exception.
        final Map<String, Object> body = GenericJsonDecoder
                .decodeToMap(restResponse.makeContentString("UTF-8"));
        Log.i(TAG, "statusCode : " + restResponse.getStatusCode());
    	DebugLogger.outputDebugLog("body       : " + body);
    	
        // Only 200 yields a result. Every other code, for example 401 or 500, throws an
        // InvalidResponseException built from the response and the decoded body.
        switch (restResponse.getStatusCode()) {
        case HttpStatus.SC_OK:
            return new Response<ActiveUserResponseBody>(restResponse, new ActiveUserResponseBody(body));
        default:
            throw Utils.createInvalidResponseException(restResponse, body);
        }
    }

    /**
     * ユーザ認証のためのトークンを発行します。<br>
     * @return UserAuthRequest.ResponseBody のレスポンス
     * @throws InvalidResponseException
     * @throws IOException
     */
    public Response<UserAuthRequestResponseBody> userAuthRequest(
    		String userId,
    		String password,
    		String externalCredentialType,
    		String authenticationDevice) 
    		throws IOException, InvalidResponseException {
        //Restful APIをコールする
    	AuthClient client = new AuthClient(context);
    	final RequestQuery query = new RequestQuery();
        // This is the only request in this class that carries a query, with issueToken set to 1.
        query.put(QUERY_ISSUE_TOKEN, QUERY_VALUE_ISSUE);
        final RequestHeader header = createHeaderWithLocalSystemUser();
        final UserAuthRequestRequestBody body = new UserAuthRequestRequestBody();
        // The user id and password go into the body's credential object, while
        // externalCredentialType and authenticationDevice are passed through unchanged.
        body.getCredential().setUserID(userId);
        body.getCredential().setPassword(password);
        body.setExtCredential(externalCredentialType);
        body.setAuthDevice(authenticationDevice);
        
        final Request request = new Request();
        request.setQuery(query);
        request.setHeader(header);
        request.setBody(body);
        final Response<UserAuthRequestResponseBody> ret = client
                .userAuthRequest(request);
        
        return ret;
    }
    
    /**
     * ユーザ認証のためのトークンを発行します。<br>
     * @param request Request<UserAuthRequest.ResponseBody>
     * @return UserAuthRequest.ResponseBody のレスポンス
     * @throws InvalidResponseException
     * @throws IOException
     */
    private Response<UserAuthRequestResponseBody> userAuthRequest(final Request request)
    		throws IOException, InvalidResponseException {
        //Restful APIをコールする
        final RestResponse restResponse = execute(build("POST", REST_PATH_USER_AUTH_REQUEST, request));
        final Map<String, Object> body = GenericJsonDecoder
                .decodeToMap(restResponse.makeContentString("UTF-8"));
        Log.i(TAG, "statusCode : " + restResponse.getStatusCode());
    	DebugLogger.outputDebugLog("body       : " + body);
    	
        // Follows the same rule as activeUser: 200 gives a UserAuthRequestResponseBody, and
        // anything else throws.
        switch (restResponse.getStatusCode()) {
        case HttpStatus.SC_OK:
            return new Response<UserAuthRequestResponseBody>(restResponse, new UserAuthRequestResponseBody(body));
        default:
            throw Utils.createInvalidResponseException(restResponse, body);
        }
    }

    /**
     * カウンターのセッション中の課金コードを取得します。<br>
     * @return ActiveBillingCode.ResponseBody のレスポンス
     * @throws InvalidResponseException
     * @throws IOException
     */
    public Response<ActiveBillingCodeResponseBody> activeBillingCode() 
    		throws IOException, InvalidResponseException {
        //Restful APIをコールする
    	AuthClient client = new AuthClient();
        // Has the same shape as activeUser(): a fresh default-context client, the shared headers
        // and a new RegisterRequestBody.
        final RequestHeader header = createHeaderWithLocalSystemUser();
        final RegisterRequestBody body = new RegisterRequestBody();
        final Request request = new Request();
        request.setHeader(header);
        request.setBody(body);
        final Response<ActiveBillingCodeResponseBody> ret = client
                .activeBillingCode(request);
        
        return ret;
    }
    
    /**
     * カウンターのセッション中の課金コードを取得します。<br>
     * @param request Request<ActiveBillingCode.ResponseBody>
     * @return ActiveBillingCode.ResponseBody のレスポンス
     * @throws InvalidResponseException
     * @throws IOException
     */
    private Response<ActiveBillingCodeResponseBody> activeBillingCode(final Request request)
    		throws IOException, InvalidResponseException {
        //Restful APIをコールする
        final RestResponse restResponse = execute(build("GET", REST_PATH_ACTIVE_BILLING_CODE, request));
        final Map<String, Object> body = GenericJsonDecoder
                .decodeToMap(restResponse.makeContentString("UTF-8"));
        Log.i(TAG, "statusCode : " + restResponse.getStatusCode());
    	DebugLogger.outputDebugLog("body       : " + body);
    	
        // 200 wraps the map as an ActiveBillingCodeResponseBody, and other codes throw with the
        // decoded body attached.
        switch (restResponse.getStatusCode()) {
        case HttpStatus.SC_OK:
            return new Response<ActiveBillingCodeResponseBody>(restResponse, new ActiveBillingCodeResponseBody(body));
        default:
            throw Utils.createInvalidResponseException(restResponse, body);
        }
    }

}
