package jp.co.velralio.advop.auth.common;

/**
 * 認証サーバー（AuthenticationService)のインターフェース.
 */
public interface AuthenticationServer {
	/**
	 * ログアウト要求
	 * 
	 * @param type
	 *            type of logout request.
	 * @param client
	 *            notification of the logout result.
	 */
	void requestLogout(RequestLogoutType type, AuthenticationClient client);

	/**
	 * Application state ログイン判定用
	 * 
	 * @return boolean
	 */
	public boolean isNowLogin();

	/**
	 * SPログイン中か否か判定用
	 * 
	 * @return boolean
	 */
	public boolean isSpLogin();

	/**
	 * SP LOGINMODE以外で、ログインしているとき
	 * 
	 * @return boolean
	 */
	public boolean isNowLoginExceptSPLogin();

	/**
	 * 動作中か否か判定用
	 * 
	 * @return boolean
	 */
	public boolean isNowLoginOperating();

	/**
	 * Returns nothing and takes no callback, so callers get no indication whether initialization
	 * succeeded.
	 */
	public void initialize();

	/** notifyAclChanged */
	public void notifyAclChanged();

	/**
	 * ログアウト要求
	 */
	enum RequestLogoutType {
		/**
		 * ログアウトボタン
		 */
		LOGOUT_BUTTON,
		/**
		 * ダイレクトモード
		 */
		DIRECT_MODE,
		/**
		 * LCD OFF
		 */
		LCD_OFF,

		/**
		 * 自動ログアウト
		 */
		AUTO_LOGOUT,
	}
}
