/*
 * Answers other packages' requests for the logged-in user's details and for the current billing
 * code. Each request first asks CachedLogicCustomizeStatus for a ready-made Intent and, if it gets
 * one, sends it at once. Otherwise an AsyncTask calls AuthClient on a worker thread and collects
 * the fields into an event result object. onPostExecute then builds the response broadcast on the
 * UI thread. For user info, the role booleans become "all"/"none" strings, and AplAclManager is
 * given the Intent before it is sent only to the requesting package. The billing-code reply is
 * broadcast without a package restriction.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventActiveBillingCodeResult;
import jp.co.velralio.advop.auth.common.event.EventActiveUserResult;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.ActiveBillingCodeResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.ActiveUserResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.AuthClient;

/**
 * LoginUserInformationUtils
 */
public class LoginUserInfoUtils {

    private static final String TAG = "Auth:LUIUti";

    // VALUE → ENUM変換テーブル
    private static final String VALUE_CCS_USER_MACHINE_ADMIN = "machine_administrator";
    /**
     * Role strings from the server are compared with these constants in setUserRole using exact,
     * case-sensitive equals; any other value is ignored.
     */
    private static final String VALUE_CCS_USER_USER_ADMIN = "user_administrator";
    private static final String VALUE_CCS_USER_DOCUMENT_ADMIN = "document_administrator";
    private static final String VALUE_CCS_USER_NETWORK_ADMIN = "network_administrator";
    private static final String VALUE_CCS_SUPERVISOR = "supervisor";
    private static final String VALUE_CCS_USER = "user";

    // Request
    /** アクションログイン中ユーザ情報要求(ブロードキャスト) */
    public static final String ACTION_REQUEST_LOGIN_USER_INFO
                   = "jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO";

    // Response
    /** アクションログイン中ユーザ情報応答(ブロードキャスト) */
    public static final String ACTION_LOGIN_USER_INFO_RESPONSE
                   = "jp.co.velralio.advop.auth.LOGIN_USER_INFO_RESPONSE";
    /** キー：パッケージ名 */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_PACKAGE_NAME = "packageName";
    /** キー：結果 */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESULT = "result";
    /** キー：エラー */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_ERROR = "error";
    /** キー：ユーザID */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_ID = "userID";
    /** キー：ユーザ名 */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_NAME = "userName";
    /** キー：機能制限(コピー) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_COPIER = "restrictedFucnCopier";
    /** キー：機能制限(ドキュメントサーバ) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_DOCUMENT_SERVER = "restrictedFucnDocumentServer";
    /** キー：機能制限(ファクス) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_FAX = "restrictedFucnFax";
    /** キー：機能制限(スキャナ) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_SCANNER = "restrictedFucnScanner";
    /** キー：機能制限(プリンタ) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_PRINTER = "restrictedFucnPrinter";
    /** キー：機能制限(ブラウザ) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_BROWSER = "restrictedFucnBrowser";
    /** キー：ユーザ権限(機械管理者) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_MACHINE_ADMIN = "machineAdminPermission";
    /** キー：ユーザ権限(ユーザ管理者) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_USER_ADMIN = "userAdminPermission";
    /** キー：ユーザ権限(ドキュメント管理者) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_DOCUMENT_ADMIN = "documentAdminPermission";
    /** キー：ユーザ権限(ネットワーク管理者) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_NETWORK_ADMIN = "networkAdminPermission";
    /** キー：ユーザ権限(スーパーバイザ) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_SUPERVISOR = "supervisorPermission";
    /** キー：ユーザ権限(一般) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_USER = "userPermission";

    /** キー：機能制限(拡張アプリ) */
    public static final String KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_EXT_APPLICATION = "restrictedExtApplication";

    // 変換テーブル
    private static final Map<Boolean, String> mConvActiveUserRoleType = new HashMap<Boolean, String>() {
        // Needed because the double-brace initialiser below creates an anonymous HashMap subclass,
        // and HashMap is Serializable.
        private static final long serialVersionUID = 1L;
        {
            // The two keys cover both values a primitive boolean can take, so get() in
            // receiveLoginUserInfoResult always finds an entry; for example, a false supervisor
            // flag is sent as "none".
            put(true, "all");
            put(false, "none");
        }
    };

    //------------------------------
    // ログイン中ユーザ情報取得
    //------------------------------

    /**
     * activeUser
     * @param packageName 要求元パッケージ名
     * @param context コンテキスト
     */
    public void activeUser(String packageName, Context context) {

        // A non-null Intent from the cache means a full answer is already available for this
        // package, and the server call is skipped.
        Intent resultIntent = CachedLogicCustomizeStatus.getInstance().activeUser(packageName);
        if (resultIntent != null) {
            //キャッシュがあれば、サーバーアクセスせず結果を同期発行
            resultIntent.setPackage(packageName);
            context.sendBroadcast(resultIntent);
        } else {
            // The anonymous task captures packageName and context. doInBackground runs on a worker
            // thread and onPostExecute on the UI thread, so the broadcast is always sent from the
            // UI thread.
            new AsyncTask<Void, Void, EventActiveUserResult>() {

                @Override
                protected EventActiveUserResult doInBackground(Void... params) {
                    Log.d(TAG, "doInBackground");
                    // On failure only setResult(false) is called, so every other field keeps
                    // whatever default EventActiveUserResult gives it. Those defaults still flow
                    // into the broadcast.
                    EventActiveUserResult result = new EventActiveUserResult();

                    // 使用するクライアントクラスのインスタンスを生成する
                    AuthClient client = new AuthClient();
                    try {
                        // Only IOException and InvalidResponseException are handled below; either
                        // one marks the result as failed and skips all the field extraction that
                        // follows.
                        Response<ActiveUserResponseBody> response = client.activeUser();
                        String userID = response.getBody().getUserAccount().getUserID();
                        String userName = response.getBody().getUserAccount().getUserName();
                        String rfCopier = response.getBody().getRestrictedFunc().getCopier();
                        String rfDocumentServer = response.getBody().getRestrictedFunc().getDocumentserver();
                        String rfFax = response.getBody().getRestrictedFunc().getFax();
                        String rfScanner = response.getBody().getRestrictedFunc().getScanner();
                        String rfPrinter = response.getBody().getRestrictedFunc().getPrinter();
                        String rfBrowser = response.getBody().getRestrictedFunc().getBrowser();
                        List<String> roleType = response.getBody().getUserRole().getRoleType();
                        final ActiveUserResponseBody.RestrictedExtApplicationList rSdkj = response.getBody().getRestrictedExtApplication();

                        // userName and the extension-application restrictions are left out of this
                        // line; the extension-application map is logged separately once it is
                        // built.
                        Log.i(TAG, "userID[" + userID + "]" +
                              " rfCopier[" + rfCopier + "]" + " rfDocumentServer[" + rfDocumentServer + "] rfFax" + rfFax + "]" +
                              " rfScanner[" + rfScanner + "] rfPrinter[" + rfPrinter + "]" + " rfBrowser" + rfBrowser + "]" +
                              " roleType[" + roleType + "]");

                        // Success is recorded before roles and extension restrictions are parsed,
                        // because those steps cannot fail here: a null role list or a null
                        // extension list just leaves those parts unset.
                        result.setResult(true);
                        result.setUserID(userID);
                        result.setUserName(userName);
                        result.setRestrictedFuncCopier(rfCopier);
                        result.setRestrictedFuncDocumentServer(rfDocumentServer);
                        result.setRestrictedFuncFax(rfFax);
                        result.setRestrictedFuncScanner(rfScanner);
                        result.setRestrictedFuncPrinter(rfPrinter);
                        result.setRestrictedFuncBrowser(rfBrowser);

                        // Each recognised entry turns one role flag on, and nothing here ever
                        // turns a flag off. Duplicates therefore change nothing; for example,
                        // ["user", "supervisor", "user"] sets only the user and supervisor flags.
                        if (roleType != null) {
                            for (int i = 0; i < roleType.size(); i++) {
                                setUserRole(roleType.get(i), result);
                            }
                        }

                        // Builds a productId-to-restriction map. Null items are skipped, as are
                        // items whose id or restriction is null. A repeated productId keeps the
                        // value of the later item. When the list itself is null,
                        // setRestrictedExtApplication is never called.
                        if (rSdkj != null) {
                            final HashMap<String, String> rSdkjWork = new HashMap<String, String>();
                            for (final ActiveUserResponseBody.RestrictedExtApplication sdkjItem : rSdkj) {
                                if (sdkjItem == null) continue;
                                final String id = sdkjItem.getProductId();
                                final String restriction = sdkjItem.getRestriction();
                                if (id != null && restriction != null) {
                                    rSdkjWork.put(id, restriction);
                                }
                            }
                            result.setRestrictedExtApplication(rSdkjWork);
                            Log.i(TAG, "rSdkj[" + rSdkjWork + "]");
                        } else {
                            Log.w(TAG, "restrictedExtApplication is null");
                        }

                    } catch (IOException e) {
                        // Only the exception class name is logged; the failure reaches the
                        // requester as result=false in the broadcast.
                        Log.w(TAG, "activeUser " + e.getClass().getSimpleName());
                        result.setResult(false);
                    } catch (InvalidResponseException e) {
                        // The label passed here identifies the failing call in the output of
                        // printResponseInfo.
                        e.printResponseInfo("activeUser");
                        result.setResult(false);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(EventActiveUserResult eventActiveUserResult) {
                    // errorMessage is read here, but doInBackground never sets it, so it carries
                    // whatever the result object holds by default.
                    boolean result = eventActiveUserResult.isResult();
                    String errorMessage = eventActiveUserResult.getErrorMessage();
                    String userId = eventActiveUserResult.getUserID();
                    String userName = eventActiveUserResult.getUserName();
                    String rfCopier = eventActiveUserResult.getRestrictedFuncCopier();
                    String rfDocumentServer = eventActiveUserResult.getRestrictedFuncDocumentServer();
                    String rfFax = eventActiveUserResult.getRestrictedFuncFax();
                    String rfScanner = eventActiveUserResult.getRestrictedFuncScanner();
                    String rfPrinter = eventActiveUserResult.getRestrictedFuncPrinter();
                    String rfBrowser = eventActiveUserResult.getRestrictedFuncBrowser();
                    boolean userRoleMachineAdmin = eventActiveUserResult.isUserRoleMachineAdmin();
                    boolean userRoleUserAdmin = eventActiveUserResult.isUserRoleUserAdmin();
                    boolean userRoleDocumentAdmin = eventActiveUserResult.isUserRoleDocumentAdmin();
                    boolean userRoleNetworkAdmin = eventActiveUserResult.isUserRoleNetworkAdmin();
                    boolean userRoleSupervisor = eventActiveUserResult.isUserRoleSupervisor();
                    boolean userRoleUser = eventActiveUserResult.isUserRoleUser();
                    // The call below passes rfPrinter before rfScanner, and userRoleUserAdmin
                    // before userRoleMachineAdmin, to match the parameter order of
                    // receiveLoginUserInfoResult rather than the order read above. Any reordering
                    // must change both together.
                    final HashMap<String, String> rSdkj = eventActiveUserResult.getRestrictedExtApplication();

                    // ログイン中ユーザ情報応答(ブロードキャスト)発行
                    receiveLoginUserInfoResult(context, packageName, result, errorMessage, userId, userName, rfCopier,
                        rfDocumentServer, rfFax, rfPrinter, rfScanner, rfBrowser, userRoleUserAdmin, userRoleMachineAdmin,
                        userRoleDocumentAdmin, userRoleNetworkAdmin, userRoleSupervisor, userRoleUser, rSdkj);
                }

                private void setUserRole(String roleType, EventActiveUserResult result) {

                    if (roleType.equals(VALUE_CCS_USER_MACHINE_ADMIN)) {
                        result.setUserRoleMachineAdmin(true);
                    } else if (roleType.equals(VALUE_CCS_USER_USER_ADMIN)) {
                        result.setUserRoleUserAdmin(true);
                    } else if (roleType.equals(VALUE_CCS_USER_DOCUMENT_ADMIN)) {
                        result.setUserRoleDocumentAdmin(true);
                    } else if (roleType.equals(VALUE_CCS_USER_NETWORK_ADMIN)) {
                        result.setUserRoleNetworkAdmin(true);
                    } else if (roleType.equals(VALUE_CCS_SUPERVISOR)) {
                        result.setUserRoleSupervisor(true);
                    } else if (roleType.equals(VALUE_CCS_USER)) {
                        result.setUserRoleUser(true);
                    }
                }

            }.execute();
        }
    }

    /**
     * ログイン中ユーザ情報応答(ブロードキャスト)発行
     * @param context コンテキスト
     * @param packageName 要求元パッケージ名
     * @param result 実行結果
     * @param errorMessage エラーメッセージ
     * @param userId ユーザID
     * @param userName ユーザ名
     * @param rfCopier コピー機能制限
     * @param rfDocumentServer ドキュメントサーバ機能制限
     * @param rfFax ファクス機能制限
     * @param rfScanner スキャナ機能制限
     * @param rfPrinter プリンタ機能制限
     * @param rfBrowser ブラウザ機能制限
     * @param userRoleUserAdmin ユーザ権限:ユーザ管理者
     * @param userRoleMachineAdmin ユーザ権限:機械管理者
     * @param userRoleDocumentAdmin ユーザ権限:ドキュメント管理者
     * @param userRoleNetworkAdmin ユーザ権限:ネットワーク管理者
     * @param userRoleSupervisor ユーザ権限:スーパーバイザ
     * @param userRoleUser ユーザ権限:一般ユーザ
     * @param rSdkj 拡張アプリ機能制限
     */
    private void receiveLoginUserInfoResult(Context context, String packageName, boolean result, String errorMessage, 
            String userId, String userName, String rfCopier, String rfDocumentServer, String rfFax, String rfPrinter, 
            String rfScanner, String rfBrowser, boolean userRoleUserAdmin, boolean userRoleMachineAdmin, 
            boolean userRoleDocumentAdmin, boolean userRoleNetworkAdmin, boolean userRoleSupervisor,
            boolean userRoleUser, final HashMap<String, String> rSdkj) {

        // ログイン中ユーザ情報応答(ブロードキャスト)発行
        Intent intent = new Intent(ACTION_LOGIN_USER_INFO_RESPONSE);
        // The requester's package name goes into the extras as well as into setPackage below, so a
        // receiver can also read it from the payload.
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_PACKAGE_NAME, packageName);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESULT, result);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_ERROR, errorMessage);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_ID, userId);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_NAME, userName);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_COPIER, rfCopier);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_DOCUMENT_SERVER, rfDocumentServer);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_FAX, rfFax);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_PRINTER, rfPrinter);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_SCANNER, rfScanner);
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_FUNC_BROWSER, rfBrowser);
        // Role flags are sent as "all" or "none" strings taken from mConvActiveUserRoleType rather
        // than as booleans. Receivers must read these extras as strings.
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_MACHINE_ADMIN,
            mConvActiveUserRoleType.get(userRoleMachineAdmin));
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_USER_ADMIN,
            mConvActiveUserRoleType.get(userRoleUserAdmin));
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_DOCUMENT_ADMIN,
            mConvActiveUserRoleType.get(userRoleDocumentAdmin));
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_NETWORK_ADMIN,
            mConvActiveUserRoleType.get(userRoleNetworkAdmin));
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_USER,
            mConvActiveUserRoleType.get(userRoleUser));
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_USER_ROLE_SUPERVISOR,
            mConvActiveUserRoleType.get(userRoleSupervisor));
        // The HashMap is stored as a Serializable extra. If no extension list came back, the value
        // put here is null.
        intent.putExtra(KEY_LOGIN_USER_INFO_RESPONSE_RESTRICTED_EXT_APPLICATION, rSdkj);
        // The Intent is dumped before AplAclManager handles it, so the log shows the payload as it
        // was before that step.
        DebugLogger.dumpIntent(TAG, intent);

        // 表示制御
        AplAclManager.getInstance(context).setDisableAppListLoginUserInfo(intent);
        // ログイン中ユーザ情報応答(ブロードキャスト)発行
        intent.setPackage(packageName);
        // AplAclManager runs before setPackage and the send, so whatever it applies to the Intent
        // is included in what the requester receives.
        context.sendBroadcast(intent);
    }


    //------------------------------------
    // SysResGetBillingCode（現在の課金コード取得）
    //------------------------------------

    /** auth->logicアクション現在の課金コード取得（ブロードキャスト） */
    public static final String ACTION_SYS_RES_GET_BILLING_CODE = "jp.co.velralio.advop.auth.SYS_RES_GET_BILLING_CODE";
    /** [Extra]課金コード */
    public static final String EXTRA_SYS_RES_GET_BILLING_CODE = "billingCode";
    /** [Extra]課金コードラベル */
    public static final String EXTRA_SYS_RES_GET_BILLING_CODE_LABEL = "billingCodeLabel";
    /** [Extra]処理結果 */
    public static final String EXTRA_SYS_RES_GET_BILLING_CODE_RESULT = "result";
    /** パッケージ名 */
    public static final String EXTRA_SYS_RES_GET_BILLING_CODE_PACKAGE_NAME = "packageName";

    /**
     * activeBillingCode
     * @param packageName 要求元パッケージ名
     * @param context コンテキスト
     */
    public void activeBillingCode(String packageName, Context context) {
        // Unlike activeUser, the cached Intent is sent here without calling setPackage on it
        // first.
        Intent resultIntent = CachedLogicCustomizeStatus.getInstance().activeBillingCode(packageName);
        if (resultIntent != null) {
            context.sendBroadcast(resultIntent);
        } else {
            new AsyncTask<Void, Void, EventActiveBillingCodeResult>() {
    
                @Override
                protected EventActiveBillingCodeResult doInBackground(Void... params) {
                    Log.d(TAG, "activeBillingCode doInBackground");
                    EventActiveBillingCodeResult result = new EventActiveBillingCodeResult();
    
                    // 使用するクライアントクラスのインスタンスを生成する
                    AuthClient client = new AuthClient();
                    try {
                        // As in activeUser, only IOException and InvalidResponseException are
                        // caught; either one leaves the billing code and label unset and marks the
                        // result false.
                        Response<ActiveBillingCodeResponseBody> response = client.activeBillingCode();
                        // 各パラメータを取り出す
                        String billingcode = response.getBody().getBillingCode();
                        String billingCodeLabel = response.getBody().getBillingCodeLabel();
    
                        // The billing code and label are masked in the log; their values are never
                        // written out.
                        Log.d(TAG, "billingCode[****] billingCodeLabel[****]");
    
                        result.setResult(true);
                        result.setBillingCode(billingcode);
                        result.setBillingCodeLabel(billingCodeLabel);
    
                    } catch (IOException e) {
                        Log.w(TAG, "activeBillingCode " + e.getClass().getSimpleName());
                        result.setResult(false);
                    } catch (InvalidResponseException e) {
                        e.printResponseInfo("activeBillingCode");
                        result.setResult(false);
                    }
    
                    return result;
                }
    
                @Override
                protected void onPostExecute(EventActiveBillingCodeResult eventActiveBillingCodeResult) {
                    boolean result = eventActiveBillingCodeResult.isResult();
                    String billingCode = eventActiveBillingCodeResult.getBillingCode();
                    String billingCodeLabel = eventActiveBillingCodeResult.getBillingCodeLabel();
    
                    // This reply is not limited with setPackage. The requester is identified only
                    // through the packageName extra, so any receiver registered for this action
                    // gets the billing code.
                    Intent intent = new Intent(ACTION_SYS_RES_GET_BILLING_CODE);
                    intent.putExtra(EXTRA_SYS_RES_GET_BILLING_CODE_RESULT, result);
                    intent.putExtra(EXTRA_SYS_RES_GET_BILLING_CODE, billingCode);
                    intent.putExtra(EXTRA_SYS_RES_GET_BILLING_CODE_LABEL, billingCodeLabel);
                    intent.putExtra(EXTRA_SYS_RES_GET_BILLING_CODE_PACKAGE_NAME, packageName);
    
                    // On failure the Intent is still sent, with result=false and the code and
                    // label fields holding whatever EventActiveBillingCodeResult returns by
                    // default.
                    context.sendBroadcast(intent);
                }
    
            }.execute();
        }
    }
}
