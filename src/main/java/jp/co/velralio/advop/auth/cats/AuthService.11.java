package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.LoginUserInfoUtils;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.StateChangeListener;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;

public class AuthService
extends Service
implements AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

    private boolean mIsUnitBoot = false;
    private final Handler handler;
    private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;
    private boolean mLuiDispState;
    private EventNotifyState.EqAuthState mEqState;
    private boolean mIsReceiveSysparam = false;
    private boolean mIsReceiveSdkjInfo = false;
    private boolean mIsHomeDispReasonPushFuncKey = false;
    private boolean mIsNowLoginOperating = false;
    private String mHomeDispReason = null; // ホーム画面表示の原因
    private AuthInfo authInfo;

    private LoginScreenControl loginScreen;
    private Runnable currentHideAuthScreenTask = null;
    private Runnable currentHideLogoutWaitScreenTask = null;
    private Runnable homeKeyDeleteLoginWaitScreenTask = null;

    private ControllerIcCardStatusManager mControllerIcCardStatusManager;
    private AplAclManager mAplAclManager;

    private boolean isLogicCustomizeInitializeFinished = false;
    private int loginState;


    private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;

    private static String home_disp_state = null;

    private boolean mIsLoginAvailable;

    private AuthService.SendCerStateTask mSendCerStateTask = null;

    private PriorityAppSetting priorityAppSetting;
    private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;

    private void sendAccountInfoRet(boolean result, String mdlName, AuthUserInfo authUserInfo, String driverEncryption, String billingCode) {
        Intent intent = new Intent();
        intent.setAction("jp.co.velralio.advop.auth.RES_GET_AUTH_INFO");
        intent.putExtra("result", result);
        if(!result) {
            Log.d("Auth:Serv_","result is false");
            sendBroadcast(intent);
        } else {
            intent.putExtra("req_mod_name", mdlName);
            intent.putExtra("user_name", authUserInfo.getUsrName());
            intent.putExtra("char_code_id_user_name", authUserInfo.getUsrNameCharId());
            intent.putExtra("password", authUserInfo.getPass());
            intent.putExtra("char_code_id_password", authUserInfo.getPassCharId());
            intent.putExtra("driver_encryption", driverEncryption);
            intent.putExtra("billing_code", billingCode);
            Log.i("Auth:Serv_","send ACTION_RES_GET_AUTH_INFO result:" + result + " mdlName:" + mdlName +
                    " name:" + "****" + " name_char:" + authUserInfo.getUsrNameCharId() + " pass:" + "***" + " pass_char:" + authUserInfo.getPassCharId() +
                    " billing_code:" + "****");
            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void receiveRequestLoginUserInfo(Intent intent) {
        String packageName = intent.getStringExtra("packageName");
        Log.i("Auth:Serv_", "receiveRequestLoginUserInfo packageName[" + packageName + "]");
        LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
        loginUserInfoUtils.activeUser(packageName, getApplicationContext());
    }

    /**
     * ログアウト待ち画面を閉じるタスク
     */
    private class HideLogoutWaitScreenTask implements Runnable {

        public HideLogoutWaitScreenTask() {
            super();

        }

        @Override
        public void run() {
            Log.i("Auth:Serv_", "HideLogoutWaitScreenTask#run");
            if (loginScreen.getScreenState() == 4) {
                loginScreen.closeDisplay();
            }

            currentHideLogoutWaitScreenTask = null;
        }

    }


    private class HideAuthScreenTask implements Runnable {

        public HideAuthScreenTask() {
            super();
        }

        @Override
        public void run() {
            Log.i("Auth:Serv_", "currentHideAuthScreenTask run");
            home_disp_state = "off";
            mHomeDispReason = null;
            if (loginState == 1) {
                closeLoginUserInfoInputScreen();
            } else if (loginState == 7) {
                loginScreen.closeDisplay();
            }
            updateAuthButton();
            if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
                AuthBeforeAppStartupManager.putDebugLog("HideAuthScreenTask#run 1 isEnable[true]");
                exitAuthBeforeAppStartup();
            }
            currentHideAuthScreenTask = null;
        }
    }

    /**
     * PriorityAppStartResult 通知受信処理
     *
     * @param intent
     */
    private void receivePriorityAppStartResult(Intent intent) {
        Log.i("Auth:Serv_", "receivePriorityAppStartResult");
        if (mCheetahAppDisplayStateManager.isHomeKeyAppEnable()) {
            // ホームキー起動アプリが有効な場合は遅延して閉じる
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeLoginWaitingScreen();
                }
            }, 300);
        } else {
            closeLoginWaitingScreen();
        }
        stopPriorityAppStartResultTimer();
    }

    /**
     * ログイン処理待画面を閉じる。
     * ログイン処理待画面は、ログイン処理中文言を表示している画面のこと。
     */
    private void closeLoginWaitingScreen() {
        if (isLoginWaitingScreenClosePending() || isLoginScreenClosePending()) {
            loginScreen.closeDisplay();
        }
    }

    /**
     * ログイン処理待画面を閉じる必要がある状態か。
     *
     * @return true:閉じる必要がある状態、false:上記以外。
     */
    private boolean isLoginWaitingScreenClosePending() {
        Log.d("Auth:Serv_", "isLoginWaitingScreenClosePending loginState[" + loginState + "] screenState[" + loginScreen.getScreenState() + "]");
        boolean pending = true;
        pending = pending && loginState == 0;
        pending = pending && loginScreen.getScreenState() == 2;
        return pending;
    }

    private boolean isLoginScreenClosePending() {
        Log.d("Auth:Serv_", "isLoginScreenDisplay loginState[" + loginState + "] screenState[" + loginScreen.getScreenState() + "]");
        boolean pending = true;
        pending = pending && loginState == 0;
        pending = pending && (loginScreen.getScreenState() == 1
                || loginScreen.getScreenState() == 6
                || loginScreen.getScreenState() == 7);

        return pending;
    }

    /**
     * PriorityAppStartResultタイマーを停止する。
     */
    private void stopPriorityAppStartResultTimer(){
        priorityAppSetting.stopPriorityAppStartResultTimer();
    }

    /**
     * PriorityAppStartResultタイマーを開始する。
     */
    private void startPriorityAppStartResultTimer() {
        priorityAppSetting.startPriorityAppStartResultTimer(new Runnable() {
            @Override
            public void run() {
                Log.d("Auth:Serv_", "PriorityAppStartResultTimerTask run");
                if (isLoginWaitingScreenClosePending()) {
                    loginScreen.closeDisplay();
                }
            }
        });
    }

    /**
     * Eqログイン状態取得要求に応答する。
     *
     * @param result
     */
    private void receiveGetCtlExternalAuthLoginStatus(Bundle result) {
        Log.d("Auth:Serv_", "receiveGetCtlExternalAuthLoginStatus isEqLoginState[" + mEqState + "]");
        result.putBoolean("login_status", mEqState == EventNotifyState.EqAuthState.EQ_LOGIN);
    }

    private void sendNotifyCancelDisplayLoginScreen() {
        Intent intent = new Intent();
        intent.setAction("jp.co.velralio.advop.auth.NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN");
        sendBroadcast(intent);
        Log.d("Auth:Serv_", "send NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN");
    }


    private class AuthLogicClient implements AbstractAuthLogicClient {
        @Override
        public void receiveLoginResult(EventLoginResult loginResult) {

        }

        @Override
        public void receiveLogoutResult(EventLogoutResult logoutResult) {

        }

        @Override
        public void receiveLoginCancelResult(EventLoginCancelResult loginCancelResult) {

        }

        @Override
        public void receiveInitializeResult() {
            isLogicCustomizeInitializeFinished = true;
            loginState = 2;
            handleAuthInfoChanged();
        }
    }

    @Override
    public boolean isNowLoginOperating() {
        return mIsNowLoginOperating;
    }


    private void updateAuthButton() {
        Log.d("Auth:Serv_", "updateAuthButton uA[" + nowUserAuthManagement() + "] aA[" + nowAdminAuthManagement() + "] loginState[" + loginState + "] hds[" + home_disp_state +
                "] hdrpf[" + mIsHomeDispReasonPushFuncKey + "] iLA[" + mIsLoginAvailable + "] hdr[" + mHomeDispReason + "]");

        if (loginState == 2 || loginState == 1 || loginState == 6) {

            if (nowUserAuthManagement() || nowAdminAuthManagement()) {
                if ("on".equals(home_disp_state)) {
                    if (mIsLoginAvailable) {

                        if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
                            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                        } else {
                            // ファンクションキー押下や特定の原因によるホーム表示ではログインボタンを表示しない
                            if (!mIsHomeDispReasonPushFuncKey && !"STATE_INFO_PRE_CLOSE".equals(mHomeDispReason) && !"LINK_START_ACTIVITY".equals(mHomeDispReason)) {
                                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                            } else {
                                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                            }
                        }
                    } else {
                        if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                        } else {
                            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                        }
                    }
                } else {
                    if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                        dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                    } else {
                        dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                    }
                }
            } else {
                if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                    dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                } else {
                    dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                }
            }
        } else if (loginState == 0 || loginState == 3 || loginState == 5) {
            if (nowUserAuthManagement() || nowAdminAuthManagement()) {
                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT");
            } else {
                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
            }
        } else if (loginState == 7) {
            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT");
        } else if (loginState == 4) {
            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
        } else {
            Log.w("Auth:Serv_", "loginState is invalid.");
        }

    }

    /**
     * 課金コード要求の受信処理
     *
     * @param intent
     */
    private void receiveReqGetBillingCode(Intent intent) {
        String packageName = intent.getStringExtra("packageName");
        Log.d("Auth:Serv_", "receiveReqGetBillingCode:packageName[" + packageName + "]");
        LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
        loginUserInfoUtils.activeBillingCode(packageName, getApplicationContext());
    }

    @Override
    public void notifyWeeklyTimerCodeDisplayStateChanged(boolean display) {

    }

    public void setLuiDispState(boolean luiDispState) {
        DebugLogger.outputDebugLog("Auth:Serv_", "setLuiDispState luiDispState[" + luiDispState + "]");
        mLuiDispState = luiDispState;
        mControllerIcCardStatusManager.setLuiDispState(mLuiDispState);
    }

    private void exitAuthBeforeAppStartup() {
        AuthBeforeAppStartupManager.putDebugLog("exitAuthBeforeAppStartup");
        mAuthBeforeAppStartupManager.notifyAuthEnd();
        mIsHomeDispReasonPushFuncKey = false;
    }

    @Override
    public void notifyEnableChanged(boolean isEnable) {
        Log.d("Auth:Serv_", "notifyEnableChanged enable[" + isEnable + "]");
        if (isAuthInfoReady()) {
            if ((loginState == 2 || loginState == 1)) {
                initialDisplay();
                if (nowUserAuthManagement() || nowAdminAuthManagement()) {
                    if ("on".equals(home_disp_state)) {
                        updateAuthButton();
                    } else {
                        updateAuthButton();
                    }
                } else {
                    updateAuthButton();
                }
            }
        }
        if (isEnable) {
            priorityAppSetting.getPriorityApp(this);
        } else {
            mControllerIcCardStatusManager.resetCustomUiDisplayStateForWakeup();
            mControllerIcCardStatusManager.resetIcCardAcceptionStateForWakeUp();
        }
    }

    /**
     * アプリ起動前認証要求
     */
    @Override
    public void requestAuthBeforeAppStartup() {
        Log.d("Auth:Serv_", "requestAuthBeforeAppStartup isAuthInfoReady[" + isAuthInfoReady() + "]");
        if (isAuthInfoReady()) {
            if (!canLoginDispState()) {
                SoundGenerator.soundInvalidity();
                exitAuthBeforeAppStartup();
            } else {
                receiveDispLogin();
                updateAuthButton();
            }
            notifyDisplayAuthScreenBeforeAuthAppStartup();
        }
    }

    /**
     * 認証画面の表示有無を通知する
     */
    public void notifyDisplayAuthScreenBeforeAuthAppStartup() {
        Log.d("Auth:Serv_", "notifyDisplayAuthScreenBeforeAuthAppStartup screen[" + loginScreen.getScreenState() + "]");
        if (loginScreen.getScreenState() == 1 || loginScreen.getScreenState() == 6) {
            mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(true);
        } else {
            mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(false);
        }
    }

    private boolean isAuthInfoReady() {
        Log.d("Auth:Serv_", "isAuthInfoReady [" + (authInfo != null) + "] isInitializeEnd[" + mAuthBeforeAppStartupManager.isIntializeEnd() + "] home_disp_state [" + ((home_disp_state != null) ? true : false) + "]");
        return authInfo != null && mAuthBeforeAppStartupManager.isIntializeEnd() && home_disp_state != null;
    }

    private boolean isAvailableDispLogin() {
        Log.i("Auth:Serv_", "isAvailableDispLogin isEnable:" + mAuthBeforeAppStartupManager.isEnable() + " getAvailableLoginDisplay:" + mControllerIcCardStatusManager.isDisplayableLoginScreen());
        return mAuthBeforeAppStartupManager.isEnable() && mControllerIcCardStatusManager.isDisplayableLoginScreen();
    }

    @Override
    public boolean isSpLogin() {
        return loginState == 7;
    }

    private void sendAuthInfoAndAuthCerState() {
        Log.i("Auth:Serv_", "sendAuthInfoAndAuthCerState mIsReceiveSysparam[" + mIsReceiveSysparam + "] mIsReceiveSdkjInfo[" + mIsReceiveSdkjInfo + "] authInfo is null[" + (authInfo == null) + "]"
                + " loginState[" + loginState + "] EQState[" + mEqState + "]");
        if ((mIsReceiveSysparam && mIsReceiveSdkjInfo) && authInfo != null) {
            sendAuthInfo();

            if ((loginState == 2 || loginState == 1
                    || loginState == 6)
                    && mEqState == EventNotifyState.EqAuthState.EQ_LOGOUT) {
                sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
            }
        }
    }

    /**
     * Unit起動通知の受信処理
     */
    private void receiveUnitBoot() {
        mIsUnitBoot = true;
    }

    @Override
    public void notifyAclChanged() {
        Log.i("Auth:Serv_", "notifyAclChanged:loginState:" + loginState);
        if(loginState != 4) {
            sendCerState(AuthCerState.Reason.OTHER);
        }
    }

    @Override
    public boolean isNowLoginExceptSPLogin() {
        boolean res = false;

        if((loginState == 0) || (loginState == 3) || (loginState == 5)) {
            res = true;
        }
        Log.d("Auth:Serv_", "now login acl loginState:" + loginState + " res:" + res);
        return res;
    }

    /**
     * ログイン状態認証器状態通知を送信するタスク
     */
    private class SendCerStateTask implements Runnable {
        @Override
        public void run() {
            Log.i("Auth:Serv_", "SendCerStateTask run");
            mSendCerStateTask = null;
            mAplAclManager.setRunTask();
            sendCerState(AuthCerState.Reason.LOGIN);
        }
    }

    private class DeleteLoginScreenTask implements Runnable {

        public DeleteLoginScreenTask() {
        }

        @Override
        public void run() {

            if (loginState == 1) {
                closeLoginUserInfoInputScreen();
            } else if (loginState == 7) {
                loginScreen.closeDisplay();
            }

            homeKeyDeleteLoginWaitScreenTask = null;
        }
    }

    public enum IccState {
        INCONNECT(0), CONNECT(1), PREPARE(2);

        private int mState;

        IccState(int state) {
            mState = state;
        }

        public int getStateRaw() {
            return mState;
        }

        public static IccState convRaw2Enum(int stateRaw) {
            for (IccState state : IccState.values()) {
                if (state.getStateRaw() == stateRaw) {
                    return state;
                }
            }

            throw new IllegalArgumentException();
        }

    }

    private class StateManager implements AbstractStateManager {

        @Override
        public EventNotifyState.AuthState setNextAuthState(EventNotifyState event) {
            return EventNotifyState.AuthState.INITIAL_WAIT;
        }

        @Override
        public EventNotifyState.AuthState getAuthState() {
            return EventNotifyState.AuthState.INITIAL_WAIT;
        }

        @Override
        public boolean equalsAuthState(EventNotifyState.AuthState now) {
            return false;
        }

        @Override
        public void addStateChangeListener(
                StateChangeListener stateChangeListener) {
        }

        @Override
        public void removeStateChangeListener(StateChangeListener stateChangeListener) {

        }

        @Override
        public void setUserCustomizedPriorityAppId(String userId, String userCustomizePriorityAppId) {
            Log.i("Auth:Serv_", "setUserCustomizedPriorityAppId userId:" + userId +
                    " userCustomizePriorityAppId:" + userCustomizePriorityAppId);

            if (!TextUtils.isEmpty(userId)) {
                if (!TextUtils.isEmpty(userCustomizePriorityAppId)) {
                    mUserCustomizedPriorityAppIdMap.put(userId, userCustomizePriorityAppId);
                } else {
                    mUserCustomizedPriorityAppIdMap.remove(userId);
                }
            }
        }
    }


}
