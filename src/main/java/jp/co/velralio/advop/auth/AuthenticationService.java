/*
 * Runs the panel's authentication state machine as a started service. AuthEventReceiver takes in
 * resource changes, UI events and requests, and setNextAuthState moves mAuthState, which drives
 * the banner button, sounds and the login screen. AuthInfo, Sysparam and SdkJInfo fill the
 * auth_setting_* masks that sendAuthInfo publishes as CER_SETTING. AuthCerStateInfo starts a
 * GetAuthUserInfoTask, which fills the auth_state_* masks that sendCerState publishes as
 * CER_STATE. Login and logout requests go to the AbstractAuthLogicServer built by the factory in
 * onCreate, and its answers come back through the client callbacks. Blocking client calls run on
 * AsyncTask workers; everything else runs on the main thread.
 */
package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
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
import jp.co.velralio.advop.auth.common.AuthCerStateInfoUtils;
import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.AuthCustomKind;
import jp.co.velralio.advop.auth.common.AuthSettingIntentUtils;
import jp.co.velralio.advop.auth.common.AuthStateIntentUtils;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ConnectionStatusManager;
import jp.co.velralio.advop.auth.common.ConnectionStatusService;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LcdUtils;
import jp.co.velralio.advop.auth.common.LoginUserInfoUtils;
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
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginRequest;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.AuthState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthIccStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;
import jp.co.velralio.advop.cats.resources.ChangeExtLoginUserInfo;
import jp.co.velralio.advop.cats.resources.ParamSolPowerInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;
import jp.co.velralio.advop.cats.resources.SpKeyCode;
import jp.co.velralio.advop.cats.resources.Sysparam;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.ActiveBillingCodeResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.AuthClient;

/**
 *The authentication service.
 *
 */
public class AuthenticationService extends Service implements
		AbstractStateManager, AbstractAuthLogicClient, AuthenticationServer,
		ControllerStatusClient, AuthBeforeAppStartupClient {

	private static final String EXTERNAL_AUTH = "external_auth";
	private static final String ENABLED = "enabled";

	/**
	 * Login result.
	 */
	private static final String AUTH_LOGIN_RESULT = "jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT";
	/**
	 * Log out result.
	 */
	private static final String LOGOUT_RESULT = "jp.co.velralio.advop.auth.LOGOUT_RESULT";

	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_BROWSER = "jp.co.velralio.advop.auth.CER_STATE_BROWSER";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_COPY = "jp.co.velralio.advop.auth.CER_STATE_COPY";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_DOCBOX = "jp.co.velralio.advop.auth.CER_STATE_DOCBOX";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_FAX = "jp.co.velralio.advop.auth.CER_STATE_FAX";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_PRINTER = "jp.co.velralio.advop.auth.CER_STATE_PRINTER";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_SCAN = "jp.co.velralio.advop.auth.CER_STATE_SCAN";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_SDK1 = "jp.co.velralio.advop.auth.CER_STATE_SDK1";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_SDK2 = "jp.co.velralio.advop.auth.CER_STATE_SDK2";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_SDK3 = "jp.co.velralio.advop.auth.CER_STATE_SDK3";
	/**
	 * Ask to confirm. Whether you can switch to the certified state 'on'
	 */
	private static final String AUTH_CER_STATE_SYS = "jp.co.velralio.advop.auth.CER_STATE_SYS";
	private static final String AUTH_CER_STATE_SDKJ = "jp.co.velralio.advop.auth.CER_STATE_SDKJ_LIST";

	/**
	 * Issue to cancel the authentication state in mandatory.
	 */
	private static final String LOGOUT_ASK = "jp.co.velralio.advop.auth.LOGOUT_ASK";
	/**
	 * Issue a request to forced Authentication state and Profile transmission
	 * release and cancellation.
	 */
	private static final String LOGOUT_ASK_SCANTOME = "jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME";

	/**
	 * A request Notify changes of the limited features for each application
	 */
	private static final String CER_SETTING_ASK = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
	/**
	 * A request to change the certification state.
	 */
	private static final String CER_STATE_ASK = "jp.co.velralio.advop.auth.CER_STATE_ASK";

	/**
	 * Update notice to the limited features for each application
	 */
	private final static String AUTH_CER_SETTING_SYS = "jp.co.velralio.advop.auth.CER_SETTING_SYS";

	/**
	 * Log in after successful Authentication
	 */
	private static final String AUTH_LOGIN_SUCCESS = "jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS";
	/**
	 * Logout after successful Authentication
	 */
	private static final String AUTH_LOGOUT_SUCCESS = "jp.co.velralio.advop.auth.AUTH_LOGOUT_SUCCESS";

	/**
	 * Notice that the reset process in Authentication phase
	 */
	private static final String AUTH_LOGIN_INITIALIZE = "jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE";

	/**
	 * Cancel event to login panel
	 */
	private static final String NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN";

	/**
	 * Request for billing code acquisition
	 */
	public final static String ACTION_REQ_GET_BILLING_CODE = "jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE";

	/**
	 * Notify to change the billing code
	 */
	public final static String ACTION_NOTIFY_BILLING_CODE_CHANGED = "jp.co.velralio.advop.auth.NOTIFY_BILLING_CODE_CHANGED";

	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_ENABLE = "ENABLE";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_START_HOUR = "HOUR";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_START_MINUTE = "MINUTE";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_TERM = "TERM";

	/*
	 * UI ACTION
	 *
	 */

	/**
	 * This action display application on Front surface
	 *
	 * Home screen of instruction of application that you want to display on
	 * the foreground.
	 */
	public static final String ACTION_HOME = "ACTION_HOME";

	/**
	 * This action to refresh the home screen
	 *
	 * This is an instruction to refresh the screen because of changes in the
	 * state of Certified Home screen
	 * If in to display the Home screen when receive this Intent, and also
	 * display the state when the state is stable, and then to be consumed the
	 * Intent.
	 * If the state is transition and will occur during the transition of
	 * state, to be saved the Home screen reflects the latest state until the
	 * update.
	 */
	public static final String ACTION_HOME_REFRESH = "ACTION_HOME_REFRESH";

	/**
	 * This action to refresh the home screen
	 *
	 * This is an instruction to refresh the screen because of changes in the
	 * state of Certified Home screen
	 * If in to display the Home screen when receive this Intent, and also
	 * display the state when the state is stable, and then sent back with
	 *  Intent. To be forwarded Intent to return to the receiver (when within
	  * the Home screen is returned in normal).
	  * If the state is transition and will occur during the transition of
	  * state, to be saved the Home screen reflects the latest state until the
	  * update.
	  */
	public static final String ACTION_HOME_REFRESH_FINISH = "REFRESH_FINISH";

	private static final long NOTIFY_AUTH_SCREEN_RESTRICT_DELAY_TIME = 1000L;

	/**
	 * This action to hide the Home screen
	 *
	 * This is an instruction to hide the Home screen for the certification
	 * process to transition.
	 * If the home screen is not operating when receiving the screen will
	 * display for the status, and then consumes the Intent.
	 */
	public static final String ACTION_HOME_HIDE = "ACTION_HOME_HIDE";

	/**
	 * This action to display the Home screen
	 *
	 * This is an instruction to hide the Home screen was hidden due to
	 * changes in the state of certified. When you receive this Intent, If you
	 * are displaying a Home screen, and consumes the Intent.
	 */
	public static final String ACTION_HOME_DISPLAY = "ACTION_HOME_DISPLAY";

	/**
	 * Auxiliary data specifying home or logout buttons for Home tap
	 * operation. String type.
	 */
	public static final String AUTH_EXTRA_LOGOUT_BUTTON = "jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON";

	/**
	 * Auxiliary data, Enabled/disabled status of the login/logout buttons.
	 * Boolean type.
	 */
	public static final String AUTH_EXTRA_LOGOUT_BUTTON_ENABLE = "jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE";

	private static final String AUTH_INFO_SERVICE = "service";
	private static final String AUTH_INFO_DOC_ADMIN = "doc_admin";
	private static final String AUTH_INFO_CERTIFICATE_USER = "certificate_user";
	private static final String AUTH_INFO_SUPER_VISOR = "super_visor";
	private static final String AUTH_INFO_NETWORK_ADMIN = "network_admin";
	private static final String AUTH_INFO_USER_ADMIN = "user_admin";
	private static final String AUTH_INFO_MACHINE_ADMIN = "machine_admin";
	private static final String AUTH_INFO_CHEETAH_SERVICE = "cheetah_service";
	private static final String AUTH_INFO_CHEETAH_DESIGNER = "cheetah_designer";

	/**
	 * Authentication information request
	 */
	private static final String ACTION_GET_AUTH_INFO = "jp.co.velralio.advop.auth.GET_AUTH_INFO";

	/**
	 * Response to an authentication information request
	 */
	public static final String ACTION_RES_GET_AUTH_INFO = "jp.co.velralio.advop.auth.RES_GET_AUTH_INFO";
	private static final String GET_AUTH_INFO_MDL_NAME = "req_mod_name";
	private static final String GET_AUTH_INFO_NEED_BILLING_CODE = "need_billing_code";

	private static final String AUTH_BUTTON = "jp.co.velralio.advop.auth.AUTH_BUTTON";
	private static final String AUTH_BUTTON_PRESS_LOGIN = "jp.co.velralio.advop.banner.DISPLAY_LOGIN ";
	private static final String AUTH_BUTTON_PRESS_LOGOUT = "jp.co.velralio.advop.banner.REQUEST_LOGOUT ";
	private static final String AUTH_BUTTON_OFF = "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF";
	private static final String AUTH_BUTTON_LOGIN = "jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN";
	private static final String AUTH_BUTTON_LOGOUT = "jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT";
	private static final String EXTRA_PACKAGE_NAME = "packageName";

	/**
	 * Package name of the requesting application
	 */
	public static final String EXTRA_REQ_GET_BILLING_CODE_PACKAGE_NAME = "packageName";

	/**
	 * This action to login/logout panel display requests.
	 *
	 * If you have clicked the login/ Logout button while logged in
	 * authentication, notify of the event occurred on the component.
	 */
	public static final String ACTION_AUTH_BUTTON_PRESS_EVENT = "jp.co.velralio.advop.auth.AUTH_BUTTON_PRESS_EVENT";

	/**
	 * button type
	 */
	public static final String EXTRA_KEY_AUTH_BUTTON_PRESS_EVENT_BUTTON_TYPE = "buttonType";

	/**
	 * Value that indicates if the button type is login button
	 */
	public static final String EXTRA_VALUE_AUTH_BUTTON_PRESS_EVENT_BUTTON_TYPE_LOGIN = "login";

	/**
	 * Value that indicates if the button type is logout button
	 */
	public static final String EXTRA_VALUE_AUTH_BUTTON_PRESS_EVENT_BUTTON_TYPE_LOGOUT = "logout";

	/**
	 * Indicates if the there are credentials of the logged in user
	 */
	public static final String EXTRA_KEY_AUTH_BUTTON_PRESS_EVENT_LOGOUT_CONFIRM = "logoutConfirm";

	private static final String AUTH_CER_SETTING = "jp.co.velralio.advop.auth.CER_SETTING";
	private static final String AUTH_CER_STATE = "jp.co.velralio.advop.auth.CER_STATE";
	private static final String AUTH_CER_STATE_INFO_USER_ID = "user_id";
	private static final String AUTH_CER_STATE_INFO_USER_NAME = "user_name";
	private static final String AUTH_CER_STATE_INFO_CERTIFICATE_USER = "certificate_user";
	private static final String AUTH_CER_STATE_INFO_CHEETAH_DESIGNER = "cheetah_designer";
	private static final String AUTH_CER_STATE_INFO_CHEETAH_SERVICE = "cheetah_service";
	private static final String AUTH_CER_STATE_INFO_CONTROLLER_SERVICE = "service";
	private static final String AUTH_CER_STATE_INFO_DOC_ADMIN = "doc_admin";
	private static final String AUTH_CER_STATE_INFO_MACHINE_ADMIN = "machine_admin";
	private static final String AUTH_CER_STATE_INFO_NETWORK_ADMIN = "network_admin";
	private static final String AUTH_CER_STATE_INFO_SUPER_VISOR = "super_visor";
	private static final String AUTH_CER_STATE_INFO_USER_ADMIN = "user_admin";
	private static final String AUTH_TICKET_INFO_USER_ADDRESS = "user_address";
	private static final String AUTH_TICKET_INFO_ENTRYID = "ticket_info_entryid";
	private static final String AUTH_TICKET_INFO_EXIST = "ticket_info_exist";
	private static final String AUTH_APL_ALL = "all";
	private static final String AUTH_APL_SCAN = "scan";
	private static final String AUTH_APL_PRINTER = "printer";
	private static final String AUTH_APL_FAX = "fax";
	private static final String AUTH_APL_COPY = "copy";
	private static final String AUTH_APL_DOCBOX = "docbox";
	private static final String AUTH_APL_BROWSER = "browser";
	private static final String AUTH_APL_SYS = "sys";
	private static final String AUTH_APLI_SDKJ = "sdkj";
	private static final String AUTH_APL_SDK1 = "sdk1";
	private static final String AUTH_APL_SDK2 = "sdk2";
	private static final String AUTH_APL_SDK3 = "sdk3";
	private static final String AUTH_LIMIT_FUNC_SCAN = "limit_func_scan";
	private static final String AUTH_LIMIT_FUNC_PRINTER = "limit_func_printer";
	private static final String AUTH_LIMIT_FUNC_PRINTER_COLOR = "limit_func_printer_color";
	private static final String AUTH_LIMIT_FUNC_FAX = "limit_func_fax";
	private static final String AUTH_LIMIT_FUNC_COPY = "limit_func_copy";
	private static final String AUTH_LIMIT_FUNC_COPY_COLOR = "limit_func_copy_color";
	private static final String AUTH_LIMIT_FUNC_DOCBOX = "limit_func_docbox";
	private static final String AUTH_LIMIT_FUNC_BROWSER = "limit_func_browser";
	private static final String AUTH_LIMIT_FUNC_SYS = "limit_func_sys";
	private static final String AUTH_LIMIT_FUNC_SDKJ = "limit_func_sdkj";
	private static final String Auth_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE = "enable";
	private static final String Auth_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID = "productid";
	private static final String AUTH_LIMIT_FUNC_SDK1 = "limit_func_sdk1";
	private static final String AUTH_LIMIT_FUNC_SDK2 = "limit_func_sdk2";
	private static final String AUTH_LIMIT_FUNC_SDK3 = "limit_func_sdk3";

	private static final String AUTH_LIMIT_FUNC_SCAN_LOGOUT = "limit_func_scan_logout";
	private static final String AUTH_LIMIT_FUNC_PRINTER_LOGOUT = "limit_func_printer_logout";
	private static final String AUTH_LIMIT_FUNC_FAX_LOGOUT = "limit_func_fax_logout";
	private static final String AUTH_LIMIT_FUNC_COPY_LOGOUT = "limit_func_copy_logout";
	private static final String AUTH_LIMIT_FUNC_DOCBOX_LOGOUT = "limit_func_docbox_logout";
	private static final String AUTH_LIMIT_FUNC_BROWSER_LOGOUT = "limit_func_browser_logout";
	private static final String AUTH_LIMIT_FUNC_SYS_LOGOUT = "limit_func_sys_logout";
	private static final String AUTH_LIMIT_FUNC_SDKJ_LOGOUT = "limit_func_sdkj_logout";

	/**
	 * Bit layout of the limit_func_sys role mask. The CER_STATE extras built by sendCerState and
	 * receiveCerStateAsk report a role as true when its bit is clear. sendAuthInfo and
	 * receiveCerSettingAsk report a role as true when its bit is set. mLimitList repeats the same
	 * values, keyed by extra name.
	 */
	private static final int BIT_LIMIT_FUNC_ADMIN_MACHINE = 0x01;
	private static final int BIT_LIMIT_FUNC_ADMIN_USER = 0x02;
	private static final int BIT_LIMIT_FUNC_ADMIN_DOCUMENT = 0x04;
	private static final int BIT_LIMIT_FUNC_ADMIN_NETWORK = 0x08;
	private static final int BIT_LIMIT_FUNC_CERTIFICATE_USER = 0x10;
	private static final int BIT_LIMIT_FUNC_SUPERVISOR = 0x20;
	private static final int BIT_LIMIT_FUNC_SERVICE = 0x40;
	private static final int BIT_LIMIT_FUNC_CHEETAH_SERVICE = 0x80;
	private static final int BIT_LIMIT_FUNC_CHEETAH_DESIGNER = 0x100;
	public static final String AUTH_CER_STATE_INFO_PRIORITY_FUNC_ID = "priority_func_id";
	private static final String CHANGE_SP_MODE_ACTION = "jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION";

	private static final String DISP_STOP_INFO_KEY_DISP = "disp";
	private static final String DISP_STOP_INFO_VALUE_ON = "on";
	private static final String DISP_STOP_INFO_VALUE_OFF = "off";

	private static final String EXTRA_KEY_DISP_SP_INFO_DISP = "disp";
	private static final String EXTRA_VALUE_DISP_SP_INFO_ON = "on";
	private static final String EXTRA_VALUE_DISP_SP_INFO_OFF = "off";

	private static final String GET_SP_MODE_INFO = "jp.co.velralio.advop.auth.GET_SP_MODE_INFO";

	/**
	 * Values of the MODE extra of APPLI_OFFLINE_RESULT. receiveAppliOfflineResult reinitializes
	 * the service when the mode is APPOFF_MODE_OFFLINE_REBOOT (3). receivePanelWakeUp forces
	 * APPOFF_MODE_OFFLINE (1) with detail 0.
	 */
	public static final int APPOFF_MODE_ONLINE = 0;
	public static final int APPOFF_MODE_OFFLINE = 1;
	public static final int APPOFF_MODE_OFFLINE_ALT = 2;
	public static final int APPOFF_MODE_OFFLINE_REBOOT = 3;

	private static final String APPLI_OFFLINE_MODE = "MODE";
	private static final String APPLI_OFFLINE_MODE_DETAIL = "MODE_DETAIL";
	private static final String APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";

	/**
	 * Values of the MODE_DETAIL extra. receiveStartLogin uses them only on its LUI path: while the
	 * detail is SPMODE, UPMODE, EX, PAPER or ADDRESS, a direct login started with the LUI shown is
	 * refused.
	 */
	public static final int APPOFF_MODE_DETAIL_ONLINE = 0;
	public static final int APPOFF_MODE_DETAIL_SPMODE = 1;
	public static final int APPOFF_MODE_DETAIL_UPMODE = 2;
	public static final int APPOFF_MODE_DETAIL_EX = 3;
	public static final int APPOFF_MODE_DETAIL_PAPER = 6;
	public static final int APPOFF_MODE_DETAIL_ADDRESS = 7;

	private static final String ACTION_KEY_REJECT = "jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT";

	private static final String LINK_START_ACTIVITY = "LINK_START_ACTIVITY";
	private static final int COPY_COLOR_MASK = 31;

	private static final String LOGOUT = "LOGOUT";
	private static final String HOME_DISPLAY_REASON = "HOME_DISPLAY_REASON";
	private static final String LOGIN_RESULT_DIRECT = "jp.co.velralio.advop.auth.LOGIN_RESULT";
	private static final String LOGOUT_RESULT_DIRECT = "jp.co.velralio.advop.auth.LOGOUT_RESULT";
	private static final String LOGOUT_RESULT_RESULT = "result";
	private static final String EXTRA_AUTH_CER_STATE_REASON = "reason";

	private static final String EXTENSION_INFO = "extensionInfo";

	private static final String EXTRA_VALUE = "value";
	private static final String EXTRA_RESOURCE = "resource";
	private static final String EXTRA_DISPLAY = "display";
	private static final String AUTH_IS_REMOTE_LOGIN = "is_remote_login";
	private static final String INTENT_EXTRA_KEY_SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT = "SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT";

	private static final String INTENT_ACTION_DISP_SP_INFO = "jp.co.velralio.advop.legacy.DISP_SP_INFO";
	private static final String INTENT_ACTION_DISP_USER_TOOL_INFO = "jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO";
	private static final String INTENT_ACTION_LUI_ONPAUSE_CALLED = "jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED";
	private static final String INTENT_ACTION_LUI_ONRESUME_CALLED = "jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED";
	private static final String INTENT_EXTRA_KEY_RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";

	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_PARAM_SOL_POWER_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_CER_COND_BREAK_ASK = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_SYSPARAM = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_SDKJ_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_DEVICE_STATUS = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_CHANGE_EXT_LOGIN_USER_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_STATUS = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus";
	public static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_CER_COND_BREAK_RESULT = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult";
	public static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_CER_STATE_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo";

	/**
	 * ResourceObject in resource that has been changed
	 */
	public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

	private static final String INTENT_EXTRA_KEY_POWER_MODE = "POWER_MODE";
	private static final String ACTION_NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN
			= "jp.co.velralio.advop.auth.custom.ui.NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN";

	private static final String ACTION_NOTIFY_PRECEDENCE_AUHT_EFFICIENCY
			= "jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY";
	private static final String ACTION_GET_PRECEDENCE_AUHT_EFFICIENCY
			= "jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY";

	private static final String ACTION_GET_DISP_INFO = "com.android.launcher.action.GET_DISP_INFO";
	private static final String ACTION_DISP_INFO = "com.android.launcher.action.DISP_INFO";
	private static final String DISP_INFO_KEY_DISP = "disp";
	private static final String KEY_DISP = "disp";

	private static final String EXTRA_SETTING = "setting";

	private static final String ACTION_DISP_STOP_INFO = "jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO";

	private static final String AUTHENTICATE_BOOT_COMP = "jp.co.velralio.advop.auth.AUTHENTICATE_BOOT_COMP";

	private static final String DISPLAY_WORKSPACE = "com.android.launcher.action.DISPLAY_WORKSPACE";
	private static final String DISPLAY_WORKSPACE_KEY_REASON = "reason";
	private static final int DISPLAY_WORKSPACE_REASON_ETC = 0;
    private static final int DISPLAY_WORKSPACE_REASON_LOGOUT = 1;

    private static final String KEYCODE_SET_DESIGNER = "keycode_set_designer";
    private static final String KEYCODE_SET_SERVICE = "keycode_set_service";

	public static final String INTENT_HOME = "com.android.launcher";
	public static final String LANGUAGE_CHANGE_RECEIVE = "android.intent.action.LOCALE_CHANGED";
	public static final String PANEL_WAKEUP = "jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO";


	/**
	 * Retries a CER_STATE broadcast that failed because mAplAclManager was not ready to build the
	 * disabled-app list. sendCerState posts it 30 seconds out, and mEnableGetUserAclDataListener
	 * reposts it at once when user ACL data becomes available. The retry always resends with
	 * reason LOGIN, whatever reason the failed call had.
	 */
	private class SendCerStateTask implements Runnable{
		@Override
		public void run() {
			Log.i(TAG, "SendCerStateTask run");
			// Change the condition to allow for re-processing
			mSendCerStateTask = null;
			// Provides acl settings when allowed
			mAplAclManager.setRunTask();
			sendCerState(AuthCerState.Reason.LOGIN);
		}
	}
	/**
	 * Hold times in milliseconds for logout notifications deferred by PendingProcessStateTask.
	 * setNextAuthState holds for 10 seconds when the user tool is off and 5 seconds otherwise.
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
	private static final int SP_KIND_SERVICE = 0;
	private static final int SP_KIND_DESIGNER = 1;

	public static final String RES_GET_AUTH_INFO_RESULT = "result";

	// Key code of init
	private final String INIT_KEYCODE = "init";

	// Color mask for printer. (01101)
	private static final int PRINTER_COLOR_MASK = 0x0D;

	/**
	 * Delays in milliseconds. receiveDispHome waits 300 ms before applying a home hide when
	 * before-app-startup is enabled. sendDispAuthButton waits 200 ms before turning a login button
	 * off.
	 */
	private static final long WAIT_FOR_SURPLUS_HIDE_LOGIN_SCREEN = 300;
	private static final long WAIT_FOR_SEND_AUTH_BUTTON_OFF = 200;

	private static final int RESOURCE_DEFAULT_VALUE = -1;
	/**
	 * Retry policy matching the timings below. receiveGetAuthInfo makes three attempts, with a
	 * one-second back-off on HTTP 503. setNextGetPrecedenceAuthEfficiency retries after one
	 * second. condBreakTimeout fires one second after the logout asks are sent.
	 */
	private static final int RETRY_COUNT = 3;
	private static final int RETRY_TIME_INTERVAL = 1000;
	private static final int RETRY_TIME_GET_PRECEDENCE_AUHT_EFFICIENCY = 1000;
	private static final int TIMEOUT_TIME = 1000;
	private static final int VALID_SETTING = 1;

	/** Limit function list */
	private HashMap<String, Integer>  mLimitList = new HashMap<String, Integer>(){

		private static final long serialVersionUID = 1L;

		{
			// Maps each role extra name to its bit in limit_func_sys, from 1 for machine_admin to
			// 256 for cheetah_designer. sendAuthInfo and receiveCerSettingAsk iterate it to emit
			// one boolean per role. HashMap iteration order is unspecified, but that only changes
			// the order of the log text.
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

	/**
	 * Last IC card reader state. setIccStatus passes every change to the one-shot manager, the
	 * screen control and the overlay manager. onCreate and initState reset it to CONNECT, so
	 * receiveIccStatus always has a non-null previous value to compare with.
	 */
	private AuthService.IccState iccState;

	/**
	 * Set once receiveSysparam has seen SP service info. It is sent as the init extra of
	 * SP_MODE_INFO_CHANGED and of GET_SP_MODE_INFO answers, and initState clears it.
	 */
	private boolean isInitSpModeInfo;		// if initialized flag

	/**
	 * Priority-app time window from the settings answer. It stays null until a valid answer
	 * arrives and is reset by onCreate and initState. While it is null or disabled,
	 * receivePowerModeAsk never rejects a power mode change.
	 */
	private PrecedenceAuthEfficiency precedenceAuthEfficiency;

	/**
	 * Whether the authentication device reported status "1". setAuthDeviceStatus mirrors it to the
	 * managers, and receiveIccStatus skips display updates while it is false.
	 */
	private boolean isAuthDeviceStatus;

	private AplAclManager mAplAclManager;
	private String mAppName;
	/**
	 * Latest certification state from the monitor service; null after initState.
	 * GetAuthUserInfoTask reads it when the task finishes, not when it starts, so a newer value
	 * that arrives during the fetch is the one published.
	 */
	private AuthCerStateInfo mAuthCerStateInfo;
	/**
	 * Authentication configuration whose admin bits choose user or admin authentication
	 * management. It is null until the first AuthInfo arrives, and setAuthInfo copies every change
	 * to the managers.
	 */
	private AuthInfo mAuthInfo;
	private AbstractAuthLogicServer mAuthLogicServer;
	private Set<AbstractDynamicBroadcastReceiver> mDynamicReceiverList;
	private AbstractLoginScreen mLoginScreen;
	private BroadcastReceiver mReceiver;
	private Set<BroadcastReceiver> mStaticReceiverList;

	private LoginScreenControl mLoginScreenControl = null;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager = null;

	/**
	 * Set by doLogout when a logout happens while the user tool is open. The home screen is then
	 * shown when DISP_USER_TOOL_INFO later reports the tool closed.
	 */
	private boolean isLogoutOnUserTool = false;

	/**
	 * Handler() binds to the looper of the thread that constructs the service. This handler only
	 * runs the delayed auth-screen restriction notice.
	 */
	private Handler mainThreadHandler = new Handler();
	private Runnable currentDelayedNotifyAuthScreenRestrictTask = null;
    /**
     * Ensures only the first start intent is routed to the AuthInfo, AuthCerStateInfo and Sysparam
     * handlers in onStart. Later start intents reach only the static receivers.
     */
    private boolean mIsEnableDynamicReceiver = false;

	/**
	 * Current state of the main machine; only setNextAuthState writes it. BOOT_READY lasts until
	 * onCreate moves the machine to INITIAL_WAIT.
	 */
	private EventNotifyState.AuthState mAuthState = EventNotifyState.AuthState.BOOT_READY;
	/**
	 * External (EQ) login state. It is tracked apart from mAuthState and driven only by
	 * AuthCerStateInfo with cer_kind 1 and by initState.
	 */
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
	 * SP bits ORed into the setting role mask. 0x180 sets both the 0x80 and the 0x100 role bits.
	 */
	private int auth_setting_limit_func_sys_sp = 0x180;
	/**
	 * 1 when Sysparam reports copy colour certification 0, otherwise 0. It stays 1 until Sysparam
	 * arrives, and it masks copy restrictions in both the logged-out and logged-in paths.
	 */
	private int auth_setting_limit_func_copy_color = 1;
	/**
	 * Bit 0 of the inverted legacy certification mask from AuthInfo. When it is 1,
	 * auth_setting_limit_func_copy takes the colour mask; otherwise copy is 0. Both
	 * receiveAuthInfo and receiveSysparam recompute the copy value from the latest pair, so either
	 * arrival order gives the same result.
	 */
	private int auth_setting_limit_func_copy_tmp = 0;
	/**
	 * Five-bit inverse of the Sysparam copy colour value. For example, 6 (00110) gives 25 (11001).
	 */
	private int auth_setting_limit_func_copy_color_tmp = 0;
	private int auth_setting_limit_func_copy = 0;
	private int auth_setting_limit_func_docbox = 0;
	private int auth_setting_limit_func_fax = 0;
	private int auth_setting_limit_func_scanner = 0;
	private int auth_setting_limit_func_printer = 0;
	private int auth_setting_limit_func_browser = 0;
	/**
	 * One setting entry per mSdkJList slot, in slot order. Each entry is a map holding productid
	 * (a long) and enable (an int).
	 */
	private ArrayList<HashMap<String,Object>> auth_setting_limit_func_sdkj_list = new ArrayList<HashMap<String, Object>>();

	/** Standby authority for the logout execution */
	private String auth_state_user_name = "";
	/**
	 * The auth_state_* fields hold what sendCerState publishes and receiveCerStateAsk answers.
	 * GetAuthUserInfoTask fills them after a login, and sendAuthCerStateInfoInitialDisp resets
	 * them for the logged-out display.
	 */
	private String auth_state_user_id = "";
	private int auth_state_limit_func_sys = 0;
	/**
	 * spModeLogin overrides this to 256 for kind 0 or 128 for kind 1, leaving one of the two SP
	 * bits clear. SP logout and initState put it back to 384.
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
	/**
	 * Ticket fields copied from AuthCerStateInfo. While ticket_info_exist is 1, sendCerState does
	 * not replace a pending ACL retry.
	 */
	private int ticket_info_exist = 0;
	private double ticket_info_entryid = 0;
	private String ticket_info_user_address = "";
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
	private int auth_state_limit_func_copy_color = 0;
	private int auth_state_limit_func_printer_color = 0;

	/**
	 * Snapshot of the logged-out restrictions. It is taken at the end of
	 * sendAuthCerStateInfoInitialDisp and sent with every CER_STATE as the *_logout extras.
	 */
	private int auth_state_limit_func_sys_logout = 0;
	private int auth_state_limit_func_copy_logout = 0;
	private int auth_state_limit_func_fax_logout = 0;
	private int auth_state_limit_func_printer_logout = 0;
	private int auth_state_limit_func_scan_logout = 0;
	private int auth_state_limit_func_docbox_logout = 0;
	private int auth_state_limit_func_browser_logout = 0;
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list_logout = new ArrayList<HashMap<String, Object>>();

	/**
	 * SP mode protect value from Sysparam. Any nonzero value makes receiveChangeSpModeAction
	 * refuse entry to SP mode.
	 */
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
	/**
	 * Footers appended after the six common bytes. getKeyCodeService and getKeyCodeDesigner each
	 * build one header, common part and footer sequence.
	 */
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

	/**
	 * Launcher visibility as "on" or "off". It stays null until the first DISP_INFO, home intent
	 * or launcher answer, and while it is null isAuthReady is false and no login can be offered.
	 */
	private String home_disp_state = null;
	/**
	 * True when the latest home display came from PUSH_FUNCTION_KEY. Such a display hides the
	 * login button and keeps the auth screen restricted until the owner-change dialog closes or
	 * another home reason arrives.
	 */
	private boolean mIsHomeDispReasonPushFuncKey = false;

	/**
	 * User tool visibility taken from the disp extra of DISP_USER_TOOL_INFO. Every check compares
	 * against "off", so a missing extra counts as shown.
	 */
	private String user_tool_disp_state = VALUE_OFF;
	private PanelStateManager mPanelStateManager;

	/**
	 * True while the job stop screen is shown. It blocks logout, SP mode entry and condition
	 * breaks, and it keeps the auth screen restricted in most states.
	 */
	private boolean mIsDispStopInfo = false;

	/**
	 * Restriction value most recently decided by checkAndNotifyAuthScreenRestrictStatus. The first
	 * call always notifies the login screen; later calls notify only on a change.
	 */
	private boolean mIsAuthScreenRestrict = true;
	private boolean mIsAuthScreenRestrictInitialized = false;

	public static final String RES_GET_AUTH_INFO_MDL = "req_mod_name";

	public static final String RES_GET_AUTH_INFO_USRNAME = "user_name";
	public static final String RES_GET_AUTH_INFO_USRNAME_CHAR = "char_code_id_user_name";

	public static final String RES_GET_AUTH_INFO_PASSWORD = PASSWORD;
	public static final String RES_GET_AUTH_INFO_PASSWORD_CHAR = "char_code_id_password";

	public static final String RES_GET_AUTH_INFO_BILLING_CODE  = "billing_code";
	public static final String RES_GET_AUTH_INFO_DRIVER_ENCRYPT = "driver_encryption";

	public AuthenticationService() {
		super();
	}

	private boolean mIsAuthScreenRequested = false;

	/**
	 * True while a condition-break ask waits for app answers. receiveLogoutAsk (on a refusal) and
	 * condBreakTimeout each answer only if it is still set, and both clear it while holding
	 * mMutexObj, so each ask is answered at most once.
	 */
	private boolean mIsTimeOutOperate = false;
	private Object mMutexObj = new Object();

	private final Handler mHandler = new Handler();

	/**
	 * Set when a login result arrives during INITIAL_WAIT. setNextAuthState publishes it on
	 * leaving that state. Disconnection, panel wake-up, doLogout and initState drop it.
	 */
	private boolean isPendingLoginResult = false;
	/**
	 * Clients waiting for the outcome of a logout they requested. They are answered and the list
	 * cleared when the condition-break result or a failed logout result arrives.
	 */
	private List<AuthenticationClient> mAuthenticationClientList = new ArrayList<AuthenticationClient>();
	private boolean mLuiDispState = false;
	/**
	 * Counter stamped on LOGOUT_ASK and LOGOUT_RESULT broadcasts and incremented after each one.
	 * Every such broadcast carries a distinct number, starting from 1.
	 */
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
	/**
	 * Set when a login button press forced the auth screen for before-app-startup. It is cleared
	 * when that forced display is withdrawn after login or on cancel.
	 */
	private boolean mIsPressLoginButton = false;
	private PriorityAppSetting mPriorityAppSetting = null;
	/**
	 * One-shot flag set on panel wake-up when the priority app needs auth. isLoginPowerModeState
	 * consumes it to allow one direct login, and requestAuthBeforeAppStartup clears it.
	 */
	private boolean mIsPanelWakeUp = false;
	/**
	 * Set on a LOGOUT_OPERATING to LOGOUT transition that happens with no user tool, SP screen or
	 * interrupt, while a priority app needs auth. It lifts the home-screen restriction and is
	 * cleared on LOGIN.
	 */
	private boolean mIsPriorityLogout = false;
	/**
	 * Set by doLogout when home is shown and the priority app needs no auth. It keeps the screen
	 * restricted during LOGOUT_OPERATING and is cleared on LOGIN.
	 */
	private boolean mIsInvisibleScreen = false;
	private Runnable currentHideAuthScreenTask = null;
	/**
	 * Whether the current login began while the LUI was shown. A home display resets it.
	 */
	private boolean mIsLoginTriggerLui = false;
	private SpLogoutManager mSpLogoutManager = null;
	/**
	 * sendAuthInfoAndAuthCerState publishes nothing until both flags are true and mAuthInfo is
	 * set. A lost connection and initState clear both flags.
	 */
	private boolean mIsReceiveSysparam = false;
	private boolean mIsReceiveSdkjInfo = false;
	/**
	 * Last CER_SETTING and CER_STATE intents, kept to skip resending identical content.
	 */
	private Intent mAuthSettingIntent = null;
	private Intent mAuthStateIntent = null;
	private PrefsImportMode mPrefsImportMode = null;
	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager = null;
	private Runnable mSendAuthButtonOffWaitTask = null;
	/**
	 * Last button value broadcast on AUTH_BUTTON. sendDispAuthButton compares against it to delay
	 * the change from LOGIN to OFF.
	 */
	private String mBannerButtonState = "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF";
	LogoutLockAppNameManager mLogoutLockAppNameMan = null;
	/**
	 * Set by the first home intent that carries ACTION_HOME. After that, launcher customization
	 * answers no longer change home_disp_state.
	 */
	private boolean mIsActionHomeReceived = false;
	private List<GetAuthUserInfoTask> mCurrentRunningGetAuthUserInfoTasks = new ArrayList<GetAuthUserInfoTask>();
	/**
	 * Set by initialize(). While it is true, setNextAuthState and the AuthInfo, AuthCerStateInfo,
	 * Sysparam and SdkJInfo handlers do nothing. receivePanelWakeUp clears it.
	 */
	private boolean mIsInitializeFinished = false;
	private SendCerStateTask mSendCerStateTask = null;
	/**
	 * Non-null while logout notifications to the login screen are held back. It is cleared when
	 * the held events are replayed.
	 */
	private PendingProcessStateTask mPendingProcessStateTask = null;
	/**
	 * Created in onCreate before the first setNextAuthState, which copies it and would fail on
	 * null.
	 */
	private List<StateChangeListener> stateChangeListeners = null;

	// Answers a pending condition-break request when its timeout elapses
	private final Runnable condBreakTimeout = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "RUN start");
			synchronized (mMutexObj) {
				// The answer happens only if no app has refused yet, because receiveLogoutAsk
				// clears the flag when it answers "0" itself. A logout lock recorded by
				// LogoutLockAppNameManager turns the default yes into no.
				if(mIsTimeOutOperate){
					if(mLogoutLockAppNameMan.isLogoutLock()){

						Log.d(TAG, "CerCondBreakAsk NG isLockedLogout");
						answerCerCondBreak("0");

					}else{
						Log.d(TAG, "condBreakTimeout:run: answerCerCondBreak ok");
						answerCerCondBreak("1");
					}
				}
				mIsTimeOutOperate = false;
			}
			Log.d(TAG, "RUN end");
		}
	};

	/**
	 * Per-user priority app ids, keyed by user id and sent as priority_func_id. doLogout clears
	 * the map, and ConcurrentHashMap allows updates from other threads.
	 */
	private ConcurrentHashMap<String,String> mUserCustomizedPriorityAppIdMap = new ConcurrentHashMap<String, String>();

	 private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener
	 	= new PanelStateManager.PanelStateChangeListener(){

		@Override
		public void notifyPanelStateChanged(PanelStateManager.PanelState state) {
			Log.i(TAG, "notifyPanelStateChanged state[" + state + "]");
			// The restriction is re-evaluated immediately whenever the LCD turns on; other panel
			// states are ignored.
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

			// Home-key app visibility feeds both canLoginDispState and the restriction rules. A
			// change toward restricted is therefore announced after one second, and the banner
			// button is refreshed at once.
			checkAndNotifyAuthScreenRestrictStatus(true);
			updateAuthButton();

		}
	};

	private AclUserInfoManager.EnableGetUserAclDataListener mEnableGetUserAclDataListener = new AclUserInfoManager.EnableGetUserAclDataListener(){
		@Override
		public void notifyEnableGetUserAclData() {
			Log.i(TAG, "notifyEnableGetUserAclData task:"+mSendCerStateTask);
			// Cuts the 30-second ACL retry short. When user ACL data becomes available, a pending
			// SendCerStateTask is replaced by one posted to run at once. Nothing happens if no
			// retry is pending.
			if(mSendCerStateTask!=null){
				mHandler.removeCallbacks(mSendCerStateTask);
				mSendCerStateTask = new SendCerStateTask();
				mHandler.post(mSendCerStateTask);
			}
		}
	};

	private boolean isPendingProcessState() {
		// A non-null task means setNextAuthState queues login-screen notifications instead of
		// delivering them.
		return (mPendingProcessStateTask != null);
	}

	private boolean isDispLogoutWaitingOnLogout() {
		// SPモードでも割り込み中でもなく、ホームが非表示の時はログアウト通知を待たせる
		DebugLogger.outputDebugLog("Auth:Serv","isDispLogoutWaitingOnLogout tool[" +
			user_tool_disp_state + "] sp[" + mSpModeDispState + "] int[" + mControllerStatusManager.isInterruptProcessing() + "] home[" +
			home_disp_state +"]");
		// Holds the logout display when no SP screen and no interrupt is shown and home is hidden.
		// A null home_disp_state does not count as hidden.
		return !mSpModeDispState && !mControllerStatusManager.isInterruptProcessing() && "off".equals(home_disp_state);
	}

	/**
	 * Moves the machine to notifyState's state and returns the previous state. Calls after
	 * initialize() and repeats of the current state do nothing, so listeners, sounds and entry
	 * actions fire only on real transitions. LOGOUT_OPERATING and the LOGOUT_OPERATING to LOGOUT
	 * step reach the login screen only after the restriction check near the end; other states are
	 * delivered before it.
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

		// The cache learns of the transition before any other side effect. Entering LOGIN clears
		// the invisible-screen and priority-logout flags so the next logout starts fresh.
		CachedLogicCustomizeStatus.getInstance().notifyNextAuthState(notifyState.getState());
		if (notifyState.getState() == EventNotifyState.AuthState.LOGIN) {
			// ログイン状態になったらフラグをリセットする
			mIsInvisibleScreen = false;
			mIsPriorityLogout = false;
		}
		mAuthState = notifyState.getState();
		Log.i("Auth:Serv", "setNextAuthState[" + pre + " -> " + mAuthState + "]");
		updateAuthButton();

		boolean loginOperateToLogoutEvent =
			(pre == EventNotifyState.AuthState.LOGOUT_OPERATING && notifyState.getState() == EventNotifyState.AuthState.LOGOUT);

		// Other transitions go to the login screen now, or into the pending task's queue while
		// logout notifications are held, so that delivery order is kept.
		if (!loginOperateToLogoutEvent && (notifyState.getState() != EventNotifyState.AuthState.LOGOUT_OPERATING)) {
			if (isPendingProcessState()) {
				DebugLogger.outputDebugLog("Auth:Serv","event is pended process.");
				mPendingProcessStateTask.addEventNotifyState(notifyState);
			} else {
				mLoginScreen.notifyState(notifyState);
			}
		}
		// Iterates over a copy so a listener can add or remove listeners during its callback
		// without breaking the loop.
		for (StateChangeListener listener : new ArrayList<StateChangeListener>(stateChangeListeners)) {
			if (listener != null) {
				listener.notifyStateChanged(notifyState);
			}
		}

		// A login result that arrived during INITIAL_WAIT is published now. The test uses pre, so
		// it fires on the first transition out of INITIAL_WAIT.
		if (pre == EventNotifyState.AuthState.INITIAL_WAIT
				&& isPendingLoginResult) {
			// 初期化待ちの間に保留していたログイン結果を通知する
			Log.i("Auth:Serv", "notify pendingLoginResult");
			isPendingLoginResult = false;
			sendLoginResultForBanner();
			sendAuthCerStateInfo(AuthCerState.Reason.LOGIN);
		}

		// Entering INITIAL_WAIT drops any pending result, so a result from before a reset is never
		// published.
		if (mAuthState == EventNotifyState.AuthState.INITIAL_WAIT) {
			isPendingLoginResult = false;
		}

		entryState(mAuthState);

		// Priority logout: on reaching LOGOUT with no user tool, SP screen or interrupt, while
		// before-app-startup is enabled and the priority app needs auth, the flag lets
		// checkAuthScreenRestrictStatus lift the home restriction.
		if (loginOperateToLogoutEvent) {
			if ("off".equals(user_tool_disp_state) && !mSpModeDispState && !mControllerStatusManager.isInterruptProcessing() && mAuthBeforeAppStartupManager.isEnable() && mPriorityAppSetting.getNeedAuth()) {
				mIsPriorityLogout = true;
			}

			// Starts holding the logout notification while home is hidden, for 10 seconds with the
			// user tool off and 5 seconds otherwise. receiveDispHome replays the held events early
			// when home appears.
			if (isDispLogoutWaitingOnLogout() && mPendingProcessStateTask == null) {
				// ログアウト通知を保留するタスクを開始する
				if ("off".equals(user_tool_disp_state)) {
					mPendingProcessStateTask = new PendingProcessStateTask(pre, 10000);
				} else {
					mPendingProcessStateTask = new PendingProcessStateTask(pre, 5000);
				}
				mPendingProcessStateTask.startTimer();
			}
		}
		// Records whether a login began while the LUI was shown. In LOGIN_OPERATING and
		// LOGIN_CANCEL this keeps the screen restricted while home is hidden.
		if (pre == EventNotifyState.AuthState.LOGOUT
				&& notifyState.getState() == EventNotifyState.AuthState.LOGIN_OPERATING) {
			// LUI表示中に開始されたログインかを記録する
			if (mLuiDispState) {
				mIsLoginTriggerLui = true;
			} else {
				mIsLoginTriggerLui = false;
			}
		}

		// Runs after mAuthState and the pending task are settled, so the restriction reflects the
		// new state before the deferred notifications below.
		checkAndNotifyAuthScreenRestrictStatus(false);

		// When isDispLogoutWaitingOnLogout is true here, the task was either created just above or
		// already existed, so the queue is never null. A running hold also captures the event.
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

	/**
	 * Runs entry actions for the two operating states: login wakes the panel and logout announces
	 * its start. Other states have no entry action.
	 */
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

	@Override
	public void addStateChangeListener(StateChangeListener stateChangeListener) {
		// Adds each listener only once. setNextAuthState calls every registered listener on each
		// real transition.
		if (!stateChangeListeners.contains(stateChangeListener)) {
			stateChangeListeners.add(stateChangeListener);
		}
	}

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
		// User authentication management means admin bits 0x02 and 0x10 are both set. For example,
		// admin 0x13 masks to 0x12 (18) and is true, while 0x02 alone masks to 2 and is false.
		return (mAuthInfo != null && (mAuthInfo.getAdmin() & 0x12) == 18);
	}

	private boolean nowAdminAuthManagement() {
		// Admin-only management means user management is off and any of the four low admin bits is
		// set. For example, admin 0x01 is true, and 0x12 is false because it is user management.
		return (mAuthInfo != null && !nowUserAuthManagement() && (mAuthInfo.getAdmin() & 0xf) > 0);
	}

	/**
	 * Decides whether the login screen may be offered now. It requires mAuthInfo and a known home
	 * state. Under user management, home or the home-key app must be shown; under admin
	 * management, the user tool must be closed. Any other configuration returns false.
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
		// Chooses the banner button from mAuthState, home visibility and management mode. The
		// method is synchronized so concurrent callers cannot interleave button decisions.
		boolean nowUserAuthManagement = nowUserAuthManagement();
		boolean nowAdminAuthManagement = nowAdminAuthManagement();

		Log.v("Auth:Serv", "updateAuthButton mAuthState:"+mAuthState+" home_disp_state:"+home_disp_state+" nowUserAuthManagement:"+nowUserAuthManagement+" nowAdminAuthManagement:"+nowAdminAuthManagement + " hdrpf[" + mIsHomeDispReasonPushFuncKey + "] mHomeDispReason[" + mHomeDispReason +"]" + " mIsHomeKeyAppDisplayed["+mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()+"]");

		switch (mAuthState) {
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN_OPERATING:
			case LOGIN_CANCEL:
			case BOOT_READY:
				// In logged-out states with home shown under user management, the login button is
				// hidden when home appeared through a function key, STATE_INFO_PRE_CLOSE or
				// LINK_START_ACTIVITY, unless a before-app-startup login is requested. Off home,
				// only a shown home-key app keeps it visible.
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
						sendAdminAuthManagementAuthButton();
					}
				} else {
					if (nowUserAuthManagement && mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
						sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
					} else {
						sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
					}
				}
				break;

			// SP mode always shows the logout button, whatever the management mode.
			case SP_LOGIN:
				sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT");
				break;

			// Logged in, or in the middle of a logout: the logout button shows only when some
			// management mode is active.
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
		// Admin management shows the login button only when the custom data has neither
		// LOGIN_LOGIC nor LOGIN_UI. The bitwise | evaluates both contains calls.
		AuthCustomData authCustomData = AuthCustomInfo.getInstance().getAuthCustomData();
		boolean isCustomCats = authCustomData.getKindList().contains(AuthCustomKind.LOGIN_LOGIC) | authCustomData.getKindList().contains(AuthCustomKind.LOGIN_UI);
		if (isCustomCats) {
			sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
		} else {
			sendDispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
		}
	}

	/**
	 * Sends an AUTH_BUTTON broadcast and records the value. A change from LOGIN to OFF waits 200
	 * ms in SendAuthButtonOffTask, and any other request in that window cancels it. So LOGIN, OFF,
	 * LOGIN within 200 ms rebroadcasts LOGIN but never OFF. Repeated OFF requests while waiting
	 * keep the first task.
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
	 * Tells the banner whether the extra logout button is enabled; receiveLoginResultEq enables it
	 * only during an EQ login.
	 */
	private void sendAuthExtraLogoutButton(boolean enable) {
		Log.i("Auth:Serv", "sendExtraLogoutButton mEqState:" + mEqState);
		Intent intent = new Intent("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON");
		intent.putExtra("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE", enable);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast before a permitted logout while an EQ login is active, with kind 1.
	 */
	private void sendPressedAuthButton() {
		Intent press_event_intent = new Intent();
		press_event_intent.setAction("jp.co.velralio.advop.auth.PRESSED_AUTH_BUTTON");
		press_event_intent.putExtra("kind", 1);
		sendBroadcast(press_event_intent);
	}

	/**
	 * Tells other components that the authentication service has started.
	 */
	private void sendAuthenticateBootComp() {
		Intent boot_intent = new Intent();
		boot_intent.setAction("jp.co.velralio.advop.auth.AUTHENTICATE_BOOT_COMP");
		sendBroadcast(boot_intent);
	}


	/**
	 * ConnectionStatusChangeListener
	 */
	private class ConnectionStatusChangeListenerImpl
	implements ConnectionStatusService.ConnectionStatusChangeListener {
		@Override
		public void notifyConnectableChanged(boolean connectable) {
			Log.d("Auth:Serv", "notifyConnectionStatusChanged [" + connectable + "]");

			// A lost connection drops the pending login result and the readiness flags, so
			// settings are published again only after fresh Sysparam and SdkJInfo arrive.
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
		// Builds the collaborators in dependency order. Factory products come first, then the
		// screen control, then the overlay and one-shot managers that take it, then the IC card
		// status manager they all share. The listener list must exist before the first
		// setNextAuthState, and dynamic receivers are registered only after the state is
		// INITIAL_WAIT.
		Log.i("Auth:Serv", "onCreate");
		super.onCreate();

		mAppName = getPackageName();
		mSingleCatsClient = new SingleCatsClient();
		mNormalAuthDisplaySender = new NormalAuthDisplaySender(mSingleCatsClient);

		// カスタムUI判定/インスタンス作成
		AuthCustomData data = AuthCustomInfo.getInstance().getAuthCustomData();
		// stopSelf only requests a stop; the rest of onCreate still runs.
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

		// mPanelStateManager is assigned only through setPanelStateManager, so it must already be
		// set when onCreate reaches this line.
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
		// Starts from a connected reader and a ready device. The first status broadcasts are
		// compared against these values, and the managers receive them at once.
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
		// The event receiver joins the factory's dynamic receivers so the loop below registers it.
		// It is also kept as mReceiver, the result receiver of this service's ordered broadcasts.
		mDynamicReceiverList.add(authEventReceiver);

		mReceiver = authEventReceiver;

		stateChangeListeners = new ArrayList<StateChangeListener>();

		// 認証状態を初期待ち状態に設定
		EventNotifyState next = new EventNotifyState().setState(EventNotifyState.AuthState.INITIAL_WAIT);
		// Needs stateChangeListeners and mLoginScreen, since the transition notifies both.
		setNextAuthState(next);

		// ダイナミックレシーバの登録
		for (AbstractDynamicBroadcastReceiver receiver : mDynamicReceiverList) {
			// Each receiver supplies its own filter and permission; AuthEventReceiver returns
			// null, so broadcasters need no permission.
			registerReceiver(receiver, receiver.createFilter(), receiver.getReceivePermission(), null);
		}

		// コントローラステータス管理の取得/登録
		mControllerStatusManager = ControllerStatusManager.getInstance(getApplicationContext());
		// Registers for controller status callbacks. isInterruptProcessing and the weekly timer
		// display are read through this manager.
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
		// Asks the launcher for its display state; the DISP_INFO answer sets home_disp_state.
		sendBroadcast(intent);

		//MonitorServiceに認証Serviceの起動通知送信
		sendAuthenticateBootComp();

		//監視サービスにSPモード情報の変更を通知
		sendSpModeInfoChanged();

		precedenceAuthEfficiency = null;

		// Registers for connectivity changes; onDestroy unregisters the same listener object.
		mConnectionStatusService = ConnectionStatusManager.getInstance();
		mConnectionStatusChangeListener = new ConnectionStatusChangeListenerImpl();
		mConnectionStatusService.registerConnectionStatusChangeListener(mConnectionStatusChangeListener);

		// Hands this service to the SP logout, import-mode and ACL singletons as their server. The
		// ACL listener shortens CER_STATE retries.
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



	private void showAction(String action) {
		Log.i("Auth:Serv", "onStart : actionName[" + action + "], mAuthState[" + getAuthState() + "]");
	}

	/**
	 * Handles the deprecated start callback. Every intent goes to each static receiver. Only the
	 * first start also dispatches AuthInfo, AuthCerStateInfo or Sysparam carried as
	 * RESOURCE_OBJECT, using the same handlers as AuthEventReceiver.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("Auth:Serv", "onStart");
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			Serializable obj = intent.getSerializableExtra("RESOURCE_OBJECT");

			// スタティックレシーバへ受信インテントを配信する
			for (BroadcastReceiver receiver : mStaticReceiverList) {
				receiver.onReceive(this, intent);
			}
			if (!mIsEnableDynamicReceiver) {
				mIsEnableDynamicReceiver = true;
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
			// With AuthInfo known but login not offerable, the press is refused with the
			// invalidity sound. Without AuthInfo this check is skipped.
			SoundGenerator.soundInvalidity();

		} else if(mControllerStatusManager.isWeeklyTimerCodeDisplay() && "off".equals(user_tool_disp_state)) {
			// 週間タイマコード表示中で、ユーザーツール非表示の場合は無効音
			SoundGenerator.soundInvalidity();

		// 各状態ごとの個別制御を行う
		} else {
			// Only LOGOUT starts a login: it broadcasts the press event, which may also force the
			// auth screen for before-app-startup. Every other state ignores the press.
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
			// A logout button press uses the same path as client requests, with no client waiting
			// for the answer.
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
		if ("logout".equals(buttonType)) {
			intent.putExtra("logoutConfirm", logoutConfirm);
		}
		sendBroadcast(intent);
		// When before-app-startup is enabled but no startup request is active, a login press
		// forces the auth screen. mIsPressLoginButton is recorded so the forced display is
		// withdrawn after login or on cancel.
		if(mAuthBeforeAppStartupManager.isEnable() && !mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() && "login".equals(buttonType)) {
			mIsPressLoginButton = true;
			((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(true, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
		}
	}


	/**
	 * Logout is refused while the cer state has bit 0x40 clear (the service role in CER_STATE)
	 * outside SP_LOGIN, or while the job stop screen is shown. For example, limit_func_sys 0x1BF
	 * has 0x40 clear, so canLogout is false in LOGIN.
	 */
	public boolean canLogout() {
		Log.d("Auth:Serv", "canLogout");
		boolean canLogout = true;

		if ((mAuthCerStateInfo != null) &&
				((mAuthCerStateInfo.getLimit_func_sys() & 0x40) == 0) &&
						!(equalsAuthState(EventNotifyState.AuthState.SP_LOGIN))) {
			Log.d("Auth:Serv", "Cant Logout (now gw service login) authcerstate["
					+ mAuthCerStateInfo.getLimit_func_sys() + "]");
			canLogout = false;
		}

		if (mIsDispStopInfo) {
			Log.d("Auth:Serv", "Cant logout (display all job stop screen)");
			canLogout = false;
		}

		return canLogout;
	}

	/**
	 * Dispatches a logout request. A refusal makes the invalidity sound only for button and direct
	 * requests; other types fail silently. Any client is answered with false.
	 */
	private void receiveReqLogout(RequestLogoutType type, AuthenticationClient authClient) {

		boolean canLogout = canLogout();

		if (!canLogout) {
			// ログアウト不可状態の場合
			switch (type) {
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
				// An active EQ login first broadcasts PRESSED_AUTH_BUTTON. After that, the state
				// decides: only LOGIN and SP_LOGIN can proceed.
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
		// A button press asks the UI to confirm; logoutConfirm is true when there is no AuthInfo
		// or its logout_disp is 0. Direct, LCD-off and automatic requests go straight to the logic
		// server and mark the logout as direct or automatic, so that its result is broadcast.
		switch (type) {
		case LOGOUT_BUTTON:
			sendAuthBottonPressEvent("logout", (mAuthInfo == null || mAuthInfo.getLogout_disp() == 0));
			break;
		case DIRECT_MODE:
		case LCD_OFF:
			// LCD画面OFF
		case AUTO_LOGOUT:
			mIsDirectOrAutoLogoutProcessing = true;
			requestLogout();
			break;
		default:
			// 無視
			break;
		}
		// The client is queued even for types that started nothing. It is answered when the
		// condition-break result or a failed logout result arrives.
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

		// SP logout is done locally, without the logic server: the state goes to LOGOUT, the
		// banner and home are updated, the SP bits return to 384, a logged-out CER_STATE is sent
		// and key reject is turned off.
		if (!mSpLogoutManager.isSpLogoutEnable()) {
			// ログアウト不可
			SoundGenerator.soundInvalidity();
			if (authClient != null) {
				authClient.notifyLogoutResult(false);
			}

		} else {
			// AuthState:SP_LOGIN -> AuthState:LOGOUT
			EventNotifyState next = new EventNotifyState().setState(EventNotifyState.AuthState.LOGOUT);

			setNextAuthState(next);

			mIsDirectSpState = false;
			sendLogoutToBanner();
			// ホーム画面表示
			dispHome();
			auth_state_limit_func_sys_sp = 384;
			// ログインボタン表示
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
			sendEnableKeyReject(false);
			if (authClient != null) {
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

		if (authClient != null) {
			// 受理しない
			authClient.notifyLogoutResult(false);
		}
	}

	/**
	 * 認証ロジックサーバにログアウトを要求します。
	 */
	private void requestLogout() {
		mAuthLogicServer.requestLogout(this);
	}


	private void receiveStartLogin(Intent intent) {
		// The restriction is computed before the flags below are read, because the LUI and
		// power-state exceptions only matter when the screen is restricted.
		boolean screenRestrict = checkAuthScreenRestrictStatus();
		PanelStateManager.PanelState state = null;
		if (mPanelStateManager != null) {
			state = mPanelStateManager.getPanelState();
		}
		// Accepts a direct login only when none is in progress, a management mode is active and
		// the state is LOGOUT. The screen must also be unrestricted, or the panel must be in a
		// login-capable power state, or the LUI must be shown with no stop screen, no SP screen
		// and an offline detail outside the listed modes.
		if (!mIsDirectLoginProcessing
				&& (true == nowAdminAuthManagement() || true == nowUserAuthManagement())
				&& equalsAuthState(EventNotifyState.AuthState.LOGOUT)
				&& (screenRestrict == false
				|| isLoginPowerModeState(state)
				|| (mLuiDispState && !mIsDispStopInfo // ブラックアウト対応
				&& mSpModeDispState == false
				&& mAppOfflineModeDetail != APPOFF_MODE_DETAIL_SPMODE
				&& mAppOfflineModeDetail != APPOFF_MODE_DETAIL_UPMODE
				&& mAppOfflineModeDetail != APPOFF_MODE_DETAIL_EX
				&& mAppOfflineModeDetail != APPOFF_MODE_DETAIL_PAPER
				&& mAppOfflineModeDetail != APPOFF_MODE_DETAIL_ADDRESS))) {
			Log.i("Auth:Serv", "REQUEST_LOGIN: iDL[" + mIsDirectLoginProcessing
					+ "] AA[" + nowAdminAuthManagement() + "] UA[" + nowUserAuthManagement()
					+ "] OMD[" + mAppOfflineModeDetail + "] AS[" + mAuthState + "] sR["
					+ screenRestrict + "] pS[" + state + "] LDS[" + mLuiDispState + "] DSI["
					+ mIsDispStopInfo + "] SM[" + mSpModeDispState + "]");
			// The flag is set before the request so receiveLoginResult accepts the answer. Null
			// credentials are replaced with empty strings.
			mIsDirectLoginProcessing = true;
			String userID = intent.getExtras().getString("user_id");
			String password = intent.getExtras().getString("password");
			String extensionInfo = intent.getExtras().getString("extensionInfo");
			Log.i("Auth:Serv", "receiveStartLogin : userID[" + userID + "]");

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
			SoundGenerator.soundInvalidity();
			// The NG result is broadcast only when a direct login was already in progress, and
			// that broadcast also ends the in-progress login.
			receiveLoginResult(new EventLoginResult().setResult(EventLoginResult.Result.NG));
		}
	}

	@Override
	public void receiveLoginResult(EventLoginResult loginResult) {
		Log.d("Auth:Serv", "receiveLoginResult:" + loginResult.getResult());

		// Only direct logins get a LOGIN_RESULT broadcast; results of other logins are dropped
		// here.
		if (!mIsDirectLoginProcessing) {
			Log.i("Auth:Serv", "receiveLoginResult : mIsDirectLoginProcessing is false");
			return;
		}

		sendDirectLoginResult(EventLoginResult.Result.OK.equals(loginResult.getResult()));
	}

	private void receiveLoginResult(AuthCerStateInfo cerState) {
		// Certification states are dropped after initialize() and during post-import processing.
		// Otherwise the state is stored and handled by cer_kind.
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

	/**
	 * cer_stat 1 means logged in. During INITIAL_WAIT the result is only marked pending, and it is
	 * published when the machine leaves that state.
	 */
	private void receiveLoginResultNormal() {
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

	/**
	 * An EQ login publishes CER_STATE with the user details, while an EQ logout publishes the
	 * logged-out restrictions. Either way the extra logout button follows the new EQ state.
	 */
	private void receiveLoginResultEq() {
		Log.d("Auth:Serv", "receiveLoginResultEq : cerState" + mAuthCerStateInfo.getCer_stat());

		if (mAuthCerStateInfo.getCer_stat() == 1) {
			setEqState(EventNotifyState.EqAuthState.EQ_LOGIN);
			sendAuthCerStateInfo(AuthCerState.Reason.EXTERNAL_LOGIN);
		} else {
			setEqState(EventNotifyState.EqAuthState.EQ_LOGOUT);
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.EXTERNAL_LOGOUT);
		}
		boolean enable = (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN) ? true : false;
		sendAuthExtraLogoutButton(enable);
	}

	private void setEqState(EventNotifyState.EqAuthState eqState) {
		Log.i("Auth:Serv", "setEqAuthState" + " setState[" + mEqState + "->" + eqState + "]");
		mEqState = eqState;
	}

	/**
	 * Ends the direct login before broadcasting, so any later result of the same login is ignored.
	 */
	private void sendDirectLoginResult(boolean result) {
		Log.d("Auth:Serv", "sendDirectLoginResult:" + result);

		mIsDirectLoginProcessing = false;
		Intent intentLoginResult = new Intent();
		intentLoginResult.setAction("jp.co.velralio.advop.auth.LOGIN_RESULT");
		intentLoginResult.putExtra("result", result);
		sendBroadcast(intentLoginResult);
	}

	/**
	 * Ends the direct or automatic logout and stamps the result with the current serial number.
	 */
	private void sendDirectLogoutResult(boolean result) {
		mIsDirectOrAutoLogoutProcessing = false;

		Intent intentLogoutResult = new Intent();
		intentLogoutResult.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
		intentLogoutResult.putExtra("result", result);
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

			// The first clear role bit, checked in the order machine (0x01), network (0x08), user
			// (0x02), document (0x04), supervisor (0x20), service (0x40), picks a localized role
			// name. For example, 0x1F7 clears only 0x08, giving the network admin name. With no
			// clear bit, the decoded user name is used, or "no name".
			String user_name = "no name";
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

			Log.d("Auth:Serv",
					"sendLoginResultForBanner user_name=****limit_func="
							+ mAuthCerStateInfo.getLimit_func_sys());
			sendLoginToBanner(user_name);
		}
	}

	// charcodeによるユーザ名のエンコード対応
	String getAuthCerStateUserName() {
		// Converts the byte list to text with the charset mapped from char_code. An unsupported
		// charset leaves "no name".
		String user_name = "no name";

		if (mAuthCerStateInfo != null && mAuthCerStateInfo.getUsr_name() != null) {
			try {
				int codeId = mAuthCerStateInfo.getChar_code();
				String charsetName =
						CharCodeType.convCharCodeToEnum(codeId).getCharsetName();

				List<AuthCerStateInfo.UserNameByte> userNameByteList =
						mAuthCerStateInfo.getUsr_name().getArray();
				// Copies the list into a byte array in order so the charset conversion sees the
				// exact bytes.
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

	/**
	 * Cancels overlay and one-shot logins, resets all state to INITIAL_WAIT and broadcasts
	 * AUTH_LOGIN_INITIALIZE. initState runs before the finished flag is set, because
	 * setNextAuthState ignores every call once the flag is true.
	 */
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

	/**
	 * Restores the defaults of every published mask and flag. It calls setNextAuthState itself,
	 * resets the EQ state, and marks running user-info tasks as logged out so their late results
	 * are discarded.
	 */
	private void initState() {
		user_tool_disp_state = "off";
		auth_setting_limit_func_sys = 0;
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
		setNextAuthState(notifyState);
		setEqState(EventNotifyState.EqAuthState.EQ_LOGOUT);
		mIsDirectLoginProcessing = false;
		mIsDirectOrAutoLogoutProcessing = false;
		mIsDirectSpState = false;
		// Existing objects are kept: the receiver is still registered, and the condition-break
		// code synchronizes on mMutexObj.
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
		this.mAuthenticationClientList.clear();
		checkAndNotifyAuthScreenRestrictStatus(false);

		// リセットする
		mIsReceiveSysparam = false;
		mIsReceiveSdkjInfo = false;

		mLogoutLockAppNameMan.initLockAppName();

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

	/**
	 * Releases what onCreate set up: dynamic receivers, the logic server, the manager receivers,
	 * client registrations and listeners.
	 */
	@Override
	public void onDestroy() {
		Log.i("Auth:Serv", "onDestroy");
		super.onDestroy();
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

		mAuthBeforeAppStartupManager.setClient(null);

		mPanelStateManager.removePanelStateChangeListener(mPanelStateChangeListener);

		mCheetahAppDisplayStateManager.removeListener(mHomeKeyAppDisplayStateListener);

		mLogoutLockAppNameMan.unregistReceiver();
	}


	/**
	 * Dropped after initialize(). Otherwise it marks Sysparam as received, so settings can be
	 * published once SdkJInfo and AuthInfo are also present.
	 */
	private void receiveSysparam(Sysparam sp) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv", "receiveSysparam initializeFinished["+mIsInitializeFinished+"]");
			return;
		}
		Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.Sysparam] sp[" + sp + "]");

		mIsReceiveSysparam = true;
		
		// Copy colour certification 0 sets the colour flag to 1. The five-bit inverse feeds the
		// copy mask only when AuthInfo has copy enabled.
		if (sp.getApliCerDetailInfo() != null) {
			if (sp.getApliCerDetailInfo().getCopyColorCer() != null) {
				auth_setting_limit_func_copy_color = 
						(sp.getApliCerDetailInfo().getCopyColorCer() == 0) ? 1
								: 0;
				Log.i("Auth:Serv", "auth_setting_limit_func_copy_color["
						+ auth_setting_limit_func_copy_color + "]");

				auth_setting_limit_func_copy_color_tmp = (~sp
						.getApliCerDetailInfo().getCopyColorCer() & 31);
				Log.i("Auth:Serv", "auth_setting_limit_func_copy_color_tmp["
						+ auth_setting_limit_func_copy_color_tmp + "]");

				if (auth_setting_limit_func_copy_tmp == 1) {
					auth_setting_limit_func_copy = 
							auth_setting_limit_func_copy_color_tmp;
				} else {
					auth_setting_limit_func_copy = 0;
				}
				Log.i("Auth:Serv", "auth_setting_limit_func_copy["
						+ auth_setting_limit_func_copy + "]");
			}
		}
		// SP service info overwrites the common key code bytes in place by index and updates the
		// protect value, then SP_MODE_INFO_CHANGED is broadcast again.
		if (sp.getSpServiceInfo() != null) {
			isInitSpModeInfo = true;
			String keycode_set_sp_common_s = "";
			for (int i = 0; i < sp.getSpServiceInfo().getKeyCodeList()
					.getArray().size(); i++) {
				keycode_set_sp_common[i] = (byte) ((SpKeyCode.KeyCode) sp.getSpServiceInfo()
						.getKeyCodeList().getArray().get(i)).getKeyCode();
				keycode_set_sp_common_s += " [" + i + "]"
						+ (int) (byte) ((SpKeyCode.KeyCode) sp.getSpServiceInfo().getKeyCodeList()
								.getArray().get(i)).getKeyCode();
			}
			Log.i("Auth:Serv", "keycode_set_sp_common = ***" + ",spModeProtect = "
					+ sp.getSpServiceInfo().getSpModeProtect());
			mSpModeProtect = sp.getSpServiceInfo().getSpModeProtect();
			sendSpModeInfoChanged();
		}
		// Publishes settings, refreshes the priority app when before-app-startup is enabled,
		// informs that manager, then re-evaluates the restriction, since Sysparam affects all of
		// these.
		sendAuthInfoAndAuthCerState();

		if (mAuthBeforeAppStartupManager.isEnable()) {
			mPriorityAppSetting.getPriorityApp(this);
		}
		mAuthBeforeAppStartupManager.notifySysParam();

		checkAndNotifyAuthScreenRestrictStatus(false);
	}

	/**
	 * Replaces mSdkJList. Position i in this list is the bit i read from the SDKJ certification
	 * masks elsewhere. productId 0 marks an empty slot, which is kept but not logged.
	 */
	private void receiveSdkjInfo(SdkJInfo info) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv", "receiveSdkjInfo initializeFinished["+mIsInitializeFinished+"]");
			return;
		}
		mIsReceiveSdkjInfo = true;

		if (info.getArray() != null) {
			mSdkJList = info.getArray();
			int idx_sdkj = 0;
			StringBuilder sb = new StringBuilder();
			for (SdkJInfo.Sdkj s : mSdkJList) {
				if (s.getProductId() != 0) {
					sb.append(idx_sdkj + "[" + s.toString() + "], ");
				}
				idx_sdkj++;
			}
			if (sb.length() != 0) {
				Log.i("Auth:Serv", sb.toString());
			} else {
				Log.i("Auth:Serv", "SDK is not installed");
			}
		}
		sendAuthInfoAndAuthCerState();
	}

	/**
	 * Routes the condition-break result. It is ignored in INITIAL_WAIT and SP_LOGIN; every other
	 * state goes through the logout path.
	 */
	private void receiveCerCondBreakResult(AuthCerCondBreakResult cbr) {
		Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.AuthCerCondBreakResult] r["
				+ cbr.getResult() + "] AuthState[" + mAuthState + "]");

		switch (mAuthState) {
		case INITIAL_WAIT:
		case SP_LOGIN:
			Log.w("Auth:Serv", "Event Ignore");
			break;
		case LOGIN:
		case LOGOUT:
		case LOGIN_OPERATING:
		case LOGIN_CANCEL:
		case LOGOUT_OPERATING:
		case LOGOUT_CANCEL:
			receiveCerCondBreakResultDoLogout(cbr);
			break;
		default:
			Log.e("Auth:Serv", "unknown state");
			break;
		}
	}

	private void receiveCerCondBreakResultDoLogout(AuthCerCondBreakResult cbr) {
		EventNotifyState ens;
		// Result 1 completes the logout locally and answers every queued client with true.
		if (cbr.getResult() == 1) {
			doLogout();

			if (mIsDirectOrAutoLogoutProcessing) {
				mIsDirectOrAutoLogoutProcessing = false;
			}

			for (AuthenticationClient client : mAuthenticationClientList) {
				client.notifyLogoutResult(true);
			}
			mAuthenticationClientList.clear();
		} else {
			// A refusal matters only while logging out. A direct or automatic logout returns the
			// machine to LOGIN with trigger logout_failed, and queued clients get false.
			if (equalsAuthState(EventNotifyState.AuthState.LOGOUT_OPERATING) == true
					|| equalsAuthState(EventNotifyState.AuthState.LOGOUT_CANCEL) == true) {
				if (mIsDirectOrAutoLogoutProcessing) {
					mIsDirectOrAutoLogoutProcessing = false;

					// Logout was refused, so go back to the login state
					ens = new EventNotifyState().setState(EventNotifyState.AuthState.LOGIN);
					ens.setTrigger("logout_failed");
					setNextAuthState(ens);
				}

				for (AuthenticationClient client : mAuthenticationClientList) {
					client.notifyLogoutResult(false);
				}
				mAuthenticationClientList.clear();
			}
		}
		// LOGOUT_RESULT is broadcast for every result, carrying the next serial number.
		Intent intent_logout_result = new Intent();
		intent_logout_result.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
		intent_logout_result.putExtra("result", (cbr.getResult() == 1));
		intent_logout_result.putExtra(
				"SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT",
				serialNumberOfLogoutRelatedIntent);

		Log.d("Auth:Serv", "receiveCerCondBreakResultDoLogout:"
				+ (cbr.getResult() == 1) + "," 
				+ " serialNumberOfLogoutRelatedIntent["+ serialNumberOfLogoutRelatedIntent + "]");
		serialNumberOfLogoutRelatedIntent++;

		sendBroadcast(intent_logout_result);
	}

	/**
	 * Runs as the result receiver of the LOGOUT_ASK and LOGOUT_ASK_SCANTOME ordered broadcasts and
	 * reads the extras the last app left. When display is true, the package and resource go to
	 * setLogoutAskNgAppName. A refusal while still waiting answers "0" at once and clears the
	 * flag, so condBreakTimeout stays silent.
	 */
	private void receiveLogoutAsk() {
		Log.d("Auth:Serv", "receiveLogoutAsk start");
		Bundle b = mReceiver.getResultExtras(false);
		if (b == null) {
			Log.d("Auth:Serv", "receiveLogoutAsk result is null");
		} else {
			synchronized (mMutexObj) {
				boolean ans = b.getBoolean("result");
				String packageName = b.getString("packageName");
				boolean display = b.getBoolean("display", true);
				int resource = b.getInt("resource", -1);

				if (display) {
					mLogoutLockAppNameMan.setLogoutAskNgAppName(packageName,
							resource);
				}
				Log.i("Auth:Serv", "receiveLogoutAsk ans["
								+ ans
								+ "] timeout["
								+ mIsTimeOutOperate
								+ "] packageName["
								+ packageName
								+ "] display["
								+ display
								+ "] resource[" + resource + "]");
				if (!ans) {
					if (mIsTimeOutOperate) {
						Log.d("Auth:Serv", "receiveLogoutAsk breakans ng");
						answerCerCondBreak("0");
						mIsTimeOutOperate = false;
					}
				}
			}
		}
	}

	/**
	 * Resends the banner name on a locale change so role names are localized again; only LOGIN is
	 * affected.
	 */
	private void receiveLanguageChange() {
		Log.d("Auth:Serv", "receiveLanguageChange");

		if (equalsAuthState(EventNotifyState.AuthState.LOGIN)) {
			sendLoginResultForBanner();
		}
	}

	/**
	 * True while any GetAuthUserInfoTask has not yet posted its result.
	 */
	private boolean isRunningGetAuthUserInfo() {
		return 0 != mCurrentRunningGetAuthUserInfoTasks.size();
	}

	/**
	 * Finishes a logout locally: banner, logged-out CER_STATE, cleared per-user priority apps,
	 * then home. Home is shown only when the user tool is closed, role bit 0x40 is set in the
	 * state mask and no interrupt is running. With the user tool open, home waits until the tool
	 * closes.
	 */
	private void doLogout() {
		Log.i("Auth:Serv", "doLogout mAuthState[" + mAuthState
				+ "] AuthBeforeAppStartupManager isEnable["
				+ mAuthBeforeAppStartupManager.isEnable() 
				+ "] home_disp_state[" + home_disp_state + "]");
		isPendingLoginResult = false;

		// With before-app-startup and a priority app that needs no auth, logging out from LOGIN
		// while home is shown marks the screen invisible, which keeps it restricted during
		// LOGOUT_OPERATING.
		if (mAuthBeforeAppStartupManager.isEnable()) {
			if (mAuthState == EventNotifyState.AuthState.LOGIN) {
				if (mPriorityAppSetting.getNeedAuth() == false) {
					if ("on".equals(home_disp_state)) {
						mIsInvisibleScreen = true;
					}
				}
			}
		}

		sendLogoutToBanner();

		if (isRunningGetAuthUserInfo()) {
			for (GetAuthUserInfoTask task : mCurrentRunningGetAuthUserInfoTasks) {
				if (task != null) {
					task.setLogoutOccurred();
				}
			}
		}

		// True when role bit 0x40 is clear. For example, a state mask of 0x1BF gives true, so home
		// is not shown.
		boolean isLogoutFromSpMode = ((auth_state_limit_func_sys & 64) != 64);

		Log.i("Auth:Serv", "doLogout isLogoutFromSpMode:" + isLogoutFromSpMode + " user_tool_disp_state:" + user_tool_disp_state + " auth_state_limit_func_sys:" + auth_state_limit_func_sys );

		sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);

		mUserCustomizedPriorityAppIdMap.clear();
		if ("off".equals(user_tool_disp_state) == true) {
			if (isLogoutFromSpMode == false) {
				if (mControllerStatusManager.isInterruptProcessing() == false) {
					dispHome();
				}
			} else {
				Log.d("Auth:Serv","service login non disp Home");
			}
		} else {
			DebugLogger.outputDebugLog("Auth:Serv", "logout on UserTool.");
			isLogoutOnUserTool = true;
		}
	}

	/**
	 * Starts the launcher when home is hidden, or asks the shown workspace to redisplay with
	 * reason 1. When the home state is unknown (null), only the button is updated.
	 */
	private void dispHome() {
		Log.d("Auth:Serv", "dispHome home_disp_state:" + home_disp_state);
		if ("off".equals(home_disp_state)) {
			AuthenticationServiceUtils.sendStartLauncher(this, LOGOUT);
		} else if ("on".equals(home_disp_state)) {
			Intent intent = new Intent("com.android.launcher.action.DISPLAY_WORKSPACE");
			intent.putExtra("reason", 1);
			sendBroadcast(intent);
		}
		updateAuthButton();
	}

	/**
	 * Refreshes the button before announcing the user name, so the banner shows both together.
	 */
	private void sendLoginToBanner(String userName) {
		updateAuthButton();
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
		intent.putExtra("result",
				"jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS");
		intent.putExtra("user", userName);
		sendBroadcast(intent);
	}

	private void sendLogoutToBanner() {
		updateAuthButton();
		Intent intent_banner = new Intent();
		intent_banner.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
		intent_banner.putExtra("result",
				"jp.co.velralio.advop.auth.AUTH_LOGOUT_SUCCESS");
		sendBroadcast(intent_banner);
	}

	/**
	 * Publishes both SP key sequences, the protect value and the init flag; GET_SP_MODE_INFO
	 * answers carry the same fields.
	 */
	private void sendSpModeInfoChanged() {
		Intent sp_mode_intent = new Intent();
		sp_mode_intent.setAction("jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED");
		sp_mode_intent.putExtra("setting", 1);
		sp_mode_intent.putExtra("keycode_set_service", getKeyCodeService());
		sp_mode_intent.putExtra("keycode_set_designer", getKeyCodeDesigner());
		sp_mode_intent.putExtra("service_mode_protect", mSpModeProtect);
		sp_mode_intent.putExtra("init", isInitSpModeInfo);
		sendBroadcast(sp_mode_intent);
		Log.i("Auth:Serv", "sendBroadcast action:" + sp_mode_intent.getAction()); 
	}

	// Service mode key sequence: header + common SP key codes + footer
	byte[] getKeyCodeService() {
		// Output length is 1 + 6 + 3 = 10 bytes for the header and footer shown. receiveSysparam
		// overwrites the six common bytes in place, so this length does not change.
		int length_keycode_set_service = keycode_set_service_header.length
				+ keycode_set_sp_common.length
				+ keycode_set_service_footer.length;
		byte[] keycode_set_service = new byte[length_keycode_set_service];
		System.arraycopy(keycode_set_service_header, 0, keycode_set_service, 0,
				keycode_set_service_header.length);
		System.arraycopy(keycode_set_sp_common, 0, keycode_set_service,
				keycode_set_service_header.length,
				keycode_set_sp_common.length);
		System.arraycopy(keycode_set_service_footer, 0, keycode_set_service,
				keycode_set_service_header.length
						+ keycode_set_sp_common.length,
				keycode_set_service_footer.length);
		return keycode_set_service;
	}

	// Designer mode key sequence: header + common SP key codes + footer
	byte[] getKeyCodeDesigner() {
		int length_keycode_set_designer = keycode_set_designer_header.length
				+ keycode_set_sp_common.length
				+ keycode_set_designer_footer.length;
		byte[] keycode_set_designer = new byte[length_keycode_set_designer];
		System.arraycopy(keycode_set_designer_header, 0, keycode_set_designer,
				0, keycode_set_designer_header.length);
		System.arraycopy(keycode_set_sp_common, 0, keycode_set_designer,
				keycode_set_designer_header.length,
				keycode_set_sp_common.length);
		System.arraycopy(keycode_set_designer_footer, 0, keycode_set_designer,
				keycode_set_designer_header.length
						+ keycode_set_sp_common.length,
				keycode_set_designer_footer.length);
		return keycode_set_designer;
	}

	/**
	 * Answers a request to break the certified condition. The answer is no while the stop screen
	 * is shown, and yes at once when nobody is logged in (including SP_LOGIN). Otherwise the apps
	 * are asked first.
	 */
	private void receiveCerCondBreakAsk() {
		if ((mIsDispStopInfo)) {
			Log.d("Auth:Serv", "condbreakask ng isDispStopInfo" + mIsDispStopInfo
					+ " authinfo:" + (mAuthCerStateInfo != null ? mAuthCerStateInfo.getLimit_func_sys() : null));
			answerCerCondBreak("0");
		} else {
			switch (mAuthState) {
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN_OPERATING:
			case LOGIN_CANCEL:
			case SP_LOGIN:
				answerCerCondBreak("1");
				break;
			case LOGIN:
			case LOGOUT_OPERATING:
			case LOGOUT_CANCEL:
				receiveCerCondBreakAskNeedAsk();
				break;
			default:
				Log.e("Auth:Serv", "unknown state");
				break;
			}
		}
	}

	/**
	 * Sends LOGOUT_ASK_SCANTOME and LOGOUT_ASK as ordered broadcasts with mReceiver as final
	 * receiver, then arms condBreakTimeout one second out. Only LOGOUT_ASK carries a serial
	 * number. The flag is set first so any answer sees the ask as pending.
	 */
	private void receiveCerCondBreakAskNeedAsk() {
		mIsTimeOutOperate = true;
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME");
		Log.d("Auth:Serv", "receiveCerCondBreakAsk send LOGOUT_ASK_FOR_SCANTOME");
		sendOrderedBroadcast(intent, null, mReceiver, null, 0, null, null);

		Intent intent_logout_ask = new Intent();
		intent_logout_ask.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK");
		intent_logout_ask.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", serialNumberOfLogoutRelatedIntent);
		Log.d("Auth:Serv", "receiveCerCondBreakAsk " 
			+ "send LOGOUT_ASK: serialNumberOfLogoutRelatedIntent["
			+ serialNumberOfLogoutRelatedIntent + "]");
		serialNumberOfLogoutRelatedIntent++;
		
		sendOrderedBroadcast(intent_logout_ask, null, mReceiver, null, 0, null, null);
		mHandler.postDelayed(condBreakTimeout, 1000);
	}

	/**
	 * The client call runs on an AsyncTask worker. An IOException is logged and the answer is not
	 * retried.
	 */
	private void answerCerCondBreak(final String ans) {
		(new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				Log.i("Auth:Serv", "answerCerCondBreak : ans[" + ans + "]");
				CatsClient c = new CatsClient();
				try {
					c.answerCerCondBreak(ans);
				} catch (IOException e) {
					Log.w("Auth:Serv", "answerCerCondBreak IOException");
				}
				return null;
			}
		}).execute();
	}


	

	/**
	 * Stores a new authentication configuration and recomputes the setting masks. It is ignored
	 * after initialize() or during post-import processing.
	 */
	private void receiveAuthInfo(AuthInfo authInf) {


		if (mIsInitializeFinished) {
			Log.i("Auth:Serv", "receiveAuthInfo initializeFinished["+mIsInitializeFinished+"]");
		}else if (mPrefsImportMode.isPostImportProcess()) {
			// nothing to do while the imported preferences are being processed
		}else {
			
			// The first AuthInfo during INITIAL_WAIT starts the logic server's initialization;
			// with no server, the machine goes straight to LOGOUT.
			if (equalsAuthState( EventNotifyState.AuthState.INITIAL_WAIT )) {
				if (mAuthLogicServer == null){
					EventNotifyState notifyState = new EventNotifyState().setState( EventNotifyState.AuthState.LOGOUT );
					
					setNextAuthState(notifyState);
				}else {
					mAuthLogicServer.initialize(
							this
							,AuthCustomInfo.getInstance().getAuthCustomData()
							,this 
							);
				}
			} else {
				Log.d("Auth:Serv", "state is not initial");
			}


			Log.d("Auth:Serv", "receiveAuthInfo sendAuthInfo");
			mNormalAuthDisplaySender.sendNormalAuthDisplay();
			
			// Previous values are captured before setAuthInfo, so a switch from no user management
			// to user management restarts the launcher when the user tool is closed. A first
			// AuthInfo never triggers this.
			boolean isFirst = (mAuthInfo == null);
			AuthInfo prevAuthInfoTmp = mAuthInfo;
			boolean isPrevAuthInfoNullTmp = mAuthInfo == null;
			boolean prevUserAuthManagement = nowUserAuthManagement();
			setAuthInfo(authInf);
			
			mControllerIcCardStatusManager.setAuthInfo(authInf);
			
			mLoginScreenControl.setAuthDevice(authInf.getAuth_dev());
			mAplAclManager.receiveAuthInfo(authInf);
			
			if (!isPrevAuthInfoNullTmp && !prevUserAuthManagement && nowUserAuthManagement() && "off".equals(user_tool_disp_state)) {
				AuthenticationServiceUtils.sendStartLauncher(this, "AUTH_SETTING_CHANGED");
			}
			
			
			
			

			// The legacy difference mask is inverted, so a clear difference bit yields 1. Bits: 0
			// copy, 1 docbox, 2 fax, 3 scanner, 4 printer, 8 browser. For example, diff 0x002
			// makes docbox 0 and the others 1.
			int authLegacyCert        = ~authInf.getDiff_cert_apli_legacy();
			
			// Limit Function get from Authentication Server.
			auth_setting_limit_func_copy_tmp   = authLegacyCert >> 0  & 1;
			if (auth_setting_limit_func_copy_tmp==1){
				auth_setting_limit_func_copy = auth_setting_limit_func_copy_color_tmp;
			}else{
				auth_setting_limit_func_copy = 0;
			}
			auth_setting_limit_func_docbox = authLegacyCert >> 1  & 1;
			auth_setting_limit_func_fax = authLegacyCert >> 2 & 1;
			auth_setting_limit_func_scanner = authLegacyCert >> 3 & 1;
			auth_setting_limit_func_printer = authLegacyCert >> 4 & 1;
			auth_setting_limit_func_browser = authLegacyCert >> 8 & 1;
			
			
			
			int authSdkjCert        = ~authInf.getDiff_cert_apli_sdkj();
						
			String limit_func_info = "";
			limit_func_info += "auth_setting_limit_func legacy["+authLegacyCert+"]";
			limit_func_info += ",sdkj["+authSdkjCert+"]";
			limit_func_info += "copy["+auth_setting_limit_func_copy+"]";
			limit_func_info += "docbox["+auth_setting_limit_func_docbox+"]";
			limit_func_info += "fax["+auth_setting_limit_func_fax+"]";
			limit_func_info += "scanner["+auth_setting_limit_func_scanner+"]";
			limit_func_info += "printer["+auth_setting_limit_func_printer+"]";
			limit_func_info += "browser["+auth_setting_limit_func_browser+"]";
			Log.i("Auth:Serv",limit_func_info);			

			// SDKJ LIST
			List<SdkJInfo.Sdkj> sdjlist = mSdkJList;
			auth_setting_limit_func_sdkj_list.clear();
			String sdk_enable_log = "";
			int i=0;
			for(Iterator<SdkJInfo.Sdkj> it = sdjlist.iterator(); it.hasNext();)
			{
				SdkJInfo.Sdkj jlist = it.next();			  
				long product_id = jlist.getProductId();
				int limit_func = (authSdkjCert>>i) & 1; 
				if (product_id == 0 ){
					// nop
				}
				else
				{
					sdk_enable_log += " ["+i+"] productId="+product_id+", limit_func="+limit_func;
				}  

				HashMap<String, Object> sdk_map = new HashMap<String, Object>();
				sdk_map.put("productid", product_id);
				sdk_map.put("enable", limit_func);
				auth_setting_limit_func_sdkj_list.add(sdk_map);
				i++;
			}
			if (sdk_enable_log.length()!=0){
				Log.i("Auth:Serv","sdk limit func:"+sdk_enable_log);
			}
			
			// If user management is now off while a before-app-startup login is requested, and
			// this is not the first AuthInfo, that request is ended.
			if (prevAuthInfoTmp != null 
					&& mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()
					&& !nowUserAuthManagement() ){
				Log.i("Auth:Serv","receiveAuthInfo exitAuthBeforeAppStartup. uAM:true -> false");
				exitAuthBeforeAppStartup();
			}
			mAuthBeforeAppStartupManager.setAuthInfo(authInf);
			
			
			sendAuthInfoAndAuthCerState();
			updateAuthButton();
			
			// The priority-app window is fetched once, on the first AuthInfo, and
			// setNextGetPrecedenceAuthEfficiency retries it until the answer is complete.
			if (isFirst)
				getPrecedenceAuthEfficiency();
			
			checkAndNotifyAuthScreenRestrictStatus(false);
			
			authSettingManager.receiveAuthInfo(authInf);
		}
	}

	
	/**
	 * Retries the ordered query after one second. The new Handler binds to the calling thread's
	 * looper, which is the main thread for receiver callbacks.
	 */
	private void setNextGetPrecedenceAuthEfficiency() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
		    @Override
			public void run() {
		    	getPrecedenceAuthEfficiency();
		    }
		}, 1000L);
	}
	
	
	@Override
	public void receiveInitializeResult() {
		Log.d("Auth:Serv", "receiveInitializeResult");
	}
	
	/**
	 * Login is offerable only once AuthInfo and the launcher state are both known.
	 */
	private boolean isAuthReady(){
		Log.d("Auth:Serv",
				"isAuthReady" +
				" [" + (mAuthInfo != null) + "]" + 			
				" " + "home_disp_state [" + (home_disp_state != null) + "]" 
				);
		
		return mAuthInfo != null &&
				home_disp_state != null;
	}
	
	
	/**
	 * Publishes the setting masks as CER_SETTING and the sticky CER_SETTING_SYS. The role mask is
	 * refreshed from admin first.
	 */
	private void sendAuthInfo(){
		Log.d("Auth:Serv", "sendAuthInfo");
		
		if(mAuthInfo == null) {
			Log.e("Auth:Serv", "sendAuthInfo : authInfo is null");
		}else {
			
			//update before auth_setting broadcast
			auth_setting_limit_func_sys = mAuthInfo.getAdmin(); // auth admin is ad
			
			// For example, admin 0x12 | 0x180 = 0x192, which reports user_admin, certificate_user,
			// cheetah_service and cheetah_designer as true.
			int aslfsa = auth_setting_limit_func_sys | auth_setting_limit_func_sys_sp;
			
			boolean f = false;
			if (mAuthInfo.getEq() == 1)
				f = true;

			StringBuilder logStringBuilder = new StringBuilder();
			for (Iterator<Map.Entry<String, Integer>> it = mLimitList.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, Integer> entry = it.next();
				String name = entry.getKey();
				int flag = entry.getValue();
				boolean isSet = 0 != (aslfsa & flag);
				logStringBuilder.append(name+"["+isSet+"] ");
			}
			
            Log.i("Auth:Serv","sendAuthInfo aslfsa["+aslfsa+"] ad["+mAuthInfo.getAdmin()+"] iE["+f+"] aslfs["+auth_setting_limit_func_sys+"] aslfss["+auth_setting_limit_func_sys_sp+"]");
			Log.i("Auth:Serv","detail["+logStringBuilder.toString()+"]");

			Intent intent = new Intent();
			intent.putExtra("limit_func_sys", aslfsa);

			for (Iterator<Map.Entry<String, Integer>> it = mLimitList.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, Integer> entry = it.next();
				String name = entry.getKey();
				int flag = entry.getValue();
				boolean isSet = 0 != (aslfsa & flag);
				intent.putExtra(name, isSet);
			}

			intent.putExtra("external_auth", f);
			
			// Two copies of the role extras are sent: CER_SETTING also carries the per-app masks
			// and the SDKJ list, while CER_SETTING_SYS has roles only.
			Intent iAll = (Intent)intent.clone();

			iAll.putExtra("limit_func_copy", auth_setting_limit_func_copy);
			iAll.putExtra("limit_func_docbox", auth_setting_limit_func_docbox);
			iAll.putExtra("limit_func_fax", auth_setting_limit_func_fax);
			iAll.putExtra("limit_func_scan", auth_setting_limit_func_scanner);
			iAll.putExtra("limit_func_printer", auth_setting_limit_func_printer);
			iAll.putExtra("limit_func_browser", auth_setting_limit_func_browser);
			iAll.putExtra("limit_func_sdkj", auth_setting_limit_func_sdkj_list);		
			
			//重複の場合は２重送信しない
			if (AuthSettingIntentUtils.isEqual(iAll, mAuthSettingIntent)){
				Log.d("Auth:Serv", "Intent does not send. CER_SETTING");
				mAuthSettingIntent = iAll;
				return;
			}
		
			iAll.setAction("jp.co.velralio.advop.auth.CER_SETTING");
			sendBroadcast(iAll);
			mAuthSettingIntent = iAll;
			Log.i("Auth:Serv","sendAuthInfo(All)aslfc["+auth_setting_limit_func_copy+"]d["+auth_setting_limit_func_docbox+"]f["+auth_setting_limit_func_fax+"]s["+auth_setting_limit_func_scanner+"]p["+auth_setting_limit_func_printer+"]b["+auth_setting_limit_func_browser+"]sl["+auth_setting_limit_func_sdkj_list+"]");
			
			Intent iSys = (Intent)intent.clone();
			iSys.setAction("jp.co.velralio.advop.auth.CER_SETTING_SYS");
			sendStickyBroadcast(iSys);
		}
	}


	/**
	 * Starts a GetAuthUserInfoTask for the given reason and tracks it so a logout or reset can
	 * mark it. CER_STATE is sent when the task finishes.
	 */
	private void sendAuthCerStateInfo(AuthCerState.Reason reason) {


		if(mAuthCerStateInfo == null) {
			Log.e("Auth:Serv", "authCerStateInfo is null");
		} else {

			GetAuthUserInfoTask task = new GetAuthUserInfoTask(reason);
			task.execute();
			mCurrentRunningGetAuthUserInfoTasks.add(task);
		}
	}
	




	private void sendAuthCerStateInfoInitialDisp( AuthCerState.Reason reason)
	{
		if(mAuthInfo == null) {
			Log.e("Auth:Serv", "sendAuthCerStateInfoInitialDisp : authInfo is null");
		} else {
			
			Log.d("Auth:Serv","sendAuthCerStateInfoInitialDisp");
			
			// Clears the user and ticket fields, takes the role mask from the setting, and then
			// fills the per-app restrictions for the logged-out state.
			auth_state_user_id   = "";
			auth_state_user_name = "";

			auth_state_limit_func_sys = auth_setting_limit_func_sys;
			
			
			ticket_info_exist        = 0;
			ticket_info_entryid      = 0;
			ticket_info_user_address = null;
			
			int authUserAdminSp = mAuthInfo.getAdmin() & 18;
			Log.d("Auth:Serv","sendAuthCerStateInfoInitialDisp:authInfo["+authUserAdminSp+"], eq["+mAuthInfo.getEq()+"]");
	
			// Without user management (admin bits 0x12) or external authentication, nothing is
			// restricted and every SDKJ entry gets enable 0.
			if(authUserAdminSp != 18 && mAuthInfo.getEq() != 1) {
	                Log.d("Auth:Serv","sendAuthCerStateInfoInitialDisp:notlimit");
				// notlimit
				auth_state_limit_func_copy      = 0;
				auth_state_limit_func_docbox    = 0;
				auth_state_limit_func_fax       = 0;
				auth_state_limit_func_scan      = 0;
				auth_state_limit_func_printer   = 0;
				auth_state_limit_func_sdk1      = 0;
				auth_state_limit_func_sdk2      = 0;
				auth_state_limit_func_sdk3      = 0;
				auth_state_limit_func_browser   = 0;
				auth_state_limit_func_copy_color   = 0;
				auth_state_limit_func_printer_color   = 0;

                                Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color
                                                + "auth state limit func printer color:" + auth_state_limit_func_printer_color);
				
	
				List<SdkJInfo.Sdkj> sdjlist = mSdkJList;
				auth_state_sdkj_list.clear();
					int i=0;
					for(Iterator<SdkJInfo.Sdkj> it = sdjlist.iterator(); it.hasNext();)
					{
						SdkJInfo.Sdkj jlist = it.next();			  
					long product_id = jlist.getProductId();
					int limit_func = 0;
					if (product_id == 0 ){
						// nop
					}
					else
					{
						Log.d("Auth:Serv","sdk limit func:index="+i+", productId="+product_id+", limit_func="+limit_func);
					}  
					HashMap<String, Object> sdk_map = new HashMap<String, Object>();
					sdk_map.put("productid", product_id);
					sdk_map.put("enable", limit_func);
					auth_state_sdkj_list.add(sdk_map);

					i++;
				}
	
			} else {
				
				// Otherwise the inverted legacy mask decides which apps need a login. Bits 0 to 8
				// map to copy, docbox, fax, scan, printer, sdk1, sdk2, sdk3 and browser. Copy is
				// also masked by the Sysparam colour flag.
				int authLegacyCert        = ~mAuthInfo.getDiff_cert_apli_legacy();

				auth_state_limit_func_copy      = (authLegacyCert >> 0) & 1 & auth_setting_limit_func_copy_color;
				auth_state_limit_func_docbox    = (authLegacyCert >> 1) & 1;
				auth_state_limit_func_fax       = (authLegacyCert >> 2) & 1;
				auth_state_limit_func_scan      = (authLegacyCert >> 3) & 1;
				auth_state_limit_func_printer   = (authLegacyCert >> 4) & 1;
				auth_state_limit_func_sdk1      = (authLegacyCert >> 5) & 1;
				auth_state_limit_func_sdk2      = (authLegacyCert >> 6) & 1;
				auth_state_limit_func_sdk3      = (authLegacyCert >> 7) & 1;
				auth_state_limit_func_browser   = (authLegacyCert >> 8) & 1;

				// Colour copy takes the setting copy mask under user management; otherwise it is
				// all five bits (31) when copy is restricted and 0 when it is not.
				if(nowUserAuthManagement()){
					auth_state_limit_func_copy_color   = auth_setting_limit_func_copy;
				}else if(auth_state_limit_func_copy==0){
					auth_state_limit_func_copy_color   = 0;
				}else{
					auth_state_limit_func_copy_color   = 31; // binary:11111
				}

				
				// Printer colour uses 13 (binary 01101) when the printer is restricted, and 0
				// otherwise.
				if(auth_state_limit_func_printer==0){
					auth_state_limit_func_printer_color   = 0;
				}else{
					auth_state_limit_func_printer_color   = 13;  // binary:01101 
				}

				// This mask is not inverted, unlike in receiveAuthInfo: entry i gets enable 1 when
				// bit i is 0.
				int authSdkjCert        = mAuthInfo.getDiff_cert_apli_sdkj();

		
				Log.d("Auth:Serv","auth_setting_limit_func_legacy["+authLegacyCert+"],copy_color["+auth_setting_limit_func_copy_color+"],sdkj["+authSdkjCert+"]");
                Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color
                                + "auth state limit func printer color:" + auth_state_limit_func_printer_color);
		

			List <SdkJInfo.Sdkj> sdjlist = mSdkJList;
			auth_state_sdkj_list.clear();
			String limit_func_info = "";
			{
				int i=0;
				for(Iterator<SdkJInfo.Sdkj> it = sdjlist.iterator(); it.hasNext();)
				{
					SdkJInfo.Sdkj jlist = it.next();			  
				long product_id = jlist.getProductId();
				int authenticated = (authSdkjCert>>i) & 1;
				int limit_func = 0; 
				if (authenticated==0){ // limit on
					limit_func = 1;
				}  
				if (product_id == 0 ){
					// nop
				}
				else
				{
					limit_func_info += " ["+i+"] productId="+product_id+", limit_func="+limit_func;
				}  

				HashMap<String, Object> sdk_map = new HashMap<String, Object>();
				sdk_map.put("productid", product_id);
				sdk_map.put("enable", limit_func);
				auth_state_sdkj_list.add(sdk_map);

				i++;
			}	
			if (limit_func_info.length()!=0){
                Log.d("Auth:Serv", "sdk limit func:" + limit_func_info);
			}
			}
			}
			
			// Snapshot for the *_logout extras. The SDKJ entry refers to the same list object, not
			// a copy.
			auth_state_limit_func_sys_logout = auth_state_limit_func_sys;
			auth_state_limit_func_copy_logout = auth_state_limit_func_copy;
			auth_state_limit_func_fax_logout = auth_state_limit_func_fax;
			auth_state_limit_func_printer_logout = auth_state_limit_func_printer;
			auth_state_limit_func_scan_logout = auth_state_limit_func_scan;
			auth_state_limit_func_docbox_logout = auth_state_limit_func_docbox;
			auth_state_limit_func_browser_logout = auth_state_limit_func_browser;

			auth_state_sdkj_list_logout = auth_state_sdkj_list;
		
			
			// Sends the reset masks with the given reason. With reason OTHER, an unchanged
			// CER_STATE is skipped.
			sendCerState(reason);
		}
	}



	/**
	 * Keeps the one-shot manager, the screen control and the overlay manager in step with
	 * mAuthInfo.
	 */
	private void setAuthInfo(AuthInfo authInfo) {
		mAuthInfo = authInfo;
		
		oneshotAuthManager.setAuthInfo(authInfo);
		
		mLoginScreenControl.setAuthInfo(authInfo);
		mLoginScreenOverAppManager.setAuthInfo(authInfo);
	}
	
	// Acquisition the priority of authentication
	private void getPrecedenceAuthEfficiency() {
		// Sent as an ordered broadcast with initial result code -1 and mReceiver as result
		// receiver. If -1 is still present in the answer, nobody replied, and a retry is
		// scheduled.
		Log.d("Auth:Serv", "getPrecedenceAuthEfficiency");
		Intent getPrecedenceAuthIntent = new Intent("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY");
		sendOrderedBroadcast(getPrecedenceAuthIntent, null, mReceiver, null, -1, null, null);
	}


	/**
	 * Publishes auth_state_* as a sticky CER_STATE plus one plain broadcast per function. The
	 * suppression covers the deprecated sendStickyBroadcast. If the ACL manager cannot yet build
	 * the disabled-app list, SendCerStateTask retries later.
	 */
	@SuppressWarnings("deprecation")
	private void sendCerState(AuthCerState.Reason reason) {
		Log.d("Auth:Serv", "sendCerState reason[" + reason + "]");

		// 再送タスク待機中かつticket_info_existが1の場合は送信しない
		if(mSendCerStateTask != null && ticket_info_exist == 1) {
			return;
		}
		if(mSendCerStateTask != null) {
			mHandler.removeCallbacks(mSendCerStateTask);
			mSendCerStateTask = null;
		}

		// Role bits of the logged-in user ORed with the SP bits. For example, 0x07E | 0x180 =
		// 0x1FE, where only bit 0x01 is clear, so only machine_admin is true.
		int auth_state_limit_func_sys_all = auth_state_limit_func_sys | auth_state_limit_func_sys_sp;

	    // The priority app comes from the per-user map keyed by the user id.
	    String userCustomizePriorityAppId = null;
	    if (auth_state_user_id != null && mUserCustomizedPriorityAppIdMap.containsKey(auth_state_user_id)) {
	    	userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap.get(auth_state_user_id);
	    }
		Log.i("Auth:Serv",       "sendCerState:"
				+        "TICKET_EXIST[" + ticket_info_exist +"]"
				+ ",ENTRYID[" + ticket_info_entryid +"]"
				+ ",userID[" + auth_state_user_id+"]"
				+ ",IS_REMOTE_LOGIN[" + mIsDirectSpState + "]"

				+ ",LIMIT_FUNC_SYS[" + auth_state_limit_func_sys_all +"]"
				+ ",C[" + auth_state_limit_func_copy +"]"
				+ ",CC[" + auth_state_limit_func_copy_color +"]"
				+ ",F[" + auth_state_limit_func_fax +"]"
				+ ",P[" + auth_state_limit_func_printer +"]"
				+ ",PC[" + auth_state_limit_func_printer_color +"]"
				+ ",S[" + auth_state_limit_func_scan +"]"
				+ ",D[" + auth_state_limit_func_docbox +"]"
				+ ",B[" + auth_state_limit_func_browser +"]"
				+ ",S1[" + auth_state_limit_func_sdk1 + "]"
				+ ",S2[" + auth_state_limit_func_sdk2 +"]"
				+ ",S3[" + auth_state_limit_func_sdk3 +"]"

				+ ",MA[" + (((auth_state_limit_func_sys_all & 0x1) == 0)? "true":"false") +"]"
				+ ",UA[" + (((auth_state_limit_func_sys_all & 0x2) == 0)? "true":"false") +"]"
				+ ",DA[" + (((auth_state_limit_func_sys_all & 0x4) == 0)? "true":"false") +"]"
				+ ",NA[" + (((auth_state_limit_func_sys_all & 0x8) == 0)? "true":"false") +"]"
				+ ",CU[" + (((auth_state_limit_func_sys_all & 0x10) == 0)? "true":"false") +"]"
				+ ",SV[" + (((auth_state_limit_func_sys_all & 0x20) == 0)? "true":"false") +"]"
				+ ",CTS[" + (((auth_state_limit_func_sys_all & 0x40) == 0) ? "true" : "false") + "]"
				+ ",CHS[" + (((auth_state_limit_func_sys_all & 0x80) == 0) ? "true" : "false") + "]"
				+ ",CHD[" + (((auth_state_limit_func_sys_all & 0x100) == 0) ? "true" : "false") + "]"

                + ",PRIORITY_APP_ID[" + userCustomizePriorityAppId + "]"

                + ",REASON[" + reason.toString() + "]"

                // ログアウト時の限界機能
                + "CLOUT["  + auth_state_limit_func_copy_logout +"]"
                + "FLOUT["  + auth_state_limit_func_fax_logout +"]"
                + "PLOUT["  + auth_state_limit_func_printer_logout +"]"
                + "SLOUT["  + auth_state_limit_func_scan_logout +"]"
                + "DLOUT["  + auth_state_limit_func_docbox_logout +"]"
                + "BLOUT["  + auth_state_limit_func_browser_logout +"]"
                + "SDKLOUT["  + auth_state_sdkj_list_logout +"]"
                );


		int cnt = 0;
		StringBuilder sdkListStr = new StringBuilder();
		// Logs the installed SDKJ entries. The casts require productid to be stored as a Long and
		// enable as an Integer.
		for (HashMap<String, Object> sdkInfo : auth_state_sdkj_list) {
			long productid = (Long) sdkInfo.get("productid");
			int limitFunc = (Integer) sdkInfo.get("enable");

			// idが0(NULL)のものは除外
			if (productid != 0) {
				sdkListStr.append(" [" + cnt + "] id=" + productid + ", limitFunc=" + limitFunc);
				cnt++;
			}
		}
		if (sdkListStr.length() != 0) {
			Log.i("Auth:Serv", "sdk" + sdkListStr);
		} else {
			Log.d("Auth:Serv", "Sdk is not installed");
		}

		// 共通設定
		Intent intentCommon = new Intent();
		intentCommon.putExtra("ticket_info_exist",ticket_info_exist);   //(Integer)
		intentCommon.putExtra("ticket_info_entryid",ticket_info_entryid);   //(double)
		intentCommon.putExtra("user_id",auth_state_user_id);           //(String)
		intentCommon.putExtra("user_name",auth_state_user_name);         //(String)
		intentCommon.putExtra("reason", reason.toString());

		// CER_STATE送信
		boolean isSkip = false;
		// Each per-function intent is cloned from the common one, so the user, ticket and reason
		// extras are the same on all of them.
		Intent intentAll = (Intent)intentCommon.clone();
		intentAll.setAction("jp.co.velralio.advop.auth.CER_STATE");
		intentAll.putExtra("is_remote_login", mIsDirectSpState);

		intentAll.putExtra("limit_func_sys",    auth_state_limit_func_sys_all);     //(Integer)
		intentAll.putExtra("limit_func_copy",   auth_state_limit_func_copy);        //(Integer)
		intentAll.putExtra("limit_func_copy_color",   auth_state_limit_func_copy_color);        //(Integer)
		intentAll.putExtra("limit_func_fax",    auth_state_limit_func_fax);         //(Integer)
		intentAll.putExtra("limit_func_printer",auth_state_limit_func_printer);     //(Integer)
		intentAll.putExtra("limit_func_printer_color",auth_state_limit_func_printer_color);     //(Integer)
		intentAll.putExtra("limit_func_scan",   auth_state_limit_func_scan);        //(Integer)
		intentAll.putExtra("limit_func_docbox", auth_state_limit_func_docbox);      //(Integer)
		intentAll.putExtra("limit_func_browser",auth_state_limit_func_browser);     //(Integer)
        intentAll.putExtra("limit_func_sdk1",   auth_state_limit_func_sdk1);        //(Integer)
        intentAll.putExtra("limit_func_sdk2",   auth_state_limit_func_sdk2);        //(Integer)
        intentAll.putExtra("limit_func_sdk3",   auth_state_limit_func_sdk3);        //(Integer)

		intentAll.putExtra("user_address",      ticket_info_user_address);   //(String)

		intentAll.putExtra("limit_func_sdkj", auth_state_sdkj_list);
		intentAll.putExtra("machine_admin",     ((auth_state_limit_func_sys_all & 0x1) == 0) ? true : false );         //(Boolean)
		intentAll.putExtra("user_admin",        ((auth_state_limit_func_sys_all & 0x2) == 0) ? true : false );        //(Boolean)
		intentAll.putExtra("doc_admin",         ((auth_state_limit_func_sys_all & 0x4) == 0) ? true : false );      //(Boolean)
		intentAll.putExtra("network_admin",     ((auth_state_limit_func_sys_all & 0x8) == 0) ? true : false );      //(Boolean)
		intentAll.putExtra("certificate_user",  ((auth_state_limit_func_sys_all & 0x10) == 0) ? true : false );      //(Boolean)
		intentAll.putExtra("super_visor",       ((auth_state_limit_func_sys_all & 0x20) == 0) ? true : false );         //(Boolean)
		intentAll.putExtra("service",           ((auth_state_limit_func_sys_all & 0x40) == 0) ? true : false );  //(Boolean)
        intentAll.putExtra("cheetah_service",   ((auth_state_limit_func_sys_all & 0x80) == 0) ? true : false );  //(Boolean)
        intentAll.putExtra("cheetah_designer",  ((auth_state_limit_func_sys_all & 0x100) == 0) ? true : false );  //(Boolean)
        intentAll.putExtra("priority_func_id", userCustomizePriorityAppId);

        // ログアウト時の限界機能
        int auth_state_limit_func_sys_all_logout = auth_state_limit_func_sys_logout | auth_state_limit_func_sys_sp;
        intentAll.putExtra("limit_func_sys_logout",    auth_state_limit_func_sys_all_logout);     //(Integer)
        intentAll.putExtra("limit_func_copy_logout",   auth_state_limit_func_copy_logout);        //(Integer)
        intentAll.putExtra("limit_func_fax_logout",    auth_state_limit_func_fax_logout);         //(Integer)
        intentAll.putExtra("limit_func_printer_logout",auth_state_limit_func_printer_logout);     //(Integer)
        intentAll.putExtra("limit_func_scan_logout",   auth_state_limit_func_scan_logout);        //(Integer)
        intentAll.putExtra("limit_func_docbox_logout", auth_state_limit_func_docbox_logout);      //(Integer)
        intentAll.putExtra("limit_func_browser_logout",auth_state_limit_func_browser_logout);     //(Integer)
        intentAll.putExtra("limit_func_sdkj_logout", auth_state_sdkj_list_logout);

        // On IllegalStateException from the ACL manager, nothing is broadcast and the retry is
        // posted 30 seconds out.
        try {
        	mAplAclManager.setDisableAppList(intentAll);
        } catch (IllegalStateException e) {
        	Log.w("Auth:Serv", "sendCerState. " + e.toString());
    		mSendCerStateTask = new SendCerStateTask();
    		mHandler.postDelayed(mSendCerStateTask, 30 * 1000);
    		return;
        }

		// Only reason OTHER is checked against the last CER_STATE; LOGIN and LOGOUT always
		// broadcast. The stored intent is updated even when the send is skipped.
		if (reason == AuthCerState.Reason.OTHER && AuthStateIntentUtils.isEqual(intentAll, mAuthStateIntent)) {
			Log.d("Auth:Serv", "Intent does not send. CER_STATE");
			isSkip = true;
		}

		mAuthStateIntent = intentAll;

		if (!isSkip) {
			sendStickyBroadcast(intentAll);

			// 各機能用のCER_STATEを送信
			// システム
			Intent intentSys = (Intent) intentCommon.clone();
			intentSys.setAction("jp.co.velralio.advop.auth.CER_STATE_SYS");
			intentSys.putExtra("limit_func_sys", auth_state_limit_func_sys_all); //(Integer)
			intentSys.putExtra("is_remote_login", mIsDirectSpState);

			intentSys.putExtra("machine_admin",
					((auth_state_limit_func_sys_all & 0x1) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("user_admin",
					((auth_state_limit_func_sys_all & 0x2) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("doc_admin",
					((auth_state_limit_func_sys_all & 0x4) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("network_admin",
					((auth_state_limit_func_sys_all & 0x8) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("certificate_user",
					((auth_state_limit_func_sys_all & 0x10) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("super_visor",
					((auth_state_limit_func_sys_all & 0x20) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("service",
					((auth_state_limit_func_sys_all & 0x40) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("cheetah_service",
					((auth_state_limit_func_sys_all & 0x80) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("cheetah_designer",
					((auth_state_limit_func_sys_all & 0x100) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("priority_func_id", userCustomizePriorityAppId);

			sendBroadcast(intentSys);

			// コピー
			Intent intentCopy = (Intent) intentCommon.clone();
			intentCopy.setAction("jp.co.velralio.advop.auth.CER_STATE_COPY");
			intentCopy.putExtra("limit_func_copy", auth_state_limit_func_copy); // (Integer)
			intentCopy.putExtra("limit_func_copy_color", auth_state_limit_func_copy_color); // (Integer)
			sendBroadcast(intentCopy);

			// ファクス
			Intent intentFax = (Intent) intentCommon.clone();
			intentFax.setAction("jp.co.velralio.advop.auth.CER_STATE_FAX");
			intentFax.putExtra("limit_func_fax", auth_state_limit_func_fax); // (Integer)
			sendBroadcast(intentFax);

			// プリンター
			Intent intentPrinter = (Intent) intentCommon.clone();
			intentPrinter.setAction("jp.co.velralio.advop.auth.CER_STATE_PRINTER");
			intentPrinter.putExtra("limit_func_printer", auth_state_limit_func_printer); // (Integer)
			intentPrinter.putExtra("limit_func_printer_color", auth_state_limit_func_printer_color); // (Integer)
			sendBroadcast(intentPrinter);

			// スキャナ
			Intent intentScan = (Intent) intentCommon.clone();
			intentScan.setAction("jp.co.velralio.advop.auth.CER_STATE_SCAN");
			intentScan.putExtra("limit_func_scan", auth_state_limit_func_scan); // (Integer)
			intentScan.putExtra("user_address", ticket_info_user_address); // (String)
			sendBroadcast(intentScan);

			// 文書管理(DOCBOX)
			Intent intentDocBox = (Intent) intentCommon.clone();
			intentDocBox.setAction("jp.co.velralio.advop.auth.CER_STATE_DOCBOX");
			intentDocBox.putExtra("limit_func_docbox", auth_state_limit_func_docbox); // (Integer)
			sendBroadcast(intentDocBox);

			// ブラウザ
			Intent intentBrowser = (Intent) intentCommon.clone();
			intentBrowser.setAction("jp.co.velralio.advop.auth.CER_STATE_BROWSER");
			intentBrowser.putExtra("limit_func_browser", auth_state_limit_func_browser); // (Integer)
			sendBroadcast(intentBrowser);

			// SDK1
			Intent intentSdk1 = (Intent) intentCommon.clone();
			intentSdk1.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK1");
			intentSdk1.putExtra("limit_func_sdk1", auth_state_limit_func_sdk1); // (Integer)
			sendBroadcast(intentSdk1);

			//SDK2
			Intent intentSdk2 = (Intent) intentCommon.clone();
			intentSdk2.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK2");
			intentSdk2.putExtra("limit_func_sdk2", auth_state_limit_func_sdk2);  // (Integer)
			sendBroadcast(intentSdk2);

			// SDK3
			Intent intentSdk3 = (Intent) intentCommon.clone();
			intentSdk3.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK3");
			intentSdk3.putExtra("limit_func_sdk3", auth_state_limit_func_sdk3);  // (Integer)
			sendBroadcast(intentSdk3);

            // SDKJリスト
            Intent intentSdkj = (Intent) intentCommon.clone();
            intentSdkj.setAction("jp.co.velralio.advop.auth.CER_STATE_SDKJ_LIST");
            intentSdkj.putExtra("limit_func_sdkj", auth_state_sdkj_list);
            sendBroadcast(intentSdkj);
		}
	}
	/**
	 * Answers GET_AUTH_INFO with credentials for moduleName. A null module fails at once, and a
	 * cached answer from CachedLogicCustomizeStatus is sent unchanged.
	 */
	private void receiveGetAuthInfo(final String moduleName, final boolean isStoreBillingcode) {

		if (moduleName == null) {
			Log.e("Auth:Serv", "moduleName is null.");
			sendAccountInfoRet(false, null, null, "", "");
			return;
		}

		Intent intent = CachedLogicCustomizeStatus.getInstance().receiveGetAuthInfo(moduleName);
		if (intent != null) {
			sendBroadcast(intent);
			return;
		}

		new AsyncTask<Void, Void, Boolean>() {
			private AuthUserInfo userInfo = null;
			private String driverEncrypt = "";
			private String billingCode = "";

			@Override
			protected Boolean doInBackground(Void... params) {

				// The default billing code comes from the current cer state. An active-code fetch
				// below replaces it.
				if (mAuthCerStateInfo != null) {
					billingCode = mAuthCerStateInfo.getBilling_code();
				}

				// Up to three attempts. Each step is skipped once its value has been fetched. An
				// IOException counts as a failed attempt, HTTP 503 waits one second and counts,
				// and any other error response stops retrying with what was gathered.
				int reTryCount = 0;
				CatsClient cc = new CatsClient();
				AuthClient authClient = new AuthClient();
				while(true) {
					try {
						if (userInfo == null) {
							Log.i("Auth:Serv", "receiveGetAuthInfo [CATS]getAuthUserInfo");
							userInfo = cc.getAuthUserInfo();
						}

						if (driverEncrypt.equals("")) {
							driverEncrypt = cc.getNotification().getSecurityEnhanceMode().getCipherSeed();
						}

						if (isStoreBillingcode) {
							Response<ActiveBillingCodeResponseBody> billingcode = authClient.activeBillingCode();
							billingCode = billingcode.getBody().getBillingCode();
						}

						break;

					} catch (IOException e) {
						Log.w("Auth:Serv", "receiveGetAuthInfo " + e.getClass().getSimpleName());
						reTryCount++;
					} catch (InvalidResponseException e) {
						e.printResponseInfo("activeBillingCode");
						if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
							try {
								Thread.sleep(1 * 1000);
								reTryCount++;
							} catch (InterruptedException e1) {
								Log.w("Auth:Serv", "getBillingCode InterruptedException");
							}
						} else {
							break;
						}
					}

					if(reTryCount >= 3) {
						break;
					}
				}

				// The result depends only on the user info. Billing or seed failures still report
				// success, with whatever values were obtained.
				boolean result = false;
				if (userInfo == null) {
					Log.e("Auth:Serv", "userInfo is null.");
					result = false;
				} else {
					result = (userInfo.getResult().intValue() == 1) ? true : false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// A null billing code is sent as an empty string.
				if (billingCode == null) {
					billingCode = "";
				}
				sendAccountInfoRet(result, moduleName, userInfo, driverEncrypt, billingCode);
			}
		}.execute();
	}

	/**
	 * APLに通知を行う
	 * @param result 取得結果
	 * @param mdlName モジュール名
	 * @param userInfo ユーザ情報
	 * @param driverEnc 暗号化Seed値
	 * @param billingcode 課金コード
	 */
	private void sendAccountInfoRet(boolean result,String mdlName
			,AuthUserInfo userInfo,String driverEnc,String billingcode) {

		// A failure carries only the result flag. A success adds the user name and password with
		// their character code ids, the seed and the billing code.
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.RES_GET_AUTH_INFO");
		intent.putExtra("result", result);
		if (result == false) {
			Log.d("Auth:Serv", "result is false");
			sendBroadcast(intent);
			return;
		}

		intent.putExtra("req_mod_name", mdlName);
		intent.putExtra("user_name", userInfo.getUsrName());
		intent.putExtra("char_code_id_user_name", userInfo.getUsrNameCharId());
		intent.putExtra("password", userInfo.getPass());
		intent.putExtra("char_code_id_password", userInfo.getPassCharId());
		intent.putExtra("driver_encryption", driverEnc);
		intent.putExtra("billing_code", billingcode);

		Log.i("Auth:Serv", "send ACTION_RES_GET_AUTH_INFO"
				+ " result:" + result
				+ " mdlName:" + mdlName
				+ " name_char:" +userInfo.getUsrNameCharId()
				+ " pass_char:" +userInfo.getPassCharId());

		sendBroadcast(intent);
	}

	/**
	 * The service is started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A failed logout answers queued clients with false. A successful one leaves them for the
	 * condition-break result. Direct and automatic logouts also get LOGOUT_RESULT here.
	 */
	@Override
	public void receiveLogoutResult(EventLogoutResult logoutResult) {
		Log.d("Auth:Serv", "receiveLogoutResult result:" + logoutResult.getResult());
		boolean result = (logoutResult.getResult() == EventLogoutResult.Result.OK) ?
				true:false;

		DebugLogger.outputDebugLog("Auth:Serv", "result[" + result + "]");

		if(!result)
		{
			Iterator<AuthenticationClient> it = mAuthenticationClientList.iterator();
			while(it.hasNext()) {
				AuthenticationClient client = it.next();
				client.notifyLogoutResult(result);
			}
			mAuthenticationClientList.clear();
		}
		if (!mIsDirectOrAutoLogoutProcessing) {
			Log.i("Auth:Serv", "receiveLoginResult : mIsDirectLoginProcessing is false");
		} else {
			sendDirectLogoutResult((EventLogoutResult.Result.OK.equals(logoutResult.getResult())) ? true : false);
		}
	}


	/**
	 * 認証画面の制限状態をチェックし、変更があれば適用する。
	 * 
	 * @param delayNotification trueならば、遅延した通知を行う
	 */
	private void checkAndNotifyAuthScreenRestrictStatus(boolean delayNotification) {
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
			// Acts on a change, or while a delayed notice is pending. Becoming restricted may wait
			// one second. Becoming unrestricted takes effect immediately, and a pending delayed
			// notice is simply cancelled, since the screen was never told it was restricted.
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
			// The new value is recorded even while its notice is still delayed;
			// DelayedNotifyAuthScreenRestrictTask compares against it when it runs.
			mIsAuthScreenRestrict = next;
		}
	}

	// ログイン画面に制限状態を通知し、制限する場合は表示キャンセルを送信する
	private void notifyAuthScreenRestrictState(boolean next) {
		// Restricting also broadcasts NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN to close any open login
		// screen.
		Log.d("Auth:Serv", "notifyAuthScreenRestrictState [" + next + "]");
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
		// While logout notifications are held, the rules use the state last notified to the login
		// screen rather than mAuthState.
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

		// true means restricted. It stays true unless a rule below lifts it, so the screen is
		// always restricted when no management mode is active.
		boolean result = true;

		// Admin management lifts the restriction only while logged in, or during a logout, with no
		// stop screen.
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
			// Under user management while logged out, the restriction is lifted on home unless
			// home came from a function key or link, the stop screen shows, or before-app-startup
			// waits with no request or priority logout. It is also lifted while the home-key app
			// is shown.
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
				// SP_LOGIN stays restricted. LOGOUT_OPERATING lifts the restriction unless the
				// stop screen is shown or doLogout marked the screen invisible.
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

	/**
	 * Passes the requesting package to LoginUserInfoUtils.activeUser, which produces the answer.
	 */
	private void receiveRequestLoginUserInfo(Intent intent) {
		String packageName = intent.getStringExtra("packageName");
		Log.i("Auth:Serv", "onRcv[REQUEST_LOGIN_USER_INFO] pN[" + packageName + "]");

		LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
		loginUserInfoUtils.activeUser(packageName, getApplicationContext());
	}

	/**
	 * Counts SP_LOGIN and the two logout-in-progress states as logged in.
	 */
	@Override
	public boolean isNowLogin() {
		boolean res = false;

		if (equalsAuthState(EventNotifyState.AuthState.LOGIN) ||
			equalsAuthState(EventNotifyState.AuthState.SP_LOGIN) ||
			equalsAuthState(EventNotifyState.AuthState.LOGOUT_OPERATING) ||
			equalsAuthState(EventNotifyState.AuthState.LOGOUT_CANCEL)) {
			Log.d("Auth:Serv", "now login" + " mAuthState:" + mAuthState);
			res = true;
		}

		return res;
	}

	/**
	 * Entry point for logout clients such as the button, direct requests, LCD-off and automatic
	 * logout.
	 */
	@Override
	public void requestLogout(AuthenticationServer.RequestLogoutType type, AuthenticationClient client) {
		Log.d("Auth:Serv", "Requested Logout by " + type);
		receiveReqLogout(type, client);
	}
	
	/**
	 * Must be called before onCreate, which uses the manager immediately.
	 */
	public void setPanelStateManager(PanelStateManager panelStateManage) {
		mPanelStateManager = panelStateManage;
	}

	/**
	 * Power settings only affect the panel manager.
	 */
	private void receiveParamSolPowerInfo(ParamSolPowerInfo paramSolPowerInfo) {
		mPanelStateManager.notifyParamSolPowerInfo(paramSolPowerInfo);
	}

	/**
	 * Fills the ordered broadcast's result with whether an EQ login is active.
	 */
	private void receiveGetCtlExternalAuthLoginStatus(Bundle bundle) {
		Log.i("Auth:Serv", "onRcv[GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS] ES[" + mEqState + "]");
		bundle.putBoolean("login_status", (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN));
	}

	/**
	 * Status "1" means ready. Display updates are skipped when the status is unchanged, or when
	 * the device becomes ready under auth_dev 1 while the IC card is still PREPARE.
	 */
	private void receiveAuthDeviceStatus(AuthDeviceStatus authDeviceStatus) {
		if (authDeviceStatus == null) {
			Log.i("Auth:Serv", "receiveAuthDeviceStatus : authDeviceStatus is null");
		} else {
			Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.AuthDeviceStatus] aDS[" + authDeviceStatus + "]");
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

	/**
	 * Mirrors the flag to the one-shot manager, the screen control and the overlay manager.
	 */
	private void setAuthDeviceStatus(boolean isAuthDeviceStatus) {
		this.isAuthDeviceStatus = isAuthDeviceStatus;
		oneshotAuthManager.setAuthDeviceStatus(isAuthDeviceStatus);
		mLoginScreenControl.setAuthDeviceStatus(isAuthDeviceStatus);
		mLoginScreenOverAppManager.setDeviceStatus(isAuthDeviceStatus);
	}

	private void receiveChangedAuthDeviceStatus() {
		oneshotAuthManager.receiveChangedAuthDeviceStatus();
	}

	/**
	 * Unknown raw values make convRaw2Enum throw and are ignored. The one-shot display is
	 * refreshed only when the state changed, the device is ready and auth_dev is 1.
	 */
	private void receiveIccStatus(AuthIccStatus iccStatus) {
		if (iccStatus == null) {
			Log.i("Auth:Serv", "receiveIccStatus : iccStatus is null");
			return;
		} else {
			int iccStateRaw = iccStatus.getStatus();
			AuthService.IccState state;
			try {
				state = AuthService.IccState.convRaw2Enum(iccStateRaw);
			} catch (IllegalArgumentException e) {
				Log.i("Auth:Serv", "receiveIccStatus : iccStatus(" + iccStateRaw + ") is unknown");
				return;
			}
			Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.AuthIccStatus] iS[" + state + "](" + iccStateRaw + ")");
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

	/**
	 * Mirrors the state to the one-shot manager, the screen control and the overlay manager.
	 */
	private void setIccStatus(AuthService.IccState iccState) {
		this.iccState= iccState;
		oneshotAuthManager.setIccStatus(iccState);
		mLoginScreenControl.setIccStatus(iccState);
		mLoginScreenOverAppManager.setIccStatus(iccState);		
	}

	/**
	 * LUI visibility is shared with the login screen, the display sender and the IC card manager,
	 * and it is read by receiveStartLogin and the restriction rules.
	 */
	private void setLuiDispState(boolean luiDispState) {
		mLuiDispState = luiDispState;
		mLoginScreen.setLuiDispState(luiDispState);
		mNormalAuthDisplaySender.setLuiDispState(luiDispState);
		mControllerIcCardStatusManager.setLuiDispState(luiDispState);
	}

	/**
	 * A login counts as in progress while the logic server is requesting one or the state is
	 * LOGIN_OPERATING or LOGIN_CANCEL.
	 */
	@Override
	public boolean isNowLoginOperating() {
		Log.d("Auth:Serv", "isNowLoginOperating" + " isNowLoginRequesting[" + mAuthLogicServer.isNowLoginRequesting() + "]" + " state["
				+ getAuthState() + "]");
		return mAuthLogicServer.isNowLoginRequesting() || (getAuthState() == EventNotifyState.AuthState.LOGIN_OPERATING)
				|| (getAuthState() == EventNotifyState.AuthState.LOGIN_CANCEL);
	}

	/**
	 * The SP screen flag blocks the held logout display and LUI-triggered direct logins.
	 */
	private void setSpModeDispState(boolean spModeDispState) {
		mSpModeDispState = spModeDispState;
		mLoginScreen.setSpModeDispState(spModeDispState);
	}

	/**
	 * Passes the requesting package to LoginUserInfoUtils.activeBillingCode, which produces the
	 * answer.
	 */
	private void receiveReqGetBillingCode(Intent intent) {
		String packageName = intent.getStringExtra("packageName");
		Log.i("Auth:Serv", "onRcv[REQ_GET_BILLING_CODE] pN[" + packageName + "]");

		LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
		loginUserInfoUtils.activeBillingCode(packageName, getApplicationContext());
	}
	
	/**
	 * Only kind 0 broadcasts NOTIFY_BILLING_CODE_CHANGED; other kinds are only logged.
	 */
	private void receiveChangeExtLoginUserInfo(ChangeExtLoginUserInfo changeExtLoginUserInfo) {
		String userid = changeExtLoginUserInfo.getUserid();
		int kind = changeExtLoginUserInfo.getKind();
		Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo] u[" + userid + "] k[" + kind + "]");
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

	/**
	 * An empty user id is ignored, and an empty app id removes the user's entry.
	 */
	@Override
	public void setUserCustomizedPriorityAppId(String userId, String userCustomizePriorityAppId) {
		Log.i("Auth:Serv", "setUserCustomizedPriorityAppId userId:" + userId + " userCustomizePriorityAppId:"
				+ userCustomizePriorityAppId);
		if (!TextUtils.isEmpty(userId)) {
			if (!TextUtils.isEmpty(userCustomizePriorityAppId)) {
				mUserCustomizedPriorityAppIdMap.put(userId, userCustomizePriorityAppId);
			} else {
				mUserCustomizedPriorityAppIdMap.remove(userId);
			}
		}
	}

	/**
	 * True only in SP_LOGIN.
	 */
	@Override
	public boolean isSpLogin() {
		return (mAuthState == EventNotifyState.AuthState.SP_LOGIN);
	}

	/**
	 * Ends a before-app-startup request, withdraws the forced screen, re-evaluates the restriction
	 * and clears the function-key home reason.
	 */
	private void exitAuthBeforeAppStartup() {
		AuthBeforeAppStartupManager.putDebugLog("exitAuthBeforeAppStartup");
		mAuthBeforeAppStartupManager.notifyAuthEnd();
		((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(false, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
		checkAndNotifyAuthScreenRestrictStatus(false);
		mIsHomeDispReasonPushFuncKey = false;
	}

	/**
	 * Without AuthInfo and a known home state nothing is shown. If login cannot be offered, the
	 * startup manager has not finished initializing, or someone is logged in, the request ends and
	 * display false is reported. Otherwise the auth screen is forced and display true is reported.
	 */
	@Override
	public void requestAuthBeforeAppStartup() {
		Log.d("Auth:Serv", "requestAuthBeforeAppStartup" + " mAuthState[" + mAuthState + "]");

		if (isAuthReady()) {
			if (!canLoginDispState() || !mAuthBeforeAppStartupManager.isIntializeEnd()
					|| !isLogoutState()) {
				exitAuthBeforeAppStartup();
				mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(false);
			} else if ((mAuthState == EventNotifyState.AuthState.LOGIN_OPERATING) ||
					(mAuthState == EventNotifyState.AuthState.LOGIN_CANCEL)) {
				// A login already in progress is left alone; this return also skips the flag
				// resets below.
				return;
			} else {
				((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(true, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
				updateAuthButton();
				checkAndNotifyAuthScreenRestrictStatus(false);
				mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(true);
			}
		}
		// Both one-shot flags are consumed by every request that is not returned early.
		mIsPanelWakeUp = false;
		mIsPriorityLogout = false;
	}

	/**
	 * A change to the before-app-startup setting refreshes the restriction and the button.
	 * Enabling it fetches the priority app; disabling it resets the IC card wake-up states.
	 */
	@Override
	public void notifyEnableChanged(boolean enable) {
		checkAndNotifyAuthScreenRestrictStatus(false);
		updateAuthButton();

		if (enable) {
			mPriorityAppSetting.getPriorityApp(this);
		} else {
			mControllerIcCardStatusManager.resetCustomUiDisplayStateForWakeup();
			mControllerIcCardStatusManager.resetIcCardAcceptionStateForWakeUp();
		}
	}

	/**
	 * A pending before-app-startup request is ended first. Otherwise, a screen forced by a login
	 * press is withdrawn.
	 */
	private void cancelForceDispScreen() {
		Log.d("Auth:Serv", "receiveCancelForceDispScreen");

		if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
			exitAuthBeforeAppStartup();
		} else if (mIsPressLoginButton) {
			((SdkAuthCustomUI) mLoginScreen).notifyForceDispAuthScreen(false, EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);
			mIsPressLoginButton = false;
			checkAndNotifyAuthScreenRestrictStatus(false);
		}
	}

	/**
	 * In LCD_OFF or SLEEP without a shift to sleep, returns true when before-app-startup is
	 * disabled, or when it is enabled, the priority app needs auth and home shows on LCD-off.
	 * Otherwise the one-shot wake-up flag grants one true and is cleared.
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
			mIsPanelWakeUp = false;
			result = true;
		}
		return result;
	}


	/**
	 * Delayed restriction notice posted by checkAndNotifyAuthScreenRestrictStatus. It always
	 * clears the pending-task field when it runs.
	 */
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

			currentDelayedNotifyAuthScreenRestrictTask = null;
		}
	}

	/**
	 * True for LCD_OFF or SLEEP when the panel is not shifting to sleep.
	 */
	private boolean checkPanelStateAndIsShiftSleep(PanelStateManager.PanelState panelState) {
		boolean result = false;

		if ((panelState == PanelStateManager.PanelState.LCD_OFF && !mPanelStateManager.isShiftPanelSleep())
				|| (panelState == PanelStateManager.PanelState.SLEEP && !mPanelStateManager.isShiftPanelSleep())){
			result = true;
		}

		return result;
	}

	/**
	 * States in which nobody is logged in, including a login still in progress.
	 */
	private boolean isLogoutState() {
		return (mAuthState == EventNotifyState.AuthState.LOGOUT)
				|| (mAuthState == EventNotifyState.AuthState.LOGIN_OPERATING)
				|| (mAuthState == EventNotifyState.AuthState.LOGIN_CANCEL)
				|| (mAuthState == EventNotifyState.AuthState.INITIAL_WAIT);
	}

	/**
	 * Publishes settings once Sysparam, SdkJInfo and AuthInfo are all present. A logged-out
	 * CER_STATE is also sent with reason OTHER, in INITIAL_WAIT, LOGOUT or LOGIN_OPERATING and
	 * only with no EQ login.
	 */
	private void sendAuthInfoAndAuthCerState() {
		Log.i("Auth:Serv", "sendAuthInfoAndAuthCerState"
				+ " mIsReceiveSysparam[" + mIsReceiveSysparam + "]"
				+ " mIsReceiveSdkjInfo[" + mIsReceiveSdkjInfo + "]"
				+ " mAuthInfo is null[" + (mAuthInfo == null) + "]"
				+ " AuthState[" + mAuthState + "]"
				+ " EQState[" + mEqState + "]");
		if (mIsReceiveSysparam && mIsReceiveSdkjInfo && mAuthInfo != null) {
			sendAuthInfo();
			if((equalsAuthState(EventNotifyState.AuthState.INITIAL_WAIT) || equalsAuthState(EventNotifyState.AuthState.LOGOUT) || equalsAuthState(EventNotifyState.AuthState.LOGIN_OPERATING))
					&& mEqState == EventNotifyState.EqAuthState.EQ_LOGOUT){
				sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
			}
		}
	}

	/**
	 * An ACL change republishes CER_STATE so the disabled-app list is rebuilt, except during
	 * INITIAL_WAIT.
	 */
	@Override
	public void notifyAclChanged() {
		Log.i("Auth:Serv", "notifyAclChanged:loginState:" + mAuthState);
		if (!equalsAuthState(EventNotifyState.AuthState.INITIAL_WAIT)) {
			sendCerState(AuthCerState.Reason.OTHER);
		}
	}

	/**
	 * Like isNowLogin but excluding SP_LOGIN.
	 */
	@Override
	public boolean isNowLoginExceptSPLogin() {
		boolean res = false;
		if ((equalsAuthState(EventNotifyState.AuthState.LOGIN))
				|| (equalsAuthState(EventNotifyState.AuthState.LOGOUT_OPERATING))
				|| (equalsAuthState(EventNotifyState.AuthState.LOGOUT_CANCEL))) {
			res = true;
		}
		Log.d("Auth:Serv", "now login mAuthState:" + mAuthState + " res:" + res);
		return res;
	}

	/**
	 * Tells SingleCatsClient whether the normal auth display should show. It hides (0) only when
	 * the LUI is shown and the input screen is not. The setters send only when the value differs
	 * from the last one sent; preSendDisp starts at -1, so the first change always sends.
	 */
	static public class NormalAuthDisplaySender {
		private static final String TAG = NormalAuthDisplaySender.class.getSimpleName();
		static private final int NORMAL_AUTH_DISPLAY_HIDE = 0;
		static private final int NORMAL_AUTH_DISPLAY_DISPLAY = 1;

		private SingleCatsClient mSingleCatsClient = null;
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

			if(this.mLuiDispState == true && this.mInputScreenDispState == false){
				return NORMAL_AUTH_DISPLAY_HIDE;
			} else {
				return NORMAL_AUTH_DISPLAY_DISPLAY;
			}
		}

		/**
		 * Always sends and records the value, even when it matches the last one; receiveAuthInfo
		 * calls this to force a send.
		 */
		public void sendNormalAuthDisplay(){
			int disp = checkNormalAuthDisplayState();
			DebugLogger.outputDebugLog(TAG, "sendNormalAuthDisplay[" + disp + "]");
			mSingleCatsClient.normalAuthDisplay(disp);
			preSendDisp = disp;
		}
	}

	
	/**
	 * Fetches the login user id off the main thread. Then, on the main thread, it rebuilds
	 * auth_state_* from the current mAuthCerStateInfo and sends CER_STATE with the stored reason.
	 */
	private class GetAuthUserInfoTask extends AsyncTask<Void, Void, String> {
		private boolean mIsLogoutOccurred;
		private AuthCerState.Reason mReason;
		
		public GetAuthUserInfoTask(AuthCerState.Reason reason) {
			mReason = reason;
		}
		public void setLogoutOccurred() {
			mIsLogoutOccurred = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Entry id -1 is used when there is no cer state. A cached id for the entry skips the
			// client call.
			long entryId = -1;
			if (mAuthCerStateInfo != null) {
				entryId = (long)mAuthCerStateInfo.getEntry_id();
			}
			
			String result = CachedLogicCustomizeStatus.getInstance().getCachedLoginUserId(entryId);
			if (result == null) {
				CatsClient cats = new CatsClient();
				AuthUserInfo userInfo = null;
				int catsExceptionRetryCount = 0;
				int catsLimitRetry = 3;
				// Up to three tries on IOException. After the third failure userInfo is still null
				// and the task returns null. A result other than 1 also returns null.
				while (true) {
					try {
						Log.i("Auth:Serv", "Start Get userID from CATS");
						userInfo = cats.getAuthUserInfo();
						Log.i("Auth:Serv", "End   Get userID from CATS");
					} catch (IOException e) {
						Log.w("Auth:Serv", "GetAuthUserInfoTask getAuthUserInfo "
								+ e.getClass().getSimpleName() + " " + e.getMessage());
						catsExceptionRetryCount++;
						if (catsExceptionRetryCount < catsLimitRetry) {
							continue;
						}
					}
					if (userInfo == null) {
						Log.e("Auth:Serv", "userInfo is null.");
						return null;
					}
					if (userInfo.getResult() == 1) {
						result = userInfo.getUsrName();
					} else {
						Log.e("Auth:Serv", "getErr");
						return null;
					}
					break;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The task is removed from the running list first. A logout during the fetch discards
			// the result completely.
			mCurrentRunningGetAuthUserInfoTasks.remove(this);
			super.onPostExecute(result);
			if (mIsLogoutOccurred) {
				Log.w("Auth:Serv", "Logout occurred during get AuthUserInfo ");
				return;
			}
			
			// 認証状態がある場合
			if (mAuthCerStateInfo != null) {
				auth_state_user_id = result;
				auth_state_user_name = getAuthCerStateUserName();

				/* 認証利用状態 */
				auth_state_limit_func_sys = mAuthCerStateInfo.getLimit_func_sys();

				// && binds tighter than ||. External logins, and certificated users under user
				// management, get restrictions masked by the device settings; all others take the
				// cer state values unchanged.
				if (nowUserAuthManagement() && AuthCerStateInfoUtils.isCertificatedUser(mAuthCerStateInfo) || (mAuthCerStateInfo.getCer_kind() == 1)) {
					auth_state_limit_func_copy = mAuthCerStateInfo.getLimit_func_copy()
							& auth_setting_limit_func_copy & auth_setting_limit_func_copy_color;
					auth_state_limit_func_fax = mAuthCerStateInfo.getLimit_func_fax()
							& auth_setting_limit_func_fax;
					auth_state_limit_func_printer = mAuthCerStateInfo.getLimit_func_printer()
							& auth_setting_limit_func_printer;
					auth_state_limit_func_scan = mAuthCerStateInfo.getLimit_func_scan()
							& auth_setting_limit_func_scanner;
					auth_state_limit_func_docbox = mAuthCerStateInfo.getLimit_func_docbox()
							& auth_setting_limit_func_docbox;

					auth_state_limit_func_browser = mAuthCerStateInfo.getLimit_func_browser()
							& auth_setting_limit_func_browser;

					if (nowUserAuthManagement()) {
						// Colour copy is bits 1 to 5 of the user's copy mask, ANDed with the
						// setting mask under user management. For example, copy 63 gives 31, and a
						// setting of 25 leaves 25.
						auth_state_limit_func_copy_color = mAuthCerStateInfo.getLimit_func_copy() >> 1
								& auth_setting_limit_func_copy;
					} else {
						auth_state_limit_func_copy_color = (mAuthCerStateInfo.getLimit_func_copy() >> 1 & 0x1F);
					}
					// Printer colour is (printer >> 1) & 13; for example, printer 31 gives 15 & 13
					// = 13. It is 0 when the printer setting is 0.
					if (auth_setting_limit_func_printer == 0) {
						auth_state_limit_func_printer_color = 0;
					} else {
						auth_state_limit_func_printer_color = (mAuthCerStateInfo.getLimit_func_printer() >> 1 & 0x0D);
					}
					Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color + "auth state limit func printer color:" + auth_state_limit_func_printer_color);

					int sdkjFlgSetting = 0;
					if (mAuthInfo != null) {
						sdkjFlgSetting = mAuthInfo.getDiff_cert_apli_sdkj();
					}
					SdkJInfo.Sdkj sdkj;
					HashMap<String, Object> map;
					auth_state_sdkj_list.clear();
					if (mSdkJList != null) {
						for(int i=0;i<mSdkJList.size(); i++) {
							sdkj = mSdkJList.get(i);
							long pid = sdkj.getProductId();
							int enabled = 1;
							// A set bit i in the SDKJ difference mask forces enable 0 for slot i.
							// Otherwise the user's entry with the same product id decides, and the
							// default is 1.
							int flg = (sdkjFlgSetting >> i) & 1;
							if (flg == 1) {
								enabled = 0;
							} else {
								if (mAuthCerStateInfo.getSdkjList() != null
										&& mAuthCerStateInfo.getSdkjList().getArray() != null) {
									for (int j=0; j < mAuthCerStateInfo.getSdkjList().getArray().size(); j++) {
										if (mAuthCerStateInfo.getSdkjList().getArray().get(j).getProductId() == pid) {
											enabled = mAuthCerStateInfo.getSdkjList().getArray().get(j).getLimitFnc();
											break;
										}
									}
								}
							}
							map = new HashMap<String, Object>();
							map.put("productid", pid);
							map.put("enable", enabled);
							auth_state_sdkj_list.add(map);
						}
					}
				} else {
					auth_state_limit_func_copy = mAuthCerStateInfo.getLimit_func_copy();
					auth_state_limit_func_fax = mAuthCerStateInfo.getLimit_func_fax();
					auth_state_limit_func_printer = mAuthCerStateInfo.getLimit_func_printer();
					auth_state_limit_func_scan = mAuthCerStateInfo.getLimit_func_scan();
					auth_state_limit_func_docbox = mAuthCerStateInfo.getLimit_func_docbox();
					auth_state_limit_func_browser = mAuthCerStateInfo.getLimit_func_browser();

					auth_state_limit_func_copy_color = mAuthCerStateInfo.getLimit_func_copy() >> 1 & 0x1F;
					auth_state_limit_func_printer_color = mAuthCerStateInfo.getLimit_func_printer() >> 1 & 0x0D;
					Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color + "auth state limit func printer color:" + auth_state_limit_func_printer_color);

					SdkJInfo.Sdkj sdkj;
					HashMap<String, Object> map;
					auth_state_sdkj_list.clear();
					if (mSdkJList != null) {
						for(int i=0;i<mSdkJList.size(); i++) {
							sdkj = mSdkJList.get(i);
							long pid = sdkj.getProductId();
							// Unmasked path: the user's entry with the same product id decides,
							// with a default of 1.
							int enabled = 1;
							if (mAuthCerStateInfo.getSdkjList() != null
									&& mAuthCerStateInfo.getSdkjList().getArray() != null) {
								for (int j=0; j < mAuthCerStateInfo.getSdkjList().getArray().size(); j++) {
									if (mAuthCerStateInfo.getSdkjList().getArray().get(j).getProductId() == pid) {
										enabled = mAuthCerStateInfo.getSdkjList().getArray().get(j).getLimitFnc();
										break;
									}
								}
							}
							map = new HashMap<String, Object>();
							map.put("productid", pid);
							map.put("enable", enabled);
							auth_state_sdkj_list.add(map);
						}
					}
				}


				// Only bit 0 of each SDK restriction is kept.
				auth_state_limit_func_sdk1 = mAuthCerStateInfo.getLimit_func_sdk1() & 0x1;
				auth_state_limit_func_sdk2 = mAuthCerStateInfo.getLimit_func_sdk2() & 0x1;
				auth_state_limit_func_sdk3 = mAuthCerStateInfo.getLimit_func_sdk3() & 0x1;

				ticket_info_exist = mAuthCerStateInfo.getTicket_exist();
				ticket_info_entryid = mAuthCerStateInfo.getEntry_id();
				ticket_info_user_address = mAuthCerStateInfo.getUsr_address();

				// After a login's CER_STATE: a pending direct login is finished with true, a
				// before-app-startup request is ended, and a screen forced by a login press is
				// withdrawn.
				sendCerState(mReason);
				if(mReason == AuthCerState.Reason.LOGIN) {
					
					if (mIsDirectLoginProcessing) {
						sendDirectLoginResult(true);
					}
					
					if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
						AuthBeforeAppStartupManager.putDebugLog("sendAuthCerStateInfo isEnabled[true] isRequested[true]");
						exitAuthBeforeAppStartup();
					}
					
					if (mIsPressLoginButton) {
						((SdkAuthCustomUI) mLoginScreen)
							.notifyForceDispAuthScreen(false,
									EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);

						mIsPressLoginButton = false;
						
						// 強制表示解除の判定
						checkAndNotifyAuthScreenRestrictStatus(false);
					}
				}
			}
		}
	}

	/**
	 * Dynamic receiver for every event the service handles. It also serves as the result receiver
	 * for the service's ordered broadcasts, which is how actions missing from the filter, such as
	 * LOGOUT_ASK and GET_PRECEDENCE_AUHT_EFFICIENCY, reach onReceive.
	 */
	public class AuthEventReceiver extends AbstractDynamicBroadcastReceiver {
		private static final String TAG = "Auth:AERcv";

		@Override public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			String eventName;

			// The trailing space is part of both banner actions, and onReceive compares against
			// the same strings.
			eventName = "jp.co.velralio.advop.banner.DISPLAY_LOGIN ";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.banner.REQUEST_LOGOUT ";
			filter.addAction(eventName);

			// From MonitorService
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.SUPPRESS_INFO";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.CER_STATE_ASK";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.GET_SP_MODE_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.FINISH_ICCARD_SCREEN";
			filter.addAction(eventName);
			eventName = "com.android.launcher";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO";
			filter.addAction(eventName);
			/// System Locale Changed Broadcast
			eventName = "android.intent.action.LOCALE_CHANGED";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.REQUEST_LOGIN";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.REQUEST_LOGOUT";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.SP_MODE_LOGIN";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.GET_AUTH_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
		    filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO";
		    filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS";
			filter.addAction(eventName);

            eventName = "jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED";
            filter.addAction(eventName);
            eventName = "jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED";
            filter.addAction(eventName);
            eventName = "jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY";
            filter.addAction(eventName);

			/// Get PanelWakeupInfo Broadcast
			eventName = "jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.legacy.DISP_SP_INFO";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo";
			filter.addAction(eventName);
			filter.addAction("com.android.launcher.action.DISP_INFO");
			filter.addAction("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG");

			filter.addAction("jp.co.velralio.advop.auth.custom.ui.NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN");

			eventName = "com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER";
			filter.addAction(eventName);
			eventName = "com.android.launcher.action.TOP_MFPICON_REGISTED";
			filter.addAction(eventName);
		
			return filter;
		}

		/**
		 * A null permission lets any sender's broadcast through.
		 */
		@Override
		public String getReceivePermission() {
			return null;
		}

		/**
		 * Output the Action.
		 * @param actionName Action
		 */
		public void showAction(String actionName) {
			Log.i(TAG, "onRcv[" + actionName
					+ "], AS[" + mAuthState + "]");
		}

		/**
		 * Dispatches on the action string. Each branch hands off to a handler of the outer
		 * service, which runs on the main thread.
		 */
		@Override
		public void onReceive(Context context, Intent intent){
			final String actionName = intent
					.getAction();
			if (intent.getAction().equals("jp.co.velralio.advop.banner.DISPLAY_LOGIN ")) { // ログインボタンプレス

				receiveAuthButtonPressLogin();

			} else if (intent.getAction().equals("jp.co.velralio.advop.banner.REQUEST_LOGOUT ")) { // ログアウトボタンプレス

				receiveAuthButtonPressLogout();

			} else if ("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO".equals(intent.getAction())) { // STOPキー押下
				receiveDispStopInfo(intent);
			} else if ("jp.co.velralio.advop.settings2.GET_PASSWORD_MODE".equals(intent.getAction())) { // 文字種
				// Result extras are read without creating them, so an absent bundle leaves the
				// ASCII mode unchanged.
				Bundle result = getResultExtras(false);
				if (result != null) {
					Log.i("Auth:AERcv", "onRcv[" + actionName + "], AS[" + mAuthState + "] iOA[" + result.getBoolean("IS_ONLY_ASCII", true)+"]");
					ScreenInfo.getInstance().setOnlyAsciiMode(result.getBoolean("IS_ONLY_ASCII", true));
				}
			} else if ("jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
				// Settings2 からの現在の優先アプリの状態の通知
				showAction("NOTIFY_PRECEDENCE_AUHT_EFFICIENCY");

				receiveNotifyPrecedenceAuthEfficiency(intent);

			} else if ("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
				showAction("GET_PRECEDENCE_AUHT_EFFICIENCY");

				receiveGetPrecedenceAuthEfficiency(intent);

			} else if(intent.getAction().equals("jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED")){
				// LUIのOnResume
				showAction("LUI_ONRESUME_CALLED");
				setLuiDispState(true);

			} else if(intent.getAction().equals("jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED")){
				// LUIのOnPause
				showAction("LUI_ONPAUSE_CALLED");

				setLuiDispState(false);

			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGIN")) {
				// ログイン要求
				receiveStartLogin(intent);
			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGOUT")){
				// ログアウト要求
				showAction("REQUEST_LOGOUT");
				// The anonymous client broadcasts LOGOUT_RESULT with the next serial number once
				// its logout is decided.
				requestLogout(RequestLogoutType.DIRECT_MODE, new AuthenticationClient() {
					@Override
					public void notifyLogoutResult(boolean result) {
						Intent intentLogoutResult = new Intent();
						intentLogoutResult.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
						intentLogoutResult.putExtra("result", result);
						intentLogoutResult.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT",
								serialNumberOfLogoutRelatedIntent);

						Log.d("Auth:AERcv",
								"notifyLogoutResult:" + result + ", serialNumberOfLogoutRelatedIntent["
										+ serialNumberOfLogoutRelatedIntent + "]");
						serialNumberOfLogoutRelatedIntent++;
						sendBroadcast(intentLogoutResult);
					}
				});
			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.CER_SETTING_ASK")){
				showAction("CER_SETTING_ASK");
				receiveCerSettingAsk(intent);

			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.CER_STATE_ASK")){
				showAction("CER_STATE_ASK");
				receiveCerStateAsk(intent);

			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.GET_AUTH_INFO")){
				// 認証情報取得要求
				showAction("GET_AUTH_INFO");
				receiveGetAuthInfo(intent);

			} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo".equals(intent.getAction())){
				// 認証情報パラメータ変更通知
				showAction("DID_CHANGE_RESOURCE.AuthInfo");

				receiveAuthInfo((AuthInfo) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo"
					.equals(intent.getAction())) {

				showAction("DID_CHANGE_RESOURCE.AuthCerStateInfo");

				// The cache gets the first chance at the cer state; only if it declines does the
				// normal handling run.
				if(!CachedLogicCustomizeStatus.getInstance().receiveAuthCerStateInfo(context, intent)){
					receiveLoginResult((AuthCerStateInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));

				}

			} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam".equals(intent.getAction())){
				// 機器状態変更通知 Sysparam
				receiveSysparam((Sysparam)intent.getSerializableExtra("RESOURCE_OBJECT"));

			} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk".equals(intent.getAction())){
				showAction("DID_CHANGE_RESOURCE.AuthCerCondBreakAsk");

				receiveCerCondBreakAsk();
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult"
					.equals(intent.getAction())) {
				AuthCerCondBreakResult breakResult = (AuthCerCondBreakResult) intent
						.getSerializableExtra("RESOURCE_OBJECT");

				receiveCerCondBreakResult(breakResult);

			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo".equals(intent.getAction())){
				// 機器構成変更通知 SdkJInfo

				showAction("DID_CHANGE_RESOURCE.SdkJInfo");


				receiveSdkjInfo((SdkJInfo) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo".equals(intent.getAction())) {
				showAction("DID_CHANGE_RESOURCE.ParamSolPowerInfo");

				// These resources arrive as raw HashMaps and are wrapped before being handled.
				ParamSolPowerInfo paramSolPowerInfo = new ParamSolPowerInfo((HashMap) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
				receiveParamSolPowerInfo(paramSolPowerInfo);

			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus"
					.equals(intent.getAction())) {
				receiveIccStatus((AuthIccStatus) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus".equals(intent.getAction())) {
				AuthDeviceStatus authDeviceStatus = new AuthDeviceStatus((HashMap) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
				receiveAuthDeviceStatus(authDeviceStatus);
			} else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT")) {
				receiveAppliOfflineResult(intent);
			} else if (intent.getAction().equals("jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO")
					|| intent.getAction().equals("jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO")) {
				showAction("PANEL_WAKEUP_INFO");
				receivePanelWakeUp(intent);

			} else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_INFO")) {
				showAction("SUPPRESS_INFO");
				receiveSuppressInfo(intent);
			} else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK")) {
				receivePowerModeAsk(intent);
			} else if ("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME".equals(intent
					.getAction()) || "jp.co.velralio.advop.auth.LOGOUT_ASK"
					.equals(intent.getAction())) {
				showAction(actionName);
				receiveLogoutAsk();
			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.GET_SP_MODE_INFO")) {
				// SPモード要求
				showAction("GET_SP_MODE_INFO");
				receiveGetSpModeInfo(intent);
			} else if (intent.getAction().equals(
					"jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION")) {
				Log.i("Auth:AERcv", "onRcv[CHANGE_SP_MODE_ACTION] sMP[" + mSpModeProtect + "]");
				receiveChangeSpModeAction(intent, false);
			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGIN")) {
				// SP Mode Login
				Log.i("Auth:AERcv", "onRcv[SP_MODE_LOGIN] sMP[" + mSpModeProtect + "]");
				receiveChangeSpModeAction(intent, true);
			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGOUT")) {
				// SP Mode Logout
				showAction("SP_MODE_LOGOUT");
				receiveSpModeLogout();
			} else if (intent.getAction().equals("com.android.launcher")) {
				receiveHome(intent);

			} else if (intent.getAction().equals("jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO")) {
				// Userツール 表示/非表示情報を受け取る
				user_tool_disp_state = intent.getStringExtra("disp");

				// Shows home once the user tool closes after a logout that happened while it was
				// open.
				Log.i("Auth:AERcv", "onRcv[DISP_USER_TOOL_INFO] utds["+user_tool_disp_state+"] isLOUT["+isLogoutOnUserTool+"]");

				if ("off".equals(user_tool_disp_state) && isLogoutOnUserTool == true) {
					// ホーム画面を表示する。
					dispHome();
					isLogoutOnUserTool = false;
				}
			} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				showAction("LOCALE_CHANGED");
				receiveLanguageChange();
			} else if ("jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO".equals(intent.getAction())) {
				receiveRequestLoginUserInfo(intent);
			} else if ("jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS".equals(intent.getAction())) {
				// Fills the result extras and aborts the broadcast so later receivers do not get
				// it.
				Bundle result = this.getResultExtras(true);
				receiveGetCtlExternalAuthLoginStatus(result);
				this.abortBroadcast();
			} else if ("jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY".equals(intent.getAction())) {
				// ログイン画面表示/非表示変更依頼Intent
				boolean visibility = intent.getBooleanExtra("visibility", true);
				Log.i("Auth:AERcv", "onRcv[REQUEST_CHANGE_SCREEN_VISIBILITY] v["+visibility+"]");

				if (visibility) {
					mLoginScreenControl.showScreen();
				} else {
					mLoginScreenControl.hideScreen();
				}
			} else if ("jp.co.velralio.advop.legacy.DISP_SP_INFO".equals(intent.getAction())) {
				showAction(actionName);
				String disp = intent.getStringExtra("disp");

				Log.i("Auth:AERcv", "onRcv[DISP_SP_INFO] d["+disp+"]");

				if("on".equals(disp)){
					setSpModeDispState(true);
				} else {
					setSpModeDispState(false);
				}

			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE")) {
				receiveReqGetBillingCode(intent);

			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo".equals(intent.getAction())) {
				ChangeExtLoginUserInfo changeExtLoginUserInfo =
						new ChangeExtLoginUserInfo((HashMap)
								intent.getSerializableExtra("RESOURCE_OBJECT"));
				receiveChangeExtLoginUserInfo(changeExtLoginUserInfo);
			} else if ("com.android.launcher.action.DISP_INFO".equals(intent.getAction())) {
				// ホーム画面の表示を受け取る
				boolean disp = intent.getBooleanExtra("disp", false);

				Log.i("Auth:AERcv", "onRcv[DISP_INFO] d["+disp+"]");

				// The launcher's own report sets home_disp_state directly. Hiding also forgets the
				// home reason.
				if (disp) {
					// ホーム画面が表示された
					home_disp_state = "on";
				} else {
					// ホーム画面が非表示となった
					home_disp_state = "off";
					mHomeDispReason = null;
				}

				updateAuthButton();
				checkAndNotifyAuthScreenRestrictStatus(false);


			} else if ("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG".equals(intent.getAction())) {

				boolean disp = intent.getBooleanExtra("disp", true);

				Log.i("Auth:AERcv", "onRcv[DISP_FAIL_OWNER_CHANGE_DIALOG] d[" + disp + "] hdrpf["+mIsHomeDispReasonPushFuncKey+"]");

				// When the owner-change dialog closes after a function-key or link home display,
				// that reason is dropped and the button and restriction are recomputed.
				if (!disp && (mIsHomeDispReasonPushFuncKey || "STATE_INFO_PRE_CLOSE".equals(mHomeDispReason) || "LINK_START_ACTIVITY".equals(mHomeDispReason) )) {

				// ダイアログが非表示となった場合
					mIsHomeDispReasonPushFuncKey = false;
					// ホーム画面表示要因を消す
					mHomeDispReason = null;

					// ログインボタンを切替
					updateAuthButton();
					checkAndNotifyAuthScreenRestrictStatus(false);
				}
			} else if ("jp.co.velralio.advop.auth.custom.ui.NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN".equals(actionName)) {
				// 強制認証画面表示を解除する。
				cancelForceDispScreen();
			} else if ("com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER".equals(intent.getAction())) {
				// ホーム画面の表示を受け取る
				String currentCustomizeLauncherName = intent.getStringExtra("CURRENT_CUSTOMIZE_LAUNCHER_NAME");
				Log.i("Auth:AERcv", "RES_GET_CUSTOMIZE_LAUNCHER" +
						" current[" + currentCustomizeLauncherName  + "]" +
						"  mIsActionHomeReceived[" + mIsActionHomeReceived + "]");

				// Used only until the first ACTION_HOME intent. An empty launcher name is ignored.
				if (!"".equals(currentCustomizeLauncherName) && !mIsActionHomeReceived) {
					if (mCheetahAppDisplayStateManager.isTargetAppDisplayed(currentCustomizeLauncherName)) {
						// ホーム画面が表示された
						home_disp_state = "on";
					} else {
						// ホーム画面が非表示となった
						home_disp_state = "off";
						mHomeDispReason = null;
					}

					Log.d("Auth:AERcv", "hds[" + home_disp_state + "]");

					updateAuthButton();
					checkAndNotifyAuthScreenRestrictStatus(false);
				}
			} else if ("com.android.launcher.action.TOP_MFPICON_REGISTED".equals(intent.getAction())) {
				Log.i("Auth:AERcv", "TOP_MFPICON_REGISTED mIsActionHomeReceived[" + mIsActionHomeReceived  + "]");
				// The launcher registration triggers a customization query, whose answer sets
				// home_disp_state.
				if (!mIsActionHomeReceived) {
					AuthenticationServiceUtils.sendReqGetCustomizeLauncher(context);
				}
			}
		}

		private void receivePanelWakeUp(Intent intent) {

			// Wake-up forces offline mode 1 with detail 0 and drops any pending login result.
			mAppOfflineMode = APPOFF_MODE_OFFLINE;
			mAppOfflineModeDetail = 0;
			mLoginScreen.setAppOfflineMode(mAppOfflineMode, mAppOfflineModeDetail);

			Log.d("Auth:AERcv", "receivePanelWakeUp : Change AppOfflineMode mode["
					+ mAppOfflineMode + "]" + " + detail[" + mAppOfflineModeDetail + "]");

			// 必ずfalseにする。
			Log.d("Auth:AERcv", "PANEL_WAKEUP isPendingLoginResult = false");
			isPendingLoginResult = false;

			if (mAuthBeforeAppStartupManager.isEnable() && mPriorityAppSetting.getNeedAuth()) {
				mIsPanelWakeUp = true;
			}

			// Clears the flag set by initialize(), so the resource handlers and state transitions
			// work again.
			mIsInitializeFinished = false;
		}

		private void receiveDispStopInfo(Intent intent) {

			String key = intent.getStringExtra("disp");
			Log.i("Auth:AERcv", "onRcv[DISP_STOP_INFO] d["+key+"]");

            // OneshotAuthをとりやめる
			oneshotAuthManager.forceCancel();

			// The stop screen cancels overlay and one-shot logins for either value. Values other
			// than on and off leave the flag as it is.
			mLoginScreenOverAppManager.cancel();

			if ("off".equals(key)) {
				mIsDispStopInfo = false;
			} else if ("on".equals(key)) {
				mIsDispStopInfo = true;

			}

			mLoginScreen.setDispStopInfo(mIsDispStopInfo);

			checkAndNotifyAuthScreenRestrictStatus(false);
		}




		/**
		 * Answers CER_SETTING_ASK in the result extras. Role booleans and external_auth are added
		 * for every kind, the role mask for all and sys, and per-app masks only for all. A missing
		 * kind leaves the result untouched.
		 */
		private void receiveCerSettingAsk(Intent intent) {
			boolean ret = true;

			if (intent.getExtras() == null) {
				Log.d("Auth:AERcv", "err receiveCerSettingAsk parameter null");
				return;
			}
			String authAplKind = intent.getExtras().getString("kind");

			if (authAplKind == null) {
				Log.d("Auth:AERcv", "err receiveCerSettingAsk parameter null");
				return;
			}

			Bundle res = getResultExtras(false);
			if (res == null) {
				res = new Bundle();
			}

			res.putBoolean("result", ret);

			// For these role booleans a set bit means true, the opposite of CER_STATE.
			int auth_setting_limit_func_sys_all = auth_setting_limit_func_sys
					| auth_setting_limit_func_sys_sp;

			if (authAplKind.equals("all")) {
				res.putInt("limit_func_sys", auth_setting_limit_func_sys_all);

			} else if (authAplKind.equals("sys")) {
				res.putInt("limit_func_sys", auth_setting_limit_func_sys_all);

			}

			Iterator<Entry<String, Integer>> it = mLimitList.entrySet()
					.iterator();
			while(it.hasNext()) {
				Entry<String, Integer> e = it.next();

				String key = e.getKey();
				int auth_setting_limit_flg = e.getValue();

				boolean isLimit = (auth_setting_limit_func_sys_all & auth_setting_limit_flg) != 0;

				res.putBoolean(key, isLimit);

			}



			boolean isExtAuth = false;
            if ((mAuthInfo != null) && (mAuthInfo.getEq().intValue() == 1)) {
              isExtAuth = true;
            }

			res.putBoolean("external_auth", isExtAuth);

			if (authAplKind.equals("all")) {
				res.putInt("limit_func_copy", auth_setting_limit_func_copy);
				res.putInt("limit_func_docbox", auth_setting_limit_func_docbox);
				res.putInt("limit_func_fax", auth_setting_limit_func_fax);
				res.putInt("limit_func_scan", auth_setting_limit_func_scanner);
				res.putInt("limit_func_printer",
						auth_setting_limit_func_printer);
				res.putInt("limit_func_browser",
						auth_setting_limit_func_browser);
				res.putSerializable("limit_func_sdkj", auth_setting_limit_func_sdkj_list);
			}

			setResultExtras(res);
		}

		/**
		 * Answers CER_STATE_ASK in the result extras. User and ticket fields go into every answer;
		 * kind chooses the per-function extras. For all, the ACL manager also adds the disabled
		 * apps.
		 */
		private void receiveCerStateAsk(Intent intent) {
			boolean ret = true;

			if (intent.getExtras() == null) {
				Log.d("Auth:AERcv", "err receiveCerStateAsk parameter null");
				return;
			}
			String authAplKind = intent.getExtras().getString("kind");

			if (authAplKind == null) {
				Log.d("Auth:AERcv", "err receiveCerStateAsk parameter null");
				return;
			}

			Bundle res = getResultExtras(false);
			if(res == null) {
				res = new Bundle();
			}

			res.putBoolean("result", ret);
			// For these role booleans a clear bit means true, as in sendCerState. The << binds
			// tighter than &, so each test reads one bit.
			int auth_state_limit_func_sys_all = auth_state_limit_func_sys
					| auth_state_limit_func_sys_sp;

			res.putInt("ticket_info_exist", ticket_info_exist);
			res.putDouble("ticket_info_entryid", ticket_info_entryid);
			res.putString("user_id", auth_state_user_id);
			res.putString("user_name", auth_state_user_name);
            String userCustomizePriorityAppId = null;
            if(auth_state_user_id != null && mUserCustomizedPriorityAppIdMap.containsKey(auth_state_user_id)) {
              userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap.get(auth_state_user_id);
            }

			if (authAplKind.equals("all")) {
				res.putInt("limit_func_sys", auth_state_limit_func_sys_all);
				res.putInt("limit_func_copy", auth_state_limit_func_copy);
				res.putInt("limit_func_copy_color",
						auth_state_limit_func_copy_color);
				res.putInt("limit_func_fax", auth_state_limit_func_fax);
				res.putInt("limit_func_printer", auth_state_limit_func_printer);
				res.putInt("limit_func_printer_color",
						auth_state_limit_func_printer_color);
				res.putInt("limit_func_scan", auth_state_limit_func_scan);
				res.putInt("limit_func_docbox", auth_state_limit_func_docbox);
				res.putInt("limit_func_browser", auth_state_limit_func_browser);
				res.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
				res.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
				res.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
				res.putSerializable("limit_func_sdkj", auth_state_sdkj_list);

				res.putString("user_address", ticket_info_user_address);
				res.putBoolean("is_remote_login", mIsDirectSpState);
				res.putBoolean("machine_admin", ((auth_state_limit_func_sys_all & 1) == 0));
				res.putBoolean("user_admin", ((auth_state_limit_func_sys_all & 1 << 1) == 0));
				res.putBoolean("doc_admin", ((auth_state_limit_func_sys_all & 1 << 2) == 0));
				res.putBoolean("network_admin", ((auth_state_limit_func_sys_all & 1 << 3) == 0));
				res.putBoolean("certificate_user", ((auth_state_limit_func_sys_all & 1 << 4) == 0));
				res.putBoolean("super_visor", ((auth_state_limit_func_sys_all & 1 << 5) == 0));
				res.putBoolean("service", ((auth_state_limit_func_sys_all & 1 << 6) == 0));
				res.putBoolean("cheetah_service", ((auth_state_limit_func_sys_all & 1 << 7) == 0));
				res.putBoolean("cheetah_designer", ((auth_state_limit_func_sys_all & 1 << 8) == 0));
                res.putString("priority_func_id",userCustomizePriorityAppId);

				mAplAclManager.setDisableAppListCerStateAsk(res);

			} else if (authAplKind.equals("sys")) {
				res.putInt("limit_func_sys", auth_state_limit_func_sys_all);

				res.putBoolean("is_remote_login", mIsDirectSpState);
				res.putBoolean("machine_admin", ((auth_state_limit_func_sys_all & 1) == 0));
				res.putBoolean("user_admin", ((auth_state_limit_func_sys_all & 1 << 1) == 0));
				res.putBoolean("doc_admin", ((auth_state_limit_func_sys_all & 1 << 2) == 0));
				res.putBoolean("network_admin", ((auth_state_limit_func_sys_all & 1 << 3) == 0));
				res.putBoolean("certificate_user", ((auth_state_limit_func_sys_all & 1 << 4) == 0));
				res.putBoolean("super_visor", ((auth_state_limit_func_sys_all & 1 << 5) == 0));
				res.putBoolean("service", ((auth_state_limit_func_sys_all & 1 << 6) == 0));
				res.putBoolean("cheetah_service", ((auth_state_limit_func_sys_all & 1 << 7) == 0));
				res.putBoolean("cheetah_designer", ((auth_state_limit_func_sys_all & 1 << 8) == 0));
                res.putString("priority_func_id",userCustomizePriorityAppId);
			} else if (authAplKind.equals("copy")) {
				res.putInt("limit_func_copy", auth_state_limit_func_copy);
				res.putInt("limit_func_copy_color",
						auth_state_limit_func_copy_color);
			} else if (authAplKind.equals("fax")) {
				res.putInt("limit_func_fax", auth_state_limit_func_fax);
			} else if (authAplKind.equals("printer")) {
				res.putInt("limit_func_printer", auth_state_limit_func_printer);
				res.putInt("limit_func_printer_color",
						auth_state_limit_func_printer_color);
			} else if (authAplKind.equals("scan")) {
				res.putInt("limit_func_scan", auth_state_limit_func_scan);
				res.putString("user_address", ticket_info_user_address);
			} else if (authAplKind.equals("docbox")) {
				res.putInt("limit_func_docbox", auth_state_limit_func_docbox);
			} else if (authAplKind.equals("browser")) {
				res.putInt("limit_func_browser", auth_state_limit_func_browser);
			} else if (authAplKind.equals("sdk1")) {
				res.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
			} else if (authAplKind.equals("sdk2")) {
				res.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
			} else if (authAplKind.equals("sdk3")) {
				res.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
			}else if (authAplKind.equals("sdkj")) {
				res.putSerializable("limit_func_sdkj", auth_state_sdkj_list);
			}

			setResultExtras(res);
		}



		private void receiveGetAuthInfo(Intent intent) {
			String moduleName = intent.getStringExtra("req_mod_name");
			// The billing code is requested unless the extra says otherwise.
			boolean needBillingCode = intent.getBooleanExtra("need_billing_code", true);


			Log.d("Auth:AERcv", "receiveGetAuthInfo : moduleName[" + moduleName
					+ "] needBillingCode[" + needBillingCode + "]");

			AuthenticationService.this.receiveGetAuthInfo(moduleName, needBillingCode);

		}


		/**
		 * Answers with both SP key sequences, the protect value and the init flag.
		 */
		private void receiveGetSpModeInfo(Intent intent) {
			Bundle res = getResultExtras(false);
			if (res == null) {
				res = new Bundle();
			}
			res.putByteArray("keycode_set_service", getKeyCodeService());
			res.putByteArray("keycode_set_designer", getKeyCodeDesigner());
			res.putInt("service_mode_protect", mSpModeProtect);
			res.putBoolean("init", isInitSpModeInfo);

			setResultExtras(res);
		}

		/**
		 * Enters SP mode from INITIAL_WAIT or LOGOUT. It is refused when protect is nonzero, the
		 * user tool is shown or the stop screen is up; the sound is skipped for direct requests.
		 */
		private void receiveChangeSpModeAction(Intent intent, boolean isDirectMode) {
			boolean resultDirectLogin = false;

			if ((mSpModeProtect != 0) || !("off".equals(user_tool_disp_state)) || mIsDispStopInfo) {
				if (!isDirectMode) {
					SoundGenerator.soundInvalidity();
				}
			} else {
				switch (mAuthState) {
				case INITIAL_WAIT:
				case LOGOUT:

					// A direct login succeeds only when key_code equals the whole service
					// sequence, and it always enters kind 0 as a remote login.
					if (isDirectMode) {
						byte[] req_keycode_set = intent.getExtras().getByteArray("key_code");
						if (req_keycode_set != null) {
							if (Arrays.equals(req_keycode_set, getKeyCodeService())) {
								mIsDirectSpState = true;
								spModeLogin(0);
								resultDirectLogin = true;
							}
						}
					} else {
						spModeLogin(intent.getExtras().getInt("kind"));
					}
					break;

				case LOGIN_OPERATING:
				case LOGIN_CANCEL:
				case SP_LOGIN:
				case LOGIN:
				case LOGOUT_OPERATING:
				case LOGOUT_CANCEL:
					Log.w("Auth:AERcv", "Event Ignore");
					break;

				default:
					Log.e("Auth:AERcv", "unknown state");
					break;
				}
			}

			// Only direct requests get SP_MODE_LOGIN_RESULT.
			if (isDirectMode) {
				Intent intentLoginResult = new Intent();
				intentLoginResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGIN_RESULT");
				intentLoginResult.putExtra("result", resultDirectLogin);
				sendBroadcast(intentLoginResult);
			}
		}

		private void spModeLogin(int sp_kind) {
			// Order: key reject on, state SP_LOGIN, user name and SP bits, banner, CER_STATE with
			// reason LOGIN.
			sendEnableKeyReject(true);

			EventNotifyState notifyState =
			new EventNotifyState().setState(EventNotifyState.AuthState.SP_LOGIN);
			setNextAuthState(notifyState);

			auth_state_user_id = "";
			auth_state_user_name = "Service";

			// a set bit restricts the function: 0x100 = designer, 0x80 = service
			if (sp_kind == 0) {
				// Kind 0 sets 256, leaving bit 0x80 clear so cheetah_service is true. Kinds other
				// than 0 and 1 keep the current bits and the name Service.
				auth_state_user_name = "Service";
				auth_state_limit_func_sys_sp = 256;
			} else if (sp_kind == 1) {
				auth_state_user_name = "Designer";
				auth_state_limit_func_sys_sp = 128;
			}

			sendLoginToBanner(auth_state_user_name);

			sendCerState(AuthCerState.Reason.LOGIN);
		}

		/**
		 * Leaves SP mode only from SP_LOGIN and only when SpLogoutManager allows it;
		 * SP_MODE_LOGOUT_RESULT reports the outcome in every case.
		 */
		private void receiveSpModeLogout() {
			boolean result = false;

			switch (mAuthState) {
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN_OPERATING:
			case LOGIN_CANCEL:
			case LOGIN:
			case LOGOUT_OPERATING:
			case LOGOUT_CANCEL:
				Log.w("Auth:AERcv", "Event Ignore");
				break;
			case SP_LOGIN:


                if (!mSpLogoutManager.isSpLogoutEnable()) {
                    SoundGenerator.soundInvalidity();
                    break;
                }

                EventNotifyState notifyState =
                new EventNotifyState().setState(EventNotifyState.AuthState.LOGOUT);
                setNextAuthState(notifyState);

				auth_state_user_id = "";
				auth_state_user_name = "";

				result = true;

				mIsDirectSpState = false;

				sendLogoutToBanner();

				// restrict both service (0x80) and designer (0x100)
				auth_state_limit_func_sys_sp = 384;

				// Publishes the logged-out restrictions with reason LOGOUT after the SP bits are
				// reset.
				sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);

				sendEnableKeyReject(false);
				break;
			default:
				Log.e("Auth:AERcv", "unknown state");
				break;
			}

			Intent intentLogoutResult = new Intent();
			intentLogoutResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT_RESULT");
			intentLogoutResult.putExtra("result", result);
			sendBroadcast(intentLogoutResult);

		}

		private void receiveHome(Intent intent) {
			String new_home_disp_state = intent.getStringExtra("ACTION_HOME");
			String homeDispReason = intent.getStringExtra("HOME_DISPLAY_REASON");
			if (new_home_disp_state != null) {
				// Only intents carrying ACTION_HOME count and block later launcher answers.
				mIsActionHomeReceived = true;
				receiveDispHome(new_home_disp_state, homeDispReason);
			}
		}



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

			// The reason is stored for both display and hide. The function-key flag follows it.
			mHomeDispReason = homeDispReason;
			if ("PUSH_FUNCTION_KEY".equals(mHomeDispReason)) {
				mIsHomeDispReasonPushFuncKey = true;
			} else {
				mIsHomeDispReasonPushFuncKey = false;
			}
			if ("ACTION_HOME_DISPLAY".equals(new_home_disp_state)) {
				home_disp_state = "on";

				mControllerIcCardStatusManager.setHomeDispState(true);
				mLoginScreenOverAppManager.cancel();
				oneshotAuthManager.forceCancel();
				mAuthScreenOverLegacyUiManager.cancel();

				// When the launcher shows the home screen, show the login screen.
				mLoginScreenControl.showScreen();
				// Home cancels the overlay, one-shot and LUI logins and shows the login screen.
				// Any pending delayed hide is dropped, so home_disp_state stays on.
				mIsLoginTriggerLui = false;
				updateAuthButton();

				if(currentHideAuthScreenTask != null){
					mHandler.removeCallbacks(currentHideAuthScreenTask);
					currentHideAuthScreenTask = null;
				}
				// A function-key home re-evaluates at once. A system reset withdraws forced
				// screens, except for a priority-app startup, and other reasons delay a new
				// restriction by one second.
				if ("PUSH_FUNCTION_KEY".equals(homeDispReason)) {
					checkAndNotifyAuthScreenRestrictStatus(false);
				} else if ("SYSTEM_RESET".equals(homeDispReason)) {
					if ((mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() && (!mAuthBeforeAppStartupManager.isPriorityAppStartupRequested())) || mIsPressLoginButton) {
						cancelForceDispScreen();
					}
					if (!mAuthBeforeAppStartupManager.isPriorityAppStartupRequested()) {
						checkAndNotifyAuthScreenRestrictStatus(true);
					}
				} else {
					checkAndNotifyAuthScreenRestrictStatus(true);
				}
				// Held logout notifications are replayed as soon as home appears.
				if (mPendingProcessStateTask != null) {
					mPendingProcessStateTask.processPendingState();
				}
				customAuthSettingManager.notifyLauncherDisplayStatus(true);

			} else if ("ACTION_HOME_HIDE".equals(new_home_disp_state)) {
				// With before-app-startup enabled, hiding waits 300 ms, and a display in that
				// window cancels it.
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

		/**
		 * Stores the offline mode and detail and passes them to the login screen. A reboot mode
		 * sends the logged-out CER_STATE unless the state is already LOGOUT, reinitializes, and
		 * stops the service when the custom app needs a restart.
		 */
		private void receiveAppliOfflineResult(Intent intent) {
			Bundle extras = intent.getExtras();
			if(extras == null){
				Log.d("Auth:AERcv", "receiveAppliOfflineResult : Extra is null");
				return;
			}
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

			if(mAppOfflineMode == APPOFF_MODE_OFFLINE_REBOOT){
				if (mAuthState != AuthState.LOGOUT) {
					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
				}
				initialize();
				boolean restart = AuthCustomDataUtils.isAuthCustomAppNeedsRestart();
				Log.i("Auth:AERcv", "restart AuthenticationService : " + restart);
				if (restart) {
					AuthCustomDataUtils.clearAuthCustomAppNeedsRestart();
					AuthCustomInfo.getInstance().setAuthCustomData(null);
					AuthCustomInfo.getInstance().resetCustomAuthKindAsk();
					stopSelf();
				}
			}
		}

		/**
		 * On shutdown: the logged-out CER_STATE unless the state is already LOGOUT, then
		 * reinitialize, an optional stop when the custom app needs a restart, and finally the
		 * custom settings manager is notified.
		 */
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

			// Rejects a power change while logged in with the stop screen shown; otherwise only
			// the priority window can reject.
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

		/**
		 * Only power modes 4 and 5 are checked. The window starts at today's hour and minute,
		 * moved back one day if that is still ahead, and lasts term hours. For example, start
		 * 22:00 and term 8 at 03:00 gives yesterday 22:00 to today 06:00, so the change is
		 * rejected; at 07:00 it is allowed.
		 */
		private void judgePrecedenceAuthEfficiency(int powerMode) {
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
		 * A rejection writes this package name into the result extras; the extras are created if
		 * absent.
		 */
		private void rejectPowerModeAsk() {
			Bundle extra = getResultExtras(true);
			extra.putString("RESPONCE_APPLI_NAME", mAppName);
		}

		/**
		 * Applies a deferred home hide: home off, reason dropped, forced screens withdrawn, button
		 * updated.
		 */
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
		 * Values that fail the range check leave the previous window unchanged.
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
			// Defaults: disabled, 00:00 and a one-hour term.
			int term = intent.getIntExtra("TERM", 1);
			setPrecedenceAuthEfficiency(enable, hour, minute, term);
		}

		/**
		 * Only an enabled window is checked: hour 0 to 23, minute 0 to 59, term 1 to 10.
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
			// An incomplete answer schedules another query in one second instead of storing
			// partial values.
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
		 * Returns true for a usable answer: either disabled, or enabled with HOUR, MINUTE and TERM
		 * present. Result code -1 means nobody answered.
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
	 * Delayed OFF sent by sendDispAuthButton. Running clears the task field so a new delay can
	 * start.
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
	 * Holds login-screen notifications during a logout while home is hidden. It replays them when
	 * home appears or the timer ends.
	 */
	private class PendingProcessStateTask implements Runnable {
		private int mPendingProcessStateTime;
		/**
		 * Starts as the state before the held logout, so the first replayed event is classified
		 * the same way as in setNextAuthState.
		 */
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
		/**
		 * Posts the outer field, which setNextAuthState has just set to this task.
		 */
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
		 * Replays queued events in the same split order as setNextAuthState. The logout step is
		 * delivered after the restriction check, and each event's state becomes the previous state
		 * for the next one.
		 */
		public void processPendingState() {
			DebugLogger.outputDebugLog("Auth:Serv","processPendingState start");
			// Cancels the timer and clears the outer field first, so the restriction checks below
			// use mAuthState rather than the held state.
			mPendingProcessStateTask.stopTimer();
			for(EventNotifyState state:mPendingProcessStateList){
				DebugLogger.outputDebugLog("Auth:Serv","state["+state.getState()+"]");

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
				mPreAuthState = state.getState();
			}
			DebugLogger.outputDebugLog("Auth:Serv","processPendingState end");
			// The queue is emptied after replay so a later call cannot deliver the events twice.
			mPendingProcessStateList.clear();
		}
	}

}
