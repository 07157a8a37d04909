package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ConnectionStatusManager;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PrefsImportMode;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.SpLogoutManager;
import jp.co.velralio.advop.auth.common.acl.AclUserInfoManager;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

public class AuthService extends Service implements AuthenticationServer,
		ControllerStatusClient,AuthBeforeAppStartupClient
{

	private final Context context = this;

	private final Handler handler = new Handler();

	private String appName; //自アプリパッケージ名

	private Object MutexObj;

	/**
	 * Static, so holds "on"/"off" across service instances. It starts as "off".
	 */
	private static String user_tool_disp_state = "off";

	private static String home_disp_state = null;

	private int loginState;

	private PriorityAppSetting priorityAppSetting = null;

	private LoginScreenControl loginScreen;

	private AuthInfo authInfo;

	private boolean isTimeOutOperate;

	private boolean mIsColorModeAuthRequested = false;

	private final String SP_MODE_INFO_CHANGED = "jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED";
	private final String GET_SP_MODE_INFO = "jp.co.velralio.advop.auth.GET_SP_MODE_INFO";
	private final String CHANGE_SP_MODE_ACTION = "jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION";
	private final String KEYCODE_SET_SERVICE = "keycode_set_service";
	private final String KEYCODE_SET_DESIGNER = "keycode_set_designer";
	private final String SP_KIND = "kind";
	private final String SERVICE_MODE_PROTECT = "service_mode_protect";
	private final String INIT_KEYCODE = "init";
	private final int SP_KIND_SERVICE = 0;
	private final int SP_KIND_DESIGNER = 1;
	private final byte[] keycode_set_sp_common = new byte[]{1, 9, 2, 2, 9, 6};
	private final byte[] keycode_set_service_header = new byte[]{12};
	private final byte[] keycode_set_service_footer = new byte[]{11, 11, 33};
	private final byte[] keycode_set_designer_header = new byte[]{12, 0, 11};
	private final byte[] keycode_set_designer_footer = new byte[]{33};

	private boolean mIsHomeDispReasonPushFuncKey = false;

	private boolean logicCustomizeInitialized = false;

	private Runnable currentHideAuthScreenTask = null;

	private Runnable currentHideLogoutWaitScreenTask = null;

	private Runnable homeKeyDeleteLoginWaitScreenTask = null;

	private int mPanelStateResult = -1;

	private boolean mIsLauncherShownUnderPanelLcdOff = false;

	private CustomAuthSettingManager mCustomAuthSettingManager = null;

	private ControllerStatusManager mControllerStatusManager = null;

	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager = null;

	// 制限機能名とビット値の対応
	private HashMap<String, Integer> mLimitList = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			put("machine_admin", 1);
			put("user_admin", 2);
			put("doc_admin", 4);
			put("network_admin", 8);
			put("certificate_user", 16);
			put("super_visor", 32);
			put("service", 64);
			put("cheetah_service", 128);
			put("cheetah_designer", 256);
		}
	};

	private EventNotifyState.EqAuthState mEqState = EventNotifyState.EqAuthState.EQ_LOGOUT;

	private boolean isInitialCalledReceiveLoginResultEq = true;

	private boolean isDirectLoginProcessing = false;

	private boolean isDirectOrAutoLogoutProcessing = false;

	private boolean isDirectSpState = false;

	private boolean isDispStopInfo = false;

	private boolean mIsEnableDynamicReceiver = false;

	private List<AuthenticationClient> mAuthenticationClientList = new ArrayList<>();

	private List<SdkJInfo.Sdkj> sdkJList = new ArrayList<>();

	private OneshotAuthManager oneshotAuthManager = null;

	private AuthScreenOverLegacyUiManager authScreenOverLegacyUiManager = null;

	private AuthSettingManager authSettingManager = null;

	private ControllerIcCardStatusManager mControllerIcCardStatusManager = null;

	private PrefsImportMode mPrefsImportMode = null;

	private boolean mLuiDispState = false;

	private AuthCerStateInfo authCerStateInfoNormal = null;

	private AuthCerStateInfo authCerStateInfoEq = null;

	private long serialNumberOfLogoutRelatedIntent = 1L;

	private SingleCatsClient mSingleCatsClient = null;

	private String mHomeDispReason = null;

	private Intent mAuthSettingIntent = null;

	private Intent mAuthStateIntent = null;

	private SpLogoutManager mSpLogoutManager = null;

	private boolean mIsReceiveSysparam = false;

	private boolean mIsReceiveSdkjInfo = false;

	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager = null;

	private boolean isLogoutOnUserTool = false;

	LogoutLockAppNameManager mLogoutLockAppNameMan = null;

	private boolean mIsActionHomeReceived = false;

	private boolean mIsInitializeFinished = false;

	private boolean mIsUnitBoot = false;

	private SendCerStateTask mSendCerStateTask = null;

	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap = new ConcurrentHashMap<>();

	private boolean mIsLogoutModeForIllegalLogin = false;

	private final Runnable condBreakTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("Auth:Serv_", "RUN start");
			// MutexObj is created in onCreate, so this task must not run before onCreate.
			// Synchronizing on a null field throws NullPointerException.
			synchronized(MutexObj)
			{
				if(isTimeOutOperate)
				{
					if(mLogoutLockAppNameMan.isLogoutLock())
					{
						Log.i("Auth:Serv_", "CerCondBreakAsk NG isLockedLogout");
						// A logout lock refuses the break request ("0"). Otherwise it is accepted
						// ("1").
						answerCerCondBreak("0");
					}
					else
					{
						Log.i("Auth:Serv_", "condBreakTimeout:run: answerCerCondBreak ok");

						answerCerCondBreak("1");
					}
				}
				// Cleared on every run, so a repeated run answers nothing until isTimeOutOperate
				// is set again.
				isTimeOutOperate = false;
			}
			Log.d("Auth:Serv_", "RUN end");
		}
	};
	private boolean isLogicCustomizeInitializeFinished = false;

	private boolean mIsNowLoginOperating = false;

	private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener =
			new PanelStateManager.PanelStateChangeListener() {
		@Override
		public void notifyPanelStateChanged(PanelStateManager.PanelState panelState) {
			DebugLogger.outputDebugLog("Auth:Serv_", "notifyPanelStateChanged state[" + panelState + "]");
			// Sleep disables login and resets the network-disconnect flag. LCD_OFF or LCD_ON
			// re-enables login only while that flag is false.
			if(panelState == PanelStateManager.PanelState.SLEEP) {
				mIsLoginAvailable = false;
				initialDisplay();
				updateAuthButton();
				mIsNotifiedNetworkDisconnectConfirm = false;
			}
			else if((panelState == PanelStateManager.PanelState.LCD_OFF || panelState == PanelStateManager.PanelState.LCD_ON) && 
					!mIsNotifiedNetworkDisconnectConfirm) {
				mIsLoginAvailable = true;
			}
		}
	};

	private boolean mIsLoginAvailable = false;

	private boolean mIsNotifiedNetworkDisconnectConfirm = false;

	private HomeKeyAppDisplayStateListener mHomeKeyAppDisplayStateListener =
			new HomeKeyAppDisplayStateListener() {
		@Override
		public void notifyDisplayChanged(boolean disp) {
			Log.i("Auth:Serv_", "notifyDisplayChanged disp[" + disp + "]");
			if(disp) {
				// Showing the home-key app cancels a pending hide task and resets the home state
				// it would have set.
				if(currentHideAuthScreenTask != null) {
					handler.removeCallbacks(currentHideAuthScreenTask);
					currentHideAuthScreenTask = null;
					home_disp_state = "off";
					mHomeDispReason = null;
				}
				initialDisplay();
			} else {
				// The null check keeps at most one delete task pending. The task clears this field
				// itself when it runs.
				if(homeKeyDeleteLoginWaitScreenTask == null) {
					homeKeyDeleteLoginWaitScreenTask = new DeleteLoginScreenTask();
					// The 300 ms delay lets a display that quickly becomes visible again run the
					// branch above before the login screen is closed.
					handler.postDelayed(homeKeyDeleteLoginWaitScreenTask, 300);
				}
			}
			updateAuthButton();
		}
	};

	private AclUserInfoManager.EnableGetUserAclDataListener mEnableGetUserAclDataListener =
			new AclUserInfoManager.EnableGetUserAclDataListener() {
		@Override
		public void notifyEnableGetUserAclData() {
			Log.i("Auth:Serv_", "notifyEnableGetUserAclData task:" + mSendCerStateTask);
			// Reposts only when a send is already pending. The old task is removed and a new one
			// posted at once, so a single send follows.
			if (mSendCerStateTask != null){
					handler.removeCallbacks(mSendCerStateTask);
					mSendCerStateTask = new SendCerStateTask();
					handler.post(mSendCerStateTask);
			}
		}
	};

	private class SendCerStateTask implements Runnable{
		@Override
		public void run() {
			Log.i("Auth:Serv_", "SendCerStateTask run");
			// Cleared first, so a later ACL notification does not repost a task that is already
			// running.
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
			// State 1 goes through closeLoginUserInfoInputScreen, which also cancels a pending PIN
			// or password input. State 7 only closes the display.
			if(loginState == 1) {
				closeLoginUserInfoInputScreen();
			} else if(loginState == 7) {
				loginScreen.closeDisplay();
			}
			homeKeyDeleteLoginWaitScreenTask = null;
		}
	};
	public AuthService()
	{
	}

	private boolean nowUserAuthManagement()
	{
		boolean ret = false;
		if(authInfo != null)
		{
			// user_admin | certificate_user
			int checkbit = 18;
			// Both bits must be set: 18 is user_admin (2) plus certificate_user (16) from
			// mLimitList, so a value of 2 alone gives false.
			if((authInfo.getAdmin() & checkbit) == checkbit)
			{
				ret = true;
			}
		}
		return ret;
	}

	private boolean nowAdminAuthManagement()
	{
		boolean ret = false;
		if(authInfo != null && nowUserAuthManagement() == false)
		{
			// machine_admin | user_admin | doc_admin | network_admin
			int checkbit = 15;
			// Any one bit is enough: 15 covers machine_admin, user_admin, doc_admin and
			// network_admin (1|2|4|8). This is reached only when nowUserAuthManagement() is false,
			// so a value of 18 is never counted as admin management.
			if((authInfo.getAdmin() & checkbit) > 0)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Decides whether the login display may be offered. Returns false when auth info is not ready
	 * or login is unavailable, and also when the limit bits match neither user nor admin
	 * management.
	 */
	private boolean canLoginDispState()
	{
		boolean ret = false;

		if(isAuthInfoReady())
		{
			ret = true;

			Log.d("Auth:Serv_", "canLoginStateNow LIMIT_FUNC[" +
					Integer.toBinaryString(authInfo.getAdmin()) +
					"]  home_disp_state[" + home_disp_state +
					"] hdrpf[" + mIsHomeDispReasonPushFuncKey +
					"] user_tool_disp_state[" + user_tool_disp_state +
					"] mIsLoginAavilable[" + mIsLoginAvailable + 
					"] mIsColorModeAuthRequested[" + mIsColorModeAuthRequested + 
					"] mHomeDispReason[" + mHomeDispReason + "]");

			if(mIsLoginAvailable)
			{
				if(nowUserAuthManagement()) {
					if ("on".equals(home_disp_state)) {
						// While a before-app-startup auth request is pending, ret stays true even
						// if home was opened by a function key.
						if(!mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
							// Home opened by a function key, or for reason STATE_INFO_PRE_CLOSE or
							// LINK_START_ACTIVITY, does not offer login.
							ret =  (mIsHomeDispReasonPushFuncKey ||
									"STATE_INFO_PRE_CLOSE".equals(mHomeDispReason) ||
									"LINK_START_ACTIVITY".equals(mHomeDispReason)) ? false : true;					
						}
					}
					else if(!mIsColorModeAuthRequested
								&& !mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
						ret = false;
					}
				}
				else if(nowAdminAuthManagement())
				{
					// Admin management hides login while the user tool is shown.
					if ("on".equals(user_tool_disp_state))
					{
						ret = false;
					}
				}
				else
				{
					ret = false;
				}
			}
			else
			{
				ret = false;
			}
		}
		return ret;
	}

	private void dispAuthButton(String disp) {
		Log.i("Auth:Serv_", "dispAuthButton disp[" + disp + "]");
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_BUTTON");
		intent.putExtra("value", disp);
		sendBroadcast(intent);
	}

	private void closeLoginUserInfoInputScreen()
	{
		Log.d("Auth:Serv_", "closeLoginUserInfoInputScreen loginState[" + loginState + "] screenState[" + loginScreen.getScreenState() + "]");
		// The loginState check is repeated here because the method is also called outside
		// DeleteLoginScreenTask.
		if(loginState == 1)
		{
			loginScreen.closeIme();
			int screenState = loginScreen.getScreenState();
			// Screen states 2 and 0 are left untouched. For every other state, loginState becomes
			// 2 before the display is closed.
			if(screenState != 2 &&
				screenState != 0)
			{
				loginState = 2;
				loginScreen.closeDisplay();
				// Only password (9) and PIN (8) input screens need their pending input cancelled
				// in the client.
				if(screenState == 9)
				{
					mSingleCatsClient.inputPassCancel();
				}
				else if(screenState == 8)
				{
					mSingleCatsClient.inputPinCancel();
				}
			}
		}
	}

	@Override
	public void onCreate()
	{
		Log.i("Auth:Serv_", "onCreate");
		super.onCreate();


		/*****************************************************************************
		 * リソースマネージャ初期化
		 *****************************************************************************/
		mSingleCatsClient = new SingleCatsClient();

		// 自アプリ情報
		appName = getPackageName();

		loginState = 4;

		loginScreen = new LoginScreenControl();
		oneshotAuthManager = new OneshotAuthManager(this, loginScreen, mSingleCatsClient, null);
		oneshotAuthManager.registerReceiver();

		authScreenOverLegacyUiManager = new AuthScreenOverLegacyUiManager(this, loginScreen, mSingleCatsClient);
		authScreenOverLegacyUiManager.init();

		authSettingManager = AuthSettingManager.getInstance(this);
		mCustomAuthSettingManager = new CustomAuthSettingManager(this, authSettingManager);

		receiver = new AuthEventReceiver();

		// With null auth info, both management checks return false until auth info is set.
		setAuthInfo(null);

		spModeProtect = 0;

		loginFailCode = "";

		//ICC接続
		setIccStatus(IccState.CONNECT);

		//基板認証接続
		setAuthDeviceStatus(true);

		//オプションスマートカード情報設定
		setOptionSkbInfo("", "");

		isTimeOutOperate = false;
		isScanRet = false;

		// Must exist before condBreakTimeout can be posted and run.
		MutexObj = new Object();

		//呼び出したいIntentをAndroidに登録
		registReceiveAction();

		//CPSからAplの起動・終了イベントの受信開始要求
		Intent intent1 = new Intent("com.android.launcher.action.GET_DISP_INFO");
		sendBroadcast(intent1);

		Intent boot_intent = new Intent();
		boot_intent.setAction("jp.co.velralio.advop.auth.AUTHENTICATE_BOOT_COMP");
		sendBroadcast(boot_intent);

		sendSpModeInfoChanged();

		precedenceAuthEfficiency = null;

		loginScreen.setInitialize(this, mSingleCatsClient);
		// Logic-customize objects exist only when the custom info enables it. Other code must
		// allow for them being absent.
		if(AuthCustomInfo.getInstance().isLogicCustomize()) {
			createLogicCustomizeInstances();
		}

		priorityAppSetting = PriorityAppSetting.getInstance();
		priorityAppSetting.init(this);

		// The listener and server are attached before registerReceiver, so the first panel
		// broadcast already reaches mPanelStateChangeListener.
		PanelStateManager stateMan = new PanelStateManager(getPackageName());
		mPanelStateManager = stateMan;
		mPanelStateManager.setAuthenticationServer(this);
		mPanelStateManager.setContext(this);
		mPanelStateManager.addPanelStateChangeListener(mPanelStateChangeListener);
		registerReceiver(mPanelStateManager, mPanelStateManager.createFilter());

		mControllerStatusManager = ControllerStatusManager.getInstance(getApplicationContext());
		mControllerStatusManager.registerClient(this);

		// One IC card status manager is shared by the panel manager, the priority app setting and
		// the login screen, which keeps their views of the card state consistent.
		mControllerIcCardStatusManager = new ControllerIcCardStatusManager(this,
				mPanelStateManager,
				ConnectionStatusManager.getInstance(),
				mSingleCatsClient);
		mPanelStateManager.setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		priorityAppSetting.setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		loginScreen.setControllerIcCardStateManager(mControllerIcCardStatusManager);

		AuthCustomInfo.getInstance().startCustomAuthKindAsk(this);

		mAuthBeforeAppStartupManager = AuthBeforeAppStartupManager.getInstance(this);
		mAuthBeforeAppStartupManager.setClient(this);
		priorityAppSetting.setAuthBeforeAppStartupManager(mAuthBeforeAppStartupManager);

		mSpLogoutManager = SpLogoutManager.getInstance(this);
		mSpLogoutManager.setAuthenticationServer(this);

		mPrefsImportMode = PrefsImportMode.getInstance(this);
		//import処理の再実行
		mPrefsImportMode.readPostImportProcess();

		mCheetahAppDisplayStateManager = CheetahAppDisplayStateManager.getInstance(this);
		// The listener is added before requestHomeKeyAppSetting, so the answer to that request is
		// delivered to it.
		mCheetahAppDisplayStateManager.addListener(mHomeKeyAppDisplayStateListener);
		mCheetahAppDisplayStateManager.requestHomeKeyAppSetting();

		//ログアウトロックアプリ名管理開始
		mLogoutLockAppNameMan = LogoutLockAppNameManager.getInstance((AuthService)context);
		mLogoutLockAppNameMan.initLockAppName();

		// Acl設定管理開始
		mAplAclManager = AplAclManager.getInstance((AuthService)context);
		mAplAclManager.setAuthenticationServer(this);
		mAplAclManager.addListener(mEnableGetUserAclDataListener);
	}

}
