package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.LoginUserInfoUtils;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.UiCustomizeControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthIccStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.ChangeExtLoginUserInfo;
import jp.co.velralio.advop.cats.resources.ParamSolPowerInfo;

public class AuthenticationService extends Service implements
		AbstractStateManager, AbstractAuthLogicClient,
		AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

	private AbstractLoginScreen mLoginScreen;
	private OneshotAuthManager oneshotAuthManager;
	private PanelStateManager mPanelStateManager;
	private AuthInfo mAuthInfo;
	private AbstractAuthLogicServer mAuthLogicServer;
	private String mHomeDispReason;
	private NormalAuthDisplaySender mNormalAuthDisplaySender;
	private UiCustomizeControllerIcCardStatusManager mControllerIcCardStatusManager;
	private boolean mIsPressLoginButton;
	private PriorityAppSetting mPriorityAppSetting;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
	private boolean mLuiDispState;
	private boolean mSpModeDispState;
	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;

	private LoginScreenControl mLoginScreenControl;

	private AuthScreenOverAppManager mLoginScreenOverAppManager;

	private boolean isAuthDeviceStatus;
	private AuthService.IccState iccState;

	// 遅延通知用のタスク
	private Runnable currentDelayedNotifyAuthScreenRestrictTask;
	private Handler mainThreadHandler;

	private EventNotifyState.AuthState mAuthState; // 現在のログイン状態
	private EventNotifyState.EqAuthState mEqState;
	private boolean mIsHomeDispReasonPushFuncKey; // Function Keyが押されたか
	private String home_disp_state;
	private boolean mIsDispStopInfo; // サービス中断情報表示状態
	private boolean mIsAuthScreenRestrict;
	private boolean mIsAuthScreenRestrictInitialized;

	private boolean mIsPanelWakeUp;
	private boolean mIsPriorityLogout;
	private boolean mIsInvisibleScreen; // 非表示画面の状態
	private boolean mIsLoginTriggerLui;
	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;

	/**
	 * 認証画面の制限状態をチェックし、変更があれば適用する。
	 * 
	 * @param delayNotification trueならば、遅延した通知を行う
	 */
	private void checkAndNotifyAuthScreenRestrictStatus(boolean delayNotification) {
		// On the first call the state is always sent at once, so the login screen starts from a
		// known value. After that, only changes are sent, or a pending delayed send is resolved.
		Log.d("Auth:Serv", "checkAndNotifyAuthScreenRestrictStatus delayNotification[" + delayNotification + "]");

		boolean next = checkAuthScreenRestrictStatus();
		if (!mIsAuthScreenRestrictInitialized) {
			// 初回のみ
			Log.d("Auth:Serv", "mIsAuthScreenRestrictInitialized == false");
			mLoginScreen.notifyAuthScreenRestrictState(next);
			mIsAuthScreenRestrict = next;
			mIsAuthScreenRestrictInitialized = true;
		} else {
			Log.d("Auth:Serv", "current[" + mIsAuthScreenRestrict + "] next[" + next + "] delayedTaskIsNotNull[" + (currentDelayedNotifyAuthScreenRestrictTask != null) + "]");
			// A pending task counts as a change even when next equals the stored value. This lets
			// an immediate request flush the task, or a lift of the restriction cancel it.
			if ((mIsAuthScreenRestrict != next) || (currentDelayedNotifyAuthScreenRestrictTask != null)) {
				if (next) {
					// 認証画面の制限状態に変更になる
					if (delayNotification) {
						// 遅延通知
						if (currentDelayedNotifyAuthScreenRestrictTask == null) {
							Log.d("Auth:Serv", "stack task");
							currentDelayedNotifyAuthScreenRestrictTask = new DelayedNotifyAuthScreenRestrictTask(next);
							// 実行までのスパンを 1000msec 空ける
							mainThreadHandler.postDelayed(currentDelayedNotifyAuthScreenRestrictTask, 1000);
						}
					} else {
						if (currentDelayedNotifyAuthScreenRestrictTask != null) {
							// 既に Runnable がリストに乗っかっているので
							// それが実行されてしまわないように
							// Runnable をリストから消しておく
							mainThreadHandler.removeCallbacks(currentDelayedNotifyAuthScreenRestrictTask);
							currentDelayedNotifyAuthScreenRestrictTask = null;
						}
						// 即時通知
						notifyAuthScreenRestrictState(next);
					}
				} else {
					// If a pending task is cancelled here, nothing is sent: the screen was never
					// told about the restriction, so there is nothing to undo.
					if (currentDelayedNotifyAuthScreenRestrictTask == null) {
						// タスクがない場合は即時通知
						notifyAuthScreenRestrictState(next);
					} else {
						Log.d("Auth:Serv", "remove task");
						// 待機中のタスクを取り消す
						mainThreadHandler.removeCallbacks(currentDelayedNotifyAuthScreenRestrictTask);
						currentDelayedNotifyAuthScreenRestrictTask = null;
					}
				}
			}
			// This records the target state, not what the screen has been told. While a delayed
			// task is pending, the two differ.
			mIsAuthScreenRestrict = next;
		}
	}

	// ログイン画面に制限状態を通知し、制限する場合は表示キャンセルを送信する
	private void notifyAuthScreenRestrictState(boolean next) {
		Log.d("Auth:Serv", "notifyAuthScreenRestrictState [" + next + "]");
		// The screen is told before the cancel broadcast goes out. Lifting the restriction sends
		// no broadcast.
		mLoginScreen.notifyAuthScreenRestrictState(next);
		if (next) {
			sendNotifyCancelDisplayLoginScreen();
		}
	}

	/**
	 * 現在のパラメータに基づき、認証画面の制限状態を判定する
	 * 
	 * @return 認証画面の制限状態
	 */
	private boolean checkAuthScreenRestrictStatus() {
		EventNotifyState.AuthState authState;
		// While a process is pending, the state the screen was last given is used instead of
		// mAuthState, so the decision matches what is on screen.
		if (isPendingProcessState()) {
			authState = mLoginScreen.getNotifiedState();
		} else {
			authState = mAuthState;
		}

		Log.i("Auth:Serv", "checkAuthScreenRestrictStatus" + " uA[" + nowUserAuthManagement() + "]"
				+ " aA[" + nowAdminAuthManagement() + "]" + " AS[" + authState + "]" + " DSI[" + mIsDispStopInfo + "]"
				+ " home[" + home_disp_state + "]" + " LDS[" + mLuiDispState + "]" + " IPFKE[" + mIsHomeDispReasonPushFuncKey + "]"
				+ " HDR[" + mHomeDispReason + "]" + " ABAS[" + mAuthBeforeAppStartupManager.isEnable() + "]"
				+ " IS[" + mIsInvisibleScreen + "]" + " PL[" + mIsPriorityLogout + "]" + " LTL[" + mIsLoginTriggerLui + "]"
				+ " IHKAD[" + mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed() + "]");

		// The default is restricted. Every empty branch below keeps the restriction on, and only
		// the listed cases clear it.
		boolean result = true;

		// Admin management is checked before user management. When admin management is on, the
		// user rules never apply. With neither on, the result stays restricted.
		if (nowAdminAuthManagement()) {
			if ((authState == EventNotifyState.AuthState.LOGIN) ||
					(authState == EventNotifyState.AuthState.LOGOUT_OPERATING) ||
					(authState == EventNotifyState.AuthState.LOGOUT_CANCEL)) {
				if (mIsDispStopInfo) { // admin有効でエラー画面の場合、制限ON
				} else { // admin有効でエラー画面ではない場合、制限OFF
					result = false;
				}
			}
		} else if (nowUserAuthManagement()) {
			if ((authState == EventNotifyState.AuthState.LOGOUT) ||
					(authState == EventNotifyState.AuthState.INITIAL_WAIT)) {
				if ("on".equals(home_disp_state)) {
					if (mIsHomeDispReasonPushFuncKey || "STATE_INFO_PRE_CLOSE".equals(mHomeDispReason)
							|| "LINK_START_ACTIVITY".equals(mHomeDispReason)) {
						// Function Keyやリンク起動などでホームが表示された場合は制限ON
					} else if (mIsDispStopInfo) {
						// サービス中断情報表示状態の場合は制限ON
					} else if (mAuthBeforeAppStartupManager.isEnable()
							&& !mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()
							&& !mIsPriorityLogout) {
						// アプリ起動前認証が有効で、要求中でもアプリ優先ログアウト中でもない場合は制限ON
					} else {
						result = false;
					}
				} else if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
					// ホームキーアプリ表示中は制限OFF
					result = false;
				}
			} else if (authState == EventNotifyState.AuthState.SP_LOGIN) {
			} else if (authState == EventNotifyState.AuthState.LOGOUT_OPERATING) {
				if (!mIsDispStopInfo && !mIsInvisibleScreen) {
					result = false;
				}
			} else if ((authState == EventNotifyState.AuthState.LOGIN_OPERATING) ||
					(authState == EventNotifyState.AuthState.LOGIN_CANCEL)) {
				if ("on".equals(home_disp_state)) {
					result = false;
				} else if (mIsDispStopInfo || mIsLoginTriggerLui || checkPanelStateAndIsShiftSleep(mPanelStateManager.getPanelState())) {
				} else {
					result = false;
				}
			} else if (!mIsDispStopInfo) {
				result = false;
			}
		} else { // 認証管理が有効でなければ制限ON
		}

		return result;
	}

	private void sendNotifyCancelDisplayLoginScreen() {
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN");
		this.sendBroadcast(intent);
		Log.d("Auth:Serv", "send NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN");
	}

	private void receiveRequestLoginUserInfo(Intent intent) {
		String packageName = intent.getStringExtra("packageName");
		Log.i("Auth:Serv", "onRcv[REQUEST_LOGIN_USER_INFO] pN[" + packageName + "]");

		LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
		loginUserInfoUtils.activeUser(packageName, getApplicationContext());
	}

	@Override
	public boolean isNowLogin() {
		boolean res = false;

		// LOGOUT_OPERATING and LOGOUT_CANCEL still count as logged in, because the user has not
		// left yet.
		if (equalsAuthState(EventNotifyState.AuthState.LOGIN) ||
			equalsAuthState(EventNotifyState.AuthState.SP_LOGIN) ||
			equalsAuthState(EventNotifyState.AuthState.LOGOUT_OPERATING) ||
			equalsAuthState(EventNotifyState.AuthState.LOGOUT_CANCEL)) {
			Log.d("Auth:Serv", "now login" + " mAuthState:" + mAuthState);
			res = true;
		}

		return res;
	}

	@Override
	public void requestLogout(AuthenticationServer.RequestLogoutType type, AuthenticationClient client) {
		Log.d("Auth:Serv", "Requested Logout by " + type);
		receiveReqLogout(type, client);
	}
	
	public void setPanelStateManager(PanelStateManager panelStateManage) {
		mPanelStateManager = panelStateManage;
	}

	private void receiveParamSolPowerInfo(ParamSolPowerInfo paramSolPowerInfo) {
		mPanelStateManager.notifyParamSolPowerInfo(paramSolPowerInfo);
	}

	private void receiveGetCtlExternalAuthLoginStatus(Bundle bundle) {
		Log.i("Auth:Serv", "onRcv[GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS] ES[" + mEqState + "]");
		// The result is written into the caller's bundle, and true only for EQ_LOGIN.
		bundle.putBoolean("login_status", (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN));
	}

	private void receiveAuthDeviceStatus(AuthDeviceStatus authDeviceStatus) {
		if (authDeviceStatus == null) {
			Log.i("Auth:Serv", "receiveAuthDeviceStatus : authDeviceStatus is null");
		} else {
			Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.AuthDeviceStatus] aDS[" + authDeviceStatus + "]");
			// This holds the previous value. The setter below always runs first, so the dependent
			// managers get the new value even when nothing visible changes.
			boolean postIsAuthDeviceStatus = isAuthDeviceStatus;
			setAuthDeviceStatus("1".equals(authDeviceStatus.getStatus()));
			if (postIsAuthDeviceStatus == isAuthDeviceStatus) {
				Log.i("Auth:Serv", "receiveAuthDeviceStatus : display is not change(isAuthDeviceStatus is not changed)");
			} else if ((mAuthInfo != null) && (mAuthInfo.getAuth_dev() == 1) && isAuthDeviceStatus && AuthService.IccState.PREPARE.equals(iccState)) {
				// ICカードの状態がPREPAREのままの場合は表示を変更しない
				Log.i("Auth:Serv", "receiveAuthDeviceStatus : display is not change(IccState is still PREPARE");
			} else {
				receiveChangedAuthDeviceStatus();
			}

		}
	}

	private void setAuthDeviceStatus(boolean isAuthDeviceStatus) {
		this.isAuthDeviceStatus = isAuthDeviceStatus;
		oneshotAuthManager.setAuthDeviceStatus(isAuthDeviceStatus);
		mLoginScreenControl.setAuthDeviceStatus(isAuthDeviceStatus);
		mLoginScreenOverAppManager.setDeviceStatus(isAuthDeviceStatus);
	}

	private void receiveChangedAuthDeviceStatus() {
		oneshotAuthManager.receiveChangedAuthDeviceStatus();
	}

	private void receiveIccStatus(AuthIccStatus iccStatus) {
		if (iccStatus == null) {
			Log.i("Auth:Serv", "receiveIccStatus : iccStatus is null");
			return;
		} else {
			int iccStateRaw = iccStatus.getStatus();
			AuthService.IccState state;
			try {
				// An unknown raw value returns early, so the stored ICC state keeps its last known
				// value.
				state = AuthService.IccState.convRaw2Enum(iccStateRaw);
			} catch (IllegalArgumentException e) {
				Log.i("Auth:Serv", "receiveIccStatus : iccStatus(" + iccStateRaw + ") is unknown");
				return;
			}
			Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.AuthIccStatus] iS[" + state + "](" + iccStateRaw + ")");
			// This relies on iccState already holding a value before the first status arrives.
			AuthService.IccState pastIccState = iccState;
			setIccStatus(state);

			if (pastIccState.equals(iccState)) {
				Log.d("Auth:Serv", "receiveIccStatus : display is not change(iccState is not changed)");
			} else if (!isAuthDeviceStatus) {
				Log.d("Auth:Serv", "receiveIccStatus : display is not change(isAuthDeviceStatus is false)");
			} else if ((mAuthInfo != null) && (mAuthInfo.getAuth_dev() == 1)) {
				receiveChangedAuthDeviceStatus();
			}
		}
	}

	private void setIccStatus(AuthService.IccState iccState) {
		this.iccState= iccState;
		oneshotAuthManager.setIccStatus(iccState);
		mLoginScreenControl.setIccStatus(iccState);
		mLoginScreenOverAppManager.setIccStatus(iccState);		
	}

	private void setLuiDispState(boolean luiDispState) {
		mLuiDispState = luiDispState;
		mLoginScreen.setLuiDispState(luiDispState);
		mNormalAuthDisplaySender.setLuiDispState(luiDispState);
		mControllerIcCardStatusManager.setLuiDispState(luiDispState);
	}

	@Override
	public boolean isNowLoginOperating() {
		Log.d("Auth:Serv", "isNowLoginOperating" + " isNowLoginRequesting[" + mAuthLogicServer.isNowLoginRequesting() + "]" + " state["
				+ getAuthState() + "]");
		// A login request still in flight counts as operating even before the state has moved to
		// LOGIN_OPERATING.
		return mAuthLogicServer.isNowLoginRequesting() || (getAuthState() == EventNotifyState.AuthState.LOGIN_OPERATING)
				|| (getAuthState() == EventNotifyState.AuthState.LOGIN_CANCEL);
	}

	private void setSpModeDispState(boolean spModeDispState) {
		mSpModeDispState = spModeDispState;
		mLoginScreen.setSpModeDispState(spModeDispState);
	}

	private void receiveReqGetBillingCode(Intent intent) {
		String packageName = intent.getStringExtra("packageName");
		Log.i("Auth:Serv", "onRcv[REQ_GET_BILLING_CODE] pN[" + packageName + "]");

		LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
		loginUserInfoUtils.activeBillingCode(packageName, getApplicationContext());
	}
	
	private void receiveChangeExtLoginUserInfo(ChangeExtLoginUserInfo changeExtLoginUserInfo) {
		String userid = changeExtLoginUserInfo.getUserid();
		int kind = changeExtLoginUserInfo.getKind();
		Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo] u[" + userid + "] k[" + kind + "]");
		// Only kind 0 triggers the billing-code broadcast. Other kinds are only logged.
		if (kind == 0) {
			Intent intent = new Intent("jp.co.velralio.advop.auth.NOTIFY_BILLING_CODE_CHANGED");
			this.sendBroadcast(intent);
		}
	}

	@Override
	public void receiveLoginCancelResult(EventLoginCancelResult result) {
	}

	@Override
	public void notifyWeeklyTimerCodeDisplayStateChanged(boolean isDisplayWeeklyTimerCode) {
	}

	@Override
	public void setUserCustomizedPriorityAppId(String userId, String userCustomizePriorityAppId) {
		Log.i("Auth:Serv", "setUserCustomizedPriorityAppId userId:" + userId + " userCustomizePriorityAppId:"
				+ userCustomizePriorityAppId);
		// An empty userId is ignored. An empty app id removes that user's entry instead of storing
		// an empty value.
		if (!TextUtils.isEmpty(userId)) {
			if (!TextUtils.isEmpty(userCustomizePriorityAppId)) {
				mUserCustomizedPriorityAppIdMap.put(userId, userCustomizePriorityAppId);
			} else {
				mUserCustomizedPriorityAppIdMap.remove(userId);
			}
		}
	}

	@Override
	public boolean isSpLogin() {
		return (mAuthState == EventNotifyState.AuthState.SP_LOGIN);
	}

	private void exitAuthBeforeAppStartup() {
		AuthBeforeAppStartupManager.putDebugLog("exitAuthBeforeAppStartup");
		// The manager is told the auth has ended before the restriction is rechecked, so the check
		// sees the request as finished.
		mAuthBeforeAppStartupManager.notifyAuthEnd();
		((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(false, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
		checkAndNotifyAuthScreenRestrictStatus(false);
		// This is cleared after the recheck. The check above therefore still sees a function-key
		// home display as restricting.
		mIsHomeDispReasonPushFuncKey = false;
	}

	@Override
	public void requestAuthBeforeAppStartup() {
		Log.d("Auth:Serv", "requestAuthBeforeAppStartup" + " mAuthState[" + mAuthState + "]");

		if (isAuthReady()) {
			// Any of these conditions ends the before-startup auth and reports that no auth screen
			// was shown.
			if (!canLoginDispState() || !mAuthBeforeAppStartupManager.isIntializeEnd()
					|| !isLogoutState()) {
				exitAuthBeforeAppStartup();
				mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(false);
			} else if ((mAuthState == EventNotifyState.AuthState.LOGIN_OPERATING) ||
					(mAuthState == EventNotifyState.AuthState.LOGIN_CANCEL)) {
				// This early return also skips the reset of mIsPanelWakeUp and mIsPriorityLogout
				// below, so both flags survive while a login is in progress.
				return;
			} else {
				((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(true, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
				updateAuthButton();
				checkAndNotifyAuthScreenRestrictStatus(false);
				mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(true);
			}
		}
		// These reset whether or not auth is ready, so each wake-up or priority logout affects at
		// most one request.
		mIsPanelWakeUp = false;
		mIsPriorityLogout = false;
	}

	@Override
	public void notifyEnableChanged(boolean enable) {
		checkAndNotifyAuthScreenRestrictStatus(false);
		updateAuthButton();

		// Enabling fetches the priority app. Disabling clears the custom UI and IC card states
		// kept for wake-up.
		if (enable) {
			mPriorityAppSetting.getPriorityApp(this);
		} else {
			mControllerIcCardStatusManager.resetCustomUiDisplayStateForWakeup();
			mControllerIcCardStatusManager.resetIcCardAcceptionStateForWakeUp();
		}
	}

	private void cancelForceDispScreen() {
		Log.d("Auth:Serv", "receiveCancelForceDispScreen");

		// A before-startup request takes precedence. The login-button path runs only when no such
		// request is active.
		if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
			exitAuthBeforeAppStartup();
		} else if (mIsPressLoginButton) {
			((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(false, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
			mIsPressLoginButton = false;
			checkAndNotifyAuthScreenRestrictStatus(false);
		}
	}

	/**
	 * The return value depends on the panel state. In sleep or shift-to-sleep, login is allowed
	 * when before-startup auth is off. When it is on, login is allowed only if auth is needed and
	 * home shows while the LCD is off.
	 */
	public boolean isLoginPowerModeState(PanelStateManager.PanelState panelState) {
		boolean result = false;
		Log.d("Auth:Serv", "isCanLoginPowerModeState:AuthBeforeAppStartupManager Enable["
				+ mAuthBeforeAppStartupManager.isEnable() + "]" + " needAuth[" + mPriorityAppSetting.getNeedAuth() + "]"
				+ " panelState[" + panelState + "]"
				+ " isShiftPanelSleep[" + mPanelStateManager.isShiftPanelSleep() + " mIsPanelWakeUp[" + mIsPanelWakeUp + "]");

		if (checkPanelStateAndIsShiftSleep(panelState)) {
			if (!mAuthBeforeAppStartupManager.isEnable()) {
				result = true;
			} else if (mAuthBeforeAppStartupManager.isEnable()  && mPriorityAppSetting.getNeedAuth()
					&& mControllerIcCardStatusManager.isDispHomeOnLcdOff()) {
				result = true;
			}
		} else if (mIsPanelWakeUp) {
			// The wake-up flag is consumed when it is read. Only the first check after a wake-up
			// returns true through this path.
			mIsPanelWakeUp = false;
			result = true;
		}
		return result;
	}

}
