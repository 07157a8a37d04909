package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.CCSAuthManager;
import jp.co.velralio.advop.auth.PrecedenceAuthEfficiency;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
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
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;
import jp.co.velralio.advop.auth.custom.AuthCustomReceiver;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.auth.custom.SdkAccounting;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomLogic;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

/**
 * The service is also the callback target for authentication, controller status and pre-startup
 * checks. State set by those callbacks is stored in the fields below.
 */
public class AuthService extends Service implements AuthenticationServer,
		ControllerStatusClient, AuthBeforeAppStartupClient {

	private static final String TAG = "Auth:Serv_";
	private AclUserInfoManager.EnableGetUserAclDataListener mEnableGetUserAclDataListener;

	public enum IccState {
		INCONNECT(0), CONNECT(1), PREPARE(2);

		private int mState;

		private IccState(int state) {
			mState = state;
		}

		public int getStateRaw() {
			return mState;
		}

		/**
		 * The lookup matches the stored raw value, not the ordinal, so constants can be reordered
		 * without changing the mapping. For example, 2 gives PREPARE and 3 throws.
		 */
		public static IccState convRaw2Enum(int stateRaw) {
			for (IccState state : IccState.values()) {
				if (state.getStateRaw() == stateRaw) {
					return state;
				}
			}
			// Any raw value outside 0 to 2 throws instead of falling back to a default, so callers
			// reading raw state must handle IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

	private static final String SYSTEM_RESET = "SYSTEM_RESET";

	// Intent actions for SP mode
	private static final String SP_MODE_LOGIN_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGIN";
	private static final String SP_MODE_LOGOUT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
	private static final String SP_MODE_LOGIN_RESULT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGIN_RESULT";
	private static final String SP_MODE_LOGOUT_RESULT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT_RESULT";
	private static final String REQUEST_LOGOUT_DIRECT = "jp.co.velralio.advop.auth.REQUEST_LOGOUT";
	private static final String REQUEST_LOGIN_DIRECT = "jp.co.velralio.advop.auth.REQUEST_LOGIN";
	private static final String LOGIN_RESULT_DIRECT = "jp.co.velralio.advop.auth.LOGIN_RESULT";
	private static final String LOGOUT_RESULT_DIRECT = "jp.co.velralio.advop.auth.LOGOUT_RESULT";

	public static final String START_LOGIN = "jp.co.velralio.advop.auth.START_LOGIN ";
	private static final String REQUEST_LOGOUT = "jp.co.velralio.advop.banner.REQUEST_LOGOUT ";

	private static final String RES_GET_AUTH_INFO_RESULT = "result";
	private static final String RES_GET_AUTH_INFO_USRNAME = "user_name";
	private static final String RES_GET_AUTH_INFO_PASSWORD = "password";
	private static final String RES_GET_AUTH_INFO_BILLING_CODE = "billing_code";
	private static final String RES_GET_AUTH_INFO_USRNAME_CHAR = "char_code_id_user_name";
	private static final String RES_GET_AUTH_INFO_PASSWORD_CHAR = "char_code_id_password";
	private static final String RES_GET_AUTH_INFO_MDL = "req_mod_name";
	private static final String RES_GET_AUTH_INFO_DRIVER_ENCRYPT = "driver_encryption";
	public static final String USER_ID = "user_id";
	/**
	 * This has the same value as RES_GET_AUTH_INFO_PASSWORD. The two are separate constants, so
	 * renaming one key does not rename the other.
	 */
	public static final String PASSWORD = "password";
	public static final String PRESSED_AUTH_BUTTON = "jp.co.velralio.advop.auth.PRESSED_AUTH_BUTTON";
	public static final String PANEL_WAKEUP_INFO = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
	private static final String SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
	private static final String POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
	private static final String INTENT_EXTRA_KEY_POWER_MODE = "POWER_MODE";
	private static final int POWER_MODE_ENGINE_OFF = 4;
	private static final int POWER_MODE_STR = 5;

	public static final String SELECTED_LANGUAGE_CHANGE = "jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE";
	/**
	 * This is the standard Android locale-changed broadcast action, which the system sends. The
	 * other action strings here are defined by this package.
	 */
	public static final String LANGUAGE_CHANGE_RECEIVE = "android.intent.action.LOCALE_CHANGED";
	/**
	 * This is the same action string as LOGOUT_RESULT_DIRECT, so one filter entry for it receives
	 * both, and changing one constant separates them.
	 */
	private static final String LOGOUT_RESULT = "jp.co.velralio.advop.auth.LOGOUT_RESULT";
	private static final String LOGOUT_ASK_SCANTOME = "jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME";

	private static final String LOGIN_SCREEN_ALWAYS_DISP = "jp.co.velralio.advop.auth.LOGIN_SCREEN_ALWAYS_DISP";
	private static final String PUSH_FUNCTION_KEY = "PUSH_FUNCTION_KEY";
	private static final String LINK_START_ACTIVITY = "LINK_START_ACTIVITY";

	/**
	 * This is the stock Android launcher package name, not an intent action.
	 */
	public static final String INTENT_HOME = "com.android.launcher";

	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_ENABLE = "ENABLE";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_START_HOUR = "HOUR";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_START_MINUTE = "MINUTE";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_TERM = "TERM";
	private static final int RETRY_TIME_GET_PRECEDENCE_AUHT_EFFICIENCY = 1000;

	/**
	 * These values together allow up to three attempts, with RETRY_TIME_INTERVAL between them.
	 */
	private static final int RETRY_COUNT = 3;
	private static final int RETRY_TIME_INTERVAL = 1000;

	private static final String NETWORK_DISCONNECT_CONFIRM = "jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM";

	private static final String KEY_PANEL_STATE_RESULT_PANEL_STATE = "PANEL_STATE";
	/**
	 * -1 lies outside the 0 to 2 range of real panel states, so it cannot be confused with ON, OFF
	 * or SLEEP.
	 */
	private static final int VAL_PANEL_STATE_RESULT_UNKNOWN = -1;
	private static final int VAL_PANEL_STATE_RESULT_ON = 0;
	private static final int VAL_PANEL_STATE_RESULT_OFF = 1;
	private static final int VAL_PANEL_STATE_RESULT_SLEEP = 2;
	private static final int RESOURCE_DEFAULT_VALUE = -1;
	private static final int VALID_SETTING = 1;
	private static final int PRINTER_COLOR_MASK = 13;

	public static final String SHOW_LANGUAGE_CHANGE = "jp.co.velralio.advop.langswitcher.OPEN_SELECT_WINDOW";

	private static final String INTENT_ACTION_LUI_ONRESUME_CALLED = "jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED";

	private static final String STATE_INFO_PRE_CLOSE = "STATE_INFO_PRE_CLOSE";

	private boolean mIsColorModeAuthRequested = false;

	private AuthCerStateInfo authCerStateInfoNormal;
	private AuthCerStateInfo authCerStateInfoEq;

	// Resource
	private AuthInfo authInfo;
	private int auth_setting_limit_func_sys = 0;
	/**
	 * This starts at 0x180 while the other limits start at 0. The same value is used for
	 * auth_state_limit_func_sys_sp, so the setting and the state begin equal.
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

	// SDKJ情報
	private ArrayList<HashMap<String, Object>> auth_setting_limit_func_sdkj_list = new ArrayList<HashMap<String, Object>>();

	// Resource
	private AuthCerStateInfo authCerState;
	private String auth_state_user_name = "";
	private String auth_state_user_id = "";
	private int auth_state_limit_func_sys = 0;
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

	private int auth_state_limit_func_copy_color = 0;
	private int auth_state_limit_func_printer_color = 0;

	private int auth_state_limit_func_sys_logout = 0;
	private int auth_state_limit_func_copy_logout = 0;
	private int auth_state_limit_func_fax_logout = 0;
	private int auth_state_limit_func_printer_logout = 0;
	private int auth_state_limit_func_scan_logout = 0;
	private int auth_state_limit_func_docbox_logout = 0;
	private int auth_state_limit_func_browser_logout = 0;

	// SDKJ情報
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
	/**
	 * This list parallels auth_state_sdkj_list in the same way the _logout int fields parallel the
	 * login-state limits.
	 */
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list_logout = new ArrayList<HashMap<String, Object>>();

	private int ticket_info_exist = 0;
	private double ticket_info_entryid = 0;
	private String ticket_info_user_address = "";
	/**
	 * These fields are static, so every AuthService instance in the process shares them. They keep
	 * their values when the service object is recreated, until the process ends.
	 */
	private static String user_tool_disp_state = "off";
	/**
	 * This starts as null rather than VALUE_HOME_OFF, so a check against "on" or "off" matches
	 * neither until it is set.
	 */
	private static String home_disp_state = null;
	private boolean isScanRet;

	private static final int STATE_LOGIN = 0;
	private static final int STATE_LOGIN_OPERATING = 1;
	private static final int STATE_LOGOUT = 2;
	private static final int STATE_LOGOUT_OPERATING = 3;
	private static final int STATE_INITIAL_WAIT = 4;
	private static final int STATE_LOGOUT_CANCEL = 5;
	private static final int STATE_LOGIN_CANCEL = 6;
	private static final int STATE_LOGIN_SP = 7;
	/**
	 * This holds one of the STATE_ constants, 0 to 7. Until it is assigned it reads as 0, which is
	 * STATE_LOGIN, not STATE_INITIAL_WAIT.
	 */
	private int loginState;
	private String loginFailCode;

	public static final String LOGOUT_COMFIRM = "jp.co.velralio.advop.auth.LOGOUT_COMFIRM";
	public static final String LOGOUT_COMFIRM_CANCEL = "jp.co.velralio.advop.auth.LOGOUT_COMFIRM_CANCEL";

	private static final String NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN";
	/**
	 * This shares the value "result" with RES_GET_AUTH_INFO_RESULT, but each constant is edited on
	 * its own.
	 */
	private static final String LOGOUT_RESULT_RESULT = "result";

	private static final String LOGOUT_ASK = "jp.co.velralio.advop.auth.LOGOUT_ASK";

	private static final String LOGOUT = "LOGOUT";

	private static final long WAIT_FOR_SURPLUS_HIDE_LOGIN_SCREEN = 300;
	private static final long WAIT_FOR_SURPLUS_HIDE_LOGOUT_WAIT_SCREEN = 10000;
	private static final long WAIT_FOR_HOME_KEY_HIDE_LOGIN_SCREEN = 300;

	private static final String MODE = "mode";
	private static final String VALUE_ON = "on";
	private static final String VALUE_OFF = "off";
	private static final String KEY_DISP = "disp";
	private static final String VALUE_HOME_ON = "on";
	private static final String VALUE_HOME_OFF = "off";

	private boolean isAuthDeviceStatus;
	private boolean isInitSpModeInfo;
	private int spModeProtect;

	/**
	 * These fields are final, so each must be assigned exactly once while the object is being
	 * constructed.
	 */
	private final String SP_MODE_INFO_CHANGED;
	private final String GET_SP_MODE_INFO;

	private final String CHANGE_SP_MODE_ACTION;
	private final String KEYCODE_SET_SERVICE;
	private final String KEYCODE_SET_DESIGNER;
	private final String SP_KIND;
	private final String SERVICE_MODE_PROTECT;
	private final String INIT_KEYCODE;

	private final int SP_KIND_SERVICE;
	private final int SP_KIND_DESIGNER;

	private final byte[] keycode_set_sp_common;
	private final byte[] keycode_set_service_header;
	private final byte[] keycode_set_service_footer;
	private final byte[] keycode_set_designer_header;
	private final byte[] keycode_set_designer_footer;

	private static final int TIMEOUT_TIME = 1000;
	/**
	 * This is final, so the same Handler posts and removes every delayed task. A removal only
	 * cancels a Runnable posted through this handler.
	 */
	private final Handler handler;
	private final Runnable condBreakTimeout;
	private PriorityAppSetting priorityAppSetting;
	private Object MutexObj;

	private static final int WAIT_FOR_CLOSE_LOGIN_SCREEN_HOME_KEY = 300;
	private Runnable currentHideAuthScreenTask;
	private Runnable currentHideLogoutWaitScreenTask = null;
	private Runnable homeKeyDeleteLoginWaitScreenTask = null;
	private boolean mIsHomeDispReasonPushFuncKey = false;

	private LoginScreenControl loginScreen;
	private IccState iccState;
	private boolean isInitialCalledReceiveLoginResultEq;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;

	private AbstractAuthLogicClient mAuthLogicClient;
	private boolean isDirectLoginProcessing;
	private boolean isDirectOrAutoLogoutProcessing;
	private boolean isDirectSpState;
	private boolean logicCustomizeInitialized;
	private boolean mIsEnableDynamicReceiver;

	// 認証制御システム
	private CCSAuthManager mCCSAuthCustomManager;

	private AuthCustomReceiver mAuthCustomReceiver;
	private SdkAccounting mSdkAccounting;
	private SdkAuthCustomLogic mSdkAuthCustomLogic;
	private AplAclManager mAplAclManager;

	/**
	 * Until it is assigned this reads as 0, which equals VAL_PANEL_STATE_RESULT_ON, not
	 * VAL_PANEL_STATE_RESULT_UNKNOWN.
	 */
	private int mPanelStateResult;
	private boolean mIsLauncherShownUnderPanelLcdOff;
	private ControllerStatusManager mControllerStatusManager;

	private BroadcastReceiver receiver;
	private final Context context;
	private PrefsImportMode mPrefsImportMode;

	private ControllerIcCardStatusManager mControllerIcCardStatusManager;
	private PanelStateManager mPanelStateManager;
	private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener;
	// 認証設定管理クラス
	private AuthSettingManager authSettingManager;
	private CustomAuthSettingManager mCustomAuthSettingManager;

	// OneShot認証
	private OneshotAuthManager oneshotAuthManager;
	private PrecedenceAuthEfficiency precedenceAuthEfficiency;
	private List<AuthenticationClient> mAuthenticationClientList;

	// Authentication Screen Over Legacy UI
	private AuthScreenOverLegacyUiManager authScreenOverLegacyUiManager;
	private boolean mLuiDispState;

	private SingleCatsClient mSingleCatsClient;
	private AbstractStateManager mStateManager;
	private String optionSkbGuide;
	private String optionSkbTitle;

	private boolean isDispStopInfo;
	private List<SdkJInfo.Sdkj> sdkJList;
	private Intent mAuthStateIntent;
	private Intent mAuthSettingIntent;
	private String mHomeDispReason;

	private HashMap<String, Integer> mLimitList;
	private EventNotifyState.EqAuthState mEqState;

	/**
	 * This is static like the display states above, so it is shared across instances and kept for
	 * the life of the process.
	 */
	private static boolean isLoginScreenAlwaysDisp = false;

	private SpLogoutManager mSpLogoutManager;

	private boolean mIsReceiveSysparam;
	private boolean mIsReceiveSdkjInfo;

	private String appName;

	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;
	private boolean isTimeOutOperate;

	private boolean mIsNowLoginOperating;
	private boolean mIsLoginAvailable;

	private long serialNumberOfLogoutRelatedIntent;
	LogoutLockAppNameManager mLogoutLockAppNameMan;

	private boolean mIsLogoutModeForIllegalLogin;
	private AbstractDynamicBroadcastReceiver mCCSAuthCustomManagerSystemReceiver;

	private boolean mIsActionHomeReceived;
	private boolean isLogoutOnUserTool;

	private boolean mIsNotifiedNetworkDisconnectConfirm;
	private boolean mIsInitializeFinished;
	private boolean mIsUnitBoot;
	private boolean isLogicCustomizeInitializeFinished;
	private static final String INTENT_EXTRA_KEY_SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT = "SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT";
	private static final String INTENT_EXTRA_KEY_RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";

	private SendCerStateTask mSendCerStateTask;
	/**
	 * ConcurrentHashMap rejects null keys and values, so a put with a null app id throws
	 * NullPointerException instead of storing a missing value.
	 */
	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;
	private HomeKeyAppDisplayStateListener mHomeKeyAppDisplayStateListener;

	//
	// Member classes
	//

	private class SendCerStateTask implements Runnable {
		@Override
		public void run() {
			Log.i(TAG, "SendCerStateTask run");
			// The field is cleared before the certificate state is sent, so code that treats a
			// non-null mSendCerStateTask as "a send is pending" stops doing so once this task
			// starts running.
			mSendCerStateTask = null;
			mAplAclManager.setRunTask();
			// The Reason is always LOGIN here, whatever prompted the task to be scheduled.
			sendCerState(AuthCerState.Reason.LOGIN);
		}
	}

}
