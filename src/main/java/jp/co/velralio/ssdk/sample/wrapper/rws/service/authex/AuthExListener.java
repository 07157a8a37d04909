/*
 * Receives events pushed by the authentication event service through AsyncHttpManager and
 * rebroadcasts each one as an Android Intent that only holders of INTERNAL_PERMISSON can receive.
 * The constructor registers this object as the manager's event receiver. The connection methods
 * delegate to that manager, and connect also copies the manager's error code when it fails.
 * receive() parses each event twice: once with org.json to read the "event" name, then, for the
 * structured events, with GenericJsonDecoder into a map that the matching model class reads.
 * Unknown events and unparsable JSON are logged and dropped.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.isdk.sdkservice.net.AsyncHttpEventReceiver;
import jp.co.velralio.isdk.sdkservice.net.AsyncHttpManager;
import jp.co.velralio.ssdk.sample.wrapper.common.GenericJsonDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベント連携サービスリスナーの主処理を持つクラス。
 *
 */
public class AuthExListener implements AsyncHttpEventReceiver {

    /**
     * Query parameter name under which setApiKey stores the API key on the manager and under which
     * clearApiKey removes it.
     */
    public static final String QUERY_API_KEY    = "key";
    /**
     * Error codes for getErrorCode. NONE is the value the constructor sets, and mErrorCode is
     * otherwise set only from AsyncHttpManager.getErrorCode after a failed connect.
     */
    public static final int NONE = 0;
    public static final int INVALID = 1;
    public static final int TIMEOUT = 2;
    public static final int BUSY = 3;
    public static final int ILLEGAL_API_KEY = 4;

    private static final String hostname = "gw.machine.address";
    private static final int    port = 54080;

    /**
     * Built at class initialisation from getHostPort(), which joins hostname and port as host:port
     * between the scheme and the events path.
     */
    public static final String EVENT_URL = "http://" + getHostPort() + "/rws/system/authEx/events";

    private static final String TAG = "Auth:AExLis";

    /**
     * JSON key whose value selects the branch in receive(). Each VALUE_EVENT_* below is matched
     * with equals, so case and spelling must match the incoming event name exactly.
     */
    private static final String KEY_EVENT                   = "event";
    private static final String VALUE_EVENT_AUTH_SERVICE_STATE  = "authServiceState";
    private static final String VALUE_EVENT_USER_AUTH_REQUEST   = "userAuthRequest";
    private static final String VALUE_EVENT_AUTH_DIALOG_REQUEST = "authDialogRequest";
    private static final String VALUE_EVENT_JOB_TRACKING = "jobTracking";
    private static final String VALUE_EVENT_PRE_JOB_TRACKING = "preJobTracking";
    private static final String VALUE_EVENT_BUZZER_REQUEST   = "buzzerRequest";

    /**
     * Extra names for the USER_AUTH_REQUEST broadcast. The password key also serves as the marker
     * that receive() searches for, wrapped in quotes, to keep an event body out of the debug log.
     */
    private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_REQUEST_ID        = "requestID";
    private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_USER_ID           = "userID";
    private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_PASSWORD          = "password";
    private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_EXTENSION_INFO    = "extensionInfo";
    private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_TERM_TYPE           = "supplicantTermType";
    private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_DEVICE             = "supplicantDevice";
    private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_REQUEST_APPLICATION = "supplicantRequestApplication";

    /**
     * Permission passed to every sendBroadcast in receive(), so only receivers holding it get
     * these Intents.
     */
    private static final String INTERNAL_PERMISSON = "jp.co.velralio.advop.auth.INTERNAL_PERMISSION";

    public static String getHostPort() {
        return hostname + ":" + port;
    }

    /**
     * Role names as they arrive in the roleType array. mConvCCSServiceStateUserRoleType maps each
     * one to a boolean extra name on the AUTH_SERVICE_STATE broadcast.
     */
    private static final String VALUE_CCS_USER_MACHINE_ADMIN = "machine_administrator";
    private static final String VALUE_CCS_USER_USER_ADMIN = "user_administrator";
    private static final String VALUE_CCS_USER_NETWORK_ADMIN = "network_administrator";
    private static final String VALUE_CCS_USER_DOCUMENT_ADMIN = "document_administrator";
    private static final String VALUE_CCS_SUPERVISOR_ADMIN = "supervisor";
    private static final String VALUE_CCS_USER = "user";

    AsyncHttpManager            mAsyncHttpManager;
    Context                     mContext;
    /**
     * Gates the detailed Log.i summaries in receive(). The preJobTracking and
     * restrictedExtApplication logs are written whatever its value.
     */
    private boolean DEBUG = true;


    /**
     * Last connect failure copied from the manager. A later successful connect does not reset it,
     * so it keeps the old code until another failure replaces it.
     */
    private int mErrorCode;

    /**
     * AuthExListenerのコンストラクタ
     * @param context アプリケーション情報
     */
    public AuthExListener(Context context) {
        // 受信データの種類に関わらず、データ転送は同じ処理でいいので、AsyncHttpEventReceiverにまとめて渡す。
        mErrorCode = NONE;
        mContext = context;
        mAsyncHttpManager = AsyncHttpManager.getInstance();
        // Registers this listener so the manager hands incoming events to receive().
        mAsyncHttpManager.setAcyncHttpEventReceiver(this);
    }

    /**
     * エラーコードを返す
     * @return エラーコード
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * APIキーを設定する
     * @param apiKey APIキー
     */
    public void setApiKey(String apiKey) {
        mAsyncHttpManager.addQuery(QUERY_API_KEY, apiKey);
    }

    /**
     * APIキーをクリアする
     */
    public void clearApiKey() {
        mAsyncHttpManager.removeQuery(QUERY_API_KEY);
    }

    /**
     * イベント連携サービスのイベントサーバーに接続を依頼する。
     * 依頼不可の場合はエラーコードを保持する。
     * @return true:依頼OK, false:依頼不可
     */
    public boolean connect() {
        Log.d(TAG, "connect");

        // A false result means the request could not be made, and the manager's code is then
        // copied so getErrorCode() can report why. For example, if the manager reports 4,
        // getErrorCode() returns 4, which equals ILLEGAL_API_KEY.
        boolean ret = mAsyncHttpManager.connect();
        if (!ret) {
            mErrorCode = mAsyncHttpManager.getErrorCode();
            Log.d(TAG, "mErrorCode[" + mErrorCode + "]");
        }
        return ret;
    }

    /**
     * イベント連携サービスのイベントサーバーに切断を依頼する。
     */
    public void disconnect() {
        Log.d(TAG, "disconnect");
        mAsyncHttpManager.disconnect();
    }

    /**
     * disconnect()で終了した後、再びイベントの受信を開始する。
     */
    public void reconnect() {
        Log.d(TAG, "reconnect");
        mAsyncHttpManager.reconnect();
    }

    /**
     * リソースの開放をするメソッド。
     */
    public void shutdown() {
        Log.d(TAG, "shutdown");
        mAsyncHttpManager.shutdown();
    }

    /**
     * 接続可否
     * @return 接続状態
     */
    public boolean isConnect() {
        return mAsyncHttpManager.isConnected();
    }

    /**
     * イベント連携サービスの接続状態を確認する。
     * @return true:接続中, false:接続されていない
     */
    public boolean isAuthExClientConnected() {
        return mAsyncHttpManager.isAuthExClientConnected();
    }

    /**
     * イベントの受信通知Receiveイベント
     * @param jsonEvent JSONデータ
     * @param isAuthRequest 認証要求判定
     */
    @Override
    public void receive(String jsonEvent, boolean isAuthRequest) {
        // 送られてきたイベントデータを判断して各イベント処理に振り分ける
        // パスワードを含むイベントは本文をログに出さない
        String loggedEvent = (jsonEvent != null && jsonEvent.contains("\"" + EXTRA_KEY_CCS_USER_AUTH_REQUEST_PASSWORD + "\""))
                ? "(credential omitted)" : jsonEvent;
        // The check is a plain substring search for the quoted key "password". Any event holding
        // that key, such as a userAuthRequest body, is logged as (credential omitted), and every
        // other event is logged in full.
        DebugLogger.outputDebugLog(TAG, "receive[" + loggedEvent + "]");

        // A body that is not valid JSON makes the JSONObject constructor below throw
        // JSONException. It then ends in the catch at the bottom with nothing broadcast.
        try {
            // EVENTを判定してそれぞれ振り分け
            JSONObject jsonObj = new JSONObject(jsonEvent);
            String event;
            // Events without an "event" key are logged and ignored before any Intent is built.
            if (jsonObj.has(KEY_EVENT)) {
                event = jsonObj.getString(KEY_EVENT);
                if (event == null) {
                    Log.d(TAG, "event value is null");
                    return;
                }
            }
            else {
                Log.d(TAG, "no event name in JSON");
                return;
            }

            Intent intent;
            // Each recognised event builds one Intent and sends it, so a call produces at most one
            // broadcast. Unrecognised names fall through to the final else and send none.
            if (event.equals(VALUE_EVENT_AUTH_SERVICE_STATE)) {
                // AuthServiceState
                intent = new Intent("jp.co.velralio.advop.auth.ccs.AUTH_SERVICE_STATE");
                // そのまま転送
                intent.putExtra("data", jsonEvent);

                // Second parse of the same body, this time into a map for the AuthServiceState
                // model. Each getter chain below walks data, then authservice, then one of its
                // sub-objects.
                Map<String, Object> json = GenericJsonDecoder.decodeToMap(jsonEvent);
                AuthServiceState authServiceState = new AuthServiceState(json);
                String lockstate = authServiceState.getData().getAuthService().getSystemRestrict().getLockstate();
                String state = authServiceState.getData().getAuthService().getAuthServiceState().getState();
                String userId = authServiceState.getData().getAuthService().getLoginUser().getUserAccount().getUserID();
                String userName = authServiceState.getData().getAuthService().getLoginUser().getUserAccount().getUserName();
                String restrictedFuncCopier = authServiceState.getData().getAuthService().getLoginUser().getRestrictedFunc().getCopier();
                String restrictedFuncDocumentServer = authServiceState.getData().getAuthService().getLoginUser().getRestrictedFunc().getDocumentServer();
                String restrictedFuncFax = authServiceState.getData().getAuthService().getLoginUser().getRestrictedFunc().getFax();
                String restrictedFuncScanner = authServiceState.getData().getAuthService().getLoginUser().getRestrictedFunc().getScanner();
                String restrictedFuncPrinter = authServiceState.getData().getAuthService().getLoginUser().getRestrictedFunc().getPrinter();
                String restrictedFuncBrowser = authServiceState.getData().getAuthService().getLoginUser().getRestrictedFunc().getBrowser();
                // roleType is a list of role name strings such as "user" or "supervisor", which
                // are turned into boolean extras further down.
                List<String> roleType =
                        authServiceState.getData().getAuthService().getLoginUser().getUserRole().getRoleType();
                String errorCode = authServiceState.getData().getAuthService().getAuthServiceState().getErrorCode();
                String supplicantTerm = authServiceState.getData().getAuthService().getAuthServiceState().getSupplicant().getTerm();
                String supplicantDevice = authServiceState.getData().getAuthService().getAuthServiceState().getSupplicant().getDevice();
                String supplicantRequestApplication = authServiceState.getData().getAuthService().getAuthServiceState().getSupplicant().getRequestApplication();

                if (DEBUG) {
                    Log.i(TAG, "[ASS] lS:"+lockstate+" s:"+state+" uID["+userId+"]"+
                                " rFC:"+restrictedFuncCopier+" rFDS:"+restrictedFuncDocumentServer+" rFF:"+restrictedFuncFax+
                                " rFS:"+restrictedFuncScanner+" rFP:"+restrictedFuncPrinter+" rFB:"+restrictedFuncBrowser+
                                " eC:"+errorCode+" sT:"+supplicantTerm+" sD:"+supplicantDevice+" sRA:"+supplicantRequestApplication+
                                " iEAR:"+isAuthRequest+
                                " rT[" + roleType + "]");
                }

                // The array is optional: when it is absent the map stays null, and the extra below
                // is sent as null rather than as an empty map.
                AuthServiceState.RestrictedExtApplicationList restrictedExtApplicationList = authServiceState.getData().getAuthService().getLoginUser()
                        .getRestrictedExtApplication();
                HashMap<String, String> restrictedExtApplicationMap = null;
                if(restrictedExtApplicationList != null) {

                    restrictedExtApplicationMap = new HashMap<>();
                    for (int i = 0; i < restrictedExtApplicationList.size(); i++) {

                        AuthServiceState.RestrictedExtApplication restrictedExtApplication = restrictedExtApplicationList.get(i);
                        // Entries are keyed by productId, so duplicate productIds keep only the
                        // later restriction. For example,
                        // [{productId:"A",restriction:"x"},{productId:"A",restriction:"y"}] yields
                        // {A=y}.
                        restrictedExtApplicationMap.put(restrictedExtApplication.getProductId(), restrictedExtApplication.getRestriction());
                    }
                    Log.i(TAG, "restrictedExtApplication[" + restrictedExtApplicationMap + "]");
                }
                else{
                    Log.i(TAG, "restrictedExtApplication null");
                }

                intent.putExtra("state", state);
                intent.putExtra("lockstate", lockstate);
                intent.putExtra("userID", userId);
                intent.putExtra("userName", userName);
                intent.putExtra("error", errorCode);
                intent.putExtra("restrictedFuncBrowser", restrictedFuncBrowser);
                intent.putExtra("restrictedFuncCopier", restrictedFuncCopier);
                intent.putExtra("restrictedFuncDocumentServer", restrictedFuncDocumentServer);
                intent.putExtra("restrictedFuncFax", restrictedFuncFax);
                intent.putExtra("restrictedFuncPrinter", restrictedFuncPrinter);
                intent.putExtra("restrictedFuncScanner", restrictedFuncScanner);
                intent.putExtra("supplicantDevice", supplicantDevice);
                intent.putExtra("supplicantTerm", supplicantTerm);
                intent.putExtra("supplicantRequestApplication", supplicantRequestApplication);

                // Each listed role becomes its own extra set to true. For example, roleType
                // ["user","supervisor"] adds userRoleUser=true and userRoleSupervisor=true, while
                // roles not listed are simply absent, so receivers should read them with a default
                // of false.
                if (roleType != null) {
                    for (int i = 0; i < roleType.size(); i++) {
                        intent.putExtra(
                                mConvCCSServiceStateUserRoleType.get(roleType.get(i)),
                                true);
                    }
                }
                // Sent as a Serializable HashMap, or as null when the login user had no
                // restrictedExtApplication array.
                intent.putExtra("restrictedExtApplication", restrictedExtApplicationMap);
                // isAuthRequest comes from the caller of receive(), not from the JSON, and is
                // passed through unchanged.
                intent.putExtra("isAuthRequest", isAuthRequest);
                mContext.sendBroadcast(intent, INTERNAL_PERMISSON);
            }
            else if(event.equals(VALUE_EVENT_USER_AUTH_REQUEST)) {
                // UserAuthRequest
                Map<String, Object> json = GenericJsonDecoder.decodeToMap(jsonEvent);
                // The value from getExtCredential is forwarded under the extensionInfo extra name,
                // so the extra name and the model field name differ here.
                UserAuthRequest userAuthRequest = new UserAuthRequest(json);
                String requestID = userAuthRequest.getData().getUserAuthRequest().getRequestID();
                String userID = userAuthRequest.getData().getUserAuthRequest().getCredential().getUserID();
                String password = userAuthRequest.getData().getUserAuthRequest().getCredential().getPassword();
                String extensionInfo = userAuthRequest.getData().getUserAuthRequest().getExtCredential();
                String supplicantTerm = userAuthRequest.getData().getUserAuthRequest().getSupplicant().getTerm();
                String supplicantDevice = userAuthRequest.getData().getUserAuthRequest().getSupplicant().getDevice();
                String supplicantRequestApplication = userAuthRequest.getData().getUserAuthRequest().getSupplicant().getRequestApplication();

                // The debug summary leaves out the password even when DEBUG is on.
                if (DEBUG) {
                    Log.i(TAG, "[UAR] rID:"+requestID+" uID["+userID+"] t:"+supplicantTerm+" d:"+supplicantDevice
                                 +" rA:"+supplicantRequestApplication);
                }

                intent = new Intent("jp.co.velralio.advop.auth.ccs.USER_AUTH_REQUEST");
                intent.putExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_REQUEST_ID, requestID);
                intent.putExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_USER_ID, userID);
                intent.putExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_PASSWORD, password);
                intent.putExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_EXTENSION_INFO, extensionInfo);
                intent.putExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_TERM_TYPE, supplicantTerm);
                intent.putExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_DEVICE, supplicantDevice);
                intent.putExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_REQUEST_APPLICATION, supplicantRequestApplication);
                intent.putExtra("isAuthRequest", isAuthRequest);
                mContext.sendBroadcast(intent, INTERNAL_PERMISSON);
            }
            else if (event.equals(VALUE_EVENT_AUTH_DIALOG_REQUEST)) {
                // AuthDialogRequest
                Map<String, Object> json = GenericJsonDecoder.decodeToMap(jsonEvent);

                AuthDialogRequest authDialogRequest = new AuthDialogRequest(json);
                String requestID = authDialogRequest.getData().getAuthDialogRequest().getRequestID();
                // display is read as a primitive boolean and sent as a boolean extra, while the
                // other three fields are strings.
                boolean display = authDialogRequest.getData().getAuthDialogRequest().getDisplay();
                String dialogType = authDialogRequest.getData().getAuthDialogRequest().getDialogType();
                String extensionMessage = authDialogRequest.getData().getAuthDialogRequest().getExtensionMessage();

                if (DEBUG) {
                    Log.i(TAG, "[ADR] rID:"+requestID+" d:"+display+
                                 " dT:"+dialogType+" eM:"+extensionMessage);
                }
                // Only the AUTH_SERVICE_STATE and USER_AUTH_REQUEST broadcasts carry
                // isAuthRequest; this one and the later branches do not.
                intent = new Intent("jp.co.velralio.advop.auth.ccs.AUTH_DIALOG_REQUEST");
                intent.putExtra("requestID", requestID);
                intent.putExtra("display", display);
                intent.putExtra("dialogType", dialogType);
                intent.putExtra("extensionMessage", extensionMessage);
                mContext.sendBroadcast(intent, INTERNAL_PERMISSON);
            }
            else if (event.equals(VALUE_EVENT_JOB_TRACKING)) {
                // JobTracking
                if (DEBUG) {
                    Log.i(TAG, "[JT]");
                }
                // Job tracking events are not decoded here; receivers get only the raw JSON under
                // "data".
                intent = new Intent("jp.co.velralio.advop.auth.ccs.JOB_TRACKING");
                intent.putExtra("data", jsonEvent);
                mContext.sendBroadcast(intent, INTERNAL_PERMISSON);
            }
            else if (event.equals(VALUE_EVENT_PRE_JOB_TRACKING)) {
                // PreJobTracking
                Log.i(TAG, "[PJT]");
                // Forwards the raw JSON in the same way as job tracking, but its log line is
                // written without the DEBUG check.
                intent = new Intent("jp.co.velralio.advop.auth.ccs.PRE_JOB_TRACKING");
                intent.putExtra("data", jsonEvent);
                mContext.sendBroadcast(intent, INTERNAL_PERMISSON);
            }
            else if (event.equals(VALUE_EVENT_BUZZER_REQUEST)) {
                // BuzzerRequest
                Map<String, Object> json = GenericJsonDecoder.decodeToMap(jsonEvent);

                // Only buzzerKind is extracted and forwarded; the raw JSON is not attached to this
                // broadcast.
                BuzzerRequest buzzerRequest = new BuzzerRequest(json);
                String buzzerKind = buzzerRequest.getData().getBuzzerData().getBuzzerKind();

                if (DEBUG) {
                    Log.i(TAG, "[BR] bK["+buzzerKind+"]");
                }
                intent = new Intent("jp.co.velralio.advop.auth.ccs.BUZZER_REQUEST");
                intent.putExtra("buzzerKind", buzzerKind);
                mContext.sendBroadcast(intent, INTERNAL_PERMISSON);
            }
            else {
                // 上記以外のイベントが来た場合
                Log.d(TAG, "unknown event:" + event);
            }
        } catch (JSONException e) {
            // Parse failures end here: the event is dropped after a debug log, and mErrorCode is
            // left unchanged.
            Log.d(TAG, "event data JSONException");
        }
    }

    /**
     * Static lookup from incoming roleType values to the extra names used in receive(), filled
     * once when the class is initialised. It uses double-brace initialisation, which creates an
     * anonymous HashMap subclass, and serialVersionUID is declared because HashMap is
     * Serializable.
     */
    private final static Map<String, String> mConvCCSServiceStateUserRoleType =
            new HashMap<String, String>() {
                private static final long serialVersionUID = 1L;
                {
                    put(VALUE_CCS_USER_MACHINE_ADMIN,  "userRoleMachineAdmin");
                    put(VALUE_CCS_USER_USER_ADMIN,  "userRoleUserAdmin");
                    put(VALUE_CCS_USER_DOCUMENT_ADMIN,  "userRoleDocumentAdmin");
                    put(VALUE_CCS_USER_NETWORK_ADMIN,  "userRoleNetworkAdmin");
                    put(VALUE_CCS_SUPERVISOR_ADMIN,  "userRoleSupervisor");
                    put(VALUE_CCS_USER,  "userRoleUser");
                }
            };

}
