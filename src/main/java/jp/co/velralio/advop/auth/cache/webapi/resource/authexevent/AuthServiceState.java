/*
 * Carries one authentication-service state change: a state name, the login user it concerns, an
 * error code and the requesting terminal. Every field starts non-null, with empty strings and
 * freshly built LoginUser and Supplicant objects, so a new instance can be read without null
 * checks.
 */
package jp.co.velralio.advop.auth.cache.webapi.resource.authexevent;

public class AuthServiceState {
	
	//ステートのタイプ
	public static final String STATE_SYSTEM_STARTED = "system_started";			// システムの起動を示す通知
	public static final String STATE_RESTRICTED_APPL = "restricted_appl";		// システムの各機能への自由なアクセス不可
                                                            		                     //の通知
	public static final String STATE_UNRESTRICTED_APPL = "unrestricted_appl";	// システムの各機能へ自由なアクセス可の通知
	public static final String STATE_LOGIN_CANCELLED = "login_cancelled";		// ログインモード中にタイムアウトの発生
                                                          		                       //を示す通知
	public static final String STATE_LOGIN_STARTED = "login_started";			// ログインモード開始を示す通知
	public static final String STATE_LOGOUT_STARTED = "logout_started";			// ログアウトモード開始を示す通知
	public static final String STATE_LOGIN_FAILED = "login_failed";				// ログイン失敗(ログインモードから抜けない)
	public static final String STATE_LOGOUT_FAILED = "logout_failed";			// ログアウト失敗(ログアウトモードから抜けない)
	public static final String STATE_USER_LOGIN = "user_login";					// ログイン完了
	public static final String STATE_USER_LOGOUT = "user_logout";				// ログアウト完了
	public static final String STATE_CONFIG_CHANGED = "config_changed";			// Auth Service設定変更
	public static final String STATE_SYSTEM_SHUTDOWN = "system_shutdown";		// システムシャットダウンを示す通知
	
	/**
	 * Empty until set; the STATE_ constants above list the names this type defines, such as
	 * user_login or login_failed.
	 */
	public String state = "";
	
	public LoginUser loginUser = new LoginUser();
	
	/**
	 * Empty string by default rather than null.
	 */
	public String errorCode = "";
	
	public Supplicant supplicant = new Supplicant();
	
	
}
