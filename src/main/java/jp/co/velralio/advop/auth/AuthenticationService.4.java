package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractFactory;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomKind;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ConnectionStatusManager;
import jp.co.velralio.advop.auth.common.ConnectionStatusService;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PrefsImportMode;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.SpLogoutManager;
import jp.co.velralio.advop.auth.common.StateChangeListener;
import jp.co.velralio.advop.auth.common.UiCustomizeControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.acl.AclUserInfoManager;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.Sysparam;

/**
 * Android service that holds the authentication state and serves as its own state manager, logic
 * client and server. onCreate requires the factory to return a login screen that is an
 * SdkAuthCustomUI and a logic server that is a CCSAuthManager, or the casts there throw.
 */
public class AuthenticationService extends Service
		implements
			AbstractStateManager,
			AbstractAuthLogicClient,
			AuthenticationServer,
			ControllerStatusClient,
			AuthBeforeAppStartupClient {

	/*--------------------------------------------------------------------------------------------*/

	private static final String LOGOUT = "LOGOUT";

	private EventNotifyState.AuthState mAuthState;

	private EventNotifyState.EqAuthState mEqState;

	private AuthInfo mAuthInfo;

	private AuthCerStateInfo mAuthCerStateInfo;

	/** パネル状態管理 */
	private PanelStateManager mPanelStateManager;

	/** ダイレクトモード/自動ログアウトによるログアウト処理中 */
	private boolean mIsDirectOrAutoLogoutProcessing;

	/** SPモード */
	private boolean mIsDirectSpState;

	/** SPログアウト時に設定する認証機能制限値 */
	private int auth_state_limit_func_sys_sp;
	/**
	 * Compared only against "off"; any other value, including null, keeps the weekly timer code
	 * check from rejecting.
	 */
	private String user_tool_disp_state;

	/**
	 * 全ジョブ停止画面を表示している場合はtrue
	 */
	private boolean mIsDispStopInfo;

	/** ログアウト結果の通知先クライアント */
	private List<AuthenticationClient> mAuthenticationClientList;

	/** reciever一覧(onCreate内で初期化される)*/
	private BroadcastReceiver mReceiver;
	private Set<AbstractDynamicBroadcastReceiver> mDynamicReceiverList;
	private Set<BroadcastReceiver> mStaticReceiverList;

	/** ダイナミックレシーバ動作中 */
	private boolean mIsEnableDynamicReceiver;

	/** 画面サーバ */
	private AbstractLoginScreen mLoginScreen;

	/** アプリ上での認証動作制御 */
	private AbstractAuthLogicServer mAuthLogicServer;

	/** パッケージ名 */
	private String mAppName;

	private PrecedenceAuthEfficiency precedenceAuthEfficiency;

	/** ログイン・ログアウト画面制御 */
	private LoginScreenControl mLoginScreenControl;

	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;

	/** ログイン画面をLegacyUIに重ねて表示する為のマネージャ */
	private AuthScreenOverLegacyUiManager mAuthScreenOverLegacyUiManager;

	/** ログイン画面をSdkAppに重ねて表示する為のマネージャ */
	private AuthScreenOverAppManager mLoginScreenOverAppManager;

	/** 機能別認証ワンショットマネージャー */
	private OneshotAuthManager oneshotAuthManager;

	/**
	 * 機能別認証設定マネージャー
	 */
	private AuthSettingManager authSettingManager;

	/** 機能別認証カスタム設定マネージャー */
	private CustomAuthSettingManager customAuthSettingManager;

	/** 単一SD認証機能TO CATSクライアント */
	private SingleCatsClient mSingleCatsClient;

	/** 単一SD認証機能TO CATS表示処理クライアント */
	private NormalAuthDisplaySender mNormalAuthDisplaySender;

	/** IC CARD ステータス通知用インタフェース */
	private UiCustomizeControllerIcCardStatusManager mControllerIcCardStatusManager;

	/** コントローラ状態管理 */
	private ControllerStatusManager mControllerStatusManager;

	/** コントローラ接続状態 */
	private ConnectionStatusService mConnectionStatusService;
	private ConnectionStatusService.ConnectionStatusChangeListener mConnectionStatusChangeListener;

	/** [ログイン]押下直後状態 */
	private boolean mIsPressLoginButton;

	/** 前面アプリ */
	private PriorityAppSetting mPriorityAppSetting;

	private SpLogoutManager mSpLogoutManager;

	private PrefsImportMode mPrefsImportMode;

	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;

	/** ログアウトロックアプリ名マネージャ */
	LogoutLockAppNameManager mLogoutLockAppNameMan;

	/** SD認証動作状態監視 */
	private List<StateChangeListener> stateChangeListeners;

	/** Regist Panel State Change Listener */
	private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener;

	private HomeKeyAppDisplayStateListener mHomeKeyAppDisplayStateListener;

	/** ACL */
	private AplAclManager mAplAclManager;

	private AclUserInfoManager.EnableGetUserAclDataListener mEnableGetUserAclDataListener;

	/**
	 * ConnectionStatusChangeListener
	 */
	private class ConnectionStatusChangeListenerImpl
	implements ConnectionStatusService.ConnectionStatusChangeListener {
		@Override
		public void notifyConnectableChanged(boolean connectable) {
			Log.d("Auth:Serv", "notifyConnectionStatusChanged [" + connectable + "]");

			// Only a lost connection clears these flags; becoming connectable again leaves them as
			// they are.
			if (!connectable) {
				isPendingLoginResult = false;
				mIsReceiveSysparam = false;
				mIsReceiveSdkjInfo = false;

			}
		}
	}

	/*--------------------------------------------------------------------------------------------*/


	@Override
	public void onCreate() {
		Log.i("Auth:Serv", "onCreate");
		super.onCreate();

		mAppName = getPackageName();
		mSingleCatsClient = new SingleCatsClient();
		mNormalAuthDisplaySender = new NormalAuthDisplaySender(mSingleCatsClient);

		// カスタムUI判定/インスタンス作成
		AuthCustomData data = AuthCustomInfo.getInstance().getAuthCustomData();
		if (!(data.getKindList().contains(AuthCustomKind.LOGIN_UI))) {
			// 標準UI動作する場合はこのサービスは終了する.
			stopSelf();
		}
		AbstractFactory factory = AbstractFactory.craeteFactory(this, data);

		// 各種クラス作成
		mStaticReceiverList = factory.getStaticReceiver();
		mDynamicReceiverList = factory.getDynamicReceiver();
		mLoginScreen = factory.getLoginScreen();
		mAuthLogicServer = factory.getAuthLogicServer();

		mLoginScreen.setPanelStateManager(mPanelStateManager);

		mPanelStateManager.addPanelStateChangeListener(mPanelStateChangeListener);

		// ログイン/ログアウト画面制御クラスの登録
		mLoginScreenControl = new LoginScreenControl();
		mLoginScreenControl.setInitialize(this, mSingleCatsClient);

		// ログイン/ログアウト画面をSdkAppに重ねて表示するマネージャクラスの登録
		mLoginScreenOverAppManager = new AuthScreenOverAppManager(this, this, mAuthLogicServer,
				mLoginScreenControl, (SdkAuthCustomUI)mLoginScreen);
		mLoginScreenOverAppManager.registerReceiver();

		// 単一SD認証機能TO CATSクライアントクラスの登録
		mLoginScreenControl.setNormalAuthDisplaySender(mNormalAuthDisplaySender);

		// ログイン/ログアウト画面をLegacyUIに重ねて表示するマネージャクラスの登録
		mAuthScreenOverLegacyUiManager = new AuthScreenOverLegacyUiManager(
				this,mLoginScreenControl, mSingleCatsClient);
		mAuthScreenOverLegacyUiManager.init();

		// 機能別認証ワンショットマネージャーの登録
		oneshotAuthManager = new OneshotAuthManager(
				this, mLoginScreenControl, mSingleCatsClient, (SdkAuthCustomUI)mLoginScreen);
		oneshotAuthManager.registerReceiver();

		// 機能別認証設定マネージャー登録
		authSettingManager = AuthSettingManager.getInstance(this);

		// 機能別認証カスタム設定マネージャー登録
		customAuthSettingManager = new CustomAuthSettingManager(this, authSettingManager);

		// コントローラIC CARD ステータス通知紐づけ
		mControllerIcCardStatusManager = new UiCustomizeControllerIcCardStatusManager(
				this,mPanelStateManager,(CCSAuthManager)mAuthLogicServer,mSingleCatsClient);
		// 各マネージャにコントローラIC CARD ステータス管理を登録
		mLoginScreenControl.setControllerIcCardStateManager(mControllerIcCardStatusManager);
		oneshotAuthManager.setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		mPanelStateManager.setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		((SdkAuthCustomUI) mLoginScreen).setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		// The initial ICC and auth device status is set only after the status manager has been
		// handed to every consumer above.
		setIccStatus(AuthService.IccState.CONNECT);
		setAuthDeviceStatus(true);

		// ホームキーアプリ表示状態の監視登録
		mCheetahAppDisplayStateManager = CheetahAppDisplayStateManager.getInstance(this);
		mCheetahAppDisplayStateManager.addListener(mHomeKeyAppDisplayStateListener);
		mCheetahAppDisplayStateManager.requestHomeKeyAppSetting();

		mAuthBeforeAppStartupManager = AuthBeforeAppStartupManager.getInstance(this);
		mAuthBeforeAppStartupManager.setClient(this);

		// ダイナミックレシーバーリストにイベントレシーバーを追加
		AuthEventReceiver authEventReceiver = new AuthEventReceiver();
		// Added before the registration loop below so the event receiver is registered together
		// with the factory's receivers.
		mDynamicReceiverList.add(authEventReceiver);

		mReceiver = authEventReceiver;

		// The listener list exists, empty, before the first state change below.
		stateChangeListeners = new ArrayList<StateChangeListener>();

		// 認証状態を初期待ち状態に設定
		EventNotifyState next = new EventNotifyState().setState(EventNotifyState.AuthState.INITIAL_WAIT);
		setNextAuthState(next);

		// ダイナミックレシーバの登録
		for (AbstractDynamicBroadcastReceiver receiver : mDynamicReceiverList) {
			// Only senders holding the receiver's permission reach it, and the null scheduler runs
			// onReceive on the main thread.
			registerReceiver(receiver, receiver.createFilter(), receiver.getReceivePermission(), null);
		}

		// コントローラステータス管理の取得/登録
		mControllerStatusManager = ControllerStatusManager.getInstance(getApplicationContext());
		mControllerStatusManager.registerClient(this);

		/* Get service's CUSTOM_AUTHENTICATION_X, when started */
		AuthCustomInfo.getInstance().startCustomAuthKindAsk(this);

		// 前面アプリ設定の初期化
		mPriorityAppSetting = PriorityAppSetting.getInstance();
		mPriorityAppSetting.init(this);
		mPriorityAppSetting.setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		mPriorityAppSetting.setAuthBeforeAppStartupManager(mAuthBeforeAppStartupManager);

		// 表示情報の通知要求
		Intent intent = new Intent("com.android.launcher.action.GET_DISP_INFO");
		sendBroadcast(intent);

		//MonitorServiceに認証Serviceの起動通知送信
		sendAuthenticateBootComp();

		//監視サービスにSPモード情報の変更を通知
		sendSpModeInfoChanged();

		precedenceAuthEfficiency = null;

		mConnectionStatusService = ConnectionStatusManager.getInstance();
		mConnectionStatusChangeListener = new ConnectionStatusChangeListenerImpl();
		mConnectionStatusService.registerConnectionStatusChangeListener(mConnectionStatusChangeListener);

		mSpLogoutManager = SpLogoutManager.getInstance(this);
        mSpLogoutManager.setAuthenticationServer(this);
        mPrefsImportMode = PrefsImportMode.getInstance(this);
        mPrefsImportMode.readPostImportProcess();

        mLogoutLockAppNameMan = LogoutLockAppNameManager.getInstance(this);
        ((SdkAuthCustomUI) mLoginScreen).setLogoutLockAcAppManager(mLogoutLockAppNameMan);

		mAplAclManager = AplAclManager.getInstance(this);
		mAplAclManager.setAuthenticationServer(this);
		mAplAclManager.addListener(mEnableGetUserAclDataListener);
	}



	/**
	 * Called only from onStart, hence the onStart prefix in the message.
	 */
	private void showAction(String action) {
		Log.i("Auth:Serv", "onStart : actionName[" + action + "], mAuthState[" + getAuthState() + "]");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("Auth:Serv", "onStart");
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			// The extra may be absent (null) or of another type, and a wrong type makes the casts
			// below throw ClassCastException.
			Serializable obj = intent.getSerializableExtra("RESOURCE_OBJECT");

			// スタティックレシーバへ受信インテントを配信する
			for (BroadcastReceiver receiver : mStaticReceiverList) {
				// Static receivers get every non-null intent, each time one arrives.
				receiver.onReceive(this, intent);
			}
			// Resource dispatch runs once, for the first intent only. The flag is set before
			// dispatch and nothing here resets it, so later intents reach only the static
			// receivers.
			if (!mIsEnableDynamicReceiver) {
				mIsEnableDynamicReceiver = true;
				// The routine start action is not logged here; any other action is.
				if (!"jp.co.velralio.cheetah.action.RUN_SERVICE_AUTH".equals(action)) {
					Log.i("Auth:Serv", "onStart:action[" + action + "]");
				}

				if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo".equals(action)) {
					showAction(action);
					receiveAuthInfo((AuthInfo) obj);
				} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo".equals(action)) {
					showAction(action);
					receiveLoginResult((AuthCerStateInfo) obj);
				} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam".equals(action)) {
					showAction(action);
					receiveSysparam((Sysparam) obj);
				}
			}
		}
	}



	/**
	 * コントローラからのログインボタン押下による通知を受けて動作します。
	 */
	private void receiveAuthButtonPressLogin() {
		Log.i("Auth:Serv", "onRcv[DISPLAY_LOGIN ]"
				+ " AS[" + mAuthState + "]"
				+ " wTCD[" + mControllerStatusManager.isWeeklyTimerCodeDisplay() + "]"
				+ " uTDS[" + user_tool_disp_state + "]");

		// ログイン画面を表示できない状態の場合、無効音を鳴らして終了
		if(mAuthInfo != null && !canLoginDispState()) {
			SoundGenerator.soundInvalidity();

		} else if(mControllerStatusManager.isWeeklyTimerCodeDisplay() && "off".equals(user_tool_disp_state)) {
			// 週間タイマコード表示中で、ユーザーツール非表示の場合は無効音
			SoundGenerator.soundInvalidity();

		// 各状態ごとの個別制御を行う
		} else {
			// Only LOGOUT starts a login. Every other known state drops the press without the
			// invalid sound.
			switch (mAuthState) {
			case INITIAL_WAIT:			// 初期化状態による無応答
			case LOGIN_OPERATING:		// ログイン操作中
			case LOGIN_CANCEL:			// ログインキャンセル
			case SP_LOGIN:
			case LOGIN:					// 既にログイン状態無応答
			case LOGOUT_OPERATING:		// ログアウト操作中
			case LOGOUT_CANCEL:			// ログアウトキャンセル無応答
				Log.w("Auth:Serv", "Event Ignore");
				break;
			// ログイン押下によるログイン操作開始
			case LOGOUT:
				// logoutConfirm is attached only for "logout", so true here does not reach the
				// intent.
				sendAuthBottonPressEvent("login", true);
				break;
			default:
				Log.e("Auth:Serv", "unknown state");
				break;
			}
		}
	}

	/**
	 * コントローラからのログアウトボタン押下による通知を受けて動作します。<br>
	 */
	private void receiveAuthButtonPressLogout() {
		Log.i("Auth:Serv", "onRcv[DISPLAY_LOGOUT ]"
				+ " AS[" + mAuthState + "]"
				+ " wTCD[" + mControllerStatusManager.isWeeklyTimerCodeDisplay() + "]"
				+ " uTDS[" + user_tool_disp_state + "]");
		// 週間タイマコード表示中で、ユーザーツール非表示の場合は無効音
		if(mControllerStatusManager.isWeeklyTimerCodeDisplay() && "off".equals(user_tool_disp_state)) {
			SoundGenerator.soundInvalidity();
		}else {
			requestLogout(RequestLogoutType.LOGOUT_BUTTON, null);
		}
	}


	/**
	 * ログイン/ログアウト操作（ボタン押下）を通知します。<br>
	 *
	 * @param buttonType ：ボタン種別
	 * @param logoutConfirm ：ログアウト時のみログアウト確認要否
	 */
	private void sendAuthBottonPressEvent(String buttonType, boolean logoutConfirm) {
		Log.i("Auth:Serv", "sendAuthBottonPressEvent"
				+ " : buttonType[" + buttonType + "]"
				+ ", logoutConfirm[" + logoutConfirm + "]");
		Intent intent = new Intent("jp.co.velralio.advop.auth.AUTH_BUTTON_PRESS_EVENT");
		intent.putExtra("buttonType", buttonType);
		// The confirmation extra is added only for logout presses.
		if ("logout".equals(buttonType)) {
			intent.putExtra("logoutConfirm", logoutConfirm);
		}
		sendBroadcast(intent);
		// The flag is set and the screen forced only for a login press, with before-app-startup
		// enabled and not yet requested.
		if(mAuthBeforeAppStartupManager.isEnable() && !mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() && "login".equals(buttonType)) {
			mIsPressLoginButton = true;
			((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(true, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
		}
	}


	public boolean canLogout() {
		Log.d("Auth:Serv", "canLogout");
		boolean canLogout = true;

		// If bit 0x40 of limit_func_sys is clear, logout is blocked unless in SP_LOGIN. For
		// example 0x41 passes this check and 0x01 fails it. With no AuthCerStateInfo yet the check
		// is skipped.
		if ((mAuthCerStateInfo != null) &&
				((mAuthCerStateInfo.getLimit_func_sys() & 0x40) == 0) &&
						!(equalsAuthState(EventNotifyState.AuthState.SP_LOGIN))) {
			Log.d("Auth:Serv", "Cant Logout (now gw service login) authcerstate["
					+ mAuthCerStateInfo.getLimit_func_sys() + "]");
			canLogout = false;
		}

		// Independent of the check above, the all-job-stop screen blocks logout in every state.
		if (mIsDispStopInfo) {
			Log.d("Auth:Serv", "Cant logout (display all job stop screen)");
			canLogout = false;
		}

		return canLogout;
	}

	private void receiveReqLogout(RequestLogoutType type, AuthenticationClient authClient) {

		boolean canLogout = canLogout();

		if (!canLogout) {
			// ログアウト不可状態の場合
			switch (type) {
			// Only button and direct-mode requests get the invalid sound; other types are refused
			// silently.
			case LOGOUT_BUTTON:
			case DIRECT_MODE:
				SoundGenerator.soundInvalidity();
				break;
			default:
				// 無視
				break;
			}
			if (authClient != null) {
				authClient.notifyLogoutResult(false);
			}
		}
		else {
			// ログアウト可能状態の場合
			if (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN) {
				// Sent whenever logout is allowed and EQ is logged in, before the state dispatch
				// below and whatever the state.
				sendPressedAuthButton();
			}

			switch (mAuthState) {
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN_OPERATING:
			case LOGIN_CANCEL:
			case LOGOUT_OPERATING:
			case LOGOUT_CANCEL:
				receiveReqLogoutInCantLogout(type, authClient);
				break;
			case SP_LOGIN:
				receiveReqLogoutInSpLogin(type, authClient);
				break;
			case LOGIN:
				receiveReqLogoutInCanLogout(type, authClient);
				break;
			// In this branch a waiting client is never notified.
			default:
				Log.e("Auth:Serv", "unknown state");
				break;
			}
		}
	}

	/**
	 * ログアウト時の動作(ログアウト可能状態)
	 * @param type タイプ
	 * @param authClient クライアント
	 */
	private void receiveReqLogoutInCanLogout(RequestLogoutType type,
			AuthenticationClient authClient) {
		Log.d("Auth:Serv", "receiveReqLogoutInCanLogout");
		switch (type) {
		case LOGOUT_BUTTON:
			// Confirmation is requested when AuthInfo is absent or its logout display value is 0.
			sendAuthBottonPressEvent("logout", (mAuthInfo == null || mAuthInfo.getLogout_disp() == 0));
			break;
		// DIRECT_MODE and LCD_OFF fall through to the AUTO_LOGOUT path.
		case DIRECT_MODE:
		case LCD_OFF:
			// LCD画面OFF
		case AUTO_LOGOUT:
			// Set before the request, so a result delivered during the call already sees it.
			mIsDirectOrAutoLogoutProcessing = true;
			requestLogout();
			break;
		default:
			// 無視
			break;
		}
		// The client is queued for a later result rather than answered now, whatever the request
		// type.
		if (authClient != null) {
			mAuthenticationClientList.add(authClient);
		}
	}

	/**
	 * ログアウト時の動作(SPログイン状態)
	 * @param type タイプ
	 * @param authClient クライアント
	 */
	private void receiveReqLogoutInSpLogin(RequestLogoutType type, AuthenticationClient authClient) {
		Log.d("Auth:Serv", "receiveReqLogoutInSpLogin");

		// If SP logout is disabled, the request is refused with the invalid sound and a false
		// result.
		if (!mSpLogoutManager.isSpLogoutEnable()) {
			// ログアウト不可
			SoundGenerator.soundInvalidity();
			if (authClient != null) {
				authClient.notifyLogoutResult(false);
			}

		} else {
			// AuthState:SP_LOGIN -> AuthState:LOGOUT
			EventNotifyState next = new EventNotifyState().setState(EventNotifyState.AuthState.LOGOUT);

			// The state becomes LOGOUT first, before the banner, home, login-button and key-reject
			// notices below.
			setNextAuthState(next);

			mIsDirectSpState = false;
			sendLogoutToBanner();
			// ホーム画面表示
			dispHome();
			// This value is assigned only on SP logout.
			auth_state_limit_func_sys_sp = 384;
			// ログインボタン表示
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
			sendEnableKeyReject(false);
			if (authClient != null) {
				// Unlike the LOGIN path, the client gets its result at once here.
				authClient.notifyLogoutResult(true);
			}
		}
	}

	/**
	 * キーリジェクトの有効/無効を通知します。
	 * @param keyRejectEnabled キーリジェクト有効ならtrue
	 */
	private void sendEnableKeyReject(boolean keyRejectEnabled) {
		DebugLogger.outputDebugLog("sendEnableKeyReject keyRejectEnabled[" + keyRejectEnabled + "]");
		Intent key_reject_intent = new Intent("jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT");
		key_reject_intent.putExtra("enabled", keyRejectEnabled);
		sendBroadcast(key_reject_intent);
	}

	/**
	 * ログアウト時の動作(ログアウト不可時)
	 * @param type タイプ
	 * @param authClient クライアント
	 */
	private void receiveReqLogoutInCantLogout(RequestLogoutType type,
			AuthenticationClient authClient) {
		Log.d("Auth:Serv", "receiveReqLogoutInCantLogout");

		// The request is refused without the invalid sound, and a null client is simply skipped.
		if (authClient != null) {
			// 受理しない
			authClient.notifyLogoutResult(false);
		}
	}

	/**
	 * 認証ロジックサーバにログアウトを要求します。
	 */
	private void requestLogout() {
		// This service passes itself as the logic client that receives the outcome.
		mAuthLogicServer.requestLogout(this);
	}

}
