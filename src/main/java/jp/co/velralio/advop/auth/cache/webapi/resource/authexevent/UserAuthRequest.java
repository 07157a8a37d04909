/*
 * Builds an authentication request from a user ID and a password. The constructor fills in a
 * Credential, an empty extended credential and an empty Supplicant, and leaves requestID empty.
 */
package jp.co.velralio.advop.auth.cache.webapi.resource.authexevent;

public class UserAuthRequest {

	//リクエストID
	public String requestID = "";
		
	//リクエストした利用者アカウント
	public Credential credential;
	
	//拡張認証情報
	public String extCredential;
	
	//リクエストを発行した端末情報
	public Supplicant supplicant;

	//-------------------------
	// コンストラクタ
	//-------------------------
	public UserAuthRequest(String userId, String password){
		super();
		// Credential is an inner class, so it is bound to this request as its enclosing instance.
		credential = new Credential(userId,password);
		extCredential = "";
		supplicant = new Supplicant();
	}

	//-------------------------
	//リクエストした利用者アカウント
	//-------------------------
	public class Credential{
		//ユーザID
		public String userID;
		//パスワード
		public String password;

		public Credential(String userId, String password) {
			userID = userId;
			this.password = password;
		}
	}
}
