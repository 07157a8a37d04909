/*
 * Connects the authentication framework's client and server interfaces to a remote service, using
 * AuthExClient for calls out, AuthExListener for an event connection, and broadcast intents for
 * events coming in. Initialization first registers the configured custom kinds to get an API key,
 * then connects the listener. Both steps wait until SystemBroadcastReceiver sets the CONNECT
 * status, and both retry through a shared Handler. Incoming broadcasts go through onReceive and
 * the static string-to-enum maps, and become events for the state manager, the custom UI server or
 * the custom logic server. Login, logout, cancel, dialog input and external-auth results run in
 * AsyncTasks. Each consults CachedLogicCustomizeStatus first and reports on the main thread.
 * Connection listeners are told only when "status is CONNECT and an API key is ready" changes
 * value.
 */
package jp.co.velralio.advop.auth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAccountingServer;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomLogicServer;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIClient;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIServer;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomKind;
import jp.co.velralio.advop.auth.common.BillingCodeChangeResultNotifier;
import jp.co.velralio.advop.auth.common.ConnectionStatusService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.BillingCodeSupport;
import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventDisplayCustomAuthDialog;
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginRequest;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.event.EventReturnAuthInputDataFromCustomDialog;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExClient;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.RegisterResponceBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.UserSessionResponceBody;

/**
 * The instance acts as the main broadcast receiver, the login server for the logic client, the
 * client of both custom servers and the connection-status source. All of these roles share the
 * connection status, the initialization flags and the two retry runnables declared below.
 */
public class CCSAuthManager extends AbstractDynamicBroadcastReceiver implements
		AbstractAuthLogicServer, AbstractAuthCustomUIClient,
		AbstractAuthCustomLogicClient, ConnectionStatusService {

	private static final String TAG = "Auth:CCSAM";

	/**
	 * Returned by getReceivePermission for the intents in createFilter. SystemBroadcastReceiver
	 * returns null instead.
	 */
	private static final String INTERNAL_PERMISSON = "jp.co.velralio.advop.auth.INTERNAL_PERMISSION";

	/**
	 * Delay in milliseconds before a failed registration is tried again through
	 * Handler.postDelayed, so one second.
	 */
	private static final int RETRY_INTERVAL_APP_REGISTER = 1000;
	/**
	 * Delay in milliseconds before a failed listener connect, or a failed reconnect, is tried
	 * again.
	 */
	private static final int RETRY_INTERVAL_AUHT_SERVICE_STATE_EVENT = 1000;

	/**
	 * Action of the state broadcast parsed by receiveCCSAuthServiceState. The EXTRA keys that
	 * follow name its string and boolean extras.
	 */
	public static final String ACTION_CCS_AUTH_SERVICE_STATE = "jp.co.velralio.advop.auth.ccs.AUTH_SERVICE_STATE";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_STATE = "state";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_LOCKSTATE = "lockstate";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_DATA = "data";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USERID = "userID";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USERNAME = "userName";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_ERROR = "error";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_COPIER = "restrictedFuncCopier";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_BROWSER = "restrictedFuncBrowser";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_PRINTER = "restrictedFuncPrinter";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_SCANNER = "restrictedFuncScanner";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_FAX = "restrictedFuncFax";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_DOCUMENT_SERVER = "restrictedFuncDocumentServer";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_EXT_APPLICATION = "restrictedExtApplication";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_MACHINE_ADMIN = "userRoleMachineAdmin";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_USER_ADMIN = "userRoleUserAdmin";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_DOCUMENT_ADMIN = "userRoleDocumentAdmin";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_NETWORK_ADMIN = "userRoleNetworkAdmin";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_SUPERVISOR = "userRoleSupervisor";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_USER = "userRoleUser";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_SUPPLICANT_TERM = "supplicantTerm";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_SUPPLICANT_DEVICE = "supplicantDevice";
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_SUPPLICANT_REQUEST_APPLICATION = "supplicantRequestApplication";
	/**
	 * Boolean extra that marks an event as belonging to an auth request. Both the state broadcast
	 * and the user auth request read it, and the cache uses it to decide whether to drop the
	 * event.
	 */
	public static final String EXTRA_KEY_CCS_AUTH_SERVICE_STATE_IS_AUTH_REQURST = "isAuthRequest";

	/**
	 * Action whose extras are turned into an EventDisplayCustomAuthDialog for the custom UI
	 * server.
	 */
	public static final String ACTION_CCS_AUTH_DIALOG_REQUEST = "jp.co.velralio.advop.auth.ccs.AUTH_DIALOG_REQUEST";
	public static final String EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_DISPLAY = "display";
	public static final String EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_DIALOG_TYPE = "dialogType";
	public static final String EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_REQUEST_ID = "requestID";
	public static final String EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_EXTENSION_MESSAGE = "extensionMessage";

	/**
	 * Action for an external login request. Its extra keys are private because only
	 * receiveCCSUserAuthRequest reads them.
	 */
	public static final String ACTION_CCS_USER_AUTH_REQUEST = "jp.co.velralio.advop.auth.ccs.USER_AUTH_REQUEST";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_REQUEST_ID = "requestID";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_USER_ID = "userID";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_PASSWORD = "password";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_EXTENSION_INFO = "extensionInfo";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_APPID = "supplicantAppID";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_TERM_TYPE = "supplicantTermType";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_DEVICE = "supplicantDevice";
	private static final String EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_REQUEST_APPLICATION = "supplicantRequestApplication";
	/**
	 * Action whose single "data" string is passed unchanged to the accounting server after a job.
	 */
	public static final String ACTION_CCS_JOB_TRACKING = "jp.co.velralio.advop.auth.ccs.JOB_TRACKING";
	public static final String EXTRA_KEY_CCS_JOB_TRACKING_DATA = "data";
	// Retry interval of get Billing code support
	private static final int RETRY_INTERVAL_GET_BILLINGCODE_SUPPORT = 1000;
	// Maximum number of retries of get Billing code support
	private static final int MAX_NUM_OF_RETRY = 5;

	/**
	 * Action whose "data" string is passed to the accounting server's pre-job hook.
	 */
	public static final String ACTION_CCS_PRE_JOB_TRACKING = "jp.co.velralio.advop.auth.ccs.PRE_JOB_TRACKING";
	public static final String EXTRA_KEY_CCS_PRE_JOB_TRACKING_DATA = "data";

	// Preference of Billing code Support values
	private static final String PREFERENCE_NAME = "BillingCodeSupport";
	/**
	 * Boolean key in the private "BillingCodeSupport" preferences. The mere presence of the key
	 * means support was already determined, and this skips the remote query.
	 */
	private static final String PREFERENCE_KEY = "SUPPORT";

	// Intent
	private static final String ACTION_SUPPRESS_INFO = "jp.co.velralio.advop.monitorservice.SUPPRESS_INFO";
	/**
	 * These actions are listened for by SystemBroadcastReceiver and drive mConnectionStatus and
	 * the API-key lifecycle.
	 */
	private static final String ACTION_CATS_CONNECTED = "jp.co.velralio.advop.monitorservice.CATS_CONNECTED";
	private static final String ACTION_PREPARE_NETWORK_DISCONNECT = "jp.co.velralio.advop.monitorservice.PREPARE_NETWORK_DISCONNECT";
	private static final String ACTION_NETWORK_DISCONNECT_CONFIRM = "jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM";
	private static final String ACTION_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";
	/**
	 * Integer extra of the offline result intent. The value 3 is the only one acted on.
	 */
	private static final String INTENT_EXTRA_KEY_MODE = "MODE";

	/**
	 * Action whose buzzerKind extra picks the sound played in receiveCCSBuzzerRequest.
	 */
	public static final String ACTION_CCS_BUZZER_REQUEST = "jp.co.velralio.advop.auth.ccs.BUZZER_REQUEST";
	public static final String EXTRA_KEY_CCS_BUZZER_REQUEST_BUZZER_KIND = "buzzerKind";

	/**
	 * Only these two kinds can be registered. getAuthCustomKindList logs and drops any other
	 * AuthCustomKind, so data holding only unmapped kinds yields an empty list.
	 */
	public static final Map<AuthCustomKind, String> mConvAuth2CCSRegisterType = new HashMap<AuthCustomKind, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(AuthCustomKind.LOGIN_UI, "login_ui");
			put(AuthCustomKind.LOGIN_LOGIC, "login_logic");
		}
	};
	/**
	 * Several raw states fall back to a stable state: "login_failed" and "login_cancelled" give
	 * LOGOUT, and "logout_failed" gives LOGIN. A string missing from the map yields null, and then
	 * the whole broadcast is ignored.
	 */
	private static final Map<String, EventNotifyState.AuthState> mConvCCSServiceStateState = new HashMap<String, EventNotifyState.AuthState>() {
		private static final long serialVersionUID = 1L;
		{
			put("system_started", EventNotifyState.AuthState.LOGOUT);
			put("login_started", EventNotifyState.AuthState.LOGIN_OPERATING);
			put("user_login", EventNotifyState.AuthState.LOGIN);
			put("logout_started", EventNotifyState.AuthState.LOGOUT_OPERATING);
			put("user_logout", EventNotifyState.AuthState.LOGOUT);
			put("login_failed", EventNotifyState.AuthState.LOGOUT);
			put("logout_failed", EventNotifyState.AuthState.LOGIN);
			put("login_cancelled", EventNotifyState.AuthState.LOGOUT);
		}
	};
	/**
	 * A value missing from the map, or an absent extra, maps to null and is passed on as null in
	 * EventNotifyState. The other restriction maps below behave the same way.
	 */
	private static final Map<String, EventNotifyState.RestrictedFuncCopy> mConvCCSServiceStateRestrictedFuncCopy = new HashMap<String, EventNotifyState.RestrictedFuncCopy>() {
		private static final long serialVersionUID = 1L;
		{
			put("all", EventNotifyState.RestrictedFuncCopy.ALL);
			put("fullcolor", EventNotifyState.RestrictedFuncCopy.FULL_COLOR);
			put("autocolor", EventNotifyState.RestrictedFuncCopy.AUTO_COLOR);
			put("twocolor", EventNotifyState.RestrictedFuncCopy.TWO_COLOR);
			put("singlecolor", EventNotifyState.RestrictedFuncCopy.SINGLE_COLOR);
			put("none", EventNotifyState.RestrictedFuncCopy.NONE);
		}
	};
	private static final Map<String, EventNotifyState.RestrictedFuncDocumentServer> mConvCCSServiceStateRestrictedFuncDocumentServer = new HashMap<String, EventNotifyState.RestrictedFuncDocumentServer>() {
		private static final long serialVersionUID = 1L;
		{
			put("all", EventNotifyState.RestrictedFuncDocumentServer.ALL);
			put("none", EventNotifyState.RestrictedFuncDocumentServer.NONE);
		}
	};
	private static final Map<String, EventNotifyState.RestrictedFuncPrinter> mConvCCSServiceStateRestrictedFuncPrinter = new HashMap<String, EventNotifyState.RestrictedFuncPrinter>() {
		private static final long serialVersionUID = 1L;
		{
			put("all", EventNotifyState.RestrictedFuncPrinter.ALL);
			put("twocolor", EventNotifyState.RestrictedFuncPrinter.TWO_COLOR);
			put("color", EventNotifyState.RestrictedFuncPrinter.COLOR);
			put("none", EventNotifyState.RestrictedFuncPrinter.NONE);
		}
	};
	private static final Map<String, EventNotifyState.RestrictedFuncFax> mConvCCSServiceStateRestrictedFuncFax = new HashMap<String, EventNotifyState.RestrictedFuncFax>() {
		private static final long serialVersionUID = 1L;
		{
			put("all", EventNotifyState.RestrictedFuncFax.ALL);
			put("none", EventNotifyState.RestrictedFuncFax.NONE);
		}
	};
	private static final Map<String, EventNotifyState.RestrictedFuncScanner> mConvCCSServiceStateRestrictedFuncScanner = new HashMap<String, EventNotifyState.RestrictedFuncScanner>() {
		private static final long serialVersionUID = 1L;
		{
			put("all", EventNotifyState.RestrictedFuncScanner.ALL);
			put("none", EventNotifyState.RestrictedFuncScanner.NONE);
		}
	};
	private static final Map<String, EventNotifyState.RestrictedFuncBrowser> mConvCCSServiceStateRestrictedFuncBrowser = new HashMap<String, EventNotifyState.RestrictedFuncBrowser>() {
		private static final long serialVersionUID = 1L;
		{
			put("all", EventNotifyState.RestrictedFuncBrowser.ALL);
			put("none", EventNotifyState.RestrictedFuncBrowser.NONE);
		}
	};
	/**
	 * In state broadcasts only "iccard" is recognized. "sopExtDevice" is known only to the
	 * login-request map further down.
	 */
	private static final Map<String, EventNotifyState.SupplicantDevice> mConvCCSServiceStateSupplicantDevice = new HashMap<String, EventNotifyState.SupplicantDevice>() {
		private static final long serialVersionUID = 1L;
		{
			put("iccard", EventNotifyState.SupplicantDevice.ICCARD);
		}
	};
	/**
	 * Terminal type names as they arrive in the state broadcast.
	 */
	private static final Map<String, EventNotifyState.SupplicantTermType> mConvCCSServiceStateSupplicantTerm = new HashMap<String, EventNotifyState.SupplicantTermType>() {
		private static final long serialVersionUID = 1L;
		{
			put("local", EventNotifyState.SupplicantTermType.LOCAL);
			put("remote", EventNotifyState.SupplicantTermType.REMOTE);
		}
	};
	/**
	 * Only "global" is recognized here, while the login-request map also accepts "print", "wim"
	 * and "other".
	 */
	private static final Map<String, EventNotifyState.SupplicantRequestApplication> mConvCCSServiceStateSupplicantApplication = new HashMap<String, EventNotifyState.SupplicantRequestApplication>() {
		private static final long serialVersionUID = 1L;
		{
			put("global", EventNotifyState.SupplicantRequestApplication.GLOBAL);
		}
	};

	/**
	 * Raw dialog type from the dialog-request broadcast to the enum shown to the UI server. An
	 * unknown string gives a null DialogType.
	 */
	private static final Map<String, EventDisplayCustomAuthDialog.DialogType> mConvCCSSdkAuthDialogRequestDialogType
	= new HashMap<String, EventDisplayCustomAuthDialog.DialogType>()
			{
		private static final long serialVersionUID = 1L;
		{
	    	put("dialog_userpass", EventDisplayCustomAuthDialog.DialogType.USERPASS);
	    	put("dialog_password", EventDisplayCustomAuthDialog.DialogType.PASSWORD);
	    	put("dialog_pin", EventDisplayCustomAuthDialog.DialogType.PIN);
	    	put("dialog_usercode", EventDisplayCustomAuthDialog.DialogType.USERCODE);
	    	put("dialog_extension", EventDisplayCustomAuthDialog.DialogType.EXTENSION);
	    	put("dialog_pin_error", EventDisplayCustomAuthDialog.DialogType.PIN_ERROR);
		}
	};


	/**
	 * The reverse direction: it turns the dialog type sent back by the UI into the same raw
	 * strings, so a request and its answer use matching names.
	 */
	private static final Map<EventReturnAuthInputDataFromCustomDialog.DialogType, String> mConvDisplayCustomAuthDialogDialogType
	= new HashMap<EventReturnAuthInputDataFromCustomDialog.DialogType, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EventReturnAuthInputDataFromCustomDialog.DialogType.USERPASS, "dialog_userpass");
			put(EventReturnAuthInputDataFromCustomDialog.DialogType.PASSWORD, "dialog_password");
			put(EventReturnAuthInputDataFromCustomDialog.DialogType.PIN, "dialog_pin");
			put(EventReturnAuthInputDataFromCustomDialog.DialogType.USERCODE, "dialog_usercode");
			put(EventReturnAuthInputDataFromCustomDialog.DialogType.EXTENSION, "dialog_extension");
			put(EventReturnAuthInputDataFromCustomDialog.DialogType.PIN_ERROR, "dialog_pin_error");
		}
	};
	/**
	 * Dialog command sent back to the service. Only EXECUTE and CANCEL have strings, so any other
	 * command is sent as null.
	 */
	private static final Map<EventReturnAuthInputDataFromCustomDialog.DialogCommand, String> mExtraValueReturnAuthInputDataFromCustomDialogDialogCommand
	= new HashMap<EventReturnAuthInputDataFromCustomDialog.DialogCommand, String>()
			{
		private static final long serialVersionUID = 1L;
		{
			put(EventReturnAuthInputDataFromCustomDialog.DialogCommand.EXECUTE, "execute");
			put(EventReturnAuthInputDataFromCustomDialog.DialogCommand.CANCEL, "cancel");
		}
	};

	/**
	 * Used only when building EventLoginRequest from a user auth request.
	 */
	private static final Map<String, EventLoginRequest.SupplicantTermType> mConvCCSAuthRequestSupplicantTermType = new HashMap<String, EventLoginRequest.SupplicantTermType>() {
		private static final long serialVersionUID = 1L;
		{
			put("local", EventLoginRequest.SupplicantTermType.LOCAL);
			put("remote", EventLoginRequest.SupplicantTermType.REMOTE);
		}
	};
	/**
	 * Device names accepted in a user auth request, which covers one more value than the
	 * state-broadcast map.
	 */
	private static final Map<String, EventLoginRequest.SupplicantDevice> mConvCCSAuthRequestSupplicantDevice = new HashMap<String, EventLoginRequest.SupplicantDevice>() {
		private static final long serialVersionUID = 1L;
		{
			put("iccard", EventLoginRequest.SupplicantDevice.ICCARD);
			put("sopExtDevice", EventLoginRequest.SupplicantDevice.SOP_EXT_DEVICE);
		}
	};
	/**
	 * Requesting application names in a user auth request. An unknown name becomes null.
	 */
	private static final Map<String, EventLoginRequest.SupplicantRequestApplication> mConvCCSAuthRequestSupplicantRequestApplication = new HashMap<String, EventLoginRequest.SupplicantRequestApplication>() {
		private static final long serialVersionUID = 1L;
		{
			put("global", EventLoginRequest.SupplicantRequestApplication.GLOBAL);
			put("print", EventLoginRequest.SupplicantRequestApplication.PRINT);
			put("wim", EventLoginRequest.SupplicantRequestApplication.WIM);
			put("other", EventLoginRequest.SupplicantRequestApplication.OTHER);
		}
	};
	/**
	 * Public reverse maps that encode EventLoginResult restrictions as strings for userAuthResult.
	 * A null restriction in the result is encoded as null.
	 */
	public static final Map<EventLoginResult.RestrictedFuncCopy, String> mConvAuth2CCSUserAuthResultRestrictedFuncCopier = new HashMap<EventLoginResult.RestrictedFuncCopy, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EventLoginResult.RestrictedFuncCopy.NONE, "none");
			put(EventLoginResult.RestrictedFuncCopy.SINGLE_COLOR, "singlecolor");
			put(EventLoginResult.RestrictedFuncCopy.TWO_COLOR, "twocolor");
			put(EventLoginResult.RestrictedFuncCopy.AUTO_COLOR, "autocolor");
			put(EventLoginResult.RestrictedFuncCopy.FULL_COLOR, "fullcolor");
			put(EventLoginResult.RestrictedFuncCopy.ALL, "all");
		}
	};
	public static final Map<EventLoginResult.RestrictedFuncDocumentServer, String> mConvAuth2CCSUserAuthResultRestrictedFuncDocumentserver = new HashMap<EventLoginResult.RestrictedFuncDocumentServer, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EventLoginResult.RestrictedFuncDocumentServer.NONE, "none");
			put(EventLoginResult.RestrictedFuncDocumentServer.ALL, "all");
		}
	};
	public static final Map<EventLoginResult.RestrictedFuncFax, String> mConvAuth2CCSUserAuthResultRestrictedFuncFax = new HashMap<EventLoginResult.RestrictedFuncFax, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EventLoginResult.RestrictedFuncFax.NONE, "none");
			put(EventLoginResult.RestrictedFuncFax.ALL, "all");
		}
	};
	public static final Map<EventLoginResult.RestrictedFuncScanner, String> mConvAuth2CCSUserAuthResultRestrictedFuncScanner = new HashMap<EventLoginResult.RestrictedFuncScanner, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EventLoginResult.RestrictedFuncScanner.NONE, "none");
			put(EventLoginResult.RestrictedFuncScanner.ALL, "all");
		}
	};
	public static final Map<EventLoginResult.RestrictedFuncPrinter, String> mConvAuth2CCSUserAuthResultRestrictedFuncPrinter = new HashMap<EventLoginResult.RestrictedFuncPrinter, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EventLoginResult.RestrictedFuncPrinter.NONE, "none");
			put(EventLoginResult.RestrictedFuncPrinter.TWO_COLOR, "twocolor");
			put(EventLoginResult.RestrictedFuncPrinter.COLOR, "color");
			put(EventLoginResult.RestrictedFuncPrinter.ALL, "all");
		}
	};
	public static final Map<EventLoginResult.RestrictedFuncBrowser, String> mConvAuth2CCSUserAuthResultRestrictedFuncBrowser = new HashMap<EventLoginResult.RestrictedFuncBrowser, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(EventLoginResult.RestrictedFuncBrowser.NONE, "none");
			put(EventLoginResult.RestrictedFuncBrowser.ALL, "all");
		}
	};

	/**
	 * Collaborators set through the fluent setters below. Each setter also hands the same instance
	 * to the CachedLogicCustomizeStatus singleton, so the cache and this manager work on shared
	 * objects.
	 */
	private AbstractAuthCustomUIServer mAuthCustomUIServer;
	private AbstractAuthCustomLogicServer mAuthCustomLogicServer;
	private AbstractAuthLogicClient mAuthLogicClient;
	private AuthExClient mAuthExClient;
	private AuthExListener mAuthExListener;
	private AbstractStateManager mStateManager;
	private AbstractAccountingServer mAccountingServer;

	/**
	 * Moves from DISCONNECT to CONNECT only on CATS_CONNECTED. Disconnect intents move it to
	 * PREPARE_DISCONNECT and then to DISCONNECT.
	 */
	public enum ConnectionStatus {
		CONNECT, PREPARE_DISCONNECT, DISCONNECT
	}

	/**
	 * Unregistered from the given context and cleared by shutdown when non-null.
	 */
	private AbstractDynamicBroadcastReceiver mSystemReceiver = null;

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the manager. Retry runnables are posted to it and removed from it.
	 */
	private Handler mMainThreadHandler = new Handler();

	/**
	 * True while a caller still waits for receiveInitializeResult. notifyInitializeResult clears
	 * it, so each request gets at most one notification.
	 */
	private boolean mIsInitializeRequested = false;

	/**
	 * Set once registration has been launched. Later initialize calls then skip a new registration
	 * until resetInitializedStatus clears it.
	 */
	private boolean mIsInitializeStarted = false;

	/**
	 * Set only after the listener connects, which completes initialization.
	 */
	private boolean mIsInitializeFinished = false;

	/**
	 * Kept so that reconnect can run initialize again with the same data when the API key is
	 * rejected.
	 */
	private AuthCustomData mAuthCustomData;

	/**
	 * Identity token of the newest registration. A result from any other task instance is ignored,
	 * and clearRetryTask nulls it so that an in-flight result is also ignored.
	 */
	private RegistAuthCustomTask mCurrentRegistAuthCustomTask = null;

	/**
	 * Starts disconnected, so registration and connect wait for CATS_CONNECTED.
	 */
	private ConnectionStatus mConnectionStatus = ConnectionStatus.DISCONNECT;

	/**
	 * Pending steps. They are kept here while disconnected, replayed on CATS_CONNECTED, and also
	 * posted with a delay after a failure. connectionShutdown removes the posted copies but keeps
	 * these references.
	 */
	private Runnable registRetryTask = null;
	private Runnable connectRetryTask = null;

	/**
	 * True between a successful registration and clearApiKey. It is half of isConnectable.
	 */
	private boolean apiKeyReady = false;

	/**
	 * Limits re-registration after an invalid-key reconnect failure to once, until a reconnect
	 * succeeds.
	 */
	boolean mIsRegisterRequested = false;

	/**
	 * Set right after a login task is started and cleared in receiveCCSLoginResult. While it is
	 * set, new login requests are refused with NG.
	 */
	private boolean mIsNowLoginRequesting = false;

	private List<ConnectionStatusChangeListener> listeners = new ArrayList<ConnectionStatusChangeListener>();

	/**
	 * Connectable value last sent to listeners, so that only changes are sent.
	 */
	private boolean mNotifiedConnectable = false;

	final Context mContext;

	/**
	 * The application context is stored so that the long-lived manager keeps no shorter-lived
	 * context. A default AuthExClient is created and shared with the cache at once, so a client
	 * exists even if setAuthExClient is never called.
	 */
	public CCSAuthManager(Context context) {
		mContext = context.getApplicationContext();

		CachedLogicCustomizeStatus.getInstance().initialize(mContext);

		mAuthExClient = new AuthExClient();
		CachedLogicCustomizeStatus.getInstance().setAuthExClient(mAuthExClient);
	}

	/**
	 * Each setter returns this so the calls can be chained. The state manager must be set before
	 * any broadcast arrives, because onReceive logs its state without a null check.
	 */
	public CCSAuthManager setStateManager(AbstractStateManager state) {
		mStateManager = state;

		CachedLogicCustomizeStatus.getInstance().setStateManager(mStateManager);

		return this;
	}

	public CCSAuthManager setAuthCustomUIServer(AbstractAuthCustomUIServer authCustomUIServer) {
		mAuthCustomUIServer = authCustomUIServer;

		CachedLogicCustomizeStatus.getInstance().setAuthCustomUIServer(mAuthCustomUIServer);

		return this;
	}

	public CCSAuthManager setAuthCustomLogicServer(AbstractAuthCustomLogicServer authCustomLogicServer) {
		mAuthCustomLogicServer = authCustomLogicServer;

		CachedLogicCustomizeStatus.getInstance().setAuthCustomLogicServer(mAuthCustomLogicServer);

		return this;
	}

	/**
	 * Replaces the client created in the constructor, both here and in the cache.
	 */
	public CCSAuthManager setAuthExClient(AuthExClient authExClient) {
		mAuthExClient = authExClient;

		CachedLogicCustomizeStatus.getInstance().setAuthExClient(mAuthExClient);

		return this;
	}

	/**
	 * No default listener exists. It must be set before initialization finishes registering, and
	 * before clearApiKey or shutdown runs, because those paths call it without a null check.
	 */
	public CCSAuthManager setAuthExListener(AuthExListener authExListener) {
		mAuthExListener = authExListener;

		CachedLogicCustomizeStatus.getInstance().setAuthExListener(mAuthExListener);

		return this;
	}

	public CCSAuthManager setAccountingServer(AbstractAccountingServer accountingServer) {
		mAccountingServer = accountingServer;

		CachedLogicCustomizeStatus.getInstance().setAccountingServer(mAccountingServer);

		return this;
	}

	/**
	 * Lists the six actions that onReceive dispatches. Any other action that still arrives is only
	 * logged.
	 */
	@Override
	public IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CCS_AUTH_SERVICE_STATE);
		filter.addAction(ACTION_CCS_AUTH_DIALOG_REQUEST);
		filter.addAction(ACTION_CCS_USER_AUTH_REQUEST);
		filter.addAction(ACTION_CCS_JOB_TRACKING);
		filter.addAction(ACTION_CCS_PRE_JOB_TRACKING);
		filter.addAction(ACTION_CCS_BUZZER_REQUEST);

		return filter;
	}

	@Override
	public String getReceivePermission() {
		return INTERNAL_PERMISSON;
	}

	/**
	 * Routes each intent action to its handler on the receiving thread. None of the handlers
	 * blocks, because every remote call inside them goes to an AsyncTask.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String actionName = intent.getAction();
		Log.d(TAG,
				"onReceive : actionName[" + actionName + "], mAuthState["
						+ mStateManager.getAuthState() + "]");

		if (ACTION_CCS_AUTH_SERVICE_STATE.equals(actionName)) {
			receiveCCSAuthServiceState(intent);
		} else if (ACTION_CCS_AUTH_DIALOG_REQUEST.equals(actionName)) {
			receiveCCSAuthDialogRequest(intent);
		} else if (ACTION_CCS_USER_AUTH_REQUEST.equals(actionName)) {
			receiveCCSUserAuthRequest(intent);
		} else if (ACTION_CCS_JOB_TRACKING.equals(actionName)) {
			receiveCCSJobTracking(intent);
		} else if (ACTION_CCS_PRE_JOB_TRACKING.equals(actionName)) {
			receiveCcsPreJobTracking(intent);
		} else if (ACTION_CCS_BUZZER_REQUEST.equals(actionName)) {
			receiveCCSBuzzerRequest(intent);
		} else {
			Log.w(TAG, "onRcv[" + actionName + "]");
		}
	}

	// //////////////////// //
	// 初期化処理 //
	// //////////////////// //
	@Override
	public void initialize(final AbstractAuthLogicClient authLogicClient,
			final AuthCustomData authCustomData, Context context) {
		// The first call stores the client and data and starts registration. A call after
		// completion re-sends the result, and a call while initialization is running only waits
		// for the running chain.
		Log.d(TAG, "initialize");

		// Set before the branch so that each kind of call leaves one pending notification for
		// notifyInitializeResult.
		mIsInitializeRequested = true;

		// While initialization is not finished, the running chain later notifies the client
		// captured by the first call, not the one passed now.
		if (mIsInitializeStarted) {
			if (mIsInitializeFinished) {
				Log.d(TAG, "already initialize finished.");
				// Posted rather than called, so the client receives the result after initialize
				// has returned, as it would when the chain completes.
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyInitializeResult(authLogicClient,
								mAccountingServer);
					}
				});
			} else {
				Log.d(TAG, "already initialize requested");
			}
		} else {
			mAuthLogicClient = authLogicClient;
			mAuthCustomData = authCustomData;
			mIsInitializeStarted = true;

			List<String> typeList = getAuthCustomKindList(authCustomData);
			// With an empty list nothing is registered, yet the started flag stays true. Later
			// calls therefore only log until resetInitializedStatus runs.
			if (typeList.isEmpty()) {
				Log.e(TAG, "initialize : typeList is Empty");
			} else {
				// A new task becomes the current token, so any older task still running has its
				// result dropped.
				mCurrentRegistAuthCustomTask = new RegistAuthCustomTask();
				mCurrentRegistAuthCustomTask.registAuthCustom(authLogicClient,
						mAccountingServer, typeList, mMainThreadHandler);
			}
		}
	}

	/**
	 * Converts the kinds to registration names in list order. For example [LOGIN_UI, LOGIN_LOGIC]
	 * gives ["login_ui", "login_logic"], while an unmapped kind is logged and skipped.
	 */
	private List<String> getAuthCustomKindList(AuthCustomData authCustomData) {
		List<String> typeList = new ArrayList<String>();
		for (AuthCustomKind authCustomKind : authCustomData.getKindList()) {
			String type = mConvAuth2CCSRegisterType.get(authCustomKind);
			if (type == null) {
				Log.e(TAG, "initialize : unknown authCustomKind["
						+ authCustomKind + "]");
			} else {
				Log.d(TAG, "type:" + type);
				typeList.add(type);
			}
		}
		return typeList;
	}

	/**
	 * Clears only the flags. Pending retries and tasks keep running unless clearRetryTask and
	 * connectionShutdown are also called.
	 */
	@Override
	public void resetInitializedStatus() {
		mIsInitializeStarted = false;
		mIsInitializeRequested = false;
		mIsInitializeFinished = false;
	}

	/**
	 * Each instance serves as its own identity. onPostExecute compares it with
	 * mCurrentRegistAuthCustomTask to tell whether its result is still wanted.
	 */
	private class RegistAuthCustomTask {
		private void registAuthCustom(
				final AbstractAuthLogicClient authLogicClient,
				final AbstractAccountingServer accoutingServer,
				final List<String> typeList, final Handler handler) {
			Log.d(TAG, "registAuthCustom"
					+ " mIsInitializeStarted[" + mIsInitializeStarted + "]"
					+ " connectionStatus[" + mConnectionStatus + "]");

			// While not connected, the step is only stored and not posted. The CATS_CONNECTED
			// handler posts it. Nothing is stored if initialization was reset in between.
			if (mConnectionStatus != ConnectionStatus.CONNECT) {
				if (mIsInitializeStarted) {
					// Retried once the connection is established
					registRetryTask = new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "run registAuthCustom");
							registAuthCustom(authLogicClient, accoutingServer,
									typeList, handler);
						}
					};
				}
			} else {
				// The register call runs off the main thread. Any exception is logged and turned
				// into a null response, which the post-execute step treats as a failure to retry.
				new AsyncTask<Void, Void, Response<RegisterResponceBody>>() {
					@Override
					protected Response<RegisterResponceBody> doInBackground(
							Void... arg0) {

						Response<RegisterResponceBody> responce = null;
						try {
							responce = mAuthExClient.register(typeList);
						} catch (InvalidResponseException e) {
							e.printResponseInfo("regist");
						} catch (IOException e) {
							Log.w(TAG, "registAuthCustom IOException");
						}

						return responce;
					}

					@Override
					protected void onPostExecute(
							Response<RegisterResponceBody> responce) {
						super.onPostExecute(responce);

						Log.i(TAG, "RegistAuthCustomTask is currentTask["
								+ (mCurrentRegistAuthCustomTask == RegistAuthCustomTask.this)
								+ "]");

						// A task that is no longer current neither proceeds nor retries, so a
						// superseded registration simply ends.
						if (mCurrentRegistAuthCustomTask == RegistAuthCustomTask.this) {
							if (responce != null) {
								// The pending retry is dropped before continuing, so a later
								// CATS_CONNECTED cannot register a second time.
								registRetryTask = null;
								registAuthCustomResult(authLogicClient,
										accoutingServer, responce, handler);
								mCurrentRegistAuthCustomTask = null;
							} else {
								// The retry is stored as well as posted. connectionShutdown can
								// then remove it, and on reconnection CATS_CONNECTED can replay
								// it, which checks the connection again.
								Log.w(TAG, "post task");
								registRetryTask = new Runnable() {
									@Override
									public void run() {
										Log.w(TAG, "run registAuthCustom");
										registAuthCustom(authLogicClient,
												accoutingServer, typeList,
												handler);
									}
								};
								handler.postDelayed(registRetryTask,
										RETRY_INTERVAL_APP_REGISTER);
							}
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * The key must reach both the client and the listener before connect is attempted. Setting
	 * apiKeyReady may flip isConnectable to true and notify listeners before the listener has
	 * connected.
	 */
	private void registAuthCustomResult(
			AbstractAuthLogicClient authLogicClient,
			AbstractAccountingServer accountingServer,
			Response<RegisterResponceBody> responce, Handler handler) {
		String apiKey = responce.getBody().getApiKey();

		Log.i(TAG, "registAuthCustomResult : apiKey[****]");

		mAuthExClient.setApiKey(apiKey);

		mAuthExListener.setApiKey(apiKey);

		apiKeyReady = true;
		onConnectionStatusChanged();

		connectAuthServiceStateEvent(authLogicClient, accountingServer, handler);

	}

	/**
	 * Follows the same pattern as registration: it stores the step while disconnected, connects in
	 * the background when connected, and retries every second on failure.
	 */
	private void connectAuthServiceStateEvent(
			final AbstractAuthLogicClient authLogicClient,
			final AbstractAccountingServer accoutingServer,
			final Handler handler) {
		Log.d(TAG, "connectAuthServiceStateEvent mIsInitializeStarted["
				+ mIsInitializeStarted + "] connectionStatus["
				+ mConnectionStatus + "]");
		if (mConnectionStatus != ConnectionStatus.CONNECT) {
			if (mIsInitializeStarted) {
				connectRetryTask = new Runnable() {
					@Override
					public void run() {
						connectAuthServiceStateEvent(authLogicClient,
								accoutingServer, handler);
					}
				};
			}
		} else {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					boolean result = mAuthExListener.connect();
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Only a successful connect marks initialization finished. Until then,
					// repeated initialize calls keep waiting.
					if (result) {
						mIsInitializeFinished = true;
						connectRetryTask = null;
						notifyInitializeResult(authLogicClient, accoutingServer);
					} else {
						connectRetryTask = new Runnable() {
							@Override
							public void run() {
								connectAuthServiceStateEvent(authLogicClient,
										accoutingServer, handler);
							}
						};
						handler.postDelayed(connectRetryTask,
								RETRY_INTERVAL_AUHT_SERVICE_STATE_EVENT);

					}
				}
			}.execute();
		}
	}

	/**
	 * Notifies once per pending request. For example, two initialize calls before the connect
	 * completes still produce one receiveInitializeResult. The accounting server is told only when
	 * a client was given.
	 */
	private void notifyInitializeResult(
			AbstractAuthLogicClient authLogicClient,
			AbstractAccountingServer accountingServer) {
		Log.i(TAG, "notifyInitializeResult");
		if (mIsInitializeRequested) {
			mIsInitializeRequested = false;
			if (authLogicClient != null) {
				authLogicClient.receiveInitializeResult();
				if (accountingServer != null) {
					accountingServer.notifyInitializeFinished();
				}
			} else {
				Log.d(TAG, "authLogicClient is null");
			}
		}
	}

	// //////////////////////////// //
	// 認証状態を通知処理 //
	// //////////////////////////// //
	private void receiveCCSAuthServiceState(Intent intent) {

		// A missing string extra reads as null and a missing boolean as false. The maps below then
		// turn null into a null enum.
		String stateRaw = intent
				.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_STATE);
		String lockstate = intent
				.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_LOCKSTATE);

		String data = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_DATA);
		String userID = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USERID);
		String userName = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USERNAME);
		String error = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_ERROR);
		String restrictedFuncCopyRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_COPIER);
		String restrictedFuncBrowserRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_BROWSER);
		String restrictedFuncPrinterRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_PRINTER);
		String restrictedFuncScannerRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_SCANNER);
		String restrictedFuncFaxRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_FAX);
		String restrictedFuncDocumentServerRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_FUNC_DOCUMENT_SERVER);
		boolean userRoleMachineAdmin = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_MACHINE_ADMIN, false);
		boolean userRoleUserAdmin = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_USER_ADMIN, false);
		boolean userRoleDocumentAdmin = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_DOCUMENT_ADMIN, false);
		boolean userRoleNetworkAdmin = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_NETWORK_ADMIN, false);
		boolean userRoleSupervisor = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_SUPERVISOR, false);
		boolean userRoleUser = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_USER_ROLE_USER, false);
		String supplicantDeviceRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_SUPPLICANT_DEVICE);
		String supplicantTermTypeRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_SUPPLICANT_TERM);
		String supplicantRequestApplicationRaw = intent.getStringExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_SUPPLICANT_REQUEST_APPLICATION);
		boolean isAuthRequest = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_IS_AUTH_REQURST, false);

		Log.i(TAG, "receiveCCSAuthServiceState"
				+ " : stateRaw[" + stateRaw + "]"
				+ ", lockstate[" + lockstate + "]"
				+ ", uesrID[" + userID + "]"
				+ ", error[" + error + "]"
				+ ",rCRaw[" + restrictedFuncCopyRaw + "]"
				+ ",rDSRaw[" + restrictedFuncDocumentServerRaw + "]"
				+ ",rFRaw[" + restrictedFuncFaxRaw + "]"
				+ ",rPRaw[" + restrictedFuncPrinterRaw + "]"
				+ ",rSRaw[" + restrictedFuncScannerRaw + "]"
				+ ",rBRaw[" + restrictedFuncBrowserRaw + "]"
				+ ",roMA[" + userRoleMachineAdmin + "]"
				+ ",roUA[" + userRoleUserAdmin + "]"
				+ ",roDA[" + userRoleDocumentAdmin + "]"
				+ ",roNA[" + userRoleNetworkAdmin + "]"
				+ ",roS[" + userRoleSupervisor + "]"
				+ ",roU[" + userRoleUser + "]"
				+ ",sTRaw[" + supplicantTermTypeRaw + "]"
				+ ", sDRaw[" + supplicantDeviceRaw + "]"
				+ "sRA[" + supplicantRequestApplicationRaw + "] iEAR[" + isAuthRequest + "]");

		// Each raw string is looked up in its own map. A string missing from a map gives null.
		// Only the state value decides whether the event is used.
		EventNotifyState.AuthState state                                               = mConvCCSServiceStateState                               .get(stateRaw);
		EventNotifyState.RestrictedFuncCopy restrictedFuncCopy                         = mConvCCSServiceStateRestrictedFuncCopy                  .get(restrictedFuncCopyRaw);
		EventNotifyState.RestrictedFuncDocumentServer restrictedFuncDocumentServer     = mConvCCSServiceStateRestrictedFuncDocumentServer        .get(restrictedFuncDocumentServerRaw);
		EventNotifyState.RestrictedFuncFax restrictedFuncFax                           = mConvCCSServiceStateRestrictedFuncFax                   .get(restrictedFuncFaxRaw);
		EventNotifyState.RestrictedFuncScanner restrictedFuncScanner                   = mConvCCSServiceStateRestrictedFuncScanner               .get(restrictedFuncScannerRaw);
		EventNotifyState.RestrictedFuncPrinter restrictedFuncPrinter                   = mConvCCSServiceStateRestrictedFuncPrinter               .get(restrictedFuncPrinterRaw);
		EventNotifyState.RestrictedFuncBrowser restrictedFuncBrowser                   = mConvCCSServiceStateRestrictedFuncBrowser               .get(restrictedFuncBrowserRaw);
		EventNotifyState.SupplicantDevice supplicantDevice                             = mConvCCSServiceStateSupplicantDevice                    .get(supplicantDeviceRaw);
		EventNotifyState.SupplicantTermType supplicantTermType                         = mConvCCSServiceStateSupplicantTerm                      .get(supplicantTermTypeRaw);
		EventNotifyState.SupplicantRequestApplication supplicantRequestApplication     = mConvCCSServiceStateSupplicantApplication               .get(supplicantRequestApplicationRaw);
		HashMap<String, String> restrictedExtApplicationMap                            = null;
		// A non-HashMap value throws ClassCastException, which is caught and leaves the map null.
		// An absent extra gives null without an exception.
		try {
			restrictedExtApplicationMap = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_RESTRICTED_EXT_APPLICATION);

		} catch(ClassCastException e) {
			Log.w(TAG, "receiveCCSAuthServiceState " + e.getClass().getSimpleName());
		}

		Log.i(TAG, "rEA[" + restrictedExtApplicationMap + "]");
		// The cache check comes first. A broadcast not flagged as an auth request is dropped while
		// the cache reports a cached login, even if its state is valid.
		if (isCcsEventAndCachedLoginOperating(isAuthRequest)) {
            Log.w(TAG,"receiveServiceState : Event Ignore (cached login operating)");
		}else if (state == null) {
			Log.w(TAG, "receiveServiceState : Event Ignore (receive state["
					+ stateRaw + "])");
		} else {
			receiveCCSAuthServiceStateState(state, stateRaw, data, userID,
					userName, error, restrictedFuncCopy,
					restrictedFuncDocumentServer, restrictedFuncFax,
					restrictedFuncPrinter, restrictedFuncScanner,
					restrictedFuncBrowser, userRoleMachineAdmin,
					userRoleUserAdmin, userRoleDocumentAdmin,
					userRoleNetworkAdmin, userRoleSupervisor, userRoleUser,
					supplicantTermType, supplicantDevice,
					supplicantRequestApplication, restrictedExtApplicationMap);
			// The lock state is handled only for accepted state events, and only after the state
			// has been passed on.
			if (lockstate != null) {
				receiveCCSAuthServiceStateLockstate(lockstate);
			}
		}
	}

	/**
	 * True when the event is not marked as an auth request and the cache holds a cached login.
	 */
	private boolean isCcsEventAndCachedLoginOperating(boolean isAuthRequest) {
		return !isAuthRequest && CachedLogicCustomizeStatus.getInstance().hasCachedLoggedIn();
	}

	/**
	 * Packs everything into one EventNotifyState for the state manager. The raw state string goes
	 * in as the trigger, so a consumer can still tell "user_logout" from "login_failed", although
	 * both map to LOGOUT.
	 */
	private void receiveCCSAuthServiceStateState(EventNotifyState.AuthState state,
			String trigger, String data, String userID,
			String userName, String error,  EventNotifyState.RestrictedFuncCopy restrictedFuncCopy,
			EventNotifyState.RestrictedFuncDocumentServer restrictedFuncDocumentServer,
			EventNotifyState.RestrictedFuncFax restrictedFuncFax,  EventNotifyState.RestrictedFuncPrinter restrictedFuncPrinter,
			EventNotifyState.RestrictedFuncScanner restrictedFuncScanner,
			EventNotifyState.RestrictedFuncBrowser restrictedFuncBrowser,
			boolean userRoleMachineAdmin, boolean userRoleUserAdmin,
			boolean userRoleDocumentAdmin, boolean userRoleNetworkAdmin,
			boolean userRoleSupervisor, boolean userRoleUser,
			EventNotifyState.SupplicantTermType supplicantTermType,
			EventNotifyState.SupplicantDevice supplicantDevice,
			EventNotifyState.SupplicantRequestApplication supplicantRequestApplication,
			HashMap<String, String> restrictedExtApplication) {

		EventNotifyState notifyState = new EventNotifyState()
		.setState(state)
		.setTrigger(trigger)
		.setData(data)
		.setError(error)
		.setUserID(userID)
		.setUserName(userName)
		.setRestrictedFuncCopy(restrictedFuncCopy)
		.setRestrictedFuncDocumentServer(restrictedFuncDocumentServer)
		.setRestrictedFuncFax(restrictedFuncFax)
		.setRestrictedFuncPrinter(restrictedFuncPrinter)
		.setRestrictedFuncScanner(restrictedFuncScanner)
		.setRestrictedFuncBrowser(restrictedFuncBrowser)
		.setUserRoleMachineAdmin(userRoleMachineAdmin)
		.setUserRoleUserAdmin(userRoleUserAdmin)
		.setUserRoleDocumentAdmin(userRoleDocumentAdmin)
		.setUserRoleNetworkAdmin(userRoleNetworkAdmin)
		.setUserRoleSupervisor(userRoleSupervisor)
		.setUserRoleUser(userRoleUser)
		.setSupplicantDevice(supplicantDevice)
		.setSupplicantTermType(supplicantTermType)
		.setSupplicantRequestApplication(supplicantRequestApplication)
		.setRestrictedExtApplication(restrictedExtApplication);

		mStateManager.setNextAuthState(notifyState);

	}

	private void receiveCCSAuthServiceStateLockstate(String lockstate){

		// Only "lock" triggers a call. It reports "locked" to the service in the background, and a
		// failure is logged without further action.
		if("lock".equals(lockstate)){

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						mAuthExClient.systemRestrictionState("locked");
						Log.d(TAG, "systemRestrictState end");
					} catch (IOException e) {
						Log.w(TAG, "receiveCCSAuthServiceStateLockstate " + e.getClass().getSimpleName());
					}catch (InvalidResponseException e) {
						Log.w(TAG, "receiveCCSAuthServiceStateLockstate " + e.getClass().getSimpleName());
					}
					return null;
				}
			}.execute();
		}
	}

	// ////////////// //
	// ログイン操作 //
	// ////////////// //
	@Override
	public void requestLogin(
			final AbstractAuthLogicClient authLogicClient,
			final EventLoginRequest loginRequest) {
		// Refuses a second login while one is running. Otherwise it checks on this thread whether
		// the cache can serve this user, then starts the login task.
		Log.i(TAG, "requestLogin" + " : mAuthState[" + mStateManager.getAuthState() + "], "
				+ loginRequest + " loginProcessing[" + mIsNowLoginRequesting + "]");

		// 連続してログイン要求がなされた場合はNG応答をしてエラー音を鳴らす
		if (mIsNowLoginRequesting) {
			SoundGenerator.soundInvalidity();
			// A null client gets no NG result. The running request keeps the flag set.
			if (authLogicClient != null) {
				EventLoginResult eventLoginResult = new EventLoginResult();
				eventLoginResult.setResult(EventLoginResult.Result.NG);
				authLogicClient.receiveLoginResult(eventLoginResult);
			}
		}
		else {
			boolean isAvailableCachedLogin = CachedLogicCustomizeStatus.getInstance().isAvailableCachedLogin(loginRequest.getUserId(), authLogicClient);
			requestLoginInCanLoginState(authLogicClient, loginRequest, isAvailableCachedLogin);
		}
	}

	/**
	 * executeOnExecutor with THREAD_POOL_EXECUTOR runs the login in parallel, instead of queueing
	 * it behind other AsyncTasks that share the default serial executor.
	 */
	private void requestLoginInCanLoginState(
			final AbstractAuthLogicClient authLogicClient,
			final EventLoginRequest loginRequest,
			final boolean isAvailableCachedLogin) {
		new AsyncTask<Void, Void, EventLoginResult>() {
			@Override
			protected EventLoginResult doInBackground(Void... arg0) {
				Log.d(TAG, "requestLogin to CCS"
						+ " : loginRequest[" + loginRequest + "]"
						+ " + iACL["
						+ isAvailableCachedLogin + "]");

				Response<UserSessionResponceBody> responce = null;
				EventLoginResult loginResult = new EventLoginResult();
				try {
					// When the cache accepts the login, the task returns null.
					// receiveCCSLoginResult then only clears the busy flag, because the cache
					// answers the client itself.
					if(isAvailableCachedLogin){
						boolean isCachedLogin = CachedLogicCustomizeStatus.getInstance().requestLogin(
								loginRequest.getUserId(),loginRequest.getPassword(),
								loginRequest.getExtensionInfo(),loginRequest.getAuthDevice(),
								authLogicClient);

						// A null result means the cached login answers the client itself
						if(isCachedLogin){
							return null;
						}
					}
					// The remote call is reached when the cache is not usable or declines. A
					// non-null response counts as OK.
					responce = mAuthExClient.requestLogin(loginRequest.getUserId(),
							loginRequest.getPassword(), loginRequest.getExtensionInfo(),
							loginRequest.getAuthDevice());
				} catch (IOException e) {
					Log.w(TAG, "loginRequest "
							+ e.getClass().getSimpleName());
					SoundGenerator.soundInvalidity();
				} catch (InvalidResponseException e) {
					e.printResponseInfo("userSession:Login");
					// The listed status, id and message combinations are expected refusals that
					// stay silent, and any other error plays the invalidity sound. For example,
					// 503 with "error.system_busy" and "lockout_account" is silent, but 503
					// "error.system_busy" with another message is not. Any 500 "error.time_out" is
					// silent whatever its message.
					if (!((e.getStatusCode() == 400
							&& "error.invalid_param_value".equals(e.getErrorMessageId())
							&& "bad_user".equals(e.getErrorMessage()))
							|| (e.getStatusCode() == 400
							&& "error.cannot_accept_now".equals(e.getErrorMessageId())
							&& "cancelled".equals(e.getErrorMessage()))
							|| (e.getStatusCode() == 400
							&& "error.invalid_billing_code".equals(e.getErrorMessageId())
							&& "invalid_billing_code".equals(e.getErrorMessage()))
							|| (e.getStatusCode() == 500
							&& "error.time_out".equals(e.getErrorMessageId()))
							|| (e.getStatusCode() == 500
							&& "error.account_max".equals(e.getErrorMessageId()))
							|| (e.getStatusCode() == 500
							&& "error.account_exist".equals(e.getErrorMessageId()))
							|| (e.getStatusCode() == 503
							&& "error.system_busy".equals(e.getErrorMessageId())
							&& "user_login_busy".equals(e.getErrorMessage()))
							|| (e.getStatusCode() == 503
							&& "error.system_busy".equals(e.getErrorMessageId())
							&& "lockout_account".equals(e.getErrorMessage()))
							|| (e.getStatusCode() == 503
							&& "error.system_busy".equals(e.getErrorMessageId())
							&& "unavailable".equals(e.getErrorMessage())))){
						SoundGenerator.soundInvalidity();
					}
				}
				// Every exception leaves the response null, so a failed call reports NG.
				loginResult.setResult(responce != null ? EventLoginResult.Result.OK
						: EventLoginResult.Result.NG);
				Log.i(TAG, "requestLoginResult from CCS : loginResult["
						+ loginResult + "]]");

				return loginResult;
			}

			@Override
			protected void onPostExecute(EventLoginResult loginResult) {
				receiveCCSLoginResult(authLogicClient, loginResult);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// 実施した直後に有効にすることによって、このプロセス内での連続操作を抑える。
		mIsNowLoginRequesting = true;
	}

	private void receiveCCSLoginResult(
			AbstractAuthLogicClient authLogicClient,
			EventLoginResult loginResult) {
		// The flag is cleared before the null checks, so a null client or a cached login still
		// allows the next request.
		mIsNowLoginRequesting = false;
		if (authLogicClient == null) {
			Log.i(TAG, "receiveCCSLoginResult : Not need responce");
		}else if (loginResult == null) {
			Log.i(TAG,"receiveCCSLoginResult : Not need responce(cached)");
		} else {
			authLogicClient.receiveLoginResult(loginResult);
		}
	}

	// ////////////// //
	// ログアウト操作 //
	// ////////////// //
	@Override
	public void requestLogout(
			final AbstractAuthLogicClient authLogicClient) {
		// Unlike login, logout has no guard against duplicate requests. Each call starts a new
		// task.
		Log.i(TAG, "requestLogout" + " : mAuthState[" + mStateManager.getAuthState() + "]");

		requestLogoutInCanLogoutState(authLogicClient);
	}

	private void requestLogoutInCanLogoutState(
			final AbstractAuthLogicClient authLogicClient) {
		new AsyncTask<Void, Void, EventLogoutResult>() {
			@Override
			protected EventLogoutResult doInBackground(Void... arg0) {
				Log.d(TAG, "requestLogout to CCS");

				EventLogoutResult logoutResult = new EventLogoutResult();

				Response<UserSessionResponceBody> responce = null;

				try {
					// When the cache performs the logout, OK is returned without contacting the
					// service.
					boolean isLogoutRequest = CachedLogicCustomizeStatus
							.getInstance().requestLogout();

					if (isLogoutRequest) {
						Log.i("AuthExClient", "requestLogout(Cache)");
						logoutResult = logoutResult
								.setResult(EventLogoutResult.Result.OK);
						return logoutResult;
					}

					responce = mAuthExClient.requestLogout();
				} catch (IOException e) {
					Log.w(TAG, "requestLogout " + e.getClass().getSimpleName());
					SoundGenerator.soundInvalidity();
				} catch (InvalidResponseException e) {
					e.printResponseInfo("userSession:Logout");
					// Only the 500 "error.other_internal_error" / "logout_failed" case stays
					// silent. In every error case the null response later yields NG.
					if (!(e.getStatusCode() == 500
							&& "error.other_internal_error".equals(e.getErrorMessageId())
							&& "logout_failed".equals(e.getErrorMessage()))){
						SoundGenerator.soundInvalidity();
					}
				} catch (LoginException e) {
					// A LoginException, which the cache call declares, ends the task with NG
					// before the generic result line.
					logoutResult.setResult(EventLogoutResult.Result.NG);
					SoundGenerator.soundInvalidity();
					return logoutResult;
				}
				// Reached after success, an IOException or an InvalidResponseException. Only
				// success leaves a non-null response.
				logoutResult.setResult(responce != null ? EventLogoutResult.Result.OK
						: EventLogoutResult.Result.NG);

				Log.i(TAG, "requestLogoutResult from CCS : logoutResult["
						+ logoutResult + "]");

				return logoutResult;
			}

			@Override
			protected void onPostExecute(EventLogoutResult logoutResult) {
				receiveCCSLogoutResult(authLogicClient, logoutResult);
			}

		}.execute();
	}

	private void receiveCCSLogoutResult(
			AbstractAuthLogicClient authLogicClient,
			EventLogoutResult logoutResult) {
		// A null client means the caller needs no answer.
		if (authLogicClient == null) {
			Log.i(TAG, "receiveCCSLogoutResult : Not need responce");
		} else {
			authLogicClient.receiveLogoutResult(logoutResult);
		}
	}

	// //////////////////// //
	// ログインキャンセル //
	// //////////////////// //
	@Override
	public void requestLoginCancel(
			final AbstractAuthLogicClient authLogicClient) {
		// The cache gets the first chance to cancel. Only if it declines does a remote cancel task
		// run.
		Log.i(TAG, "requestLoginCancel" + " : mAuthState[" + mStateManager.getAuthState() + "]");

		requestLoginCancelInCanLoginCancelState(authLogicClient);
	}

	private void requestLoginCancelInCanLoginCancelState(
			final AbstractAuthLogicClient authLogicClient) {
		// When the cache handles the cancel, this method neither starts a task nor calls
		// receiveLoginCancelResult.
		if(!CachedLogicCustomizeStatus.getInstance().requestCancel(authLogicClient)){
			new AsyncTask<Void, Void, EventLoginCancelResult>() {
				@Override
				protected EventLoginCancelResult doInBackground(Void... arg0) {
					Log.i(TAG, "requestLoginCancel to CCS");
					EventLoginCancelResult eventLoginCancelResult = new EventLoginCancelResult();
					try{
						mAuthExClient.requestLoginCancel();
						// Any call that returns without an exception counts as a successful
						// cancel.
						eventLoginCancelResult.setResult(true);
					}catch (IOException e) {
						// Only an IOException sets the "other" fail reason. A rejection from the
						// service reports false with no reason.
						eventLoginCancelResult.setResult(false);
						eventLoginCancelResult.setFailReason("other");
						SoundGenerator.soundInvalidity();
					}catch (InvalidResponseException e) {
						e.printResponseInfo("userSession:LoginCancel");
						// Uses the same silent case as logout: a 500 "error.other_internal_error"
						// / "logout_failed" rejection plays no sound.
						if(!(e.getStatusCode() == 500
								&& "error.other_internal_error".equals(e.getErrorMessageId())
								&& "logout_failed".equals(e.getErrorMessage()))){
							SoundGenerator.soundInvalidity();

						}	eventLoginCancelResult.setResult(false);
					}
					Log.i(TAG, "requestLoginCancelResult from CCS : result["
							+ eventLoginCancelResult.getResult() + "] failReason["
							+ eventLoginCancelResult.getFailReason() + "]");
					return eventLoginCancelResult;
				}
				@Override
				protected void onPostExecute(EventLoginCancelResult result) {
					receiveLoginCancelResult(authLogicClient, result);
				}
			}.execute();
		}
	}

	private void receiveLoginCancelResult(
			AbstractAuthLogicClient authLogicClient,
			EventLoginCancelResult result) {
		// The result reaches the client only when both the client and the result are non-null.
		if (authLogicClient == null) {
			Log.i(TAG, "receiveCCSLoginCancelResult : Not need responce");
		} else if (result == null) {
			Log.i(TAG, "receiveCCSLoginCancelResult : Not need responce(cached cancel)");
		} else {
			authLogicClient.receiveLoginCancelResult(result);
		}
	}

    /**
     * When the display extra is absent it defaults to true. An unknown dialog type reaches the UI
     * server as a null DialogType. Passing this as the caller lets the UI server answer through
     * receiveReturnAuthInputDataFromCustomDialog.
     */
    private void receiveCCSAuthDialogRequest(
            Intent intent) {
        String requestID = intent
                .getStringExtra(EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_REQUEST_ID);
        boolean display = intent.getBooleanExtra(
                EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_DISPLAY, true);
        String dialogTypeRaw = intent
                .getStringExtra(EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_DIALOG_TYPE);
        String extensionMessage = intent
                .getStringExtra(EXTRA_KEY_CCS_AUTH_DIALOG_REQUEST_EXTENSION_MESSAGE);

        Log.d(TAG, "receiveCCSAuthDialogRequest" + " requestID[" + requestID
                + "], display[" + display + "], dialogTypeRaw[" + dialogTypeRaw + "], extensionMessage[" + extensionMessage + "]");

        EventDisplayCustomAuthDialog.DialogType dialogType = mConvCCSSdkAuthDialogRequestDialogType.get(dialogTypeRaw);

        EventDisplayCustomAuthDialog authCustomDialogDispRequest = new EventDisplayCustomAuthDialog()
        .setRequestID(requestID)
        .setDisplay(display)
        .setDialogType(dialogType)
        .setExtensionMessage(extensionMessage);

        mAuthCustomUIServer.requestDisplayCustomAuthDialog(this,  authCustomDialogDispRequest);
    }

	/**
	 * Sends the user's dialog input back to the service in the background. It converts the type
	 * and command enums to strings through the reverse maps, and reports success or failure to the
	 * UI server that delivered the input.
	 */
	@Override
	public void receiveReturnAuthInputDataFromCustomDialog(
			final AbstractAuthCustomUIServer authUiServer,
			final EventReturnAuthInputDataFromCustomDialog returnAuthInputDataFromCustomDialog) {
		Log.i(TAG, "receiveReturnAuthInputDataFromCustomDialog");
		new AsyncTask<Void, Void, EventCcsResponse>() {
			@Override
			protected EventCcsResponse doInBackground(Void... arg0) {
				Log.i(TAG, "requestLoginCancel to CCS");

				String requestID 		     = returnAuthInputDataFromCustomDialog.getRequestID();
				// A type or command missing from the maps is sent as null rather than rejected
				// here.
				String dialogType            = mConvDisplayCustomAuthDialogDialogType.get(returnAuthInputDataFromCustomDialog.getDialogType());
				String dialogCommand         = mExtraValueReturnAuthInputDataFromCustomDialogDialogCommand.get(returnAuthInputDataFromCustomDialog.getDialogCammand());
				String userId 			     = returnAuthInputDataFromCustomDialog.getInputUserID();
				String password 		     = returnAuthInputDataFromCustomDialog.getInputPassword();
				String pinNumber             = returnAuthInputDataFromCustomDialog.getInputPIN();
				String userCode              = "";
				String extensionInput        = returnAuthInputDataFromCustomDialog.getInputExtension();

				EventCcsResponse eventCcsResponse = new EventCcsResponse();

				try {
					// The call is treated as successful when it returns without an exception. An
					// IOException adds the "other" reason, and a rejection adds none.
					mAuthExClient.authDialogInputParameter(
							requestID, dialogType, dialogCommand,userId, password, pinNumber, userCode,extensionInput);
					eventCcsResponse.setResult(true);
				} catch (IOException e) {
					eventCcsResponse.setResult(false);
					eventCcsResponse.setFailReason("other");
				} catch (InvalidResponseException e) {
					e.printResponseInfo("authDialogInputParameter");
					eventCcsResponse.setResult(false);
				}

				Log.i(TAG, "receiveReturnAuthInputDataFromCustomDialog from CCS : result["
						+ eventCcsResponse.getResult() + "] failReason["
						+ eventCcsResponse.getFailReason() + "]");

				return eventCcsResponse;
			}

			@Override
			protected void onPostExecute(
					EventCcsResponse eventCcsResponse) {
				receiveReturnAuthInputDataFromCustomDialogResult(
						authUiServer, eventCcsResponse);
			}

		}.execute();
	}

	private void receiveReturnAuthInputDataFromCustomDialogResult(
			AbstractAuthCustomUIServer authCustomUIServer,
			EventCcsResponse eventCcsResponse) {
		// A null UI server drops the response.
		if (authCustomUIServer != null) {
			authCustomUIServer.notifyReturnAuthInputDataFromCustomDialog(eventCcsResponse);
		}
	}

	/**
	 * Turns an external auth request into an EventLoginRequest for the custom logic server. The
	 * server later answers through receiveExternalAuthResult.
	 */
	private void receiveCCSUserAuthRequest(
			Intent intent) {
		Log.i(TAG, "receiveCCSUserAuthRequest");

		if (mAuthCustomLogicServer == null) {
			Log.e(TAG, "Cant happen : mAuthCustomLogicServer is null");
		} else {
			String requestID = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_REQUEST_ID);
			String userID = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_USER_ID);
			String password = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_PASSWORD);
			String extensionInfo = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_EXTENSION_INFO);
			String supplicantAppID = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_APPID);
			String supplicantTermTypeRaw = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_TERM_TYPE);
			String supplicantDeviceRaw = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_DEVICE);
			String supplicantRequestApplicationRaw = intent.getStringExtra(EXTRA_KEY_CCS_USER_AUTH_REQUEST_SUPPLICANT_REQUEST_APPLICATION);
			// Reads the auth-request flag with the state broadcast's key, which has the same
			// "isAuthRequest" name.
			boolean isAuthRequest = intent.getBooleanExtra(EXTRA_KEY_CCS_AUTH_SERVICE_STATE_IS_AUTH_REQURST, false);

			Log.d(TAG, "rID[" + requestID + "]"
					+ ", uID[" + userID  + "]"
					+ ", sAID[" + supplicantAppID + "]"
					+ ", sTTRaw[" + supplicantTermTypeRaw + "]"
					+ ", sDRaw[" + supplicantDeviceRaw + "]"
					+ ", sRARaw[" + supplicantRequestApplicationRaw + "]");
			EventLoginRequest.SupplicantTermType supplicantTermType = mConvCCSAuthRequestSupplicantTermType.get(supplicantTermTypeRaw);
			EventLoginRequest.SupplicantDevice supplicantDevice = mConvCCSAuthRequestSupplicantDevice.get(supplicantDeviceRaw);
			EventLoginRequest.SupplicantRequestApplication supplicantRequestApplication = mConvCCSAuthRequestSupplicantRequestApplication.get(supplicantRequestApplicationRaw);

			// The cache may claim the request and have it dropped. Only otherwise is the request
			// built and forwarded.
			if(CachedLogicCustomizeStatus.getInstance().receiveCCSUserAuthRequest(isAuthRequest)){
                Log.w(TAG, "receiveCCSUserAuthRequest : Event Ignore (cancel login)");
			} else {
                EventLoginRequest loginRequest = new EventLoginRequest()
                .setID(requestID)
                .setUserID(userID)
                .setPassword(password)
                .setExtensionInfo(extensionInfo)
                .setSupplicantAppID(supplicantAppID)
                .setSupplicantTermType(supplicantTermType)
                .setSupplicantDevice(supplicantDevice)
                .setSupplicantRequestApplication(supplicantRequestApplication);

                // Passes this as the client, so the logic server's answer returns to
                // receiveExternalAuthResult.
                mAuthCustomLogicServer.requestExternalAuth(this, loginRequest);
			}
		}
	}

	/**
	 * Records the user's priority app id before anything else. The cache may then answer at once
	 * by filling eventCcsResponse. Otherwise the full result is sent to the service in the
	 * background. Either way the logic server is notified.
	 */
	@Override
	public void receiveExternalAuthResult(
			final AbstractAuthCustomLogicServer authLogicServer,
			final EventLoginResult loginResult) {
		Log.i(TAG, "receiveExternalAuthResult");

		final String userId = loginResult.getUserID();
		final String userCustomizePriorityAppId = loginResult.getUserCustomizePriorityAppId();

		mStateManager.setUserCustomizedPriorityAppId(userId, userCustomizePriorityAppId);

		EventCcsResponse eventCcsResponse = new EventCcsResponse();
		if (CachedLogicCustomizeStatus.getInstance().receiveExternalAuthResult(authLogicServer, loginResult, eventCcsResponse)) {
			Log.i(TAG, "ExternalAuthResult[CACHE] eventCcsResponse:" + eventCcsResponse.getResult());
			receiveExternalAuthResultResponse(authLogicServer, eventCcsResponse);
		} else {

			new AsyncTask<Void, Void, EventCcsResponse>() {
				@Override
				protected EventCcsResponse doInBackground(Void... arg0) {
					Log.i(TAG, "ExternalAuthResult to CCS");

					String requestID = loginResult.getRequestID();
					// Permission is granted only when the result equals Result.OK, so a null
					// result denies login.
					boolean loginPermittion = EventLoginResult.Result.OK.equals(loginResult.getResult());
					String error = loginResult.getError();
					String userID = loginResult.getUserID();
					String password = loginResult.getPassword();
					boolean passwordWrite = loginResult.getPasswordWrite();
					String userName = loginResult.getUserName();
					boolean userNameWrite = loginResult.getUserNameWrite();
					String displayName = loginResult.getDisplayName();
					boolean displayNameWrite = loginResult.getDisplayNameWrite();
					String serialID = loginResult.getSerialID();
					boolean serialIDWrite = loginResult.getSerialIDWrite();
					String emain = loginResult.getEmail();
					boolean emailWrite = loginResult.getEmailWrite();
					String faxNumbe = loginResult.getFaxNumber();
					boolean faxNumberWrite = loginResult.getFaxNumberWrite();

					String billingCode = loginResult.getBillingCode();
					String billingCodeLabel = loginResult.getBillingCodeLabel();
					String smbFolderPath = loginResult.getSmbFolderPath();
					boolean smbFolderPathWrite = loginResult.getSmbFolderPathWrite();
					String folderPathId = loginResult.getFolderPathId();
					boolean folderPathIdWrite = loginResult.getFolderPathIdWrite();
					String folderPathPassword = loginResult.getFolderPathPassword();
					boolean folderPathPasswordWrite = loginResult.getFolderPathPasswordWrite();
					// The restriction enums are encoded through the public reverse maps. A
					// restriction left unset in the result is sent as null.
					String restrictedFuncCopy = mConvAuth2CCSUserAuthResultRestrictedFuncCopier.get(loginResult.getRestrictedFuncCopy());
					String restrictedDocumentServer = mConvAuth2CCSUserAuthResultRestrictedFuncDocumentserver.get(loginResult.getRestrictedFuncDocumentServer());
					String restrictedFuncFax = mConvAuth2CCSUserAuthResultRestrictedFuncFax.get(loginResult.getRestrictedFuncFax());
					String restrictedFuncScanner = mConvAuth2CCSUserAuthResultRestrictedFuncScanner.get(loginResult.getRestrictedFuncScanner());
					String restrictedFuncPrinter = mConvAuth2CCSUserAuthResultRestrictedFuncPrinter.get(loginResult.getRestrictedFuncPrinter());
					String restrictedFuncBrowser = mConvAuth2CCSUserAuthResultRestrictedFuncBrowser.get(loginResult.getRestrictedFuncBrowser());
					HashMap<String, String> restrictedExtApplication = loginResult.getRestrictedExtApplication();
					ArrayList<String> roleTypeArray = loginResult.getUserCustomizeRoleType();

					EventCcsResponse eventCcsResponse = new EventCcsResponse();
					try {
						// All fields go in one call, in the parameter order the client expects, so
						// a new field must be added at matching positions on both sides.
						mAuthExClient.userAuthResult(requestID, loginPermittion, error, userID,
								password, passwordWrite, userName, userNameWrite, displayName,
								displayNameWrite, serialID, serialIDWrite, emain, emailWrite, faxNumbe,
								faxNumberWrite, billingCode, billingCodeLabel, smbFolderPath,
								smbFolderPathWrite, folderPathId, folderPathIdWrite, folderPathPassword,
								folderPathPasswordWrite, restrictedFuncCopy, restrictedDocumentServer,
								restrictedFuncFax, restrictedFuncScanner, restrictedFuncPrinter,
								restrictedFuncBrowser, restrictedExtApplication, roleTypeArray);
						eventCcsResponse.setResult(true);
						Log.d(TAG, "externalAuthResult end");
					} catch (IOException e) {
						// A transport failure adds the "other" reason, while a rejection from the
						// service reports false with no reason.
						eventCcsResponse.setResult(false);
						eventCcsResponse.setFailReason("other");
					} catch (InvalidResponseException e) {
						e.printResponseInfo("userAuthResult");
						eventCcsResponse.setResult(false);
					}
					return eventCcsResponse;
				}

				@Override
				protected void onPostExecute(EventCcsResponse eventCcsResponse) {
					receiveExternalAuthResultResponse(authLogicServer, eventCcsResponse);
				}

			}.execute();
		}
	}

	/**
	 * authLogicServer is used without a null check, so callers must pass the server that made the
	 * request.
	 */
	private void receiveExternalAuthResultResponse(AbstractAuthCustomLogicServer authLogicServer, EventCcsResponse eventCcsResponse) {
		authLogicServer.notifyRequestExternalAuthResult(eventCcsResponse);
	}

	// ///////////////// //
	// その他の関数 //
	// ///////////////// //

	private void clearApiKey() {
		// Clears the key on both the client and the listener. Dropping apiKeyReady can flip
		// isConnectable to false and notify listeners.
		Log.d(TAG, "clearApiKey");

		mAuthExClient.clearApiKey();

		mAuthExListener.clearApiKey();

		apiKeyReady = false;
		onConnectionStatusChanged();
	}

	/**
	 * Reconnects only the listener with the existing key, without registering again. On failure it
	 * retries every second until it succeeds.
	 */
	private void reconnect(final Handler handler) {
		Log.d(TAG, "reconnect");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				boolean result = mAuthExListener.connect();
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					Log.i(TAG, "reconnect success");
					connectRetryTask = null;
					// After a success, a later invalid-key failure may trigger one more
					// re-registration.
					mIsRegisterRequested = false;
				} else {
					Log.i(TAG, "reconnect failed");
					// Error code 4: the API key is no longer valid, so register again
					if (mAuthExListener.getErrorCode() == 4) {
						Log.i(TAG, "error.invalid_apikey");
						// Re-registers once per failure streak. Flags are reset before clearing
						// the key so that initialize takes the fresh-start branch with the stored
						// client and data. Because initialize marks a new request, the client
						// receives receiveInitializeResult again.
						if (!mIsRegisterRequested) {
							resetInitializedStatus();
							clearApiKey();
							initialize(mAuthLogicClient, mAuthCustomData, mContext);
							mIsRegisterRequested = true;
						}
					}
					// A reconnect retry is scheduled after every failure, including one that just
					// started a re-registration.
					connectRetryTask = new Runnable() {
						@Override
						public void run() {
							reconnect(handler);
						}
					};
					handler.postDelayed(connectRetryTask,
							RETRY_INTERVAL_AUHT_SERVICE_STATE_EVENT);
				}
			}
		}.execute();
	}

	/**
	 * Nulling the current task makes any in-flight registration result ignored. Posted callbacks
	 * are not removed here, so callers pair this with connectionShutdown.
	 */
	private void clearRetryTask() {
		Log.d(TAG, "clearRetryTask");
		registRetryTask = null;
		connectRetryTask = null;
		mCurrentRegistAuthCustomTask = null;
	}

	/**
	 * Removes posted retries and shuts down the listener, but keeps the runnable references.
	 * CATS_CONNECTED can therefore resume them unless clearRetryTask also runs.
	 */
	private void connectionShutdown() {
		Log.d(TAG, "connectionShutdown");
		mMainThreadHandler.removeCallbacks(registRetryTask);
		mMainThreadHandler.removeCallbacks(connectRetryTask);
		mAuthExListener.shutdown();
	}

	/**
	 * Fire-and-forget request to the service. Failures are only logged and nothing is reported
	 * back.
	 */
	public void authDialog(final String dialogType, final String extensionMessage) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				Log.i(TAG, "AuthDialog to CCS");
				try {
					mAuthExClient.authDialog(dialogType, extensionMessage);
				} catch (IOException e) {
					Log.w(TAG, "authDialog " + e.getClass().getSimpleName());
				} catch (InvalidResponseException e) {
					e.printResponseInfo("authDialog");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

// ////////////////////// //
// ジョブ通知(終了後) // 
// ---> 自身でonReceiveにて受け取り、 AbstractAccountingServerを呼び出す。
// ////////////////////// //

	private void receiveCCSJobTracking(Intent intent) {
		// The data string is passed unchanged. It is dropped when no accounting server was set.
		Log.d(TAG, "receiveCCSJobTracking");
		String data = intent.getStringExtra(EXTRA_KEY_CCS_JOB_TRACKING_DATA);
		if (mAccountingServer != null) {
			mAccountingServer.notifyJobTrackingEvent(data);
		}
	}

	/*
	 * PreJobTrackingの呼び出し
	 */
	private void receiveCcsPreJobTracking(Intent intent) {
		// Same as job tracking but calls the pre-job hook.
		Log.d(TAG, "receivePreCcsJobTracking");
		String data = intent.getStringExtra(EXTRA_KEY_CCS_PRE_JOB_TRACKING_DATA);

		if (mAccountingServer != null) {
			mAccountingServer.notifyPreJobTrackingEvent(data);
		}
	}

	/*
	 * シャットダウン処理
	 */
	@Override
	public void shutdown(Context context) {
		// Unregisters the system receiver if one was registered, then stops the listener and its
		// pending retries.
		Log.d(TAG, "shutdown");
		if (mSystemReceiver != null) {
			context.unregisterReceiver(mSystemReceiver);
			mSystemReceiver = null;
		}
		connectionShutdown();
	}

	/**
	 * Reports the same flag that refuses overlapping logins.
	 */
	@Override
	public boolean isNowLoginRequesting() {
		return mIsNowLoginRequesting;
	}



	/**
	 * Receives network lifecycle intents without a permission. It is the only code shown that
	 * changes mConnectionStatus, and it resumes or abandons the retry chains.
	 */
	public class SystemBroadcastReceiver extends AbstractDynamicBroadcastReceiver {

		@Override
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
	
			filter.addAction(ACTION_PREPARE_NETWORK_DISCONNECT);
			filter.addAction(ACTION_NETWORK_DISCONNECT_CONFIRM);
			filter.addAction(ACTION_OFFLINE_RESULT);
			filter.addAction(ACTION_CATS_CONNECTED);
			filter.addAction(ACTION_SUPPRESS_INFO);
	
			return filter;
		}

		@Override
		public String getReceivePermission() {
			return null;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ACTION_OFFLINE_RESULT)) {
				// Offline処理
				int mode = intent.getIntExtra(INTENT_EXTRA_KEY_MODE, 0);
				Log.i(TAG, "onRcv[OFFLINE_RESULT] m[" + mode + "]");

				// Only mode 3 acts, and an absent extra reads as 0. With the key cleared, the
				// flags reset and both retry fields nulled, a later CATS_CONNECTED has nothing to
				// resume until initialize is called again.
				if (mode == 3) {
					// apiKeyのクリアを行う
					clearApiKey();
					resetInitializedStatus();

					// リトライをするようになっているのでそれらを停止する
					connectionShutdown();
					clearRetryTask();
				}
			} else if (action.equals(ACTION_SUPPRESS_INFO)) {
				// Performs the same teardown as offline mode 3, whatever the extras.
				Log.i(TAG, "onRcv[SUPPRESS_INFO]");
				// リトライをするようになっているのでそれらを停止する
				connectionShutdown();
				clearApiKey();
				resetInitializedStatus();
				clearRetryTask();
			} else if (action.equals(ACTION_PREPARE_NETWORK_DISCONNECT)) {
				// Offline前に来る。
				Log.i(TAG, "onRcv[PREPARE_NETWORK_DISCONNECT]");
				// The listener is stopped before disconnect, but the retry fields are kept. The
				// status PREPARE_DISCONNECT already makes isConnectable false.
				connectionShutdown();
				mConnectionStatus = ConnectionStatus.PREPARE_DISCONNECT;
				onConnectionStatusChanged();
			} else if (action.equals(ACTION_NETWORK_DISCONNECT_CONFIRM)) {
				// Offline後に来る。
				Log.i(TAG, "onRcv[NETWORK_DISCONNECT_CONFIRM]");
				// Final disconnect. Only from DISCONNECT can a later CATS_CONNECTED restore
				// CONNECT.
				connectionShutdown();
				mConnectionStatus = ConnectionStatus.DISCONNECT;
				onConnectionStatusChanged();
			} else if (action.equals(ACTION_CATS_CONNECTED)) {
				Log.i(TAG, "onRcv[CATS_CONNECTED]");

				// CATS_CONNECTED is ignored while the status is CONNECT or PREPARE_DISCONNECT, so
				// a connect that arrives before the disconnect confirmation changes nothing.
				if (mConnectionStatus == ConnectionStatus.DISCONNECT) {
					mConnectionStatus = ConnectionStatus.CONNECT;
					onConnectionStatusChanged();

					// Resume whichever step was waiting for the connection
					if (registRetryTask != null) {
						// Resumes the earliest waiting step: first registration, then the listener
						// connect, and if neither waits but a key exists, a plain reconnect. For
						// example, a disconnect after the key arrived but before connect leaves
						// connectRetryTask set, and that runnable is posted.
						mMainThreadHandler.post(registRetryTask);
					} else if (connectRetryTask != null) {
						mMainThreadHandler.post(connectRetryTask);
					} else if (apiKeyReady) {
						reconnect(mMainThreadHandler);
					}
				}
			}
		}
	}

	// BillingCode BillingCodeChangeResultNotifierから実行しにいくメソッド
	@Override
	public void billingCode(
			final BillingCodeChangeResultNotifier resultNotifier,
			final String billingCode, final String billingCodeLabel) {
		// Sends a new billing code in the background. Any exception leaves the result false, and
		// the notifier, if any, gets the boolean on the main thread.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				Log.i(TAG, "BillingCode to CCS");

				boolean result = false;
				try {
					result = mAuthExClient.billingCode(billingCode, billingCodeLabel);
				} catch (IOException e) {
					Log.w(TAG, "billingCode " + e.getClass().getSimpleName());
				} catch (InvalidResponseException e) {
					e.printResponseInfo("billingCode");
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				Log.i(TAG, "BillingCode to CCS result[" + result + "]");
				if (resultNotifier != null) {
					resultNotifier.notifyChangeBillingCodeResult(result);
				}
			}
		}.execute();
	}

	@Override
	public void getBillingCodeSupport(final BillingCodeChangeResultNotifier resultNotifier,
			final String packageName) {

		// A cached answer is delivered synchronously, and the remote query runs only when the key
		// is absent.
		SharedPreferences preferences = mContext.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);

		boolean hasPreference = preferences.contains(PREFERENCE_KEY);
		if (hasPreference) {
			// The false default is never used, because the key's presence was checked first.
			boolean support = preferences.getBoolean(PREFERENCE_KEY, false);
			Log.d(TAG, "getPreference SUPPORT : " + support);

			// Applicationへ通知
			BillingCodeSupport bcs = new BillingCodeSupport(true, support, packageName);

			if (resultNotifier != null) {
				resultNotifier.notifyBillingCodeSupport(bcs);
			}
		} else {

			new AsyncTask<Void, Void, BillingCodeSupport>() {
				@Override
				protected BillingCodeSupport doInBackground(Void... arg0) {
					Log.i(TAG, "BillingCode to CCS");
					BillingCodeSupport bcs;
					// Success or HTTP 400 means supported, 404 means not supported, and an
					// IOException or any other code means undetermined. A 503 sleeps 1000 ms and
					// retries until count reaches 5. For example, five 503s in a row end with
					// (false, false) after about five seconds.
					int count = 0;
					do {
						try {
							mAuthExClient.getBillingCodeSupport();
							// The return value is not read. Returning without an exception alone
							// counts as supported.
							bcs = new BillingCodeSupport(true, true,packageName);
							break;
						} catch (IOException e) {
							Log.w(TAG, "getBillingCodeSupport "
									+ e.getClass().getSimpleName());
							bcs = new BillingCodeSupport(false, false,packageName);
							break;
						} catch (InvalidResponseException e) {
							// 正常応答判定
							int code = e.getStatusCode();
							if (code == 400) {
								bcs = new BillingCodeSupport(true, true,packageName);
								break;
							} else if (code == 404) {
								bcs = new BillingCodeSupport(true, false,packageName);
								break;
							} else if (code == 503) {
								bcs = new BillingCodeSupport(false, false,packageName);
								try {
									Thread.sleep(RETRY_INTERVAL_GET_BILLINGCODE_SUPPORT);
									count += 1;
								} catch (InterruptedException ee) {
									Log.w(TAG,
											"getBillingCodeSupport InterruptedException");
								}
								if (count >= MAX_NUM_OF_RETRY) {
									break;
								}
							} else {
								bcs = new BillingCodeSupport(false, false,packageName);
								break;
							}
						}
					} while (true);

					return bcs;
				}

				@Override
				protected void onPostExecute(BillingCodeSupport bcs) {
					super.onPostExecute(bcs);
					Log.i(TAG, "BillingCode to CCS result[" + bcs + "]");
					// Only determined answers are stored. An undetermined result is queried again
					// on the next call. commit writes synchronously on the main thread.
					if (bcs.getResult()) {
						// 結果を保持
						SharedPreferences preferences = mContext.getSharedPreferences(
								PREFERENCE_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(PREFERENCE_KEY, bcs.getSupport());
						editor.commit();
					}
					if (resultNotifier != null) {
						resultNotifier.notifyBillingCodeSupport(bcs);
					}
				}
			}.execute();
		}
	}

	/**
	 * Only "accept" and "reject" play a sound. Any other kind, or a missing one, is ignored.
	 */
	private void receiveCCSBuzzerRequest(Intent intent) {
		String buzzerKind = intent
				.getStringExtra(EXTRA_KEY_CCS_BUZZER_REQUEST_BUZZER_KIND);

		Log.d(TAG, "receiveCCSBuzzerRequest buzzerKind[" + buzzerKind + "]");

		if ("accept".equals(buzzerKind)) {
			SoundGenerator.soundInput();
		} else if ("reject".equals(buzzerKind)) {
			SoundGenerator.soundInvalidity();
		}
	}

	/**
	 * Notifies listeners only when the connectable value changes. For example, CONNECT without a
	 * key stays false and sends nothing, and the key arriving later flips the value to true and
	 * sends true once.
	 */
	private void onConnectionStatusChanged() {
		DebugLogger.outputDebugLog(TAG, "onConnectionStatusChanged"
				+ " current[" + mNotifiedConnectable + "]" + " next["
				+ isConnectable() + "]");
		if (mNotifiedConnectable != isConnectable()) {
			mNotifiedConnectable = isConnectable();
			Log.d(TAG, "onConnectionStatusChanged" + " next["
					+ mNotifiedConnectable + "]");
			notifyStatusChanged(mNotifiedConnectable);
		}
	}

	private void notifyStatusChanged(boolean connectable) {
		// Listeners are called in registration order on the current thread.
		for (ConnectionStatusChangeListener listener : listeners) {
			listener.notifyConnectableChanged(connectable);
		}
	}

	@Override
	public void registerConnectionStatusChangeListener(
			ConnectionStatusChangeListener listener) {
		// Null and duplicate listeners are ignored, so each listener is notified once per change.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void unregisterConnectionStatusChangeListener(
			ConnectionStatusChangeListener listener) {
		// Removing a listener that was never registered, or null, does nothing.
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	public boolean isConnectable() {
		Log.d(TAG, "isConnectable" + " connection[" + mConnectionStatus + "]"
				+ " apiKeyReady[" + apiKeyReady + "]");
		// Both conditions are needed: the network status set by SystemBroadcastReceiver, and a key
		// from registration that clearApiKey has not yet cleared.
		return mConnectionStatus == ConnectionStatus.CONNECT && apiKeyReady;
	}
}
