/*
 * Bridges the authentication logic and external apps through Android broadcasts. It listens, under
 * a command permission, for login, logout, cancel, custom-dialog input, screen-display and
 * billing-code requests, and turns their extras into event objects for the logic server or the
 * custom UI client. Results and state changes go back as broadcasts, and almost all of them reach
 * only receivers that hold the event permission. Enum values are translated to and from wire
 * strings through the static lookup maps. State and restriction notices that arrive before
 * notifyCustomAuthReady are held and replayed once it is called, and custom dialog requests are
 * deferred while the auth screen is restricted.
 */
package jp.co.velralio.advop.auth.custom;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.AuthenticationService;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIClient;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIServer;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.BillingCodeChangeResultNotifier;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PanelStateManager.PanelState;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.BillingCodeSupport;
import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventDisplayCustomAuthDialog;
import jp.co.velralio.advop.auth.common.event.EventDisplayCustomAuthDialog.DialogType;
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginRequest;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLoginResult.Result;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyOneshotAuthState;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.AuthState;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.ForceDispReason;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.RestrictedFuncBrowser;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.RestrictedFuncCopy;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.RestrictedFuncDocumentServer;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.RestrictedFuncFax;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.RestrictedFuncPrinter;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.RestrictedFuncScanner;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.SupplicantDevice;
import jp.co.velralio.advop.auth.common.event.EventNotifyState.SupplicantTermType;
import jp.co.velralio.advop.auth.common.event.EventReturnAuthInputDataFromCustomDialog;

public class SdkAuthCustomUI extends AbstractDynamicBroadcastReceiver implements
		AbstractLoginScreen, AbstractAuthLogicClient,
		AbstractAuthCustomUIServer, CustomAuthReadyNotifier,
		BillingCodeChangeResultNotifier {

	/**
	 * Log tag shared by this class and its inner classes, so every log line from this bridge can
	 * be filtered together.
	 */
	private static final String TAG = "Auth:SdkCUi";

	//@formatter:off
	private static final Map<AuthState, String> mConvAuthServiceStateChangedState = new HashMap<AuthState, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Translates the internal auth state into the lowercase string carried in the state
			// extra. A state missing from this map gives null, and notifyState then logs an error
			// and sends no broadcast at all, even though mNotifiedAuthState has already been
			// updated.
			put(AuthState.INITIAL_WAIT, "initial_wait");
			put(AuthState.LOGOUT, "logout");
			put(AuthState.LOGIN_OPERATING, "login_operating");
			put(AuthState.LOGIN, "login");
			put(AuthState.LOGIN_CANCEL, "login_cancel");
			put(AuthState.LOGOUT_OPERATING, "logout_operating");
			put(AuthState.LOGOUT_CANCEL, "logout_cancel");
			put(AuthState.SP_LOGIN, "sp_login");

		}
	};
	private static final Map<RestrictedFuncCopy, String> mConvAuthServiceStateChangedRestrictedFuncCopy = new HashMap<RestrictedFuncCopy, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Copy restriction levels sent as strings. A value not listed here is looked up as
			// null, so the matching extra is put as null rather than left out.
			put(RestrictedFuncCopy.ALL, "all");
			put(RestrictedFuncCopy.SINGLE_COLOR, "singlecolor");
			put(RestrictedFuncCopy.TWO_COLOR, "twocolor");
			put(RestrictedFuncCopy.AUTO_COLOR, "autocolor");
			put(RestrictedFuncCopy.FULL_COLOR, "fullcolor");
			put(RestrictedFuncCopy.NONE, "none");
		}
	};
	private static final Map<RestrictedFuncDocumentServer, String> mConvAuthServiceStateChangedRestrictedFuncDocumentServer = new HashMap<RestrictedFuncDocumentServer, String>() {
		private static final long serialVersionUID = 1L;

		{
			// The document server, fax, scanner and browser maps only know ALL and NONE, so finer
			// levels of those enums, if any, reach receivers as null.
			put(RestrictedFuncDocumentServer.ALL, "all");
			put(RestrictedFuncDocumentServer.NONE, "none");
		}
	};
	private static final Map<RestrictedFuncFax, String> mConvAuthServiceStateChangedRestrictedFuncFax = new HashMap<RestrictedFuncFax, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(RestrictedFuncFax.ALL, "all");
			put(RestrictedFuncFax.NONE, "none");
		}
	};
	private static final Map<RestrictedFuncPrinter, String> mConvAuthServiceStateChangedRestrictedFuncPrinter = new HashMap<RestrictedFuncPrinter, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Printer restrictions add COLOR and TWO_COLOR to the plain ALL and NONE pair.
			put(RestrictedFuncPrinter.ALL, "all");
			put(RestrictedFuncPrinter.COLOR, "color");
			put(RestrictedFuncPrinter.TWO_COLOR, "twocolor");
			put(RestrictedFuncPrinter.NONE, "none");
		}
	};
	private static final Map<RestrictedFuncScanner, String> mConvAuthServiceStateChangedRestrictedFuncScanner = new HashMap<RestrictedFuncScanner, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(RestrictedFuncScanner.ALL, "all");
			put(RestrictedFuncScanner.NONE, "none");
		}
	};
	private static final Map<RestrictedFuncBrowser, String> mConvAuthServiceStateChangedRestrictedFuncBrowser = new HashMap<RestrictedFuncBrowser, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(RestrictedFuncBrowser.ALL, "all");
			put(RestrictedFuncBrowser.NONE, "none");
		}
	};
	private static final Map<Boolean, String> mConvAuthServiceStateChangedUserRole = new HashMap<Boolean, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Shared by all six role permissions in notifyState: true becomes "all" and false
			// "none". A null Boolean from a role getter finds no key and yields a null extra.
			put(true, "all");
			put(false, "none");
		}
	};
	private static final Map<SupplicantDevice, String> mConvAuthServiceStateChangedSupplicantDevice = new HashMap<SupplicantDevice, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Only the IC card device is mapped, so any other supplicant device value is sent as a
			// null extra.
			put(SupplicantDevice.ICCARD, "iccard");
		}
	};
	private static final Map<SupplicantTermType, String> mConvAuthServiceStateChangedSupplicantTermType = new HashMap<SupplicantTermType, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Supplicant terminal type is either local or remote. Anything else, including null,
			// maps to null.
			put(SupplicantTermType.LOCAL, "local");
			put(SupplicantTermType.REMOTE, "remote");
		}
	};
	private static final Map<EventNotifyState.SupplicantRequestApplication, String> mConvAuthServiceStateChangedSupplicantRequestApplication = new HashMap<EventNotifyState.SupplicantRequestApplication, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Only the global request application is mapped. Other values become a null extra.
			put(EventNotifyState.SupplicantRequestApplication.GLOBAL, "global");
		}
	};
	private static final Map<Result, Boolean> mExtraValueSdkLoginResultResult = new HashMap<Result, Boolean>() {
		private static final long serialVersionUID = 1L;

		{
			// Turns the login result enum into the boolean result extra. The lookup is unboxed
			// into a primitive in receiveLoginResult, so the result passed in must be OK or NG, or
			// the unboxing throws.
			put(Result.OK, true);
			put(Result.NG, false);
		}
	};
	private static final Map<EventLogoutResult.Result, Boolean> mExtraValueSdkLogoutResultResult = new HashMap<EventLogoutResult.Result, Boolean>() {
		private static final long serialVersionUID = 1L;

		{
			// Same rule as the login map: the logout result must be OK or NG, because the value is
			// unboxed to a boolean when the broadcast is built.
			put(EventLogoutResult.Result.OK, true);
			put(EventLogoutResult.Result.NG, false);
		}
	};
	private static final Map<DialogType, String> mConvDisplayCustomAuthDialogDialogType = new HashMap<DialogType, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Outbound dialog type strings. They match the inbound keys of the reverse map below,
			// so a type sent out in a display request reads back as the same enum when the dialog
			// returns its input.
			put(DialogType.USERPASS, "dialog_userpass");
			put(DialogType.PASSWORD, "dialog_password");
			put(DialogType.USERCODE, "dialog_usercode");
			put(DialogType.PIN, "dialog_pin");
			put(DialogType.EXTENSION, "dialog_extension");
            put(DialogType.PIN_ERROR, "dialog_pin_error");
		}
	};
	private static final Map<String, EventReturnAuthInputDataFromCustomDialog.DialogCommand> mExtraValueReturnAuthInputDataFromCustomDialogDialogCommand = new HashMap<String, EventReturnAuthInputDataFromCustomDialog.DialogCommand>() {
		private static final long serialVersionUID = 1L;

		{
			// Inbound dialog commands. Any string other than these two, or a missing extra, gives
			// a null command on the forwarded event.
			put("execute", EventReturnAuthInputDataFromCustomDialog.DialogCommand.EXECUTE);
			put("cancel", EventReturnAuthInputDataFromCustomDialog.DialogCommand.CANCEL);
		}
	};
	private static final Map<String, EventReturnAuthInputDataFromCustomDialog.DialogType> mExtraValueReturnAuthInputDataFromCustomDialogDialogType = new HashMap<String, EventReturnAuthInputDataFromCustomDialog.DialogType>() {
		private static final long serialVersionUID = 1L;

		{
			// Reverse of the outbound dialog type map. An unknown or missing dialogType extra
			// becomes a null type rather than an error.
			put("dialog_userpass", EventReturnAuthInputDataFromCustomDialog.DialogType.USERPASS);
			put("dialog_password", EventReturnAuthInputDataFromCustomDialog.DialogType.PASSWORD);
			put("dialog_usercode", EventReturnAuthInputDataFromCustomDialog.DialogType.USERCODE);
			put("dialog_pin", EventReturnAuthInputDataFromCustomDialog.DialogType.PIN);
			put("dialog_extension", EventReturnAuthInputDataFromCustomDialog.DialogType.EXTENSION);
            put("dialog_pin_error", EventReturnAuthInputDataFromCustomDialog.DialogType.PIN_ERROR);
		}
	};
	//@formatter:on

	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_ERROR_CODE = "errorCode";
	/**
	 * Extra carrying the name of the app that blocked a logout. It is only filled when the trigger
	 * is logout_failed.
	 */
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_LOGOUT_FAILED_REASON = "logoutFailedReason";

	/**
	 * Used for every outbound broadcast, so setContext must be called before any notification or
	 * request arrives.
	 */
	private Context mContext;
	private AbstractAuthLogicServer mAuthLogicServer;
	private AbstractAuthCustomUIClient mAuthCustomUIClient;
	/**
	 * Becomes true once in notifyCustomAuthReady and is never set back to false here. Until then,
	 * state and restriction broadcasts are buffered instead of sent.
	 */
	private boolean isCustomAuthReady = false;
	/**
	 * Holds only the most recent state notified before readiness, because each early notifyState
	 * overwrites it.
	 */
	private EventNotifyState pendingAuthServiceState = null;
	/**
	 * Offline mode detail is what the login gate in receiveRequestInternalAuth compares. The mode
	 * value is stored alongside it.
	 */
	private int mAppOfflineMode = 0;
	private int mAppOfflineModeDetail = 0;
	/**
	 * Whether the external app reports its auth screen as shown. It only matters for login when
	 * display-state notification is enabled in the custom auth data.
	 */
	private boolean mAppScreenDispState = false;
	private boolean mSpModeDispState = false;
	/**
	 * Needed by the login gate and the logout check. receiveRequestInternalAuthLogout tests it for
	 * null, but the login path does not.
	 */
	private AuthenticationService mAuthenticationService = null;

	/**
	 * Created eagerly, so its restrict flags exist before any notice arrives. Its methods use the
	 * IC card status manager, which must be set first.
	 */
	private AuthScreenDispStateManager mAuthScreenDispStateManager = new AuthScreenDispStateManager();

	/**
	 * Outbound state-change broadcast, built in notifyState.
	 */
	private static final String ACTION_AUTH_SERVICE_STATE_CHANGED = "jp.co.velralio.advop.authentication.AUTH_SERVICE_STATE_CHANGED";
	private static final String ACTION_SDK_LOGIN_RESULT = "jp.co.velralio.advop.auth.INTERNAL_AUTH_RESULT";
	private static final String ACTION_SDK_LOGOUT_RESULT = "jp.co.velralio.advop.auth.INTERNAL_LOGOUT_RESULT";
	private static final String ACTION_CANCEL_REQUEST_INTERNAL_AUTH_RESULT = "jp.co.velralio.advop.auth.CANCEL_REQUEST_INTERNAL_AUTH_RESULT";
	private static final String ACTION_DISPLAY_CUSTOM_AUTH_DIALOG = "jp.co.velralio.advop.auth.DISPLAY_CUSTOM_AUTH_DIALOG";
	private static final String ACTION_NOTIFY_AUTH_SCREEN_DISP_STATE = "jp.co.velralio.advop.auth.NOTIFY_AUTH_SCREEN_DISP_STATE";
	private static final String ACTION_SYS_RES_CHANGE_BILLING_CODE = "jp.co.velralio.advop.auth.SYS_RES_CHANGE_BILLING_CODE";
	/**
	 * Public so other classes can build this request. It is one of the inbound actions registered
	 * in createFilter.
	 */
	public static final String ACTION_REQ_CHANGE_BILLING_CODE = "jp.co.velralio.advop.auth.REQ_CHANGE_BILLING_CODE";
	private static final String ACTION_REQ_GET_BILLING_CODE_SUPPORT = "jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE_SUPPORT";

	/**
	 * Public inbound logout request action, handled by receiveRequestInternalAuthLogout.
	 */
	public static final String ACTION_REQUEST_INTERNAL_AUTH_LOGOUT = "jp.co.velralio.advop.auth.REQUEST_INTERNAL_AUTH_LOGOUT";

	private static final String ACTION_REQUEST_INTERNAL_AUTH = "jp.co.velralio.advop.auth.REQUEST_INTERNAL_AUTH";
	private static final String ACTION_CANCEL_REQUEST_INTERNAL_AUTH = "jp.co.velralio.advop.auth.CANCEL_REQUEST_INTERNAL_AUTH";
	private static final String ACTION_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG = "jp.co.velralio.advop.auth.RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG";
	private static final String ACTION_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE = "jp.co.velralio.advop.auth.RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE";

	/**
	 * Outbound actions for one-shot auth state, restriction status and force display. They are
	 * sent only from this class.
	 */
	private static final String ACTION_SYS_NOTIFY_ONESHOT_AUTH_STATE_CHANGED = "jp.co.velralio.advop.auth.custom.ui.SYS_NOTIFY_ONESHOT_AUTH_STATE_CHANGED";
	private static final String ACTION_AUTH_SCREEN_RESTRICT_STATUS_CHANGED = "jp.co.velralio.advop.auth.AUTH_SCREEN_RESTRICT_STATUS_CHANGED";
	private static final String ACTION_SYS_NOTIFY_FORCE_DISP_AUTH_SCREEN = "jp.co.velralio.advop.auth.custom.ui.SYS_NOTIFY_FORCE_DISP_AUTH_SCREEN";

	/**
	 * Keys of the capability map sent with the billing code support response.
	 */
	private static final String KEY_SET_BILLING_CODE = "SET_BILLING_CODE";
	private static final String KEY_GET_BILLING_CODE = "GET_BILLING_CODE";
	private static final String KEY_CHANGE_BILLING_CODE = "CHANGE_BILLING_CODE";
	private static final String KEY_NOTIFY_BILLING_CODE_CHANGED = "NOTIFY_BILLING_CODE_CHANGED";
	private static final String KEY_DETECTION_EVENT = "DETECTION_EVENT";
	public static final String ONESHOT_AUTH_START = "oneshot_auth_start";
	public static final String ONESHOT_AUTH_END = "oneshot_auth_end";

	/**
	 * Permission a receiver must hold to get the outbound broadcasts sent through
	 * sendBroadcastRequiredPermission.
	 */
	private static final String AUTH_CUSTOM_EVENT_PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_EVENT_PERMISSION";
	/**
	 * Permission a sender must hold for its inbound commands to be delivered here, as returned by
	 * getReceivePermission.
	 */
	public static final String AUTH_CUSTOM_CMD_PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";

	private static final String EXTRA_KEY_REQUEST_INTERNAL_AUTH_USERID = "userID";
	private static final String EXTRA_KEY_REQUEST_INTERNAL_AUTH_PASSWORD = "password";
	private static final String EXTRA_KEY_REQUEST_INTERNAL_AUTH_EXTENSION_INFO = "extensionInfo";
	private static final String EXTRA_KEY_REQUEST_INTERNAL_AUTH_AUTH_DEVICE = "auth_device";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_STATE = "state";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_TRIGGER = "trigger";
	private static final String EXTRA_KEY_SDK_LOGIN_RESULT_RESULT = "result";
	private static final String EXTRA_KEY_SDK_LOGIN_RESULT_USERID = "userID";
	private static final String EXTRA_KEY_SDK_LOGIN_RESULT_FAIL_REASON = "failReason";
	private static final String EXTRA_KEY_SDK_LOGOUT_RESULT_RESULT = "result";
	private static final String EXTRA_KEY_SDK_LOGOUT_RESULT_FAIL_REASON = "failReason";
	private static final String EXTRA_KEY_CANCEL_REQUEST_INTERNAL_AUTH_RESPONSE_RESULT = "result";
	private static final String EXTRA_KEY_CANCEL_REQUEST_INTERNAL_AUTH_RESPONSE_FAIL_REASON = "failReason";
	private static final String EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_REQUEST_ID = "requestID";
	private static final String EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_DISPLAY = "display";
	private static final String EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_DIALOG_TYPE = "dialogType";
	private static final String EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_EXTENSION_MESSAGE = "extensionMessage";
	private static final String EXTRA_KEY_NOTIFY_AUTH_SCREEN_DISP_STATUS_LOGIN_AVAILABLE = "loginAvailable";
	private static final String EXTRA_KEY_NOTIFY_AUTH_SCREEN_DISP_STATUS_DISP_STATE = "dispState";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_REQUEST_ID = "requestID";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_DIALOG_TYPE = "dialogType";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_DIALOG_COMMAND = "dialogCommand";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_USERID = "inputUserID";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_PASSWORD = "inputPassword";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_PIN = "inputPIN";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_EXTENSION = "inputExtension";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE_RESULT = "result";
	private static final String EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE_FAIL_REASON = "failReason";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_COPY = "restrictedFuncCopy";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESCTICTED_FUNC_DOCUMENT_SERVER = "restrictedFuncDocumentServer";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_PRINTER = "restrictedFuncPrinter";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_SCANNER = "restrictedFuncScanner";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_FAX = "restrictedFuncFax";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_BROWSER = "restrictedFuncBrowser";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_MACHINE_ADMIN_PERMISSION = "machineAdminPermission";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_USER_ADMIN_PERMISSION = "userAdminPermission";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_DOCUMENT_ADMIN_PERMISSION = "documentAdminPermission";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_NETWORK_ADMIN_PERMISSION = "networkAdminPermission";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPERVISOR_PERMISSION = "supervisorPermission";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_CERTIFICATE_USER_PERMISSION = "certificateUserPermission";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPPLICANT_DEVICE = "supplicantDevice";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPPLICANT_TERM_TYPE = "supplicantTermType";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPPLICANT_REQUEST_APPLICATION = "supplicantRequestApplication";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_EXT_APPLICATION = "restrictedExtApplication";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_USER_ID = "userID";
	private static final String EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_USER_NAME = "userName";
	private static final String EXTRA_REQ_GET_BILLING_CODE_SUPPORT_PACKAGE_NAME = "packageName";
	public static final String EXTRA_REQ_CHANGE_BILLING_CODE = "billingCode";
	public static final String EXTRA_REQ_CHANGE_BILLING_CODE_LABEL = "billingCodeLabel";
	public static final String EXTRA_REQ_CHANGE_BILLING_CODE_PACKAGE_NAME = "packageName";
	private static final String EXTRA_SYS_RES_CHANGE_BILLING_CODE_RESULT = "result";
	private static final String EXTRA_SYS_RES_GET_BILLING_CODE_SUPPORT_RESULT = "result";
	private static final String EXTRA_SYS_RES_GET_BILLING_CODE_SUPPORT = "support";
	private static final String EXTRA_SYS_RES_BILLING_CODE_SUPPORT_PACKAGE_NAME = "packageName";
	private static final String EXTRA_SYS_NOTIFY_FORCE_DISP_AUTH_SCREEN_DISP = "disp";

	/**
	 * LOGIN_FAILED and LOGIN_OPERATING are public string values. STATE and ERROR_CODE are the
	 * extra keys used for the state extra and the one-shot error code.
	 */
	public static final String LOGIN_FAILED = "login_failed";
	public static final String LOGIN_OPERATING = "login_operating";
	private static final String STATE = "state";
	private static final String ERROR_CODE = "error_code";

	// delay before a deferred custom auth dialog request is sent while the auth screen is restricted
	private static final long WAIT_FOR_BROADCAST_DISPLAY_CUSTOM_AUTH_DIALOG = 10 * 1000;
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that builds this object, and deferred dialog tasks run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Single slot for the deferred dialog request. It is null when nothing is waiting, and
	 * DisplayCustomAuthDialogTask.run sets it back to null after sending.
	 */
	private Runnable sendDisplayCustomAuthDialogTask = null;
	/**
	 * Last state passed to notifyState, recorded even while broadcasts are buffered. It gates
	 * login and is returned by getNotifiedState.
	 */
	private EventNotifyState.AuthState mNotifiedAuthState = null;

	/**
	 * Force-display reasons currently active. The inner manager adds a reason when display is
	 * forced and removes it once that same reason releases the display.
	 */
	private HashSet<ForceDispReason> mForceDispReasonSet = new HashSet<ForceDispReason>();

	private static final String EXTRA_KEY_AUTH_SCREEN_RESTRICT_STATUS_CHANGED_RESTRICT = "restrict";
	private static final String EXTRA_KEY_AUTH_SCREEN_RESTRICT_STATUS_CHANGED_ONESHOT_AUTH_SCREEN_RESTRICT = "oneshot_auth_screen_restrict";

	/**
	 * Told the effective restriction whenever the restrict flag or force-display state changes.
	 */
	private ControllerIcCardStatusManager mControllerIcCardStatusManager = null;
	/**
	 * Used only when a state change carries the logout_failed trigger.
	 */
	private LogoutLockAppNameManager mLogoutLockAppNameManager = null;

	/**
	 * Collaborators are supplied after construction through the chained setters, each of which
	 * returns this.
	 */
	public SdkAuthCustomUI() {
		// nop.
	}

	/**
	 * Returns this so setup can chain setContext, setAuthLogicServer and the other setters in one
	 * expression.
	 */
	public SdkAuthCustomUI setContext(Context context) {
		this.mContext = context;
		return this;
	}

	public SdkAuthCustomUI setAuthLogicServer(AbstractAuthLogicServer authLogicServer) {
		this.mAuthLogicServer = authLogicServer;
		return this;
	}

	public SdkAuthCustomUI setAuthCustomUIClient(AbstractAuthCustomUIClient authCustomUIClient) {
		this.mAuthCustomUIClient = authCustomUIClient;
		return this;
	}

	/**
	 * This receiver does not take initialize results, so calling it always throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void receiveInitializeResult() {
		throw new UnsupportedOperationException("receiveInitializeResult");
	}

	/**
	 * Forwards an auth state change to external apps, or buffers it until the custom auth side is
	 * ready. Enum fields go through the static maps, so an unmapped value becomes a null extra.
	 * The broadcast is skipped only when the state itself is unmapped.
	 */
	@Override
	public void notifyState(EventNotifyState authServiceState) {
		// Recorded before the readiness check, so login gating and getNotifiedState see the newest
		// state even while its broadcast is still pending.
		mNotifiedAuthState = authServiceState.getState();
		if (!isCustomAuthReady) {
			// Only one state is buffered. notifyCustomAuthReady replays it, preceded by an
			// INITIAL_WAIT notice if needed.
			pendingAuthServiceState = authServiceState;
		} else {
			String action = ACTION_AUTH_SERVICE_STATE_CHANGED;
			String state = mConvAuthServiceStateChangedState.get(authServiceState.getState());

			authServiceState.getData();
			String trigger = authServiceState.getTrigger();
			String errorCode = authServiceState.getError();
			String userID = authServiceState.getmUserID();
			String userName = authServiceState.getUserName();
			String restrictedFuncCopy = mConvAuthServiceStateChangedRestrictedFuncCopy.get(authServiceState.getRestrictedFuncCopy());
			String restrictedFuncDocumentServer = mConvAuthServiceStateChangedRestrictedFuncDocumentServer.get(authServiceState
					.getRestrictedFuncDocumentServer());
			String restrictedFuncFax = mConvAuthServiceStateChangedRestrictedFuncFax.get(authServiceState.getRestrictedFuncFax());
			String restrictedFuncPrinter = mConvAuthServiceStateChangedRestrictedFuncPrinter.get(authServiceState
					.getRestrictedFuncPrinter());
			String restrictedFuncScanner = mConvAuthServiceStateChangedRestrictedFuncScanner.get(authServiceState
					.getRestrictedFuncScanner());
			String restrictedFuncBrowser = mConvAuthServiceStateChangedRestrictedFuncBrowser.get(authServiceState
					.getRestrictedFuncBrowser());
			String machineAdminPermission = mConvAuthServiceStateChangedUserRole.get(authServiceState.getUserRoleMachineAdmin());
			String userAdminPermission = mConvAuthServiceStateChangedUserRole.get(authServiceState.getUserRoleUserAdmin());
			String documentAdminPermission = mConvAuthServiceStateChangedUserRole.get(authServiceState.getUserRoleDocumentAdmin());
			String networkAdminPermission = mConvAuthServiceStateChangedUserRole.get(authServiceState.getUserRoleNetworkAdmin());
			String supervisorPermission = mConvAuthServiceStateChangedUserRole.get(authServiceState.getUserRoleSupervisor());
			String userPermission = mConvAuthServiceStateChangedUserRole.get(authServiceState.getUserRoleUser());
			String supplicantDevice = mConvAuthServiceStateChangedSupplicantDevice.get(authServiceState.getSupplicantDevice());
			String supplicantTermType = mConvAuthServiceStateChangedSupplicantTermType.get(authServiceState.getSupplicantTermType());
			String supplicantRequestApplication = mConvAuthServiceStateChangedSupplicantRequestApplication.get(authServiceState.getSupplicantRequestApplication());
			HashMap<String, String> restrictedExtApplication = authServiceState.getRestrictedExtApplication();
			String logoutFailedReason = null;

			// For a failed logout, the error code is turned into the name of the blocking app and
			// sent as logoutFailedReason. The lock app info is then reset so a later failure
			// starts clean. setLogoutLockAcAppManager must have been called before this trigger
			// arrives.
			if ("logout_failed".equals(trigger)) {
				mLogoutLockAppNameManager.convertErrorCodeToAppName(errorCode);
				logoutFailedReason = mLogoutLockAppNameManager.getDisplayedAppInfo().getAppName();
				// reset lock appname info.
				mLogoutLockAppNameManager.initLockAppName();
				Log.i(TAG, "logout_failed appName:" + logoutFailedReason);
			}

			// Example: a state with no entry in the state map logs "state is unknow" and no intent
			// is sent. All other fields are allowed to be null.
			if (state == null) {
				Log.e(TAG, "state is unknow[" + authServiceState.getState() + "]");
			} else {
				Log.i(TAG, "Broadcastaction : action[" + action + "], state[" + state + "]");
				// restrictedExtApplication is a HashMap and goes in as a Serializable extra.
				// Receivers read it back as a map of string keys and values.
				Intent intent = new Intent(action).putExtra(STATE, state).putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_TRIGGER, trigger)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_ERROR_CODE, errorCode)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_USER_ID, userID)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_USER_NAME, userName)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_COPY, restrictedFuncCopy)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESCTICTED_FUNC_DOCUMENT_SERVER, restrictedFuncDocumentServer)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_PRINTER, restrictedFuncPrinter)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_SCANNER, restrictedFuncScanner)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_FAX, restrictedFuncFax)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_FUNC_BROWSER, restrictedFuncBrowser)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_MACHINE_ADMIN_PERMISSION, machineAdminPermission)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_USER_ADMIN_PERMISSION, userAdminPermission)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_DOCUMENT_ADMIN_PERMISSION, documentAdminPermission)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_NETWORK_ADMIN_PERMISSION, networkAdminPermission)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPERVISOR_PERMISSION, supervisorPermission)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_CERTIFICATE_USER_PERMISSION, userPermission)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPPLICANT_DEVICE, supplicantDevice)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPPLICANT_TERM_TYPE, supplicantTermType)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_SUPPLICANT_REQUEST_APPLICATION, supplicantRequestApplication)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_RESTRICTED_EXT_APPLICATION, restrictedExtApplication)
						.putExtra(EXTRA_KEY_AUTH_SERVICE_STATE_CHANGED_LOGOUT_FAILED_REASON, logoutFailedReason);
				DebugLogger.dumpIntent(TAG, intent);
				// Only receivers holding the event permission get this state broadcast.
				sendBroadcastRequiredPermission(intent);
			}
		}
	}

	/**
	 * Passes the restrict flag to the inner manager. That manager broadcasts the change at once,
	 * or marks it pending until readiness.
	 */
	@Override
	public void notifyAuthScreenRestrictState(boolean restrict) {
		Log.d(TAG, "notifyAuthScreenRestrictState");
		mAuthScreenDispStateManager.notifyRestrict(restrict);
	}

	/**
	 * The seven inbound actions registered here must match the branches of onReceive. An action
	 * added to one but not the other is either never delivered or ignored.
	 */
	@Override
	public IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REQUEST_INTERNAL_AUTH);
		filter.addAction(ACTION_REQUEST_INTERNAL_AUTH_LOGOUT);
		filter.addAction(ACTION_CANCEL_REQUEST_INTERNAL_AUTH);
		filter.addAction(ACTION_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG);
		filter.addAction(ACTION_NOTIFY_AUTH_SCREEN_DISP_STATE);
		filter.addAction(ACTION_REQ_CHANGE_BILLING_CODE);
		filter.addAction(ACTION_REQ_GET_BILLING_CODE_SUPPORT);
		return filter;
	}

	/**
	 * Senders must hold the command permission for these inbound intents to reach onReceive.
	 */
	@Override
	public String getReceivePermission() {
		return AUTH_CUSTOM_CMD_PERMISSION;
	}

	/**
	 * Dispatches each registered action to its handler. Any other action falls through every
	 * branch and is ignored without logging.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String actionName = intent.getAction();

		if (ACTION_REQUEST_INTERNAL_AUTH.equals(actionName)) {
			Log.i(TAG, "onRcv[REQUEST_INTERNAL_AUTH]");
			receiveRequestInternalAuth(intent);

		} else if (ACTION_REQUEST_INTERNAL_AUTH_LOGOUT.equals(actionName)) {
			Log.i(TAG, "onRcv[REQUEST_INTERNAL_AUTH_LOGOUT]");
			receiveRequestInternalAuthLogout(intent);

		} else if (ACTION_CANCEL_REQUEST_INTERNAL_AUTH.equals(actionName)) {
			Log.i(TAG, "onRcv[CANCEL_REQUEST_INTERNAL_AUTH]");
			receiveCancelRequestInternalAuth(intent);

		} else if (ACTION_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG.equals(actionName)) {
			Log.i(TAG, "onRcv[RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG]");
			receiveReturnAuthInputDataFromCustomDialog(intent);

		} else if (ACTION_NOTIFY_AUTH_SCREEN_DISP_STATE.equals(actionName)) {
			Log.i(TAG, "onRcv[NOTIFY_AUTH_SCREEN_DISP_STATE]");
			receiveNotifyAuthSCreenDispState(intent);

		} else if (ACTION_REQ_CHANGE_BILLING_CODE.equals(actionName)) {
			Log.i(TAG, "onRcv[REQ_CHANGE_BILLING_CODE]");
			receiveReqChangeBillingCode(intent);

		} else if (ACTION_REQ_GET_BILLING_CODE_SUPPORT.equals(actionName)) {
			Log.i(TAG, "onRcv[REQ_GET_BILLING_CODE_SUPPORT]");
			receiveReqGetBillingCodeSupport(intent);
		}
	}

	/**
	 * Set from outside. If it is still null when a login request arrives, the request is dropped
	 * with a warning and no result broadcast is sent.
	 */
	private PanelStateManager panelStateManager = null;

	@Override
	public void setPanelStateManager(PanelStateManager panelStateManager) {
		this.panelStateManager = panelStateManager;
	}

	/**
	 * LUI display and stop-info flags are pushed in by the setters below and only read by the
	 * login gate.
	 */
	private boolean mLuiDispState = false;
	private boolean mIsDispStopInfo = false;

	@Override
	public void setLuiDispState(boolean disp) {
		mLuiDispState = disp;
	}

	@Override
	public void setDispStopInfo(boolean disp) {
		mIsDispStopInfo = disp;
	}

	/**
	 * Decides whether an external login request may reach the logic server. Either way the caller
	 * gets an answer: the server later calls receiveLoginResult, or a rejection calls it at once
	 * with NG. The one exception is a missing panel state manager, where no answer is sent.
	 */
	private void receiveRequestInternalAuth(Intent intent) {
		String userId = intent.getStringExtra(EXTRA_KEY_REQUEST_INTERNAL_AUTH_USERID);
		String password = intent.getStringExtra(EXTRA_KEY_REQUEST_INTERNAL_AUTH_PASSWORD);
		String extensionInfo = intent.getStringExtra(EXTRA_KEY_REQUEST_INTERNAL_AUTH_EXTENSION_INFO);
		String authDevice = intent.getStringExtra(EXTRA_KEY_REQUEST_INTERNAL_AUTH_AUTH_DEVICE);

		// Missing user ID and password become empty strings, so the login request and any NG
		// result never carry null credentials.
		if (null == userId) {
			Log.w(TAG, "userId is null");
			userId = "";
		}
		if (null == password) {
			password = "";
		}

		// Checked before reading the panel state, because the gate and both log lines call into
		// the panel state manager.
		if (panelStateManager == null) {
			Log.w(TAG, "receiveSdkRequestLogin : Panel State Manager is null");
		} else {
			PanelState panelState = panelStateManager.getPanelState();
			// When display-state notification is enabled, the app must also report its screen as
			// shown before login is allowed.
			boolean notifyDispState = AuthCustomInfo.getInstance().getAuthCustomData().notifyAuthScreenDispState();

			// offline mode details 1, 2, 3, 6 and 7 block login from the LUI
			if ((mNotifiedAuthState == EventNotifyState.AuthState.LOGOUT)
					&& ((!mAuthScreenDispStateManager.isAuthScreenRestrict() && notifyDispState && mAppScreenDispState)
					|| (!mAuthScreenDispStateManager.isAuthScreenRestrict() && !notifyDispState) || mAuthenticationService.isLoginPowerModeState(panelState)
					|| (mLuiDispState && !(mIsDispStopInfo) && !(mSpModeDispState) && !(mAppOfflineModeDetail == AuthenticationService.APPOFF_MODE_DETAIL_SPMODE)
							&& !(mAppOfflineModeDetail == AuthenticationService.APPOFF_MODE_DETAIL_UPMODE)
							&& !(mAppOfflineModeDetail == AuthenticationService.APPOFF_MODE_DETAIL_EX)
							&& !(mAppOfflineModeDetail == AuthenticationService.APPOFF_MODE_DETAIL_PAPER)
							&& !(mAppOfflineModeDetail == AuthenticationService.APPOFF_MODE_DETAIL_ADDRESS)))) {
				Log.i(TAG, "receiveSdkRequestLogin : uID[" + userId + "] Device[" + authDevice + "] authState[" + mNotifiedAuthState + "] Restrict["
						+ mAuthScreenDispStateManager.isAuthScreenRestrict()+"] notifyDispState["+notifyDispState+"] DispState["+mAppScreenDispState+"] Offline["+mAppOfflineModeDetail+"] panelState["+panelState+"] isShiftPanelSleep["+panelStateManager.isShiftPanelSleep()+"] Lui["+mLuiDispState+"] Stop["+mIsDispStopInfo+"] SpMode["+mSpModeDispState+"]");

				// Passes this as the client so the logic server's answer comes back through
				// receiveLoginResult.
				EventLoginRequest loginRequest = new EventLoginRequest().setUserID(userId).setPassword(password).setExtensionInfo(extensionInfo).setAuthDevice(authDevice);
				mAuthLogicServer.requestLogin(this, loginRequest);
			} else {
				Log.i(TAG, "receiveSdkRequestLogin : Cant Login authState[" + mNotifiedAuthState + "] Restrict[" + mAuthScreenDispStateManager.isAuthScreenRestrict() +"] notifyDispState["+notifyDispState+"] DispState["+mAppScreenDispState+"] Offline["+mAppOfflineModeDetail+"] panelState["+panelState+"] isShiftPanelSleep["+panelStateManager.isShiftPanelSleep()+"] Lui["+mLuiDispState+"] Stop["+mIsDispStopInfo+"] SpMode["+mSpModeDispState+"]");
				// A rejected request plays the invalidity sound and reports NG with an empty fail
				// reason. It goes through the same path as a server result, so the caller always
				// gets one result broadcast.
				SoundGenerator.soundInvalidity();
				EventLoginResult loginResult = new EventLoginResult().setResult(Result.NG).setUserID(userId).setFailReason("");
				receiveLoginResult(loginResult);
			}
		}
	}

	/**
	 * Reports a login outcome as a boolean result with user ID and fail reason. It serves both
	 * server answers and local rejections from receiveRequestInternalAuth.
	 */
	@Override
	public void receiveLoginResult(EventLoginResult loginResult) {
		String action = ACTION_SDK_LOGIN_RESULT;
		boolean result = mExtraValueSdkLoginResultResult.get(loginResult.getResult());
		String userID = loginResult.getUserID();
		String failReason = loginResult.getFailReason();

		Log.i(TAG, "Broadcastaction : action[" + action + "], result[" + result + "], failReason[" + failReason + "], userID[" + userID + "]");
		sendBroadcastRequiredPermission(new Intent(action).putExtra(EXTRA_KEY_SDK_LOGIN_RESULT_RESULT, result).putExtra(EXTRA_KEY_SDK_LOGIN_RESULT_FAIL_REASON,
				failReason).putExtra(EXTRA_KEY_SDK_LOGIN_RESULT_USERID, userID));
	}

	/**
	 * A missing authentication service only logs an error, and the caller gets no logout result in
	 * that case.
	 */
	private void receiveRequestInternalAuthLogout(Intent intent) {
		if (mAuthenticationService == null) {
			Log.e(TAG, "mAuthenticationService is null");
		} else {
			Log.i(TAG, "receiveSdkRequestLogout");
			// If logout is not allowed now, the invalidity sound plays and an NG result with no
			// fail reason is broadcast at once, without contacting the logic server.
			if (mAuthenticationService.canLogout()) {
				mAuthLogicServer.requestLogout(this);
			} else {
				SoundGenerator.soundInvalidity();
				EventLogoutResult logoutResult = new EventLogoutResult();
				logoutResult.setResult(EventLogoutResult.Result.NG);
				receiveLogoutResult(logoutResult);
			}
		}
	}

	/**
	 * The result must be OK or NG, because the map lookup is unboxed into a primitive boolean
	 * here.
	 */
	@Override
	public void receiveLogoutResult(EventLogoutResult logoutResult) {
		String action = ACTION_SDK_LOGOUT_RESULT;
		boolean result = mExtraValueSdkLogoutResultResult.get(logoutResult.getResult());
		String failReason = logoutResult.getFailReason();

		Log.i(TAG, "Broadcastaction : action[" + action + "], result[" + result + "], failReason[" + failReason + "]");
		sendBroadcastRequiredPermission(new Intent(action)
				.putExtra(EXTRA_KEY_SDK_LOGOUT_RESULT_RESULT, result)
				.putExtra(EXTRA_KEY_SDK_LOGOUT_RESULT_FAIL_REASON, failReason));
	}

	/**
	 * No local checks are made. The logic server answers through receiveLoginCancelResult.
	 */
	private void receiveCancelRequestInternalAuth(Intent intent) {
		Log.i(TAG, "receiveSdkLoginCancelRequest");
		mAuthLogicServer.requestLoginCancel(this);
	}

	/**
	 * Sends the cancel outcome back under the event permission, using the primitive result from
	 * the event as it is.
	 */
	@Override
	public void receiveLoginCancelResult(EventLoginCancelResult loginCancelResult) {

		String action = ACTION_CANCEL_REQUEST_INTERNAL_AUTH_RESULT;
		boolean result = loginCancelResult.getResult();
		String failReason = loginCancelResult.getFailReason();

		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_KEY_CANCEL_REQUEST_INTERNAL_AUTH_RESPONSE_RESULT, result);
		intent.putExtra(EXTRA_KEY_CANCEL_REQUEST_INTERNAL_AUTH_RESPONSE_FAIL_REASON, failReason);

		Log.i(TAG, "Broadcastaction : action[" + ACTION_CANCEL_REQUEST_INTERNAL_AUTH_RESULT + "], result[" + result + "], failReason[" + failReason + "]");
		sendBroadcastRequiredPermission(intent);
	}

	/**
	 * Asks external apps to show or hide a custom auth dialog. A registered custom UI server takes
	 * the request entirely, without any restriction check. Otherwise the broadcast goes out at
	 * once when the screen is unrestricted, or is deferred until the restriction lifts or the
	 * delay passes.
	 */
	@Override
	public void requestDisplayCustomAuthDialog(AbstractAuthCustomUIClient client, EventDisplayCustomAuthDialog dialogDispRequest) {

		String action = ACTION_DISPLAY_CUSTOM_AUTH_DIALOG;
		String requestID = dialogDispRequest.getRequestID();
		Boolean display = dialogDispRequest.getDisplay();
		String dialogType = mConvDisplayCustomAuthDialogDialogType.get(dialogDispRequest.getDialogType());
		String extentionMessage = dialogDispRequest.getExtensionMessage();

		Log.i(TAG, "requestDisplayCustomAuthDialog restrict:" + mAuthScreenDispStateManager.isAuthScreenRestrict());
		if (mAuthCustomUiServer != null) {
			mAuthCustomUiServer.requestDisplayCustomAuthDialog(client, dialogDispRequest);
		} else {
			if (mAuthScreenDispStateManager.isAuthScreenRestrict()) {
				// While the auth screen is restricted, the request is held in a single slot. A
				// newer request replaces the field, and an older task already posted is removed
				// from the handler.
				if (sendDisplayCustomAuthDialogTask != null) {
					handler.removeCallbacks(sendDisplayCustomAuthDialogTask);
				}
				sendDisplayCustomAuthDialogTask = new DisplayCustomAuthDialogTask(action, requestID, display, dialogType, extentionMessage);
				// postDelayed takes milliseconds, so the deferred request fires after 10 seconds
				// unless lifting the restriction sends it sooner.
				handler.postDelayed(sendDisplayCustomAuthDialogTask, WAIT_FOR_BROADCAST_DISPLAY_CUSTOM_AUTH_DIALOG);
			} else {
				// Unrestricted case: the request is broadcast at once, and nothing is stored in
				// the deferred slot.
				sendBroadcastRequiredPermission(new Intent(action).putExtra(EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_REQUEST_ID, requestID).putExtra(
						EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_DISPLAY, display).putExtra(EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_DIALOG_TYPE, dialogType)
						.putExtra(EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_EXTENSION_MESSAGE, extentionMessage));
				Log.i(TAG, "requestDisplayCustomAuthDialog Broadcastaction : action[" + action + "], requestID[" + requestID + "], display[" + display
						+ "], dialogType[" + dialogType + "], extentionMessage[" + extentionMessage + "]");
			}
		}
	}

	/**
	 * Snapshot of one dialog request. Its values are copied at creation, so later requests do not
	 * change what this task sends.
	 */
	private class DisplayCustomAuthDialogTask implements Runnable {
		String mAction;
		String mRequestID;
		Boolean mDisplay;
		String mDialogType;
		String mExtentionMessage;

		public DisplayCustomAuthDialogTask(String action, String requestID, Boolean display, String dialogType, String extentionMessage) {
			this.mAction = action;
			this.mRequestID = requestID;
			this.mDisplay = display;
			this.mDialogType = dialogType;
			this.mExtentionMessage = extentionMessage;
		}

		@Override
		public void run() {
			Log.i(TAG, "sendDisplayCustomAuthDialogTask RUN. Broadcastaction : action[" + mAction + "], requestID[" + mRequestID + "], display[" + mDisplay
					+ "], dialogType[" + mDialogType + "], extentionMessage[" + mExtentionMessage + "]");
			sendBroadcastRequiredPermission(new Intent(mAction).putExtra(EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_REQUEST_ID, mRequestID).putExtra(
					EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_DISPLAY, mDisplay).putExtra(EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_DIALOG_TYPE, mDialogType)
					.putExtra(EXTRA_KEY_DISPLAY_CUSTOM_AUTH_DIALOG_EXTENSION_MESSAGE, mExtentionMessage));
			// Clearing the slot after sending keeps sendAuthScreenRestrictStatusChanged from
			// running the same request a second time.
			sendDisplayCustomAuthDialogTask = null;
		}
	}

	/**
	 * Turns the dialog's returned input into an event for the custom UI client. The four input
	 * strings default to empty, while request ID, type and command may stay null. An unknown type
	 * or command string also becomes null through the reverse maps.
	 */
	private void receiveReturnAuthInputDataFromCustomDialog(Intent intent) {
		String requestID = intent.getStringExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_REQUEST_ID);
		String dialogTypeRaw = intent.getStringExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_DIALOG_TYPE);
		String dialogCommandRaw = intent.getStringExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_DIALOG_COMMAND);
		String inputUserID = intent.getStringExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_USERID);
		String inputPassword = intent.getStringExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_PASSWORD);
		String inputPIN = intent.getStringExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_PIN);
		String inputExtension = intent.getStringExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_INPUT_EXTENSION);

		if (null == inputPassword) {
			inputPassword = "";
		}
		if (null == inputPIN) {
			inputPIN = "";
		}
		if (null == inputUserID) {
			inputUserID = "";
		}
		if (null == inputExtension) {
			inputExtension = "";
		}

		// Only the user ID is logged. Password, PIN and extension input are left out of the log
		// line.
		Log.i(TAG, "receiveAuthCustomDialogDispResult : requestID" + requestID + "]dialogType[" + dialogTypeRaw + "]dialogCommand[" + dialogCommandRaw + "]userID["
				+ inputUserID + "]");

		EventReturnAuthInputDataFromCustomDialog.DialogType dialogType = mExtraValueReturnAuthInputDataFromCustomDialogDialogType.get(dialogTypeRaw);
		EventReturnAuthInputDataFromCustomDialog.DialogCommand dialogCommand = mExtraValueReturnAuthInputDataFromCustomDialogDialogCommand.get(dialogCommandRaw);

		EventReturnAuthInputDataFromCustomDialog authCustomDialogDispResult = new EventReturnAuthInputDataFromCustomDialog().setRequestID(requestID)
				.setDialogType(dialogType).setmDialogCammand(dialogCommand).setInputUserID(inputUserID).setInputPassword(inputPassword).setInputPIN(inputPIN)
				.setInputExtension(inputExtension);
		// The client answers through notifyReturnAuthInputDataFromCustomDialog, since this object
		// is passed as the server.
		mAuthCustomUIClient.receiveReturnAuthInputDataFromCustomDialog(this, authCustomDialogDispResult);
	}

	/**
	 * Reports whether the returned dialog input was accepted.
	 */
	@Override
	public void notifyReturnAuthInputDataFromCustomDialog(EventCcsResponse eventCcsResponse) {
		Intent intent = new Intent(ACTION_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE);
		intent.putExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE_RESULT, eventCcsResponse.getResult());
		intent.putExtra(EXTRA_KEY_RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE_FAIL_REASON, eventCcsResponse.getFailReason());
		// Sent with plain sendBroadcast and no receiver permission, unlike the other outbound
		// broadcasts in this class.
		mContext.sendBroadcast(intent);
	}

	/**
	 * Central send path for outbound events. Only receivers holding the event permission get these
	 * intents.
	 */
	private void sendBroadcastRequiredPermission(Intent intent) {
		mContext.sendBroadcast(intent, AUTH_CUSTOM_EVENT_PERMISSION);
	}

	/**
	 * Marks the custom auth side ready and replays the buffered state and any pending restriction
	 * notice.
	 */
	@Override
	public void notifyCustomAuthReady() {
		Log.d(TAG, "notifyCustomAuthReady");
		// Set before replaying, so the nested notifyState calls broadcast instead of buffering
		// again.
		isCustomAuthReady = true;
		if (pendingAuthServiceState != null) {
			Log.d(TAG, "Notify pending authServiceState");
			// Example: if the buffered state is LOGIN, receivers first get an INITIAL_WAIT
			// broadcast built from a bare event, then LOGIN. A buffered INITIAL_WAIT is sent only
			// once.
			if (pendingAuthServiceState.getState() != AuthState.INITIAL_WAIT) {
				notifyState(new EventNotifyState().setState(AuthState.INITIAL_WAIT));
			}
			notifyState(pendingAuthServiceState);
		}
		// Flushes any restriction change that arrived before readiness, using the current flag
		// values.
		mAuthScreenDispStateManager.notifyCustomAuthReady();
	}

	/**
	 * Both values are overwritten together on each call. Only the detail is compared by the login
	 * gate.
	 */
	@Override
	public void setAppOfflineMode(int mode, int modeDetail) {
		mAppOfflineMode = mode;
		mAppOfflineModeDetail = modeDetail;
	}

	private void receiveNotifyAuthSCreenDispState(Intent intent) {
		// A missing dispState extra counts as not displayed, which can block login when
		// display-state notification is enabled.
		boolean dispState = intent.getBooleanExtra(EXTRA_KEY_NOTIFY_AUTH_SCREEN_DISP_STATUS_DISP_STATE, false);
		Log.i(TAG, "dispState[" + dispState + "]");
		mAppScreenDispState = dispState;
	}

	/**
	 * True SP mode display blocks the LUI branch of the login gate.
	 */
	@Override
	public void setSpModeDispState(boolean dispState) {
		mSpModeDispState = dispState;
	}

	/**
	 * Chained setter. It must be set before logout requests, and before login requests that reach
	 * the power mode check.
	 */
	public SdkAuthCustomUI setAuthenticationService(AuthenticationService authenticationService) {
		this.mAuthenticationService = authenticationService;
		return this;
	}

	/**
	 * Passes the new billing code and label to the logic server. The result comes back through
	 * notifyChangeBillingCodeResult.
	 */
	private void receiveReqChangeBillingCode(Intent intent) {
		String billingCode = intent.getStringExtra(EXTRA_REQ_CHANGE_BILLING_CODE);
		String billingCodeLabel = intent.getStringExtra(EXTRA_REQ_CHANGE_BILLING_CODE_LABEL);
		DebugLogger.outputDebugLog(TAG, "receiveReqChangeBillingCode:billingCode[" + billingCode + "]billingCodeLabel[" + billingCodeLabel + "]");
		mAuthLogicServer.billingCode(this, billingCode, billingCodeLabel);
	}

	/**
	 * Broadcasts the billing code change result. A null Boolean is put as a null extra.
	 */
	@Override
	public void notifyChangeBillingCodeResult(Boolean result) {

		String action = ACTION_SYS_RES_CHANGE_BILLING_CODE;

		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_SYS_RES_CHANGE_BILLING_CODE_RESULT, result);
		sendBroadcastRequiredPermission(intent);
	}

	/**
	 * Forwards one-shot auth progress to external apps as a state string, with an optional error
	 * code.
	 */
	@Override
	public void notifyOneshotAuthStateChanged(EventNotifyOneshotAuthState oneshotAuthState) {
		Log.i(TAG, "notifyOneshotAuthStateChanged " + oneshotAuthState + "]");

		Intent intent = new Intent(ACTION_SYS_NOTIFY_ONESHOT_AUTH_STATE_CHANGED);
		// The state extra is the toString of the state value, and getState must not return null
		// here.
		intent.putExtra(STATE, oneshotAuthState.getState().toString());
		// The error code extra is only added when present, so receivers see a missing key rather
		// than null.
		if (null != oneshotAuthState.getErrorCode()) {
			intent.putExtra(ERROR_CODE, oneshotAuthState.getErrorCode());
		}
		sendBroadcastRequiredPermission(intent);
		DebugLogger.dumpIntent(TAG, intent);
	}

	/**
	 * Stores the one-shot restrict flag and broadcasts it with the normal restrict flag, or marks
	 * the change pending before readiness.
	 */
	@Override
	public void notifyOneshotAuthScreenRestrictState(boolean restrict) {
		Log.d(TAG, "notifyOneshotAuthScreenRestrictState [" + restrict + "]");
		mAuthScreenDispStateManager.notifyOneshotAuthRestrict(restrict);
	}

	/**
	 * Keeps the restrict, one-shot restrict and force-display flags, and decides the effective
	 * restriction. Force display overrides restriction. Changes are broadcast as restriction
	 * status, and lifting the restriction releases any deferred dialog request.
	 */
	private class AuthScreenDispStateManager {

		/**
		 * Set when a restrict or one-shot notice arrives before readiness. It is not cleared here
		 * after the flush.
		 */
		private boolean mIsNotificationRestrictStatusPending = false;
		private boolean mRestrictState = false;
		/**
		 * Starts as true, so the one-shot restriction counts as on until a notice says otherwise.
		 */
		private boolean mOneshotAuthRestrictState = true;
		/**
		 * A single flag shared by all force-display reasons. Any active forced display lifts the
		 * effective restriction.
		 */
		private boolean mForceDispAuthScreenState = false;

		/**
		 * The IC card manager is updated first with the effective value, which can stay false
		 * while force display is on, and only then is the change broadcast or marked pending.
		 */
		public void notifyRestrict(boolean restrict) {
			Log.d(TAG, "notifyRestrict restrict[" + restrict + "]");
			mRestrictState = restrict;
			mControllerIcCardStatusManager.setRestrictionState(isAuthScreenRestrict());
			if (isCustomAuthReady) {
				sendAuthScreenRestrictStatusChanged();
			} else {
				mIsNotificationRestrictStatusPending = true;
			}
		}

		/**
		 * The one-shot flag does not affect isAuthScreenRestrict or the IC card manager. It is
		 * only carried in the restriction status broadcast.
		 */
		public void notifyOneshotAuthRestrict(boolean restrict) {
			Log.d(TAG, "notifyOneshotAuthRestrict restrict[" + restrict + "]");
			mOneshotAuthRestrictState = restrict;
			if (isCustomAuthReady) {
				sendAuthScreenRestrictStatusChanged();
			} else {
				mIsNotificationRestrictStatusPending = true;
			}
		}

		/**
		 * Force-display changes are broadcast whether or not the custom auth side is ready. When
		 * display is forced, the reason is added, then restriction status and force display are
		 * sent in that order. A release is acted on only if that reason is active, and it sends
		 * force display first, then restriction status, then removes the reason.
		 */
		public void notifyForceDispAuthScreen(boolean disp, ForceDispReason forceDispReason) {
			Log.d(TAG, "notifyForceDispAuthScreen disp[" + disp + "] contains mForceDispReasonSet[" + mForceDispReasonSet.contains(forceDispReason) + "]");
			if (disp) {
				// Setting force display makes the effective restriction false, so the restriction
				// broadcast that follows also releases any deferred dialog request.
				setRestrictionState(disp);
				mForceDispReasonSet.add(forceDispReason);
				sendAuthScreenRestrictStatusChanged();
				sendForceDispAuthScreen();

			} else if (mForceDispReasonSet.contains(forceDispReason)) {
				setRestrictionState(disp);
				sendForceDispAuthScreen();
				sendAuthScreenRestrictStatusChanged();
				mForceDispReasonSet.remove(forceDispReason);
			}
		}

		/**
		 * Updates the force flag and pushes the new effective restriction to the IC card manager.
		 */
		private void setRestrictionState(boolean disp) {
			mForceDispAuthScreenState = disp;
			mControllerIcCardStatusManager.setRestrictionState(isAuthScreenRestrict());
		}

		public boolean getForceDispAuthScreenState() {
			Log.d(TAG, "ForceDispAuthScreenState[" + mForceDispAuthScreenState + "]");
			return mForceDispAuthScreenState;
		}

		/**
		 * Sends one restriction broadcast with the latest flags if any notice arrived before
		 * readiness. Intermediate values are not replayed.
		 */
		public void notifyCustomAuthReady() {
			if (mIsNotificationRestrictStatusPending) {
				Log.d(TAG, "Notify pending authScreenRestrictState");
				sendAuthScreenRestrictStatusChanged();
			}
		}

		/**
		 * Broadcasts the effective restrict flag and the one-shot flag together. Receivers always
		 * get both values in the same intent.
		 */
		private void sendAuthScreenRestrictStatusChanged() {
			Log.i(TAG, "sendAuthScreenRestrictStatusChanged restrict[" + isAuthScreenRestrict() + "] oneshot[" + mOneshotAuthRestrictState + "]");
			String action = ACTION_AUTH_SCREEN_RESTRICT_STATUS_CHANGED;

			Intent intent = new Intent(action);
			intent.putExtra(EXTRA_KEY_AUTH_SCREEN_RESTRICT_STATUS_CHANGED_RESTRICT, isAuthScreenRestrict());
			intent.putExtra(EXTRA_KEY_AUTH_SCREEN_RESTRICT_STATUS_CHANGED_ONESHOT_AUTH_SCREEN_RESTRICT, mOneshotAuthRestrictState);
			sendBroadcastRequiredPermission(intent);
			DebugLogger.dumpIntent(TAG, intent);

			// Call Dialog Task when Restrict=OFF
			if (!isAuthScreenRestrict() && SdkAuthCustomUI.this.sendDisplayCustomAuthDialogTask != null) {
				// The posted callback is removed first, so the delayed copy cannot fire after this
				// direct run. run then clears the slot.
				handler.removeCallbacks(SdkAuthCustomUI.this.sendDisplayCustomAuthDialogTask);
				SdkAuthCustomUI.this.sendDisplayCustomAuthDialogTask.run();
			}
		}

		/**
		 * Sends the current force flag, so the disp extra is true after forcing and false after a
		 * release.
		 */
		private void sendForceDispAuthScreen() {
			Intent forceDispAuthScreenIntent = new Intent(ACTION_SYS_NOTIFY_FORCE_DISP_AUTH_SCREEN);
			forceDispAuthScreenIntent.putExtra(EXTRA_SYS_NOTIFY_FORCE_DISP_AUTH_SCREEN_DISP, mForceDispAuthScreenState);
			sendBroadcastRequiredPermission(forceDispAuthScreenIntent);
			DebugLogger.dumpIntent(TAG, forceDispAuthScreenIntent);
		}

		/**
		 * Example: with restrict true and force display on, this returns false. With restrict true
		 * and force display off, it returns true.
		 */
		public boolean isAuthScreenRestrict() {
			if (mForceDispAuthScreenState) {
				return false;
			}
			return mRestrictState;
		}

	}

	/**
	 * Returns the last state given to notifyState, or null if none has arrived yet.
	 */
	@Override
	public EventNotifyState.AuthState getNotifiedState() {
		return mNotifiedAuthState;
	}

	/**
	 * When set, custom dialog requests are handed to this server instead of being broadcast.
	 */
	private AbstractAuthCustomUIServer mAuthCustomUiServer = null;

	/**
	 * The argument must not be null, since its class name is logged first. A new registration
	 * replaces any earlier one.
	 */
	public void registerAuthCustomUiServer(AbstractAuthCustomUIServer authCustomUiServer) {
		DebugLogger.outputDebugLog(TAG, "registerAuthCustomUiServer[" + authCustomUiServer.getClass().getSimpleName() + "]");
		this.mAuthCustomUiServer = authCustomUiServer;
	}

	public void unregisterAuthCustomUiServer(AbstractAuthCustomUIServer authCustomUiServer) {
		DebugLogger.outputDebugLog(TAG, "unregisterAuthCustomUiServer[" + authCustomUiServer.getClass().getSimpleName() + "]");
		// Cleared only when the same instance is passed, so unregistering a server that was
		// already replaced leaves the newer one in place.
		if (this.mAuthCustomUiServer == authCustomUiServer) {
			DebugLogger.outputDebugLog(TAG, "unregister");
			mAuthCustomUiServer = null;
		}
	}

	/**
	 * Entry point for force-display notices. The work is done by the inner manager.
	 */
	@Override
	public void notifyForceDispAuthScreen(boolean disp, ForceDispReason forceDispReason) {
		Log.d(TAG, "notifyForceDispAuthScreen disp[" + disp + "] reason[" + forceDispReason + "]");
		mAuthScreenDispStateManager.notifyForceDispAuthScreen(disp, forceDispReason);
	}

	/**
	 * Reports the shared force-display flag, and the inner manager logs the value on each call.
	 */
	public boolean getForceDispAuthScreenState() {
		return mAuthScreenDispStateManager.getForceDispAuthScreenState();
	}

	private static final String ACTION_SYS_RES_GET_BILLING_CODE_SUPPORT = "jp.co.velralio.advop.auth.SYS_RES_GET_BILLING_CODE_SUPPORT";

	/**
	 * The package name extra is passed through as it is, possibly null. The logic server answers
	 * through notifyBillingCodeSupport.
	 */
	private void receiveReqGetBillingCodeSupport(Intent intent) {

		String packageName = intent.getStringExtra(EXTRA_REQ_GET_BILLING_CODE_SUPPORT_PACKAGE_NAME);
		Log.i(TAG, "packageName : " + packageName);
		mAuthLogicServer.getBillingCodeSupport(this, packageName);
	}

	/**
	 * Answers a billing code support query for one package. The capability map is attached only
	 * when the query succeeded.
	 */
	@Override
	public void notifyBillingCodeSupport(BillingCodeSupport bcs) {

		boolean result = bcs.getResult();
		String packageName = bcs.getPackageName();
		boolean support = bcs.getSupport();

		Log.i(TAG, "notifyBillingCodeSupport BillingCodeSupport result : " + result + ", support : " + support + ", packageName : " + packageName);
		// Sent as a Serializable extra. Setting a billing code is reported as always supported,
		// and the other four capabilities follow the support flag.
		HashMap<String, Boolean> supportMap = new HashMap<String, Boolean>();

		String action = ACTION_SYS_RES_GET_BILLING_CODE_SUPPORT;
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_SYS_RES_GET_BILLING_CODE_SUPPORT_RESULT, result);
		intent.putExtra(EXTRA_SYS_RES_BILLING_CODE_SUPPORT_PACKAGE_NAME, packageName);

		// On failure, receivers get the result and package name but no support extra.
		if(result) {
			supportMap.put(KEY_SET_BILLING_CODE, true);
			supportMap.put(KEY_GET_BILLING_CODE, support);
			supportMap.put(KEY_CHANGE_BILLING_CODE, support);
			supportMap.put(KEY_NOTIFY_BILLING_CODE_CHANGED, support);
			supportMap.put(KEY_DETECTION_EVENT, support);
			intent.putExtra(EXTRA_SYS_RES_GET_BILLING_CODE_SUPPORT, supportMap);
		}
		sendBroadcastRequiredPermission(intent);
	}

	/**
	 * Needed before any restriction or force-display notice, because the inner manager calls it on
	 * every such change.
	 */
	public void setControllerIcCardStatusManager(ControllerIcCardStatusManager ControllerIcCardStatusManager) {
		this.mControllerIcCardStatusManager = ControllerIcCardStatusManager;
	}

	/**
	 * Needed before a logout_failed state arrives, because notifyState uses it to turn the error
	 * code into an app name.
	 */
	public void setLogoutLockAcAppManager(LogoutLockAppNameManager logoutLockAppNameManager) {
		this.mLogoutLockAppNameManager = logoutLockAppNameManager;
	}

}
