package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.UiCustomizeControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.AuthState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;

/**
 * Service that keeps the login screen, the auth button banner and the power-mode and offline
 * replies in line with launcher, controller and auth-state events. Handler tasks and receiver
 * callbacks share its fields.
 */
public class AuthenticationService extends Service implements AbstractStateManager, AbstractAuthLogicClient,
		AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

	private static final String LOGOUT = "LOGOUT";
	private String mAppName;
	private AbstractLoginScreen mLoginScreen;
	private PrecedenceAuthEfficiency precedenceAuthEfficiency;
	private LoginScreenControl mLoginScreenControl;
	private AuthState mAuthState;
	private String home_disp_state;
	private boolean mIsHomeDispReasonPushFuncKey;
	private boolean mIsDispStopInfo;
	private final Handler mHandler;
	private AuthScreenOverAppManager mLoginScreenOverAppManager;
	private AuthScreenOverLegacyUiManager mAuthScreenOverLegacyUiManager;
	private OneshotAuthManager oneshotAuthManager;
	private CustomAuthSettingManager customAuthSettingManager;
	private int mAppOfflineMode;
	private int mAppOfflineModeDetail;
	private UiCustomizeControllerIcCardStatusManager mControllerIcCardStatusManager;
	private String mHomeDispReason;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
	private boolean mIsPressLoginButton = false;
	private Runnable currentHideAuthScreenTask;
	private boolean mIsLoginTriggerLui;
	private Runnable mSendAuthButtonOffWaitTask;
	private String mBannerButtonState;
	private PendingProcessStateTask mPendingProcessStateTask;

	/**
	 * Broadcast handlers. The power-mode and get-precedence handlers answer through the
	 * ordered-broadcast result code and result extras, so they must run inside onReceive.
	 */
	public class AuthEventReceiver extends AbstractDynamicBroadcastReceiver {

		/******************
		 * Functions
		 ******************/
		private void receiveDispHome(String new_home_disp_state,
				String homeDispReason) {


			Log.i("Auth:AERcv", "onRcv["
					+ "com.android.launcher" + "]"
					+ " nhds[" + new_home_disp_state + "]"
					+ ", hDR[" + homeDispReason + "]"
					+ ", UA[" + nowUserAuthManagement() + "]"
					+ ", AA[" + nowAdminAuthManagement() + "]");

			mHomeDispReason = homeDispReason;
			if ("PUSH_FUNCTION_KEY".equals(mHomeDispReason)) {
				mIsHomeDispReasonPushFuncKey = true;
			} else {
				mIsHomeDispReasonPushFuncKey = false;
			}
			// Home shown: overlay screens are cancelled before the login screen is shown, so the
			// login screen ends up on top.
			if ("ACTION_HOME_DISPLAY".equals(new_home_disp_state)) {
				home_disp_state = "on";

				mControllerIcCardStatusManager.setHomeDispState(true);
				mLoginScreenOverAppManager.cancel();
				oneshotAuthManager.forceCancel();
				mAuthScreenOverLegacyUiManager.cancel();

				// When the launcher shows the home screen, show the login screen.
				mLoginScreenControl.showScreen();
				mIsLoginTriggerLui = false;
				updateAuthButton();

				// Drops a hide still waiting from ACTION_HOME_HIDE, so a late hide cannot set the
				// state back to "off" after home has reappeared.
				if(currentHideAuthScreenTask != null){
					mHandler.removeCallbacks(currentHideAuthScreenTask);
					currentHideAuthScreenTask = null;
				}
				if ("PUSH_FUNCTION_KEY".equals(homeDispReason)) {
					checkAndNotifyAuthScreenRestrictStatus(false);
				} else if ("SYSTEM_RESET".equals(homeDispReason)) {
					// On system reset the forced screen is cancelled only if a plain
					// before-app-startup request is pending or the login button was pressed. A
					// priority app startup also suppresses the restrict notification.
					if ((mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() && (!mAuthBeforeAppStartupManager.isPriorityAppStartupRequested())) || mIsPressLoginButton) {
						cancelForceDispScreen();
					}
					if (!mAuthBeforeAppStartupManager.isPriorityAppStartupRequested()) {
						checkAndNotifyAuthScreenRestrictStatus(true);
					}
				} else {
					checkAndNotifyAuthScreenRestrictStatus(true);
				}
				// Showing home flushes queued auth states at once instead of waiting for the
				// timer.
				if (mPendingProcessStateTask != null) {
					mPendingProcessStateTask.processPendingState();
				}
				customAuthSettingManager.notifyLauncherDisplayStatus(true);

			} else if ("ACTION_HOME_HIDE".equals(new_home_disp_state)) {
				// With before-app-startup enabled, hiding is delayed 300 ms so that a home display
				// arriving in that gap can cancel it.
				if(mAuthBeforeAppStartupManager.isEnable()){
					currentHideAuthScreenTask = new HideAuthScreenTask();
					mHandler.postDelayed(currentHideAuthScreenTask, 300);
				}
				else{
					home_disp_state = "off";
					mHomeDispReason = null;
					checkAndNotifyAuthScreenRestrictStatus(true);
					updateAuthButton();
				}
				mControllerIcCardStatusManager.setHomeDispState(false);
				customAuthSettingManager.notifyLauncherDisplayStatus(false);
			}
		}

		private void receiveAppliOfflineResult(Intent intent) {
			Bundle extras = intent.getExtras();
			if(extras == null){
				Log.d("Auth:AERcv", "receiveAppliOfflineResult : Extra is null");
				return;
			}
			// MODE is required. MODE_DETAIL falls back to 0.
			if (!extras.containsKey("MODE")) {
				Log.d("Auth:AERcv", "receiveAppliOfflineResult : Extra does not contain APPLI_OFFLINE_MODE");
				return;
			}

			mAppOfflineMode = extras.getInt("MODE");
			mAppOfflineModeDetail = extras.getInt("MODE_DETAIL", 0);
			mLoginScreen.setAppOfflineMode(mAppOfflineMode, mAppOfflineModeDetail);
			Log.i("Auth:AERcv",
					   "onRcv[" + "APPLI_OFFLINE_RESULT" + "]" +
					   " m[" +mAppOfflineMode + "] + d[" + mAppOfflineModeDetail + "]");

			// Mode 3 resets the auth state. The logout notice is sent only if the state is not
			// already LOGOUT.
			if(mAppOfflineMode == 3){
				if (mAuthState != AuthState.LOGOUT) {
					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
				}
				initialize();
				boolean restart = AuthCustomDataUtils.isAuthCustomAppNeedsRestart();
				Log.i("Auth:AERcv", "restart AuthenticationService : " + restart);
				// The restart flag is cleared before stopSelf so the next start does not repeat
				// the reset.
				if (restart) {
					AuthCustomDataUtils.clearAuthCustomAppNeedsRestart();
					AuthCustomInfo.getInstance().setAuthCustomData(null);
					AuthCustomInfo.getInstance().resetCustomAuthKindAsk();
					stopSelf();
				}
			}
		}

		private void receiveSuppressInfo(Intent intent) {

			Log.d("Auth:AERcv", "receive Shutdown");

			if (mAuthState != AuthState.LOGOUT) {
				sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
			}
			initialize();
			boolean restart = AuthCustomDataUtils.isAuthCustomAppNeedsRestart();
			Log.i("Auth:AERcv", "stop AuthenticationService : " + restart);
			if (restart) {
				AuthCustomDataUtils.clearAuthCustomAppNeedsRestart();
				AuthCustomInfo.getInstance().setAuthCustomData(null);
				AuthCustomInfo.getInstance().resetCustomAuthKindAsk();
				stopSelf();
			}
			// Runs whether or not a stop was requested above.
			customAuthSettingManager.notifySuppressAsk();
		}

		private void receivePowerModeAsk(Intent intent){
			Bundle extra = intent.getExtras();
			int powerMode = extra
					.getInt("POWER_MODE");
			Log.i("Auth:AERcv","onRcv[" + "POWER_MODE_ASK"
						+ "]"
						+ " pM["
						+ powerMode
						+ "] DSI["
						+ mIsDispStopInfo + "]");

			// While logged in with the job-stop info shown, every power mode request is rejected.
			// Otherwise only the efficiency window can reject it, and only when that setting
			// exists and is enabled.
			if ((equalsAuthState(AuthState.LOGIN))
					&& (mIsDispStopInfo)) {
				Log.d("Auth:AERcv", "receivePowerModeAsk : reject (Login & JobStop)");
				rejectPowerModeAsk();
			} else {
				if (precedenceAuthEfficiency != null && precedenceAuthEfficiency.isEnable()) {
					judgePrecedenceAuthEfficiency(powerMode);
				}

			}
		}

		private void judgePrecedenceAuthEfficiency(int powerMode) {
			// Only power modes 4 and 5 are checked. The window starts today at hour:minute:00, or
			// yesterday if that time has not come yet, and lasts term hours. Example: 22:00 with
			// term 3 runs to 01:00. At 00:30 the request is rejected, at 01:30 it is not.
			if (powerMode == 4
					|| powerMode == 5) {
				Calendar currentCal = Calendar.getInstance();
				Calendar periodStartCal = (Calendar)currentCal.clone();
				periodStartCal.set(Calendar.HOUR_OF_DAY, precedenceAuthEfficiency.getHour());
				periodStartCal.set(Calendar.MINUTE, precedenceAuthEfficiency.getMinute());
				periodStartCal.set(Calendar.SECOND, 0);


				if(currentCal.compareTo(periodStartCal) < 0){
					// If before the precedenceAuthEfficiency, regard as before day.
					periodStartCal.add(Calendar.DATE, -1);
				}

				Calendar periodEndCal = (Calendar)periodStartCal.clone();
				periodEndCal.add(Calendar.HOUR, precedenceAuthEfficiency.getTerm());

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm.ss",Locale.JAPAN);
				StringBuilder logBuilder = new StringBuilder();
				logBuilder.append("receivePowerModeAsk : Enable PrecedenceAuthEfficiency");
				logBuilder.append(precedenceAuthEfficiency);
				logBuilder.append(" start : ");
				logBuilder.append(sdf.format(periodStartCal.getTime()));
				logBuilder.append("end   : ");
				logBuilder.append(sdf.format(periodEndCal.getTime()));
				logBuilder.append("now   : ");
				logBuilder.append(sdf.format(currentCal.getTime()));
				Log.i("Auth:AERcv", logBuilder.toString());


				// If PrecedenceAuthEfficiency is effective.
				if(currentCal.compareTo(periodEndCal) <= 0){
					Log.d("Auth:AERcv", "receivePowerModeAsk : Reject");
					rejectPowerModeAsk();
				}
			}
		}

		/**
		 * A rejection is signalled by putting this app's name into the result extras.
		 * getResultExtras(true) creates the bundle if there is none.
		 */
		private void rejectPowerModeAsk() {
			Bundle extra = getResultExtras(true);
			extra.putString("RESPONCE_APPLI_NAME", mAppName);
		}

		private class HideAuthScreenTask implements Runnable{

			public HideAuthScreenTask() {
			}

			@Override
			public void run() {

				home_disp_state = "off";
				mHomeDispReason = null;
				cancelForceDispScreen();
				updateAuthButton();
				currentHideAuthScreenTask = null;
			}
		}
		/**
		 * Invalid values leave the previous setting in place.
		 */
		private void setPrecedenceAuthEfficiency(boolean enable, int hour, int minute, int term) {
			if(isCorrectPrecedenceAuthEfficiencyExtra(enable, hour, minute, term)){
				precedenceAuthEfficiency = new PrecedenceAuthEfficiency(enable, hour, minute, term);
				Log.i("Auth:AERcv","setPrecedenceAuthEfficiency : " + precedenceAuthEfficiency);
			}
		}

		private void receiveNotifyPrecedenceAuthEfficiency(Intent intent){
			boolean enable = intent.getBooleanExtra("ENABLE", false);
			int hour = intent.getIntExtra("HOUR", 0);
			int minute = intent.getIntExtra("MINUTE", 0);
			// The defaults match the get-response path. A term of 1 keeps a disabled setting
			// within range.
			int term = intent.getIntExtra("TERM", 1);
			setPrecedenceAuthEfficiency(enable, hour, minute, term);
		}

		/**
		 * Ranges are checked only when enabled: hour 0-23, minute 0-59, term 1-10 hours. A
		 * disabled setting is always accepted.
		 */
		private boolean isCorrectPrecedenceAuthEfficiencyExtra(boolean enable , int hour , int minute , int term) {
			boolean correct = true;
			if(enable){
				if (hour < 0 || 23 < hour) {
					Log.e("Auth:AERcv", "isIllegalCheckPrecedenceAuthEfficiency hour[" + hour + "]");
					correct = false;
				} else if (minute < 0 || 59 < minute) {
					Log.e("Auth:AERcv", "isIllegalCheckPrecedenceAuthEfficiency minute[" + minute + "]");
					correct = false;
				} else if (term < 1 || 10 < term) {
					Log.e("Auth:AERcv", "isIllegalCheckPrecedenceAuthEfficiency term[" + term + "]");
					correct = false;
				}
			}

			return correct;
		}

		private void receiveGetPrecedenceAuthEfficiency(Intent intent) {
			if(!isSuccessGetPrecedenceAuthEfficiency()){
				setNextGetPrecedenceAuthEfficiency();
				return;
			}

			Bundle extra = getResultExtras(true);
			boolean enable = extra.getBoolean("ENABLE", false);
			int hour = extra.getInt("HOUR", 0);
			int minute = extra.getInt("MINUTE", 0);
			int term = extra.getInt("TERM", 1);

			setPrecedenceAuthEfficiency(enable, hour, minute, term);
		}

		/**
		 * Returns true when the reply is final: either it says disabled, or it is enabled and
		 * HOUR, MINUTE and TERM are all present. Result code -1, a missing ENABLE or a missing
		 * field returns false, and the caller then schedules another request.
		 */
		private boolean isSuccessGetPrecedenceAuthEfficiency() {
			boolean cancel = false;
			if (getResultCode() == -1) {
				Log.e("Auth:AERcv", "isSuccessGetPrecedenceAuthEfficiency : Try next reqest(result code is -1)");
			} else {
				Bundle extra = getResultExtras(true);

				if(!extra.containsKey("ENABLE")){
					Log.e("Auth:AERcv", "isSuccessGetPrecedenceAuthEfficiency : enable is null");
				}else{
					boolean enable = extra.getBoolean("ENABLE");
					if(!enable){
						cancel = true;
					}else if(!extra.containsKey("HOUR")){
						Log.e("Auth:AERcv", "isSuccessGetPrecedenceAuthEfficiency : hour is null");
					}else if(!extra.containsKey("MINUTE")){
						Log.e("Auth:AERcv", "isSuccessGetPrecedenceAuthEfficiency : minute is null");
					}else if(!extra.containsKey("TERM")){
						Log.e("Auth:AERcv", "isSuccessGetPrecedenceAuthEfficiency : term is null");
					}else{
						cancel = true;

					}

				}
			}

			return cancel;
		}
	}

	/**
	 * Clearing the stored handle after sending lets a new off-task be scheduled.
	 */
	private class SendAuthButtonOffTask implements Runnable{

		public SendAuthButtonOffTask() {
		}

		@Override
		public void run() {
			Intent intent = new Intent();
			intent.setAction("jp.co.velralio.advop.auth.AUTH_BUTTON");
			intent.putExtra("value", "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
			sendBroadcast(intent);
			mBannerButtonState = "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF";
			mSendAuthButtonOffWaitTask = null;

		}

	}

	/**
	 * Queues auth state events and replays them after the given delay, or earlier when home is
	 * shown. The outer mPendingProcessStateTask must refer to this instance while it is pending,
	 * since the timer methods act on that field.
	 */
	private class PendingProcessStateTask implements Runnable {
		private int mPendingProcessStateTime;
		AuthState mPreAuthState = null;
		List<EventNotifyState> mPendingProcessStateList = new ArrayList<EventNotifyState>();
		public PendingProcessStateTask(AuthState preAuthState, int time) {
			this.mPreAuthState = preAuthState;
			this.mPendingProcessStateTime = time;

		}
		@Override
		public void run() {
			DebugLogger.outputDebugLog("Auth:Serv","ProcessPendingStateTask#run");
			processPendingState();
			mPendingProcessStateTask = null;
		}
		public void addEventNotifyState(EventNotifyState event){
			mPendingProcessStateList.add(event);
		}
		private void startTimer(){
			DebugLogger.outputDebugLog("Auth:Serv","timer start.");
			mHandler.postDelayed(mPendingProcessStateTask, mPendingProcessStateTime);

		}
		private void stopTimer(){
			DebugLogger.outputDebugLog("Auth:Serv","timer stop.");
			mHandler.removeCallbacks(mPendingProcessStateTask);
			mPendingProcessStateTask = null;
		}

		/**
		 * Stopping the timer first keeps a queued run from replaying the same events twice. The
		 * list is cleared at the end, so each event is delivered once.
		 */
		public void processPendingState() {
			DebugLogger.outputDebugLog("Auth:Serv","processPendingState start");
			mPendingProcessStateTask.stopTimer();
			for(EventNotifyState state:mPendingProcessStateList){
				DebugLogger.outputDebugLog("Auth:Serv","state["+state.getState()+"]");

				// The order of notification matters. Most states reach the login screen before the
				// restrict status is rechecked. LOGOUT_OPERATING, and a LOGOUT directly after it,
				// reach it afterwards.
				boolean isLogoutToLogout = (mPreAuthState == AuthState.LOGOUT_OPERATING && state.getState() == AuthState.LOGOUT);
				if (!isLogoutToLogout) {
					if (AuthState.LOGOUT_OPERATING != state.getState()) {
						mLoginScreen.notifyState(state);
					}
				}
				checkAndNotifyAuthScreenRestrictStatus(false);

				isLogoutToLogout = (mPreAuthState == AuthState.LOGOUT_OPERATING && state.getState() == AuthState.LOGOUT);
				if (isLogoutToLogout || AuthState.LOGOUT_OPERATING == state.getState()) {
					mLoginScreen.notifyState(state);
				}
				// Each event is compared with the one before it, starting from the state given at
				// construction.
				mPreAuthState = state.getState();
			}
			DebugLogger.outputDebugLog("Auth:Serv","processPendingState end");
			mPendingProcessStateList.clear();
		}
	}


}
