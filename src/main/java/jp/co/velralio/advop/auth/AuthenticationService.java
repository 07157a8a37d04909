package jp.co.velralio.advop.auth;

import android.app.Service;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;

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
	/**
	 * Unlike the other CER_STATE actions, this value ends in _LIST. It cannot be formed by
	 * appending an application suffix to a shared prefix.
	 */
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

	/**
	 * Extra keys are short upper-case words with no package prefix, unlike the
	 * ACTION_*_PRECEDENCE_AUHT_EFFICIENCY strings.
	 */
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

	/**
	 * These values equal the AUTH_CER_STATE_INFO_* strings below, key for key. The two sets are
	 * independent constants, so editing one set leaves the other unchanged.
	 */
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
	/**
	 * Same key string as the public EXTRA_REQ_GET_BILLING_CODE_PACKAGE_NAME. They are separate
	 * constants, so changing only one makes them name different extras.
	 */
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
	/**
	 * The name says CONTROLLER_SERVICE, but the key is plain "service", the same string as
	 * AUTH_INFO_SERVICE.
	 */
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

	/**
	 * Logout variants exist only for scan, printer, fax, copy, docbox, browser, sys and sdkj.
	 * There is none for the printer and copy color keys, nor for sdk1 to sdk3.
	 */
	private static final String AUTH_LIMIT_FUNC_SCAN_LOGOUT = "limit_func_scan_logout";
	private static final String AUTH_LIMIT_FUNC_PRINTER_LOGOUT = "limit_func_printer_logout";
	private static final String AUTH_LIMIT_FUNC_FAX_LOGOUT = "limit_func_fax_logout";
	private static final String AUTH_LIMIT_FUNC_COPY_LOGOUT = "limit_func_copy_logout";
	private static final String AUTH_LIMIT_FUNC_DOCBOX_LOGOUT = "limit_func_docbox_logout";
	private static final String AUTH_LIMIT_FUNC_BROWSER_LOGOUT = "limit_func_browser_logout";
	private static final String AUTH_LIMIT_FUNC_SYS_LOGOUT = "limit_func_sys_logout";
	private static final String AUTH_LIMIT_FUNC_SDKJ_LOGOUT = "limit_func_sdkj_logout";

	/**
	 * Each flag is one distinct bit, so flags combine with | and are tested with &. The nine flags
	 * fill bits 0 to 8, e.g. machine admin plus network admin gives 0x01 | 0x08 = 0x09, and all
	 * nine together give 0x1FF.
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

	/**
	 * "disp" is also the value of EXTRA_KEY_DISP_SP_INFO_DISP, DISP_INFO_KEY_DISP and KEY_DISP,
	 * and "on"/"off" repeat below. Each is its own constant, so editing one does not carry over to
	 * the others.
	 */
	private static final String DISP_STOP_INFO_KEY_DISP = "disp";
	private static final String DISP_STOP_INFO_VALUE_ON = "on";
	private static final String DISP_STOP_INFO_VALUE_OFF = "off";

	private static final String EXTRA_KEY_DISP_SP_INFO_DISP = "disp";
	private static final String EXTRA_VALUE_DISP_SP_INFO_ON = "on";
	private static final String EXTRA_VALUE_DISP_SP_INFO_OFF = "off";

	private static final String GET_SP_MODE_INFO = "jp.co.velralio.advop.auth.GET_SP_MODE_INFO";

	/**
	 * The four modes run consecutively from 0; a value outside 0 to 3 matches none of these names.
	 */
	public static final int APPOFF_MODE_ONLINE = 0;
	public static final int APPOFF_MODE_OFFLINE = 1;
	public static final int APPOFF_MODE_OFFLINE_ALT = 2;
	public static final int APPOFF_MODE_OFFLINE_REBOOT = 3;

	private static final String APPLI_OFFLINE_MODE = "MODE";
	private static final String APPLI_OFFLINE_MODE_DETAIL = "MODE_DETAIL";
	private static final String APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";

	/**
	 * The detail values skip 4 and 5, so a detail code cannot index a dense table of these names.
	 */
	public static final int APPOFF_MODE_DETAIL_ONLINE = 0;
	public static final int APPOFF_MODE_DETAIL_SPMODE = 1;
	public static final int APPOFF_MODE_DETAIL_UPMODE = 2;
	public static final int APPOFF_MODE_DETAIL_EX = 3;
	public static final int APPOFF_MODE_DETAIL_PAPER = 6;
	public static final int APPOFF_MODE_DETAIL_ADDRESS = 7;

	private static final String ACTION_KEY_REJECT = "jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT";

	private static final String LINK_START_ACTIVITY = "LINK_START_ACTIVITY";
	/**
	 * 31 is binary 11111, so masking with it keeps only the low five bits, e.g. 0x2B & 31 = 0x0B.
	 */
	private static final int COPY_COLOR_MASK = 31;

	private static final String LOGOUT = "LOGOUT";
	private static final String HOME_DISPLAY_REASON = "HOME_DISPLAY_REASON";
	private static final String LOGIN_RESULT_DIRECT = "jp.co.velralio.advop.auth.LOGIN_RESULT";
	/**
	 * Holds the same action string as LOGOUT_RESULT, so both constants name one broadcast. The
	 * login pair differs: LOGIN_RESULT_DIRECT lacks the AUTH_ prefix that AUTH_LOGIN_RESULT has.
	 */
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

	/**
	 * Every action here is the monitorservice DID_CHANGE_RESOURCE prefix plus a resource name
	 * after the final dot. The last two are public, so other classes can match the same strings.
	 */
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
	/**
	 * Reason codes for the "reason" key of DISPLAY_WORKSPACE. EXTRA_AUTH_CER_STATE_REASON holds
	 * the same key string.
	 */
	private static final int DISPLAY_WORKSPACE_REASON_ETC = 0;
    private static final int DISPLAY_WORKSPACE_REASON_LOGOUT = 1;

    private static final String KEYCODE_SET_DESIGNER = "keycode_set_designer";
    private static final String KEYCODE_SET_SERVICE = "keycode_set_service";

	public static final String INTENT_HOME = "com.android.launcher";
	/**
	 * Same string as Intent.ACTION_LOCALE_CHANGED.
	 */
	public static final String LANGUAGE_CHANGE_RECEIVE = "android.intent.action.LOCALE_CHANGED";
	public static final String PANEL_WAKEUP = "jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO";

}
