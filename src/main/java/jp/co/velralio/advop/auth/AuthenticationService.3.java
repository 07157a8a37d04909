package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import java.util.List;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomKind;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LcdUtils;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.StateChangeListener;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.advop.cats.resources.AuthInfo;

/**
 * Service that owns the current authentication state, decides which authentication button the
 * banner shows via broadcasts, and forwards each state change to the login screen and to
 * registered listeners.
 */
public class AuthenticationService extends Service implements AbstractStateManager, AbstractAuthLogicClient,
		AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {
	private final Handler mHandler;
	private PanelStateManager mPanelStateManager;
	private ControllerStatusManager mControllerStatusManager;
	private EventNotifyState.AuthState mAuthState;
	// 機能の状態
	private EventNotifyState.EqAuthState mEqState;
	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;
	private AbstractLoginScreen mLoginScreen;
	private PriorityAppSetting mPriorityAppSetting;

	private String user_tool_disp_state;
	private String home_disp_state;

	private AuthInfo mAuthInfo;
	private boolean mLuiDispState;
	private boolean mSpModeDispState;
	// 認証前アプリ接続機能
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;

	private boolean mIsInvisibleScreen;
	private boolean mIsLoginTriggerLui;
	private String mBannerButtonState;
	private boolean mIsPriorityLogout;
	private PendingProcessStateTask mPendingProcessStateTask;
	private boolean mIsInitializeFinished;
	private boolean mIsHomeDispReasonPushFuncKey;
	private String mHomeDispReason;

	private Runnable mSendAuthButtonOffWaitTask;
	private boolean isPendingLoginResult = false;
	private static final String LOGOUT = "LOGOUT";
	/**
	 * While a pending task exists, state notices for the login screen are queued on it instead of
	 * delivered.
	 */
	private boolean isPendingProcessState() {
		return (mPendingProcessStateTask != null);
	}

	/**
	 * True only when home is off, SP mode is off and no interrupt is running. The user tool state
	 * is logged but not checked.
	 */
	private boolean isDispLogoutWaitingOnLogout() {
		// SPモードでも割り込み中でもなく、ホームが非表示の時はログアウト通知を待たせる
		DebugLogger.outputDebugLog("Auth:Serv","isDispLogoutWaitingOnLogout tool[" +
			user_tool_disp_state + "] sp[" + mSpModeDispState + "] int[" + mControllerStatusManager.isInterruptProcessing() + "] home[" +
			home_disp_state +"]");
		return !mSpModeDispState && !mControllerStatusManager.isInterruptProcessing() && "off".equals(home_disp_state);
	}

	/**
	 * Returns the state held before the call. Nothing changes once initialization is finished or
	 * when the new state equals the current one. The state is stored and the button updated before
	 * any notification, so the screen and listeners already see the new state from getAuthState.
	 */
	@Override
	public EventNotifyState.AuthState setNextAuthState(EventNotifyState notifyState) {
		EventNotifyState.AuthState pre = mAuthState;
		if (mIsInitializeFinished) {
			Log.w("Auth:Serv", "setNextAuthState initialize finished");
			return pre;
		}

		if (notifyState.getState().equals(mAuthState)) {
			Log.w("Auth:Serv", "setNextAuthState[" + mAuthState + " == " + notifyState.getState() + "]");
			return pre;
		}

		CachedLogicCustomizeStatus.getInstance().notifyNextAuthState(notifyState.getState());
		if (notifyState.getState() == EventNotifyState.AuthState.LOGIN) {
			// ログイン状態になったらフラグをリセットする
			mIsInvisibleScreen = false;
			mIsPriorityLogout = false;
		}
		mAuthState = notifyState.getState();
		Log.i("Auth:Serv", "setNextAuthState[" + pre + " -> " + mAuthState + "]");
		updateAuthButton();

		// A LOGOUT_OPERATING to LOGOUT change and LOGOUT_OPERATING itself skip the first dispatch.
		// They are sent further down, after the pending logout task may have been created and
		// after the logout start notice from entryState.
		boolean loginOperateToLogoutEvent =
			(pre == EventNotifyState.AuthState.LOGOUT_OPERATING && notifyState.getState() == EventNotifyState.AuthState.LOGOUT);

		if (!loginOperateToLogoutEvent && (notifyState.getState() != EventNotifyState.AuthState.LOGOUT_OPERATING)) {
			if (isPendingProcessState()) {
				DebugLogger.outputDebugLog("Auth:Serv","event is pended process.");
				mPendingProcessStateTask.addEventNotifyState(notifyState);
			} else {
				mLoginScreen.notifyState(notifyState);
			}
		}
		for (StateChangeListener listener : stateChangeListeners) {
			if (listener != null) {
				listener.notifyStateChanged(notifyState);
			}
		}

		// A login result held during INITIAL_WAIT is sent only on leaving that state. Entering
		// INITIAL_WAIT drops any held result.
		if (pre == EventNotifyState.AuthState.INITIAL_WAIT
				&& isPendingLoginResult) {
			// 初期化待ちの間に保留していたログイン結果を通知する
			Log.i("Auth:Serv", "notify pendingLoginResult");
			isPendingLoginResult = false;
			sendLoginResultForBanner();
			sendAuthCerStateInfo(AuthCerState.Reason.LOGIN);
		}

		if (mAuthState == EventNotifyState.AuthState.INITIAL_WAIT) {
			isPendingLoginResult = false;
		}

		entryState(mAuthState);

		if (loginOperateToLogoutEvent) {
			if ("off".equals(user_tool_disp_state) && !mSpModeDispState && !mControllerStatusManager.isInterruptProcessing() && mAuthBeforeAppStartupManager.isEnable() && mPriorityAppSetting.getNeedAuth()) {
				mIsPriorityLogout = true;
			}

			// A pending task is created only when none is running, so a second logout cannot
			// restart or replace its timer.
			if (isDispLogoutWaitingOnLogout() && mPendingProcessStateTask == null) {
				// ログアウト通知を保留するタスクを開始する
				if ("off".equals(user_tool_disp_state)) {
					// Holds for 10000 ms while the user tool is off, otherwise 5000 ms.
					mPendingProcessStateTask = new PendingProcessStateTask(pre, 10000);
				} else {
					mPendingProcessStateTask = new PendingProcessStateTask(pre, 5000);
				}
				mPendingProcessStateTask.startTimer();
			}
		}
		// Updated only on LOGOUT to LOGIN_OPERATING. Other changes keep the last recorded value.
		if (pre == EventNotifyState.AuthState.LOGOUT
				&& notifyState.getState() == EventNotifyState.AuthState.LOGIN_OPERATING) {
			// LUI表示中に開始されたログインかを記録する
			if (mLuiDispState) {
				mIsLoginTriggerLui = true;
			} else {
				mIsLoginTriggerLui = false;
			}
		}

		checkAndNotifyAuthScreenRestrictStatus(false);

		// If no pending task exists yet, this logout goes straight to the screen. Otherwise it is
		// queued so it reaches the screen only when the pending task lets it through.
		if (loginOperateToLogoutEvent) {
			if (isDispLogoutWaitingOnLogout() || isPendingProcessState()) {
				DebugLogger.outputDebugLog("Auth:Serv","logout event is pended process.");
				mPendingProcessStateTask.addEventNotifyState(notifyState);
			} else {
				mLoginScreen.notifyState(notifyState);
			}
		} else if (notifyState.getState() == EventNotifyState.AuthState.LOGOUT_OPERATING) {
			mLoginScreen.notifyState(notifyState);
		}

		// 直前の状態に応じてLOGINへの遷移時に音をならす
		if (mAuthState == EventNotifyState.AuthState.LOGIN) {	// 最終的な状態がLOGIN
			// The sound depends on the previous state. Unlisted states only log an error.
			switch (pre) {
				case INITIAL_WAIT:	// 初期化待ちからLOGINで音をだす
				case LOGOUT:	// ログアウトからLOGINで音をだす
				case LOGIN_OPERATING:	// ログイン最中にLOGINで音をだす
				case LOGIN_CANCEL:	// ログインキャンセルからLOGINで音をだす
					SoundGenerator.soundLogin();
					break;

				case SP_LOGIN:	// SPモード中の状態からLOGINで音はださない
				case LOGIN:	// LOGINの状態からLOGINで音はださない
				case LOGOUT_OPERATING:	// ログアウト最中からLOGINで音はならない
				case LOGOUT_CANCEL:	// ログアウトキャンセルからLOGINで音はならない
					break;

				default:
					Log.e("Auth:Serv", "unknown state");
					break;
			}
		}

		// 直前の状態に応じてLOGOUTへの遷移時に音をならす
		if (mAuthState == EventNotifyState.AuthState.LOGOUT) {	// 最終的な状態がLOGOUT
			switch (pre) {
				case INITIAL_WAIT:
				case LOGOUT:
				// From these states the invalid sound plays only for trigger "login_failed" while
				// the auth screen is forced visible. Otherwise no sound plays.
				case LOGIN_OPERATING:
					// ログイン失敗で認証画面を強制表示している時だけ無効音をならす
					if ("login_failed".equals(notifyState.getTrigger())
						&& ((SdkAuthCustomUI) mLoginScreen).getForceDispAuthScreenState()) {
							SoundGenerator.soundInvalidity();
						}
					break;

				case LOGIN_CANCEL:	// ログインキャンセルからLOGOUTで音をならさない
					break;

				case SP_LOGIN:	// SPモード中からLOGOUTで音をならす
				case LOGIN:	// LOGIN中からLOGOUTで音をだす
				case LOGOUT_OPERATING:	// ログアウト最中にLOGOUTで音をだす
				case LOGOUT_CANCEL:	// ログアウトキャンセルからLOGOUTで音をだす
					SoundGenerator.soundLogout();
					break;

				default:
					Log.e("Auth:Serv", "unknown state");
					break;
			}
		}
		return pre;
	}

	private void entryState(EventNotifyState.AuthState authState) {
		switch (authState) {
			case LOGIN_OPERATING:
				entryLoginOperating();
				break;

			case LOGOUT_OPERATING:
				entryLogoutOperating();
				break;

			default:
				break;
		}
	}

	private void entryLoginOperating() {
		// The panel is woken from LCD_OFF or SLEEP. In any other panel state only the backlight is
		// turned on.
		if ((mPanelStateManager.getPanelState() == PanelStateManager.PanelState.LCD_OFF)
				|| (mPanelStateManager.getPanelState() == PanelStateManager.PanelState.SLEEP)) {
			// LCD OFF状態、またはSleepモードの時はLCD ONを要求する
			mPanelStateManager.requestLcdOn();
		} else {
			// LCD ON状態の時はLCDブライトネスをONにする
			LcdUtils.lcdLightOn(this);
		}
	}

	private void entryLogoutOperating() {
		// ログアウト開始時の通知
		AuthenticationServiceUtils.sendNotifyLogoutStart(this);
	}

	@Override
	public boolean equalsAuthState(EventNotifyState.AuthState now) {
		return mAuthState.equals(now);
	}

	@Override
	public EventNotifyState.AuthState getAuthState() {
		return mAuthState;
	}

	/**
	 * Adding a listener that is already registered does nothing.
	 */
	@Override
	public void addStateChangeListener(StateChangeListener stateChangeListener) {
		if (!stateChangeListeners.contains(stateChangeListener)) {
			stateChangeListeners.add(stateChangeListener);
		}
	}

	/**
	 * Removing an unregistered listener does nothing.
	 */
	@Override
	public void removeStateChangeListener(StateChangeListener stateChangeListener) {
		if (stateChangeListeners.contains(stateChangeListener)) {
			stateChangeListeners.remove(stateChangeListener);
		}
	}

	public void clearStateChangeListener() {
		stateChangeListeners.clear();
	}

	private boolean nowUserAuthManagement() {
		// 0x12 is 18, so both bits 0x10 and 0x02 must be set. This is false when no auth info is
		// present.
		return (mAuthInfo != null && (mAuthInfo.getAdmin() & 0x12) == 18);
	}

	private boolean nowAdminAuthManagement() {
		// This can never be true together with nowUserAuthManagement. Any of the four low bits is
		// enough.
		return (mAuthInfo != null && !nowUserAuthManagement() && (mAuthInfo.getAdmin() & 0xf) > 0);
	}

	/**
	 * This is false whenever authentication is not ready, whatever the display states are.
	 */
	private boolean canLoginDispState() {
		boolean ret = false;
		if (isAuthReady()) {
			ret = true;
		} else {
			return ret;
		}

		Log.d("Auth:Serv", "canLoginDispState : Now LIMIT_FUNC[" + Integer.toBinaryString(mAuthInfo.getAdmin()) + "]  home_disp_state[" + home_disp_state + "] user_tool_disp_state["+user_tool_disp_state+"] mIsHomeKeyAppDisplayed["+mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()+"]");

		if (nowUserAuthManagement()) {
			// ユーザー認証管理時はホーム表示中またはホームキーアプリ表示中のみLogin表示
			ret = ("on".equals(home_disp_state) || mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed());
		} else if (nowAdminAuthManagement()) {
			// 管理者認証管理のみの時はユーザーツール非表示時にLogin表示
			ret = ("on".equals(user_tool_disp_state)) ? false : true;
		} else {
			ret = false;
		}
		return ret;
	}

	// 認証ボタンの表示を更新する
	private synchronized void updateAuthButton() {
		boolean nowUserAuthManagement = nowUserAuthManagement();
		boolean nowAdminAuthManagement = nowAdminAuthManagement();

		Log.v("Auth:Serv", "updateAuthButton mAuthState:"+mAuthState+" home_disp_state:"+home_disp_state+" nowUserAuthManagement:"+nowUserAuthManagement+" nowAdminAuthManagement:"+nowAdminAuthManagement + " hdrpf[" + mIsHomeDispReasonPushFuncKey + "] mHomeDispReason[" + mHomeDispReason +"]" + " mIsHomeKeyAppDisplayed["+mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()+"]");

		switch (mAuthState) {
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN_OPERATING:
			case LOGIN_CANCEL:
			case BOOT_READY:
				if ("on".equals(home_disp_state)) {
					if (nowUserAuthManagement) {
						if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
							// 認証前アプリ接続機能用ログイン要求からのログインにつきログインボタンONにする
							sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
						} else {
							if (!mIsHomeDispReasonPushFuncKey && !"STATE_INFO_PRE_CLOSE".equals(mHomeDispReason)
									&& !"LINK_START_ACTIVITY".equals(mHomeDispReason)) {
								sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
							} else {
								// 機能キー押下やアプリの終了・起動によるホーム表示ではログインボタンを出さない
								sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
							}
						}
					} else if (nowAdminAuthManagement) {
						// Under admin management a customized login logic or UI hides the button.
						sendAdminAuthManagementAuthButton();
					}
				} else {
					// With home hidden, the login button is shown only under user management while
					// the home key app is displayed.
					if (nowUserAuthManagement && mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
						sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
					} else {
						sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
					}
				}
				break;

			case SP_LOGIN:
				sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT");
				break;

			case LOGIN:
			case LOGOUT_OPERATING:
			case LOGOUT_CANCEL:
			{
				if (nowUserAuthManagement || nowAdminAuthManagement) {
					sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT");
				} else {
					sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
				}
			}
				break;

			default : {
				Log.w("Auth:Serv", "updateAuthButton invalid state:" + mAuthState);
			}
			break;
		}
	}

	private void sendAdminAuthManagementAuthButton() {
		AuthCustomData authCustomData = AuthCustomInfo.getInstance().getAuthCustomData();
		// Either kind alone is enough.
		boolean isCustomCats = authCustomData.getKindList().contains(AuthCustomKind.LOGIN_LOGIC) | authCustomData.getKindList().contains(AuthCustomKind.LOGIN_UI);
		if (isCustomCats) {
			sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
		} else {
			sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
		}
	}

	/**
	 * A LOGIN to OFF change is delayed 200 ms, and a second OFF during the wait does not restart
	 * the timer. Any other request cancels the delayed OFF and is broadcast at once, even when it
	 * repeats the current value. mBannerButtonState always holds the last value actually
	 * broadcast.
	 */
	private void sendDispAuthButton(String disp) {
		Log.i("Auth:Serv", "sendDispAuthButton current[" + mBannerButtonState + "] next[" + disp + "]\u3000");
		if ("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN".equals(mBannerButtonState) && "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF".equals(disp)) {
			// ログインからオフはチラチラしてしまうので200msec遅らせて消すタスクのみを登録し、
			// その間に別のボタン表示が来たらキャンセルする
			if (mSendAuthButtonOffWaitTask == null) {
				mSendAuthButtonOffWaitTask = new SendAuthButtonOffTask();
				mHandler.postDelayed(mSendAuthButtonOffWaitTask, 200);
			}
		} else {
			if (mSendAuthButtonOffWaitTask != null) {
				mHandler.removeCallbacks(mSendAuthButtonOffWaitTask);
				mSendAuthButtonOffWaitTask = null;
			}
			Intent intent = new Intent();
			intent.setAction("jp.co.velralio.advop.auth.AUTH_BUTTON");
			intent.putExtra("value", disp);

			sendBroadcast(intent);
			mBannerButtonState = disp;
		}
	}

	/**
	 * The enable flag travels as an extra. mEqState is only logged.
	 */
	private void sendAuthExtraLogoutButton(boolean enable) {
		Log.i("Auth:Serv", "sendExtraLogoutButton mEqState:" + mEqState);
		Intent intent = new Intent("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON");
		intent.putExtra("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE", enable);
		sendBroadcast(intent);
	}

	// 遅延してオフ表示を送信するタスク
	private class SendAuthButtonOffTask implements Runnable {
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

	private void sendPressedAuthButton() {
		Intent press_event_intent = new Intent();
		press_event_intent.setAction("jp.co.velralio.advop.auth.PRESSED_AUTH_BUTTON");
		press_event_intent.putExtra("kind", 1);
		sendBroadcast(press_event_intent);
	}

	private void sendAuthenticateBootComp() {
		Intent boot_intent = new Intent();
		boot_intent.setAction("jp.co.velralio.advop.auth.AUTHENTICATE_BOOT_COMP");
		sendBroadcast(boot_intent);
	}

	private List<StateChangeListener> stateChangeListeners;

}
