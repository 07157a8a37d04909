package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import java.util.HashMap;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthIccOptionSkb;
import jp.co.velralio.advop.cats.resources.AuthIccReadStatus;
import jp.co.velralio.advop.cats.resources.AuthIccStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthLoginCancelResult;
import jp.co.velralio.advop.cats.resources.AuthLoginFailCode;
import jp.co.velralio.advop.cats.resources.AuthLogoutCancelResult;
import jp.co.velralio.advop.cats.resources.AuthLogoutFailReason;
import jp.co.velralio.advop.cats.resources.ChangeExtLoginUserInfo;
import jp.co.velralio.advop.cats.resources.ParamSolPowerInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;
import jp.co.velralio.advop.cats.resources.SkbTimerClose;
import jp.co.velralio.advop.cats.resources.Sysparam;

/**
 * Android service that handles login and logout for the panel. It serves authentication requests,
 * receives controller status and runs checks before an app starts. Most of its work is driven by
 * broadcasts routed through AuthEventReceiver.
 */
public class AuthService extends Service implements AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {
    private int loginState;
    private boolean mIsActionHomeReceived;
    private boolean mIsInitializeFinished;
    /**
     * Static, so the value is shared by every instance in the process and survives the service
     * being recreated. It stays "off" until a DISP_USER_TOOL_INFO broadcast arrives.
     */
    private static String user_tool_disp_state = "off";
    /**
     * Static and null until the first launcher display report sets it to "on" or "off".
     */
    private static String home_disp_state = null;
    private String mHomeDispReason;
    private boolean mIsHomeDispReasonPushFuncKey;
    private boolean mIsNotifiedNetworkDisconnectConfirm;
    private boolean mIsLauncherShownUnderPanelLcdOff;
    private boolean mIsColorModeAuthRequested = false;
    private int mPanelStateResult;
    private int spModeProtect;
    private long serialNumberOfLogoutRelatedIntent;
    private boolean isLogoutOnUserTool;

    private ControllerStatusManager mControllerStatusManager;
    private LoginScreenControl loginScreen;
    private BroadcastReceiver receiver;

    /**
     * Static, so the last LOGIN_SCREEN_ALWAYS_DISP mode stays in force across service instances in
     * the same process.
     */
    private static boolean isLoginScreenAlwaysDisp = false;
    private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;

    /**
     * Routes each broadcast by its action string, checked in order until the first match. Actions
     * that match no branch are ignored. Resource-change actions carry their payload in the
     * "RESOURCE_OBJECT" extra.
     */
    public class AuthEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("jp.co.velralio.advop.banner.DISPLAY_LOGIN ")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " isLoginScreenAlwaysDisp:" + isLoginScreenAlwaysDisp
                        + " isWeeklyTimerCodeDisp:" + mControllerStatusManager.isWeeklyTimerCodeDisplay()
                        + " userToolDispState:" + user_tool_disp_state);

                // The display-state check runs before the weekly-timer check, so a refused login
                // display always plays the invalid sound whatever the timer state is.
                if (!canLoginDispState()) {
                    // ログイン表示を表示してはいけない状態の場合、無効音を鳴らす
                    SoundGenerator.soundInvalidity();
                } else if (mControllerStatusManager.isWeeklyTimerCodeDisplay() && "off".equals(user_tool_disp_state)) {
                    // 週間タイマ状態で且つユーザーツール画面ではない場合、無効音を鳴らす
                    SoundGenerator.soundInvalidity();
                } else {
                    receiveDispLogin();
                }

            } else if (intent.getAction().equals("jp.co.velralio.advop.banner.REQUEST_LOGOUT ")) {

                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " isWeeklyTimerCodeDisp:" + mControllerStatusManager.isWeeklyTimerCodeDisplay()
                        + " userToolDispState:" + user_tool_disp_state);

                // The banner logout button gets the same weekly-timer gate as the login banner,
                // but not the canLoginDispState check.
                if (mControllerStatusManager.isWeeklyTimerCodeDisplay() && "off".equals(user_tool_disp_state)) {
                    // 週間タイマ状態で且つユーザーツール画面ではない場合、無効音を鳴らす
                    SoundGenerator.soundInvalidity();
                } else {
                    requestLogout(RequestLogoutType.LOGOUT_BUTTON, null);
                }
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGOUT")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // In direct mode the result goes back to the requester as a LOGOUT_RESULT
                // broadcast, not to a local client.
                requestLogout(RequestLogoutType.DIRECT_MODE, new AuthenticationClient() {
                    @Override
                    public void notifyLogoutResult(boolean result) {
                        // ログアウト結果を通知する
                        Intent intentLogoutResult = new Intent();
                        intentLogoutResult.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
                        intentLogoutResult.putExtra("result", result);
                        // The result carries the serial number before it is incremented, so
                        // consecutive results are numbered apart. For example, results sent while
                        // the field is 5 and then 6 carry 5 and 6. The number advances on every
                        // result, true or false.
                        intentLogoutResult.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", serialNumberOfLogoutRelatedIntent);
                        Log.d("Auth:Serv_", "notifyLogoutResult:" + result + ", serialNumberOfLogoutRelatedIntent["
                                + serialNumberOfLogoutRelatedIntent + "]");
                        serialNumberOfLogoutRelatedIntent++;
                        sendBroadcast(intentLogoutResult);
                    }
                });
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.START_LOGIN ")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // START_LOGIN and REQUEST_LOGIN share one handler. Only the boolean flag tells
                // them apart.
                receiveStartLogin(intent, false);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveStartLogin(intent, true);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_LOGIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCancelLogin();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_LOGOUT")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCancelLogout();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCloseScreen();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCancelButton();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginScreenInside();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccInputPass(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_INPUT_PIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccInputPin(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_PIN_BACK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccPinBack();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_PIN_PASS_BACK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccPassBack();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCreateIcScreen();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.FINISH_ICCARD_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveFinishIcScreen();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.LOGOUT_COMFIRM")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLogoutComfirm();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.LOGOUT_COMFIRM_CANCEL")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveNotLogout();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CER_SETTING_ASK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerSettingAsk(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CER_STATE_ASK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerStateAsk(intent);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // The extra must be an AuthInfo or absent. An absent extra reaches the handler as
                // null.
                receiveAuthInfo((AuthInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginResult((AuthCerStateInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSysparam((Sysparam) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerCondBreakAsk();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerCondBreakResult((AuthCerCondBreakResult) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginCancelResult".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginCancelResult((AuthLoginCancelResult) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutCancelResult".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLogoutCancelResult((AuthLogoutCancelResult) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPinRequest".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveInputPinReq();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPassRequest".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveInputPassReq();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginFailCode".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginFailCode((AuthLoginFailCode) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutFailReason".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLogoutFailReason((AuthLogoutFailReason) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccStatus((AuthIccStatus) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                AuthDeviceStatus AuthDeviceStatus;
                // This payload arrives as a HashMap and is wrapped into AuthDeviceStatus here.
                // Most other resource payloads are cast straight to their class.
                AuthDeviceStatus = new AuthDeviceStatus((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveAuthDeviceStatus(AuthDeviceStatus);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccOptionSkb".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveOptionSkb((AuthIccOptionSkb) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPinFail".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receivePinFail();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPassFail".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receivePassFail();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccReadStatus".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccReadStatus((AuthIccReadStatus) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginExec".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginExec();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSdkjInfo((SdkJInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                ParamSolPowerInfo paramSolPowerInfo;
                // Like AuthDeviceStatus, this payload arrives as a HashMap and is wrapped before
                // use.
                paramSolPowerInfo = new ParamSolPowerInfo((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveParamSolPowerInfo(paramSolPowerInfo);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SkbTimerClose".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                SkbTimerClose skbTimerClose;
                skbTimerClose = new SkbTimerClose((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveSkbTimerClose(skbTimerClose);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                ChangeExtLoginUserInfo changeExtLoginUserInfo;
                changeExtLoginUserInfo = new ChangeExtLoginUserInfo((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveChangeExtLoginUserInfo(changeExtLoginUserInfo);
            } else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT")) {
                // These three monitor-service replies go to their handlers without the usual
                // onReceive log line.
                receiveAppliOfflineResult(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK")) {
                receiveSuppressAsk(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK")) {
                receivePowerModeAsk(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.GET_SP_MODE_INFO")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveGetSpModeInfo(intent);
            } else if (intent.getAction().equals(
                    "jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState + " spModeProtect:" + spModeProtect);
                // The legacy action and SP_MODE_LOGIN share one handler. The flag is true only for
                // SP_MODE_LOGIN.
                receiveChangeSpModeAction(intent,false);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveChangeSpModeAction(intent,true);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGOUT")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSpModeLogout();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME") || intent.getAction()
                    .equals("jp.co.velralio.advop.auth.LOGOUT_ASK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLogoutAsk();
            } else if (intent.getAction().equals("com.android.launcher")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " home_disp_state:" + intent.getStringExtra("ACTION_HOME"));
                receiveHome(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO")) {
                // Stored before anything else in this branch, so the weekly-timer checks above see
                // the latest user tool state. A missing "disp" extra stores null.
                user_tool_disp_state = intent.getStringExtra("disp");
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " user_tool_disp_state = " + user_tool_disp_state
                        + " isLogoutOnUserTool:" + isLogoutOnUserTool);

                // ログアウト後、ユーザーツール画面から遷移してきた場合は戻す
                if ("off".equals(user_tool_disp_state) && isLogoutOnUserTool) {
                    dispHome();

                    isLogoutOnUserTool = false;
                }
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.GET_AUTH_INFO")) {
                String moduleName = intent.getStringExtra("req_mod_name");
                // If the extra is absent, the billing code is requested.
                boolean needBillingCode = intent.getBooleanExtra(
                        "need_billing_code", true);

                Log.i("Auth:Serv_", "onReceive GET_AUTH_INFO moduleName:" + moduleName + ", needBillingCode:"
                        + needBillingCode);

                receiveGetAuthInfo(moduleName, needBillingCode);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSelectedLanguageChange();
            } else if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLanguageChange();
            } else if ("jp.co.velralio.advop.settings2.GET_PASSWORD_MODE".equals(intent.getAction())) {
                // With false no bundle is created, so null means no result extras were set. In
                // that case the password mode is left as it was.
                Bundle result = receiver.getResultExtras(false);
                if (result != null) {
                    // A missing IS_ONLY_ASCII value is taken as ASCII-only.
                    ScreenInfo.getInstance().setOnlyAsciiMode(
                            result.getBoolean("IS_ONLY_ASCII", true));

                    // Runs only after the new mode has been stored.
                    loginScreen.changePasswordType();
                }
            } else if ("jp.co.velralio.advop.auth.LOGIN_SCREEN_ALWAYS_DISP".equals(intent.getAction())) {
                // The mode stays in the static field until the next LOGIN_SCREEN_ALWAYS_DISP
                // broadcast changes it.
                isLoginScreenAlwaysDisp = intent.getExtras().getBoolean("mode");
                Log.i("Auth:Serv_", "onReceive LOGIN_SCREEN_ALWAYS_DISP isLoginScreenAlwaysDisp:" + isLoginScreenAlwaysDisp);
            } else if ("jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM"
                        + " mIsLauncherShownUnderPanelLcdOff:" + mIsLauncherShownUnderPanelLcdOff);
                // The flag is set whether or not the disconnect was handled. This records that the
                // confirm was notified even when it was skipped while the launcher was shown with
                // the panel LCD off.
                if (!mIsLauncherShownUnderPanelLcdOff) {
                    // パネルLCDオフ中にランチャーが表示されていない場合のみ処理する
                    receiveNetworkDisconnect();
                }
                mIsNotifiedNetworkDisconnectConfirm = true;
            } else if ("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO".equals(intent.getAction())) {
                receiveDispStopInfo(intent);
            } else if ("jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveNotifyPrecedenceAuthEfficiency(intent);
            } else if ("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveGetPrecedenceAuthEfficiency(intent);
            } else if ("jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO".equals(intent.getAction())){
                receiveRequestLoginUserInfo(intent);
            } else if ("com.android.launcher.action.PRIORITY_APP_START_RESULT".equals(intent.getAction())){
                // -1 stands for an absent START_RESULT and is only logged. Both priority-app
                // result actions go to the same handler.
                int startResult = intent.getIntExtra("START_RESULT", -1);
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " START_RESULT:" + startResult);
                receivePriorityAppStartResult(intent);
            } else if ("com.android.launcher.action.PRIORITY_APP_START_RESULT_WHEN_LOGIN".equals(intent.getAction())){
                int startResult = intent.getIntExtra("START_RESULT", -1);
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " START_RESULT:" + startResult);
                receivePriorityAppStartResult(intent);
            } else if ("jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS".equals(intent.getAction())) {
                // With true a bundle is created if none exists, so the handler always gets a
                // non-null bundle to fill.
                Bundle bundle = getResultExtras(true);
                receiveGetCtlExternalAuthLoginStatus(bundle);
                // Stops the ordered broadcast from reaching receivers of lower priority. The
                // result extras still return to the sender's final result receiver.
                abortBroadcast();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.DISPLAY_LOGIN_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // This path skips the display-state and weekly-timer checks that gate the banner
                // DISPLAY_LOGIN action. It is gated only by nowUserAuthManagement.
                if (nowUserAuthManagement()) {
                    Log.d("Auth:Serv_", "do Display");

                    // Set before the login display is started. It is cleared only by
                    // CANCEL_DISPLAY_LOGIN_SCREEN when loginState is 1.
                    mIsColorModeAuthRequested = true;

                    receiveDispLogin();
                } else {
                    Log.d("Auth:Serv_", "do not Display");
                }
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_DISPLAY_LOGIN_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // Cancel is acted on only when loginState is 1. In any other state the request is
                // logged and dropped, and the color-mode flag keeps its value.
                if (loginState == 1) {
                    mIsColorModeAuthRequested = false;

                    Log.d("Auth:Serv_", "do Cancel");
                    receiveCancelButton();
                } else {
                    Log.d("Auth:Serv_", "do not Cancel");
                }
            } else if ("jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT".equals(intent.getAction())) {
                // An absent PANEL_STATE gives -1. Only 0 clears the launcher-under-LCD-off flag;
                // any other value leaves it unchanged.
                mPanelStateResult = intent.getIntExtra("PANEL_STATE", -1);
                if (mPanelStateResult == 0) {
                    mIsLauncherShownUnderPanelLcdOff = false;
                }
            } else if ("jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY".equals(intent.getAction())){
                boolean visibility = intent.getBooleanExtra("visibility", true);
                // A missing "visibility" extra shows the screen.
                if (visibility) {
                    loginScreen.showScreen();
                } else {
                    loginScreen.hideScreen();
                }
            } else if ("com.android.launcher.action.DISP_INFO_WHEN_LOGIN".equals(intent.getAction())) {
                boolean disp = intent.getBooleanExtra("disp", false);
                Log.i("Auth:Serv_",
                        "onReceive action:" + intent.getAction()
                        + " loginState[" + loginState + "]"
                        + " disp[" + disp + "]"
                        + " isHomeKeyAppDisplayed[" + mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed() + "]");
                // The waiting screen closes only when the launcher reports it is not shown and no
                // home-key app is on screen either.
                if (!disp && !mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                    closeLoginWaitingScreen();
                }
            } else if ("jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE".equals(intent.getAction())) {
                receiveReqGetBillingCode(intent);
            } else if ("com.android.launcher.action.DISP_INFO".equals(intent.getAction())) {
                boolean disp = intent.getBooleanExtra("disp", false);
                Log.i("Auth:Serv_",
                        "onReceive action:" + intent.getAction()
                        + " loginState[" + loginState + "]"
                        + " disp[" + disp + "]");
                // The display reason is cleared only when home goes off. Turning home on keeps any
                // stored reason.
                if (disp) {
                    home_disp_state = "on";
                } else {
                    home_disp_state = "off";
                    mHomeDispReason = null;
                }
                // The initial display is redone only in loginState 2. The auth button is updated
                // in every state.
                if (loginState == 2) {
                    initialDisplay();
                }
                updateAuthButton();
            } else if ("jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction());
                setLuiDispState(true);
            } else if ("jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction());
                setLuiDispState(false);
            } else if ("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG".equals(intent.getAction())) {
                // A missing "disp" extra counts as still displayed, so nothing is done.
                boolean disp = intent.getBooleanExtra("disp", true);
                Log.i("Auth:Serv_", "onRcv[DISP_FAIL_OWNER_CHANGE_DIALOG]"
                        + " d[" + disp + "]"
                        + " hdrpf[" + mIsHomeDispReasonPushFuncKey + "]");
                // The home display is refreshed only when the dialog closes and home was requested
                // by a function key or for one of the two listed reasons. Both markers are cleared
                // first, so a later close does not repeat this.
                if (!disp
                        && (mIsHomeDispReasonPushFuncKey
                        || "STATE_INFO_PRE_CLOSE".equals(mHomeDispReason)
                        || "LINK_START_ACTIVITY".equals(mHomeDispReason))) {
                    mIsHomeDispReasonPushFuncKey = false;
                    mHomeDispReason = null;
                    if (loginState == 2) {
                        initialDisplay();
                    }
                    updateAuthButton();
                }
            } else if ("com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER".equals(intent.getAction())) {
                String currentCustomizeLauncherName = intent.getStringExtra(
                        "CURRENT_CUSTOMIZE_LAUNCHER_NAME");

                Log.i("Auth:Serv_", "RES_GET_CUSTOMIZE_LAUNCHER"
                        + " current[" + currentCustomizeLauncherName + "]"
                        + " mIsActionHomeReceived[" + mIsActionHomeReceived + "]");
                // The launcher reply is used only until ACTION_HOME has been received. After that,
                // home state comes from the home broadcast and this reply is ignored. An empty
                // launcher name is ignored as well.
                if (!"".equals(currentCustomizeLauncherName) && !mIsActionHomeReceived) {
                    if (mCheetahAppDisplayStateManager.isTargetAppDisplayed(currentCustomizeLauncherName)) {
                        home_disp_state = "on";
                    } else {
                        home_disp_state = "off";
                        mHomeDispReason = null;
                    }
                    Log.d("Auth:Serv_", "hds[" + home_disp_state + "]");
                    if (loginState == 2) {
                        initialDisplay();
                    }
                    updateAuthButton();
                }
            } else if ("com.android.launcher.action.TOP_MFPICON_REGISTED".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "TOP_MFPICON_REGISTED " +
                        " mIsActionHomeReceived[" + mIsActionHomeReceived + "]");
                // The customize-launcher query is sent only while ACTION_HOME has not yet been
                // received, matching the guard on its reply above.
                if (!mIsActionHomeReceived) {
                    AuthenticationServiceUtils.sendReqGetCustomizeLauncher(context);
                }
            } else if ("jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:PANEL_WAKEUP_INFO");
                // After a panel wake-up, initialization counts as not finished again.
                mIsInitializeFinished = false;
            } else if ("jp.co.velralio.advop.monitorservice.NOTIFY_UNIT_BOOT".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onRcv action:NOTIFY_UNIT_BOOT");
                receiveUnitBoot();
            }
        }

    }
}
