package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;

/**
 * An Android Service that acts as the authentication server, a controller status client and a
 * client for work done before app startup. Every action and extra name below must match the sender
 * or receiver byte for byte, because Android compares intent actions and extra keys as exact,
 * case-sensitive strings.
 */
public class AuthService extends Service implements AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

	/**
	 * These three actions carry no package prefix, unlike the "jp.co.velralio.advop..." actions
	 * further down. Any app can declare a filter for the same short name.
	 */
	public static final String ACTION_HOME = "ACTION_HOME";
	public static final String ACTION_HOME_DISPLAY = "ACTION_HOME_DISPLAY";
	public static final String ACTION_HOME_HIDE = "ACTION_HOME_HIDE";
	
	// Authentication Intent
	public static final String AUTH_DEVICE = "auth_device"; // 認証デバイス
	/**
	 * From here on, the login extras use short lowercase keys. AUTH_DEVICE is the only public one,
	 * so outside code can refer to it.
	 */
	private static final String AUTH_IS_REMOTE_LOGIN = "is_remote_login";
	private static final String EXTERNAL_AUTH = "external_auth";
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
	 * These values are fully package-qualified, unlike the short limit_func_* keys above. The two
	 * groups are therefore not interchangeable.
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
	/**
	 * Unlike its siblings, this value ends in "_LIST" while the constant name does not. Match the
	 * value, not the name, when pairing it with the other side.
	 */
	private static final String AUTH_CER_STATE_SDKJ = "jp.co.velralio.advop.auth.CER_STATE_SDKJ_LIST"; // optionJ認証状態
	private static final String AUTH_CER_STATE_SYS = "jp.co.velralio.advop.auth.CER_STATE_SYS"; // システム認証状態
	private static final String AUTH_CER_SETTING = "jp.co.velralio.advop.auth.CER_SETTING"; // LoginMode設定
	private static final String AUTH_CER_SETTING_SYS = "jp.co.velralio.advop.auth.CER_SETTING_SYS"; // LoginMode設定(システムリソース)
	private static final String AUTH_LOGIN_INITIALIZE = "jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE"; // ユーザ認証開始
	private static final String AUTH_LOGIN_RESULT = "jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT"; // ログイン結果通知
	private static final String AUTH_BUTTON = "jp.co.velralio.advop.auth.AUTH_BUTTON"; // ライトON要求
	private static final String AUTH_BUTTON_OFF = "jp.co.velralio.advop.auth.AUTH_BUTTON_OFF"; // ライトOFF要求
	private static final String AUTH_BUTTON_LOGIN = "jp.co.velralio.advop.auth.AUTH_BUTTON_LOGIN"; // ライトログイン要求
	private static final String AUTH_BUTTON_LOGOUT = "jp.co.velralio.advop.auth.AUTH_BUTTON_LOGOUT"; // ライトログアウト要求
	private static final String DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.DISPLAY_LOGIN_SCREEN"; // ログインボタン画面表示アプリへの通知
	private static final String CANCEL_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.CANCEL_DISPLAY_LOGIN_SCREEN"; // ログインボタン画面表示アプリへのキャンセル通知
	private static final String AUTH_LOGIN_SUCCESS = "jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS"; // ログイン成功通知
	private static final String AUTH_LOGOUT_SUCCESS = "jp.co.velralio.advop.auth.AUTH_LOGOUT_SUCCESS"; // ログアウト成功通知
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
	private static final String AUTH_TICKET_INFO_ENTRYID = "ticket_info_entryid";
	private static final String AUTH_TICKET_INFO_USER_ADDRESS = "user_address";
	private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_LOGIN_EXEC = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginExec";
	private static final String AUTHENTICATE_BOOT_COMP = "jp.co.velralio.advop.auth.AUTHENTICATE_BOOT_COMP";
	private static final String EXTRA_DISPLAY = "display";
	private static final String EXTRA_RESOURCE = "resource";
	public static final String DISPLAY_LOGIN_INSIDE = "jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE"; // 本体ログイン画面表示アプリへの通知
	public static final String CANCEL_LOGIN = "jp.co.velralio.advop.auth.CANCEL_LOGIN"; // 本体ログインキャンセル時の処理通知
	/**
	 * These three constants have the same value, "disp", but are read for different intents.
	 * Changing one does not change the others, and two of them can never be used as separate keys
	 * in the same Bundle.
	 */
	private static final String EXTRA_KEY_DISP = "disp";
	private static final String DISP_INFO_KEY_DISP = "disp";
	private static final String DISP_STOP_INFO_KEY_DISP = "disp";
	/**
	 * These are string values, not booleans. A receiver has to compare them as text, and any other
	 * value is neither on nor off.
	 */
	private static final String DISP_STOP_INFO_VALUE_ON = "on";
	private static final String DISP_STOP_INFO_VALUE_OFF = "off";

	/**
	 * Both names are public so that other classes can share the same logout-button extra keys.
	 */
	public static final String AUTH_EXTRA_LOGOUT_BUTTON = "jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON";
	public static final String AUTH_EXTRA_LOGOUT_BUTTON_ENABLE = "jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE";
		
	//ログインボタンパネル被り状態
	private static final String DISPLAY_LOGIN = "jp.co.velralio.advop.banner.DISPLAY_LOGIN ";
	
	//ICカード情報
	public static final String ICC_INPUT_PASSWORD = "jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD";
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
	 * The value ends in a space. An intent filter or action comparison on the other side must use
	 * the same string, space included, or the two will never match.
	 */
	public static final String CLOSE_CONFED_SCREEN = "jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ";	// auth→authright　認証画面を閉じるリクエスト
	
	private static final String HOME_DISPLAY_REASON = "HOME_DISPLAY_REASON";
	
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
	 * "AUHT" is spelled this way in both the name and the value. The value is the action string
	 * other apps use, so correcting the spelling here alone would stop the intents from matching.
	 */
	private static final String ACTION_GET_PRECEDENCE_AUHT_EFFICIENCY = "jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY";
	private static final String ACTION_NOTIFY_PRECEDENCE_AUHT_EFFICIENCY = "jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY";
	
	private static final String ACTION_GET_AUTH_INFO = "jp.co.velralio.advop.auth.GET_AUTH_INFO";
	private static final String ACTION_RES_GET_AUTH_INFO = "jp.co.velralio.advop.auth.RES_GET_AUTH_INFO";
	
	// インテントアクション
	private static final String ACTION_GET_DISP_INFO = "com.android.launcher.action.GET_DISP_INFO";
	private static final String ACTION_DISP_INFO_WHEN_LOGIN = "com.android.launcher.action.DISP_INFO_WHEN_LOGIN";
	private static final String ACTION_DISP_INFO = "com.android.launcher.action.DISP_INFO";
	private static final String ACTION_DISP_STOP_INFO = "jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO";
	// インテントエクストラ
	private static final String EXTRA_SETTING = "setting";
	/**
	 * Upper case, unlike most other extra keys here. Extra keys are case-sensitive, so
	 * "start_result" would not be found.
	 */
	private static final String EXTRA_START_RESULT = "START_RESULT";
	/**
	 * Same value, "packageName", as EXTRA_REQ_GET_BILLING_CODE_PACKAGE_NAME.
	 */
	private static final String EXTRA_PACKAGE_NAME = "packageName";

	private static final String ACTION_PRIORITY_APP_START_RESULT = "com.android.launcher.action.PRIORITY_APP_START_RESULT";
	private static final String ACTION_PRIORITY_APP_START_RESULT_WHEN_LOGIN = "com.android.launcher.action.PRIORITY_APP_START_RESULT_WHEN_LOGIN";

	private static final String DISPLAY_WORKSPACE = "com.android.launcher.action.DISPLAY_WORKSPACE";
	private static final String DISPLAY_WORKSPACE_KEY_REASON = "reason";
	/**
	 * These are int extras under the "reason" key, so the receiver must read them with
	 * getIntExtra. A missing extra falls back to the receiver's default, which may coincide with
	 * 0.
	 */
	private static final int DISPLAY_WORKSPACE_REASON_ETC = 0;
	private static final int DISPLAY_WORKSPACE_REASON_LOGOUT = 1;

	private static final String ACTION_PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
	private static final String ACTION_NOTIFY_UNIT_BOOT = "jp.co.velralio.advop.monitorservice.NOTIFY_UNIT_BOOT";

	private static final String ACTION_KEY_REJECT= "jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT";
	private static final String INTENT_ACTION_DISP_USER_TOOL_INFO = "jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO";

	private static final String APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";
	private static final String APPLI_OFFLINE_MODE = "MODE";

	private static final String INTENT_ACTION_LUI_ONPAUSE_CALLED = "jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED";
	
	/**
	 * All the DID_CHANGE_RESOURCE actions share one prefix and differ only in the trailing
	 * resource name. A filter must list each full string, because a prefix does not match.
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
	 * Keys in the GET_AUTH_INFO exchange. The second one names the requesting module.
	 */
	private static final String GET_AUTH_INFO_NEED_BILLING_CODE = "need_billing_code";		// 課金コード追加読み取りが必要
	private static final String GET_AUTH_INFO_MDL_NAME = "req_mod_name";		// 要求元識別
	
	private static final String EXTRA_AUTH_CER_STATE_REASON = "reason";

	/**
	 * 認証回復アプリからの認証回復状態通知情報(フルパッケージ名)
	 */
	private static final String EXTRA_REASON = "INTENT_REASON";

	/**
	 * Short application tokens. AUTH_APL_ALL stands for every application at once, so a check on
	 * it must come before any per-token check.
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
	
	private static final int CONTROLLER_REBOOT = 3;

	/**
	 * 31 is 0x1F, the low five bits. Masking keeps a value in 0..31; for example, 0x25 & 31 gives
	 * 5.
	 */
	private static final int COPY_COLOR_MASK = 31;
}
