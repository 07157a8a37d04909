/*
 * Runs the authentication service. It tracks a login state machine in loginState and turns
 * incoming broadcasts into screen changes, CatsClient requests and outgoing broadcasts. Most of
 * these broadcasts arrive at AuthEventReceiver, and a few arrive at onStart. AuthInfo and Sysparam
 * set the configured limits (auth_setting_*), which go out as CER_SETTING. Each AuthCerStateInfo
 * sets the per-login limits (auth_state_*), which sendCerState publishes as a sticky CER_STATE
 * plus one broadcast per function. Network calls run on AsyncTask threads, and their results come
 * back to the main thread through onPostExecute or handler. initialize() resets everything to
 * STATE_INITIAL_WAIT and blocks new resource input until PANEL_WAKEUP_INFO arrives.
 */
package jp.co.velralio.advop.auth.cats;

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
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.CCSAuthManager;
import jp.co.velralio.advop.auth.CharCodeType;
import jp.co.velralio.advop.auth.PrecedenceAuthEfficiency;
import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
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
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LoginUserInfoUtils;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PrefsImportMode;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.SpLogoutManager;
import jp.co.velralio.advop.auth.common.StateChangeListener;
import jp.co.velralio.advop.auth.common.acl.AclUserInfoManager;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;
import jp.co.velralio.advop.auth.custom.AuthCustomReceiver;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.auth.custom.SdkAccounting;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomLogic;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthIccOptionSkb;
import jp.co.velralio.advop.cats.resources.AuthIccReadStatus;
import jp.co.velralio.advop.cats.resources.AuthIccStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthLoginCancelResult;
import jp.co.velralio.advop.cats.resources.AuthLoginFailCode;
import jp.co.velralio.advop.cats.resources.AuthLogoutCancelResult;
import jp.co.velralio.advop.cats.resources.AuthLogoutFailReason;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;
import jp.co.velralio.advop.cats.resources.ChangeExtLoginUserInfo;
import jp.co.velralio.advop.cats.resources.ParamSolPowerInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;
import jp.co.velralio.advop.cats.resources.SkbTimerClose;
import jp.co.velralio.advop.cats.resources.SpKeyCode;
import jp.co.velralio.advop.cats.resources.Sysparam;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.ActiveBillingCodeResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.AuthClient;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;

/**
 * The AuthenticationServer side lets the managers given `this` (PanelStateManager,
 * SpLogoutManager, AplAclManager) request a logout and query the login state.
 * ControllerStatusClient receives controller notices. AuthBeforeAppStartupClient lets the
 * before-app-startup manager ask for the login screen and report enable changes.
 */
public class AuthService extends Service implements AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

	/**
	 * These three actions carry no package prefix, unlike the "jp.co.velralio.advop..." actions
	 * further down. Any app can declare a filter for the same short name.
	 */
	public static final String ACTION_HOME = "ACTION_HOME";
	/**
	 * ACTION_HOME also serves as the extra key that receiveHome reads from the
	 * "com.android.launcher" broadcast. These two values are the only ones receiveDispHome acts
	 * on. Any other value still updates the recorded home display reason.
	 */
	public static final String ACTION_HOME_DISPLAY = "ACTION_HOME_DISPLAY";
	public static final String ACTION_HOME_HIDE = "ACTION_HOME_HIDE";

	// Authentication Intent
	public static final String AUTH_DEVICE = "auth_device"; // 認証デバイス
	/**
	 * These are extra keys of the CER_SETTING and CER_STATE broadcasts and of the
	 * ordered-broadcast answers, and the code writes the same strings as literals. is_remote_login
	 * carries isDirectSpState. external_auth is true when AuthInfo.getEq() is 1.
	 */
	private static final String AUTH_IS_REMOTE_LOGIN = "is_remote_login";
	private static final String EXTERNAL_AUTH = "external_auth";
	/**
	 * The limit_func_* extras are ints, and the copy value also packs colour bits. Each *_logout
	 * variant repeats the value captured by sendAuthCerStateInfoInitialDisp, so a receiver can
	 * tell what applies once the current user is gone.
	 */
	private static final String AUTH_LIMIT_FUNC_COPY = "limit_func_copy"; // コピー機能制限
	private static final String AUTH_LIMIT_FUNC_COPY_LOGOUT = "limit_func_copy_logout"; // コピー機能制限(ログアウト時)
	private static final String AUTH_LIMIT_FUNC_COPY_COLOR = "limit_func_copy_color"; // コピー色数制限
	private static final String AUTH_LIMIT_FUNC_PRINTER = "limit_func_printer"; // プリンタ機能制限
	private static final String AUTH_LIMIT_FUNC_PRINTER_LOGOUT = "limit_func_printer_logout"; // プリンタ機能制限(ログアウト時)
	private static final String AUTH_LIMIT_FUNC_PRINTER_COLOR = "limit_func_printer_color"; // プリンタ色数制限
	private static final String AUTH_LIMIT_FUNC_SCAN = "limit_func_scan"; // スキャナ機能制限
	private static final String AUTH_LIMIT_FUNC_SCAN_LOGOUT = "limit_func_scan_logout"; // スキャナ機能制限(ログアウト時)
	private static final String AUTH_LIMIT_FUNC_FAX = "limit_func_fax"; // FAX機能制限
	private static final String AUTH_LIMIT_FUNC_FAX_LOGOUT = "limit_func_fax_logout"; // FAX機能制限(ログアウト時)
	private static final String AUTH_LIMIT_FUNC_BROWSER = "limit_func_browser"; // ブラウザ機能制限
	private static final String AUTH_LIMIT_FUNC_BROWSER_LOGOUT = "limit_func_browser_logout"; // ブラウザ機能制限(ログアウト時)
	private static final String AUTH_LIMIT_FUNC_DOCBOX = "limit_func_docbox"; // DocBox機能制限
	private static final String AUTH_LIMIT_FUNC_DOCBOX_LOGOUT = "limit_func_docbox_logout"; // DocBox機能制限(ログアウト時)
	private static final String AUTH_LIMIT_FUNC_SDK1 = "limit_func_sdk1"; // Option1機能制限
	private static final String AUTH_LIMIT_FUNC_SDK2 = "limit_func_sdk2"; // Option2機能制限
	private static final String AUTH_LIMIT_FUNC_SDK3 = "limit_func_sdk3"; // Option3機能制限
	private static final String AUTH_LIMIT_FUNC_SDKJ = "limit_func_sdkj"; // OptionJ機能制限
	private static final String AUTH_LIMIT_FUNC_SDKJ_LOGOUT = "limit_func_sdkj_logout"; // OptionJ機能制限(ログアウト時)
	private static final String AUTH_LIMIT_FUNC_SYS = "limit_func_sys"; //システム機能制限
	private static final String AUTH_LIMIT_FUNC_SYS_LOGOUT = "limit_func_sys_logout"; //システム機能制限(ログアウト時)
	/**
	 * sendCerState sends these actions. CER_STATE goes out as a sticky broadcast with every field.
	 * CER_STATE_SYS and the per-function actions are plain broadcasts that carry only their own
	 * limits plus the ticket fields and the reason.
	 */
	private static final String AUTH_CER_STATE = "jp.co.velralio.advop.auth.CER_STATE"; // 認証状態設定可否
	private static final String AUTH_CER_STATE_COPY = "jp.co.velralio.advop.auth.CER_STATE_COPY"; // コピー認証状態
	private static final String AUTH_CER_STATE_PRINTER = "jp.co.velralio.advop.auth.CER_STATE_PRINTER"; // プリンター認証状態
	private static final String AUTH_CER_STATE_SCAN = "jp.co.velralio.advop.auth.CER_STATE_SCAN"; // スキャナー認証状態
	private static final String AUTH_CER_STATE_FAX = "jp.co.velralio.advop.auth.CER_STATE_FAX"; // ファクス認証状態
	private static final String AUTH_CER_STATE_BROWSER = "jp.co.velralio.advop.auth.CER_STATE_BROWSER"; // ブラウザ認証状態
	private static final String AUTH_CER_STATE_DOCBOX = "jp.co.velralio.advop.auth.CER_STATE_DOCBOX"; // 文書管理認証状態
	private static final String AUTH_CER_STATE_SDK1 = "jp.co.velralio.advop.auth.CER_STATE_SDK1"; // option1認証状態
	private static final String AUTH_CER_STATE_SDK2 = "jp.co.velralio.advop.auth.CER_STATE_SDK2"; // option2認証状態
	private static final String AUTH_CER_STATE_SDK3 = "jp.co.velralio.advop.auth.CER_STATE_SDK3"; // option3認証状態
	private static final String AUTH_CER_STATE_SDKJ = "jp.co.velralio.advop.auth.CER_STATE_SDKJ_LIST"; // optionJ認証状態
	private static final String AUTH_CER_STATE_SYS = "jp.co.velralio.advop.auth.CER_STATE_SYS"; // システム認証状態
	/**
	 * sendAuthInfo sends CER_SETTING as a plain broadcast and CER_SETTING_SYS as a sticky one, and
	 * only when the setting intent differs from the previous one.
	 */
	private static final String AUTH_CER_SETTING = "jp.co.velralio.advop.auth.CER_SETTING"; // LoginMode設定
	private static final String AUTH_CER_SETTING_SYS = "jp.co.velralio.advop.auth.CER_SETTING_SYS"; // LoginMode設定(システムリソース)
	/**
	 * initialize() sends this once it has reset the state, just before it sets
	 * mIsInitializeFinished.
	 */
	private static final String AUTH_LOGIN_INITIALIZE = "jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE"; // ユーザ認証開始
	private static final String AUTH_LOGIN_RESULT = "jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT"; // ログイン結果通知
	/**
	 * dispAuthButton sends the AUTH_BUTTON action with one of the other three strings in its
	 * "value" extra, and updateAuthButton decides which one.
	 */
	private static final String AUTH_BUTTON = "jp.co.velralio.advop.auth.AUTH_BUTTON"; // ライトON要求
	private static final String AUTH_BUTTON_OFF = "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF"; // ライトOFF要求
	private static final String AUTH_BUTTON_LOGIN = "jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN"; // ライトログイン要求
	private static final String AUTH_BUTTON_LOGOUT = "jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT"; // ライトログアウト要求
	/**
	 * DISPLAY_LOGIN_SCREEN marks a colour-mode authentication request and opens the login screen
	 * under user management. CANCEL_DISPLAY_LOGIN_SCREEN undoes this while a login is being
	 * entered.
	 */
	private static final String DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.DISPLAY_LOGIN_SCREEN"; // ログインボタン画面表示アプリへの通知
	private static final String CANCEL_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.CANCEL_DISPLAY_LOGIN_SCREEN"; // ログインボタン画面表示アプリへのキャンセル通知
	/**
	 * These two strings go in the "result" extra of AUTH_LOGIN_RESULT. The login case also adds a
	 * "user" extra with the display name.
	 */
	private static final String AUTH_LOGIN_SUCCESS = "jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS"; // ログイン成功通知
	private static final String AUTH_LOGOUT_SUCCESS = "jp.co.velralio.advop.auth.AUTH_LOGOUT_SUCCESS"; // ログアウト成功通知
	/**
	 * These role keys double as the keys of mLimitList. The CER_STATE role booleans use them with
	 * inverted polarity, where a cleared bit means the role is held.
	 */
	private static final String AUTH_CER_STATE_INFO_USER_NAME = "user_name"; // ユーザ名
	private static final String AUTH_CER_STATE_INFO_USER_ID = "user_id"; // ユーザID
	private static final String AUTH_CER_STATE_INFO_MACHINE_ADMIN = "machine_admin"; // 機械管理者権限
	private static final String AUTH_CER_STATE_INFO_CONTROLLER_SERVICE = "service"; // サービスパーソン権限
	private static final String AUTH_CER_STATE_INFO_CHEETAH_SERVICE = "cheetah_service"; // サービスパーソン権限(Cheetahモード)
	private static final String AUTH_CER_STATE_INFO_CHEETAH_DESIGNER = "cheetah_designer"; // 開発権限(Cheetahモード)
	private static final String AUTH_CER_STATE_INFO_USER_ADMIN = "user_admin"; // ユーザー管理者権限
	private static final String AUTH_CER_STATE_INFO_DOC_ADMIN = "doc_admin"; // 文書管理者権限
	private static final String AUTH_CER_STATE_INFO_SUPER_VISOR = "super_visor"; // スーパーバイザー権限
	private static final String AUTH_CER_STATE_INFO_NETWORK_ADMIN = "network_admin"; // ネットワーク管理者権限
	private static final String AUTH_CER_STATE_INFO_CERTIFICATE_USER = "certificate_user"; // 証明書ユーザ権限
	/**
	 * This group holds the same strings as the CER_STATE_INFO group above, so either set names the
	 * same extras.
	 */
	private static final String AUTH_INFO_MACHINE_ADMIN = "machine_admin"; // 機械管理者権限
	private static final String AUTH_INFO_SERVICE = "service"; // サービスパーソン権限
	private static final String AUTH_INFO_CHEETAH_SERVICE = "cheetah_service"; // サービスパーソン権限(Cheetahモード)
	private static final String AUTH_INFO_CHEETAH_DESIGNER = "cheetah_designer"; // 開発権限(Cheetahモード)
	private static final String AUTH_INFO_USER_ADMIN = "user_admin"; // ユーザー管理者権限
	private static final String AUTH_INFO_DOC_ADMIN = "doc_admin"; // 文書管理者権限
	private static final String AUTH_INFO_SUPER_VISOR = "super_visor"; // スーパーバイザー権限
	private static final String AUTH_INFO_NETWORK_ADMIN = "network_admin"; // ネットワーク管理者権限
	private static final String AUTH_INFO_CERTIFICATE_USER = "certificate_user"; // 証明書ユーザ権限
	// チケット情報
	private static final String AUTH_TICKET_INFO_EXIST = "ticket_info_exist";
	/**
	 * These ticket fields are copied from AuthCerStateInfo after a login and zeroed by
	 * sendAuthCerStateInfoInitialDisp.
	 */
	private static final String AUTH_TICKET_INFO_ENTRYID = "ticket_info_entryid";
	private static final String AUTH_TICKET_INFO_USER_ADDRESS = "user_address";
	/**
	 * The receiver handles this action in receiveLoginExec. From STATE_LOGOUT with no screen
	 * shown, it moves to STATE_LOGIN_OPERATING so that the later login results are processed.
	 */
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_LOGIN_EXEC = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginExec";
	/**
	 * onCreate sends this once, after the event receiver has been registered.
	 */
	private static final String AUTHENTICATE_BOOT_COMP = "jp.co.velralio.advop.auth.AUTHENTICATE_BOOT_COMP";
	private static final String EXTRA_DISPLAY = "display";
	private static final String EXTRA_RESOURCE = "resource";
	/**
	 * This action is handled by receiveLoginScreenInside and only has an effect in
	 * STATE_LOGIN_OPERATING.
	 */
	public static final String DISPLAY_LOGIN_INSIDE = "jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE"; // 本体ログイン画面表示アプリへの通知
	/**
	 * CANCEL_LOGIN only takes effect while the login-waiting screen is shown. The confirmation
	 * then arrives as AuthLoginCancelResult.
	 */
	public static final String CANCEL_LOGIN = "jp.co.velralio.advop.auth.CANCEL_LOGIN"; // 本体ログインキャンセル時の処理通知
	/**
	 * The "disp" extra has different types per action. DISP_USER_TOOL_INFO and DISP_STOP_INFO send
	 * the Strings "on"/"off", while the launcher DISP_INFO actions send a boolean.
	 */
	private static final String EXTRA_KEY_DISP = "disp";
	private static final String DISP_INFO_KEY_DISP = "disp";
	private static final String DISP_STOP_INFO_KEY_DISP = "disp";
	private static final String DISP_STOP_INFO_VALUE_ON = "on";
	private static final String DISP_STOP_INFO_VALUE_OFF = "off";

	/**
	 * doExternalAuthLogin and doExternalAuthLogout send this action with the ENABLE extra set to
	 * true or false.
	 */
	public static final String AUTH_EXTRA_LOGOUT_BUTTON = "jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON";
	public static final String AUTH_EXTRA_LOGOUT_BUTTON_ENABLE = "jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE";

	//ログインボタンパネル被り状態
	private static final String DISPLAY_LOGIN = "jp.co.velralio.advop.banner.DISPLAY_LOGIN ";

	//ICカード情報
	public static final String ICC_INPUT_PASSWORD = "jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD";
	/**
	 * These carry the entered value in the "pin" or "password" extra. receiveIccInputPin and
	 * receiveIccInputPass forward it to CatsClient off the main thread.
	 */
	public static final String ICC_INPUT_PIN = "jp.co.velralio.advop.auth.ICC_INPUT_PIN";

	//ICCカード ログアウト
	public static final String CANCEL_LOGOUT = "jp.co.velralio.advop.auth.CANCEL_LOGOUT";

	//ICC PIN画面戻るボタン
	public static final String ICC_PIN_BACK = "jp.co.velralio.advop.auth.ICC_PIN_BACK";

	//ICC入力画面から戻るボタン
	public static final String ICC_PIN_PASS_BACK = "jp.co.velralio.advop.auth.ICC_PIN_PASS_BACK";

	// === For Alternate Authentication ==================
	public static final String CANCEL_BUTTON_PUSH = "jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH";	// authright→auth(cats) キャンセルボタンが押された
	/**
	 * The value ends with a space. registReceiveAction and onReceive use the identical literal, so
	 * a sender must include the space for the action to match. DISPLAY_LOGIN, START_LOGIN and the
	 * banner REQUEST_LOGOUT are written the same way.
	 */
	public static final String CLOSE_CONFED_SCREEN = "jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ";	// auth→authright　認証画面を閉じるリクエスト

	/**
	 * This is the extra that holds the reason the launcher is shown. receiveDispHome stores it in
	 * mHomeDispReason, and the reasons PUSH_FUNCTION_KEY, STATE_INFO_PRE_CLOSE and
	 * LINK_START_ACTIVITY suppress the login button and the login screen.
	 */
	private static final String HOME_DISPLAY_REASON = "HOME_DISPLAY_REASON";

	/**
	 * dispHomeForcedly passes this reason when an external-authentication logout has to bring the
	 * home screen forward.
	 */
	private static final String DISP_HOME_REASON_EXTERNAL_AUTH_LOGOUT = "EXTERNAL_AUTH_LOGOUT";
	// >>>> For Alternate Authentication ====================

	private static final String ENABLED = "enabled";

	//認証状態設定可否取得要求
	private static final String CER_STATE_ASK = "jp.co.velralio.advop.auth.CER_STATE_ASK";
	//認証状態設定可否返却
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_CER_STATE_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo";
	//LoginMode設定情報取得要求
	private static final String CER_SETTING_ASK = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
	//LoginMode設定情報返却
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_CER_COND_BREAK_RESULT = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult";
	//ICC追加読み取り(課金コード入力)
	public static final String ACTION_REQ_GET_BILLING_CODE = "jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE"; // 追加読み取り要求
	// BillingCodeアプリのパッケージ名
	public static final String EXTRA_REQ_GET_BILLING_CODE_PACKAGE_NAME = "packageName";

	//Operation status change broadcast
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_DEVICE_STATUS = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus";

	/**
	 * getPrecedenceAuthEfficiency sends the GET action as an ordered broadcast with receiver as
	 * its final receiver, so the answer comes back into onReceive under that same action. NOTIFY
	 * pushes later changes.
	 */
	private static final String ACTION_GET_PRECEDENCE_AUHT_EFFICIENCY = "jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY";
	private static final String ACTION_NOTIFY_PRECEDENCE_AUHT_EFFICIENCY = "jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY";

	/**
	 * The request names a module and may ask for a billing code. receiveGetAuthInfo answers with
	 * RES_GET_AUTH_INFO after fetching the data off the main thread.
	 */
	private static final String ACTION_GET_AUTH_INFO = "jp.co.velralio.advop.auth.GET_AUTH_INFO";
	private static final String ACTION_RES_GET_AUTH_INFO = "jp.co.velralio.advop.auth.RES_GET_AUTH_INFO";

	// インテントアクション
	private static final String ACTION_GET_DISP_INFO = "com.android.launcher.action.GET_DISP_INFO";
	/**
	 * When the launcher display changes, DISP_INFO sets home_disp_state. DISP_INFO_WHEN_LOGIN only
	 * closes the login-waiting screen when disp is false and no home-key app is shown.
	 */
	private static final String ACTION_DISP_INFO_WHEN_LOGIN = "com.android.launcher.action.DISP_INFO_WHEN_LOGIN";
	private static final String ACTION_DISP_INFO = "com.android.launcher.action.DISP_INFO";
	/**
	 * DISP_STOP_INFO "on" sets isDispStopInfo. That refuses logouts, SP login and condition-break
	 * requests, and it cancels any one-shot authentication.
	 */
	private static final String ACTION_DISP_STOP_INFO = "jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO";
	// インテントエクストラ
	private static final String EXTRA_SETTING = "setting";
	/**
	 * START_RESULT is only logged. Both priority-app result actions lead to the same close of the
	 * waiting screen.
	 */
	private static final String EXTRA_START_RESULT = "START_RESULT";
	private static final String EXTRA_PACKAGE_NAME = "packageName";

	/**
	 * Both actions go to receivePriorityAppStartResult. The timer started at login closes the
	 * waiting screen if neither action arrives.
	 */
	private static final String ACTION_PRIORITY_APP_START_RESULT = "com.android.launcher.action.PRIORITY_APP_START_RESULT";
	private static final String ACTION_PRIORITY_APP_START_RESULT_WHEN_LOGIN = "com.android.launcher.action.PRIORITY_APP_START_RESULT_WHEN_LOGIN";

	/**
	 * dispHome sends DISPLAY_WORKSPACE with the literal reason 1, which equals
	 * DISPLAY_WORKSPACE_REASON_LOGOUT.
	 */
	private static final String DISPLAY_WORKSPACE = "com.android.launcher.action.DISPLAY_WORKSPACE";
	private static final String DISPLAY_WORKSPACE_KEY_REASON = "reason";
	private static final int DISPLAY_WORKSPACE_REASON_ETC = 0;
	private static final int DISPLAY_WORKSPACE_REASON_LOGOUT = 1;

	/**
	 * PANEL_STATE_RESULT updates mPanelStateResult. NOTIFY_UNIT_BOOT sets mIsUnitBoot, which lets
	 * sendAuthCerStateInfoInitialDisp publish a state even before any AuthInfo exists.
	 */
	private static final String ACTION_PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
	private static final String ACTION_NOTIFY_UNIT_BOOT = "jp.co.velralio.advop.monitorservice.NOTIFY_UNIT_BOOT";

	/**
	 * spModeLogin sends this with true, and both SP-mode logout paths send it with false.
	 */
	private static final String ACTION_KEY_REJECT= "jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT";
	/**
	 * This broadcast updates the static user_tool_disp_state, which several decisions check
	 * against "off".
	 */
	private static final String INTENT_ACTION_DISP_USER_TOOL_INFO = "jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO";

	/**
	 * Only MODE 3 (CONTROLLER_REBOOT) has an effect. It publishes a logout state if needed and
	 * resets the service through initialize().
	 */
	private static final String APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";
	private static final String APPLI_OFFLINE_MODE = "MODE";

	/**
	 * The LUI pause and resume broadcasts reach setLuiDispState, which passes the flag on to the
	 * IC card status manager.
	 */
	private static final String INTENT_ACTION_LUI_ONPAUSE_CALLED = "jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED";

	/**
	 * Each DID_CHANGE_RESOURCE action carries its resource under RESOURCE_OBJECT. onReceive either
	 * casts it directly or, for the HashMap-based ones, wraps it in the resource class.
	 */
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_LOGOUT_FAIL_REASON = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutFailReason";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_PARAM_SOL_POWER_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_READ_STATUS = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccReadStatus";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_PIN_FAIL = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPinFail";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_PASS_FAIL = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPassFail";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_LOGOUT_CANCEL_RESULT = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutCancelResult";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_LOGIN_FAIL_CODE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginFailCode";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_CHANGE_EXT_LOGIN_USER_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_LOGIN_CANCEL_RESULT = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginCancelResult";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_CER_COND_BREAK_ASK = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PASS_REQUEST= "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPassRequest";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_OPTION_SKB = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccOptionSkb";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_STATUS = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PIN_REQUEST = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPinRequest";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_SDKJ_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_SKB_TIMER_CLOSE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SkbTimerClose";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_SYSPARAM = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam";

	//ICC追加読み取り(課金コード入力)
	public static final String ACTION_NOTIFY_BILLING_CODE_CHANGED = "jp.co.velralio.advop.auth.NOTIFY_BILLING_CODE_CHANGED";

	/**
	 * need_billing_code defaults to true in onReceive, so a request without it also fetches an
	 * active billing code.
	 */
	private static final String GET_AUTH_INFO_NEED_BILLING_CODE = "need_billing_code";		// 課金コード追加読み取りが必要
	private static final String GET_AUTH_INFO_MDL_NAME = "req_mod_name";		// 要求元識別

	/**
	 * This names the "reason" extra. sendCerState fills it with the AuthCerState.Reason text.
	 */
	private static final String EXTRA_AUTH_CER_STATE_REASON = "reason";

	/**
	 * 認証回復アプリからの認証回復状態通知情報(フルパッケージ名)
	 */
	private static final String EXTRA_REASON = "INTENT_REASON";

	/**
	 * These are the "kind" values of CER_STATE_ASK. receiveCerSettingAsk distinguishes only "all"
	 * and "sys", and any other kind still receives the role booleans.
	 */
	private static final String AUTH_APL_SYS = "sys";
	private static final String AUTH_APL_COPY = "copy";
	private static final String AUTH_APL_PRINTER = "printer";
	private static final String AUTH_APLI_SDKJ = "sdkj";
	private static final String AUTH_APL_FAX = "fax";
	private static final String AUTH_APL_SCAN = "scan";
	private static final String AUTH_APL_DOCBOX = "docbox";
	private static final String AUTH_APL_BROWSER = "browser";
	private static final String AUTH_APL_SDK1 = "sdk1";
	private static final String AUTH_APL_SDK2 = "sdk2";
	private static final String AUTH_APL_SDK3 = "sdk3";
	/**
	 * "all" returns every field, including the serialized SDKJ list.
	 */
	private static final String AUTH_APL_ALL = "all";

	//アドオンアプリID
	private static final String Auth_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID = "productid";
	//アドオンアプリ制限状態
	private static final String Auth_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE = "enable";
	// 機械管理者権限 
	private static final int BIT_LIMIT_FUNC_ADMIN_MACHINE = 0x01;
	// ユーザー管理者権限 	
	private static final int BIT_LIMIT_FUNC_ADMIN_USER = 0x02;
	// 文書管理者権限 		
	private static final int BIT_LIMIT_FUNC_ADMIN_DOCUMENT = 0x04;
	// ネットワーク管理者権限 
	private static final int BIT_LIMIT_FUNC_ADMIN_NETWORK = 0x08;
	// 証明書ユーザ権限 	
	private static final int BIT_LIMIT_FUNC_CERTIFICATE_USER = 0x10;
	// スーパーバイザー権限	
	private static final int BIT_LIMIT_FUNC_SUPERVISOR = 0x20;
	// サービスパーソン権限 	
	private static final int BIT_LIMIT_FUNC_SERVICE = 0x40;
	// サービスパーソン権限(Cheetahモード)
	private static final int BIT_LIMIT_FUNC_CHEETAH_SERVICE = 0x80;
	// 開発権限(Cheetahモード)
	private static final int BIT_LIMIT_FUNC_CHEETAH_DESIGNER = 0x100;

	/**
	 * This value is compared with the MODE extra of APPLI_OFFLINE_RESULT in
	 * receiveAppliOfflineResult.
	 */
	private static final int CONTROLLER_REBOOT = 3;

	/**
	 * 31 is 0x1F, the copy colour mask that receiveSysparam and the state builders write as a
	 * literal.
	 */
	private static final int COPY_COLOR_MASK = 31;

	private static final String TAG = "Auth:Serv_";

	/**
	 * This is the extra key of every resource object, read with getSerializableExtra in onStart
	 * and onReceive.
	 */
	public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

	/**
	 * A home display with this reason closes the soft keyboard and any input screen, and may end a
	 * before-app-startup request.
	 */
	private static final String SYSTEM_RESET = "SYSTEM_RESET";

	// Intent actions for SP mode
	private static final String SP_MODE_LOGIN_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGIN";
	/**
	 * These are the direct-mode actions. The SP ones answer with SP_MODE_LOGIN_RESULT or
	 * SP_MODE_LOGOUT_RESULT, and the REQUEST ones answer with LOGIN_RESULT or LOGOUT_RESULT.
	 */
	private static final String SP_MODE_LOGOUT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
	private static final String SP_MODE_LOGIN_RESULT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGIN_RESULT";
	private static final String SP_MODE_LOGOUT_RESULT_DIRECT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT_RESULT";
	/**
	 * This package-prefixed REQUEST_LOGOUT is a different action from the banner REQUEST_LOGOUT
	 * below, which ends with a space. The direct one also reports its result back.
	 */
	private static final String REQUEST_LOGOUT_DIRECT = "jp.co.velralio.advop.auth.REQUEST_LOGOUT";
	private static final String REQUEST_LOGIN_DIRECT = "jp.co.velralio.advop.auth.REQUEST_LOGIN";
	private static final String LOGIN_RESULT_DIRECT = "jp.co.velralio.advop.auth.LOGIN_RESULT";
	private static final String LOGOUT_RESULT_DIRECT = "jp.co.velralio.advop.auth.LOGOUT_RESULT";

	/**
	 * This action ends with a space, and the filter uses the same literal. receiveStartLogin
	 * handles it as a screen-driven login.
	 */
	public static final String START_LOGIN = "jp.co.velralio.advop.auth.START_LOGIN ";
	private static final String REQUEST_LOGOUT = "jp.co.velralio.advop.banner.REQUEST_LOGOUT ";

	/**
	 * These are the extras of RES_GET_AUTH_INFO. A failed answer carries only "result".
	 */
	private static final String RES_GET_AUTH_INFO_RESULT = "result";
	private static final String RES_GET_AUTH_INFO_USRNAME = "user_name";
	private static final String RES_GET_AUTH_INFO_PASSWORD = "password";
	private static final String RES_GET_AUTH_INFO_BILLING_CODE = "billing_code";
	private static final String RES_GET_AUTH_INFO_USRNAME_CHAR = "char_code_id_user_name";
	private static final String RES_GET_AUTH_INFO_PASSWORD_CHAR = "char_code_id_password";
	private static final String RES_GET_AUTH_INFO_MDL = "req_mod_name";
	private static final String RES_GET_AUTH_INFO_DRIVER_ENCRYPT = "driver_encryption";
	/**
	 * receiveStartLogin reads these two extras from both START_LOGIN and REQUEST_LOGIN, and a
	 * missing value becomes "".
	 */
	public static final String USER_ID = "user_id";
	public static final String PASSWORD = "password";
	/**
	 * This is sent with kind 1 when a logout is requested during an external (Eq) login.
	 */
	public static final String PRESSED_AUTH_BUTTON = "jp.co.velralio.advop.auth.PRESSED_AUTH_BUTTON";
	/**
	 * On arrival, mIsInitializeFinished is cleared, so resource broadcasts are processed again
	 * after an initialize().
	 */
	public static final String PANEL_WAKEUP_INFO = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
	/**
	 * receiveSuppressAsk treats this as an engine shutdown. It publishes a logout state, resets,
	 * and may stop the service.
	 */
	private static final String SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
	/**
	 * judgePrecedenceAuthEfficiency only considers power modes 4 and 5, and it may refuse them
	 * inside the configured time window.
	 */
	private static final String POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
	private static final String INTENT_EXTRA_KEY_POWER_MODE = "POWER_MODE";
	private static final int POWER_MODE_ENGINE_OFF = 4;
	private static final int POWER_MODE_STR = 5;

	/**
	 * SELECTED_LANGUAGE_CHANGE opens the language selector and drops an open login screen.
	 * LOCALE_CHANGED redraws the banner and the screens.
	 */
	public static final String SELECTED_LANGUAGE_CHANGE = "jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE";
	public static final String LANGUAGE_CHANGE_RECEIVE = "android.intent.action.LOCALE_CHANGED";
	/**
	 * This goes out after each condition-break result and from the direct-logout client, stamped
	 * with serialNumberOfLogoutRelatedIntent.
	 */
	private static final String LOGOUT_RESULT = "jp.co.velralio.advop.auth.LOGOUT_RESULT";
	/**
	 * This is sent as an ordered broadcast before LOGOUT_ASK. Its final result reaches
	 * receiveLogoutAsk, because receiver is passed as the result receiver.
	 */
	private static final String LOGOUT_ASK_SCANTOME = "jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME";

	/**
	 * The "mode" extra sets the static isLoginScreenAlwaysDisp. While it is true under user
	 * management, the cancel button only beeps.
	 */
	private static final String LOGIN_SCREEN_ALWAYS_DISP = "jp.co.velralio.advop.auth.LOGIN_SCREEN_ALWAYS_DISP";
	private static final String PUSH_FUNCTION_KEY = "PUSH_FUNCTION_KEY";
	private static final String LINK_START_ACTIVITY = "LINK_START_ACTIVITY";

	/**
	 * This is registered as an action name. Its ACTION_HOME extra drives receiveHome.
	 */
	public static final String INTENT_HOME = "com.android.launcher";

	/**
	 * These keys are read from both the NOTIFY broadcast and the GET result. They default to
	 * false, 0, 0 and 1 when absent.
	 */
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_ENABLE = "ENABLE";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_START_HOUR = "HOUR";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_START_MINUTE = "MINUTE";
	private static final String NOTIFY_PRECEDENCE_AUHT_EFFICIENCY_KEY_TERM = "TERM";
	/**
	 * This matches the 1000 ms delay that setNextGetPrecedenceAuthEfficiency uses before it asks
	 * again.
	 */
	private static final int RETRY_TIME_GET_PRECEDENCE_AUHT_EFFICIENCY = 1000;

	/**
	 * These match the literal limits in the loops. Up to three attempts are made for
	 * getAuthUserInfo and receiveGetAuthInfo, and the 503 retry waits 1000 ms.
	 */
	private static final int RETRY_COUNT = 3;
	private static final int RETRY_TIME_INTERVAL = 1000;

	/**
	 * On arrival, and only if the launcher was not shown during panel LCD off, the service resets
	 * through receiveNetworkDisconnect. The flag set afterwards keeps login unavailable until the
	 * next panel sleep.
	 */
	private static final String NETWORK_DISCONNECT_CONFIRM = "jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM";

	/**
	 * PANEL_STATE_RESULT values. OFF and SLEEP (1 and 2) mark a launcher shown under LCD off, and
	 * ON (0) clears that mark.
	 */
	private static final String KEY_PANEL_STATE_RESULT_PANEL_STATE = "PANEL_STATE";
	private static final int VAL_PANEL_STATE_RESULT_UNKNOWN = -1;
	private static final int VAL_PANEL_STATE_RESULT_ON = 0;
	private static final int VAL_PANEL_STATE_RESULT_OFF = 1;
	private static final int VAL_PANEL_STATE_RESULT_SLEEP = 2;
	/**
	 * This is the default used when reading the "resource" int from the logout-ask result.
	 */
	private static final int RESOURCE_DEFAULT_VALUE = -1;
	private static final int VALID_SETTING = 1;
	/**
	 * 13 is 0x0D, the printer colour mask written as a literal in the state builders.
	 */
	private static final int PRINTER_COLOR_MASK = 13;

	public static final String SHOW_LANGUAGE_CHANGE = "jp.co.velralio.advop.langswitcher.OPEN_SELECT_WINDOW";

	private static final String INTENT_ACTION_LUI_ONRESUME_CALLED = "jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED";

	/**
	 * A home display with this reason suppresses the login button and blocks the login screen
	 * under user management.
	 */
	private static final String STATE_INFO_PRE_CLOSE = "STATE_INFO_PRE_CLOSE";
	/**
	 * These are the configured limits. receiveAuthInfo and receiveSysparam fill them, sendAuthInfo
	 * broadcasts them, and receiveCerSettingAsk answers with them.
	 */
	private int auth_setting_limit_func_sys = 0;
	/**
	 * This is ORed into limit_func_sys before it is sent. 0x180 is 0x80 | 0x100, the
	 * cheetah_service and cheetah_designer bits, and the value is set only here and in initState.
	 */
	private int auth_setting_limit_func_sys_sp = 0x180;
	/**
	 * This is 1 when Sysparam reports a copy colour value of 0, and 0 otherwise. It is ANDed into
	 * every copy state, so a non-zero copy colour setting makes the copy state 0.
	 */
	private int auth_setting_limit_func_copy_color = 1;
	/**
	 * This holds bit 0 of the inverted legacy mask from AuthInfo. When it is 1, the copy setting
	 * takes the colour bits.
	 */
	private int auth_setting_limit_func_copy_tmp = 0;
	/**
	 * This is the complement of the Sysparam copy colour value masked to 5 bits. For example, 6
	 * (0b00110) gives 25 (0b11001).
	 */
	private int auth_setting_limit_func_copy_color_tmp = 0;
	/**
	 * This takes the colour bits when the legacy copy bit is 1, and 0 otherwise. Both
	 * receiveSysparam and receiveAuthInfo recompute it, so the order in which they arrive does not
	 * matter.
	 */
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
	/**
	 * These are the per-login limits published in CER_STATE. sendAuthCerStateInfo fills them after
	 * a login, sendAuthCerStateInfoInitialDisp fills them for the logged-out state, and
	 * spModeLogin and initState overwrite parts of them.
	 */
	private String auth_state_user_name = "";
	private String auth_state_user_id = "";
	private int auth_state_limit_func_sys = 0;
	/**
	 * This is ORed into limit_func_sys, and the default 0x180 keeps both cheetah roles unreported.
	 * SP login sets 0x100 for kind 0, leaving bit 0x80 clear, and 0x80 for kind 1, leaving bit
	 * 0x100 clear.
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
	 * Copy colour bits come from limit_func_copy shifted right by one and masked with 0x1F.
	 * Printer colour bits come from limit_func_printer shifted right by one and masked with 0x0D.
	 */
	private int auth_state_limit_func_copy_color = 0;
	private int auth_state_limit_func_printer_color = 0;

	/**
	 * These are snapshots taken at the end of sendAuthCerStateInfoInitialDisp. Every later
	 * CER_STATE sends them as the *_logout extras, even during a login.
	 */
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
	 * This is a copy of auth_state_sdkj_list, made when the logged-out state was last computed.
	 */
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list_logout = new ArrayList<HashMap<String, Object>>();

	/**
	 * ticket_info_exist equal to 1 together with a pending SendCerStateTask makes sendCerState
	 * send nothing. The user address is null after sendAuthCerStateInfoInitialDisp and "" after
	 * initState.
	 */
	private int ticket_info_exist = 0;
	private double ticket_info_entryid = 0;
	private String ticket_info_user_address = "";
	/**
	 * This is the "result" boolean of the latest logout-ask answer. It is read and written under
	 * MutexObj together with isTimeOutOperate.
	 */
	private boolean isScanRet;

	/**
	 * The values of loginState. isNowLogin treats LOGIN, LOGIN_SP, LOGOUT_OPERATING and
	 * LOGOUT_CANCEL as logged in. INITIAL_WAIT lasts until AuthInfo is processed or logic
	 * customizing has finished initializing.
	 */
	private static final int STATE_LOGIN = 0;
	private static final int STATE_LOGIN_OPERATING = 1;
	private static final int STATE_LOGOUT = 2;
	private static final int STATE_LOGOUT_OPERATING = 3;
	private static final int STATE_INITIAL_WAIT = 4;
	private static final int STATE_LOGOUT_CANCEL = 5;
	private static final int STATE_LOGIN_CANCEL = 6;
	/**
	 * STATE_LOGIN_SP is a service-mode login that never goes through CATS. It ends through
	 * receiveSpModeLogout or through a logout request that SpLogoutManager allows.
	 */
	private static final int STATE_LOGIN_SP = 7;
	/**
	 * This is set by receiveLoginFailCode only during STATE_LOGIN_OPERATING. The login-fail
	 * screens show it.
	 */
	private String loginFailCode;

	/**
	 * LOGOUT_COMFIRM continues a logout after the confirmation screen with factor 0, and
	 * LOGOUT_COMFIRM_CANCEL returns to STATE_LOGIN. The spelling is the action name as it stands.
	 */
	public static final String LOGOUT_COMFIRM = "jp.co.velralio.advop.auth.LOGOUT_COMFIRM";
	public static final String LOGOUT_COMFIRM_CANCEL = "jp.co.velralio.advop.auth.LOGOUT_COMFIRM_CANCEL";

	/**
	 * This is sent when the cancel button closes an open login screen.
	 */
	private static final String NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN";
	private static final String LOGOUT_RESULT_RESULT = "result";

	/**
	 * This is sent as an ordered broadcast carrying a serial number. An app can veto the logout by
	 * setting "result" false in the result extras, which receiveLogoutAsk reads.
	 */
	private static final String LOGOUT_ASK = "jp.co.velralio.advop.auth.LOGOUT_ASK";

	private static final String LOGOUT = "LOGOUT";

	/**
	 * The code uses the literal 300 ms and 10000 ms in place of these constants, with the same
	 * values.
	 */
	private static final long WAIT_FOR_SURPLUS_HIDE_LOGIN_SCREEN = 300;
	private static final long WAIT_FOR_SURPLUS_HIDE_LOGOUT_WAIT_SCREEN = 10000;
	private static final long WAIT_FOR_HOME_KEY_HIDE_LOGIN_SCREEN = 300;

	private static final String MODE = "mode";
	private static final String VALUE_ON = "on";
	private static final String VALUE_OFF = "off";
	private static final String KEY_DISP = "disp";
	private static final String VALUE_HOME_ON = "on";
	private static final String VALUE_HOME_OFF = "off";

	/**
	 * This is true when the last AuthDeviceStatus reported "1", and onCreate and initState start
	 * it as true. The login screen and the one-shot manager receive every change.
	 */
	private boolean isAuthDeviceStatus;
	/**
	 * This is true once a Sysparam carried SP service info. It goes out as the "init" extra with
	 * the SP key codes.
	 */
	private boolean isInitSpModeInfo;
	/**
	 * A non-zero value blocks every SP-mode login in receiveChangeSpModeAction.
	 */
	private int spModeProtect;

	/**
	 * This equals the 1000 ms delay that receiveCerCondBreakAsk uses before condBreakTimeout runs.
	 */
	private static final int TIMEOUT_TIME = 1000;

	/**
	 * This equals the 300 ms delay used for DeleteLoginScreenTask and HideAuthScreenTask.
	 */
	private static final int WAIT_FOR_CLOSE_LOGIN_SCREEN_HOME_KEY = 300;
	/**
	 * This holds the current IC card connection state. It starts as CONNECT, and setIccStatus
	 * keeps the one-shot manager and the login screen in step with it.
	 */
	private IccState iccState;

	/**
	 * This client receives logic-customize results. The only one that has an effect is the
	 * initialize result.
	 */
	private AbstractAuthLogicClient mAuthLogicClient;

	// 認証制御システム
	private CCSAuthManager mCCSAuthCustomManager;

	/**
	 * These exist only when AuthCustomInfo reports logic customizing. They are created once in
	 * createLogicCustomizeInstances and unregistered in onDestroy.
	 */
	private AuthCustomReceiver mAuthCustomReceiver;
	private SdkAccounting mSdkAccounting;
	private SdkAuthCustomLogic mSdkAuthCustomLogic;
	/**
	 * This manager decides which apps are disabled in CER_STATE. It may throw
	 * IllegalStateException, and sendCerState then retries later.
	 */
	private AplAclManager mAplAclManager;

	/**
	 * This is the event receiver. It also serves as the final receiver of the ordered broadcasts
	 * this service sends, so their results come back into its onReceive.
	 */
	private BroadcastReceiver receiver;
	private PanelStateManager mPanelStateManager;
	/**
	 * This stays null until a valid precedence setting arrives. While it is null,
	 * receivePowerModeAsk accepts every power mode request.
	 */
	private PrecedenceAuthEfficiency precedenceAuthEfficiency;
	private AbstractStateManager mStateManager;
	/**
	 * These hold the option smart keyboard texts. They are passed along with every login screen
	 * display.
	 */
	private String optionSkbGuide;
	private String optionSkbTitle;

	/**
	 * The flag is static, so it is shared by any instances of this class. The
	 * LOGIN_SCREEN_ALWAYS_DISP broadcast sets it.
	 */
	private static boolean isLoginScreenAlwaysDisp = false;
	private AbstractDynamicBroadcastReceiver mCCSAuthCustomManagerSystemReceiver;
	/**
	 * This is the extra name of the serial number attached to LOGOUT_ASK and LOGOUT_RESULT.
	 */
	private static final String INTENT_EXTRA_KEY_SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT = "SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT";
	private static final String INTENT_EXTRA_KEY_RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";

	//
	// Member classes
	//

	private class SendCerStateTask implements Runnable {
		@Override
		public void run() {
			// This runs 30 s after the ACL manager refused to build the disabled-app list, or at
			// once when the ACL data becomes available.
			Log.i(TAG, "SendCerStateTask run");
			// The field is cleared before sendCerState runs. Otherwise sendCerState would see a
			// pending task and, with a ticket present, send nothing.
			mSendCerStateTask = null;
			mAplAclManager.setRunTask();
			sendCerState(AuthCerState.Reason.LOGIN);
		}
	}

	/**
	 * The constructor runs on the main thread, so this handler's callbacks run there too.
	 * Background tasks post through it to change state safely with respect to onReceive.
	 */
	private final Context context = this;

	private final Handler handler = new Handler();

	/**
	 * This holds the package name and is put into RESPONCE_APPLI_NAME when a power mode request is
	 * refused.
	 */
	private String appName; //自アプリパッケージ名

	/**
	 * This is the lock shared by condBreakTimeout and receiveLogoutAsk. It makes the decision to
	 * answer the condition break happen once.
	 */
	private Object MutexObj;

	/**
	 * This is static and changed by DISP_USER_TOOL_INFO. While it is "on", a logout does not
	 * return to home and SP login is refused.
	 */
	private static String user_tool_disp_state = "off";

	/**
	 * It stays null until the launcher first reports its state, and isAuthInfoReady returns false
	 * until then. After that it holds "on" or "off".
	 */
	private static String home_disp_state = null;

	private int loginState;

	/**
	 * These helpers are shared with the IC card status manager and the before-app-startup manager,
	 * both wired up in onCreate.
	 */
	private PriorityAppSetting priorityAppSetting = null;

	/**
	 * This controls every screen shown by this service. Its getScreenState value guards most state
	 * transitions.
	 */
	private LoginScreenControl loginScreen;

	/**
	 * This holds the latest AuthInfo. setAuthInfo copies the reference to the one-shot manager and
	 * the login screen.
	 */
	private AuthInfo authInfo;

	/**
	 * This is true while a condition break waits for app answers. Whichever of receiveLogoutAsk or
	 * condBreakTimeout answers first sets it false.
	 */
	private boolean isTimeOutOperate;

	/**
	 * This is set by DISPLAY_LOGIN_SCREEN. It lets canLoginDispState allow a login while home is
	 * off, and it is cleared by a login, a cancel and a home display.
	 */
	private boolean mIsColorModeAuthRequested = false;

	/**
	 * These are the SP-mode extras and actions, together with the kind values 0 (service) and 1
	 * (designer).
	 */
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
	/**
	 * The service key code is the header, the common part and the footer joined together (1+6+3 =
	 * 10 bytes). The designer code is 3+6+1 = 10 bytes. receiveSysparam overwrites the common part
	 * in place, and the array keeps its fixed length.
	 */
	private final byte[] keycode_set_sp_common = new byte[]{1, 9, 2, 2, 9, 6};
	private final byte[] keycode_set_service_header = new byte[]{12};
	private final byte[] keycode_set_service_footer = new byte[]{11, 11, 33};
	private final byte[] keycode_set_designer_header = new byte[]{12, 0, 11};
	private final byte[] keycode_set_designer_footer = new byte[]{33};

	/**
	 * This is true when the home screen was shown because of PUSH_FUNCTION_KEY. The login button
	 * then stays off and the login screen is blocked under user management.
	 */
	private boolean mIsHomeDispReasonPushFuncKey = false;

	/**
	 * This is set once mCCSAuthCustomManager.initialize has been called, and the reboot and
	 * suppress handlers clear it.
	 */
	private boolean logicCustomizeInitialized = false;

	/**
	 * These hold pending delayed runnables. A non-null value means a task is posted and has not
	 * yet run, and it is cancelled with removeCallbacks before being replaced.
	 */
	private Runnable currentHideAuthScreenTask = null;

	private Runnable currentHideLogoutWaitScreenTask = null;

	private Runnable homeKeyDeleteLoginWaitScreenTask = null;

	/**
	 * This holds the last PANEL_STATE_RESULT, and starts as unknown (-1).
	 */
	private int mPanelStateResult = VAL_PANEL_STATE_RESULT_UNKNOWN;

	/**
	 * This is true when the launcher was shown while the panel was off or asleep. It blocks the
	 * network-disconnect reset until the panel reports ON.
	 */
	private boolean mIsLauncherShownUnderPanelLcdOff = false;

	private CustomAuthSettingManager mCustomAuthSettingManager = null;

	private ControllerStatusManager mControllerStatusManager = null;

	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager = null;

	// 制限機能名とビット値の対応
	private HashMap<String, Integer> mLimitList = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;

		{
			// These are the role names and bits used for CER_SETTING and the ask answers. The
			// values equal the BIT_LIMIT_FUNC_* constants, so 1 is machine_admin and 256 is
			// cheetah_designer.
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

	/**
	 * This is the external (equipment) authentication state. While it is EQ_LOGIN, the banner is
	 * not told about logins and logout requests send PRESSED_AUTH_BUTTON.
	 */
	private EventNotifyState.EqAuthState mEqState = EventNotifyState.EqAuthState.EQ_LOGOUT;

	/**
	 * The first Eq result always triggers a login or logout notice. Later ones only trigger one
	 * when the Eq state changes.
	 */
	private boolean isInitialCalledReceiveLoginResultEq = true;

	/**
	 * This is true from an accepted REQUEST_LOGIN until its result, and it both blocks a second
	 * direct login and selects the LOGIN_RESULT reply.
	 */
	private boolean isDirectLoginProcessing = false;

	/**
	 * This is set for LCD-off, auto and direct logouts. A refused condition break then returns
	 * silently to STATE_LOGIN instead of showing the logout-fail screen.
	 */
	private boolean isDirectOrAutoLogoutProcessing = false;

	/**
	 * This is true for an SP login made through SP_MODE_LOGIN with a matching key code. It goes
	 * out as is_remote_login.
	 */
	private boolean isDirectSpState = false;

	private boolean isDispStopInfo = false;

	/**
	 * onStart only handles the first intent it receives. Later starts leave everything to the
	 * registered receiver.
	 */
	private boolean mIsEnableDynamicReceiver = false;

	/**
	 * These clients wait for a logout outcome. receiveCerCondBreakResult notifies them with the
	 * result and clears the list.
	 */
	private List<AuthenticationClient> mAuthenticationClientList = new ArrayList<>();

	/**
	 * The SdkJ entries, in order. An entry's position is the bit index used in the
	 * diff_cert_apli_sdkj masks.
	 */
	private List<SdkJInfo.Sdkj> sdkJList = new ArrayList<>();

	private OneshotAuthManager oneshotAuthManager = null;

	private AuthScreenOverLegacyUiManager authScreenOverLegacyUiManager = null;

	private AuthSettingManager authSettingManager = null;

	private ControllerIcCardStatusManager mControllerIcCardStatusManager = null;

	private PrefsImportMode mPrefsImportMode = null;

	private boolean mLuiDispState = false;

	/**
	 * This holds the AuthCerStateInfo of the current normal login, or null. A second successful
	 * result with another entry id counts as a double login.
	 */
	private AuthCerStateInfo authCerStateInfoNormal = null;

	/**
	 * This holds the AuthCerStateInfo of the current external login. While it is set, the
	 * service-person logout block in receiveReqLogout does not apply.
	 */
	private AuthCerStateInfo authCerStateInfoEq = null;

	/**
	 * This is incremented after every LOGOUT_ASK and every LOGOUT_RESULT, so each broadcast
	 * carries a distinct number, starting at 1.
	 */
	private long serialNumberOfLogoutRelatedIntent = 1L;

	private SingleCatsClient mSingleCatsClient = null;

	private String mHomeDispReason = null;

	/**
	 * These hold the last intents sent, so identical CER_SETTING intents, and CER_STATE intents
	 * with reason OTHER, are not broadcast again.
	 */
	private Intent mAuthSettingIntent = null;

	private Intent mAuthStateIntent = null;

	private SpLogoutManager mSpLogoutManager = null;

	/**
	 * sendAuthInfoAndAuthCerState publishes only once both Sysparam and SdkJInfo have arrived
	 * since the last initState.
	 */
	private boolean mIsReceiveSysparam = false;

	private boolean mIsReceiveSdkjInfo = false;

	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager = null;

	/**
	 * This marks a logout that happened while the user tool was shown. The move to home then waits
	 * until DISP_USER_TOOL_INFO reports "off".
	 */
	private boolean isLogoutOnUserTool = false;

	/**
	 * This records which app blocked the last logout, so the logout-fail screen can name it.
	 */
	LogoutLockAppNameManager mLogoutLockAppNameMan = null;

	/**
	 * Once an ACTION_HOME extra has arrived, the launcher-customize answers no longer set
	 * home_disp_state.
	 */
	private boolean mIsActionHomeReceived = false;

	/**
	 * This is set by initialize(). While it is true, AuthInfo, AuthCerStateInfo, Sysparam and
	 * SdkJInfo are ignored until PANEL_WAKEUP_INFO clears it.
	 */
	private boolean mIsInitializeFinished = false;

	private boolean mIsUnitBoot = false;

	/**
	 * This is non-null while a CER_STATE retry is posted. sendCerState cancels it before building
	 * a new state.
	 */
	private SendCerStateTask mSendCerStateTask = null;

	/**
	 * This maps a user id to the customized priority app id set through StateManager. doLogout
	 * clears it, and CER_STATE looks it up by auth_state_user_id.
	 */
	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap = new ConcurrentHashMap<>();

	/**
	 * This is true from the detection of a double login until the forced logout succeeds or
	 * initState resets it.
	 */
	private boolean mIsLogoutModeForIllegalLogin = false;

	/**
	 * This runs 1000 ms after the logout asks were sent. If no app refused in time, it accepts the
	 * condition break unless a logout lock is registered.
	 */
	private final Runnable condBreakTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("Auth:Serv_", "RUN start");
			synchronized(MutexObj)
			{
				// receiveLogoutAsk clears this flag after it has already answered "0", so nothing
				// is sent twice.
				if(isTimeOutOperate)
				{
					if(mLogoutLockAppNameMan.isLogoutLock())
					{
						Log.i("Auth:Serv_", "CerCondBreakAsk NG isLockedLogout");
						answerCerCondBreak("0");
					}
					else
					{
						Log.i("Auth:Serv_", "condBreakTimeout:run: answerCerCondBreak ok");

						answerCerCondBreak("1");
					}
				}
				// It is reset even when nothing was sent, so a late answer from an app is ignored.
				isTimeOutOperate = false;
			}
			Log.d("Auth:Serv_", "RUN end");
		}
	};
	private boolean isLogicCustomizeInitializeFinished = false;

	private boolean mIsNowLoginOperating = false;

	/**
	 * The panel listener. Sleep disables login and redraws the screens, and waking re-enables
	 * login unless a network disconnect was confirmed since the last sleep.
	 */
	private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener =
			new PanelStateManager.PanelStateChangeListener() {
		@Override
		public void notifyPanelStateChanged(PanelStateManager.PanelState panelState) {
			DebugLogger.outputDebugLog("Auth:Serv_", "notifyPanelStateChanged state[" + panelState + "]");
			if(panelState == PanelStateManager.PanelState.SLEEP) {
				mIsLoginAvailable = false;
				initialDisplay();
				updateAuthButton();
				// Clearing the flag here lets the next wake-up make login available again.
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

	/**
	 * This listens to the home-key app's visibility. When the app appears it cancels a pending
	 * hide of the home state. When it disappears it posts, after 300 ms, the closing of a
	 * half-entered login.
	 */
	private HomeKeyAppDisplayStateListener mHomeKeyAppDisplayStateListener =
			new HomeKeyAppDisplayStateListener() {
		@Override
		public void notifyDisplayChanged(boolean disp) {
			Log.i("Auth:Serv_", "notifyDisplayChanged disp[" + disp + "]");
			if(disp) {
				// A pending HideAuthScreenTask would mark home off. The app is now shown, so the
				// state is set to off directly and the task is dropped.
				if(currentHideAuthScreenTask != null) {
					handler.removeCallbacks(currentHideAuthScreenTask);
					currentHideAuthScreenTask = null;
					home_disp_state = "off";
					mHomeDispReason = null;
				}
				initialDisplay();
			} else {
				// Only one close task is kept. Repeated hide notices within 300 ms do not stack
				// up.
				if(homeKeyDeleteLoginWaitScreenTask == null) {
					homeKeyDeleteLoginWaitScreenTask = new DeleteLoginScreenTask();
					handler.postDelayed(homeKeyDeleteLoginWaitScreenTask, 300);
				}
			}
			updateAuthButton();
		}
	};

	/**
	 * This fires when ACL user data becomes available. A CER_STATE retry that was waiting 30 s is
	 * restarted at once.
	 */
	private AclUserInfoManager.EnableGetUserAclDataListener mEnableGetUserAclDataListener =
			new AclUserInfoManager.EnableGetUserAclDataListener() {
		@Override
		public void notifyEnableGetUserAclData() {
			Log.i("Auth:Serv_", "notifyEnableGetUserAclData task:" + mSendCerStateTask);
			if (mSendCerStateTask != null){
					handler.removeCallbacks(mSendCerStateTask);
					mSendCerStateTask = new SendCerStateTask();
					handler.post(mSendCerStateTask);
			}
		}
	};

	/**
	 * This closes an input screen left open after the home-key app hid. In STATE_LOGIN_OPERATING
	 * it cancels PIN or password entry, and in SP login it only closes the display.
	 */
	private class DeleteLoginScreenTask implements Runnable {
		public DeleteLoginScreenTask() {
		}

		@Override
		public void run() {
			if(loginState == STATE_LOGIN_OPERATING) {
				closeLoginUserInfoInputScreen();
			} else if(loginState == STATE_LOGIN_SP) {
				loginScreen.closeDisplay();
			}
			homeKeyDeleteLoginWaitScreenTask = null;
		}
	};
	public AuthService()
	{
	}

	/**
	 * User authentication management means both bits 0x02 and 0x10 are set in AuthInfo.getAdmin().
	 * For example, 0x12 gives true while 0x02 alone gives false, and no AuthInfo gives false.
	 */
	private boolean nowUserAuthManagement()
	{
		boolean ret = false;
		if(authInfo != null)
		{
			// user_admin | certificate_user
			int checkbit = 18;
			if((authInfo.getAdmin() & checkbit) == checkbit)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * This returns true when any of bits 0x01 to 0x08 is set and user management is off. For
	 * example, 0x01 gives true, 0x12 gives false because user management wins, and 0x10 gives
	 * false.
	 */
	private boolean nowAdminAuthManagement()
	{
		boolean ret = false;
		if(authInfo != null && nowUserAuthManagement() == false)
		{
			// machine_admin | user_admin | doc_admin | network_admin
			int checkbit = 15;
			if((authInfo.getAdmin() & checkbit) > 0)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * This decides whether the login screen may open now. It requires ready AuthInfo and
	 * mIsLoginAvailable. Under admin management it also requires the user tool to be closed.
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
					// With home shown, the login screen is refused for PUSH_FUNCTION_KEY,
					// STATE_INFO_PRE_CLOSE and LINK_START_ACTIVITY reasons. It is allowed in other
					// cases, and during a before-app-startup request it stays allowed.
					if ("on".equals(home_disp_state)) {
						if(!mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
							ret =  (mIsHomeDispReasonPushFuncKey ||
									"STATE_INFO_PRE_CLOSE".equals(mHomeDispReason) ||
									"LINK_START_ACTIVITY".equals(mHomeDispReason)) ? false : true;					
						}
					}
					else if(!mIsColorModeAuthRequested
								&& !mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
						// With home hidden, a login is only possible for a colour-mode request or
						// while the home-key app is shown.
						ret = false;
					}
				}
				else if(nowAdminAuthManagement())
				{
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

	/**
	 * This tells the banner which button to show. The value is one of the AUTH_BUTTON_* action
	 * strings.
	 */
	private void dispAuthButton(String disp) {
		Log.i("Auth:Serv_", "dispAuthButton disp[" + disp + "]");
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_BUTTON");
		intent.putExtra("value", disp);
		sendBroadcast(intent);
	}

	/**
	 * This closes a login screen the user was typing into. The waiting and empty screens are left
	 * alone, so a login already sent to CATS is not interrupted.
	 */
	private void closeLoginUserInfoInputScreen()
	{
		Log.d("Auth:Serv_", "closeLoginUserInfoInputScreen loginState[" + loginState + "] screenState[" + loginScreen.getScreenState() + "]");
		if(loginState == STATE_LOGIN_OPERATING)
		{
			loginScreen.closeIme();
			int screenState = loginScreen.getScreenState();
			if(screenState != LoginScreenControl.SCREEN_STATE_LOGIN_WAITTING &&
				screenState != LoginScreenControl.SCREEN_STATE_NON)
			{
				loginState = STATE_LOGOUT;
				loginScreen.closeDisplay();
				// An open IC card password or PIN prompt is cancelled on CATS as well. Otherwise
				// the device would keep waiting for input.
				if(screenState == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_PASSWORD)
				{
					mSingleCatsClient.inputPassCancel();
				}
				else if(screenState == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_PIN)
				{
					mSingleCatsClient.inputPinCancel();
				}
			}
		}
	}

	/**
	 * This builds the collaborators in dependency order. loginScreen and oneshotAuthManager must
	 * exist before setAuthInfo, setIccStatus and setAuthDeviceStatus, which push values into both.
	 * MutexObj must exist before the receiver is registered and can fire.
	 */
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

		// This stays in STATE_INITIAL_WAIT until the first AuthInfo, or the logic-customize
		// initialization, moves it to STATE_LOGOUT.
		loginState = STATE_INITIAL_WAIT;

		loginScreen = new LoginScreenControl();
		oneshotAuthManager = new OneshotAuthManager(this, loginScreen, mSingleCatsClient, null);
		oneshotAuthManager.registerReceiver();

		authScreenOverLegacyUiManager = new AuthScreenOverLegacyUiManager(this, loginScreen, mSingleCatsClient);
		authScreenOverLegacyUiManager.init();

		authSettingManager = AuthSettingManager.getInstance(this);
		mCustomAuthSettingManager = new CustomAuthSettingManager(this, authSettingManager);

		// The receiver is created here but registered later by registReceiveAction, after the
		// initial values below are set.
		receiver = new AuthEventReceiver();

		// Starting with null keeps isAuthInfoReady false until a real AuthInfo arrives.
		setAuthInfo(null);

		spModeProtect = 0;

		loginFailCode = "";

		//ICC接続
		setIccStatus(IccState.CONNECT);

		//基板認証接続
		setAuthDeviceStatus(true);

		//オプションスマートカード情報設定
		setOptionSkbInfo("", "");

		// These start false so that no condition break is pending at start-up.
		isTimeOutOperate = false;
		isScanRet = false;

		MutexObj = new Object();

		//呼び出したいIntentをAndroidに登録
		registReceiveAction();

		//CPSからAplの起動・終了イベントの受信開始要求
		Intent intent1 = new Intent("com.android.launcher.action.GET_DISP_INFO");
		// This asks the launcher to start reporting app display events.
		sendBroadcast(intent1);

		Intent boot_intent = new Intent();
		boot_intent.setAction("jp.co.velralio.advop.auth.AUTHENTICATE_BOOT_COMP");
		sendBroadcast(boot_intent);

		// This announces the SP key codes before any Sysparam arrives, with "init" false and
		// protect 0.
		sendSpModeInfoChanged();

		precedenceAuthEfficiency = null;

		// The login screen needs the context and the CATS client before any display call.
		// Logic-customize instances are only created when AuthCustomInfo asks for them.
		loginScreen.setInitialize(this, mSingleCatsClient);
		if(AuthCustomInfo.getInstance().isLogicCustomize()) {
			createLogicCustomizeInstances();
		}

		priorityAppSetting = PriorityAppSetting.getInstance();
		priorityAppSetting.init(this);

		// The panel manager gets this service as its server and is registered as a receiver with
		// its own filter. onDestroy unregisters it.
		PanelStateManager stateMan = new PanelStateManager(getPackageName());
		mPanelStateManager = stateMan;
		mPanelStateManager.setAuthenticationServer(this);
		mPanelStateManager.setContext(this);
		mPanelStateManager.addPanelStateChangeListener(mPanelStateChangeListener);
		registerReceiver(mPanelStateManager, mPanelStateManager.createFilter());

		// This registers with the shared ControllerStatusManager. onDestroy unregisters it, so the
		// manager does not keep calling a destroyed service.
		mControllerStatusManager = ControllerStatusManager.getInstance(getApplicationContext());
		mControllerStatusManager.registerClient(this);

		// The IC card manager gets the panel manager, the connection status and the CATS client.
		// The panel manager, priority app setting and login screen then share it.
		mControllerIcCardStatusManager = new ControllerIcCardStatusManager(this,
				mPanelStateManager,
				ConnectionStatusManager.getInstance(),
				mSingleCatsClient);
		mPanelStateManager.setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		priorityAppSetting.setControllerIcCardStatusManager(mControllerIcCardStatusManager);
		loginScreen.setControllerIcCardStateManager(mControllerIcCardStatusManager);

		// This starts the query for the custom authentication kind, whose answer AuthCustomInfo
		// keeps.
		AuthCustomInfo.getInstance().startCustomAuthKindAsk(this);

		// The before-app-startup manager calls back through setClient(this). onDestroy clears it
		// with setClient(null).
		mAuthBeforeAppStartupManager = AuthBeforeAppStartupManager.getInstance(this);
		mAuthBeforeAppStartupManager.setClient(this);
		priorityAppSetting.setAuthBeforeAppStartupManager(mAuthBeforeAppStartupManager);

		mSpLogoutManager = SpLogoutManager.getInstance(this);
		mSpLogoutManager.setAuthenticationServer(this);

		// While a post-import process is pending, receiveAuthInfo and receiveLoginResult ignore
		// their input. readPostImportProcess re-runs the unfinished import step.
		mPrefsImportMode = PrefsImportMode.getInstance(this);
		//import処理の再実行
		mPrefsImportMode.readPostImportProcess();

		// This subscribes to home-key app visibility and asks for its setting.
		mCheetahAppDisplayStateManager = CheetahAppDisplayStateManager.getInstance(this);
		mCheetahAppDisplayStateManager.addListener(mHomeKeyAppDisplayStateListener);
		mCheetahAppDisplayStateManager.requestHomeKeyAppSetting();

		//ログアウトロックアプリ名管理開始
		mLogoutLockAppNameMan = LogoutLockAppNameManager.getInstance((AuthService)context);
		// This starts with no logout lock recorded.
		mLogoutLockAppNameMan.initLockAppName();

		// Acl設定管理開始
		mAplAclManager = AplAclManager.getInstance((AuthService)context);
		// The ACL manager queries this server for the login state, and notifies the listener when
		// user ACL data becomes available.
		mAplAclManager.setAuthenticationServer(this);
		mAplAclManager.addListener(mEnableGetUserAclDataListener);
	}

	/**
	 * Only receiveInitializeResult acts. It completes the AuthInfo handling that receiveAuthInfo
	 * skipped while logic customizing was preparing.
	 */
	private class AuthLogicClient implements AbstractAuthLogicClient {

		@Override
		public void receiveLoginResult(EventLoginResult loginResult) {
			// do nothing
		}

		@Override
		public void receiveLoginCancelResult(EventLoginCancelResult loginCancelResult) {
			// do nothing
		}

		@Override
		public void receiveLogoutResult(EventLogoutResult logoutResult) {
			// do nothing
		}

		@Override
		public void receiveInitializeResult() {
			// The finished flag has to be set before handleAuthInfoChanged, so
			// prepareLogicCustomize reports ready from then on.
			isLogicCustomizeInitializeFinished = true;
			loginState = STATE_LOGOUT;

			handleAuthInfoChanged();
		}
	}

	/**
	 * Create logic related instances to use in logic customizing.
	 */
	private void createLogicCustomizeInstances() {
		// The null check makes this idempotent, so onCreate and later calls create the instances
		// only once.
		if (mCCSAuthCustomManager == null) {
			Log.d("Auth:Serv_", "createLogicCustomizeInstances");
			mCCSAuthCustomManager = new CCSAuthManager(getApplicationContext());
			mSdkAuthCustomLogic = new SdkAuthCustomLogic();

			mStateManager = new StateManager();
			mAuthLogicClient = new AuthLogicClient();
			mAuthCustomReceiver = new AuthCustomReceiver();

			// The CCS manager is wired with the stub StateManager, the SDK logic server and an
			// extended-auth listener before its receivers are registered.
			mCCSAuthCustomManager.setStateManager(mStateManager).setAuthCustomLogicServer(mSdkAuthCustomLogic).setAuthExListener(new AuthExListener(getApplicationContext()));

			// This is an inner receiver of the CCS manager, created through the qualified new
			// syntax.
			mCCSAuthCustomManagerSystemReceiver = mCCSAuthCustomManager.new SystemBroadcastReceiver();

			AuthCustomData authCustomData = AuthCustomInfo.getInstance().getAuthCustomData();
			// An accounting server is only attached when the custom data lists the ACCOUNTING
			// kind.
			if (authCustomData.getKindList().contains(AuthCustomKind.ACCOUNTING)) {

				mSdkAccounting = new SdkAccounting();
				mSdkAccounting.setContext(context);
				mCCSAuthCustomManager.setAccountingServer(mSdkAccounting);
			}

			mSdkAuthCustomLogic.setContext(this);

			mAuthCustomReceiver.addCustomAuthReadyNotifier(mSdkAuthCustomLogic);

			// Each receiver is registered with its own filter and the permission it reports, so
			// only senders holding that permission reach it.
			registerReceiver(mSdkAuthCustomLogic, mSdkAuthCustomLogic.createFilter(),mSdkAuthCustomLogic.getReceivePermission(), null);
			registerReceiver(mCCSAuthCustomManager, mCCSAuthCustomManager.createFilter(),mCCSAuthCustomManager.getReceivePermission(), null);
			registerReceiver(mAuthCustomReceiver, mAuthCustomReceiver.createFilter(),mAuthCustomReceiver.getReceivePermission(), null);
			registerReceiver(mCCSAuthCustomManagerSystemReceiver, mCCSAuthCustomManagerSystemReceiver.createFilter(),mCCSAuthCustomManagerSystemReceiver.getReceivePermission(), null);
			
		}
	}

	/**
	 * Check whether logic customize preparation finished. 
	 * @return true while preparation is still in progress, false otherwise
	 */
	private boolean prepareLogicCustomize() {
		// This returns true while logic customizing still needs time. receiveAuthInfo then stays
		// in STATE_INITIAL_WAIT and returns early.
		boolean needPrepare = false;
		Log.d("Auth:Serv_", "prepareLogicCustomize");
		AuthCustomData authCustomData = AuthCustomInfo.getInstance().getAuthCustomData();
		if (AuthCustomInfo.getInstance().isLogicCustomize()) {
			// The first call starts initialization and returns true, and later calls return true
			// until receiveInitializeResult sets the finished flag. Without logic customizing, it
			// returns false at once.
			if (logicCustomizeInitialized) {
				if (isLogicCustomizeInitializeFinished) {
					Log.d("Auth:Serv_", "start LogicCustomize.");
				} else {
					Log.d("Auth:Serv_", "LogicCustomize is preparing.");
					needPrepare = true;
				}
			} else {
				// initialize is called once. The reboot and suppress handlers clear
				// logicCustomizeInitialized so it runs again after a reset.
				mCCSAuthCustomManager.initialize(mAuthLogicClient, authCustomData, this);
				logicCustomizeInitialized = true;
				needPrepare = true;
			}
		} else {
			Log.d("Auth:Serv_", "need not prepare");
		}
		return needPrepare;
	}

	/**
	 * Resource changes may start the service with an intent. Only the first start dispatches
	 * AuthInfo, AuthCerStateInfo or Sysparam to the same handlers the receiver uses.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {

			String action = intent.getAction();
			Serializable obj = intent.getSerializableExtra("RESOURCE_OBJECT");

			// The flag is set before dispatch, so later onStart calls skip everything.
			if (!mIsEnableDynamicReceiver) {
				mIsEnableDynamicReceiver = true;

				// Only the log call sits inside this if. The dispatch below still runs for every
				// action.
				if (!"jp.co.velralio.cheetah.action.RUN_SERVICE_AUTH"
						.equals(action))
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");

				if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo".equals(action)) {
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");
					receiveAuthInfo((AuthInfo) obj);

				} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo"
						.equals(action)) {
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");
					receiveLoginResult((AuthCerStateInfo) obj);
				
				} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam".equals(action)) {
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");
					receiveSysparam((Sysparam) obj);
				}
			}
		}
	}

	/** Registers the broadcast actions handled by the receiver */
	private void registReceiveAction() {
	
		// The filter covers every action the event receiver handles by registration. LOGOUT_ASK,
		// LOGOUT_ASK_SCANTOME and GET_PRECEDENCE_AUHT_EFFICIENCY are not in it; they reach
		// onReceive as results of the ordered broadcasts that pass receiver as the final receiver.
		IntentFilter filer = new IntentFilter();

		// These three values end with a space, like their constants, so only senders using the
		// same spaced string match.
		filer.addAction("jp.co.velralio.advop.banner.DISPLAY_LOGIN ");
		filer.addAction("jp.co.velralio.advop.banner.REQUEST_LOGOUT ");
		filer.addAction("jp.co.velralio.advop.auth.START_LOGIN ");

		filer.addAction("jp.co.velralio.advop.auth.CANCEL_LOGIN");
		filer.addAction("jp.co.velralio.advop.auth.CANCEL_LOGOUT");
		filer.addAction("jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ");

		// The DID_CHANGE_RESOURCE broadcasts carry serialized resource objects under
		// RESOURCE_OBJECT.
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginCancelResult");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutCancelResult");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPinRequest");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPassRequest");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginFailCode");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutFailReason");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccOptionSkb");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPinFail");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPassFail");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccReadStatus");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginExec");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SkbTimerClose");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT");
		filer.addAction("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK");

		filer.addAction("jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH");

		filer.addAction("jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE");

		filer.addAction("jp.co.velralio.advop.auth.CER_SETTING_ASK");
		filer.addAction("jp.co.velralio.advop.auth.CER_STATE_ASK");
		filer.addAction("jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD");
		filer.addAction("jp.co.velralio.advop.auth.ICC_INPUT_PIN");
		filer.addAction("jp.co.velralio.advop.auth.ICC_PIN_BACK");
		filer.addAction("jp.co.velralio.advop.auth.ICC_PIN_PASS_BACK");
		filer.addAction("jp.co.velralio.advop.auth.LOGOUT_COMFIRM");
		filer.addAction("jp.co.velralio.advop.auth.LOGOUT_COMFIRM_CANCEL");
		filer.addAction("jp.co.velralio.advop.auth.GET_SP_MODE_INFO");
		filer.addAction("jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION");
		filer.addAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT");

		filer.addAction("jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN");
		filer.addAction("jp.co.velralio.advop.auth.FINISH_ICCARD_SCREEN");

		// This is the action "com.android.launcher" itself, whose ACTION_HOME extra drives
		// receiveHome.
		filer.addAction("com.android.launcher");
		filer.addAction("jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO");

		filer.addAction("jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE");
		filer.addAction("android.intent.action.LOCALE_CHANGED");

		filer.addAction("jp.co.velralio.advop.auth.REQUEST_LOGIN");
		filer.addAction("jp.co.velralio.advop.auth.REQUEST_LOGOUT");

		filer.addAction("jp.co.velralio.advop.auth.SP_MODE_LOGIN");
		filer.addAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT");

		filer.addAction("jp.co.velralio.advop.auth.GET_AUTH_INFO");

		filer.addAction("jp.co.velralio.advop.auth.LOGIN_SCREEN_ALWAYS_DISP");

		filer.addAction("jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM");
		filer.addAction("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK");
		filer.addAction("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO");
		filer.addAction("jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY");
		filer.addAction("jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO");
		filer.addAction("com.android.launcher.action.PRIORITY_APP_START_RESULT");
		filer.addAction("com.android.launcher.action.PRIORITY_APP_START_RESULT_WHEN_LOGIN");

		filer.addAction("jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS");

		filer.addAction("jp.co.velralio.advop.auth.DISPLAY_LOGIN_SCREEN");
		filer.addAction("jp.co.velralio.advop.auth.CANCEL_DISPLAY_LOGIN_SCREEN");

		filer.addAction("jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT");
		filer.addAction("jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY");

		filer.addAction("com.android.launcher.action.DISP_INFO_WHEN_LOGIN");

		filer.addAction("jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE");

		filer.addAction("com.android.launcher.action.DISP_INFO");

		filer.addAction("jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED");
		filer.addAction("jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED");

		filer.addAction("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG");

		filer.addAction("com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER");
		filer.addAction("com.android.launcher.action.TOP_MFPICON_REGISTED");

		filer.addAction("jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO");
		
		filer.addAction("jp.co.velralio.advop.monitorservice.NOTIFY_UNIT_BOOT");

		// The registration uses no permission and no handler, so onReceive runs on the main
		// thread.
		registerReceiver(receiver, filer);
	}

	/**
	 * This opens the login screen from STATE_LOGOUT, refreshes it in STATE_LOGIN_OPERATING, and
	 * only logs in other states.
	 */
	private void receiveDispLogin() {
		if (loginState == STATE_LOGOUT) {
			// Without ready AuthInfo, nothing happens and the state stays STATE_LOGOUT.
			if (!isAuthInfoReady()) { 
			}
			else {

				// The state changes before the screen opens, so handlers running during the
				// display see a login in progress.
				loginState = STATE_LOGIN_OPERATING;
				// This refreshes the ASCII-only password setting, with receiver as the answer
				// target, before the password field is drawn.
				ScreenInfo.getInstance().updateOnlyAsciiMode(this, receiver);
				
				loginScreen.displayLoginScreen(authInfo, isAuthDeviceStatus, iccState, optionSkbTitle, optionSkbGuide);
			}
		} else if (loginState == STATE_LOGIN_OPERATING) {
			// A second display request while already logging in only refreshes the open screen.
			loginScreen.screenRefresh();
		} else {
			Log.w("Auth:Serv_", "receiveDispLogin can't happen loginState:" + loginState);
		}
	}

	/**
	 * This switches the open login screen to its IC card variant. It only has an effect while a
	 * login is in progress.
	 */
	private void receiveLoginScreenInside() {
		if (loginState == STATE_LOGIN_OPERATING) {
			loginScreen.displayLoginScreenIc();
		} else {
			Log.w("Auth:Serv_", "receiveLoginScreenInside can't happen loginState:" + loginState);
		}
	}

	/**
	 * This is the server entry used by the managers and by the receiver for the button and direct
	 * logout. The client, when given, learns the outcome.
	 */
	@Override
	public void requestLogout(AuthenticationServer.RequestLogoutType type, AuthenticationClient client) {
		Log.d("Auth:Serv_", "Requested Logout by " + type);
		receiveReqLogout(type, client);
	}
							// 5=ログアウトキャンセル ,6=ログインキャンセル
							// 7=SP状態

	private final static int UNLIMITED_FUNC_ACCESS = 384;

	/**
	 * This reports a login for STATE_LOGIN and STATE_LOGIN_SP, and also while a logout is pending
	 * or being cancelled, since the user is still in.
	 */
	@Override
	public boolean isNowLogin() {
		boolean res = false;
		if (loginState == STATE_LOGIN || loginState == STATE_LOGIN_SP || loginState == STATE_LOGOUT_OPERATING
				|| loginState == STATE_LOGOUT_CANCEL) {
			Log.d(TAG, "now login" + " loginState:" + loginState);
			res = true;
		}

		return res;
	}

	/**
	 * This starts a logout according to the current state. A refused request beeps for the button
	 * and direct types, and reports false to the client. Accepted ones queue the client until the
	 * condition-break result arrives.
	 */
	private void receiveReqLogout(RequestLogoutType type,
			AuthenticationClient client) {

		//SP状態をチェック
		boolean canLogout = true;
		// A normal login whose limit_func_sys has bit 0x40 clear, meaning the service role, cannot
		// be logged out this way. For example, 0x1BF is refused. An Eq login or an SP login skips
		// this check.
		if (authCerState != null
				&& authCerStateInfoEq == null
				&& authCerStateInfoNormal != null
				&& (authCerStateInfoNormal.getLimit_func_sys() & 0x40) == 0
				&& loginState != STATE_LOGIN_SP) {
			Log.d(TAG, "service login" + " authcerstate:"
					+ authCerState.getLimit_func_sys());
			canLogout = false;
		}

		// While the all-job-stop screen is shown, no logout is accepted.
		if (isDispStopInfo) {
			Log.d(TAG, "all job stop screen" + " isDispStopInfo:"
					+ isDispStopInfo);
			canLogout = false;
		}

		if (!canLogout) {
			switch (type) {
			case LOGOUT_BUTTON:
			case DIRECT_MODE:
				SoundGenerator.soundInvalidity();
				break;
			default:
				break;
			}
			if (client != null) {
				client.notifyLogoutResult(false);
			}
		} else {
			// During an external login, the button press is also reported to listeners with kind
			// 1.
			if (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN) {
				Intent press_event_intent = new Intent();
				press_event_intent
						.setAction("jp.co.velralio.advop.auth.PRESSED_AUTH_BUTTON");
				press_event_intent.putExtra("kind", 1);
				sendBroadcast(press_event_intent);
			}

			// From a normal login, the state moves to STATE_LOGOUT_OPERATING before any screen or
			// request, so a repeated request takes the branch for a pending logout.
			if (loginState == STATE_LOGIN) {
				loginState = STATE_LOGOUT_OPERATING;
				// ログアウト画面表示
				if (authInfo.getLogout_disp() == 0 && RequestLogoutType.LOGOUT_BUTTON.equals(type)) {
					 // When AuthInfo asks for a confirmation (logout_disp 0) and the button was
					 // pressed, the request waits for LOGOUT_COMFIRM, which later calls
					 // requestLogout(0).
					 loginScreen.displayLogoutComfirm();
				} else {
					// Factor 1 marks an auto logout and 0 the other types. The LCD-off, auto and
					// direct types set isDirectOrAutoLogoutProcessing, so a refusal returns
					// silently to the logged-in state.
					int factor = 0;
					switch (type) {
					case LOGOUT_BUTTON:
						loginScreen.displayLogoutWaiting();
						break;
					case LCD_OFF:
						isDirectOrAutoLogoutProcessing = true;
						break;
					case AUTO_LOGOUT:
						factor = 1;
						isDirectOrAutoLogoutProcessing = true;
						break;
					case DIRECT_MODE:
						isDirectOrAutoLogoutProcessing = true;
						loginScreen.displayLogoutWaiting();
						break;
					}
					// The client waits in the list until receiveCerCondBreakResult reports the
					// outcome.
					if (client != null) {
						mAuthenticationClientList.add(client);
					}
					requestLogout(factor);
				}
				// A pending priority-app timer from the last login would otherwise close screens
				// during the logout.
				priorityAppSetting.stopPriorityAppStartResultTimer();
			} else if (loginState == STATE_LOGIN_SP) {
				// An SP login ends locally without CATS. It is only allowed when SpLogoutManager
				// permits it.
				if (!mSpLogoutManager.isSpLogoutEnable()) {
					SoundGenerator.soundInvalidity();
					if (client != null) {
						client.notifyLogoutResult(false);
					}
				} else {
					// 通常のログアウトと同様の処理をする
					loginState = STATE_LOGOUT;
					SoundGenerator.soundLogout();
					sendLogoutToBanner();
					isDirectSpState = false;
					dispHome();
					// 384 is 0x180, the default SP bits, so no cheetah role remains after the SP
					// logout.
					auth_state_limit_func_sys_sp = UNLIMITED_FUNC_ACCESS;

					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
					sendEnableKeyReject(false);
					if (client != null) {
						client.notifyLogoutResult(true);
					}
				}
			} else if (loginState == STATE_LOGOUT_OPERATING) {
				// While a logout is already pending, a second button press is ignored. Other types
				// restart the logout request, for example an auto logout during a confirmation
				// screen.
				if (!RequestLogoutType.LOGOUT_BUTTON.equals(type)) {
					int factor = 0;
					switch (type) {
					case LCD_OFF:
						isDirectOrAutoLogoutProcessing = true;
						break;
					case AUTO_LOGOUT:
						factor = 1;
						isDirectOrAutoLogoutProcessing = true;
						break;
					case DIRECT_MODE:
						isDirectOrAutoLogoutProcessing = true;
						loginScreen.displayLogoutWaiting();
						break;
					}
					if (client != null) {
						mAuthenticationClientList.add(client);
					}
					requestLogout(factor);
				}
			} else {
				// In the other states there is no login to end, and the client is told false.
				Log.w(TAG, "receiveReqLogout  can't happen" + " loginState:"
						+ loginState);
				if (client != null) {
					client.notifyLogoutResult(false);
				}
			}
		}
	}

	/**
	 * True is sent on SP login and false on SP logout, in the "enabled" extra.
	 */
	private void sendEnableKeyReject(boolean keyRejectEnabled) {
		Log.i(TAG, "sendEnableKeyReject keyRejectEnabled[" + keyRejectEnabled
				+ "]");
		Intent key_reject_intent = new Intent("jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT");
		key_reject_intent.putExtra("enabled",
				keyRejectEnabled);
		sendBroadcast(key_reject_intent);
	}

	/**
	 * This asks CATS for a logout off the main thread. Success is reported later through the
	 * condition-break messages. On a connection error, the state returns to STATE_LOGIN on the
	 * main thread and the screen closes.
	 */
	private void requestLogout(final int factor) {
		Log.i(TAG, "requestLogout factor[" + factor + "]");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// A new CatsClient is created per request, so concurrent tasks do not share a
				// connection object.
				CatsClient catsClient = new CatsClient();
				try {
					catsClient.requestLogout(factor);
					// Listeners are told that a logout started only after CATS accepted the
					// request.
					AuthenticationServiceUtils.sendNotifyLogoutStart(AuthService.this);
				} catch (IOException e) {
					Log.w(TAG, "requestLogout:Connect Err");
					SoundGenerator.soundInvalidity();
					// State fields are only changed on the main thread, so the rollback is posted
					// through the handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							loginState = STATE_LOGIN;
							loginScreen.closeDisplay();
						}
					});
					Log.w(TAG, "requestLogout " + e.getClass().getSimpleName());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Cancelling the logout confirmation returns to the logged-in state and closes the screen.
	 */
	private void receiveNotLogout() {
		if (loginState == STATE_LOGOUT_OPERATING) {
			loginState = STATE_LOGIN;
			loginScreen.closeDisplay();
		} else {
			Log.w(TAG, "receiveNotLogout can't happen" + " loginState:"
					+ loginState);
		}
	}

	/**
	 * This sends the user id and password to CATS. A direct request (REQUEST_LOGIN) may start from
	 * STATE_LOGOUT and answers with LOGIN_RESULT. A screen-driven request needs a login already in
	 * progress.
	 */
	private void receiveStartLogin(Intent intent,
			boolean isDirectMode) {
	if (isDirectMode) {
			// 多重ログイン排除
			if (isDirectLoginProcessing || true != nowAdminAuthManagement() && true != nowUserAuthManagement() || (loginState != STATE_LOGOUT && loginState != STATE_LOGIN_OPERATING)) {
				// A direct login is refused while another one runs, when neither user nor admin
				// management is on, or outside STATE_LOGOUT and STATE_LOGIN_OPERATING. The failure
				// is reported at once.
				Log.w(TAG, "receiveStartLoginDirect can't happen"
						+ " loginState:" + loginState);
				sendLoginResultDirect(false);
				return;
			}
			loginState = STATE_LOGIN_OPERATING;
			// This stays true until the login result arrives, and then selects the LOGIN_RESULT
			// reply.
			isDirectLoginProcessing = true;
		} else {
			if (loginState != STATE_LOGIN_OPERATING) {
				Log.w(TAG, "receiveStartLogin can't happen" + " loginState:"
						+ loginState);
				return;
			}
		}

		// A false return only stops a screen-driven login. A direct login goes on even if the
		// waiting screen could not be shown.
		boolean ret = loginScreen.displayLoginWaiting();
		if (!ret && !isDirectLoginProcessing) {
			Log.d(TAG, "screenState error");
		} else {
			// This client has its own constructor argument and is shared by the option-keyboard
			// step and the login request, which run one after the other.
			final CatsClient catsClient = new CatsClient(10000);
			String oriUserName, oriPassword;

			oriUserName = intent.getExtras().getString("user_id");
			oriPassword = intent.getExtras().getString("password");

			// Missing extras become empty strings, so CATS always gets two non-null values.
			final String name = (oriUserName == null ? "" : oriUserName);
			final String pass = (oriPassword == null ? "" : oriPassword);
			mIsNowLoginOperating = true;
			// The panel is woken up, so the result screens are visible.
			if (mPanelStateManager.getPanelState() != PanelStateManager.PanelState.LCD_ON) {
				mPanelStateManager.requestLcdOn();
			}
			// 直接SKB入力(Direct Mode)は、option_skb指定を無視
			if (!isDirectMode && authInfo.getOption_input_skb() == 1
					&& authInfo.getAuth_dev() == 0) {
				// 直接SKB入力(Direct Mode)は、ここを通らない
				final String skb = intent.getExtras().getString(
						"skb_string");
				// With option keyboard input on and auth device 0, the option string is sent
				// first. The login request then follows from onPostExecute on the main thread.
				final String s = name;
				final String s1 = pass;
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							Log.i(TAG, "receiveStartLogin:inputOptionSkb "
									+ "optionskb:****");
							// The option string is not logged; the log shows a mask in its place.
							catsClient.inputOptionSkb(skb);
						} catch (IOException e) {
							Log.w(TAG, "receiveStartLogin:Connect Err");
							SoundGenerator.soundInvalidity();
							handler.post(new Runnable() {
								@Override
								public void run() {
									mIsNowLoginOperating = false;
									loginState = STATE_LOGOUT;
									returnToLoginScreen();
								}
							});
							Log.w(TAG, "inputOptionSkb " + e.getClass().getSimpleName());
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						requestLogin(catsClient, s, s1);
					}
				}.execute();

			} else {
				// Without an option keyboard step, the login is sent at once.
				requestLogin(catsClient, name, pass);
			}
		}

	}

	/**
	 * This sends the credentials off the main thread and returns whether CATS took the request.
	 * The login outcome itself arrives as AuthCerStateInfo in receiveLoginResultNormal.
	 */
	private void requestLogin(final CatsClient catsClient,
		final String userName, final String password) {
		Log.i(TAG, "receiveStartLogin:requestLogin" + " user:" + "**** pass:"
				+ "***");

		 new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				try {
					// SocketTimeoutException extends IOException, so it must be caught first. A
					// timeout counts as failure without a retry, while other IO errors get exactly
					// one retry.
					catsClient.requestLogin(userName, password);
				} catch (SocketTimeoutException e) {
					// 通信途中でタイムアウトが発生した場合はログインエラーにする
					Log.w(TAG, "socketTimeoutException! "
							+ e.getClass().getSimpleName());
					return false;
				} catch (IOException e) {
					try {
						Log.w(TAG, "receiveStartLogin:requestLoginRetry"
								+ " user:" + "**** pass:" + "***");
						catsClient.requestLogin(userName, password);
					} catch (IOException e1) {
						Log.w(TAG, "requestLogin:Connect Err", e1);
						return false;
					}
				}
				// true only means the request reached CATS.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure, the login is abandoned with a beep, and initialDisplay decides
				// whether the login screen opens again.
				if (result == false) {
					SoundGenerator.soundInvalidity();
					loginState = STATE_LOGOUT;
					mIsNowLoginOperating = false;
					initialDisplay();
				}
			}
		}.execute();
	}

	/**
	 * A login cancel is only sent while the waiting screen is shown. STATE_LOGIN_CANCEL then waits
	 * for AuthLoginCancelResult.
	 */
	private void receiveCancelLogin() {
		if (loginState == STATE_LOGIN_OPERATING && loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_WAITTING) {
			loginState = STATE_LOGIN_CANCEL;
			mSingleCatsClient.loginCancel();
		} else {
			Log.w(TAG, "receiveCancelLogin:Can't Happen:" + " loginState:"
					+ loginState);
		}
	}

	/**
	 * A logout cancel is only sent while the logout-waiting screen is shown. STATE_LOGOUT_CANCEL
	 * waits for AuthLogoutCancelResult.
	 */
	private void receiveCancelLogout() {

		if (loginState == STATE_LOGOUT_OPERATING && loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGOUT_WAITTING) {
			loginState = STATE_LOGOUT_CANCEL; // ログアウトキャンセル
			mSingleCatsClient.logoutCancel();
		} else {
			Log.w(TAG, "receiveCancelLogout:Can't Happen:" + " loginState:"
					+ loginState);
		}
	}

	/**
	 * This handles the screen's cancel button. It closes a login in progress, ends a
	 * before-app-startup request, and tells listeners that the login display was cancelled.
	 */
	private void receiveCancelButton() {
		/*
		 * ログイン画面常時表示でユーザー認証管理中はキャンセル不可とする。
		 */
		if (isLoginScreenAlwaysDisp && true == nowUserAuthManagement()) {
			SoundGenerator.soundInvalidity();
		} else if (loginState == STATE_LOGIN_OPERATING) {
			loginState = STATE_LOGOUT;
			loginScreen.closeDisplay();
			// A before-app-startup request ends together with the login screen, so the waiting app
			// is released.
			if(mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()){
				AuthBeforeAppStartupManager.putDebugLog("receiveCancelButton nowRequested[true]");
				exitAuthBeforeAppStartup();
			}
			// The broadcast is sent after the state and screen changes, so listeners see the
			// logged-out state.
			sendNotifyCancelDisplayLoginScreen();
		}
	}

	/**
	 * This is the entry point for every AuthCerStateInfo. It is dropped after initialize() and
	 * during a post-import process. Otherwise it is stored and routed by cer_kind: 1 goes to the
	 * external (Eq) handler and other values to the normal one.
	 */
	private void receiveLoginResult(AuthCerStateInfo cerState) {
		// Until PANEL_WAKEUP_INFO clears the flag, results are only logged.
		if (mIsInitializeFinished) {
			Log.i(TAG, "receiveLoginResult" + " initializeFinished["
					+ mIsInitializeFinished + "]");
		} else {
			Log.i(TAG, "receiveLoginResult" + " cerState:"
					+ cerState.getCer_stat() + " limit_func_sys:"
					+ cerState.getLimit_func_sys() + "cer_kind()"
					+ cerState.getCer_kind() + " mIsLoginAvailable["
					+ mIsLoginAvailable + "]");

			// The stored state is replaced even for a failed login, so later handlers read the
			// latest cer_stat.
			if(!mPrefsImportMode.isPostImportProcess()){
							
				authCerState = cerState;

				// The first result proves CATS is ready, so login becomes available and the screen
				// and button are drawn.
				if(!mIsLoginAvailable){
					// 初回のログイン結果受信でログイン可能状態にする
					mIsLoginAvailable = true;
					initialDisplay();
					updateAuthButton();
				}

				// Equipment Authenticationの場合
				if (1 == cerState.getCer_kind().intValue()) {
					// Eq results do not change loginState; they only drive mEqState and the Eq
					// notices.
					receiveLoginResultEq();
				} else {
					receiveLoginResultNormal();
				}
			}
		}

	}

	/**
	 * This forces a logout after a double login. The flag keeps a second detection from sending
	 * another request, and the high-priority screen covers the display meanwhile.
	 */
	private void startLogoutForIllegalLogin(){
		Log.d(TAG, "startLogoutForIllegalLogin mIsLogoutModeForIllegalLogin[" + mIsLogoutModeForIllegalLogin + "]");
		if(!mIsLogoutModeForIllegalLogin){
			mIsLogoutModeForIllegalLogin = true;
			loginScreen.displayHighPriorityLogoutWaitingScreen();
			// Factor 1 is the same value used for auto logouts.
			requestLogout(1);
		}
	}

	/**
	 * This ends the forced-logout mode and hides its screen. doLogout and initState call it.
	 */
	private void finishLogoutForIllegalLogin(){
		Log.d(TAG, "finishLogoutForIllegalLogin mIsLogoutModeForIllegalLogin[" + mIsLogoutModeForIllegalLogin + "]");
		if(mIsLogoutModeForIllegalLogin){
			mIsLogoutModeForIllegalLogin = false;
			loginScreen.hideHighPriorityLogoutWaitingScreen();
		}
	}

	/**
	 * This applies a normal login result. Results in STATE_INITIAL_WAIT are ignored. cer_stat 1 is
	 * a success and 0 a failure, and other values only clear mIsNowLoginOperating.
	 */
	private void receiveLoginResultNormal() {
		DebugLogger.outputDebugLog(TAG, "receiveLoginResultNormal screenState["+loginScreen.getScreenState()+"] ");
		if (loginState != STATE_INITIAL_WAIT) {
			mIsNowLoginOperating = false;
			if (authCerState.getCer_stat() == 1) {
				/*
				 * 2重ログインの可能性があれば、先勝ちでログイン状態を維持する
				 * 2重ログインを検出すればログアウト要求
				 */
				if(authCerStateInfoNormal != null && authCerStateInfoNormal.getEntry_id() != authCerState.getEntry_id()){
					// The first login wins. The new result is not adopted, and a forced logout
					// ends the session.
					Log.e(TAG, "Double login is occurred. firstUser[" + authCerStateInfoNormal.getEntry_id() + "] secondUser[" + authCerState.getEntry_id() + "]");
					startLogoutForIllegalLogin();
				}else{
					// ログイン成功
					loginState = STATE_LOGIN;
					// The accepted result is stored before the broadcasts, so sendAuthCerStateInfo
					// and the double-login check use it.
					authCerStateInfoNormal = authCerState;
					SoundGenerator.soundLogin();
					sendLoginResultForBanner();
					sendAuthCerStateInfo(AuthCerState.Reason.LOGIN);
					// A fail screen left from a previous attempt is closed. Otherwise, the waiting
					// screen is kept open for a priority app and closed in the other cases.
					if(loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_FAIL){
						loginScreen.closeDisplay();
					}else if( isCloseLoginWaitingScreen() && ! mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()){
						loginScreen.closeDisplay();
					}else{
						loginScreen.displayLoginWaiting();
						// The timer closes the waiting screen if the priority app never reports
						// its start.
						startPriorityAppStartResultTimer();
					}
				}

			}
			// ログイン失敗
			else if (authCerState.getCer_stat() == 0) {
				// A failure clears the accepted login. Results outside a login attempt change
				// nothing else.
				authCerStateInfoNormal = null;
				if (loginState == STATE_LOGIN_OPERATING || loginState == STATE_LOGIN_CANCEL) {
					// 直接SKB入力(Direct Mode)時
					if (isDirectLoginProcessing) {
						// A direct login ends at once with LOGIN_RESULT false and no fail screen.
						loginState = STATE_LOGOUT;
						loginScreen.closeDisplay();
						isDirectLoginProcessing = false;
						sendLoginResultDirect(false);
					} else {
						// With no screen shown there is nothing to report on, so the attempt just
						// ends. Otherwise the fail screen stays in STATE_LOGIN_OPERATING and the
						// user can retry.
						if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_NON) {
							loginState = STATE_LOGOUT;
						} else {
							loginScreen.displayLoginFail(loginFailCode,
									authCerState.getNg_reason(),
									authInfo.getDiff_cert_apli());
						}
					}
				}
			}
		}
	}
	/**
	 * This returns false when a priority app is enabled, the user is certificated and the launcher
	 * is or is about to be shown. The waiting screen then stays open until the priority app
	 * reports its start.
	 */
	private boolean isCloseLoginWaitingScreen(){
		//ステータスをログイン済にしている前提で、ログイン完了時の処理にあたる
		boolean result = true;
		if( priorityAppSetting.isPriorityAppSettingEnabled() &&
			AuthCerStateInfoUtils.isCertificatedUser(authCerState) &&
			isLauncherDisp() ){
			result = false;
		}
		Log.d(TAG, "isCloseLoginWaitingScreen[" + result + "]");
		return result;
	}

	/**
	 * This returns true when home is on with no pending hide task, or when the home-key app is
	 * already displayed.
	 */
	private boolean isLauncherDisp(){
		Log.d(TAG, "isLauncherDisp" + " homeDisp[" + home_disp_state + "] hideAuthScreenTask[" + currentHideAuthScreenTask + "] isHomeKeyAppDisplayed[" + mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed() + "]");
		boolean result = false;
		if("on".equals(home_disp_state) && currentHideAuthScreenTask == null){
			//アプリ画面に遷移しようとしている
			result = true;
		}else if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
			//すでにアプリ画面にいる
			result = true;
		}
		return result;
	}

	/**
	 * This drives the Eq state from cer_stat. For example, with mEqState EQ_LOGOUT, a result of 1
	 * sends the login notices, and a repeated 1 sends nothing.
	 */
	private void receiveLoginResultEq() {
		Log.i(TAG, "receiveLoginResultEq : cerState"
				+ authCerState.getCer_stat());
		if (isInitialCalledReceiveLoginResultEq == true) {
			// 初回呼び出しはイベント通知を送信する
			isInitialCalledReceiveLoginResultEq = false;
			if (authCerState.getCer_stat() == 1) {
				doExternalAuthLogin();
			} else {
				doExternalAuthLogout();
			}
		} else {
			if (authCerState.getCer_stat() == 1) {
				if (mEqState == EventNotifyState.EqAuthState.EQ_LOGOUT) {
					doExternalAuthLogin();
				}
			} else {
				if (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN) {
					doExternalAuthLogout();
					Log.d(TAG, "isPriorityAppSdkj["
							+ priorityAppSetting.isPriorityAppSdkj()
							+ "] userToolDisp[" + user_tool_disp_state + "]");
					// After an Eq logout with an SDKJ priority app, the home screen is forced
					// forward unless the user tool is shown.
					if ((priorityAppSetting.isPriorityAppSdkj() == true)
							&& (user_tool_disp_state.equals("off"))) {
						// ユーザーツールが表示されていないときは
						// ホーム画面へ強制遷移させる
						dispHomeForcedly("EXTERNAL_AUTH_LOGOUT");
					}
				}
			}
		}
	}

	/**
	 * Every Eq state change passes through here, so the log records each transition.
	 */
	private void setEqAuthState(EventNotifyState.EqAuthState eqState) {
		Log.i(TAG, "setEqAuthState" +
				" setState[" + mEqState + "->" + eqState + "]");
		mEqState = eqState;
	}

	/**
	 * The state is set first, so sendLoginResultForBanner and receiveReqLogout see EQ_LOGIN during
	 * the broadcasts. The stored Eq info is kept for the logout check in receiveReqLogout.
	 */
	private void doExternalAuthLogin() {
		setEqAuthState(EventNotifyState.EqAuthState.EQ_LOGIN);
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON");
		intent.putExtra("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE", true);
		sendBroadcast(intent);
		sendAuthCerStateInfo(AuthCerState.Reason.EXTERNAL_LOGIN);
		AuthenticationServiceUtils.sendNotifyCtlExternalAuthLogin(this);
		authCerStateInfoEq = authCerState;
	}

	/**
	 * The state is reset first and the logged-out limits are published. Clearing
	 * authCerStateInfoEq lets the service-person logout block apply again.
	 */
	private void doExternalAuthLogout() {
		setEqAuthState(EventNotifyState.EqAuthState.EQ_LOGOUT);
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON");
		intent.putExtra("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE", false);
		sendBroadcast(intent);
		sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.EXTERNAL_LOGOUT);
		AuthenticationServiceUtils.sendNotifyCtlExternalAuthLogout(this);
		authCerStateInfoEq = null;
	}

	/**
	 * This tells the banner about a normal login and the name to show. During an Eq login only the
	 * button is updated.
	 */
	private void sendLoginResultForBanner() {
		Log.d("Auth:Serv_", "sendLoginResultForBanner EqState[" + mEqState + "]");
		if (authCerState == null) {
			Log.d("Auth:Serv_", "sendLoginResultForBanner authcerstate is null");
		} else {
			updateAuthButton();
			if (mEqState != EventNotifyState.EqAuthState.EQ_LOGIN) {
				Intent intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
				intent.putExtra("result", "jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS");
				// The role name replaces the user name when the matching bit is cleared. The
				// checks go in a fixed order: machine (1), network (8), user (2), document (4),
				// supervisor (0x20), service (0x40). For example, 0x1FD clears only bit 2, so the
				// user-admin text is shown.
				String user_name = getAuthCerStateUserName();
				// a cleared bit in limit_func_sys marks an administrator role
				if ((authCerState.getLimit_func_sys() & 1) == 0) {
					user_name = getString(R.string.auth_msg_admin_machine);
				} else if ((authCerState.getLimit_func_sys() & 8) == 0) {
					user_name = getString(R.string.auth_msg_admin_network);
				} else if ((authCerState.getLimit_func_sys() & 2) == 0) {
					user_name = getString(R.string.auth_msg_admin_user);
				} else if ((authCerState.getLimit_func_sys() & 4) == 0) {
					user_name = getString(R.string.auth_msg_admin_document);
				} else if ((authCerState.getLimit_func_sys() & 0x20) == 0) {
					user_name = getString(R.string.auth_msg_supervisor);
				} else if ((authCerState.getLimit_func_sys() & 0x40) == 0) {
					user_name = getString(R.string.auth_msg_service);
				}
				Log.i("Auth:Serv_", "sendLoginResultForBanner user_name=****limit_func=" + authCerState.getLimit_func_sys());
				intent.putExtra("user", user_name);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * This decodes the user name bytes with the charset named by char_code. It returns "no name"
	 * without state or name, and also when the charset is unsupported.
	 */
	String getAuthCerStateUserName() {
		String user_name = "no name";
		if (authCerState != null && authCerState.getUsr_name() != null) {
			try {
				int codeId = authCerState.getChar_code();
				String charsetName = CharCodeType.convCharCodeToEnum(codeId).getCharsetName();
				List<AuthCerStateInfo.UserNameByte> userNameByteList = authCerState.getUsr_name().getArray();
				byte[] userNameBytes = new byte[userNameByteList.size()];
				int i = 0;
				for (AuthCerStateInfo.UserNameByte userNameByte : userNameByteList) {
					userNameBytes[i] = userNameByte.getByte();
					i++;
				}
				user_name = CharCodeType.changeCharCode(userNameBytes, charsetName);
			} catch (UnsupportedEncodingException e) {
				Log.w("Auth:Serv_", "getAuthCerStateUserName " + e.getClass().getSimpleName());
			}
		}
		return user_name;
	}

	/**
	 * This handles the close request from the alternate authentication screen. A login in progress
	 * is abandoned with loginNotExe. A pending logout is dropped with logoutConfirm and the user
	 * stays logged in.
	 */
	private void receiveCloseScreen() {
		if (loginState == STATE_LOGIN_OPERATING || loginState == STATE_LOGIN_CANCEL) {
			loginState = STATE_LOGOUT;
			// CATS is told the login will not run before the screen returns, so its pending input
			// is released.
			mSingleCatsClient.loginNotExe();
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
		} else if (loginState == STATE_LOGOUT_OPERATING || loginState == STATE_LOGOUT_CANCEL) {
			loginState = STATE_LOGIN;
			// logoutConfirm is sent while the state is already back to STATE_LOGIN.
			mSingleCatsClient.logoutConfirm();
			loginScreen.closeDisplay();
		} else {
			Log.d("Auth:Serv_", "receiveCloseScreen can't happen loginState:" + loginState);
		}
	}

	@Override
	public void initialize() {
		Log.d("Auth:Serv_", "initialize");

		// An active one-shot authentication is cancelled before the state it depends on is
		// cleared.
		oneshotAuthManager.forceCancel();
		initState();

		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE");
		sendBroadcast(intent);
		// The flag is set last, so the broadcast above is sent while resource input is still
		// accepted.
		mIsInitializeFinished = true;
	}

	/**
	 * This returns the fields to their start values and closes the screens. The configured
	 * per-function settings, mIsLoginAvailable and the receiver registration are kept.
	 */
	private void initState() {
		user_tool_disp_state = "off";

        auth_setting_limit_func_sys = 0;
        auth_setting_limit_func_sys_sp = 0x180;
		auth_state_user_id = "";

		auth_state_user_name = "";
		auth_state_limit_func_sys = 0;
		auth_state_limit_func_sys_sp = 0x180;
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
		// Lists are cleared in place when they exist, so references handed to Intents as extras
		// earlier are emptied as well.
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
		loginState = STATE_INITIAL_WAIT;
		setEqAuthState(EventNotifyState.EqAuthState.EQ_LOGOUT);
		isDirectLoginProcessing = false;
		isDirectOrAutoLogoutProcessing = false;
		isDirectSpState = false;
		// The existing screen and receiver are reused. A new receiver would not be registered, so
		// the old one must stay.
		loginScreen = (loginScreen == null) ? new LoginScreenControl() : loginScreen;
		receiver = (receiver == null) ? new AuthEventReceiver() : receiver;
		setAuthInfo(null);
		authCerState = null;
		spModeProtect = 0;
		isInitSpModeInfo = false;
		loginFailCode = "";
		// This forgets any app recorded as blocking a logout.
		mLogoutLockAppNameMan.initLockAppName();

		setIccStatus(IccState.CONNECT);
		setAuthDeviceStatus(true);
		setOptionSkbInfo("", "");
		isTimeOutOperate = false;
		isScanRet = false;
		MutexObj = (MutexObj == null) ? new Object() : MutexObj;
		if (sdkJList == null) {
			sdkJList = new ArrayList<SdkJInfo.Sdkj>();
		} else {
			sdkJList.clear();
		}
		precedenceAuthEfficiency = null;
		mAuthenticationClientList.clear();
		loginScreen.closeDisplay();
		priorityAppSetting.stopPriorityAppStartResultTimer();
		authCerStateInfoNormal = null;
		authCerStateInfoEq = null;
		mIsNowLoginOperating = false;
		// A pending double-login logout is ended, which also hides its screen.
		if (mIsLogoutModeForIllegalLogin) {
			finishLogoutForIllegalLogin();
		}

		mIsReceiveSysparam = false;
		mIsReceiveSdkjInfo = false;
        isLogoutOnUserTool = false;
		isDispStopInfo = false;
	}

	@Override
	public void onDestroy() {
		Log.i("Auth:Serv_", "onDestroy");
		super.onDestroy();
		if (mCCSAuthCustomManager != null) {
			mCCSAuthCustomManager.shutdown(this);
		}
		unregisterReceivers();
		oneshotAuthManager.unregisterReceiver();

		authScreenOverLegacyUiManager.shutdown();

		mCustomAuthSettingManager.shutdown();
		mSingleCatsClient.shutdown();
		mControllerStatusManager.unregisterClient(this);
		mControllerIcCardStatusManager.shutdown();

		mAuthBeforeAppStartupManager.setClient(null);
		mLogoutLockAppNameMan.unregistReceiver();
	}

	/**
	 * Each receiver is unregistered once and then nulled. Unregistering an unknown receiver
	 * throws, so the null checks prevent a second attempt.
	 */
	private void unregisterReceivers() {
		if ( receiver != null ) {
            unregisterReceiver(receiver);
            receiver = null;
        }
		if ( mAuthCustomReceiver != null ) {
            unregisterReceiver(mAuthCustomReceiver);
            mAuthCustomReceiver = null;
        }
		if ( mSdkAuthCustomLogic != null ) {
            unregisterReceiver(mSdkAuthCustomLogic);
            mSdkAuthCustomLogic = null;
        }
		if ( mCCSAuthCustomManager != null ) {
            unregisterReceiver(mCCSAuthCustomManager);
            mCCSAuthCustomManager = null;
        }
		if ( mPanelStateManager != null ) {
            unregisterReceiver(mPanelStateManager);
            mPanelStateManager = null;
        }
        if ( mCCSAuthCustomManagerSystemReceiver != null ) {
            unregisterReceiver(mCCSAuthCustomManagerSystemReceiver);
            mCCSAuthCustomManagerSystemReceiver = null;
        }
	}

	/**
	 * A successful logout cancel (result 1) in STATE_LOGOUT_CANCEL returns to the logged-in state
	 * and reports true. Other results leave the state unchanged.
	 */
	private void receiveLogoutCancelResult(AuthLogoutCancelResult logoutcancelResult) {
		if (logoutcancelResult == null) {
			Log.w("Auth:Serv_", "receiveLogoutCancelResult can't happen");
		} else {
			Log.i("Auth:Serv_", "receiveLogoutCancelResult r[" + logoutcancelResult.getResult() + "] ls[" + loginState + "]");
			if (loginState == STATE_LOGOUT_CANCEL) {
				// ログアウトキャンセルの成否判定
				if (logoutcancelResult.getResult() == 1) {
					loginState = STATE_LOGIN;
					//ログイン画面をクローズ
					loginScreen.closeDisplay();
					AuthenticationServiceUtils.sendLogoutCancelResult(AuthService.this, true);
				}
			}
		}
	}

	/**
	 * A successful login cancel in STATE_LOGIN_CANCEL returns to the login screen and publishes
	 * the logged-out state. In STATE_LOGIN_OPERATING with no screen, it just ends the attempt.
	 */
	private void receiveLoginCancelResult(AuthLoginCancelResult loginCancelResult) {
		if (loginCancelResult == null) {
			Log.w("Auth:Serv_", "receiveLoginCancelResult can't happen");
		} else {
			Log.i("Auth:Serv_", "receiveLoginCancelResult r[" + loginCancelResult.getResult() + "] loginState[" + loginState + "]");
			if (loginState == STATE_LOGIN_CANCEL) {
				if (loginCancelResult.getResult() == 1) {
					loginState = STATE_LOGOUT;
					returnToLoginScreen();
					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
					mIsNowLoginOperating = false;
				}
			} else if (loginState == STATE_LOGIN_OPERATING) {
				if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_NON) {
					if (loginCancelResult.getResult() == 1) {
						loginState = STATE_LOGOUT;
						mIsNowLoginOperating = false;
					}
				}
			}
		}
	}

	/**
	 * CATS asks for an IC card PIN. When before-app-startup is enabled and the IC card manager
	 * allows it, the login screen is opened first, so the PIN screen has a login to belong to.
	 */
	private void receiveInputPinReq() {
		if ( isAvailableDispLogin() ) {
			receiveDispLogin();
		}
		if (loginState == STATE_LOGIN_OPERATING) {
			// pin_alph 0 means digits only, and any other value allows letters.
			boolean isAlpha = (authInfo.getPin_alph() == 0) ? false : true;
			loginScreen.displayInputPinScreen(isAlpha);
		}
	}

	/**
	 * This works like receiveInputPinReq, but for the IC card password screen.
	 */
	private void receiveInputPassReq() {
		if ( isAvailableDispLogin() ) {
			receiveDispLogin();
		}
		if (loginState == STATE_LOGIN_OPERATING) {
			loginScreen.displayInputPassScreen();
		}
	}

    /**
     * This stores the title and guide the CATS option keyboard should show.
     */
    private void receiveOptionSkb(AuthIccOptionSkb optionSkb) {
        setOptionSkbInfo(optionSkb.getTitle(), optionSkb.getGuide());
    }

    /**
     * The values are kept in three places, so the login screen and the one-shot manager show the
     * same texts.
     */
    private void setOptionSkbInfo(String skbTitle, String skbGuide) {
    	optionSkbTitle = skbTitle;
    	optionSkbGuide = skbGuide;

    	oneshotAuthManager.setSkbTitle(skbTitle);
    	oneshotAuthManager.setSkbGuide(skbGuide);

    	loginScreen.setSkbTitle(skbTitle);
    	loginScreen.setSkbGuide(skbGuide);
    }

	/**
	 * A PIN or password failure shows the fail screen with the last fail code during a login
	 * attempt. Other states ignore it.
	 */
	private void receivePinFail() {
		if (loginState == STATE_LOGIN_OPERATING
				|| loginState == STATE_LOGIN_CANCEL) {
			loginScreen.displayLoginFail(loginFailCode, 0, 0);
		}
	}

	private void receivePassFail() {
		if (loginState == STATE_LOGIN_OPERATING
				|| loginState == STATE_LOGIN_CANCEL) {
			loginScreen.displayLoginFail(loginFailCode, 0, 0);
		}
	}

	//ICカード状態通知
	private void receiveIccReadStatus(AuthIccReadStatus readStatus) {
		// A read status of 0 on a PIN or password screen ends the attempt and returns to the login
		// screen. For the password screen, the pending input is cancelled on CATS first.
		if (loginState == STATE_LOGIN_OPERATING && (
				loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_PIN
				|| loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_PASSWORD
				)) {
			//ICカード読み取り結果通知受信後の遷移
			if (readStatus.getStatus() == 0) {
				loginState = STATE_LOGOUT;
				if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_PASSWORD) {
					mSingleCatsClient.inputPassCancel();
				}
				returnToLoginScreen();
				sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
			}
		}
	}

	/**
	 * This applies Sysparam. The copy colour setting is updated, the SP key codes are installed
	 * and announced, the settings and logged-out state are published, and the priority app is
	 * fetched when needed.
	 */
	private void receiveSysparam(Sysparam sysparam) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv_", "receiveSysparam initializeFinished[" + mIsInitializeFinished + "]");
		} else {
			mIsReceiveSysparam = true;
			Log.i("Auth:Serv_", "receiveSysparam:sysparam[" + sysparam + "]");

			if (sysparam.getApliCerDetailInfo() != null) {
				if (sysparam.getApliCerDetailInfo().getCopyColorCer() != null) {
					// For example, a copy colour value of 0 gives a setting of 1 and a colour mask
					// of 31. A value of 6 gives 0 and 25, and the 0 then blocks copy in the state
					// builders.
					auth_setting_limit_func_copy_color = (sysparam.getApliCerDetailInfo().getCopyColorCer() == 0) ? 1 : 0;
					Log.i("Auth:Serv_", "auth_setting_limit_func_copy_color[" + auth_setting_limit_func_copy_color + "]");

					auth_setting_limit_func_copy_color_tmp = (~sysparam.getApliCerDetailInfo().getCopyColorCer()) & 0x1F;
					Log.i("Auth:Serv_", "auth_setting_limit_func_copy_color_tmp[" + auth_setting_limit_func_copy_color_tmp + "]");

					// The copy setting follows the legacy copy bit that receiveAuthInfo stored.
					// With it 0, the copy setting stays 0 whatever the colours.
					if (auth_setting_limit_func_copy_tmp == 1) {
						auth_setting_limit_func_copy = auth_setting_limit_func_copy_color_tmp;
					} else {
						auth_setting_limit_func_copy = 0;
					}
					Log.i("Auth:Serv_", "auth_setting_limit_func_copy[" + auth_setting_limit_func_copy + "]");
				}
			}

			if ( sysparam.getSpServiceInfo() != null ) {
				isInitSpModeInfo = true;
				String param = "";
				// Key codes are copied by index into the fixed common part, so the service and
				// designer codes change with the next getKeyCode call.
				for (int i = 0; i < sysparam.getSpServiceInfo().getKeyCodeList().getArray().size(); i++) {
					keycode_set_sp_common[i] = (byte) ((SpKeyCode.KeyCode) sysparam.getSpServiceInfo().getKeyCodeList().getArray().get(i)).getKeyCode();
					param += " [" + i + "]" + (int) (byte) ((SpKeyCode.KeyCode) sysparam.getSpServiceInfo().getKeyCodeList().getArray().get(i)).getKeyCode();
				}

				// Receivers learn of the new codes and protect value at once.
				spModeProtect = sysparam.getSpServiceInfo().getSpModeProtect();
				sendSpModeInfoChanged();
			}

			// This only publishes once SdkJInfo has also arrived and AuthInfo exists.
			sendAuthInfoAndAuthCerState();

			// Outside a login, a before-app-startup setup needs the current priority app, so it is
			// fetched again.
			if (loginState == STATE_INITIAL_WAIT ||
					loginState == STATE_LOGOUT ||
					loginState == STATE_LOGIN_OPERATING) {
				if (mAuthBeforeAppStartupManager.isEnable()) {
					priorityAppSetting.getPriorityApp(this);
				}
			}
			mAuthBeforeAppStartupManager.notifySysParam();
		}
	}

	/**
	 * This replaces the SdkJ list. Its order gives each product its bit index in the
	 * diff_cert_apli_sdkj masks, and receiveAuthInfo rebuilds the settings list from it.
	 */
	private void receiveSdkjInfo(SdkJInfo sdkJInfo) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv_", "receiveSdkjInfo initializeFinished[" + mIsInitializeFinished + "]");
		} else {
			mIsReceiveSdkjInfo = true;
			Log.d("Auth:Serv_", "receiveSdkjInfo");
			int index = 0;
			if (sdkJInfo.getArray() != null) {
				sdkJList = sdkJInfo.getArray();
				String list = "";
				for (SdkJInfo.Sdkj s : sdkJList) {
					// Products with id 0 are not logged but still occupy their index.
					if (s.getProductId().longValue() != 0L) {
						list += " [" + (index) + "]" + s.toString();
					}
					index++;
				}
				if (list.length() != 0) {
					Log.d("Auth:Serv_", list);
				}
			}
			sendAuthInfoAndAuthCerState();
		}
	}
	/**
	 * This is the IC card connection state as CATS reports it. The raw values 0, 1 and 2 map to
	 * INCONNECT, CONNECT and PREPARE.
	 */
	public enum IccState {
		/** IC card not connected */
		INCONNECT(0),
		/** IC card connected */
		CONNECT(1),
		/** Preparing for IC card connection state determination */
		PREPARE(2);

		private int mState;
		private IccState(int state) {
			mState = state;
		}

		/** Get state value(raw) */
		public int getStateRaw() {
			return mState;
		}

		/** Convert raw value to IccState */
		public static IccState convRaw2Enum(int stateRaw) {
			// A raw value matching no constant throws IllegalArgumentException, which
			// receiveIccStatus catches and logs.
			for (IccState state : values()) {
				if (state.getStateRaw() == stateRaw) {
					return state;
				}
			}
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Power info is passed to the panel state manager, which owns the panel state.
	 */
	private void receiveParamSolPowerInfo(ParamSolPowerInfo paramSolPowerInfo) {
		mPanelStateManager.notifyParamSolPowerInfo(paramSolPowerInfo);
		return;
	}

	/**
	 * A timer close (status 1) while a PIN or password screen is open ends the attempt and returns
	 * to the login screen.
	 */
	private void receiveSkbTimerClose(SkbTimerClose skbTimerClose) {
		int screenState = loginScreen.getScreenState();
		int skbTimerCloseStatus = skbTimerClose.getStatus();
		Log.i("Auth:Serv_", "receiveSkbTimerClose:skbTimerCloseStatus" + skbTimerCloseStatus + "screenState:" + screenState + "loginState:" + loginState);
		if (skbTimerCloseStatus == 1 && (screenState == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_PASSWORD || screenState == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_PIN) && loginState == STATE_LOGIN_OPERATING) {
			loginState = STATE_LOGOUT;
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
		}
		return;
	}

	/**
	 * A change of kind 0 announces that the billing code changed, so apps can fetch it again.
	 * Other kinds are only logged.
	 */
	private void receiveChangeExtLoginUserInfo(ChangeExtLoginUserInfo changeExtLoginUserInfo) {
		String userid = changeExtLoginUserInfo.getUserid();
		int kind = changeExtLoginUserInfo.getKind();
		Log.i("Auth:Serv_", "receiveChangeExtLoginUserInfo: userid[" + userid + "] kind[" + kind + "]");

		if (kind == 0) {
			Intent intent = new Intent("jp.co.velralio.advop.auth.NOTIFY_BILLING_CODE_CHANGED");
			sendBroadcast(intent);
		}

	}

	/**
	 * This runs 10 s after doLogout. The logout-waiting screen is closed if it is still shown.
	 */
	private class HideLogoutWaitScreenTask implements Runnable {
		@Override
		public void run() {
			Log.i("Auth:Serv_", "HideLogoutWaitScreenTask#run");
			if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGOUT_WAITTING) {
				loginScreen.closeDisplay();
			}
			currentHideLogoutWaitScreenTask = null;
		}
	}

	/**
	 * CATS reports that a login was sent. From the login or IC card screen the waiting screen is
	 * shown. From STATE_LOGOUT with no screen, the attempt is adopted so its result is processed.
	 */
	private void receiveLoginExec() {
		if (loginState == STATE_LOGIN_OPERATING) {
			if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN ||
				loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD) {
				loginScreen.displayLoginWaiting();
				mIsNowLoginOperating = true;
			}
		} else if (loginState == STATE_LOGOUT) {
			if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_NON){
				loginState = STATE_LOGIN_OPERATING;
			}
		}
	}

	/**
	 * The back button on the PIN screen cancels the PIN input on CATS, returns to the login screen
	 * and publishes the logged-out state.
	 */
	private void receiveIccPinBack() {

		if (loginState == STATE_LOGIN_OPERATING) {

			mSingleCatsClient.inputPinCancel();
			loginState = STATE_LOGOUT;
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);

		} else {
			Log.w("Auth:Serv_", "receiveIccPinBack can't happen loginState:" + loginState);
		}
		return;
	}

	/**
	 * This works like receiveIccPinBack, but for the password screen.
	 */
	private void receiveIccPassBack() {

		if (loginState == STATE_LOGIN_OPERATING) {

			mSingleCatsClient.inputPassCancel();
			loginState = STATE_LOGOUT;
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);

		} else {
			Log.w("Auth:Serv_", "receiveIccPinBack can't happen loginState:" + loginState);
		}
		return;
	}

	/**
	 * The user confirmed the logout, so the waiting screen is shown and CATS is asked with factor
	 * 0.
	 */
	private void receiveLogoutComfirm() {

		if (loginState == STATE_LOGOUT_OPERATING) {
			loginScreen.displayLogoutWaiting();
			requestLogout(0);
		} else {
			Log.w("Auth:Serv_", "receiveLogoutComfirm can't happen loginState:" + loginState);
		}
		return;
	}

	/**
	 * This sends the typed IC card password to CATS off the main thread. The outcome arrives
	 * through the fail or login result broadcasts, and an IO error is only logged.
	 */
	private void receiveIccInputPass(final Intent intent) {

		if (loginState == STATE_LOGIN_OPERATING) {
			loginScreen.displayLoginWaiting();
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... param) {
					Log.i("Auth:Serv_", "receiveIccInputPass");

					final CatsClient catsClient = new CatsClient();
					String password = intent.getStringExtra("password");
					try {
						catsClient.inputPass(password);
					} catch (IOException e) {
						Log.w("Auth:Serv_", "inputPass " + e.getClass().getSimpleName());
					}
					return null;
				}
			}.execute();
		} else {
			Log.w("Auth:Serv_", "receiveIccInputPass can't happen loginState:" + loginState);
		}
		return;
	}
	private void receiveIccInputPin(final Intent intent) {

		if (loginState == STATE_LOGIN_OPERATING) {
			loginScreen.displayLoginWaiting();
			// The PIN is read on the main thread, and the Intent is not touched from the
			// background task.
			final String pin = intent.getStringExtra("pin");
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... param) {
					Log.i("Auth:Serv_", "receiveIccInputPin call inputPin pin:***");
					final CatsClient catsClient = new CatsClient();
					try {
						catsClient.inputPin(pin);
					} catch (IOException e) {
						Log.w("Auth:Serv_", "inputPin " + e.getClass().getSimpleName());
					}
					return null;
				}
			}.execute();
		} else {
			Log.w("Auth:Serv_", "receiveBackScreen can't happen loginState:" + loginState);
		}
		return;
	}

	/**
	 * The code is kept only during a login attempt, so a fail screen shows the code of that
	 * attempt.
	 */
	private void receiveLoginFailCode(AuthLoginFailCode code) {

		if (loginState == STATE_LOGIN_OPERATING) {
			loginFailCode = code.getCode();
		} else {
			Log.w("Auth:Serv_", "receiveLoginFailCode can't happen loginState:" + loginState);
		}
		return;
	}

	/**
	 * The reason code names the app that blocked the logout. The logout-fail screen later shows
	 * it.
	 */
	private void receiveLogoutFailReason(AuthLogoutFailReason reason) {

		if (loginState == STATE_LOGOUT_OPERATING) {
			mLogoutLockAppNameMan.setLegacyAppName(reason.getCode());
		} else {
			Log.w("Auth:Serv_", "receiveLogoutFailReason can't happen loginState:" + loginState);
		}
		return;
	}

	/**
	 * This updates the IC card state and redraws the login flow only when the state actually
	 * changed, the auth device is up and AuthInfo selects auth device 1.
	 */
	private void receiveIccStatus(AuthIccStatus iccStatus) {
		if (iccStatus == null) {
			Log.i("Auth:Serv_", "receiveIccStatus : iccStatus is null");
		} else {
			int iccStateRaw = iccStatus.getStatus();
			IccState state;
			try {
				state = IccState.convRaw2Enum(iccStateRaw);
			} catch (IllegalArgumentException e) {
				Log.i("Auth:Serv_", "receiveIccStatus : iccStatus(" + iccStateRaw +") is unknown");
				return;
			}

			Log.i("Auth:Serv_", "receiveIccStatus : iccStatus[" + state + "](" + iccStateRaw + ")");

			// The previous value is taken before setIccStatus, so the comparison below sees the
			// change.
			final IccState pastIccState = this.iccState;
			setIccStatus(state);

			if (pastIccState.equals(this.iccState)) {
				Log.i("Auth:Serv_", "receiveIccStatus : display is not change(iccState is not changed)");

			} else if (!isAuthDeviceStatus) {
				Log.i("Auth:Serv_", "receiveIccStatus : display is not change(isAuthDeviceStatus is false)");

			} else if (authInfo == null || authInfo.getAuth_dev() != 1) {
				// For other auth devices the IC card state does not affect the screens.
				return;

			} else {
				receiveChangedAuthDeviceStatus();
			}
		}
	}

	/**
	 * Set the state of the IC card.
	<ul><li>
	@param state The state of the IC card.
	</li></ul>
	 */
	private void setIccStatus(IccState state) {
		this.iccState = state;
		oneshotAuthManager.setIccStatus(state);
		loginScreen.setIccStatus(state);
	}

	/**
	 * The device is up when the status string is "1". A change redraws the login flow, except
	 * while an IC card device is up but its state is still PREPARE.
	 */
	private void receiveAuthDeviceStatus(final AuthDeviceStatus authDeviceStatus) {
		if (authDeviceStatus == null) {
			Log.i("Auth:Serv_", "receiveAuthDeviceStatus : authDeviceStatus is null");
		} else {
			Log.i("Auth:Serv_", "receiveAuthDeviceStatus : " + authDeviceStatus);
			boolean postIsAuthDeviceStatus = this.isAuthDeviceStatus;
			setAuthDeviceStatus("1".equals(authDeviceStatus.getStatus()));

			// The value before the update decides whether anything changed.
			if (postIsAuthDeviceStatus == this.isAuthDeviceStatus) {
				Log.i("Auth:Serv_", "receiveAuthDeviceStatus : display is not change(isAuthDeviceStatus is not changed)");

			} else if (authInfo != null && authInfo.getAuth_dev() == 1
					&& this.isAuthDeviceStatus
					&& IccState.PREPARE.equals(iccState)) {
				// The redraw waits for the IC card state to settle.
				Log.i("Auth:Serv_", "receiveAuthDeviceStatus : display is not change(IccState is still PREPARE");

			} else {
				receiveChangedAuthDeviceStatus();
			}
		}
	}

	/**
	 * Set the state of the authentication device.
	<ul><li>
	@param status The state of the authentication device.
	</li></ul>
	 */
	private void setAuthDeviceStatus(boolean status) {
		this.isAuthDeviceStatus = status;
		oneshotAuthManager.setAuthDeviceStatus(status);
		loginScreen.setAuthDeviceStatus(status);
	}

	/**
	 * A device change invalidates an open login, so it returns to the login screen, and the
	 * one-shot manager is always told.
	 */
	private void receiveChangedAuthDeviceStatus() {
		if (loginState == STATE_LOGIN_OPERATING) {
			loginState = STATE_LOGOUT;
			loginScreen.closeDisplay();
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
		}
		oneshotAuthManager.receiveChangedAuthDeviceStatus();
	}

	/**
	 * This completes a logout that a condition break decided. Result 1 logs out and tells the
	 * queued clients true. Other results restore or report the failure. LOGOUT_RESULT is sent with
	 * a serial number in each case.
	 */
	private void receiveCerCondBreakResult(AuthCerCondBreakResult breakResult) {
		Log.i("Auth:Serv_", "receiveCerCondBreakResult result:" + breakResult.getResult());
		// Outside these states there is no logout pending, and the result is only logged.
		if (loginState == STATE_LOGIN
				|| loginState == STATE_LOGOUT_OPERATING
				|| loginState == STATE_LOGOUT_CANCEL) {

			if (breakResult.getResult() == 1) {

				doLogout();

				if(isDirectOrAutoLogoutProcessing){
					isDirectOrAutoLogoutProcessing = false;
				}

				// Clients queued by receiveReqLogout learn the outcome once and are removed.
				for(AuthenticationClient client : mAuthenticationClientList){
					client.notifyLogoutResult(true);
				}
				mAuthenticationClientList.clear();
			} else {
				if(loginState == STATE_LOGOUT_OPERATING || loginState == STATE_LOGOUT_CANCEL){
					// Automatic and direct logouts fail silently back to STATE_LOGIN. A button
					// logout shows which app blocked it.
					if(isDirectOrAutoLogoutProcessing){
						isDirectOrAutoLogoutProcessing = false;
						loginState = STATE_LOGIN;
						loginScreen.closeDisplay();
					}else{
						// The app name comes from the lock manager, which was filled by
						// receiveLogoutAsk or receiveLogoutFailReason. The lock record is then
						// cleared for the next attempt.
						LogoutLockAppNameManager.AppInfo appInfo =  mLogoutLockAppNameMan.getDisplayedAppInfo();
						loginScreen.displayLogoutFail(appInfo.getAppName());
						ScreenInfo.getInstance().setLogoutFailAppInfo(appInfo);
						mLogoutLockAppNameMan.initLockAppName();
					}

					for(AuthenticationClient client : mAuthenticationClientList){
						client.notifyLogoutResult(false);
					}
					mAuthenticationClientList.clear();
				}

				// A forced logout after a double login is retried until it succeeds.
				if(mIsLogoutModeForIllegalLogin){					// for login request during illegal login
					Log.d("Auth:Serv_", "Logout failed. Retry.");
					requestLogout(1);
				}
			}
			Intent intent_logout_result = new Intent();
			intent_logout_result.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
			if (breakResult.getResult() == 1) {
				intent_logout_result.putExtra("result", true);
			} else {
				intent_logout_result.putExtra("result", false);
			}
			// The serial number is read before the increment, so this intent carries the current
			// value.
			intent_logout_result.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", serialNumberOfLogoutRelatedIntent);
			Log.d("Auth:Serv_", "logout:" + (breakResult.getResult() == 1) + ","
					+ "serialNumberOfLogoutRelatedIntent[" + serialNumberOfLogoutRelatedIntent + "]");
			serialNumberOfLogoutRelatedIntent++;
			// Notify the result of the logout
			sendBroadcast(intent_logout_result);

		}  else {
			Log.d("Auth:Serv_", "cerCondBreakResult state:" + loginState);
		}
		return;
	}

	/**
	 * This handles the final answer of the LOGOUT_ASK ordered broadcasts. If an app set "result"
	 * false while the timeout is still pending, the condition break is refused at once and the app
	 * can be named.
	 */
	private void receiveLogoutAsk() {
		Log.d("Auth:Serv_", "receiveLogoutAsk start");

		// The answer is the result extras of the ordered broadcast. Null means no app added any,
		// and then the timeout decides.
		Bundle result = receiver.getResultExtras(false);

		if(result != null) {

			synchronized (MutexObj) {
				isScanRet = result.getBoolean("result");
				String packageName = result.getString("packageName");
				// display defaults to true and resource to -1 when the app left them out.
				boolean display =result.getBoolean("display", true);
				int resource = result.getInt("resource", -1);
				Log.d("Auth:Serv_", "receiveLogoutAsk isScanRet:" + isScanRet + " packageName:" + packageName + " display:" + display + " resource:" + resource);

				// Clearing isTimeOutOperate inside the lock stops condBreakTimeout from answering
				// "1" afterwards.
				if (!isScanRet && isTimeOutOperate) {
					Log.d("Auth:Serv_", "receiveLogoutAsk breakans ng");
					answerCerCondBreak("0");
					isTimeOutOperate = false;

					// Only apps that want to be shown are recorded as the reason for the failure.
					if(display){
						mLogoutLockAppNameMan.setLogoutAskNgAppName(packageName, resource);
					}
				}
			}
		} else {
			Log.d("Auth:Serv_", "receiveLogoutAsk result is null");
		}
		return;
	}

	void receiveCreateIcScreen(){

		return;
	}

	void receiveFinishIcScreen(){

		return;
	}

	/**
	 * This passes a display flag to CATS off the main thread, and an IO error is only logged.
	 */
	private void inputDispCheetah(final int disp) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {
				final CatsClient catsClient = new CatsClient();
				try {
					catsClient.inputDispCheetah(disp);
				} catch (IOException e) {
					Log.w("Auth:Serv_", "inputDispCheetah " + e.getClass().getSimpleName());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * During a login, the language selector is opened and the login screen is dropped, so it is
	 * redrawn in the new language later.
	 */
	private void receiveSelectedLanguageChange() {
		if(loginState == STATE_LOGIN_OPERATING) {
			Intent intent = new Intent();
			intent.setAction("jp.co.velralio.advop.langswitcher.OPEN_SELECT_WINDOW");
			sendBroadcast(intent);
			loginState = STATE_LOGOUT;
			loginScreen.closeDisplay();
		}
	}

	/**
	 * After a locale change, the banner user name is resent while logged in, the app name on a
	 * logout-fail screen is translated, and the screen is redrawn.
	 */
	private void receiveLanguageChange() {
		Log.d("Auth:Serv_", "receiveLanguageChange");
		if(loginState == STATE_LOGIN ||
		   loginState == STATE_LOGOUT_OPERATING ||
		   loginState == STATE_LOGOUT_CANCEL) {
			sendLoginResultForBanner();
		}

		// The fail reason is looked up again by package and resource, so the text follows the new
		// locale.
		if(loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGOUT_FAIL) {
			LogoutLockAppNameManager.AppInfo appInfo = ScreenInfo.getInstance().getLogoutFailAppInfo();
			if(appInfo.getPackageName() != null) {
				String appName = mLogoutLockAppNameMan.getAppName(appInfo.getPackageName(), appInfo.getResource());
				ScreenInfo.getInstance().setLogoutFailReason(appName);
			}
		}

		loginScreen.screenRedraw();
	}

	/**
	 * This applies a successful logout. It updates the banner, shows the logout-waiting screen and
	 * publishes the logged-out state. It then decides whether to return to home, and schedules the
	 * waiting screen to close after 10 s.
	 */
	private void doLogout() {

		boolean isLogoutFromSpMode;

		// The state changes first, so the banner and updateAuthButton see the logout.
		loginState = STATE_LOGOUT;
		SoundGenerator.soundLogout();

		sendLogoutToBanner();
		// A cleared 0x40 bit in the published state means the service role. Such logouts never
		// show the waiting screen or go home.
		if ((auth_state_limit_func_sys & 0x40) == 0) {
			isLogoutFromSpMode = true;
		} else {
			isLogoutFromSpMode = false;
		}
		Log.i("Auth:Serv_", "doLogout isLogoutFromSpMode:" + isLogoutFromSpMode + " user_tool_disp_state:" + user_tool_disp_state + " auth_state_limit_func_sys:" + auth_state_limit_func_sys
				+ " isInt[" + mControllerStatusManager.isInterruptProcessing() + "]"
				+ " home[" + home_disp_state + "]");

		// The waiting screen is only shown when nothing else is on top: no user tool, no interrupt
		// and no home screen.
		if ("off".equals(user_tool_disp_state) && !isLogoutFromSpMode && !mControllerStatusManager.isInterruptProcessing()
				&& "off".equals(home_disp_state)) {
			loginScreen.displayLogoutWaiting();
		}
		sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
		// Priority app ids belong to the user who just left.
		mUserCustomizedPriorityAppIdMap.clear();
		priorityAppSetting.stopPriorityAppStartResultTimer();

		authCerStateInfoNormal = null;
		// While the user tool is shown, the move to home is deferred until DISP_USER_TOOL_INFO
		// reports "off".
		if ("off".equals(user_tool_disp_state)) {
			if (!isLogoutFromSpMode) {

				if (!mControllerStatusManager.isInterruptProcessing()) {
					dispHome();
				} else {
					loginScreen.closeDisplay();
				}
			} else {
				Log.d("Auth:Serv_", "service login non disp Home");
			}
		} else {
			DebugLogger.outputDebugLog("Auth:Serv_", "logout on UserTool.");
			if(loginScreen.isAuthScreenDisplayLogoutOperating()) {
				loginScreen.displayLogoutWaiting();
			}
			isLogoutOnUserTool = true;
		}
		// An older hide task would otherwise close the new waiting screen early.
		if (currentHideLogoutWaitScreenTask != null) {
			handler.removeCallbacks(currentHideLogoutWaitScreenTask);
			currentHideLogoutWaitScreenTask = null;
		}
		// Hide the logout waiting screen after a delay if it is still shown
		if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGOUT_WAITTING) {
			// The 10000 ms delay matches WAIT_FOR_SURPLUS_HIDE_LOGOUT_WAIT_SCREEN.
			currentHideLogoutWaitScreenTask = new HideLogoutWaitScreenTask();
			handler.postDelayed(currentHideLogoutWaitScreenTask, 10000);
		}

		// A forced logout after a double login ends here.
		if(mIsLogoutModeForIllegalLogin)	finishLogoutForIllegalLogin();
		return;
	}

	/**
	 * This returns to home after a logout. With home off, the launcher is started with reason
	 * LOGOUT. With home on, the workspace is shown with reason 1 and the login display is
	 * recomputed. With home null, nothing happens.
	 */
	private void dispHome() {
		Log.d("Auth:Serv_", "dispHome home_disp_state:" + home_disp_state);
		
		if ("off".equals(home_disp_state)) {
			AuthenticationServiceUtils.sendStartLauncher(this, "LOGOUT");
		} else if ("on".equals(home_disp_state)) {
			// Home is already shown, so only its workspace is switched and the button and login
			// screen are refreshed.
			Log.i("Auth:Serv_", "send[DISPLAY_WORKSPACE]");
			Intent intent = new Intent("com.android.launcher.action.DISPLAY_WORKSPACE");
			intent.putExtra("reason", 1);
			sendBroadcast(intent);
			updateAuthButton();
			initialDisplay();
		}
	}

	/**
	 * This starts the home activity in a new task that is kept out of recent apps, passing the
	 * reason in INTENT_REASON.
	 */
	private void dispHomeForcedly(String reason) {
		Log.i("Auth:Serv_", "dispHomeForcedly reason[" + reason + "]");
		Intent intent_home = new Intent(Intent.ACTION_MAIN);
		intent_home.addCategory(Intent.CATEGORY_HOME);
		intent_home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent_home.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent_home.putExtra("INTENT_REASON", reason);
		startActivity(intent_home);
		return;
	}

	/**
	 * The button is refreshed before the banner hears of the logout.
	 */
	private void sendLogoutToBanner() {
		updateAuthButton();
		Intent intent_banner = new Intent();
		intent_banner.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
		intent_banner.putExtra("result", "jp.co.velralio.advop.auth.AUTH_LOGOUT_SUCCESS");
		sendBroadcast(intent_banner);
	}

	/**
	 * Broadcast the SP mode key codes and the service mode protect setting.
	 */
	private void sendSpModeInfoChanged(){
		// "setting" is always 1. The key codes are rebuilt on each call from the current common
		// part.
		Intent sp_mode_intent = new Intent();
		sp_mode_intent.setAction("jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED");
		sp_mode_intent.putExtra("setting", 1);
		sp_mode_intent.putExtra("keycode_set_service", getKeyCodeService());
		sp_mode_intent.putExtra("keycode_set_designer", getKeyCodeDesigner());
		sp_mode_intent.putExtra("service_mode_protect", spModeProtect);
		// "init" tells receivers whether the codes came from Sysparam or are the built-in ones.
		sp_mode_intent.putExtra("init", isInitSpModeInfo);
		sendBroadcast(sp_mode_intent);
		Log.i("Auth:Serv_", "sendBroadcast action:jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED");
	}

	/**
	 * get service key code
	 *
	 * @return service key code
	 */
	byte[] getKeyCodeService() {
		// This builds a new array each call by joining header, common and footer. Callers may keep
		// or compare it without affecting later calls.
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

	/**
	 * get designer key code
	 *
	 * @return designer key code
	 */
	byte[] getKeyCodeDesigner() {
		// This builds the designer code the same way as the service code, from its own header and
		// footer around the shared common part.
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
	 * Answer a condition break request: refuse it while stop info is displayed,
	 * accept it when nobody is logged in, otherwise ask the applications for logout.
	 */
	private void receiveCerCondBreakAsk() {

		// The refusal is sent directly to CATS, without asking the apps.
		if (isDispStopInfo) {
			Log.i("Auth:Serv_", "condbreakask ng isDispStopInfo" + isDispStopInfo + " authinfo:"
			+ (authCerState != null ? authCerState.getLimit_func_sys() : null));

			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {

					Log.i("Auth:Serv_", "answerCerCondBreak : ans[ng]");
					CatsClient  client = new CatsClient();
					try {
						client.answerCerCondBreak("0");
					}catch(IOException e){
						Log.w("Auth:Serv_", "answerCerCondBreak "+ e.getClass().getSimpleName());
					}
					return null;
				}

			}.execute();
		} else if (!(((loginState == STATE_LOGIN)
				|| (loginState == STATE_LOGOUT_OPERATING)
				|| (loginState == STATE_LOGOUT_CANCEL) ))) {
			// With nobody logged in there is nothing to protect, so the break is accepted at once.
			Log.i("Auth:Serv_", "receiveCerCondBreakAsk state logout so send ok");
			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {

					Log.i("Auth:Serv_", "answerCerCondBreak : ans[ok]");
					CatsClient client = new CatsClient();
					try {
						client.answerCerCondBreak("1");
					} catch (IOException e) {
						Log.w("Auth:Serv_", "answerCerCondBreak " + e.getClass().getSimpleName());
					}
					return null;
				}

			}.execute();
		} else {
			// The pending flag is set before the broadcasts, so an early answer in
			// receiveLogoutAsk can refuse.
			isTimeOutOperate=true;
			isScanRet = false;

			Intent intent = new Intent();
			intent.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME");
			Log.d("Auth:Serv_", "receiveCerCondBreakAsk send LOGOUT_ASK_FOR_SCANTOME");
			// receiver is the final receiver, so each ordered broadcast's result extras reach
			// receiveLogoutAsk.
			sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);

			Intent intent_logout_ask = new Intent();
			intent_logout_ask.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK");
			intent_logout_ask.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT",
					serialNumberOfLogoutRelatedIntent);
			Log.d("Auth:Serv_", "receiveCerCondBreakAsk send LOGOUT_ASK"
					+ ": serialNumberOfLogoutRelatedIntent["+ serialNumberOfLogoutRelatedIntent + "]");
			// The serial number is incremented after it is put into the intent, so the next logout
			// intent gets a new one.
			serialNumberOfLogoutRelatedIntent++;
			sendOrderedBroadcast(intent_logout_ask, null, receiver, null, 0, null, null);

			// If no app refuses within 1000 ms, condBreakTimeout answers the break.
			handler.postDelayed(condBreakTimeout, 1000);
		}

	}

	/**
	 * This sends "1" (accept) or "0" (refuse) to CATS off the main thread, and an IO error is only
	 * logged.
	 */
	private void answerCerCondBreak(final String ans){
		Log.i("Auth:Serv_", "answerCerCondBreak : ans["+ ans + "]");
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... arg0) {
				Log.i("Auth:Serv_", "answerCerCondBreak : ans["+ ans + "]");

				CatsClient catsClient = new CatsClient();
				try {
					catsClient.answerCerCondBreak(ans);
				}catch(IOException e){
					Log.w("Auth:Serv_", "answerCerCondBreak "+ e.getClass().getSimpleName());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Apply received authentication information and derive the function limits from it.
	 */
	private void receiveAuthInfo(AuthInfo authInf) {

		// AuthInfo is ignored after initialize() until PANEL_WAKEUP_INFO, and during a post-import
		// process.
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv_", "receiveAuthInfo" + " initializeFinished[" + mIsInitializeFinished + "]");
			return;
		} else {
			Log.i("Auth:Serv_", "receiveAuthInfo" + " limit_func_sys[" + authInf.getAdmin() + "]");
		}

		if (mPrefsImportMode.isPostImportProcess()) {
			return;
		}

		// These values are taken before setAuthInfo, so the changes below compare old and new.
		// Only the first AuthInfo requests the precedence setting.
		final boolean isNeedPrecedenceAuthEfficiencyInfo = (authInfo == null);
		final AuthInfo prevAuthInfo = authInfo;
		final boolean isPrevAuthInfoNull = prevAuthInfo == null;
		final boolean prevUserAuthManagement = nowUserAuthManagement();

		// The new AuthInfo reaches the login screen and the one-shot manager through setAuthInfo
		// before any redraw.
		setAuthInfo(authInf);

		mControllerIcCardStatusManager.setAuthInfo(authInfo);

		mAplAclManager.receiveAuthInfo(authInf);

		// Switching into user management from another mode starts the launcher with reason
		// AUTH_SETTING_CHANGED, unless the user tool is open.
		if (!isPrevAuthInfoNull && !prevUserAuthManagement && nowUserAuthManagement()) {

			if ("off".equals(user_tool_disp_state)){
				AuthenticationServiceUtils.sendStartLauncher(this, "AUTH_SETTING_CHANGED");
			}

		}
		// Each legacy function uses the inverted diff_cert_apli_legacy bit. For example, 0x1A
		// gives copy 1 (bit 0), docbox 0 (bit 1), fax 1 (bit 2), scanner 0 (bit 3), printer 0 (bit
		// 4) and browser 1 (bit 8).
		int auth_setting_limit_func_legacy = ~(authInfo.getDiff_cert_apli_legacy().intValue()) & 0xffffffff;
		auth_setting_limit_func_copy_tmp = (auth_setting_limit_func_legacy >> 0)  & 1;
		if (auth_setting_limit_func_copy_tmp == 1) {
			auth_setting_limit_func_copy = auth_setting_limit_func_copy_color_tmp;
		} else {
			auth_setting_limit_func_copy = 0;
		}

		auth_setting_limit_func_docbox = (auth_setting_limit_func_legacy >> 1)  & 1;
		auth_setting_limit_func_fax = (auth_setting_limit_func_legacy >> 2)  & 1;
		auth_setting_limit_func_scanner = (auth_setting_limit_func_legacy >> 3)  & 1;
		auth_setting_limit_func_printer = (auth_setting_limit_func_legacy >> 4)  & 1;
		auth_setting_limit_func_browser = (auth_setting_limit_func_legacy >> 8)  & 1;
		// The SdkJ setting bits are inverted the same way, one per sdkJList position.
		int auth_setting_limit_func_sdkj = ~(authInfo.getDiff_cert_apli_sdkj().intValue()) & 0xffffffff;
		Log.i("Auth:Serv_", "auth_setting_limit_func_legacy[" + auth_setting_limit_func_legacy + "]"
				+ ",sdkj[" + auth_setting_limit_func_sdkj + "]");
		Log.i("Auth:Serv_", "auth_setting_limit_func_copy[" + auth_setting_limit_func_copy + "]"
				+ "auth_setting_limit_func_docbox[" + auth_setting_limit_func_docbox + "]"
				+ "auth_setting_limit_func_fax[" + auth_setting_limit_func_fax + "]"
				+ "auth_setting_limit_func_scanner[" + auth_setting_limit_func_scanner + "]"
				+ "auth_setting_limit_func_printer[" + auth_setting_limit_func_printer + "]"
				+ "auth_setting_limit_func_browser[" + auth_setting_limit_func_browser + "]");
		int bit_pos = 0;
		Iterator<SdkJInfo.Sdkj> it = sdkJList.iterator();
		auth_setting_limit_func_sdkj_list.clear();
		String str = "";
		while (it.hasNext()) {
			SdkJInfo.Sdkj sdkj = it.next();
			long product_id = sdkj.getProductId();
			// For example, diff_cert_apli_sdkj 0b0101 with three products gives enable values 0, 1
			// and 0.
			int limit_func = (auth_setting_limit_func_sdkj >> bit_pos) & 1;
			if (product_id != 0) {
				str += " [" + bit_pos + "] productId=" + product_id + ", limit_func=" + limit_func;
			}
			// Every product gets a map, even with id 0, so list positions stay aligned with bit
			// positions.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("productid", product_id);
			map.put("enable", limit_func);
			auth_setting_limit_func_sdkj_list.add(map);
			bit_pos++;
		}
		if (str.length() != 0) Log.d("Auth:Serv_", "sdk limit func:" + str);

		loginScreen.setAuthDevice(authInfo.getAuth_dev());

		// If management leaves user mode while a before-app-startup request waits, the request
		// ends, since no login screen can serve it.
		if ((!isPrevAuthInfoNull) && mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() && !nowUserAuthManagement()) {
			Log.i("Auth:Serv_", "receiveAuthInfo exitAuthBeforeAppStartup. uAM:true -> false");
			exitAuthBeforeAppStartup();
		}

		mAuthBeforeAppStartupManager.setAuthInfo(authInf);

		if (loginState == STATE_INITIAL_WAIT) {
			// While logic customizing prepares, the rest waits for receiveInitializeResult, which
			// calls handleAuthInfoChanged.
			if (prepareLogicCustomize()) {
				return;
			}
			loginState = STATE_LOGOUT;
		}

		// This redraws, refreshes the button and publishes the settings before the precedence
		// setting is requested.
		handleAuthInfoChanged();

		if (isNeedPrecedenceAuthEfficiencyInfo) {
			getPrecedenceAuthEfficiency();
		}

		// The setting manager gets the raw AuthInfo last, after the display was updated.
		authSettingManager.receiveAuthInfo(authInf);

	}

	/**
	 * setting a authentication information instance variable.
	 *
	 * @param authInfo
	 */
	private void setAuthInfo(AuthInfo authInfo) {
		// This sets the field and pushes the same reference to the one-shot manager and the login
		// screen, so their views of the settings agree.
		this.authInfo = authInfo;
		oneshotAuthManager.setAuthInfo(authInfo);
		loginScreen.setAuthInfo(authInfo);
	}

	/**
	 * Apply the changed authentication information to the display state
	 * and send it to the applications.
	 */
	private void handleAuthInfoChanged() {

		// This requires authInfo to be non-null, because the password mode is read from it below.
		// The display only changes once the launcher state and the before-app-startup manager are
		// also ready.
		if (isAuthInfoReady()) {
			// During an SP login, the screens belong to service mode and are left alone.
			if (loginState == STATE_LOGIN_SP) {
				// display is left unchanged in this state
			} else if (!mAuthBeforeAppStartupManager.isEnable()){
				// Without before-app-startup, initialDisplay opens or closes the login screen.
				initialDisplay();
			} else {	// preAppStartup
				AuthBeforeAppStartupManager.putDebugLog("handleAuthInfoChanged"
								+ " enable["+ mAuthBeforeAppStartupManager.isEnable() + "]"
								+ " mNowAuthRequested[" + mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() + "]");
				// With a before-app-startup request pending, the login screen opens if allowed, or
				// a beep signals refusal. The manager is then told whether a screen is shown.
				if (!mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
					initialDisplay();
				} else {
					if (canLoginDispState()) {
						receiveDispLogin();
					} else {
						SoundGenerator.soundInvalidity();
					}
					notifyDisplayAuthScreenBeforeAuthAppStartup();
				}
			}
		}

		// These run even when the display step was skipped, so the button and the settings stay
		// current.
		updateAuthButton();
		ScreenInfo.getInstance().setPasswordMode(authInfo.getPassword_mode());
		sendAuthInfoAndAuthCerState();

	}

	/**
	 * The initial result code is -1. If no receiver answers, the result handler sees -1 and asks
	 * again after 1000 ms.
	 */
	private void getPrecedenceAuthEfficiency() {
		Log.d("Auth:Serv_", "getPrecedenceAuthEfficiency");
		Intent intent = new Intent("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY");
		sendOrderedBroadcast(intent, null, receiver, null, -1, null, null);
	}

	private void setNextGetPrecedenceAuthEfficiency() {
		// A new Handler on the calling thread delays the next request by 1000 ms. The handler runs
		// in onReceive, on the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getPrecedenceAuthEfficiency();
			}
		}, 1000);
	}

	/**
	 * Display the login screen, or close the display when login is not needed.
	 */
	private void initialDisplay() {
		// Outside a login or SP session, the login screen opens when user management allows it and
		// before-app-startup is off. Otherwise the screen closes and the state becomes
		// STATE_LOGOUT.
		if (isAuthInfoReady()) {
			if (!((loginState == STATE_LOGIN)
					|| (loginState == STATE_LOGOUT_OPERATING)
					|| (loginState == STATE_LOGOUT_CANCEL)
					|| (loginState == STATE_LOGIN_SP))) {
				if (nowUserAuthManagement() && canLoginDispState() && !mAuthBeforeAppStartupManager.isEnable()) {
					receiveDispLogin();
				} else {
					loginState = STATE_LOGOUT;
					loginScreen.closeDisplay();
				}
			}
		}
	}
	/**
	 * Return to the login screen before the operation.
	 */
	private void returnToLoginScreen(){
		// The log line dereferences authInfo, so callers must only use this after AuthInfo has
		// arrived.
		Log.v("Auth:Serv_", "returnToLoginScreen limit_func_sys:"
						+ authInfo.getAdmin());
		if (isAuthInfoReady()) {
			// When the login screen cannot reopen, the screen is only closed from STATE_LOGOUT.
			// Other states keep their screen.
			if (nowUserAuthManagement() && canLoginDispState()) {
				receiveDispLogin();
			} else if (loginState == STATE_LOGOUT) {
				loginState = STATE_LOGOUT;
				loginScreen.closeDisplay();
			}
		}
	}

	/**
	 * Send the authentication information to the application.
	 */
	private void sendAuthInfo() {
		// Without AuthInfo there are no settings to send.
		if (authInfo == null) {
			return;
		}

		Log.d("Auth:Serv_", "sendAuthInfo");

		boolean isExternalAuth = false;
		if (authInfo.getEq().intValue() == 1) {
			isExternalAuth = true;
		}

		auth_setting_limit_func_sys = authInfo.getAdmin();
		// The SP bits 0x180 are always added, so cheetah_service and cheetah_designer read true in
		// CER_SETTING.
		int auth_setting_limit_func_sys_all = (auth_setting_limit_func_sys | auth_setting_limit_func_sys_sp);

		Intent intent_all = new Intent();
		intent_all.setAction("jp.co.velralio.advop.auth.CER_SETTING");
		intent_all.putExtra("limit_func_sys", auth_setting_limit_func_sys_all);
		intent_all.putExtra("external_auth", isExternalAuth);

		{
			String name;
			int bit;
			boolean value;
			// For settings, a set bit reports true, unlike CER_STATE. For example, with admin
			// 0x12, user_admin and certificate_user are true, and the cheetah roles are true
			// because of the added 0x180.
			for (Map.Entry<String , Integer> e: mLimitList.entrySet()) {
				name = e.getKey();
				bit = e.getValue();
				value = (( auth_setting_limit_func_sys_all & bit) != 0 ) ? true : false;
				intent_all.putExtra( name, value);
			}
		}

		intent_all.putExtra("limit_func_copy", auth_setting_limit_func_copy);
		intent_all.putExtra("limit_func_docbox", auth_setting_limit_func_docbox);
		intent_all.putExtra("limit_func_fax", auth_setting_limit_func_fax);
		intent_all.putExtra("limit_func_scan", auth_setting_limit_func_scanner);
		intent_all.putExtra("limit_func_printer", auth_setting_limit_func_printer);
		intent_all.putExtra("limit_func_browser", auth_setting_limit_func_browser);
		intent_all.putExtra("limit_func_sdkj", auth_setting_limit_func_sdkj_list);

		// An identical intent is not broadcast again, but it is still stored as the latest.
		if (AuthSettingIntentUtils.isEqual(intent_all, mAuthSettingIntent)) {
			Log.d("Auth:Serv_", "Intent does not send. CER_SETTING");
			mAuthSettingIntent = intent_all;
		} else {
			sendBroadcast(intent_all);
			mAuthSettingIntent = intent_all;

			// The SYS variant repeats only the system bits. As a sticky broadcast, it is delivered
			// to receivers registered later.
			Intent intent_sys = new Intent();
			intent_sys.setAction("jp.co.velralio.advop.auth.CER_SETTING_SYS");
			intent_sys.putExtra("limit_func_sys", auth_setting_limit_func_sys_all);
			intent_sys.putExtra("external_auth", isExternalAuth);

			{
				String name;
				int bit;
				boolean value;
				for (Map.Entry<String , Integer> e: mLimitList.entrySet()) {
					name = e.getKey();
					bit = e.getValue();
					value = (( auth_setting_limit_func_sys_all & bit) != 0 ) ? true : false;
					intent_sys.putExtra( name, value);
				}
			}

			sendStickyBroadcast(intent_sys);

			Log.i("Auth:Serv_", "sendAuthInfo"
					+ " limit_func_sys_all:" + auth_setting_limit_func_sys_all
					+ " admin_machine:" + (auth_setting_limit_func_sys_all & 0x01)
					+ " admin_user:" + (auth_setting_limit_func_sys_all & 0x02)
					+ " admin_doc:" + (auth_setting_limit_func_sys_all & 0x04)
					+ " admin_net:" + (auth_setting_limit_func_sys_all & 0x08)
					+ " cer_user:" + (auth_setting_limit_func_sys_all & 0x10)
					+ " supervisor:" + (auth_setting_limit_func_sys_all & 0x20)
					+ " service:" + (auth_setting_limit_func_sys_all & 0x40)
					+ " cheetah_service:"
					+ (auth_setting_limit_func_sys_all & 0x80)
					+ " cheetah_design:"
					+ (auth_setting_limit_func_sys_all & 0x100));
			Log.i("Auth:Serv_", "sendAuthInfo"
					+ " isExternalAuth:" + isExternalAuth);
			Log.i("Auth:Serv_", "sendAuthInfo(All)"
					+ " limit_func_copy:" + auth_setting_limit_func_copy
					+ " limit_func_docbox:" + auth_setting_limit_func_docbox
					+ " limit_func_fax:" + auth_setting_limit_func_fax
					+ " limit_func_scanner:" + auth_setting_limit_func_scanner
					+ " limit_func_printer:" + auth_setting_limit_func_printer
					+ " limit_func_browser:" + auth_setting_limit_func_browser
					+ " limit_func_sdkj:" + auth_setting_limit_func_sdkj_list);

			{
				String name;
				int bit;
				boolean value;
				for (Map.Entry<String , Integer> e: mLimitList.entrySet()) {
					name = e.getKey();
					bit = e.getValue();
					value = (( auth_setting_limit_func_sys_all & bit) != 0 ) ? true : false;
					Log.i("Auth:Serv_", "    " + name + "[" + value + "]");
				}
			}

			Log.i("Auth:Serv_", "sendAuthInfo"
					+ " limit_func_sys_cer_user:" + (auth_setting_limit_func_sys_all & 0x10));
		}

	}

	private void sendAuthCerStateInfo(final AuthCerState.Reason reason) {
		if (authCerState == null) {
			Log.e("Auth:Serv_", "authCerStateInfo is null");
			return;
		}
		// This fetches the user id from CATS off the main thread, with up to three tries.
		// onPostExecute then merges the login's limits with the configured settings and publishes
		// them.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... paramClass) {
				AuthUserInfo userInfo = null;
				String usrName = null;
				CatsClient catsClient = new CatsClient();
				int cnt = 0;
				// Up to 3 attempts to read the user info from CATS
				while (true) {
					// The loop stops on the first success or after the third IOException, which
					// leaves userInfo null.
					try {
						Log.i("Auth:Serv_", "Start Get userID from CATS");
						userInfo = catsClient.getAuthUserInfo();
						Log.i("Auth:Serv_", "End   Get userID from CATS");
						break;
					} catch (IOException e) {
						Log.w("Auth:Serv_", "GetAuthUserInfoTask getAuthUserInfo "
								+ e.getClass().getSimpleName() + " "
								+ e.getMessage());
						cnt++;
						if (cnt >= 3) {
							break;
						}
					}
				}
				if (userInfo == null) {
					Log.e("Auth:Serv_", "userInfo is null.");
				} else {
					// Only a result of 1 gives a user id. A failure passes null, which becomes the
					// published user_id.
					if (userInfo.getResult().intValue() == 1) { // Normal
						usrName = userInfo.getUsrName();
					} else {
						Log.e("Auth:Serv_", "getErr");
					}
				}
				return usrName;

			}

			@Override
			protected void onPostExecute(String user_id) {
				super.onPostExecute(user_id);

				// The state may have been cleared while the fetch ran. In that case nothing is
				// published.
				if (authCerState != null) {

					auth_state_user_id = user_id;
					auth_state_user_name = getAuthCerStateUserName();

					auth_state_limit_func_sys = authCerState
							.getLimit_func_sys();

					// This condition groups as (user management and certificated user) or external
					// login (cer_kind 1). Only these cases mask the login's limits with the
					// configured settings.
					if ((nowUserAuthManagement()) && (AuthCerStateInfoUtils.isCertificatedUser(authCerState)) || (authCerState.getCer_kind().intValue() == 1)) {
						// For example, login copy 0x3F with setting 25 and colour setting 1 gives
						// 0x3F & 25 & 1 = 1.
						auth_state_limit_func_copy = authCerState.getLimit_func_copy() & auth_setting_limit_func_copy & auth_setting_limit_func_copy_color;
						auth_state_limit_func_fax = authCerState.getLimit_func_fax() & auth_setting_limit_func_fax;
						auth_state_limit_func_printer = authCerState.getLimit_func_printer() & auth_setting_limit_func_printer;
						auth_state_limit_func_scan = authCerState.getLimit_func_scan() & auth_setting_limit_func_scanner;
						auth_state_limit_func_docbox = authCerState.getLimit_func_docbox() & auth_setting_limit_func_docbox;
						auth_state_limit_func_browser = authCerState.getLimit_func_browser() & auth_setting_limit_func_browser;

						String tmp = "";
						if (nowUserAuthManagement()) {
							// Under user management, the colour bits are the shifted copy limit
							// masked by the configured colours, for example (0x3F >> 1) & 25 = 25.
							// Otherwise they are masked with 0x1F.
							auth_state_limit_func_copy_color = ((authCerState.getLimit_func_copy() >> 1) & auth_setting_limit_func_copy);
						} else {
							auth_state_limit_func_copy_color = ((authCerState.getLimit_func_copy() >> 1) & 0x1F);
						}
						//Printer Color Mode
						if (auth_setting_limit_func_printer == 0) {
							// With printing not configured, no printer colour is published.
							auth_state_limit_func_printer_color = 0;
						} else {
							auth_state_limit_func_printer_color = ((authCerState.getLimit_func_printer() >> 1) & 0x0D);
						}
						tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
								"auth state limit func printer color:" + auth_state_limit_func_printer_color;
						Log.i("Auth:Serv_", tmp);
						int diff_cert_apli_sdkj = 0;
						int index = 0;
						int limit_func = 0;
						long product_id = 0;
						if (authInfo != null) {
							// sdkj info
							diff_cert_apli_sdkj = authInfo.getDiff_cert_apli_sdkj();
						}

						auth_state_sdkj_list.clear();
						if (sdkJList != null) {
							for (SdkJInfo.Sdkj sdkj : sdkJList) {
								product_id = sdkj.getProductId();

								// A set bit in the setting mask gives 0. Otherwise the product
								// defaults to 1, unless the login state lists it with its own
								// limit.
								if (((diff_cert_apli_sdkj >> index) & 0x01) == 1) {
									limit_func = 0;
								} else {
									limit_func = 1;
									if (authCerState.getSdkjList() != null && authCerState.getSdkjList().getArray() != null) {
										for (int i = 0; i < authCerState.getSdkjList().getArray().size(); i++) {
											if (authCerState.getSdkjList().getArray().get(i).getProductId() == product_id) {
												limit_func = authCerState.getSdkjList().getArray().get(i).getLimitFnc();
												break;
											}
										}
									}
								}

								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("productid", product_id);
								map.put("enable", limit_func);
								auth_state_sdkj_list.add(map);

								index++;
							}
						}
					} else {
						// Without user-management certification or an external login, the login's
						// limits pass through unmasked.
						auth_state_limit_func_copy = authCerState.getLimit_func_copy();
						auth_state_limit_func_fax = authCerState.getLimit_func_fax();
						auth_state_limit_func_printer = authCerState.getLimit_func_printer();
						auth_state_limit_func_scan = authCerState.getLimit_func_scan();
						auth_state_limit_func_docbox = authCerState.getLimit_func_docbox();
						auth_state_limit_func_browser = authCerState.getLimit_func_browser();

						String tmp = "";
						auth_state_limit_func_copy_color = ((authCerState.getLimit_func_copy() >> 1) & 0x1F);
						auth_state_limit_func_printer_color = ((authCerState.getLimit_func_printer() >> 1) & 0x0D);
						tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
								"auth state limit func printer color:" + auth_state_limit_func_printer_color;
						Log.i("Auth:Serv_", tmp);
						int limit_func = 0;
						long product_id = 0;

						auth_state_sdkj_list.clear();
						if (sdkJList != null) {
							for (SdkJInfo.Sdkj sdkj : sdkJList) {
								product_id = sdkj.getProductId();
								limit_func = 1;
								if (authCerState.getSdkjList() != null && authCerState.getSdkjList().getArray() != null) {
									for (int i = 0; i < authCerState.getSdkjList().getArray().size(); i++) {
										if (authCerState.getSdkjList().getArray().get(i).getProductId() == product_id) {
											limit_func = authCerState.getSdkjList().getArray().get(i).getLimitFnc();
											break;
										}
									}
								}

								HashMap<String, Object> inner_map = new HashMap<String, Object>();
								inner_map.put("productid", product_id);
								inner_map.put("enable", limit_func);
								auth_state_sdkj_list.add(inner_map);
							}
						}
					}

					// Only bit 0 of each SDK limit is kept.
					auth_state_limit_func_sdk1 = authCerState.getLimit_func_sdk1() & 0x01;
					auth_state_limit_func_sdk2 = authCerState.getLimit_func_sdk2() & 0x01;
					auth_state_limit_func_sdk3 = authCerState.getLimit_func_sdk3() & 0x01;

					ticket_info_exist = authCerState.getTicket_exist();
					ticket_info_entryid = authCerState.getEntry_id();
					ticket_info_user_address = authCerState.getUsr_address();

					// The published fields are all set before sendCerState reads them.
					sendCerState(reason);
					// Only a login completes the direct request, clears the colour request and
					// ends a before-app-startup request. An external login does not.
					if (reason == AuthCerState.Reason.LOGIN) {

						if(isDirectLoginProcessing) {
							isDirectLoginProcessing = false;
							sendLoginResultDirect(true);
						}
						// Color Mode Auth Reqest is cleared by Standard Login and
						// Color Mode Auth
						mIsColorModeAuthRequested = false;
						if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()){
							AuthBeforeAppStartupManager.putDebugLog("sendAuthCerStateInfo isEnabled[true] isRequested[true]");
							exitAuthBeforeAppStartup();
						}
					}
				}
			}

		};

		task.execute();

	}

	/**
	 * This answers a direct REQUEST_LOGIN with a boolean result.
	 */
	private void sendLoginResultDirect(boolean result) {
		Log.i("Auth:Serv_", "sendLoginResultDirect result[" + result + "]");
		Intent intentLoginResult = new Intent();
		intentLoginResult.setAction("jp.co.velralio.advop.auth.LOGIN_RESULT");
		intentLoginResult.putExtra("result", result);
		sendBroadcast(intentLoginResult);
	}

	/**
	 * This computes and publishes the state that applies when nobody is logged in. The state is
	 * all zero unless user management or an external login configures per-function access. It then
	 * snapshots the *_logout fields.
	 */
	private void sendAuthCerStateInfoInitialDisp(AuthCerState.Reason reason) {
		// 現状の設定
		if (authInfo != null) {
			// The system bits fall back to the configured ones, and the user is cleared.
			auth_state_limit_func_sys = auth_setting_limit_func_sys;
			auth_state_user_id = "";
			auth_state_user_name = "";

			int auth_setting_limit_func_legacy = 0;
			int diff_cert_apli_sdkj = 0;
			int index = 0;
			String tmp = "";
			int limit_func = 0;
			long product_id = 0;
			// 18 is 0x12, the same user management test as nowUserAuthManagement.
			int check_bit = 18;

			Log.d("Auth:Serv_", "sendAuthCerStateInfoInitialDisp:authInfo["
					+ (authInfo.getAdmin() & check_bit) + "], eq["
					+ authInfo.getEq() + "]");

			// Without user management and without Eq, every function reads 0 after logout, and
			// each SdkJ product gets enable 0.
			if ((authInfo.getAdmin() & check_bit) != check_bit
					&& authInfo.getEq() != 1) {

				Log.d("Auth:Serv_", "sendAuthCerStateInfoInitialDisp:notlimit");

				auth_state_limit_func_copy = 0;
				auth_state_limit_func_docbox = 0;
				auth_state_limit_func_fax = 0;
				auth_state_limit_func_scan = 0;
				auth_state_limit_func_printer = 0;
				auth_state_limit_func_sdk1 = 0;
				auth_state_limit_func_sdk2 = 0;
				auth_state_limit_func_sdk3 = 0;
				auth_state_limit_func_browser = 0;
				auth_state_limit_func_copy_color = 0;
				auth_state_limit_func_printer_color = 0;
				tmp = "";
				tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
						"auth state limit func printer color:" + auth_state_limit_func_printer_color;
				Log.d("Auth:Serv_", tmp);

				index = 0;
				limit_func = 0;
				product_id = 0;

				Iterator<SdkJInfo.Sdkj> it = sdkJList.iterator();
				SdkJInfo.Sdkj sdkj;
				auth_state_sdkj_list.clear();
				while (it.hasNext()) {
					sdkj = it.next();
					product_id = sdkj.getProductId();

					limit_func = 0;
					if (product_id != 0) {
						tmp = "sdk limit func:"
								+ "index=" + index + ", "
								+ "productId=" + product_id + ", "
								+ "limit_func=" + limit_func;
						Log.d("Auth:Serv_", tmp);
					}
					HashMap<String, Object> map;
					map = new HashMap<String, Object>();
					map.put("productid", product_id);
					map.put("enable", limit_func);
					auth_state_sdkj_list.add(map);

					++index;
				}

			} else {

				// legacy info
				auth_setting_limit_func_legacy = (~authInfo
						.getDiff_cert_apli_legacy());

				// For example, legacy 0x1A inverts to 0xFFFFFFE5. That gives copy 1 (if the copy
				// colour setting is 1), docbox 0, fax 1, scan 0, printer 0, sdk1, sdk2 and sdk3 1,
				// and browser 1.
				auth_state_limit_func_copy = (0x01 & (auth_setting_limit_func_legacy >> 0) & auth_setting_limit_func_copy_color);


				auth_state_limit_func_docbox = (0x01 & (auth_setting_limit_func_legacy >> 1));
				auth_state_limit_func_fax = (0x01 & (auth_setting_limit_func_legacy >> 2));
				auth_state_limit_func_scan = (0x01 & (auth_setting_limit_func_legacy >> 3));
				auth_state_limit_func_printer = (0x01 & (auth_setting_limit_func_legacy >> 4));
				auth_state_limit_func_sdk1 = (0x01 & (auth_setting_limit_func_legacy >> 5));
				auth_state_limit_func_sdk2 = (0x01 & (auth_setting_limit_func_legacy >> 6));
				auth_state_limit_func_sdk3 = (0x01 & (auth_setting_limit_func_legacy >> 7));
				auth_state_limit_func_browser = (0x01 & (auth_setting_limit_func_legacy >> 8));

				//Copy Color Mode
				if (nowUserAuthManagement()) {
					// Under user management, the colour mask is the configured copy value, for
					// example 25. For Eq only, it is 0x1F whenever copy is allowed.
					auth_state_limit_func_copy_color = auth_setting_limit_func_copy;
				} else {
					auth_state_limit_func_copy_color = (auth_state_limit_func_copy == 0) ? 0 : 0x1F;
				}
				//Printer Color Mode
				auth_state_limit_func_printer_color = (auth_state_limit_func_printer == 0) ? 0 : 0x0D;

				// sdkj info
				diff_cert_apli_sdkj = authInfo.getDiff_cert_apli_sdkj();

				tmp = "";
				tmp += "auth_setting_limit_func_legacy[" + auth_setting_limit_func_legacy + "]"
						+ ",copy_color[" + auth_setting_limit_func_copy_color + "]"
						+ ",sdkj[" + diff_cert_apli_sdkj + "]";
				Log.i("Auth:Serv_", tmp);

				tmp = "";
				tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
						"auth state limit func printer color:" + auth_state_limit_func_printer_color;
				Log.i("Auth:Serv_", tmp);

				index = 0;
				limit_func = 0;
				product_id = 0;

				Iterator<SdkJInfo.Sdkj> it = sdkJList.iterator();
				SdkJInfo.Sdkj sdkj;
				auth_state_sdkj_list.clear();
				String sdklist = "";
				while (it.hasNext()) {
					sdkj = it.next();
					product_id = sdkj.getProductId();

					// A cleared setting bit allows the product (1), and a set bit blocks it (0).
					if (((diff_cert_apli_sdkj >> index) & 0x01) == 0) {
						limit_func = 1;
					} else {
						limit_func = 0;
					}

					if (product_id != 0) {
						sdklist += " [" + index + "]"
								+ " productId=" + product_id + ""
								+ ", limit_func=" + limit_func;
					}

					HashMap<String, Object> map;
					map = new HashMap<String, Object>();
					map.put("productid", product_id);
					map.put("enable", limit_func);
					auth_state_sdkj_list.add(map);

					++index;
				}

				if(sdklist.length() != 0) {
					Log.d("Auth:Serv_", "sdk limit func:" + sdklist);
				}
			}

			// No ticket belongs to a logged-out state.
			ticket_info_exist = 0;
			ticket_info_entryid = 0.0;
			ticket_info_user_address = null;

			// These copies travel as the *_logout extras with every later CER_STATE, including
			// those sent during a login.
			auth_state_limit_func_sys_logout = auth_state_limit_func_sys;
			auth_state_limit_func_copy_logout = auth_state_limit_func_copy;
			auth_state_limit_func_fax_logout = auth_state_limit_func_fax;
			auth_state_limit_func_printer_logout = auth_state_limit_func_printer;
			auth_state_limit_func_scan_logout = auth_state_limit_func_scan;
			auth_state_limit_func_docbox_logout = auth_state_limit_func_docbox;
			auth_state_limit_func_browser_logout = auth_state_limit_func_browser;

			// A new list is made, so later clears of auth_state_sdkj_list do not empty the logout
			// snapshot.
			auth_state_sdkj_list_logout = new ArrayList<HashMap<String, Object>>(auth_state_sdkj_list);

			sendCerState(reason);
		} else if (mIsUnitBoot) {
			// Without AuthInfo but after a unit boot, the current limits are still published, with
			// the user cleared.
			Log.d("Auth:Serv_", "sendAuthCerStateInfoInitialDisp:unitBoot");
			auth_state_user_id = "";
			auth_state_user_name = "";

			sendCerState(reason);
		}
	}

	/**
	 * This builds CER_STATE from the auth_state_* fields, lets the ACL manager add disabled apps,
	 * and broadcasts it. It retries in 30 s when the ACL data is not ready, and skips a repeat of
	 * identical OTHER updates.
	 */
	private void sendCerState(AuthCerState.Reason reason) {
		Log.i("Auth:Serv_", "sendCerState reason[" + reason + "]");
		// While a retry is pending and a ticket exists, the update is dropped, so the retry sends
		// the state instead.
		if (mSendCerStateTask != null && ticket_info_exist == 1) {

			// a retry is pending while a ticket exists: nothing is sent
		} else {

			// Any pending retry is cancelled, since this call sends fresher data.
			if (mSendCerStateTask != null) {
				handler.removeCallbacks(mSendCerStateTask);
				mSendCerStateTask = null;
			}

			// CER_STATE
			Intent intentAll = new Intent();

			// The priority app id is looked up by the current user id and is null when none is
			// set.
			String userCustomizePriorityAppId = null;
			if (auth_state_user_id != null
					&& mUserCustomizedPriorityAppIdMap
							.containsKey(auth_state_user_id)) {
				userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap
						.get(auth_state_user_id);
			}

			// The SP bits are ORed in. The default 0x180 keeps both cheetah roles false, while an
			// SP login clears one of them.
			int auth_state_limit_func_sys_all = auth_state_limit_func_sys
					| auth_state_limit_func_sys_sp;
			intentAll.setAction("jp.co.velralio.advop.auth.CER_STATE");
			intentAll.putExtra("limit_func_sys",
					auth_state_limit_func_sys_all);
			intentAll.putExtra("limit_func_copy",
					auth_state_limit_func_copy);
			intentAll.putExtra("limit_func_copy_color",
					auth_state_limit_func_copy_color);
			intentAll.putExtra("limit_func_fax",
					auth_state_limit_func_fax);
			intentAll.putExtra("limit_func_printer",
					auth_state_limit_func_printer);
			intentAll.putExtra("limit_func_printer_color",
					auth_state_limit_func_printer_color);
			intentAll.putExtra("limit_func_scan",
					auth_state_limit_func_scan);
			intentAll.putExtra("limit_func_docbox",
					auth_state_limit_func_docbox);
			intentAll.putExtra("limit_func_browser",
					auth_state_limit_func_browser);
			intentAll.putExtra("limit_func_sdk1",
					auth_state_limit_func_sdk1);
			intentAll.putExtra("limit_func_sdk2",
					auth_state_limit_func_sdk2);
			intentAll.putExtra("limit_func_sdk3",
					auth_state_limit_func_sdk3);
			intentAll.putExtra("ticket_info_exist", ticket_info_exist);
			intentAll.putExtra("user_address",
					ticket_info_user_address);
			intentAll.putExtra("ticket_info_entryid",
					ticket_info_entryid);
			intentAll.putExtra("limit_func_sdkj",
					auth_state_sdkj_list);
			intentAll.putExtra("is_remote_login", isDirectSpState);
			intentAll.putExtra("user_id", auth_state_user_id);
			intentAll.putExtra("user_name", auth_state_user_name);
			// In CER_STATE a cleared bit means the role is held. For example, 0x1FD clears bit 2,
			// so only user_admin reads true apart from roles cleared by the SP bits.
			intentAll.putExtra("machine_admin",
					(auth_state_limit_func_sys_all
							& 1) == 0);
			intentAll.putExtra("user_admin",
					(auth_state_limit_func_sys_all
							& 2) == 0);
			intentAll.putExtra("doc_admin",
					(auth_state_limit_func_sys_all
							& 4) == 0);
			intentAll.putExtra("network_admin",
					(auth_state_limit_func_sys_all
							& 8) == 0);
			intentAll.putExtra("certificate_user",
					(auth_state_limit_func_sys_all
							& 0x10) == 0);
			intentAll.putExtra("super_visor",
					(auth_state_limit_func_sys_all
							& 0x20) == 0);
			intentAll.putExtra("service",
					(auth_state_limit_func_sys_all
							& 0x40) == 0);
			intentAll.putExtra("cheetah_service",
					(auth_state_limit_func_sys_all
							& 0x80) == 0);
			intentAll.putExtra("cheetah_designer",
					(auth_state_limit_func_sys_all
							& 0x100) == 0);
			intentAll.putExtra("priority_func_id",
					userCustomizePriorityAppId);
			intentAll.putExtra("reason", reason.toString());

			// The logout limits also carry the current SP bits, so they follow an active SP login.
			int auth_state_limit_func_sys_all_logout = auth_state_limit_func_sys_logout
					| auth_state_limit_func_sys_sp;
			intentAll
					.putExtra("limit_func_sys_logout",
							auth_state_limit_func_sys_all_logout);
			intentAll.putExtra("limit_func_copy_logout",
					auth_state_limit_func_copy_logout);
			intentAll.putExtra("limit_func_fax_logout",
					auth_state_limit_func_fax_logout);
			intentAll.putExtra("limit_func_printer_logout",
					auth_state_limit_func_printer_logout);
			intentAll.putExtra("limit_func_scan_logout",
					auth_state_limit_func_scan_logout);
			intentAll.putExtra("limit_func_docbox_logout",
					auth_state_limit_func_docbox_logout);
			intentAll.putExtra("limit_func_browser_logout",
					auth_state_limit_func_browser_logout);
			intentAll.putExtra("limit_func_sdkj_logout",
					auth_state_sdkj_list_logout);
			// The ACL manager adds its disabled app list to the intent. It throws
			// IllegalStateException when user data is not yet available.
			try {
				mAplAclManager.setDisableAppList(intentAll);
			} catch (IllegalStateException e) {
				Log.w("Auth:Serv_", "sendCerState. " + e.toString());
				// The retry is posted 30 s later, or earlier through
				// mEnableGetUserAclDataListener. Nothing is broadcast now.
				mSendCerStateTask = new SendCerStateTask();
				// 30sec after.
				handler.postDelayed(mSendCerStateTask, 30 * 1000);
				return;
			}

			// Only reason OTHER is deduplicated. LOGIN and LOGOUT always go out, so listeners see
			// every transition.
			if (reason == AuthCerState.Reason.OTHER
					&& AuthStateIntentUtils.isEqual(intentAll, mAuthStateIntent)) {
				// the same intent is not sent again for reason OTHER
				Log.d("Auth:Serv_", "Intent does not send. CER_STATE");
				mAuthStateIntent = intentAll;
			} else {
				// CER_STATE is sticky, so receivers registered later still get the last state.
				sendStickyBroadcast(intentAll);
				mAuthStateIntent = intentAll;

				// CER_STATE_SYS
				Intent intent = new Intent();
				// The function-specific broadcasts follow the sticky one and carry only their own
				// limits plus the ticket and reason.
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SYS");
				intent.putExtra("limit_func_sys",
						auth_state_limit_func_sys_all);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("is_remote_login",
						isDirectSpState);
				intent.putExtra("user_id", auth_state_user_id);
				intent.putExtra("user_name", auth_state_user_name);
				intent.putExtra("machine_admin",
						(auth_state_limit_func_sys_all
								& 1) == 0);
				intent.putExtra("user_admin",
						(auth_state_limit_func_sys_all
								& 2) == 0);
				intent.putExtra("doc_admin",
						(auth_state_limit_func_sys_all
								& 4) == 0);
				intent.putExtra("network_admin",
						(auth_state_limit_func_sys_all
								& 8) == 0);
				intent.putExtra("certificate_user",
						(auth_state_limit_func_sys_all
								& 0x10) == 0);
				intent.putExtra("super_visor",
						(auth_state_limit_func_sys_all
								& 0x20) == 0);
				intent.putExtra("service",
						(auth_state_limit_func_sys_all
								& 0x40) == 0);
				intent.putExtra("cheetah_service",
						(auth_state_limit_func_sys_all
								& 0x80) == 0);
				intent.putExtra("cheetah_designer",
						(auth_state_limit_func_sys_all
								& 0x100) == 0);
				intent.putExtra("priority_func_id",
						userCustomizePriorityAppId);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_COPY
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_COPY");
				intent.putExtra("limit_func_copy",
						auth_state_limit_func_copy);
				intent.putExtra("limit_func_copy_color",
						auth_state_limit_func_copy_color);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_FAX
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_FAX");
				intent.putExtra("limit_func_fax",
						auth_state_limit_func_fax);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_PRINTER
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_PRINTER");
				intent.putExtra("limit_func_printer",
						auth_state_limit_func_printer);
				intent.putExtra("limit_func_printer_color",
						auth_state_limit_func_printer_color);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SCAN
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SCAN");
				intent.putExtra("limit_func_scan",
						auth_state_limit_func_scan);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				// Only the scan broadcast carries the user address.
				intent.putExtra("user_address",
						ticket_info_user_address);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_DOCBOX
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_DOCBOX");
				intent.putExtra("limit_func_docbox",
						auth_state_limit_func_docbox);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_BROWSER
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_BROWSER");
				intent.putExtra("limit_func_browser",
						auth_state_limit_func_browser);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDK1
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK1");
				intent.putExtra("limit_func_sdk1",
						auth_state_limit_func_sdk1);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDK2
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK2");
				intent.putExtra("limit_func_sdk2",
						auth_state_limit_func_sdk2);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDK3
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK3");
				intent.putExtra("limit_func_sdk3",
						auth_state_limit_func_sdk3);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDKJ_LIST
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDKJ_LIST");
				intent.putExtra("limit_func_sdkj",
						auth_state_sdkj_list);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				Log.i("Auth:Serv_",
						"sendCerState limit_func_sys_all:"
								+ auth_state_limit_func_sys_all
								+ " admin_machine:"
								+ (auth_state_limit_func_sys_all & 1)
								+ " admin_user:"
								+ (auth_state_limit_func_sys_all & 2)
								+ " admin_doc:"
								+ (auth_state_limit_func_sys_all & 4)
								+ " admin_net:"
								+ (auth_state_limit_func_sys_all & 8)
								+ " cer_user:"
								+ (auth_state_limit_func_sys_all & 0x10)
								+ " supervisor:"
								+ (auth_state_limit_func_sys_all & 0x20)
								+ " service:"
								+ (auth_state_limit_func_sys_all & 0x40)
								+ " cheetah_service:"
								+ (auth_state_limit_func_sys_all & 0x80)
								+ " cheetah_design:"
								+ (auth_state_limit_func_sys_all & 0x100)
								+ " copy:" + auth_state_limit_func_copy
								+ " copy color:"
								+ auth_state_limit_func_copy_color + " fax:"
								+ auth_state_limit_func_fax + " printer:"
								+ auth_state_limit_func_printer
								+ " printer color:"
								+ auth_state_limit_func_printer_color + " scan:"
								+ auth_state_limit_func_scan + " docbox:"
								+ auth_state_limit_func_docbox + " sdk1:"
								+ auth_state_limit_func_sdk1 + " sdk2:"
								+ auth_state_limit_func_sdk2 + " sdk3:"
								+ auth_state_limit_func_sdk3 + " browser:"
								+ auth_state_limit_func_browser
								+ " ticket_info_exist:" + ticket_info_exist
								+ " entryid:" + ticket_info_entryid
								+ " user_address:" + "****" + " isRemote:"
								+ isDirectSpState + " reason:" + reason.toString()
								+ " copy_logout:" + auth_state_limit_func_copy_logout
								+ " fax_logout:" + auth_state_limit_func_fax_logout
								+ " printer_logout:"
								+ auth_state_limit_func_printer_logout
								+ " scan_logout:" + auth_state_limit_func_scan_logout
								+ " docbox_logout:" + auth_state_limit_func_docbox_logout
								+ " browser_logout:" + auth_state_limit_func_browser_logout
								+ "sdkj_logout" + auth_state_sdkj_list_logout
								+ " priority_app_id[" + userCustomizePriorityAppId
								+ "]");

				// SDKアプリの生死状態を表示
				String sdkAlive = "";
				int item = 0;
				for (HashMap<String, Object> sdkUnit : auth_state_sdkj_list) {
					// The maps hold a Long productid and an Integer enable, as put by the builders
					// above.
					long productLong = (Long) sdkUnit.get("productid");
					int limitFunc = ((Integer) sdkUnit.get("enable")).intValue();
					if (productLong != 0) {
						sdkAlive += " [" + item + "] id=" + productLong
								+ ", limitFunc=" + limitFunc;
						item++;
					}
				}
				if (sdkAlive.length() != 0) {
					Log.i("Auth:Serv_", "sdk" + sdkAlive);
				}
			}
		}
	}

	/**
	 * This answers GET_AUTH_INFO with the CATS user info, the driver cipher seed and a billing
	 * code. A null module name gets an immediate failure.
	 */
	private void receiveGetAuthInfo(final String moduleName, final boolean needBillingCode) {
		if (null == moduleName) {
			Log.e("Auth:Serv_", "moduleName is null.");
			sendAccountInfoRet(false, null, null, "", "");
		} else {
			// The fields keep partial results across retries, so a retry only fetches what is
			// still missing.
			new AsyncTask<Void, Void, Boolean>() {
				private AuthUserInfo userInfo = null;
				private String driverEncrypt = "";
				private String billingCode = "";

				@Override
				protected Boolean doInBackground(Void... params) {
					// 認証情報の取得
					if (authCerState != null) {
						// The billing code starts from the login state and is replaced by the
						// active one when requested.
						billingCode = authCerState.getBilling_code();
					}

					CatsClient catsClient = new CatsClient();
					AuthClient authClient = new AuthClient();
					// The loop stops on full success or on a non-503 HTTP error. IO errors and 503
					// answers count toward the three tries, and a 503 waits 1000 ms first.
					for(int cnt = 0 ; cnt < 3 ; ) {
						try {
							if (null == userInfo) {
								// 前回の認証でAuthUserInfoが取れてなかったらリトライする
								Log.i("Auth:Serv_", "receiveGetAuthInfo [CATS]getAuthUserInfo");
								userInfo = catsClient.getAuthUserInfo();
							}
							// The cipher seed is fetched once. Later passes skip it when it is
							// already set.
							if (driverEncrypt.equals("")) {
								driverEncrypt = catsClient.getNotification().getSecurityEnhanceMode().getCipherSeed();
							}
							if (needBillingCode) {
								Response<ActiveBillingCodeResponseBody> response = authClient.activeBillingCode();
								ActiveBillingCodeResponseBody body = response.getBody();
								billingCode = body.getBillingCode();
							}
							break;
						} catch (IOException e) {
							// 通信コネクション エラー、通信タイムアウトはリトライする
							Log.d("Auth:Serv_", ":Connect Err");
							Log.w("Auth:Serv_", "receiveGetAuthInfo " + e.getClass().getSimpleName());
							cnt++;
						} catch (InvalidResponseException e) {
							e.printResponseInfo("activeBillingCode");
							// ServiceUnavailable が返ってきたら、1秒Sleep後にリトライする
							// それ以外のエラーの場合は、エラー処理
							int statusCode = e.getStatusCode();
							if (statusCode == 503) {
								try {
									Thread.sleep(1000);
									cnt++;
								} catch (InterruptedException e1) {
									Log.w("Auth:Serv_", "getBillingCode InterruptedException");
								}
							} else {
								break;
							}
						}
					}
					boolean result;
					// The result depends only on userInfo. A missing cipher seed or billing code
					// still reports success.
					if (null == userInfo) {
						Log.e("Auth:Serv_", "userInfo is null.");
						result = false;
					} else {
						if (userInfo.getResult().intValue() == 1) {
							result = true;
						} else {
							result = false;
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// A null billing code is sent as "".
					if (billingCode == null) {
						billingCode = "";
					}
					sendAccountInfoRet(result, moduleName,
							userInfo, driverEncrypt, billingCode);
				}

			}.execute();

		}
	}

    private void sendAccountInfoRet(boolean result, String mdlName, AuthUserInfo authUserInfo, String driverEncryption, String billingCode) {
        Intent intent = new Intent();
        intent.setAction("jp.co.velralio.advop.auth.RES_GET_AUTH_INFO");
        intent.putExtra("result", result);
        // A failure carries only "result", without credentials or module name.
        if(!result) {
            Log.d("Auth:Serv_","result is false");
            sendBroadcast(intent);
        } else {
            intent.putExtra("req_mod_name", mdlName);
            intent.putExtra("user_name", authUserInfo.getUsrName());
            intent.putExtra("char_code_id_user_name", authUserInfo.getUsrNameCharId());
            intent.putExtra("password", authUserInfo.getPass());
            intent.putExtra("char_code_id_password", authUserInfo.getPassCharId());
            intent.putExtra("driver_encryption", driverEncryption);
            intent.putExtra("billing_code", billingCode);
            Log.i("Auth:Serv_","send ACTION_RES_GET_AUTH_INFO result:" + result + " mdlName:" + mdlName +
                    " name:" + "****" + " name_char:" + authUserInfo.getUsrNameCharId() + " pass:" + "***" + " pass_char:" + authUserInfo.getPassCharId() +
                    " billing_code:" + "****");
            sendBroadcast(intent);
        }
    }

    /**
     * The service is only started, never bound, so binding yields no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This forwards the request for the active user's info to LoginUserInfoUtils for the named
     * package.
     */
    private void receiveRequestLoginUserInfo(Intent intent) {
        String packageName = intent.getStringExtra("packageName");
        Log.i("Auth:Serv_", "receiveRequestLoginUserInfo packageName[" + packageName + "]");
        LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
        loginUserInfoUtils.activeUser(packageName, getApplicationContext());
    }

    /**
     * PriorityAppStartResult 通知受信処理
     *
     * @param intent
     */
    private void receivePriorityAppStartResult(Intent intent) {
        Log.i("Auth:Serv_", "receivePriorityAppStartResult");
        // With a home-key app, the waiting screen closes after 300 ms, so the app can come up
        // first. Otherwise it closes at once.
        if (mCheetahAppDisplayStateManager.isHomeKeyAppEnable()) {
            // ホームキー起動アプリが有効な場合は遅延して閉じる
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeLoginWaitingScreen();
                }
            }, 300);
        } else {
            closeLoginWaitingScreen();
        }
        // The timer is stopped, since the result has arrived.
        stopPriorityAppStartResultTimer();
    }

    /**
     * ログイン処理待画面を閉じる。
     * ログイン処理待画面は、ログイン処理中文言を表示している画面のこと。
     */
    private void closeLoginWaitingScreen() {
        // The screen closes while logged in, either on the waiting screen or on a login screen
        // left open.
        if (isLoginWaitingScreenClosePending() || isLoginScreenClosePending()) {
            loginScreen.closeDisplay();
        }
    }

    /**
     * ログイン処理待画面を閉じる必要がある状態か。
     *
     * @return true:閉じる必要がある状態、false:上記以外。
     */
    private boolean isLoginWaitingScreenClosePending() {
        Log.d("Auth:Serv_", "isLoginWaitingScreenClosePending loginState[" + loginState + "] screenState[" + loginScreen.getScreenState() + "]");
        boolean pending = true;
        // This is pending only in STATE_LOGIN with the waiting screen still shown.
        pending = pending && loginState == STATE_LOGIN;
        pending = pending && loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_WAITTING;
        return pending;
    }

    private boolean isLoginScreenClosePending() {
        Log.d("Auth:Serv_", "isLoginScreenDisplay loginState[" + loginState + "] screenState[" + loginScreen.getScreenState() + "]");
        boolean pending = true;
        pending = pending && loginState == STATE_LOGIN;
        // This covers the login screens that can remain open after a login completed elsewhere.
        pending = pending && (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN
                || loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD
                || loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD_HAND);

        return pending;
    }

    /**
     * PriorityAppStartResultタイマーを停止する。
     */
    private void stopPriorityAppStartResultTimer(){
        priorityAppSetting.stopPriorityAppStartResultTimer();
    }

    /**
     * PriorityAppStartResultタイマーを開始する。
     */
    private void startPriorityAppStartResultTimer() {
        // If the priority app never reports its start, the timer closes a waiting screen left
        // after the login.
        priorityAppSetting.startPriorityAppStartResultTimer(new Runnable() {
            @Override
            public void run() {
                Log.d("Auth:Serv_", "PriorityAppStartResultTimerTask run");
                if (isLoginWaitingScreenClosePending()) {
                    loginScreen.closeDisplay();
                }
            }
        });
    }

    /**
     * Eqログイン状態取得要求に応答する。
     *
     * @param result
     */
    private void receiveGetCtlExternalAuthLoginStatus(Bundle result) {
        Log.d("Auth:Serv_", "receiveGetCtlExternalAuthLoginStatus isEqLoginState[" + mEqState + "]");
        // The caller aborts the broadcast afterwards, so this answer is the last one in the
        // result.
        result.putBoolean("login_status", mEqState == EventNotifyState.EqAuthState.EQ_LOGIN);
    }

    /**
     * This is sent after the cancel button closed the login screen.
     */
    private void sendNotifyCancelDisplayLoginScreen() {
        Intent intent = new Intent();
        intent.setAction("jp.co.velralio.advop.auth.NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN");
        sendBroadcast(intent);
        Log.d("Auth:Serv_", "send NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN");
    }

    @Override
    public boolean isNowLoginOperating() {
        return mIsNowLoginOperating;
    }

    /**
     * This decides the banner button. While logged out or logging in, the login button needs a
     * management mode, and either home shown with login available and no suppressing reason, or
     * the home-key app shown. While logged in it is the logout button, and in STATE_INITIAL_WAIT
     * it is off.
     */
    private void updateAuthButton() {
        Log.d("Auth:Serv_", "updateAuthButton uA[" + nowUserAuthManagement() + "] aA[" + nowAdminAuthManagement() + "] loginState[" + loginState + "] hds[" + home_disp_state +
                "] hdrpf[" + mIsHomeDispReasonPushFuncKey + "] iLA[" + mIsLoginAvailable + "] hdr[" + mHomeDispReason + "]");

        if (loginState == STATE_LOGOUT || loginState == STATE_LOGIN_OPERATING || loginState == STATE_LOGIN_CANCEL) {

            // Without user or admin management, nothing can be logged into, so the button stays
            // off.
            if (nowUserAuthManagement() || nowAdminAuthManagement()) {
                if ("on".equals(home_disp_state)) {
                    if (mIsLoginAvailable) {

                        // A before-app-startup request shows the login button even for a
                        // suppressing home reason.
                        if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
                            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                        } else {
                            // ファンクションキー押下や特定の原因によるホーム表示ではログインボタンを表示しない
                            if (!mIsHomeDispReasonPushFuncKey && !"STATE_INFO_PRE_CLOSE".equals(mHomeDispReason) && !"LINK_START_ACTIVITY".equals(mHomeDispReason)) {
                                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                            } else {
                                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                            }
                        }
                    } else {
                        // Until login is available, the button appears only with the home-key app
                        // on screen.
                        if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                        } else {
                            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                        }
                    }
                } else {
                    if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                        dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN");
                    } else {
                        dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                    }
                }
            } else {
                if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                    dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                } else {
                    dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
                }
            }
        } else if (loginState == STATE_LOGIN || loginState == STATE_LOGOUT_OPERATING || loginState == STATE_LOGOUT_CANCEL) {
            // While logged in, or during a logout, the logout button needs a management mode.
            if (nowUserAuthManagement() || nowAdminAuthManagement()) {
                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT");
            } else {
                dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
            }
        } else if (loginState == STATE_LOGIN_SP) {
            // An SP login can always be ended from the button.
            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT");
        } else if (loginState == STATE_INITIAL_WAIT) {
            dispAuthButton("jp.co.velralio.advop.auth.AUTH_BUTTON_OFF");
        } else {
            Log.w("Auth:Serv_", "loginState is invalid.");
        }

    }

    /**
     * 課金コード要求の受信処理
     *
     * @param intent
     */
    private void receiveReqGetBillingCode(Intent intent) {
        // This forwards the billing code request for the named package to LoginUserInfoUtils.
        String packageName = intent.getStringExtra("packageName");
        Log.d("Auth:Serv_", "receiveReqGetBillingCode:packageName[" + packageName + "]");
        LoginUserInfoUtils loginUserInfoUtils = new LoginUserInfoUtils();
        loginUserInfoUtils.activeBillingCode(packageName, getApplicationContext());
    }

    @Override
    public void notifyWeeklyTimerCodeDisplayStateChanged(boolean display) {

    }

    public void setLuiDispState(boolean luiDispState) {
        DebugLogger.outputDebugLog("Auth:Serv_", "setLuiDispState luiDispState[" + luiDispState + "]");
        mLuiDispState = luiDispState;
        // The IC card manager uses this flag to decide when a login screen may appear.
        mControllerIcCardStatusManager.setLuiDispState(mLuiDispState);
    }

    /**
     * This ends the before-app-startup flow and clears the function-key reason, so the login
     * button can return.
     */
    private void exitAuthBeforeAppStartup() {
        AuthBeforeAppStartupManager.putDebugLog("exitAuthBeforeAppStartup");
        mAuthBeforeAppStartupManager.notifyAuthEnd();
        mIsHomeDispReasonPushFuncKey = false;
    }

    @Override
    public void notifyEnableChanged(boolean isEnable) {
        Log.d("Auth:Serv_", "notifyEnableChanged enable[" + isEnable + "]");
        // Only logged-out or logging-in states redraw. A login in progress keeps its screen.
        if (isAuthInfoReady()) {
            if ((loginState == STATE_LOGOUT || loginState == STATE_LOGIN_OPERATING)) {
                initialDisplay();
                if (nowUserAuthManagement() || nowAdminAuthManagement()) {
                    if ("on".equals(home_disp_state)) {
                        updateAuthButton();
                    } else {
                        updateAuthButton();
                    }
                } else {
                    updateAuthButton();
                }
            }
        }
        // The priority app is needed only while the feature is on.
        if (isEnable) {
            priorityAppSetting.getPriorityApp(this);
        } else {
            mControllerIcCardStatusManager.resetCustomUiDisplayStateForWakeup();
            mControllerIcCardStatusManager.resetIcCardAcceptionStateForWakeUp();
        }
    }

    /**
     * アプリ起動前認証要求
     */
    @Override
    public void requestAuthBeforeAppStartup() {
        // Until AuthInfo, the launcher state and the manager are ready, the request is ignored and
        // no answer is sent.
        Log.d("Auth:Serv_", "requestAuthBeforeAppStartup isAuthInfoReady[" + isAuthInfoReady() + "]");
        if (isAuthInfoReady()) {
            // A refused display beeps and ends the request at once.
            if (!canLoginDispState()) {
                SoundGenerator.soundInvalidity();
                exitAuthBeforeAppStartup();
            } else {
                receiveDispLogin();
                updateAuthButton();
            }
            // The manager is always told whether a login screen ended up visible.
            notifyDisplayAuthScreenBeforeAuthAppStartup();
        }
    }

    /**
     * 認証画面の表示有無を通知する
     */
    public void notifyDisplayAuthScreenBeforeAuthAppStartup() {
        Log.d("Auth:Serv_", "notifyDisplayAuthScreenBeforeAuthAppStartup screen[" + loginScreen.getScreenState() + "]");
        // Only the two login-entry screens count as visible.
        if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN || loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD) {
            mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(true);
        } else {
            mAuthBeforeAppStartupManager.notifyDisplayAuthScreen(false);
        }
    }

    /**
     * This is ready only with an AuthInfo, a finished before-app-startup initialization and a
     * known launcher state.
     */
    private boolean isAuthInfoReady() {
        Log.d("Auth:Serv_", "isAuthInfoReady [" + (authInfo != null) + "] isInitializeEnd[" + mAuthBeforeAppStartupManager.isIntializeEnd() + "] home_disp_state [" + ((home_disp_state != null) ? true : false) + "]");
        return authInfo != null && mAuthBeforeAppStartupManager.isIntializeEnd() && home_disp_state != null;
    }

    /**
     * This is true when before-app-startup is on and the IC card manager allows a login screen.
     * The PIN and password requests then open the login screen first.
     */
    private boolean isAvailableDispLogin() {
        Log.i("Auth:Serv_", "isAvailableDispLogin isEnable:" + mAuthBeforeAppStartupManager.isEnable() + " getAvailableLoginDisplay:" + mControllerIcCardStatusManager.isDisplayableLoginScreen());
        return mAuthBeforeAppStartupManager.isEnable() && mControllerIcCardStatusManager.isDisplayableLoginScreen();
    }

    @Override
    public boolean isSpLogin() {
        return loginState == STATE_LOGIN_SP;
    }

    /**
     * This publishes the settings and, while logged out, the logged-out state. It waits until
     * Sysparam, SdkJInfo and AuthInfo are all present.
     */
    private void sendAuthInfoAndAuthCerState() {
        Log.i("Auth:Serv_", "sendAuthInfoAndAuthCerState mIsReceiveSysparam[" + mIsReceiveSysparam + "] mIsReceiveSdkjInfo[" + mIsReceiveSdkjInfo + "] authInfo is null[" + (authInfo == null) + "]"
                + " loginState[" + loginState + "] EQState[" + mEqState + "]");
        if ((mIsReceiveSysparam && mIsReceiveSdkjInfo) && authInfo != null) {
            sendAuthInfo();

            // During a login or an external login, the logged-out state is not published, so it
            // does not overwrite the user's state.
            if ((loginState == STATE_LOGOUT || loginState == STATE_LOGIN_OPERATING
                    || loginState == STATE_LOGIN_CANCEL)
                    && mEqState == EventNotifyState.EqAuthState.EQ_LOGOUT) {
                sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
            }
        }
    }

    /**
     * Unit起動通知の受信処理
     */
    private void receiveUnitBoot() {
        // From then on, sendAuthCerStateInfoInitialDisp may publish without AuthInfo.
        mIsUnitBoot = true;
    }

    @Override
    public void notifyAclChanged() {
        Log.i("Auth:Serv_", "notifyAclChanged:loginState:" + loginState);
        if(loginState != STATE_INITIAL_WAIT) {
            sendCerState(AuthCerState.Reason.OTHER);
        }
    }

    @Override
    public boolean isNowLoginExceptSPLogin() {
        boolean res = false;

        if((loginState == STATE_LOGIN) || (loginState == STATE_LOGOUT_OPERATING) || (loginState == STATE_LOGOUT_CANCEL)) {
            res = true;
        }
        Log.d("Auth:Serv_", "now login acl loginState:" + loginState + " res:" + res);
        return res;
    }

    /**
     * The CCS manager receives this as its state manager. The state queries answer with fixed
     * values, and only the priority app id is stored.
     */
    private class StateManager implements AbstractStateManager {

        @Override
        public EventNotifyState.AuthState setNextAuthState(EventNotifyState event) {
            return EventNotifyState.AuthState.INITIAL_WAIT;
        }

        @Override
        public EventNotifyState.AuthState getAuthState() {
            return EventNotifyState.AuthState.INITIAL_WAIT;
        }

        @Override
        public boolean equalsAuthState(EventNotifyState.AuthState now) {
            return false;
        }

        @Override
        public void addStateChangeListener(
                StateChangeListener stateChangeListener) {
        }

        @Override
        public void removeStateChangeListener(StateChangeListener stateChangeListener) {

        }

        @Override
        public void setUserCustomizedPriorityAppId(String userId, String userCustomizePriorityAppId) {
            Log.i("Auth:Serv_", "setUserCustomizedPriorityAppId userId:" + userId +
                    " userCustomizePriorityAppId:" + userCustomizePriorityAppId);

            // An empty user id is ignored. An empty app id removes the user's entry, so CER_STATE
            // then sends null.
            if (!TextUtils.isEmpty(userId)) {
                if (!TextUtils.isEmpty(userCustomizePriorityAppId)) {
                    mUserCustomizedPriorityAppIdMap.put(userId, userCustomizePriorityAppId);
                } else {
                    mUserCustomizedPriorityAppIdMap.remove(userId);
                }
            }
        }
    }

    /**
     * This dispatches every registered action, and the results of the ordered broadcasts this
     * service sends, on the main thread.
     */
    public class AuthEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("jp.co.velralio.advop.banner.DISPLAY_LOGIN ")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " isLoginScreenAlwaysDisp:" + isLoginScreenAlwaysDisp
                        + " isWeeklyTimerCodeDisp:" + mControllerStatusManager.isWeeklyTimerCodeDisplay()
                        + " userToolDispState:" + user_tool_disp_state);

                // The login display is refused when canLoginDispState forbids it, or when the
                // weekly timer code screen is up outside the user tool.
                if (!canLoginDispState()) {
                    // ログイン表示を表示してはいけない状態の場合、無効音を鳴らす
                    SoundGenerator.soundInvalidity();
                } else if (mControllerStatusManager.isWeeklyTimerCodeDisplay() && "off".equals(user_tool_disp_state)) {
                    // 週間タイマ状態で且つユーザーツール画面ではない場合、無効音を鳴らす
                    SoundGenerator.soundInvalidity();
                } else {
                    receiveDispLogin();
                }

            } else if (intent.getAction().equals("jp.co.velralio.advop.banner.REQUEST_LOGOUT ")) {

                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " isWeeklyTimerCodeDisp:" + mControllerStatusManager.isWeeklyTimerCodeDisplay()
                        + " userToolDispState:" + user_tool_disp_state);

                // The weekly timer screen blocks the banner logout as well, unless the user tool
                // is shown.
                if (mControllerStatusManager.isWeeklyTimerCodeDisplay() && "off".equals(user_tool_disp_state)) {
                    // 週間タイマ状態で且つユーザーツール画面ではない場合、無効音を鳴らす
                    SoundGenerator.soundInvalidity();
                } else {
                    requestLogout(RequestLogoutType.LOGOUT_BUTTON, null);
                }
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGOUT")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // A direct logout reports its outcome through this client as LOGOUT_RESULT, with
                // the next serial number.
                requestLogout(RequestLogoutType.DIRECT_MODE, new AuthenticationClient() {
                    @Override
                    public void notifyLogoutResult(boolean result) {
                        // ログアウト結果を通知する
                        Intent intentLogoutResult = new Intent();
                        intentLogoutResult.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
                        intentLogoutResult.putExtra("result", result);
                        intentLogoutResult.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", serialNumberOfLogoutRelatedIntent);
                        Log.d("Auth:Serv_", "notifyLogoutResult:" + result + ", serialNumberOfLogoutRelatedIntent["
                                + serialNumberOfLogoutRelatedIntent + "]");
                        // The serial number is incremented after use, like every logout-related
                        // intent.
                        serialNumberOfLogoutRelatedIntent++;
                        sendBroadcast(intentLogoutResult);
                    }
                });
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.START_LOGIN ")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveStartLogin(intent, false);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveStartLogin(intent, true);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_LOGIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCancelLogin();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_LOGOUT")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCancelLogout();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCloseScreen();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCancelButton();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginScreenInside();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccInputPass(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_INPUT_PIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccInputPin(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_PIN_BACK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccPinBack();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.ICC_PIN_PASS_BACK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccPassBack();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCreateIcScreen();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.FINISH_ICCARD_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveFinishIcScreen();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.LOGOUT_COMFIRM")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLogoutComfirm();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.LOGOUT_COMFIRM_CANCEL")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveNotLogout();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CER_SETTING_ASK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerSettingAsk(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CER_STATE_ASK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerStateAsk(intent);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // This casts directly. A broadcast without RESOURCE_OBJECT passes null, which
                // receiveAuthInfo dereferences.
                receiveAuthInfo((AuthInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginResult((AuthCerStateInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSysparam((Sysparam) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerCondBreakAsk();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveCerCondBreakResult((AuthCerCondBreakResult) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginCancelResult".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginCancelResult((AuthLoginCancelResult) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutCancelResult".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLogoutCancelResult((AuthLogoutCancelResult) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPinRequest".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveInputPinReq();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPassRequest".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveInputPassReq();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginFailCode".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginFailCode((AuthLoginFailCode) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutFailReason".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLogoutFailReason((AuthLogoutFailReason) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccStatus((AuthIccStatus) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                AuthDeviceStatus AuthDeviceStatus;
                // Some resources arrive as a HashMap and are wrapped into their resource class
                // before handling.
                AuthDeviceStatus = new AuthDeviceStatus((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveAuthDeviceStatus(AuthDeviceStatus);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccOptionSkb".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveOptionSkb((AuthIccOptionSkb) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPinFail".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receivePinFail();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPassFail".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receivePassFail();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccReadStatus".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveIccReadStatus((AuthIccReadStatus) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginExec".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLoginExec();
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSdkjInfo((SdkJInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                ParamSolPowerInfo paramSolPowerInfo;
                paramSolPowerInfo = new ParamSolPowerInfo((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveParamSolPowerInfo(paramSolPowerInfo);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SkbTimerClose".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                SkbTimerClose skbTimerClose;
                skbTimerClose = new SkbTimerClose((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveSkbTimerClose(skbTimerClose);
            } else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                ChangeExtLoginUserInfo changeExtLoginUserInfo;
                changeExtLoginUserInfo = new ChangeExtLoginUserInfo((HashMap) intent
                        .getSerializableExtra("RESOURCE_OBJECT"));
                receiveChangeExtLoginUserInfo(changeExtLoginUserInfo);
            } else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT")) {
                // APPLI_OFFLINE_RESULT, SUPPRESS_ASK and POWER_MODE_ASK are handled without
                // logging the login state.
                receiveAppliOfflineResult(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK")) {
                receiveSuppressAsk(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK")) {
                receivePowerModeAsk(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.GET_SP_MODE_INFO")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveGetSpModeInfo(intent);
            } else if (intent.getAction().equals(
                    "jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState + " spModeProtect:" + spModeProtect);
                // A key-triggered SP login beeps on refusal and sends no result. The direct
                // variant below answers with SP_MODE_LOGIN_RESULT.
                receiveChangeSpModeAction(intent,false);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGIN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveChangeSpModeAction(intent,true);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGOUT")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSpModeLogout();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME") || intent.getAction()
                    .equals("jp.co.velralio.advop.auth.LOGOUT_ASK")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // Both ask actions arrive here as the final result of the ordered broadcasts from
                // receiveCerCondBreakAsk.
                receiveLogoutAsk();
            } else if (intent.getAction().equals("com.android.launcher")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " home_disp_state:" + intent.getStringExtra("ACTION_HOME"));
                receiveHome(intent);
            } else if (intent.getAction().equals("jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO")) {
                // The extra may be any string. Only "off" counts as closed in the checks.
                user_tool_disp_state = intent.getStringExtra("disp");
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState
                        + " user_tool_disp_state = " + user_tool_disp_state
                        + " isLogoutOnUserTool:" + isLogoutOnUserTool);

                // ログアウト後、ユーザーツール画面から遷移してきた場合は戻す
                if ("off".equals(user_tool_disp_state) && isLogoutOnUserTool) {
                    // A logout made while the user tool was shown returns to home once the tool
                    // closes.
                    dispHome();

                    isLogoutOnUserTool = false;
                }
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.GET_AUTH_INFO")) {
                String moduleName = intent.getStringExtra("req_mod_name");
                // A missing flag means the billing code is requested.
                boolean needBillingCode = intent.getBooleanExtra(
                        "need_billing_code", true);

                Log.i("Auth:Serv_", "onReceive GET_AUTH_INFO moduleName:" + moduleName + ", needBillingCode:"
                        + needBillingCode);

                receiveGetAuthInfo(moduleName, needBillingCode);
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveSelectedLanguageChange();
            } else if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveLanguageChange();
            } else if ("jp.co.velralio.advop.settings2.GET_PASSWORD_MODE".equals(intent.getAction())) {
                // This is the answer of an ordered GET_PASSWORD_MODE. IS_ONLY_ASCII defaults to
                // true, and the password field is updated at once.
                Bundle result = receiver.getResultExtras(false);
                if (result != null) {
                    ScreenInfo.getInstance().setOnlyAsciiMode(
                            result.getBoolean("IS_ONLY_ASCII", true));

                    loginScreen.changePasswordType();
                }
            } else if ("jp.co.velralio.advop.auth.LOGIN_SCREEN_ALWAYS_DISP".equals(intent.getAction())) {
                isLoginScreenAlwaysDisp = intent.getExtras().getBoolean("mode");
                Log.i("Auth:Serv_", "onReceive LOGIN_SCREEN_ALWAYS_DISP isLoginScreenAlwaysDisp:" + isLoginScreenAlwaysDisp);
            } else if ("jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM"
                        + " mIsLauncherShownUnderPanelLcdOff:" + mIsLauncherShownUnderPanelLcdOff);
                // A launcher shown under LCD off skips the reset. Login still becomes unavailable
                // until the next sleep, through the flag set below.
                if (!mIsLauncherShownUnderPanelLcdOff) {
                    // パネルLCDオフ中にランチャーが表示されていない場合のみ処理する
                    receiveNetworkDisconnect();
                }
                mIsNotifiedNetworkDisconnectConfirm = true;
            } else if ("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO".equals(intent.getAction())) {
                receiveDispStopInfo(intent);
            } else if ("jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveNotifyPrecedenceAuthEfficiency(intent);
            } else if ("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                receiveGetPrecedenceAuthEfficiency(intent);
            } else if ("jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO".equals(intent.getAction())){
                receiveRequestLoginUserInfo(intent);
            } else if ("com.android.launcher.action.PRIORITY_APP_START_RESULT".equals(intent.getAction())){
                int startResult = intent.getIntExtra("START_RESULT", -1);
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " START_RESULT:" + startResult);
                receivePriorityAppStartResult(intent);
            } else if ("com.android.launcher.action.PRIORITY_APP_START_RESULT_WHEN_LOGIN".equals(intent.getAction())){
                int startResult = intent.getIntExtra("START_RESULT", -1);
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " START_RESULT:" + startResult);
                receivePriorityAppStartResult(intent);
            } else if ("jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS".equals(intent.getAction())) {
                // getResultExtras(true) creates a bundle when none exists, so the status can
                // always be added.
                Bundle bundle = getResultExtras(true);
                receiveGetCtlExternalAuthLoginStatus(bundle);
                // Aborting stops lower-priority receivers of this ordered broadcast.
                abortBroadcast();
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.DISPLAY_LOGIN_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                if (nowUserAuthManagement()) {
                    Log.d("Auth:Serv_", "do Display");

                    // The colour-mode flag lets canLoginDispState allow the screen even with home
                    // hidden.
                    mIsColorModeAuthRequested = true;

                    receiveDispLogin();
                } else {
                    Log.d("Auth:Serv_", "do not Display");
                }
            } else if (intent.getAction().equals("jp.co.velralio.advop.auth.CANCEL_DISPLAY_LOGIN_SCREEN")) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction() + " loginState:" + loginState);
                // Only a login in progress can be cancelled. The colour request is cleared first.
                if (loginState == STATE_LOGIN_OPERATING) {
                    mIsColorModeAuthRequested = false;

                    Log.d("Auth:Serv_", "do Cancel");
                    receiveCancelButton();
                } else {
                    Log.d("Auth:Serv_", "do not Cancel");
                }
            } else if ("jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT".equals(intent.getAction())) {
                // A missing extra gives -1, the unknown state. Only ON clears the
                // launcher-under-LCD-off mark.
                mPanelStateResult = intent.getIntExtra("PANEL_STATE", VAL_PANEL_STATE_RESULT_UNKNOWN);
                if (mPanelStateResult == VAL_PANEL_STATE_RESULT_ON) {
                    mIsLauncherShownUnderPanelLcdOff = false;
                }
            } else if ("jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY".equals(intent.getAction())){
                boolean visibility = intent.getBooleanExtra("visibility", true);
                if (visibility) {
                    loginScreen.showScreen();
                } else {
                    loginScreen.hideScreen();
                }
            } else if ("com.android.launcher.action.DISP_INFO_WHEN_LOGIN".equals(intent.getAction())) {
                // With disp false and no home-key app shown, the waiting screen left from the
                // login is closed.
                boolean disp = intent.getBooleanExtra("disp", false);
                Log.i("Auth:Serv_",
                        "onReceive action:" + intent.getAction()
                        + " loginState[" + loginState + "]"
                        + " disp[" + disp + "]"
                        + " isHomeKeyAppDisplayed[" + mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed() + "]");
                if (!disp && !mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
                    closeLoginWaitingScreen();
                }
            } else if ("jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE".equals(intent.getAction())) {
                receiveReqGetBillingCode(intent);
            } else if ("com.android.launcher.action.DISP_INFO".equals(intent.getAction())) {
                boolean disp = intent.getBooleanExtra("disp", false);
                Log.i("Auth:Serv_",
                        "onReceive action:" + intent.getAction()
                        + " loginState[" + loginState + "]"
                        + " disp[" + disp + "]");
                // DISP_INFO sets home_disp_state directly, and hiding also drops the home reason.
                if (disp) {
                    home_disp_state = "on";
                } else {
                    home_disp_state = "off";
                    mHomeDispReason = null;
                }
                // While logged out, the login screen follows the new home state at once.
                if (loginState == STATE_LOGOUT) {
                    initialDisplay();
                }
                updateAuthButton();
            } else if ("jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction());
                setLuiDispState(true);
            } else if ("jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:" + intent.getAction());
                setLuiDispState(false);
            } else if ("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG".equals(intent.getAction())) {
                boolean disp = intent.getBooleanExtra("disp", true);
                Log.i("Auth:Serv_", "onRcv[DISP_FAIL_OWNER_CHANGE_DIALOG]"
                        + " d[" + disp + "]"
                        + " hdrpf[" + mIsHomeDispReasonPushFuncKey + "]");
                // When the owner-change failure dialog closes after a suppressing home reason, the
                // reason is dropped, so the login button and screen can return.
                if (!disp
                        && (mIsHomeDispReasonPushFuncKey
                        || "STATE_INFO_PRE_CLOSE".equals(mHomeDispReason)
                        || "LINK_START_ACTIVITY".equals(mHomeDispReason))) {
                    mIsHomeDispReasonPushFuncKey = false;
                    mHomeDispReason = null;
                    if (loginState == STATE_LOGOUT) {
                        initialDisplay();
                    }
                    updateAuthButton();
                }
            } else if ("com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER".equals(intent.getAction())) {
                String currentCustomizeLauncherName = intent.getStringExtra(
                        "CURRENT_CUSTOMIZE_LAUNCHER_NAME");

                Log.i("Auth:Serv_", "RES_GET_CUSTOMIZE_LAUNCHER"
                        + " current[" + currentCustomizeLauncherName + "]"
                        + " mIsActionHomeReceived[" + mIsActionHomeReceived + "]");
                // Before the first ACTION_HOME, the customized launcher's display state stands in
                // for the home state.
                if (!"".equals(currentCustomizeLauncherName) && !mIsActionHomeReceived) {
                    if (mCheetahAppDisplayStateManager.isTargetAppDisplayed(currentCustomizeLauncherName)) {
                        home_disp_state = "on";
                    } else {
                        home_disp_state = "off";
                        mHomeDispReason = null;
                    }
                    Log.d("Auth:Serv_", "hds[" + home_disp_state + "]");
                    if (loginState == STATE_LOGOUT) {
                        initialDisplay();
                    }
                    updateAuthButton();
                }
            } else if ("com.android.launcher.action.TOP_MFPICON_REGISTED".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "TOP_MFPICON_REGISTED " +
                        " mIsActionHomeReceived[" + mIsActionHomeReceived + "]");
                // Before ACTION_HOME has arrived, the launcher is asked which customized launcher
                // is active, and the answer arrives as RES_GET_CUSTOMIZE_LAUNCHER.
                if (!mIsActionHomeReceived) {
                    AuthenticationServiceUtils.sendReqGetCustomizeLauncher(context);
                }
            } else if ("jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onReceive action:PANEL_WAKEUP_INFO");
                // Clearing the flag re-enables the resource handlers that initialize() blocked.
                mIsInitializeFinished = false;
            } else if ("jp.co.velralio.advop.monitorservice.NOTIFY_UNIT_BOOT".equals(intent.getAction())) {
                Log.i("Auth:Serv_", "onRcv action:NOTIFY_UNIT_BOOT");
                receiveUnitBoot();
            }
        }


		/**
		 * "on" blocks logouts, SP login and condition breaks, and cancels one-shot authentication.
		 * "off" lifts the block, and other values change nothing.
		 */
		private void receiveDispStopInfo(Intent intent) {
			String key = intent.getStringExtra("disp");

			Log.i("Auth:Serv_", "receiveDispStopInfo:" + key);
			if (key.equals("off")) {
				isDispStopInfo = false;
			} else if (key.equals("on")) {
				isDispStopInfo = true;
				oneshotAuthManager.forceCancel();
			}
		}

		/**
		 * This answers an ordered CER_SETTING_ASK in the result extras. Every kind gets result
		 * true and the role booleans. "all" and "sys" add limit_func_sys and external_auth, and
		 * "all" also adds the per-function settings.
		 */
		private void receiveCerSettingAsk(Intent intent) {
			if(intent.getExtras() != null && intent.getExtras().getString("kind") != null) {
				String authAplKind = intent.getExtras().getString("kind");

				// Existing result extras from earlier receivers are extended, not replaced.
				Bundle result = getResultExtras(false);
				if (result == null) {
					result = new Bundle();
				}
				result.putBoolean("result", true);

				int auth_setting_limit_func_sys_all = auth_setting_limit_func_sys | auth_setting_limit_func_sys_sp;

				boolean isExternalAuth = false;
				if(authInfo != null && authInfo.getEq().intValue() == 1) {
					isExternalAuth = true;
				}

				if (authAplKind.equals("all")) {
					result.putInt("limit_func_sys", auth_setting_limit_func_sys_all);
					result.putBoolean("external_auth", isExternalAuth);
				} else if (authAplKind.equals("sys")) {
					result.putInt("limit_func_sys", auth_setting_limit_func_sys_all);
					result.putBoolean("external_auth", isExternalAuth);
				}

				for (Map.Entry<String, Integer> e : mLimitList.entrySet()) {
					String name = e.getKey();
					int bit = e.getValue();
					// As in CER_SETTING, a set bit reports true here.
					result.putBoolean(name, (auth_setting_limit_func_sys_all & bit) != 0);
				}

				if (authAplKind.equals("all")) {
					result.putInt("limit_func_copy", auth_setting_limit_func_copy);
					result.putInt("limit_func_docbox", auth_setting_limit_func_docbox);
					result.putInt("limit_func_fax", auth_setting_limit_func_fax);
					result.putInt("limit_func_scan", auth_setting_limit_func_scanner);
					result.putInt("limit_func_printer", auth_setting_limit_func_printer);
					result.putInt("limit_func_browser", auth_setting_limit_func_browser);
					result.putSerializable("limit_func_sdkj", auth_setting_limit_func_sdkj_list);
				}

				setResultExtras(result);
			}else{
				Log.i("Auth:Serv_", "err receiveCerSettingAsk parameter null");
			}

		}

		/**
		 * This answers an ordered CER_STATE_ASK with the published state for the requested kind.
		 * Unknown kinds get only result true.
		 */
		private void receiveCerStateAsk(Intent intent) {
			if(intent.getExtras() != null && intent.getExtras().getString("kind") != null){

				String userCustomizePriorityAppId = null;
				if (auth_state_user_id != null && mUserCustomizedPriorityAppIdMap.containsKey(auth_state_user_id)) {
					userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap.get(auth_state_user_id);
				}
				String authAplKind = intent.getExtras().getString("kind");

				Bundle result = getResultExtras(false);
				if (result == null) {
					result = new Bundle();
				}
				result.putBoolean("result", true);

				// The SP bits are ORed in as in sendCerState, so the answer matches the last
				// broadcast.
				int auth_state_limit_func_sys_all = auth_state_limit_func_sys | auth_state_limit_func_sys_sp;

				if (authAplKind.equals("all")) {
					result.putInt("limit_func_sys", auth_state_limit_func_sys_all);
					result.putInt("limit_func_copy", auth_state_limit_func_copy);
					result.putInt("limit_func_copy_color", auth_state_limit_func_copy_color);
					result.putInt("limit_func_fax", auth_state_limit_func_fax);
					result.putInt("limit_func_printer", auth_state_limit_func_printer);
					result.putInt("limit_func_printer_color", auth_state_limit_func_printer_color);
					result.putInt("limit_func_scan", auth_state_limit_func_scan);
					result.putInt("limit_func_docbox", auth_state_limit_func_docbox);
					result.putInt("limit_func_browser", auth_state_limit_func_browser);
					result.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
					result.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
					result.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
					result.putSerializable("limit_func_sdkj", auth_state_sdkj_list);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putString("user_address", ticket_info_user_address);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
					result.putBoolean("is_remote_login", isDirectSpState);
					result.putString("user_id", auth_state_user_id);
					result.putString("user_name", auth_state_user_name);
					result.putBoolean("machine_admin",(auth_state_limit_func_sys_all&0x00000001)==0 );
					result.putBoolean("user_admin",(auth_state_limit_func_sys_all&0x00000002)==0 );
					result.putBoolean("doc_admin",(auth_state_limit_func_sys_all&0x00000004)==0 );
					result.putBoolean("network_admin",(auth_state_limit_func_sys_all&0x00000008)==0 );
					result.putBoolean("certificate_user",(auth_state_limit_func_sys_all&0x00000010)==0 );
					result.putBoolean("super_visor",(auth_state_limit_func_sys_all&0x00000020)==0 );
					result.putBoolean("service",(auth_state_limit_func_sys_all&0x00000040)==0 );
					result.putBoolean("cheetah_service",(auth_state_limit_func_sys_all&0x00000080)==0 );
					// This is the same test as (bits & 0x100) == 0, written as a comparison.
					result.putBoolean("cheetah_designer",(auth_state_limit_func_sys_all&0x00000100)==0x00000100 ? false : true);
					result.putString("priority_func_id", userCustomizePriorityAppId);
					// The ACL manager adds its disabled app list, but only to the "all" answer.
					mAplAclManager.setDisableAppListCerStateAsk(result);
				} else if (authAplKind.equals("sys")) {
					result.putInt("limit_func_sys", auth_state_limit_func_sys_all);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
					result.putBoolean("is_remote_login", isDirectSpState);
					result.putString("user_id", auth_state_user_id);
					result.putString("user_name", auth_state_user_name);
					result.putBoolean("machine_admin",(auth_state_limit_func_sys_all&0x00000001)==0 );
					result.putBoolean("user_admin",(auth_state_limit_func_sys_all&0x00000002)==0 );
					result.putBoolean("doc_admin",(auth_state_limit_func_sys_all&0x00000004)==0 );
					result.putBoolean("network_admin",(auth_state_limit_func_sys_all&0x00000008)==0 );
					result.putBoolean("certificate_user",(auth_state_limit_func_sys_all&0x00000010)==0 );
					result.putBoolean("super_visor",(auth_state_limit_func_sys_all&0x00000020)==0 );
					result.putBoolean("service",(auth_state_limit_func_sys_all&0x00000040)==0 );
					result.putBoolean("cheetah_service",(auth_state_limit_func_sys_all&0x00000080)==0 );
					result.putBoolean("cheetah_designer",(auth_state_limit_func_sys_all&0x00000100)==0x00000100 ? false : true);
					result.putString("priority_func_id", userCustomizePriorityAppId);
				} else if (authAplKind.equals("copy")) {
					result.putInt("limit_func_copy", auth_state_limit_func_copy);
					result.putInt("limit_func_copy_color", auth_state_limit_func_copy_color);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("fax")) {
					result.putInt("limit_func_fax", auth_state_limit_func_fax);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("printer")) {
					result.putInt("limit_func_printer", auth_state_limit_func_printer);
					result.putInt("limit_func_printer_color", auth_state_limit_func_printer_color);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("scan")) {
					result.putInt("limit_func_scan", auth_state_limit_func_scan);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putString("user_address", ticket_info_user_address);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("docbox")) {
					result.putInt("limit_func_docbox", auth_state_limit_func_docbox);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("browser")) {
					result.putInt("limit_func_browser", auth_state_limit_func_browser);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdk1")) {
					result.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdk2")) {
					result.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdk3")) {
					result.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdkj")) {
					result.putSerializable("limit_func_sdkj", auth_state_sdkj_list);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				}

				// The answer is written back even when only "result" was set.
				setResultExtras(result);
			}else{
				Log.d("Auth:Serv_", "err receiveCerStateAsk parameter null");
			}
		}

		/**
		 * This answers GET_SP_MODE_INFO with the current key codes, the protect value and the init
		 * flag, the same data sendSpModeInfoChanged broadcasts.
		 */
		private void receiveGetSpModeInfo(Intent intent) {

			Bundle result = getResultExtras(false);
			if (result == null) {
				result = new Bundle();
			}

			result.putByteArray("keycode_set_service", getKeyCodeService());
			result.putByteArray("keycode_set_designer", getKeyCodeDesigner());
			result.putInt("service_mode_protect", spModeProtect);
			result.putBoolean("init", isInitSpModeInfo);

			setResultExtras(result);
		}

		/**
		 * This starts an SP login. A key-triggered request uses the "kind" extra. A direct request
		 * must present exactly the service key code and always gets SP_MODE_LOGIN_RESULT.
		 */
		private void receiveChangeSpModeAction(Intent intent , boolean isDirectMode) {
			boolean result = false;

			// Protection, an open user tool or the all-job-stop screen blocks every SP login. Only
			// the key-triggered request beeps.
			if (spModeProtect != 0 ||
					!"off".equals(AuthService.user_tool_disp_state) ||
					isDispStopInfo ) {
				if(isDirectMode == false){
					SoundGenerator.soundInvalidity();
				}
			}else{

				// SP login may start while logged out, during initial wait, or from an open login
				// screen.
				if(loginState == STATE_LOGOUT || loginState == STATE_INITIAL_WAIT ||
						loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN ||
						loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_LOGIN_ICCARD){

					if(isDirectMode){
						byte[] req_keycode_set = intent.getExtras().getByteArray("key_code");

						// The comparison is byte by byte against a freshly built code. A missing
						// extra fails, and only the service kind (0) can be entered this way.
						if (req_keycode_set != null && Arrays.equals(req_keycode_set, getKeyCodeService())) {
							isDirectSpState = true;
							spModeLogin(0);//service
							result = true;
						}
					}else{
						// Kinds other than 0 and 1 still enter STATE_LOGIN_SP, named "Service",
						// with the SP bits unchanged.
						spModeLogin(intent.getExtras().getInt("kind"));
						result = true;
					}

				}
			}

			if(isDirectMode){
				Intent intentLoginResult = new Intent();
				intentLoginResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGIN_RESULT");
				intentLoginResult.putExtra("result", result);
				sendBroadcast(intentLoginResult);
			}
		}

		/**
		 * This enters service mode without CATS. Keys are rejected, the SP bits are set, and the
		 * banner and CER_STATE report the login.
		 */
		private void spModeLogin(int sp_kind) {
			sendEnableKeyReject(true);

			loginState = STATE_LOGIN_SP;

			auth_state_user_id = "";
			auth_state_user_name = "Service";

			// Kind 0 sets 0x100, which leaves 0x80 clear so cheetah_service reads true. Kind 1
			// sets 0x80, so cheetah_designer reads true.
			if (sp_kind == 0) { // service
				auth_state_user_name = "Service";
				auth_state_limit_func_sys_sp = 0x00000100;
			} else if (sp_kind == 1) { //designer
				auth_state_user_name = "Designer";
				auth_state_limit_func_sys_sp = 0x00000080;
			}
			updateAuthButton();

			Intent banner_intent = new Intent();
			banner_intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
			banner_intent.putExtra("result", "jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS");
			banner_intent.putExtra("user", auth_state_user_name);
			sendBroadcast(banner_intent);

			// This is published as a LOGIN, so listeners treat it like a normal login.
			sendCerState(AuthCerState.Reason.LOGIN);

		}

		/**
		 * This ends an SP login when SpLogoutManager allows it, and always answers with
		 * SP_MODE_LOGOUT_RESULT.
		 */
		private void receiveSpModeLogout() {
			boolean result = false;
			if(!mSpLogoutManager.isSpLogoutEnable()){
				SoundGenerator.soundInvalidity();
			}else{
				if(loginState == STATE_LOGIN_SP){
					loginState = STATE_LOGOUT;

					auth_state_user_id = "";
					auth_state_user_name = "";
					result = true;

					SoundGenerator.soundLogout();
					isDirectSpState = false;
					sendLogoutToBanner();
					// The leading zero makes this an octal literal: 0600 octal is 384, or 0x180,
					// the default SP bits.
					auth_state_limit_func_sys_sp = 0000000600;
					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);

					sendEnableKeyReject(false);

				}
			}

			Intent intentLogoutResult = new Intent();
			intentLogoutResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT_RESULT");
			intentLogoutResult.putExtra("result", result);
			sendBroadcast(intentLogoutResult);
		}

		private void receiveHome(Intent intent) {
			final String new_home_disp_state = intent.getStringExtra("ACTION_HOME");
			final String home_disp_reason = intent.getStringExtra("HOME_DISPLAY_REASON");
			// Launcher broadcasts without ACTION_HOME are ignored. The first one with it stops the
			// customize-launcher fallbacks.
			if (new_home_disp_state != null) {
				mIsActionHomeReceived = true;
				receiveDispHome(new_home_disp_state, home_disp_reason);
			}
		}


        /**
         * This tracks the launcher. A display cancels pending hides and one-shot flows and
         * recomputes the screen. A hide takes effect only after 300 ms, so a quick re-display can
         * cancel it.
         */
        private void receiveDispHome(String new_home_disp_state, String home_disp_reason) {
            Log.i("Auth:Serv_", "new_home_disp_state[" + new_home_disp_state
                    + "], home_disp_reason[" + home_disp_reason
                    + "], nowUserAuthManagement[" + nowUserAuthManagement()
                    + "], loginState[" + loginState + "]"
                    + ", mIsLoginAvailable[" + mIsLoginAvailable + "]");

            // The reason is stored for both displays and hides. canLoginDispState and
            // updateAuthButton read it.
            mHomeDispReason = home_disp_reason;

            if ("PUSH_FUNCTION_KEY".equals(home_disp_reason)) {
                mIsHomeDispReasonPushFuncKey = true;
            } else {
                mIsHomeDispReasonPushFuncKey = false;
            }

            if ("ACTION_HOME_DISPLAY".equals(new_home_disp_state)) {

                // A pending close of the logout-waiting screen or of the login input is cancelled,
                // since home now owns the display.
                if (currentHideLogoutWaitScreenTask != null) {
                    handler.removeCallbacks(currentHideLogoutWaitScreenTask);
                    currentHideLogoutWaitScreenTask = null;
                }
                if (homeKeyDeleteLoginWaitScreenTask != null) {
                    handler.removeCallbacks(homeKeyDeleteLoginWaitScreenTask);
                    homeKeyDeleteLoginWaitScreenTask = null;
                }

                // A launcher shown while the panel is off or asleep is recorded, and the
                // network-disconnect reset is then skipped.
                if (mPanelStateResult == VAL_PANEL_STATE_RESULT_OFF
                        || mPanelStateResult == VAL_PANEL_STATE_RESULT_SLEEP) {
                    mIsLauncherShownUnderPanelLcdOff = true;
                }

                mIsColorModeAuthRequested = false;

                /*
                 * 強制キャンセル
                 */
                // oneshot認証を停止
                oneshotAuthManager.forceCancel();
                // Overlays above the legacy UI are cancelled together with one-shot
                // authentication.
                authScreenOverLegacyUiManager.cancel();

                loginScreen.showScreen();

                // A hide still pending from a moment ago is cancelled, so home stays "on".
                if (currentHideAuthScreenTask != null) {
                    handler.removeCallbacks(currentHideAuthScreenTask);
                    currentHideAuthScreenTask = null;
                }

                // On a system reset, half-entered input is discarded. A before-app-startup request
                // ends unless a priority app start is pending.
                if ("SYSTEM_RESET".equals(home_disp_reason)) {
                    // ソフトキーボードを閉じる
                    loginScreen.closeIme();

                    if (!mAuthBeforeAppStartupManager.isEnable()) {
                        if (!loginScreen.isInitialScreen()) {
                            closeLoginUserInfoInputScreen();
                        }
                    } else {
                        AuthBeforeAppStartupManager.putDebugLog("receiveDispHome 1 isEnable[true]");
                        if (!loginScreen.isInitialScreen()) {
                            closeLoginUserInfoInputScreen();
                        } else if (!mAuthBeforeAppStartupManager.isPriorityAppStartupRequested()) {
                            closeLoginUserInfoInputScreen();
                        }

                        if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()
                                && !mAuthBeforeAppStartupManager.isPriorityAppStartupRequested()) {
                            exitAuthBeforeAppStartup();
                        }
                    }
                }

                if ("PUSH_FUNCTION_KEY".equals(home_disp_reason)) {
                    // PushFunctionKey押下
                    closeLoginUserInfoInputScreen();
                }

                // The state is set before the button and display updates, which read it.
                home_disp_state = "on";

                updateAuthButton();

                mControllerIcCardStatusManager.setHomeDispState(true);

                // While logged out, the login screen may open. During a login with no screen, the
                // waiting screen is shown. Other states redisplay their current screen.
                if (loginState == STATE_LOGOUT) {
                    initialDisplay();
                } else if (loginState == STATE_LOGIN_OPERATING) {
                    if (loginScreen.getScreenState() == LoginScreenControl.SCREEN_STATE_NON) {
                        loginScreen.displayLoginWaiting();
                    }
                } else {
                    loginScreen.dispCurrentScreen();
                }

                // The custom setting manager tracks launcher visibility.
                mCustomAuthSettingManager.notifyLauncherDisplayStatus(true);
            } else if ("ACTION_HOME_HIDE".equals(new_home_disp_state)) {

                // The hide is delayed by 300 ms, so a display within that time cancels it.
                currentHideAuthScreenTask = new HideAuthScreenTask();
                handler.postDelayed(currentHideAuthScreenTask, 300L);

                mCustomAuthSettingManager.notifyLauncherDisplayStatus(false);

                mControllerIcCardStatusManager.setHomeDispState(false);
            }
        }

        /**
         * This resets the service when the controller reports a reboot (MODE 3). Broadcasts
         * without extras or MODE are ignored.
         */
        private void receiveAppliOfflineResult(Intent intent) {
            Bundle mExtra = intent.getExtras();
            if (mExtra == null) {
                Log.d("Auth:Serv_", "receiveAppliOfflineResult : Extra is null");
                return;
            }

            final String APPLI_OFFLINE_MODE = "MODE";
            if (!mExtra.containsKey(APPLI_OFFLINE_MODE)) {
                Log.d("Auth:Serv_", "receiveAppliOfflineResult : Extra does not contain APPLI_OFFLINE_MODE");
                return;
            }

            int mode = mExtra.getInt(APPLI_OFFLINE_MODE);
            Log.i("Auth:Serv_", "receiveAppliOfflineResult : mode[" + mode + "]");

            if (mode == CONTROLLER_REBOOT) {
                // A logged-in or logging-in user is published as logged out before the reset
                // clears the state.
                if (loginState != STATE_LOGOUT
                        && loginState != STATE_INITIAL_WAIT) {
                    sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
                }

                initialize();

                // These flags are cleared, so the next AuthInfo initializes logic customizing
                // again.
                logicCustomizeInitialized = false;
                isLogicCustomizeInitializeFinished = false;

                boolean restart = AuthCustomDataUtils.isAuthCustomAppNeedsRestart();
                Log.d("Auth:Serv_", "restart AuthService : " + restart);
                if (restart) {
                    // When the custom app needs a restart, its data and kind query are reset and
                    // the service stops itself.
                    AuthCustomInfo.getInstance().setAuthCustomData(null);
                    AuthCustomDataUtils.clearAuthCustomAppNeedsRestart();
                    AuthCustomInfo.getInstance().resetCustomAuthKindAsk();

                    stopSelf();
                }
            }
        }

        /**
         * This handles an engine shutdown request in the same way as a controller reboot, and then
         * tells the custom setting manager.
         */
        private void receiveSuppressAsk(Intent intent) {
            // エンジンシャットダウン
            Log.i("Auth:Serv_", "receive Shutdown");

            if (loginState != STATE_LOGOUT
                    && loginState != STATE_INITIAL_WAIT) {
                sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
            }

            initialize();

            logicCustomizeInitialized = false;
            isLogicCustomizeInitializeFinished = false;

            boolean restart = AuthCustomDataUtils.isAuthCustomAppNeedsRestart();
            Log.d("Auth:Serv_", "stop AuthService : " + restart);
            if (restart) {
                AuthCustomInfo.getInstance().setAuthCustomData(null);
                AuthCustomDataUtils.clearAuthCustomAppNeedsRestart();
                AuthCustomInfo.getInstance().resetCustomAuthKindAsk();

                stopSelf();
            }

            mCustomAuthSettingManager.notifySuppressAsk();
        }

        /**
         * This publishes a logout if needed and resets. Unlike the reboot path, logic customizing
         * stays initialized.
         */
        private void receiveNetworkDisconnect() {
            // エンジンネットワーク切断
            Log.i("Auth:Serv_", "receive receiveNetworkDisconnect");

            if (loginState != STATE_LOGOUT
                    && loginState != STATE_INITIAL_WAIT) {
                sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
            }

            initialize();
        }

        /**
         * This may refuse a power mode change. It refuses while logged in with the job-stop screen
         * shown, or inside the precedence window when the setting is enabled.
         */
        private void receivePowerModeAsk(Intent intent) {
            final String POWER_MODE = "POWER_MODE";
            final Bundle mExtra = intent.getExtras();
            // The mode is read without a check. A broadcast without extras would fail here.
            final int powerMode = mExtra.getInt(POWER_MODE);

            Log.i("Auth:Serv_", "receivePowerModeAsk : loginState[" + loginState
                    + "], isDispStopInfo[" + isDispStopInfo + "]");

            if (loginState == STATE_LOGIN && isDispStopInfo) {
                Log.d("Auth:Serv_", "receivePowerModeAsk : reject (Login & JobStop)");
                rejectPowerModeAsk();
            } else if (precedenceAuthEfficiency != null) {
                if (precedenceAuthEfficiency.isEnable()) {
                    judgePrecedenceAuthEfficiency(powerMode);
                }
            }
        }

        private void judgePrecedenceAuthEfficiency(final int powerMode) {
            // Only modes 4 and 5 are checked.
            if (powerMode == 4 || powerMode == 5) {
                Calendar now = Calendar.getInstance();

                Calendar start = (Calendar) now.clone();
                start.set(Calendar.HOUR_OF_DAY, precedenceAuthEfficiency.getHour());
                start.set(Calendar.MINUTE, precedenceAuthEfficiency.getMinute());
                start.set(Calendar.SECOND, 0);

                // The window starts at the configured time today, or yesterday if that time is
                // still ahead. For example, with 22:00 and a term of 8, at 03:00 it runs from
                // 22:00 yesterday to 06:00 today, and the request is refused.
                if (now.compareTo(start) < 0) {
                    start.add(Calendar.DAY_OF_MONTH, -1);
                }

                Calendar end = (Calendar) start.clone();
                // The term is in hours, between 1 and 10 when the setting is valid.
                end.add(Calendar.HOUR, precedenceAuthEfficiency.getTerm());

                // The format is only used for the log lines.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm.ss", Locale.JAPAN);

                Log.d("Auth:Serv_", "receivePowerModeAsk : Enable PrecedenceAuthEfficiency");
                Log.d("Auth:Serv_", "" + precedenceAuthEfficiency);
                Log.d("Auth:Serv_", "start : " + sdf.format(start.getTime()));
                Log.d("Auth:Serv_", "end   : " + sdf.format(end.getTime()));
                Log.d("Auth:Serv_", "now   : " + sdf.format(now.getTime()));

                // now <= end; 認証効力優先時間内
                if (now.compareTo(end) <= 0) {
                    Log.d("Auth:Serv_", "receivePowerModeAsk : Reject");
                    rejectPowerModeAsk();
                }
            }
        }

        private void rejectPowerModeAsk() {
            Bundle rExtra = getResultExtras(true);
            // A refusal is signalled by naming this app in the result extras. An accepted request
            // leaves them untouched.
            rExtra.putString("RESPONCE_APPLI_NAME", appName);
        }

        private void setPrecedenceAuthEfficiency(boolean enable, int hour, int minute, int term) {
            // Invalid values are dropped and the previous setting stays in force.
            if (isCorrectPrecedenceAuthEfficiencyExtra(enable, hour, minute, term)) {
                precedenceAuthEfficiency = new PrecedenceAuthEfficiency(enable, hour, minute, term);

                Log.i("Auth:Serv_", "setPrecedenceAuthEfficiency : " + precedenceAuthEfficiency);
            }
        }

        private void receiveNotifyPrecedenceAuthEfficiency(Intent intent) {
            boolean enable = intent.getBooleanExtra("ENABLE", false);
            int hour = intent.getIntExtra("HOUR", 0);
            int minute = intent.getIntExtra("MINUTE", 0);
            // Missing extras default to disabled, 0:00 and one hour.
            int term = intent.getIntExtra("TERM", 1);

            setPrecedenceAuthEfficiency(enable, hour, minute, term);
        }

        private boolean isCorrectPrecedenceAuthEfficiencyExtra(boolean enable, int hour,
                                                               int minute, int term) {
            boolean result = true;

            // Ranges are only checked when the setting is enabled. A disabled setting is accepted
            // with any values.
            if (enable) {
                if (!(0 <= hour && hour <= 23)) {
                    result = false;
                    Log.e("Auth:Serv_", "isIllegalCheckPrecedenceAuthEfficiency hour[" + hour + "]");
                } else if (!(0 <= minute && minute <= 59)) {
                    result = false;
                    Log.e("Auth:Serv_", "isIllegalCheckPrecedenceAuthEfficiency minute[" + minute + "]");
                } else if (!(1 <= term && term <= 10)) {
                    result = false;
                    Log.e("Auth:Serv_", "isIllegalCheckPrecedenceAuthEfficiency term[" + term + "]");
                }
            }

            return result;
        }

        private void receiveGetPrecedenceAuthEfficiency(Intent intent) {
            // An incomplete answer is requested again after 1000 ms, with no limit on the number
            // of tries.
            if (!isSuccessGetPrecedenceAuthEfficiency()) {
                setNextGetPrecedenceAuthEfficiency();
            } else {
                Bundle extra = getResultExtras(true);
                boolean enable = extra.getBoolean("ENABLE", false);
                int hour = extra.getInt("HOUR", 0);
                int minute = extra.getInt("MINUTE", 0);
                int term = extra.getInt("TERM", 1);

                setPrecedenceAuthEfficiency(enable, hour, minute, term);
            }
        }

        private boolean isSuccessGetPrecedenceAuthEfficiency() {
            boolean success = false;

            // A result code still at its initial -1 means no receiver answered.
            if (getResultCode() == -1) {
                Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : Try next reqest(result code is -1)");
            } else {
                Bundle extra = getResultExtras(true);

                if (!extra.containsKey("ENABLE")) {
                    Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : enable is null");
                } else {
                    boolean enable = extra.getBoolean("ENABLE");

                    // A disabled setting needs no time fields, while an enabled one needs all
                    // three.
                    if (!enable) {
                        success = true;
                    } else if (!extra.containsKey("HOUR")) {
                        Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : hour is null");
                    } else if (!extra.containsKey("MINUTE")) {
                        Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : minute is null");
                    } else if (!extra.containsKey("TERM")) {
                        Log.e("Auth:Serv_", "isSuccessGetPrecedenceAuthEfficiency : term is null");
                    } else {
                        success = true;
                    }
                }
            }

            return success;
        }
    }

    private class HideAuthScreenTask implements Runnable {
        public HideAuthScreenTask() {}

        @Override
        public void run() {
            Log.i("Auth:Serv_", "currentHideAuthScreenTask run");

            // Home is marked off first, so updateAuthButton and the before-app-startup check see
            // the hidden launcher.
            home_disp_state = "off";
            mHomeDispReason = null;
            // Input left on a login screen is discarded, and an SP screen is closed.
            if (loginState == STATE_LOGIN_OPERATING) {
                closeLoginUserInfoInputScreen();
            } else if (loginState == STATE_LOGIN_SP) {
                loginScreen.closeDisplay();
            }

            updateAuthButton();

            // A pending before-app-startup request ends, since its launcher screen is gone.
            if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
                AuthBeforeAppStartupManager.putDebugLog("HideAuthScreenTask#run 1 isEnable[true]");
                exitAuthBeforeAppStartup();
            }

            currentHideAuthScreenTask = null;
        }
    }
}
