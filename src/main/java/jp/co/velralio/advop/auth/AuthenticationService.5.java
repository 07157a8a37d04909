package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ConnectionStatusService;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PrefsImportMode;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.UiCustomizeControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventLoginRequest;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

/**
 * Android service that keeps the device's authentication state and handles login and logout
 * requests arriving as intents. It is the client of the auth logic server, the controller status
 * manager and the before-app-startup service, and it broadcasts results and state changes.
 */
public class AuthenticationService extends Service implements AbstractStateManager, AbstractAuthLogicClient, AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
	private AuthCerStateInfo mAuthCerStateInfo;
	private EventNotifyState.AuthState mAuthState;
	private boolean mLuiDispState;
	private String auth_state_user_name, auth_state_user_id;
	private int auth_state_limit_func_sys, auth_state_limit_func_sys_sp;
	private int auth_state_limit_func_copy, auth_state_limit_func_fax,
			auth_state_limit_func_printer, auth_state_limit_func_scan,
			auth_state_limit_func_docbox, auth_state_limit_func_browser,
			auth_state_limit_func_sdk1, auth_state_limit_func_sdk2,
			auth_state_limit_func_sdk3;
	private int ticket_info_exist;
	private double ticket_info_entryid;
	private String ticket_info_user_address;
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list;
	private int auth_state_limit_func_copy_color, auth_state_limit_func_printer_color;
	private boolean mIsInitializeFinished;
	private PrecedenceAuthEfficiency precedenceAuthEfficiency;
	private boolean mIsDirectLoginProcessing;
	private boolean mIsDirectSpState;
	private boolean mIsDirectOrAutoLogoutProcessing;
	private boolean mIsTimeOutOperate;
	private PanelStateManager mPanelStateManager;

	private boolean isLogoutOnUserTool;

	private EventNotifyState.EqAuthState mEqState;
	private int auth_setting_limit_func_sys;
	private int auth_setting_limit_func_sys_sp;
	private int mSpModeProtect;
	private List<SdkJInfo.Sdkj> mSdkJList;

	private BroadcastReceiver mReceiver;

	private Set<AbstractDynamicBroadcastReceiver> mDynamicReceiverList;

	private AbstractAuthLogicServer mAuthLogicServer;

	private Object mMutexObj;
	private boolean isPendingLoginResult;

	private List<AuthenticationClient> mAuthenticationClientList;
	private long serialNumberOfLogoutRelatedIntent;

	private AuthScreenOverAppManager mLoginScreenOverAppManager;

	private AuthScreenOverLegacyUiManager mAuthScreenOverLegacyUiManager;

	private OneshotAuthManager oneshotAuthManager;

	private CustomAuthSettingManager customAuthSettingManager;

	private SingleCatsClient mSingleCatsClient;

	private int mAppOfflineModeDetail; // ブラックアウト対応

	private boolean isInitSpModeInfo;

	private boolean mSpModeDispState;

	private ControllerStatusManager mControllerStatusManager;
	private UiCustomizeControllerIcCardStatusManager mControllerIcCardStatusManager;

	private ConnectionStatusService mConnectionStatusService;

	private String user_tool_disp_state;
	private String home_disp_state;

	private String mHomeDispReason;

	private boolean mIsReceiveSysparam, mIsReceiveSdkjInfo;

	private ConnectionStatusService.ConnectionStatusChangeListener mConnectionStatusChangeListener;

	private PrefsImportMode mPrefsImportMode;

	private boolean mIsDispStopInfo; // ブラックアウト対応

	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;
	LogoutLockAppNameManager mLogoutLockAppNameMan;
	private List<GetAuthUserInfoTask> mCurrentRunningGetAuthUserInfoTasks;
	private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener;
	private HomeKeyAppDisplayStateListener mHomeKeyAppDisplayStateListener;

	private void receiveStartLogin(Intent intent) {
		boolean screenRestrict = checkAuthScreenRestrictStatus();
		PanelStateManager.PanelState state = null;
		if (mPanelStateManager != null) {
			state = mPanelStateManager.getPanelState();
		}
		// A direct login is accepted only when all of these hold: no direct login is running,
		// admin or user auth management is on, and the state is LOGOUT. The screen must also be
		// unrestricted, or the panel in a login power mode, or the LUI shown with no stop info, SP
		// mode display off and an offline mode detail other than 1, 2, 3, 6 or 7.
		if (!mIsDirectLoginProcessing
				&& (true == nowAdminAuthManagement() || true == nowUserAuthManagement())
				&& equalsAuthState(EventNotifyState.AuthState.LOGOUT)
				&& (screenRestrict == false
				|| isLoginPowerModeState(state)
				|| (mLuiDispState && !mIsDispStopInfo // ブラックアウト対応
				&& mSpModeDispState == false
				&& mAppOfflineModeDetail != 1
				&& mAppOfflineModeDetail != 2
				&& mAppOfflineModeDetail != 3
				&& mAppOfflineModeDetail != 6
				&& mAppOfflineModeDetail != 7))) {
			Log.i("Auth:Serv", "REQUEST_LOGIN: iDL[" + mIsDirectLoginProcessing
					+ "] AA[" + nowAdminAuthManagement() + "] UA[" + nowUserAuthManagement()
					+ "] OMD[" + mAppOfflineModeDetail + "] AS[" + mAuthState + "] sR["
					+ screenRestrict + "] pS[" + state + "] LDS[" + mLuiDispState + "] DSI["
					+ mIsDispStopInfo + "] SM[" + mSpModeDispState + "]");
			// Set before requestLogin so the result callback is accepted, and so a second request
			// is refused until a result is sent.
			mIsDirectLoginProcessing = true;
			String userID = intent.getExtras().getString("user_id");
			String password = intent.getExtras().getString("password");
			String extensionInfo = intent.getExtras().getString("extensionInfo");
			Log.i("Auth:Serv", "receiveStartLogin : userID[" + userID + "]");

			// A missing user ID or password becomes an empty string; extensionInfo is passed on as
			// it is, null included.
			if (userID == null) {
				userID = "";
			}
			if (password == null) {
				password = "";
			}
			EventLoginRequest loginRequest = new EventLoginRequest().setUserID(userID)
					.setPassword(password).setExtensionInfo(extensionInfo);
			mAuthLogicServer.requestLogin(this, loginRequest);
		} else {
			Log.i("Auth:Serv", "REQUEST_LOGIN: iDL[" + mIsDirectLoginProcessing
					+ "] AA[" + nowAdminAuthManagement() + "] UA[" + nowUserAuthManagement()
					+ "] OMD[" + mAppOfflineModeDetail + "] AS[" + mAuthState + "] sR["
					+ screenRestrict + "] pS[" + state + "] LDS[" + mLuiDispState + "] DSI["
					+ mIsDispStopInfo + "] SM[" + mSpModeDispState + "]");
			// The NG result is broadcast only when a direct login is already in progress, and that
			// also clears mIsDirectLoginProcessing. Otherwise receiveLoginResult drops it.
			SoundGenerator.soundInvalidity();
			receiveLoginResult(new EventLoginResult().setResult(EventLoginResult.Result.NG));
		}
	}

	@Override
	public void receiveLoginResult(EventLoginResult loginResult) {
		Log.d("Auth:Serv", "receiveLoginResult:" + loginResult.getResult());

		// A result with no direct login pending is dropped, so each request gets at most one
		// LOGIN_RESULT.
		if (!mIsDirectLoginProcessing) {
			Log.i("Auth:Serv", "receiveLoginResult : mIsDirectLoginProcessing is false");
			return;
		}

		// Only OK maps to true; every other result is reported as a failure.
		sendDirectLoginResult(EventLoginResult.Result.OK.equals(loginResult.getResult()));
	}

	/**
	 * Handles certification-state updates. They are ignored once initialize() has finished and
	 * during the post-import process. Both checks come before mAuthCerStateInfo is stored, so an
	 * ignored update leaves the previous state in place.
	 */
	private void receiveLoginResult(AuthCerStateInfo cerState) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv", "receiveLoginResult initializeFinished[" + mIsInitializeFinished + "]");
			return;
		}

		Log.i("Auth:Serv", "cS[" + cerState.getCer_stat() + "] lfsys["
				+ cerState.getLimit_func_sys() + "] ck[" + cerState.getCer_kind() + "]"
				+ " ei[" + cerState.getEntry_id() + "]");

		if (mPrefsImportMode.isPostImportProcess()) {
			return;
		}

		mAuthCerStateInfo = cerState;
		// certification kind 1 is the external (EQ) authentication
		if (1 == cerState.getCer_kind().intValue()) {
			receiveLoginResultEq();
		} else {
			receiveLoginResultNormal();
		}
	}

	private void receiveLoginResultNormal() {
		// During INITIAL_WAIT a successful state is held in isPendingLoginResult instead of being
		// sent. A cer_stat other than 1 has no effect in either branch.
		if (!equalsAuthState(EventNotifyState.AuthState.INITIAL_WAIT)) {
			if (mAuthCerStateInfo.getCer_stat() == 1) {
				sendLoginResultForBanner();
				sendAuthCerStateInfo(AuthCerState.Reason.LOGIN);
			}
		} else {
			if (mAuthCerStateInfo.getCer_stat() == 1) {
				Log.i("Auth:Serv", "pendingResult");
				isPendingLoginResult = true;
			}
		}
	}

	private void receiveLoginResultEq() {
		Log.d("Auth:Serv", "receiveLoginResultEq : cerState" + mAuthCerStateInfo.getCer_stat());

		if (mAuthCerStateInfo.getCer_stat() == 1) {
			setEqState(EventNotifyState.EqAuthState.EQ_LOGIN);
			sendAuthCerStateInfo(AuthCerState.Reason.EXTERNAL_LOGIN);
		} else {
			setEqState(EventNotifyState.EqAuthState.EQ_LOGOUT);
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.EXTERNAL_LOGOUT);
		}
		// The extra logout button is enabled only while the external login is active.
		boolean enable = (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN) ? true : false;
		sendAuthExtraLogoutButton(enable);
	}

	private void setEqState(EventNotifyState.EqAuthState eqState) {
		Log.i("Auth:Serv", "setEqAuthState" + " setState[" + mEqState + "->" + eqState + "]");
		mEqState = eqState;
	}

	private void sendDirectLoginResult(boolean result) {
		Log.d("Auth:Serv", "sendDirectLoginResult:" + result);

		// Cleared before the broadcast, so a new login request can start as soon as the result is
		// out.
		mIsDirectLoginProcessing = false;
		Intent intentLoginResult = new Intent();
		intentLoginResult.setAction("jp.co.velralio.advop.auth.LOGIN_RESULT");
		intentLoginResult.putExtra("result", result);
		sendBroadcast(intentLoginResult);
	}

	private void sendDirectLogoutResult(boolean result) {
		mIsDirectOrAutoLogoutProcessing = false;

		Intent intentLogoutResult = new Intent();
		intentLogoutResult.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
		intentLogoutResult.putExtra("result", result);
		// The serial carried is the value before the increment, so consecutive logout results
		// carry consecutive numbers.
		intentLogoutResult.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT",
				serialNumberOfLogoutRelatedIntent);
		Log.d("Auth:Serv", "sendDirectLogoutResult:" + result + ", " +
				"serialNumberOfLogoutRelatedIntent[" + serialNumberOfLogoutRelatedIntent + "]");

		serialNumberOfLogoutRelatedIntent += 1;
		sendBroadcast(intentLogoutResult);
	}

	/**
	 * Sends the logged-in name to the banner unless an external (EQ) login is active.
	 * Administrator roles are shown by their role name instead of the user name.
	 */
	private void sendLoginResultForBanner() {
		Log.d("Auth:Serv", "sendLoginResultForBanner EqState[" + mEqState + "]");

		if (mEqState != EventNotifyState.EqAuthState.EQ_LOGIN) {
			if (mAuthCerStateInfo == null) {
				Log.d("Auth:Serv", "sendLoginResultForBanner authcerstate is null");
				return;
			}

			String user_name = "no name";
			// Each bit tested must be clear for that role to match. The first match wins in the
			// order 1, 8, 2, 4, 0x20, 0x40. For example, 0x7E selects the machine admin and 0x77
			// the network admin. With 0x7F the user name is used, or "no name" if there is none.
			if ((mAuthCerStateInfo.getLimit_func_sys() & 1) == 0x00) {
				user_name = getString(R.string.auth_msg_admin_machine);
			} else if ((mAuthCerStateInfo.getLimit_func_sys() & 8) == 0x00) {
				user_name = getString(R.string.auth_msg_admin_network);
			} else if ((mAuthCerStateInfo.getLimit_func_sys() & 2) == 0x00) {
				user_name = getString(R.string.auth_msg_admin_user);
			} else if ((mAuthCerStateInfo.getLimit_func_sys() & 4) == 0x00) {
				user_name = getString(R.string.auth_msg_admin_document);
			} else if ((mAuthCerStateInfo.getLimit_func_sys() & 0x20) == 0x00) {
				user_name = getString(R.string.auth_msg_supervisor);
			} else if ((mAuthCerStateInfo.getLimit_func_sys() & 0x40) == 0x00) {
				user_name = getString(R.string.auth_msg_service);
			} else if (mAuthCerStateInfo.getUsr_name() != null) {
				user_name = getAuthCerStateUserName();
			}

			// The user name is masked in the log; only the limit bits are written.
			Log.d("Auth:Serv",
					"sendLoginResultForBanner user_name=****limit_func="
							+ mAuthCerStateInfo.getLimit_func_sys());
			sendLoginToBanner(user_name);
		}
	}

	// charcodeによるユーザ名のエンコード対応
	String getAuthCerStateUserName() {
		String user_name = "no name";

		if (mAuthCerStateInfo != null && mAuthCerStateInfo.getUsr_name() != null) {
			try {
				int codeId = mAuthCerStateInfo.getChar_code();
				String charsetName =
						CharCodeType.convCharCodeToEnum(codeId).getCharsetName();

				List<AuthCerStateInfo.UserNameByte> userNameByteList =
						mAuthCerStateInfo.getUsr_name().getArray();
				byte[] userNameBytes = new byte[userNameByteList.size()];
				int i = 0;
				for (AuthCerStateInfo.UserNameByte userNameByte : userNameByteList) {
					userNameBytes[i] = userNameByte.getByte();
					i += 1;
				}
				user_name = CharCodeType.changeCharCode(userNameBytes, charsetName);
			} catch (UnsupportedEncodingException e) {
				Log.w("Auth:Serv", "getAuthCerStateUserName UnsupportedEncodingException");
			}
		}

		return user_name;
	}

	@Override
	public void initialize() {
		Log.d("Auth:Serv", "initialize");
		mLoginScreenOverAppManager.cancel();
		oneshotAuthManager.forceCancel();

		initState();
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE");
		sendBroadcast(intent);
		mIsInitializeFinished = true;
	}

	private void initState() {
		user_tool_disp_state = "off";
		auth_setting_limit_func_sys = 0;
		// Both SP limit fields start at 384; the other limit fields start at 0.
		auth_setting_limit_func_sys_sp = 384;
		auth_state_user_id = "";
		auth_state_user_name = "";
		auth_state_limit_func_sys = 0;
		auth_state_limit_func_sys_sp = 384;
		auth_state_limit_func_copy = 0;
		auth_state_limit_func_copy_color = 0;
		auth_state_limit_func_fax = 0;
		auth_state_limit_func_printer = 0;
		auth_state_limit_func_printer_color = 0;
		auth_state_limit_func_scan = 0;
		auth_state_limit_func_docbox = 0;
		auth_state_limit_func_browser = 0;
		auth_state_limit_func_sdk1 = 0;
		auth_state_limit_func_sdk2 = 0;
		auth_state_limit_func_sdk3 = 0;

		// The existing list instances are cleared rather than replaced, so anyone holding a
		// reference sees the reset.
		if (auth_state_sdkj_list == null) {
			auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
		} else {
			auth_state_sdkj_list.clear();
		}
		ticket_info_exist = 0;
		ticket_info_entryid = 0;
		ticket_info_user_address = "";
		home_disp_state = "off";
		mHomeDispReason = null;
		EventNotifyState notifyState =
				new EventNotifyState().setState(EventNotifyState.AuthState.INITIAL_WAIT);
		// Back in INITIAL_WAIT, direct logins are refused until the state becomes LOGOUT.
		setNextAuthState(notifyState);
		setEqState(EventNotifyState.EqAuthState.EQ_LOGOUT);
		mIsDirectLoginProcessing = false;
		mIsDirectOrAutoLogoutProcessing = false;
		mIsDirectSpState = false;
		// The receiver and mutex objects survive re-initialization, so existing references stay
		// valid.
		mReceiver = mReceiver == null ? new AuthEventReceiver() : mReceiver;

		setAuthInfo(null);
		this.mAuthCerStateInfo = null;
		mSpModeProtect = 0;
		isInitSpModeInfo = false;
		setIccStatus(AuthService.IccState.CONNECT);
		setAuthDeviceStatus(true);
		mIsTimeOutOperate = false;

		mMutexObj = mMutexObj == null ? new Object() : mMutexObj;
		if (mSdkJList == null) {
			mSdkJList = new ArrayList<SdkJInfo.Sdkj>();
		} else {
			mSdkJList.clear();
		}
		precedenceAuthEfficiency = null;
		// Not null-checked, so the client list must exist before initState runs.
		this.mAuthenticationClientList.clear();
		checkAndNotifyAuthScreenRestrictStatus(false);

		// リセットする
		mIsReceiveSysparam = false;
		mIsReceiveSdkjInfo = false;

		mLogoutLockAppNameMan.initLockAppName();

		// Running user-info tasks are not cancelled. They are flagged that a logout occurred; null
		// entries are skipped.
		if (isRunningGetAuthUserInfo()) {
			for (GetAuthUserInfoTask item : mCurrentRunningGetAuthUserInfoTasks) {
				if (item != null) {
					item.setLogoutOccurred();
				}
			}
		}
		isPendingLoginResult = false;

		isLogoutOnUserTool = false;
		mIsDispStopInfo = false; // ブラックアウト対応
		mSpModeDispState = false;
	}

	@Override
	public void onDestroy() {
		Log.i("Auth:Serv", "onDestroy");
		super.onDestroy();
		// Only mAuthLogicServer is null-checked below. Every other manager must have been created,
		// or teardown fails partway.
		for (AbstractDynamicBroadcastReceiver r : mDynamicReceiverList) {
			unregisterReceiver(r);
		}

		if (mAuthLogicServer != null) {
			mAuthLogicServer.shutdown(this);
		}
		mLoginScreenOverAppManager.unregisterReceiver();
		mAuthScreenOverLegacyUiManager.shutdown();
		oneshotAuthManager.unregisterReceiver();
		customAuthSettingManager.shutdown();

		mSingleCatsClient.shutdown();

		mControllerStatusManager.unregisterClient(this);
		mControllerIcCardStatusManager.shutdown();
		mConnectionStatusService
				.unregisterConnectionStatusChangeListener(mConnectionStatusChangeListener);

		// Drops this service as the startup client so no callback reaches it after destruction.
		mAuthBeforeAppStartupManager.setClient(null);

		mPanelStateManager.removePanelStateChangeListener(mPanelStateChangeListener);

		mCheetahAppDisplayStateManager.removeListener(mHomeKeyAppDisplayStateListener);

		mLogoutLockAppNameMan.unregistReceiver();
	}
}
