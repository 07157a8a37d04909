/*
 * Sends authentication-related REST calls to a local system service: application registration,
 * lock and UI display state, IC card login acceptance, user session login and logout, user auth
 * results, auth dialogs and billing codes. Each public method builds a Request from a query
 * holding this instance's API key, a header filled from a class-wide static map, and a typed
 * request body. It then hands the Request to a newly created AuthExClient, whose private overload
 * of the same name sends it to a fixed path through the inherited build and execute. The private
 * overloads decode the UTF-8 response body to a map, log the status, and turn any status outside
 * their accepted success codes into an InvalidResponseException. Login and dialog-input calls use
 * nested contexts that override the socket timeout, and setApiKey must be called before requests
 * that carry a query.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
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

/**
 * ユーザー認証アクセスしたいClient（インスタンス）を作る際のサンプルコード。
 */
public class AuthExClient extends ApiClient {

    /**
     * Scheme string exposed only through getProtocol; no request built in this class reads it.
     */
    private static final String protocol = "https";
    private static final String QUERY_API_KEY = "key";
    /**
     * Several methods log under the same text written as a literal rather than this constant, so
     * changing the constant does not rename every log line.
     */
    private static final String TAG = "Auth:AExCli";

    /**
     * Each path constant is sent by a single private overload; the billing code path is also
     * reached through getBillingCodeSupport, which reuses that overload.
     */
    private static final String REST_PATH_REGISTER = "/rws/system/authEx/register";

    private static final String REST_PATH_SYSTEM_RESTRICTION_STATE = "/rws/system/authEx/systemRestrictionState";

    private static final String REST_PATH_CUSTOM_UI_DISPLAY_STATE = "/rws/system/authEx/customUiDisplayState";

    private static final String REST_PATH_ICCARD_LOGIN_EVENT_ACCEPTION_STATE = "/rws/system/authEx/iccardLoginEventAcceptionState";

    private static final String REST_PATH_USER_SESSION = "/rws/system/authEx/userSession";

    /**
     * Chosen by userSession instead of the standard session path whenever isNoWakeSilentLogin
     * returns true, for both the login POST and the logout DELETE.
     */
    private static final String REST_PATH_USER_SESSION_NO_WAKE_SILENT = "/rws/system/authEx/userSessionNoWakeSilent";

    private static final String REST_PATH_BILLING_CODE = "/rws/system/authEx/billingCode";

    private static final String REST_PATH_AUTH_DIALOG_INPUT_PARAMETER = "/rws/system/authEx/authDialogInputParameter";

    private static final String REST_PATH_USER_AUTH_RESULT = "/rws/system/authEx/userAuthResult";

    private static final String REST_PATH_AUTH_DIALOG = "/rws/system/authEx/authDialog";

    /**
     * Only authDialog passes this field to the client it creates; the other methods construct
     * their helper clients with a fresh context of their own.
     */
    private RestContext context = new LocalSystemRestContext();

    /**
     * Sent as the "key" query parameter; null until setApiKey is called and again after
     * clearApiKey. It is read from the calling instance, not from the helper client that actually
     * sends the request.
     */
    private String mApiKey;

    /**
     * Shared by every instance and filled once in the static initializer, so the Host value is
     * whatever AuthExListener.getHostPort() returned when the class was loaded.
     */
    private static final Map<String, String> headers = new HashMap<>();

    /**
     * Compared with the requesting application name as the first check in isNoWakeSilentLogin.
     */
    private static final String SIMPLE_AUTH_PACKAGE_NAME = "jp.co.velralio.advop.simpleauth";

    public AuthExClient() {
        super();
    }

    /**
     * The supplied context goes to ApiClient and governs execute on this instance; the separate
     * context field above is still a new LocalSystemRestContext.
     */
    public AuthExClient(final RestContext context) {
        super(context);
    }

    static {
        headers.put("Host", AuthExListener.getHostPort());
        // This fixed authorization value travels with every request, because every public method
        // adds the shared map through createHeaderWithLocalSystemUser.
        headers.put("X-SS-Authorization", "JExvY2FsU3lzdGVtATo=");
    }

    public static String getProtocol() {
        return protocol;
    }

    /**
     * set api key
     */
    public void setApiKey(final String apiKey) {
        // Affects only requests built after this call, since the key is read when each query is
        // created.
        this.mApiKey = apiKey;
    }

    /**
     * clear api key
     */
    public void clearApiKey() {
        this.mApiKey = null;
    }

    /**
     * add apiKey to request query
     * @return RequestQuery
     */
    private RequestQuery createQueryWithApiKey() {
        // A new query per call keeps requests from sharing query state; after clearApiKey the
        // value put under "key" is null.
        RequestQuery query = new RequestQuery();
        query.put(QUERY_API_KEY, this.mApiKey);
        return query;
    }

    private RequestHeader createHeaderWithLocalSystemUser() {
        // The shared static map is only read here; each request receives its own RequestHeader
        // filled from it.
        RequestHeader header = new RequestHeader();
        header.putAll(headers);
        return header;
    }

    public Response<RegisterResponceBody> register(List<String> targetList) throws IOException, InvalidResponseException{
        // An empty list returns null without any request, so callers must check for null; a null
        // list throws NullPointerException at isEmpty.
        if (targetList.isEmpty()){
            Log.i(TAG, "register : targetList is empty");
            return null;
        } else {
        	// This helper uses the default constructor, and the request carries only header and
        	// body, with no API key query.
        	AuthExClient c = new AuthExClient();
        	// The registered application name is fixed whatever the caller is, and HDD access is
        	// always requested as false.
        	String appName = "jp.co.velralio.advop.auth";
        	RequestHeader header = createHeaderWithLocalSystemUser();
        	RegisterRequestBody registerRequestBody = new RegisterRequestBody();
        	registerRequestBody.getApplication().setAppName(appName);
        	registerRequestBody.getApplication().setType(targetList);
        	registerRequestBody.getApplication().setHddAccess(false);

        	final Request request = new Request();
        	request.setHeader(header);
        	request.setBody(registerRequestBody);
        	return c.register(request);
        }
    }
    /**
     * Registration of target
     * @param request Request
     * @return Response
     */
    private Response<RegisterResponceBody> register(Request request) throws IOException, InvalidResponseException{
        // Only 200 yields a Response wrapping the decoded body; any other status, including other
        // 2xx codes, throws with the decoded body attached.
        RestResponse rsp = execute(build("POST", REST_PATH_REGISTER, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        Log.i(TAG, "statusCode : " + rsp.getStatusCode());
        switch (rsp.getStatusCode()) {
            case 200:
                return new Response<>(rsp, new RegisterResponceBody(rspBody));
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }


    public void systemRestrictionState(String lockstate) throws IOException, InvalidResponseException{
        // The cached status decides whether the server is contacted: when its call returns true
        // nothing is sent, and when it returns false the lock state is posted. Failure reaches the
        // caller only as an exception, because the boolean from the private overload is discarded.
        if (!CachedLogicCustomizeStatus.getInstance().systemRestrictionState(lockstate)) {
            AuthExClient c = new AuthExClient();
            RequestQuery query = createQueryWithApiKey();
            RequestHeader header = createHeaderWithLocalSystemUser();
            SystemRestrictionStateRequestBody systemRestrictionStateRequestBody = new SystemRestrictionStateRequestBody();
            systemRestrictionStateRequestBody.setLockstate(lockstate);
            final Request request = new Request();
            request.setHeader(header);
            request.setBody(systemRestrictionStateRequestBody);
            request.setQuery(query);
            c.systemRestrictionState(request);
        }
    }

    /**
     * Returns true on 200 and throws otherwise, so it never yields false.
     */
    private boolean systemRestrictionState(Request request) throws IOException, InvalidResponseException{
        RestResponse rsp = execute(build("POST", REST_PATH_SYSTEM_RESTRICTION_STATE, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        Log.i(TAG, "statusCode : " + rsp.getStatusCode());
        DebugLogger.outputDebugLog("body       : " + rspBody);
        switch (rsp.getStatusCode()) {
            case 200:
                return true;
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }


    public void customUiDisplayState(boolean displayRestriction) throws IOException, InvalidResponseException {
        // Unlike systemRestrictionState, there is no cache check here, so every call posts the
        // display restriction.
        AuthExClient c = new AuthExClient();
        RequestQuery query = createQueryWithApiKey();
        RequestHeader header = createHeaderWithLocalSystemUser();
        CustomUiDisplayStateRequestBody customUiDisplayStateRequestBody = new CustomUiDisplayStateRequestBody();
        customUiDisplayStateRequestBody.setDisplayRestriction(displayRestriction);
        final Request request = new Request();
        request.setHeader(header);
        request.setBody(customUiDisplayStateRequestBody);
        request.setQuery(query);
        c.customUiDisplayState(request);
    }

    private boolean customUiDisplayState(Request request) throws IOException, InvalidResponseException{
        RestResponse rsp = execute(build("POST", REST_PATH_CUSTOM_UI_DISPLAY_STATE, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        Log.i(TAG, "statusCode : " + rsp.getStatusCode());
        DebugLogger.outputDebugLog("body       : " + rspBody);
        switch (rsp.getStatusCode()) {
            case 200:
                return true;
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }



    public void iccardLoginEventAcceptionState(boolean iccardLoginAccception) throws IOException, InvalidResponseException {
        // Follows the same pattern: the result of the helper is ignored and any failure arrives as
        // an exception.
        AuthExClient c = new AuthExClient();
        RequestQuery query = createQueryWithApiKey();
        RequestHeader header = createHeaderWithLocalSystemUser();
        IccardLoginEventAcceptionStateRequestBody iccardLoginEventAcceptionStateRequestBody = new IccardLoginEventAcceptionStateRequestBody();
        iccardLoginEventAcceptionStateRequestBody.setIccardLoginAccception(iccardLoginAccception);
        final Request request = new Request();
        request.setHeader(header);
        request.setBody(iccardLoginEventAcceptionStateRequestBody);
        request.setQuery(query);
        c.iccardLoginEventAcceptionState(request);
    }

    private boolean iccardLoginEventAcceptionState(Request request) throws IOException, InvalidResponseException{
        RestResponse rsp = execute(build("POST", REST_PATH_ICCARD_LOGIN_EVENT_ACCEPTION_STATE, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        // The status goes to standard output rather than the Android log used by the sibling
        // methods.
        System.out.println("statusCode : " + rsp.getStatusCode());
        DebugLogger.outputDebugLog("body       : " + rspBody);
        switch (rsp.getStatusCode()) {
            case 200:
                return true;
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }


    /**
     * Pure delegate to execRequestLogin with the same result and exceptions.
     */
    public Response<UserSessionResponceBody> requestLogin(String userId, String password, String extensionInfo, String authDevice)
            throws IOException, InvalidResponseException {

        Response<UserSessionResponceBody> res = execRequestLogin(userId, password, extensionInfo, authDevice);

        return res;
    }


    public Response<UserSessionResponceBody> execRequestLogin(String userId, String password, String extensionInfo, String authDevice)
                        throws IOException, InvalidResponseException {
        try {
            // The session context raises the socket timeout for the login request only; other
            // methods keep the default context timeout.
            AuthExClient c = new AuthExClient(new UserSessionLocalSystemRestContext());
            RequestQuery query = createQueryWithApiKey();
            RequestHeader header = createHeaderWithLocalSystemUser();
            UserSessionRequestBody userSessionRequestBody = new UserSessionRequestBody();
            userSessionRequestBody.getCredential().setUserID(userId);
            userSessionRequestBody.getCredential().setPassword(password);
            userSessionRequestBody.setExtCredential(extensionInfo);
            userSessionRequestBody.setAuthDevice(authDevice);
            final Request request = new Request();
            request.setHeader(header);
            request.setQuery(query);
            request.setBody(userSessionRequestBody);
            return c.userSession("POST", request);

        } catch (IOException e) {
            Log.i("AuthExClient", "requestLogin IOException e:" + e);
            throw e;
        } catch (InvalidResponseException e) {
            Log.i("AuthExClient", "requestLogin InvalidResponseException e:" + e);
			throw e;
		}
	}

    public Response<UserSessionResponceBody> requestLogout() throws IOException, InvalidResponseException {
        // The DELETE carries query and header but no body, and goes through the same path choice
        // in userSession as login.
        AuthExClient c = new AuthExClient(new UserSessionLocalSystemRestContext());
        RequestQuery query = createQueryWithApiKey();
        RequestHeader header = createHeaderWithLocalSystemUser();
        final Request request = new Request();
        request.setQuery(query);
        request.setHeader(header);
        return c.userSession("DELETE", request);
    }

    public Response<UserSessionResponceBody> requestLoginCancel() throws IOException, InvalidResponseException {
        // Cancelling a pending login sends exactly the same DELETE request as a logout.
        return requestLogout();
    }

    private Response<UserSessionResponceBody> userSession(String method, Request request) throws IOException, InvalidResponseException{
        final RestResponse response;
        // The path is chosen per call from current global state. For example, with a cached login,
        // both the login POST and the later logout DELETE go to the no-wake-silent path.
        if (isNoWakeSilentLogin()) {
            response = execute(build(method, REST_PATH_USER_SESSION_NO_WAKE_SILENT, request));
        } else {
            response = execute(build(method, REST_PATH_USER_SESSION, request));
        }

        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(response.makeContentString("UTF-8"));
        Log.i("Auth:AExCli", "statusCode : " + response.getStatusCode());
        DebugLogger.outputDebugLog("body       : " + rspBody);
        // Accepts 200 and 201, wrapping the decoded body in UserSessionResponceBody; every other
        // status throws.
        switch (response.getStatusCode()) {
            case 200:
            case 201:
                return new Response<>(response, new UserSessionResponceBody(rspBody));
            default:
                throw Utils.createInvalidResponseException(response, rspBody);
        }
    }

    /**
     * Is NoWakeSilent Login?
     * @return true : NoWakeSilent Login
     */
    private boolean isNoWakeSilentLogin() {
        // Three checks run in order and the first true one wins: the requesting app equals
        // SIMPLE_AUTH_PACKAGE_NAME, then a cached login exists, then the custom data flag is set.
        // An app other than that package, with no cached login and the flag false, yields false
        // and the standard session path.
        boolean result = false;
        if (SIMPLE_AUTH_PACKAGE_NAME.equals(AuthCustomInfo.getInstance().getAuthCustomData().getRequestAppName())) {
            result = true;
        }

        else if (CachedLogicCustomizeStatus.getInstance().hasCachedLoggedIn()){
            result = true;
        }

        else if (AuthCustomInfo.getInstance().getAuthCustomData().isNoWakeSilentLogin()){
            result = true;
        }
        Log.d(TAG, "isNoWakeSilentLogin result:" + result);
        return result;
    }

    public void userAuthResult(String requestID, boolean loginPermission, String error, String userID,
                               String password, boolean passwordWrite, String userName, boolean userNameWrite,
                               String displayName, boolean displayNameWrite, String serialID, boolean serialIDWrite,
                               String emain, boolean emailWrite, String faxNumber, boolean faxNumberWrite,
                               String billingCode, String billingCodeLabel, String smbFolderPath, boolean smbFolderPathWrite,
                               String folderPathId, boolean folderPathIdWrite, String folderPathPassword,
                               boolean folderPathPasswordWrite, String restrictedFuncCopy, String restrictedDocumentServer,
                               String restrictedFuncFax, String restrictedFuncScanner, String restrictedFuncPrinter,
                               String restrictedFuncBrowser, Map<String, String> restrictedExtApplication,
                               ArrayList<String> roleTypeArray)
            throws IOException, InvalidResponseException {
        // A plain local context is used, so this post does not get the longer session timeout.
        AuthExClient c = new AuthExClient(new LocalSystemRestContext());
        RequestQuery query = createQueryWithApiKey();
        UserAuthResultRequestBody userAuthResultRequestBody = new UserAuthResultRequestBody();
        userAuthResultRequestBody.setRequestID(requestID);
        userAuthResultRequestBody.getAuthResult().setLoginPermission(loginPermission);
        userAuthResultRequestBody.getAuthResult().setError(error);
        // userID is written into both the auth result and the user account so the two always
        // match.
        userAuthResultRequestBody.getAuthResult().setUserID(userID);
        userAuthResultRequestBody.getUserAccount().setUserID(userID);
        userAuthResultRequestBody.getUserAccount().setPassword(password);
        userAuthResultRequestBody.getUserAccount().setPasswordWrite(passwordWrite);
        userAuthResultRequestBody.getUserAccount().setUserName(userName);
        userAuthResultRequestBody.getUserAccount().setUserNameWrite(userNameWrite);
        userAuthResultRequestBody.getUserAccount().setDisplayName(displayName);
        userAuthResultRequestBody.getUserAccount().setDisplayNameWrite(displayNameWrite);
        userAuthResultRequestBody.getUserAccount().setSerialID(serialID);
        userAuthResultRequestBody.getUserAccount().setSerialIDWrite(serialIDWrite);
        // The parameter named emain supplies the email field.
        userAuthResultRequestBody.getUserAccount().setEmail(emain);
        userAuthResultRequestBody.getUserAccount().setEmailWrite(emailWrite);
        userAuthResultRequestBody.getUserAccount().setFaxNumber(faxNumber);
        userAuthResultRequestBody.getUserAccount().setFaxNumberWrite(faxNumberWrite);
        userAuthResultRequestBody.getUserAccount().setBillingCode(billingCode);
        userAuthResultRequestBody.getUserAccount().setBillingCodeLabel(billingCodeLabel);
        userAuthResultRequestBody.getUserAccount().setFolderPath(smbFolderPath);
        userAuthResultRequestBody.getUserAccount().setFolderPathWrite(smbFolderPathWrite);
        userAuthResultRequestBody.getUserAccount().setFolderPathId(folderPathId);
        userAuthResultRequestBody.getUserAccount().setFolderPathIdWrite(folderPathIdWrite);
        userAuthResultRequestBody.getUserAccount().setFolderPathPassword(folderPathPassword);
        userAuthResultRequestBody.getUserAccount().setFolderPathPasswordWrite(folderPathPasswordWrite);
        userAuthResultRequestBody.getRestrictedFunc().setCopier(restrictedFuncCopy);
        userAuthResultRequestBody.getRestrictedFunc().setDocumentserver(restrictedDocumentServer);
        userAuthResultRequestBody.getRestrictedFunc().setFax(restrictedFuncFax);
        userAuthResultRequestBody.getRestrictedFunc().setScanner(restrictedFuncScanner);
        userAuthResultRequestBody.getRestrictedFunc().setPrinter(restrictedFuncPrinter);
        userAuthResultRequestBody.getRestrictedFunc().setBrowser(restrictedFuncBrowser);

        UserAuthResultRequestBody.RestrictedExtApplicationList restrictedExtApplicationList = userAuthResultRequestBody.getRestrictedExtApplication();
        // A null map or list just adds no entries and is not an error. Map entries are appended in
        // the map's iteration order, so a HashMap argument gives no fixed order.
        if (restrictedExtApplication != null) {
            for (Map.Entry<String, String> map : restrictedExtApplication.entrySet()) {
                restrictedExtApplicationList.add(map.getKey(), map.getValue());
            }
        }

        UserAuthResultRequestBody.UserRole.RoleTypeArray newRoleTypeArray = userAuthResultRequestBody.getUserRole().getRoleTypeArray();
        if ( roleTypeArray != null ) {
            // Role types are appended in list order, and duplicates are kept as given.
            for( String roleType : roleTypeArray) {
                newRoleTypeArray.addElement( roleType );
            }
        }

        // The debug lines record only restriction values and write flags; the password and user
        // fields are not written to this log.
        DebugLogger.outputDebugLog("RFC:"+restrictedFuncCopy
                +" RFDS:"+restrictedDocumentServer
                +" RFF:"+restrictedFuncFax
                +" RFS:"+restrictedFuncScanner
                +" RFP:"+restrictedFuncPrinter
                +" RFB:"+restrictedFuncBrowser);
        DebugLogger.outputDebugLog("userAuthResult: pW:" + passwordWrite
                                    + " uW:" + userNameWrite
                                    + " dW:" + displayNameWrite
                                    + " sW:" + serialIDWrite
                                    + " eW:" + emailWrite
                                    + " fW:" + faxNumberWrite);

        // The header is built after the body, which does not matter because both are attached to
        // the request only at the end.
        RequestHeader header = createHeaderWithLocalSystemUser();
        final Request request = new Request();
        request.setQuery(query);
        request.setHeader(header);
        request.setBody(userAuthResultRequestBody);
        c.userAuthResult(request);
    }

    private void userAuthResult(Request request) throws IOException, InvalidResponseException{
        // Only 200 counts as success here, so a 201 throws, unlike in userSession and billingCode;
        // success is signalled by returning normally.
        RestResponse rsp = execute(build("POST", REST_PATH_USER_AUTH_RESULT, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        Log.i("Auth:AExCli", "statusCode : " + rsp.getStatusCode());
        Log.i("Auth:AExCli", "body       : " + rspBody);
        switch (rsp.getStatusCode()) {
            case 200:
                break;
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }

    public boolean authDialogInputParameter(String requestID, String dialogType, String dialogCommand, String userId, String password, String pinNumber, String userCode, String extensionInput) throws IOException, InvalidResponseException {
        // The helper uses the dialog context, whose soTimeout is 0, instead of the default context
        // used by most other calls.
        AuthExClient c = new AuthExClient(new AuthDialogLocalSystemRestContext());
        RequestQuery query = createQueryWithApiKey();
        RequestHeader header = createHeaderWithLocalSystemUser();
        final Request request = new Request();
        request.setHeader(header);
        request.setQuery(query);
        AuthDialogInputParameterRequestBody authDialogInputParameterRequestBody = new AuthDialogInputParameterRequestBody();
        authDialogInputParameterRequestBody.setRequestId(requestID);
        authDialogInputParameterRequestBody.getUserInput().setDialogType(dialogType);
        authDialogInputParameterRequestBody.getUserInput().setDialogCommand(dialogCommand);
        authDialogInputParameterRequestBody.getUserInput().getInputParam().setUserID(userId);
        authDialogInputParameterRequestBody.getUserInput().getInputParam().setPassword(password);
        authDialogInputParameterRequestBody.getUserInput().getInputParam().setPinNumber(pinNumber);
        authDialogInputParameterRequestBody.getUserInput().getInputParam().setUsercode(userCode);
        authDialogInputParameterRequestBody.getUserInput().getInputParam().setExtentionInput(extensionInput);
        request.setBody(authDialogInputParameterRequestBody);
        // Returns true or throws; the private overload never yields false.
        return c.authDialogInputParameter(request);
    }

    private boolean authDialogInputParameter(Request request) throws IOException, InvalidResponseException{
        RestResponse rsp = execute(build("POST", REST_PATH_AUTH_DIALOG_INPUT_PARAMETER, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        Log.i("Auth:AExCli", "statusCode : " + rsp.getStatusCode());
        Log.i("Auth:AExCli","message:" + rsp.getReasonPhrase());
        Log.i("Auth:AExCli", "body       : " + rspBody);
        switch (rsp.getStatusCode()) {
            case 200:
                return true;
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }


    public boolean authDialog(String dialogType, String extensionMessage) throws IOException, InvalidResponseException {
        // The helper gets this instance's own context field, which is always the
        // LocalSystemRestContext created when this instance was built.
        AuthExClient c = new AuthExClient(context);
        RequestQuery query = createQueryWithApiKey();
        RequestHeader header = createHeaderWithLocalSystemUser();
        final Request request = new Request();
        request.setHeader(header);
        request.setQuery(query);
        ReqDispAdditionalAuthDialogRequestBody reqDispAdditionalAuthDialogRequestBody = new ReqDispAdditionalAuthDialogRequestBody();
        reqDispAdditionalAuthDialogRequestBody.getRequest().setDialogType(dialogType);
        reqDispAdditionalAuthDialogRequestBody.getRequest().setExtensionMessage(extensionMessage);
        request.setBody(reqDispAdditionalAuthDialogRequestBody);
        return c.authDialog(request);
    }

    private boolean authDialog(Request request) throws IOException, InvalidResponseException{
        RestResponse rsp = execute(build("POST", REST_PATH_AUTH_DIALOG, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        Log.i("Auth:AExCli", "statusCode : " + rsp.getStatusCode());
        Log.i("Auth:AExCli","message:" + rsp.getReasonPhrase());
        Log.i("Auth:AExCli", "body       : " + rspBody);
        switch (rsp.getStatusCode()) {
            case 200:
                return true;
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }

    public boolean billingCode(String billingCode, String billingCodeLabel) throws IOException, InvalidResponseException {
            // A default helper client is used here, and the API key from this instance is carried
            // in the query.
            AuthExClient c = new AuthExClient();
            RequestQuery query = createQueryWithApiKey();
            RequestHeader header = createHeaderWithLocalSystemUser();
            final Request request = new Request();
            request.setHeader(header);
            request.setQuery(query);
            BillingCodeRequestBody billingCodeRequestBody = new BillingCodeRequestBody();
            billingCodeRequestBody.setBillingCode(billingCode);
            billingCodeRequestBody.setBillingCodeLabel(billingCodeLabel);
            request.setBody(billingCodeRequestBody);
            return c.billingCode(request);
    }



    /**
     * Treats both 201 and 200 as success and throws otherwise, so neither billingCode nor
     * getBillingCodeSupport ever receives false.
     */
    private boolean billingCode(Request request) throws IOException, InvalidResponseException{
        RestResponse rsp = execute(build("POST", REST_PATH_BILLING_CODE, request));
        final Map<String, Object> rspBody = GenericJsonDecoder.decodeToMap(rsp.makeContentString("UTF-8"));
        Log.i("Auth:AExCli", "statusCode : " + rsp.getStatusCode());
        Log.i("Auth:AExCli","message:" + rsp.getReasonPhrase());
        Log.i("Auth:AExCli", "body       : " + rspBody);
        switch (rsp.getStatusCode()) {
            case 201:            // 201 : Normal termination
            case 200:            // 200 : Normal termination
                return true;
            default:
                throw Utils.createInvalidResponseException(rsp, rspBody);
        }
    }

    /**
     * Posts to the billing code path with only the shared header, carrying no API key query and no
     * body. It returns true when the server answers 200 or 201, and any other status reaches the
     * caller as InvalidResponseException rather than false.
     */
    public boolean getBillingCodeSupport() throws IOException, InvalidResponseException {
        RequestHeader header = createHeaderWithLocalSystemUser();
        final Request request = new Request();
        request.setHeader(header);

        AuthExClient c = new AuthExClient();
        boolean billingCodeRsp = c.billingCode(request);
        return billingCodeRsp;
    }

    /**
     * An inner non-static class, so each instance is tied to an enclosing AuthExClient. The
     * timeout is set in the constructor, so every request sent through this context uses it.
     */
    private class UserSessionLocalSystemRestContext extends LocalSystemRestContext {

        /**
         * 300 * 1000 gives 300000, which is passed unchanged as the soTimeout parameter.
         */
        private static final int USER_SESSION_TIMEOUT = 300 * 1000; // 5 * 60 * 1000 : 5 min

        public UserSessionLocalSystemRestContext() {
            super();
            this.setIntParameter("soTimeout", USER_SESSION_TIMEOUT);
        }
    }

    /**
     * Used only by authDialogInputParameter; it overrides the socket timeout in the same way as
     * the session context.
     */
    private class AuthDialogLocalSystemRestContext extends LocalSystemRestContext {

        /**
         * Zero is passed unchanged as the soTimeout value, replacing whatever soTimeout the base
         * context had set.
         */
        private static final int AUTH_DIALOG_TIMEOUT = 0;

        public AuthDialogLocalSystemRestContext() {
            super();
            this.setIntParameter("soTimeout", AUTH_DIALOG_TIMEOUT);
        }
    }

}
