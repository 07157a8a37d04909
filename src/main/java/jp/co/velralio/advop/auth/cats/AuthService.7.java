package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthIccStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthLoginFailCode;
import jp.co.velralio.advop.cats.resources.AuthLogoutFailReason;
import jp.co.velralio.advop.cats.resources.ChangeExtLoginUserInfo;
import jp.co.velralio.advop.cats.resources.ParamSolPowerInfo;
import jp.co.velralio.advop.cats.resources.SkbTimerClose;

public class AuthService extends Service implements AuthenticationServer,
		ControllerStatusClient,
		AuthBeforeAppStartupClient
{
	private final Handler handler;
	/**
	 * Each constant carries the raw value that convRaw2Enum matches against incoming status codes.
	 */
	public enum IccState {
		/** IC card not connected */
		INCONNECT(0),
		/** IC card connected */
		CONNECT(1),
		/** Preparing for IC card connection state determination */
		PREPARE(2);

		private int mState;
		private IccState(int state) {
			mState = state;
		}

		/** Get state value(raw) */
		public int getStateRaw() {
			return mState;
		}

		/** Convert raw value to IccState */
		public static IccState convRaw2Enum(int stateRaw) {
			for (IccState state : values()) {
				if (state.getStateRaw() == stateRaw) {
					return state;
				}
			}
			throw new IllegalArgumentException();
		}
	}
	private IccState iccState;

	private LoginScreenControl loginScreen = null;

	private boolean isLogoutOnUserTool = false;

	private static String home_disp_state = null;
	private int auth_state_limit_func_sys = 0;
	private static String user_tool_disp_state = "off";
	LogoutLockAppNameManager mLogoutLockAppNameMan;

	private boolean isTimeOutOperate;

	private boolean isDirectOrAutoLogoutProcessing;

	private Runnable currentHideLogoutWaitScreenTask;

	private int loginState;
	private ControllerStatusManager mControllerStatusManager;

	private PriorityAppSetting priorityAppSetting;

	private String loginFailCode;


	private boolean isAuthDeviceStatus;

	private OneshotAuthManager oneshotAuthManager;
	private boolean mIsLogoutModeForIllegalLogin;

	private Object MutexObj;
	private String appName;
	private AuthInfo authInfo;
	private boolean isScanRet;
	private PanelStateManager mPanelStateManager;
	private BroadcastReceiver receiver;
	private List<AuthenticationClient> mAuthenticationClientList;
	private AuthCerStateInfo authCerStateInfoNormal;
	private long serialNumberOfLogoutRelatedIntent;
	private SingleCatsClient mSingleCatsClient;
	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;
	private boolean mIsNowLoginOperating;

	/**
	 * Only forwards the power info; no login state changes here.
	 */
	private void receiveParamSolPowerInfo(ParamSolPowerInfo paramSolPowerInfo) {
		mPanelStateManager.notifyParamSolPowerInfo(paramSolPowerInfo);
		return;
	}

	private void receiveSkbTimerClose(SkbTimerClose skbTimerClose) {
		int screenState = loginScreen.getScreenState();
		int skbTimerCloseStatus = skbTimerClose.getStatus();
		Log.i("Auth:Serv_", "receiveSkbTimerClose:skbTimerCloseStatus" + skbTimerCloseStatus + "screenState:" + screenState + "loginState:" + loginState);
		// Only status 1 while screen state is 8 or 9 and loginState is 1 cancels the login in
		// progress; anything else is just logged.
		if (skbTimerCloseStatus == 1 && (screenState == 9 || screenState == 8) && loginState == 1) {
			loginState = 2;
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
		}
		return;
	}

	private void receiveChangeExtLoginUserInfo(ChangeExtLoginUserInfo changeExtLoginUserInfo) {
		String userid = changeExtLoginUserInfo.getUserid();
		int kind = changeExtLoginUserInfo.getKind();
		Log.i("Auth:Serv_", "receiveChangeExtLoginUserInfo: userid[" + userid + "] kind[" + kind + "]");

		// Only kind 0 produces a broadcast; other kinds are logged and dropped.
		if (kind == 0) {
			Intent intent = new Intent("jp.co.velralio.advop.auth.NOTIFY_BILLING_CODE_CHANGED");
			sendBroadcast(intent);
		}

	}

	private class HideLogoutWaitScreenTask implements Runnable {
		@Override
		public void run() {
			Log.i("Auth:Serv_", "HideLogoutWaitScreenTask#run");
			// The screen may have moved on during the delay, so it is closed only if it still
			// shows state 4.
			if (loginScreen.getScreenState() == 4) {
				loginScreen.closeDisplay();
			}
			// Clearing the reference lets doLogout tell that no hide task is pending.
			currentHideLogoutWaitScreenTask = null;
		}
	}

	private void receiveLoginExec() {
		if (loginState == 1) {
			if (loginScreen.getScreenState() == 1 ||
				loginScreen.getScreenState() == 6) {
				loginScreen.displayLoginWaiting();
				mIsNowLoginOperating = true;
			}
		} else if (loginState == 2) {
			if (loginScreen.getScreenState() == 0){
				loginState = 1;
			}
		}
	}

	private void receiveIccPinBack() {

		if (loginState == 1) {

			// The pending PIN input is cancelled before the state is reset to 2 and the login
			// screen is shown again.
			mSingleCatsClient.inputPinCancel();
			loginState = 2;
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);

		} else {
			Log.w("Auth:Serv_", "receiveIccPinBack can't happen loginState:" + loginState);
		}
		return;
	}

	private void receiveIccPassBack() {

		if (loginState == 1) {

			mSingleCatsClient.inputPassCancel();
			loginState = 2;
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);

		} else {
			Log.w("Auth:Serv_", "receiveIccPinBack can't happen loginState:" + loginState);
		}
		return;
	}
	
	private void receiveLogoutComfirm() {

		if (loginState == 3) {
			loginScreen.displayLogoutWaiting();
			requestLogout(0);
		} else {
			Log.w("Auth:Serv_", "receiveLogoutComfirm can't happen loginState:" + loginState);
		}
		return;
	}

	/**
	 * Handled only in loginState 1; the waiting screen stays up until a later result changes it.
	 */
	private void receiveIccInputPass(final Intent intent) {

		if (loginState == 1) {
			loginScreen.displayLoginWaiting();
			// The CATS call runs off the main thread; an IOException is only logged, with no state
			// change or retry.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... param) {
					Log.i("Auth:Serv_", "receiveIccInputPass");

					final CatsClient catsClient = new CatsClient();
					String password = intent.getStringExtra("password");
					try {
						catsClient.inputPass(password);
					} catch (IOException e) {
						Log.w("Auth:Serv_", "inputPass " + e.getClass().getSimpleName());
					}
					return null;
				}
			}.execute();
		} else {
			Log.w("Auth:Serv_", "receiveIccInputPass can't happen loginState:" + loginState);
		}
		return;
	}
	private void receiveIccInputPin(final Intent intent) {

		if (loginState == 1) {
			loginScreen.displayLoginWaiting();
			// The PIN is read on the calling thread, and the log below masks it.
			final String pin = intent.getStringExtra("pin");
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... param) {
					Log.i("Auth:Serv_", "receiveIccInputPin call inputPin pin:***");
					final CatsClient catsClient = new CatsClient();
					try {
						catsClient.inputPin(pin);
					} catch (IOException e) {
						Log.w("Auth:Serv_", "inputPin " + e.getClass().getSimpleName());
					}
					return null;
				}
			}.execute();
		} else {
			Log.w("Auth:Serv_", "receiveBackScreen can't happen loginState:" + loginState);
		}
		return;
	}

	private void receiveLoginFailCode(AuthLoginFailCode code) {

		if (loginState == 1) {
			loginFailCode = code.getCode();
		} else {
			Log.w("Auth:Serv_", "receiveLoginFailCode can't happen loginState:" + loginState);
		}
		return;
	}

	private void receiveLogoutFailReason(AuthLogoutFailReason reason) {

		if (loginState == 3) {
			mLogoutLockAppNameMan.setLegacyAppName(reason.getCode());
		} else {
			Log.w("Auth:Serv_", "receiveLogoutFailReason can't happen loginState:" + loginState);
		}
		return;
	}

	private void receiveIccStatus(AuthIccStatus iccStatus) {
		// A null status and an unknown raw value both leave iccState unchanged.
		if (iccStatus == null) {
			Log.i("Auth:Serv_", "receiveIccStatus : iccStatus is null");
		} else {
			int iccStateRaw = iccStatus.getStatus();
			IccState state;
			try {
				state = IccState.convRaw2Enum(iccStateRaw);
			} catch (IllegalArgumentException e) {
				Log.i("Auth:Serv_", "receiveIccStatus : iccStatus(" + iccStateRaw +") is unknown");
				return;
			}

			Log.i("Auth:Serv_", "receiveIccStatus : iccStatus[" + state + "](" + iccStateRaw + ")");

			// iccState must be set before the first status arrives, or this equals call throws
			// NullPointerException.
			final IccState pastIccState = this.iccState;
			setIccStatus(state);

			if (pastIccState.equals(this.iccState)) {
				Log.i("Auth:Serv_", "receiveIccStatus : display is not change(iccState is not changed)");

			} else if (!isAuthDeviceStatus) {
				Log.i("Auth:Serv_", "receiveIccStatus : display is not change(isAuthDeviceStatus is false)");

			} else if (authInfo == null || authInfo.getAuth_dev() != 1) {
				return;

			} else {
				receiveChangedAuthDeviceStatus();
			}
		}
	}

	/**
	 * Set the state of the IC card.
	<ul><li>
	@param state The state of the IC card.
	</li></ul>
	 */
	private void setIccStatus(IccState state) {
		// The field is set before the managers are told, so the comparison in receiveIccStatus
		// sees the new value.
		this.iccState = state;
		oneshotAuthManager.setIccStatus(state);
		loginScreen.setIccStatus(state);
	}

	private void receiveAuthDeviceStatus(final AuthDeviceStatus authDeviceStatus) {
		if (authDeviceStatus == null) {
			Log.i("Auth:Serv_", "receiveAuthDeviceStatus : authDeviceStatus is null");
		} else {
			Log.i("Auth:Serv_", "receiveAuthDeviceStatus : " + authDeviceStatus);
			boolean postIsAuthDeviceStatus = this.isAuthDeviceStatus;
			// Only the string "1" counts as active; null or any other value means inactive,
			// without a null check.
			setAuthDeviceStatus("1".equals(authDeviceStatus.getStatus()));

			if (postIsAuthDeviceStatus == this.isAuthDeviceStatus) {
				Log.i("Auth:Serv_", "receiveAuthDeviceStatus : display is not change(isAuthDeviceStatus is not changed)");

			} else if (authInfo != null && authInfo.getAuth_dev() == 1
					&& this.isAuthDeviceStatus
					&& IccState.PREPARE.equals(iccState)) {
				Log.i("Auth:Serv_", "receiveAuthDeviceStatus : display is not change(IccState is still PREPARE");

			} else {
				receiveChangedAuthDeviceStatus();
			}
		}
	}

	/**
	 * Set the state of the authentication device.
	<ul><li>
	@param status The state of the authentication device.
	</li></ul>
	 */
	private void setAuthDeviceStatus(boolean status) {
		this.isAuthDeviceStatus = status;
		oneshotAuthManager.setAuthDeviceStatus(status);
		loginScreen.setAuthDeviceStatus(status);
	}

	private void receiveChangedAuthDeviceStatus() {
		// Only a login in progress (loginState 1) is cut back to the login screen; the one-shot
		// manager is told in every case.
		if (loginState == 1) {
			loginState = 2;
			loginScreen.closeDisplay();
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
		}
		oneshotAuthManager.receiveChangedAuthDeviceStatus();
	}

	private void receiveCerCondBreakResult(AuthCerCondBreakResult breakResult) {
		Log.i("Auth:Serv_", "receiveCerCondBreakResult result:" + breakResult.getResult());
		// Only states 0, 3 and 5 handle a break result; anything else is logged and no
		// LOGOUT_RESULT is broadcast.
		if (loginState == 0
				|| loginState == 3
				|| loginState == 5) {

			// A result of 1 means the logout went through.
			if (breakResult.getResult() == 1) {

				doLogout();

				if(isDirectOrAutoLogoutProcessing){
					isDirectOrAutoLogoutProcessing = false;
				}

				for(AuthenticationClient client : mAuthenticationClientList){
					client.notifyLogoutResult(true);
				}
				// Clearing after notifying gives each waiting client exactly one result.
				mAuthenticationClientList.clear();
			} else {
				// In state 0, a failed result notifies no client and shows no failure screen.
				if(loginState == 3 || loginState == 5){
					// A failed direct or automatic logout closes the display silently and returns
					// to state 0; otherwise the app that blocked it is shown.
					if(isDirectOrAutoLogoutProcessing){
						isDirectOrAutoLogoutProcessing = false;
						loginState = 0;
						loginScreen.closeDisplay();
					}else{
						LogoutLockAppNameManager.AppInfo appInfo =  mLogoutLockAppNameMan.getDisplayedAppInfo();
						loginScreen.displayLogoutFail(appInfo.getAppName());
						ScreenInfo.getInstance().setLogoutFailAppInfo(appInfo);
						mLogoutLockAppNameMan.initLockAppName();
					}

					for(AuthenticationClient client : mAuthenticationClientList){
						client.notifyLogoutResult(false);
					}
					mAuthenticationClientList.clear();
				}

				// In illegal-login mode, a failed logout is requested again, so this repeats until
				// one succeeds; doLogout then ends the mode.
				if(mIsLogoutModeForIllegalLogin){					// for login request during illegal login
					Log.d("Auth:Serv_", "Logout failed. Retry.");
					requestLogout(1);
				}
			}
			Intent intent_logout_result = new Intent();
			intent_logout_result.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
			if (breakResult.getResult() == 1) {
				intent_logout_result.putExtra("result", true);
			} else {
				intent_logout_result.putExtra("result", false);
			}
			// The current serial goes out, then is incremented, so each result broadcast carries a
			// distinct number.
			intent_logout_result.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", serialNumberOfLogoutRelatedIntent);
			Log.d("Auth:Serv_", "logout:" + (breakResult.getResult() == 1) + ","
					+ "serialNumberOfLogoutRelatedIntent[" + serialNumberOfLogoutRelatedIntent + "]");
			serialNumberOfLogoutRelatedIntent++;
			// Notify the result of the logout
			sendBroadcast(intent_logout_result);

		}  else {
			Log.d("Auth:Serv_", "cerCondBreakResult state:" + loginState);
		}
		return;
	}

	private void receiveLogoutAsk() {
		Log.d("Auth:Serv_", "receiveLogoutAsk start");

		// With false, getResultExtras returns null when no receiver set extras, which is handled
		// below.
		Bundle result = receiver.getResultExtras(false);

		if(result != null) {

			// Shares MutexObj with the timeout path; clearing isTimeOutOperate makes only the
			// first NG answer send "0".
			synchronized (MutexObj) {
				isScanRet = result.getBoolean("result");
				String packageName = result.getString("packageName");
				// Defaults: display is true and resource is -1 when the answering receiver leaves
				// them out.
				boolean display =result.getBoolean("display", true);
				int resource = result.getInt("resource", -1);
				Log.d("Auth:Serv_", "receiveLogoutAsk isScanRet:" + isScanRet + " packageName:" + packageName + " display:" + display + " resource:" + resource);

				if (!isScanRet && isTimeOutOperate) {
					Log.d("Auth:Serv_", "receiveLogoutAsk breakans ng");
					answerCerCondBreak("0");
					isTimeOutOperate = false;

					if(display){
						mLogoutLockAppNameMan.setLogoutAskNgAppName(packageName, resource);
					}
				}
			}
		} else {
			Log.d("Auth:Serv_", "receiveLogoutAsk result is null");
		}
		return;
	}

	void receiveCreateIcScreen(){

		return;
	}

	void receiveFinishIcScreen(){

		return;
	}

	private void inputDispCheetah(final int disp) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {
				final CatsClient catsClient = new CatsClient();
				try {
					catsClient.inputDispCheetah(disp);
				} catch (IOException e) {
					Log.w("Auth:Serv_", "inputDispCheetah " + e.getClass().getSimpleName());
				}
				return null;
			}
		}.execute();
	}

	private void receiveSelectedLanguageChange() {
		if(loginState == 1) {
			Intent intent = new Intent();
			intent.setAction("jp.co.velralio.advop.langswitcher.OPEN_SELECT_WINDOW");
			sendBroadcast(intent);
			loginState = 2;
			loginScreen.closeDisplay();
		}
	}

	private void receiveLanguageChange() {
		Log.d("Auth:Serv_", "receiveLanguageChange");
		if(loginState == 0 ||
		   loginState == 3 ||
		   loginState == 5) {
			sendLoginResultForBanner();
		}

		// On the logout-failure screen (state 5), the blocking app name is looked up again so it
		// follows the new language.
		if(loginScreen.getScreenState() == 5) {
			LogoutLockAppNameManager.AppInfo appInfo = ScreenInfo.getInstance().getLogoutFailAppInfo();
			if(appInfo.getPackageName() != null) {
				String appName = mLogoutLockAppNameMan.getAppName(appInfo.getPackageName(), appInfo.getResource());
				ScreenInfo.getInstance().setLogoutFailReason(appName);
			}
		}

		loginScreen.screenRedraw();
	}


	private void doLogout() {

		boolean isLogoutFromSpMode;

		// The state is set to 2 first, so events arriving during the steps below see the logout.
		loginState = 2;
		SoundGenerator.soundLogout();

		sendLogoutToBanner();
		// Bit 0x40 of auth_state_limit_func_sys clear means the logout is treated as coming from
		// SP mode, and home is not shown.
		if ((auth_state_limit_func_sys & 0x40) == 0) {
			isLogoutFromSpMode = true;
		} else {
			isLogoutFromSpMode = false;
		}
		Log.i("Auth:Serv_", "doLogout isLogoutFromSpMode:" + isLogoutFromSpMode + " user_tool_disp_state:" + user_tool_disp_state + " auth_state_limit_func_sys:" + auth_state_limit_func_sys
				+ " isInt[" + mControllerStatusManager.isInterruptProcessing() + "]"
				+ " home[" + home_disp_state + "]");

		// The waiting screen is shown only when the user tool and home are both off, not SP mode,
		// and no interrupt is running.
		if ("off".equals(user_tool_disp_state) && !isLogoutFromSpMode && !mControllerStatusManager.isInterruptProcessing()
				&& "off".equals(home_disp_state)) {
			loginScreen.displayLogoutWaiting();
		}
		sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
		mUserCustomizedPriorityAppIdMap.clear();
		priorityAppSetting.stopPriorityAppStartResultTimer();

		authCerStateInfoNormal = null;
		if ("off".equals(user_tool_disp_state)) {
			if (!isLogoutFromSpMode) {

				if (!mControllerStatusManager.isInterruptProcessing()) {
					dispHome();
				} else {
					loginScreen.closeDisplay();
				}
			} else {
				Log.d("Auth:Serv_", "service login non disp Home");
			}
		} else {
			DebugLogger.outputDebugLog("Auth:Serv_", "logout on UserTool.");
			if(loginScreen.isAuthScreenDisplayLogoutOperating()) {
				loginScreen.displayLogoutWaiting();
			}
			isLogoutOnUserTool = true;
		}
		// Any earlier hide task is removed first, so at most one is pending and an old one can't
		// close a newer screen.
		if (currentHideLogoutWaitScreenTask != null) {
			handler.removeCallbacks(currentHideLogoutWaitScreenTask);
			currentHideLogoutWaitScreenTask = null;
		}
		// Hide the logout waiting screen after a delay if it is still shown
		if (loginScreen.getScreenState() == 4) {
			currentHideLogoutWaitScreenTask = new HideLogoutWaitScreenTask();
			// 10000 ms is 10 seconds.
			handler.postDelayed(currentHideLogoutWaitScreenTask, 10000);
		}

		// Leaving illegal-login mode here stops the retry in receiveCerCondBreakResult.
		if(mIsLogoutModeForIllegalLogin)	finishLogoutForIllegalLogin();
		return;
	}

	private void dispHome() {
		Log.d("Auth:Serv_", "dispHome home_disp_state:" + home_disp_state);
		
		// Any value other than "off" or "on", including the initial null, leaves the display
		// unchanged.
		if ("off".equals(home_disp_state)) {
			AuthenticationServiceUtils.sendStartLauncher(this, "LOGOUT");
		} else if ("on".equals(home_disp_state)) {
			Log.i("Auth:Serv_", "send[DISPLAY_WORKSPACE]");
			Intent intent = new Intent("com.android.launcher.action.DISPLAY_WORKSPACE");
			intent.putExtra("reason", 1);
			sendBroadcast(intent);
			updateAuthButton();
			initialDisplay();
		}
	}

	private void dispHomeForcedly(String reason) {
		Log.i("Auth:Serv_", "dispHomeForcedly reason[" + reason + "]");
		Intent intent_home = new Intent(Intent.ACTION_MAIN);
		intent_home.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is needed to start an activity from a Service context.
		intent_home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent_home.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent_home.putExtra("INTENT_REASON", reason);
		startActivity(intent_home);
		return;
	}

	private void sendLogoutToBanner() {
		// The auth button is updated before the banner is told of the logout.
		updateAuthButton();
		Intent intent_banner = new Intent();
		intent_banner.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
		intent_banner.putExtra("result", "jp.co.velralio.advop.auth.AUTH_LOGOUT_SUCCESS");
		sendBroadcast(intent_banner);
	}

}
