package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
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
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.SpLogoutManager;
import jp.co.velralio.advop.auth.common.StateChangeListener;
import jp.co.velralio.advop.auth.common.UiCustomizeControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.acl.AclUserInfoManager;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

public class AuthenticationService extends Service implements AbstractStateManager,
		AbstractAuthLogicClient,AuthenticationServer ,ControllerStatusClient,
		AuthBeforeAppStartupClient{

	/**
	 * Runs on mHandler, so on the main thread. mSendCerStateTask is non-null only while a task is
	 * queued. The ACL listener below checks exactly that, so it must be cleared here before
	 * sending.
	 */
	private class SendCerStateTask implements Runnable{
		@Override
		public void run() {
			Log.i(TAG, "SendCerStateTask run");
			// Change the condition to allow for re-processing
			mSendCerStateTask = null;
			// Provides acl settings when allowed
			mAplAclManager.setRunTask();
			// The reason is always LOGIN, whichever path queued the task.
			sendCerState(AuthCerState.Reason.LOGIN);
		}
	}
	/**
	 * Delays in milliseconds: 10 000 (10 s) normally, 5 000 (5 s) for the user tool case.
	 */
	private static final int PENDING_PROCESS_STATE_TIME = 10 * 1000;
	private static final int PENDING_PROCESS_STATE_TIME_USER_TOOL = 5 * 1000;

	private static final String TAG = "Auth:Serv";

	public static final String PRESSED_AUTH_BUTTON  =
			"jp.co.velralio.advop.auth.PRESSED_AUTH_BUTTON";

	private static final String REQUEST_LOGIN_DIRECT  =
			"jp.co.velralio.advop.auth.REQUEST_LOGIN";

	private static final String REQUEST_LOGOUT_DIRECT =
			"jp.co.velralio.advop.auth.REQUEST_LOGOUT";

	private static final String SP_MODE_LOGIN_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGIN";
	private static final String SP_MODE_LOGIN_RESULT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGIN_RESULT";
	private static final String SP_MODE_LOGOUT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
	private static final String SP_MODE_LOGOUT_RESULT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT_RESULT";
	private static final String SP_MODE_INFO_CHANGED = "jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED";

	private static final String USER_ID = "user_id";

	private static final String PASSWORD = "password";

	private static final String VALUE_OFF = "off";
	private static final String VALUE_ON = "on";

	/**
	 * Public copies of the same "off"/"on" strings as VALUE_OFF and VALUE_ON, so comparisons
	 * against either pair agree.
	 */
	public static final String VALUE_HOME_OFF = "off";
	public static final String VALUE_HOME_ON = "on";

	private static final String POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";

	private static final int POWER_MODE_STR = 5;
	private static final int POWER_MODE_ENGINE_OFF = 4;

	private static final String SUPPRESS_INFO = "jp.co.velralio.advop.monitorservice.SUPPRESS_INFO";

	public static final String PANEL_WAKEUP_G2 = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";

	private static final String PUSH_FUNCTION_KEY = "PUSH_FUNCTION_KEY";
	private static final String SYSTEM_RESET = "SYSTEM_RESET";

	private static final String STATE_INFO_PRE_CLOSE = "STATE_INFO_PRE_CLOSE";

	private final String SERVICE_MODE_PROTECT = "service_mode_protect";

	// Service mode flag
	private static final String SP_KIND ="kind";
	/**
	 * Values carried under the SP_KIND key: 0 for service mode, 1 for designer mode.
	 */
	private static final int SP_KIND_SERVICE = 0;
	private static final int SP_KIND_DESIGNER = 1;

	public static final String RES_GET_AUTH_INFO_RESULT = "result";

	// Key code of init
	private final String INIT_KEYCODE = "init";

	// Color mask for printer. (01101)
	private static final int PRINTER_COLOR_MASK = 0x0D;

	/**
	 * Waits in milliseconds: 300 ms and 200 ms.
	 */
	private static final long WAIT_FOR_SURPLUS_HIDE_LOGIN_SCREEN = 300;
	private static final long WAIT_FOR_SEND_AUTH_BUTTON_OFF = 200;

	private static final int RESOURCE_DEFAULT_VALUE = -1;
	private static final int RETRY_COUNT = 3;
	private static final int RETRY_TIME_INTERVAL = 1000;
	private static final int RETRY_TIME_GET_PRECEDENCE_AUHT_EFFICIENCY = 1000;
	private static final int TIMEOUT_TIME = 1000;
	private static final int VALID_SETTING = 1;

	/** Limit function list */
	private HashMap<String, Integer>  mLimitList = new HashMap<String, Integer>(){

		// The double-brace initializer creates an anonymous HashMap subclass, which is
		// Serializable and so carries its own serialVersionUID.
		private static final long serialVersionUID = 1L;

		{
			put("machine_admin", 1);
			put("user_admin", 2);
			put("doc_admin",4);
			put("network_admin",8);
			put("certificate_user",16);
			put("super_visor",32);
			put("service",64);
			put("cheetah_service",128);
			put("cheetah_designer",256);
		}
	};

	private AuthService.IccState iccState;

	private boolean isInitSpModeInfo;		// if initialized flag

	private PrecedenceAuthEfficiency precedenceAuthEfficiency;

	private boolean isAuthDeviceStatus;

	private AplAclManager mAplAclManager;
	private String mAppName;
	private AuthCerStateInfo mAuthCerStateInfo;
	private AuthInfo mAuthInfo;
	private AbstractAuthLogicServer mAuthLogicServer;
	private Set<AbstractDynamicBroadcastReceiver> mDynamicReceiverList;
	private AbstractLoginScreen mLoginScreen;
	private BroadcastReceiver mReceiver;
	private Set<BroadcastReceiver> mStaticReceiverList;

	private LoginScreenControl mLoginScreenControl = null;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager = null;

	private boolean isLogoutOnUserTool = false;

	/**
	 * A Handler built with no Looper binds to the thread running the constructor. The system
	 * creates a Service on the main thread, so tasks posted here run there.
	 */
	private Handler mainThreadHandler = new Handler();
	private Runnable currentDelayedNotifyAuthScreenRestrictTask = null;
    private boolean mIsEnableDynamicReceiver = false;

	/**
	 * Starts in BOOT_READY with the equipment side logged out.
	 */
	private EventNotifyState.AuthState mAuthState = EventNotifyState.AuthState.BOOT_READY;
	private EventNotifyState.EqAuthState mEqState = EventNotifyState.EqAuthState.EQ_LOGOUT;

	/** Flag that indicates whether or not it is in the process of direct login. */
	private boolean mIsDirectLoginProcessing = false;
    /** Flag that indicates whether or not it is in the process of direct logout or automatic logout. */
	private boolean mIsDirectOrAutoLogoutProcessing = false;
	/** SP mode direct login flag */
	private boolean mIsDirectSpState = false;

	/** Authority to the setting of the standby account */
	private int auth_setting_limit_func_sys = 0;
	/**
	 * 0x180 is 256 + 128, the bits mapped to cheetah_designer and cheetah_service in mLimitList.
	 */
	private int auth_setting_limit_func_sys_sp = 0x180;
	private int auth_setting_limit_func_copy_color = 1;
	private int auth_setting_limit_func_copy_tmp = 0;
	private int auth_setting_limit_func_copy_color_tmp = 0;
	private int auth_setting_limit_func_copy = 0;
	private int auth_setting_limit_func_docbox = 0;
	private int auth_setting_limit_func_fax = 0;
	private int auth_setting_limit_func_scanner = 0;
	private int auth_setting_limit_func_printer = 0;
	private int auth_setting_limit_func_browser = 0;
	private ArrayList<HashMap<String,Object>> auth_setting_limit_func_sdkj_list = new ArrayList<HashMap<String, Object>>();

	/** Standby authority for the logout execution */
	private String auth_state_user_name = "";
	private String auth_state_user_id = "";
	private int auth_state_limit_func_sys = 0;
	/**
	 * Same default as auth_setting_limit_func_sys_sp: the two SP-related bits, 0x180, set.
	 */
	private int auth_state_limit_func_sys_sp = 0x180;
	private int auth_state_limit_func_copy = 0;
	private int auth_state_limit_func_fax = 0;
	private int auth_state_limit_func_printer = 0;
	private int auth_state_limit_func_scan = 0;
	private int auth_state_limit_func_docbox = 0;
	private int auth_state_limit_func_browser = 0;
	private int auth_state_limit_func_sdk1 = 0;
	private int auth_state_limit_func_sdk2 = 0;
	private int auth_state_limit_func_sdk3 = 0;
	private int ticket_info_exist = 0;
	private double ticket_info_entryid = 0;
	private String ticket_info_user_address = "";
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
	private int auth_state_limit_func_copy_color = 0;
	private int auth_state_limit_func_printer_color = 0;

	private int auth_state_limit_func_sys_logout = 0;
	private int auth_state_limit_func_copy_logout = 0;
	private int auth_state_limit_func_fax_logout = 0;
	private int auth_state_limit_func_printer_logout = 0;
	private int auth_state_limit_func_scan_logout = 0;
	private int auth_state_limit_func_docbox_logout = 0;
	private int auth_state_limit_func_browser_logout = 0;
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list_logout = new ArrayList<HashMap<String, Object>>();

	private int mSpModeProtect = 0x00;


	//
	// Start: Sp Code
	/* Common key code */
	private final byte[] keycode_set_sp_common = {
		0x01,0x09,0x02,0x02,0x09,0x06
	};
	/* Key code of service mode */
	private final byte[] keycode_set_service_header = {
			0x0C
	};
	private final byte[] keycode_set_service_footer = {
		0x0B,0x0B,0x21
	};
	/* Key code of Designer mode */
	private final byte[] keycode_set_designer_header = {
			0x0C,0x00,0x0B
	};
	private final byte[] keycode_set_designer_footer = {
			0x21
	};
	//
	// End: Sp Code
	//

	private List<SdkJInfo.Sdkj> mSdkJList = new ArrayList<SdkJInfo.Sdkj>();

	private String home_disp_state = null;
	private boolean mIsHomeDispReasonPushFuncKey = false;

	/**
	 * Starts as "off", while home_disp_state starts as null, so a null check on home_disp_state is
	 * still needed before any report arrives.
	 */
	private String user_tool_disp_state = VALUE_OFF;
	private PanelStateManager mPanelStateManager;

	private boolean mIsDispStopInfo = false;

	private boolean mIsAuthScreenRestrict = true;
	private boolean mIsAuthScreenRestrictInitialized = false;

	public static final String RES_GET_AUTH_INFO_MDL = "req_mod_name";

	public static final String RES_GET_AUTH_INFO_USRNAME = "user_name";
	public static final String RES_GET_AUTH_INFO_USRNAME_CHAR = "char_code_id_user_name";

	/**
	 * Shares the "password" key with PASSWORD, so both names read and write the same entry.
	 */
	public static final String RES_GET_AUTH_INFO_PASSWORD = PASSWORD;
	public static final String RES_GET_AUTH_INFO_PASSWORD_CHAR = "char_code_id_password";

	public static final String RES_GET_AUTH_INFO_BILLING_CODE  = "billing_code";
	public static final String RES_GET_AUTH_INFO_DRIVER_ENCRYPT = "driver_encryption";

	/**
	 * The system instantiates a Service through its public no-argument constructor, so this one
	 * must stay public and take no parameters.
	 */
	public AuthenticationService() {
		super();
	}

	private boolean mIsAuthScreenRequested = false;

	private boolean mIsTimeOutOperate = false;
	private Object mMutexObj = new Object();

	/**
	 * Bound to the same main Looper as mainThreadHandler, so work posted to either handler runs in
	 * post order on one thread.
	 */
	private final Handler mHandler = new Handler();

	private boolean isPendingLoginResult = false;
	private List<AuthenticationClient> mAuthenticationClientList = new ArrayList<AuthenticationClient>();
	private boolean mLuiDispState = false;
	private long serialNumberOfLogoutRelatedIntent = 1;
	private AuthScreenOverAppManager mLoginScreenOverAppManager = null;
	private AuthScreenOverLegacyUiManager mAuthScreenOverLegacyUiManager = null;
	private OneshotAuthManager oneshotAuthManager = null;
	private AuthSettingManager authSettingManager = null;
	private CustomAuthSettingManager customAuthSettingManager = null;
	private SingleCatsClient mSingleCatsClient = null;
	private int mAppOfflineMode = 0;
	private int mAppOfflineModeDetail = 0;
	private boolean mSpModeDispState = false;
	private NormalAuthDisplaySender mNormalAuthDisplaySender = null;
	private ControllerStatusManager mControllerStatusManager = null;
	private UiCustomizeControllerIcCardStatusManager mControllerIcCardStatusManager = null;
	private String mHomeDispReason = null;
	private ConnectionStatusService mConnectionStatusService = null;
	private ConnectionStatusService.ConnectionStatusChangeListener mConnectionStatusChangeListener = null;
	private boolean mIsPressLoginButton = false;
	private PriorityAppSetting mPriorityAppSetting = null;
	private boolean mIsPanelWakeUp = false;
	private boolean mIsPriorityLogout = false;
	private boolean mIsInvisibleScreen = false;
	private Runnable currentHideAuthScreenTask = null;
	private boolean mIsLoginTriggerLui = false;
	private SpLogoutManager mSpLogoutManager = null;
	private boolean mIsReceiveSysparam = false;
	private boolean mIsReceiveSdkjInfo = false;
	private Intent mAuthSettingIntent = null;
	private Intent mAuthStateIntent = null;
	private PrefsImportMode mPrefsImportMode = null;
	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager = null;
	private Runnable mSendAuthButtonOffWaitTask = null;
	/**
	 * The banner button state starts as the OFF action string until a change is recorded.
	 */
	private String mBannerButtonState = "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF";
	LogoutLockAppNameManager mLogoutLockAppNameMan = null;
	private boolean mIsActionHomeReceived = false;
	private List<GetAuthUserInfoTask> mCurrentRunningGetAuthUserInfoTasks = new ArrayList<GetAuthUserInfoTask>();
	private boolean mIsInitializeFinished = false;
	private SendCerStateTask mSendCerStateTask = null;
	private PendingProcessStateTask mPendingProcessStateTask = null;
	private List<StateChangeListener> stateChangeListeners = null;

	// Answers a pending condition-break request when its timeout elapses
	private final Runnable condBreakTimeout = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "RUN start");
			// mIsTimeOutOperate is read and cleared under mMutexObj. A run that finds it already
			// false sends no answer, so one request is answered at most once by this task.
			synchronized (mMutexObj) {
				if(mIsTimeOutOperate){
					// A logout lock turns the timeout answer into a refusal ("0"); otherwise the
					// break is accepted ("1").
					if(mLogoutLockAppNameMan.isLogoutLock()){

						Log.d(TAG, "CerCondBreakAsk NG isLockedLogout");
						answerCerCondBreak("0");

					}else{
						Log.d(TAG, "condBreakTimeout:run: answerCerCondBreak ok");
						answerCerCondBreak("1");
					}
				}
				// Cleared on every run, even when no answer was sent, so a repeated post cannot
				// answer again.
				mIsTimeOutOperate = false;
			}
			Log.d(TAG, "RUN end");
		}
	};

	/**
	 * ConcurrentHashMap rejects null keys and null values, so a put with either throws
	 * NullPointerException instead of storing it.
	 */
	private ConcurrentHashMap<String,String> mUserCustomizedPriorityAppIdMap = new ConcurrentHashMap<String, String>();

	 private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener
	 	= new PanelStateManager.PanelStateChangeListener(){

		@Override
		public void notifyPanelStateChanged(PanelStateManager.PanelState state) {
			Log.i(TAG, "notifyPanelStateChanged state[" + state + "]");
			// Only LCD_ON rechecks the restriction; every other panel state is ignored here.
			if(state==PanelStateManager.PanelState.LCD_ON){
				checkAndNotifyAuthScreenRestrictStatus(false);
			}
		}

	 };

	private HomeKeyAppDisplayStateListener mHomeKeyAppDisplayStateListener
			= new HomeKeyAppDisplayStateListener(){
		@Override
		public void notifyDisplayChanged( boolean disp )
		{
			Log.i(TAG, "notifyDisplayChanged disp[" + disp + "]");

			// The display-change path passes true, while the panel-wakeup path passes false. The
			// restriction is rechecked before the auth button is refreshed.
			checkAndNotifyAuthScreenRestrictStatus(true);
			updateAuthButton();

		}
	};

	private AclUserInfoManager.EnableGetUserAclDataListener mEnableGetUserAclDataListener = new AclUserInfoManager.EnableGetUserAclDataListener(){
		@Override
		public void notifyEnableGetUserAclData() {
			Log.i(TAG, "notifyEnableGetUserAclData task:"+mSendCerStateTask);
			// Acts only while a SendCerStateTask is still waiting on mHandler. The queued copy is
			// removed and a new one is posted with no delay, so the send happens once and
			// promptly. With no task pending this does nothing.
			if(mSendCerStateTask!=null){
				mHandler.removeCallbacks(mSendCerStateTask);
				mSendCerStateTask = new SendCerStateTask();
				mHandler.post(mSendCerStateTask);
			}
		}
	};

}
