package jp.co.velralio.advop.auth;

import android.app.Service;
import android.util.Log;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ConnectionStatusService;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.cats.resources.AuthInfo;

public class AuthenticationService extends Service
		implements
		AbstractStateManager,
		AbstractAuthLogicClient,
		AuthenticationServer,
		ControllerStatusClient,
	   AuthBeforeAppStartupClient {

	private EventNotifyState.EqAuthState mEqState;
	private EventNotifyState.AuthState mAuthState;

	private AuthInfo mAuthInfo;

	private boolean mIsReceiveSdkjInfo;
	private boolean mIsReceiveSysparam;

	private boolean mIsAuthScreenRestrict;
	private boolean isPendingLoginResult;

	private SendCerStateTask mSendCerStateTask;

	private AplAclManager mAplAclManager;
	private PanelStateManager mPanelStateManager;
	private Runnable currentDelayedNotifyAuthScreenRestrictTask;

private class SendCerStateTask implements Runnable {

		public void run() {
			Log.i("Auth:Serv", "SendCerStateTask run");
			// Cleared before sending, so the field marks only a task that is still pending.
			mSendCerStateTask = null;
			mAplAclManager.setRunTask();
			sendCerState(AuthCerState.Reason.LOGIN);
		}
	}

	private class ConnectionStatusChangeListenerImpl implements ConnectionStatusService.ConnectionStatusChangeListener {

		public void notifyConnectableChanged(boolean connectable) {
			Log.d("Auth:Serv", "notifyConnectionStatusChanged [" + connectable + "]");

			// Losing the connection drops both received flags, so sendAuthInfoAndAuthCerState
			// sends nothing until sysparam and SdkjInfo have both arrived again.
			if (!connectable) {
				isPendingLoginResult = false;
				mIsReceiveSysparam = false;
				mIsReceiveSdkjInfo = false;
			}
		}

	}

	private class DelayedNotifyAuthScreenRestrictTask implements Runnable {
		private boolean restrictStatus = false;

		public DelayedNotifyAuthScreenRestrictTask(boolean restrictStatus) {
			this.restrictStatus = restrictStatus;
		}

		public void run() {
			Log.d("Auth:Serv",	"DelayedNotifyAuthScreenRestrictTask#run"
					+ " restrictStatus["        + restrictStatus + "]"
					+ " mIsAuthScreenRestrict[" + mIsAuthScreenRestrict + "]");

			// Only notify if the restrict state has not changed since the task was scheduled
			if(this.restrictStatus == mIsAuthScreenRestrict)
				notifyAuthScreenRestrictState(this.restrictStatus);
			else
				Log.d("Auth:Serv", "This task does not work."
						+  " restrictStatus["        + restrictStatus + "]"
						+  " mIsAuthScreenRestrict[" + mIsAuthScreenRestrict + "]");

			// Cleared whether or not the notification fired, so the field only ever refers to a
			// task that has not run yet.
			currentDelayedNotifyAuthScreenRestrictTask = null;
		}
	}

	private boolean checkPanelStateAndIsShiftSleep(PanelStateManager.PanelState panelState) {
		boolean result = false;

		// True for LCD_OFF or SLEEP only when the panel is not shifting to sleep; every other
		// state gives false.
		if ((panelState == PanelStateManager.PanelState.LCD_OFF && !mPanelStateManager.isShiftPanelSleep())
				|| (panelState == PanelStateManager.PanelState.SLEEP && !mPanelStateManager.isShiftPanelSleep())){
			result = true;
		}

		return result;
	}

	/**
	 * The in-progress and cancelled login states count as logged out.
	 */
	private boolean isLogoutState() {
		return (mAuthState == EventNotifyState.AuthState.LOGOUT)
				|| (mAuthState == EventNotifyState.AuthState.LOGIN_OPERATING)
				|| (mAuthState == EventNotifyState.AuthState.LOGIN_CANCEL)
				|| (mAuthState == EventNotifyState.AuthState.INITIAL_WAIT);
	}

	private void sendAuthInfoAndAuthCerState() {
		Log.i("Auth:Serv", "sendAuthInfoAndAuthCerState"
				+ " mIsReceiveSysparam[" + mIsReceiveSysparam + "]"
				+ " mIsReceiveSdkjInfo[" + mIsReceiveSdkjInfo + "]"
				+ " mAuthInfo is null[" + (mAuthInfo == null) + "]"
				+ " AuthState[" + mAuthState + "]"
				+ " EQState[" + mEqState + "]");
		// Nothing is sent unless sysparam and SdkjInfo were both received and auth info is
		// present.
		if (mIsReceiveSysparam && mIsReceiveSdkjInfo && mAuthInfo != null) {
			sendAuthInfo();
			// The initial-display cert state goes out only while the equipment side is EQ_LOGOUT
			// and the auth state is INITIAL_WAIT, LOGOUT or LOGIN_OPERATING; LOGIN_CANCEL is not
			// included here.
			if((equalsAuthState(EventNotifyState.AuthState.INITIAL_WAIT) || equalsAuthState(EventNotifyState.AuthState.LOGOUT) || equalsAuthState(EventNotifyState.AuthState.LOGIN_OPERATING))
					&& mEqState == EventNotifyState.EqAuthState.EQ_LOGOUT){
				sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
			}
		}
	}

	@Override
	public void notifyAclChanged() {
		Log.i("Auth:Serv", "notifyAclChanged:loginState:" + mAuthState);
		// ACL changes are not forwarded while still in INITIAL_WAIT.
		if (!equalsAuthState(EventNotifyState.AuthState.INITIAL_WAIT)) {
			sendCerState(AuthCerState.Reason.OTHER);
		}
	}

	@Override
	public boolean isNowLoginExceptSPLogin() {
		boolean res = false;
		// LOGOUT_OPERATING and LOGOUT_CANCEL still count as logged in.
		if ((equalsAuthState(EventNotifyState.AuthState.LOGIN))
				|| (equalsAuthState(EventNotifyState.AuthState.LOGOUT_OPERATING))
				|| (equalsAuthState(EventNotifyState.AuthState.LOGOUT_CANCEL))) {
			res = true;
		}
		Log.d("Auth:Serv", "now login mAuthState:" + mAuthState + " res:" + res);
		return res;
	}

	static public class NormalAuthDisplaySender {
		private static final String TAG = NormalAuthDisplaySender.class.getSimpleName();
		static private final int NORMAL_AUTH_DISPLAY_HIDE = 0;
		static private final int NORMAL_AUTH_DISPLAY_DISPLAY = 1;

		private SingleCatsClient mSingleCatsClient = null;
		/**
		 * Starts at -1, which checkNormalAuthDisplayState never returns, so the first setter call
		 * always sends a value even if the flags did not change.
		 */
		private int preSendDisp = -1;
		private boolean mLuiDispState = false;
		private boolean mInputScreenDispState = false;

		public NormalAuthDisplaySender(SingleCatsClient singleCatsClient){
				mSingleCatsClient = singleCatsClient;
		}

		public void setLuiDispState(boolean luiDispState){
			DebugLogger.outputDebugLog(TAG, "setLuiDispState luiDispState[" + luiDispState + "]");
			this.mLuiDispState = luiDispState;

			if(preSendDisp != checkNormalAuthDisplayState()){
				sendNormalAuthDisplay();
			}
		}

		public void setInputScreenDispState(boolean inputScreenDispState){
			DebugLogger.outputDebugLog(TAG, "setInputScreenDispState inputScreenDispState[" + inputScreenDispState + "]");
			this.mInputScreenDispState = inputScreenDispState;

			if(preSendDisp != checkNormalAuthDisplayState()){
				sendNormalAuthDisplay();
			}
		}

		private int checkNormalAuthDisplayState(){
			DebugLogger.outputDebugLog(TAG, "checkNormalAuthDisplayState mLuiDispState["
					+ this.mLuiDispState + "] mInputScreenDispState[" + this.mInputScreenDispState + "]");

			// The display is hidden only when the LUI is shown and the input screen is not; every
			// other combination of the two flags gives DISPLAY.
			if(this.mLuiDispState == true && this.mInputScreenDispState == false){
				return NORMAL_AUTH_DISPLAY_HIDE;
			} else {
				return NORMAL_AUTH_DISPLAY_DISPLAY;
			}
		}

		/**
		 * Sends on every call, without comparing against the last value, and records what was sent
		 * for the setters' change check.
		 */
		public void sendNormalAuthDisplay(){
			int disp = checkNormalAuthDisplayState();
			DebugLogger.outputDebugLog(TAG, "sendNormalAuthDisplay[" + disp + "]");
			mSingleCatsClient.normalAuthDisplay(disp);
			preSendDisp = disp;
		}
	}
}
