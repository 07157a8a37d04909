/*
 * Models one authentication notification: identifiers, an event name, a date string and a Data
 * payload. Data is created empty, leaving userAuthRequest and authservice null until they are
 * filled. An AuthService, by contrast, starts with non-null LoginUser, SystemRestrict and
 * AuthServiceState parts.
 */
package jp.co.velralio.advop.auth.cache.webapi.resource.authexevent;

public class AuthExEvent {

	
	//ID
	public String id = "";
	
	//Notifyの購読者ID
	public String subscriptionId = "";
	
	//Authの通知イベント
	// イベントユーザ認証要求
	public static final String EVENT_USERAUTHREQUEST = "userAuthRequest";
	// イベントAuthの通知イベント
	public static final String EVENT_AUTHSERVICESTATE = "authServiceState";
		
	/**
	 * Empty by default; the two EVENT_ constants above are the values this type names for it.
	 */
	public String event = "";
	
	//日時
	public String date = "";

	//認証データ
	public Data data = new Data();

	//-------------------------
	// 認証データ
	//-------------------------
	public class Data{
		//ユーザ認証要求
		public UserAuthRequest userAuthRequest;
		
		//認証サービス情報
		public AuthService authservice;
	}

	//-------------------------
	// 認証サービス情報
	//-------------------------
	public class AuthService{
		//ログインユーザー情報
		public LoginUser loginUser = new LoginUser();
		
		//システム制限状態
		public SystemRestrict systemRestrict = new SystemRestrict();
		//認証サービスステート
		public AuthServiceState authServiceState = new AuthServiceState();
		
	}

	//-------------------------
	// システム制限状態
	//-------------------------
	public class SystemRestrict{
		//lock状態/unlock状態
		public static final String LOCKSTATE_LOCK = "lock";							// Lock
		public static final String LOCKSTATE_UNLOCK = "unlock";						// Unlock
		/**
		 * Empty by default, so it equals neither LOCKSTATE constant until set.
		 */
		public String lockstate = "";
	}

	
}
