package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.PrecedenceAuthEfficiency;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;

public class AuthService extends Service implements AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

    private static final String LOGOUT = "LOGOUT";
    private boolean mIsColorModeAuthRequested = false;
    /**
     * Static, so it is shared by every instance and is not reset when the service stops and is
     * created again in the same process.
     */
    private static String home_disp_state = null;
    private boolean mIsHomeDispReasonPushFuncKey;
    private boolean isLogicCustomizeInitializeFinished;

    private Runnable currentHideAuthScreenTask;
    private final Handler handler;

    private AuthScreenOverLegacyUiManager authScreenOverLegacyUiManager;

    private String appName;
    private LoginScreenControl loginScreen;
    private int loginState;
    private PrecedenceAuthEfficiency precedenceAuthEfficiency;
    private boolean logicCustomizeInitialized;
    private Runnable currentHideLogoutWaitScreenTask;
    private Runnable homeKeyDeleteLoginWaitScreenTask;
    private int mPanelStateResult;
    private boolean mIsLauncherShownUnderPanelLcdOff;
    private CustomAuthSettingManager mCustomAuthSettingManager;
    private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
    private boolean isDispStopInfo;
    private OneshotAuthManager oneshotAuthManager;
    private ControllerIcCardStatusManager mControllerIcCardStatusManager;
    private String mHomeDispReason;
    private boolean mIsLoginAvailable;

    /**
     * Posted 300 ms after ACTION_HOME_HIDE and cancelled if ACTION_HOME_DISPLAY arrives first, so
     * a quick hide and show leaves the login screen as it is.
     */
    private class HideAuthScreenTask implements Runnable {
        public HideAuthScreenTask() {}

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

            // Cleared only after running, so a later display event cannot remove a task that has
            // already finished.
            currentHideAuthScreenTask = null;
        }
    }

    /*
     * Broadcast Receiver
     */
    public class AuthEventReceiver extends BroadcastReceiver {

        private void receiveDispHome(String new_home_disp_state, String home_disp_reason) {
            Log.i("Auth:Serv_", "new_home_disp_state[" + new_home_disp_state
                    + "], home_disp_reason[" + home_disp_reason
                    + "], nowUserAuthManagement[" + nowUserAuthManagement()
                    + "], loginState[" + loginState + "]"
                    + ", mIsLoginAvailable[" + mIsLoginAvailable + "]");

            mHomeDispReason = home_disp_reason;

            // Set on every event, hide as well as display.
            if ("PUSH_FUNCTION_KEY".equals(home_disp_reason)) {
                mIsHomeDispReasonPushFuncKey = true;
            } else {
                mIsHomeDispReasonPushFuncKey = false;
            }

            if ("ACTION_HOME_DISPLAY".equals(new_home_disp_state)) {

                // Pending hide and wait-screen tasks are removed before the screen is shown, so
                // none of them can close it afterwards.
                if (currentHideLogoutWaitScreenTask != null) {
                    handler.removeCallbacks(currentHideLogoutWaitScreenTask);
                    currentHideLogoutWaitScreenTask = null;
                }
                if (homeKeyDeleteLoginWaitScreenTask != null) {
                    handler.removeCallbacks(homeKeyDeleteLoginWaitScreenTask);
                    homeKeyDeleteLoginWaitScreenTask = null;
                }

                if (mPanelStateResult == 1
                        || mPanelStateResult == 2) {
                    // Set when panel state is 1 or 2; it is not cleared here.
                    mIsLauncherShownUnderPanelLcdOff = true;
                }

                mIsColorModeAuthRequested = false;

                /*
                 * 強制キャンセル
                 */
                // oneshot認証を停止
                oneshotAuthManager.forceCancel();
                authScreenOverLegacyUiManager.cancel();

                loginScreen.showScreen();

                if (currentHideAuthScreenTask != null) {
                    handler.removeCallbacks(currentHideAuthScreenTask);
                    currentHideAuthScreenTask = null;
                }

                if ("SYSTEM_RESET".equals(home_disp_reason)) {
                    // ソフトキーボードを閉じる
                    loginScreen.closeIme();

                    // With before-app-startup enabled, the initial screen is kept only while a
                    // priority app startup is requested. In that case the before-app-startup flow
                    // is also left running.
                    if (!mAuthBeforeAppStartupManager.isEnable()) {
                        if (!loginScreen.isInitialScreen()) {
                            closeLoginUserInfoInputScreen();
                        }
                    } else {
                        AuthBeforeAppStartupManager.putDebugLog("receiveDispHome 1 isEnable[true]");
                        if (!loginScreen.isInitialScreen()) {
                            closeLoginUserInfoInputScreen();
                        } else if (!mAuthBeforeAppStartupManager.isPriorityAppStartupRequested()) {
                            closeLoginUserInfoInputScreen();
                        }

                        if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()
                                && !mAuthBeforeAppStartupManager.isPriorityAppStartupRequested()) {
                            exitAuthBeforeAppStartup();
                        }
                    }
                }

                if ("PUSH_FUNCTION_KEY".equals(home_disp_reason)) {
                    // PushFunctionKey押下
                    closeLoginUserInfoInputScreen();
                }

                // Set before updateAuthButton so the button reflects that the home screen is
                // shown.
                home_disp_state = "on";

                updateAuthButton();

                mControllerIcCardStatusManager.setHomeDispState(true);

                // loginState 2 redraws the initial screen. loginState 1 shows the login wait
                // screen only when the screen state is 0. Any other state redraws the current
                // screen.
                if (loginState == 2) {
                    initialDisplay();
                } else if (loginState == 1) {
                    if (loginScreen.getScreenState() == 0) {
                        loginScreen.displayLoginWaiting();
                    }
                } else {
                    loginScreen.dispCurrentScreen();
                }

                mCustomAuthSettingManager.notifyLauncherDisplayStatus(true);
            } else if ("ACTION_HOME_HIDE".equals(new_home_disp_state)) {

                currentHideAuthScreenTask = new HideAuthScreenTask();
                handler.postDelayed(currentHideAuthScreenTask, 300L);

                mCustomAuthSettingManager.notifyLauncherDisplayStatus(false);

                mControllerIcCardStatusManager.setHomeDispState(false);
            }
        }

        private void receiveAppliOfflineResult(Intent intent) {
            Bundle mExtra = intent.getExtras();
            // Missing extras or a missing MODE are ignored; only mode 3 resets authentication.
            if (mExtra == null) {
                Log.d("Auth:Serv_", "receiveAppliOfflineResult : Extra is null");
                return;
            }

            final String APPLI_OFFLINE_MODE = "MODE";
            if (!mExtra.containsKey(APPLI_OFFLINE_MODE)) {
                Log.d("Auth:Serv_", "receiveAppliOfflineResult : Extra does not contain APPLI_OFFLINE_MODE");
                return;
            }

            int mode = mExtra.getInt(APPLI_OFFLINE_MODE);
            Log.i("Auth:Serv_", "receiveAppliOfflineResult : mode[" + mode + "]");

            if (mode == 3) {
                // The logout notice is sent only when loginState is neither 2 nor 4.
                if (loginState != 2
                        && loginState != 4) {
                    sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
                }

                initialize();

                // Cleared after initialize so that the logic customization runs again on the next
                // start.
                logicCustomizeInitialized = false;
                isLogicCustomizeInitializeFinished = false;

                boolean restart = AuthCustomDataUtils.isAuthCustomAppNeedsRestart();
                Log.d("Auth:Serv_", "restart AuthService : " + restart);
                // The custom data and the restart flag are cleared before stopSelf, so the next
                // instance starts without them.
                if (restart) {
                    AuthCustomInfo.getInstance().setAuthCustomData(null);
                    AuthCustomDataUtils.clearAuthCustomAppNeedsRestart();
                    AuthCustomInfo.getInstance().resetCustomAuthKindAsk();

                    stopSelf();
                }
            }
        }

        private void receiveSuppressAsk(Intent intent) {
            // エンジンシャットダウン
            Log.i("Auth:Serv_", "receive Shutdown");

            if (loginState != 2
                    && loginState != 4) {
                sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
            }

            initialize();

            logicCustomizeInitialized = false;
            isLogicCustomizeInitializeFinished = false;

            boolean restart = AuthCustomDataUtils.isAuthCustomAppNeedsRestart();
            Log.d("Auth:Serv_", "stop AuthService : " + restart);
            if (restart) {
                AuthCustomInfo.getInstance().setAuthCustomData(null);
                AuthCustomDataUtils.clearAuthCustomAppNeedsRestart();
                AuthCustomInfo.getInstance().resetCustomAuthKindAsk();

                stopSelf();
            }

            // Sent whether or not stopSelf was called above.
            mCustomAuthSettingManager.notifySuppressAsk();
        }

        private void receiveNetworkDisconnect() {
            // エンジンネットワーク切断
            Log.i("Auth:Serv_", "receive receiveNetworkDisconnect");

            if (loginState != 2
                    && loginState != 4) {
                sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
            }

            // Unlike the offline and shutdown paths, this leaves the logic customization flags set
            // and does not check for a restart.
            initialize();
        }

        private void receivePowerModeAsk(Intent intent) {
            final String POWER_MODE = "POWER_MODE";
            final Bundle mExtra = intent.getExtras();
            final int powerMode = mExtra.getInt(POWER_MODE);

            Log.i("Auth:Serv_", "receivePowerModeAsk : loginState[" + loginState
                    + "], isDispStopInfo[" + isDispStopInfo + "]");

            // While logged in with the stop info shown, the request is rejected whatever the
            // priority setting says.
            if (loginState == 0 && isDispStopInfo) {
                Log.d("Auth:Serv_", "receivePowerModeAsk : reject (Login & JobStop)");
                rejectPowerModeAsk();
            } else if (precedenceAuthEfficiency != null) {
                if (precedenceAuthEfficiency.isEnable()) {
                    judgePrecedenceAuthEfficiency(powerMode);
                }
            }
        }

        private void judgePrecedenceAuthEfficiency(final int powerMode) {
            // Only power modes 4 and 5 are checked against the priority window; any other mode is
            // never rejected here.
            if (powerMode == 4 || powerMode == 5) {
                Calendar now = Calendar.getInstance();

                Calendar start = (Calendar) now.clone();
                start.set(Calendar.HOUR_OF_DAY, precedenceAuthEfficiency.getHour());
                start.set(Calendar.MINUTE, precedenceAuthEfficiency.getMinute());
                start.set(Calendar.SECOND, 0);

                // If the window start for today is still ahead, the window that may be running
                // began yesterday, so start is moved back one day. Example: start 22:00, term 3,
                // now 00:30 gives 22:00 yesterday to 01:00 today, and the request is rejected; at
                // 01:30 it is let through.
                if (now.compareTo(start) < 0) {
                    start.add(Calendar.DAY_OF_MONTH, -1);
                }

                Calendar end = (Calendar) start.clone();
                end.add(Calendar.HOUR, precedenceAuthEfficiency.getTerm());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm.ss", Locale.JAPAN);

                Log.d("Auth:Serv_", "receivePowerModeAsk : Enable PrecedenceAuthEfficiency");
                Log.d("Auth:Serv_", "" + precedenceAuthEfficiency);
                Log.d("Auth:Serv_", "start : " + sdf.format(start.getTime()));
                Log.d("Auth:Serv_", "end   : " + sdf.format(end.getTime()));
                Log.d("Auth:Serv_", "now   : " + sdf.format(now.getTime()));

                // now <= end; 認証効力優先時間内
                if (now.compareTo(end) <= 0) {
                    Log.d("Auth:Serv_", "receivePowerModeAsk : Reject");
                    rejectPowerModeAsk();
                }
            }
        }

        private void rejectPowerModeAsk() {
            // A rejection is signalled by putting this app's name into the ordered broadcast's
            // result extras; getResultExtras(true) creates the bundle if none exists yet.
            Bundle rExtra = getResultExtras(true);
            rExtra.putString("RESPONCE_APPLI_NAME", appName);
        }

        private void setPrecedenceAuthEfficiency(boolean enable, int hour, int minute, int term) {
            if (isCorrectPrecedenceAuthEfficiencyExtra(enable, hour, minute, term)) {
                precedenceAuthEfficiency = new PrecedenceAuthEfficiency(enable, hour, minute, term);

                Log.i("Auth:Serv_", "setPrecedenceAuthEfficiency : " + precedenceAuthEfficiency);
            }
        }

        private void receiveNotifyPrecedenceAuthEfficiency(Intent intent) {
            // Missing extras fall back to disabled, 00:00 and a term of 1 hour.
            boolean enable = intent.getBooleanExtra("ENABLE", false);
            int hour = intent.getIntExtra("HOUR", 0);
            int minute = intent.getIntExtra("MINUTE", 0);
            int term = intent.getIntExtra("TERM", 1);

            setPrecedenceAuthEfficiency(enable, hour, minute, term);
        }

        private boolean isCorrectPrecedenceAuthEfficiencyExtra(boolean enable, int hour,
                                                               int minute, int term) {
            boolean result = true;

            // A disabled setting passes any values. An enabled one needs hour 0 to 23, minute 0 to
            // 59 and term 1 to 10 hours. When a check fails, the previous setting is kept.
            if (enable) {
                if (!(0 <= hour && hour <= 23)) {
                    result = false;
                    Log.e("Auth:Serv_", "isIllegalCheckPrecedenceAuthEfficiency hour[" + hour + "]");
                } else if (!(0 <= minute && minute <= 59)) {
                    result = false;
                    Log.e("Auth:Serv_", "isIllegalCheckPrecedenceAuthEfficiency minute[" + minute + "]");
                } else if (!(1 <= term && term <= 10)) {
                    result = false;
                    Log.e("Auth:Serv_", "isIllegalCheckPrecedenceAuthEfficiency term[" + term + "]");
                }
            }

            return result;
        }

        private void receiveGetPrecedenceAuthEfficiency(Intent intent) {
            if (!isSuccessGetPrecedenceAuthEfficiency()) {
                setNextGetPrecedenceAuthEfficiency();
            } else {
                Bundle extra = getResultExtras(true);
                boolean enable = extra.getBoolean("ENABLE", false);
                int hour = extra.getInt("HOUR", 0);
                int minute = extra.getInt("MINUTE", 0);
                int term = extra.getInt("TERM", 1);

                setPrecedenceAuthEfficiency(enable, hour, minute, term);
            }
        }

        private boolean isSuccessGetPrecedenceAuthEfficiency() {
            boolean success = false;

            // A result code of -1 is treated as no answer, and the caller schedules another
            // request.
            if (getResultCode() == -1) {
                Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : Try next reqest(result code is -1)");
            } else {
                Bundle extra = getResultExtras(true);

                if (!extra.containsKey("ENABLE")) {
                    Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : enable is null");
                } else {
                    boolean enable = extra.getBoolean("ENABLE");

                    // A disabled setting counts as valid without HOUR, MINUTE or TERM; an enabled
                    // one needs all three keys.
                    if (!enable) {
                        success = true;
                    } else if (!extra.containsKey("HOUR")) {
                        Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : hour is null");
                    } else if (!extra.containsKey("MINUTE")) {
                        Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : minute is null");
                    } else if (!extra.containsKey("TERM")) {
                        Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : term is null");
                    } else {
                        success = true;
                    }
                }
            }

            return success;
        }
    }
}
