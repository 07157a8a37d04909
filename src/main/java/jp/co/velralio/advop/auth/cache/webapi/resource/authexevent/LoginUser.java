/*
 * Describes the logged-in user in an authentication event: account identity and billing code, a
 * role list, per-function lock values and a list of extension-application restrictions. All fields
 * start non-null, with empty strings and empty ArrayLists, so a freshly built instance can be read
 * as is. Only RestrictedExtApplicationObject leaves productId and restriction null. The nested
 * types are non-static inner classes and need an enclosing LoginUser to be created.
 */
package jp.co.velralio.advop.auth.cache.webapi.resource.authexevent;

import java.util.ArrayList;
import java.util.List;

public class LoginUser {
	//　利用者アカウント
	public UserAccount userAccount = new UserAccount();
	
	//利用者のロール権限
	public UserRole userRole = new UserRole();
	
	//ロック制限情報
	public RestrictedFunc restrictedFunc = new RestrictedFunc();
	
	//希望する項目
	public List<RestrictedExtApplicationObject> restrictedExtApplication = new ArrayList<RestrictedExtApplicationObject>();
	
	
	//-------------------------
	// ユーザ情報
	//-------------------------
	public class UserAccount{
		//　利用者のユーザID
		public String userID = "";

		//　利用者のユーザ名
		public String userName = "";

		//課金コード
		public String billingCode = "";

		//課金コードのラベル名
		public String billingCodeLabel = "";
	}
	
	//-------------------------
	// ロール権限情報
	//-------------------------
	public class UserRole {
		//ロールタイプの設定値
		public static final String ROLE_SUPERVISOR = "supervisor";
                                                            		//スーパーバイザー
		public static final String ROLE_USER = "user";
                                                            		//コピー機能利用者
		public static final String ROLE_MACHINEDADMIN = "machine_administrator";
                                                            		//コピー機能管理者
		public static final String ROLE_USERADMIN = "user_administrator";
                                                            		//ユーザ管理者
		public static final String ROLE_NETWORKADMIN = "network_administrator";
                                                            		//ネットワーク管理者
		public static final String ROLE_DOCADMIN = "document_administrator";
                                                            		//文書管理者
		                                                            			
		public List<String> roleType = new ArrayList<String>();
	}
	
	//-------------------------
	//ロック制限情報
	//-------------------------
	public class RestrictedFunc {
		//機能制限の設定値
		public static final String VALUE_NONE = "none"; 					//制限なし
		/**
		 * Each function field below defaults to an empty string, which equals none of these
		 * values, so an unset field has to be handled apart from none.
		 */
		public static final String VALUE_ALL = "all";						//全制限
		/**
		 * These are lowercase spellings, unlike the camelCase singleColor in
		 * UserAuthorities.RestrictedFunc, so values from the two models cannot be compared
		 * directly.
		 */
		public static final String VALUE_SIGNLE_COLOR = "singlecolor";  	//モノクロ制限
		public static final String VALUE_TWO_COLOR = "twocolor";			//2色制限
		public static final String VALUE_AUTO_COLOR = "autocolor";			//自動カラー制限
		public static final String VALUE_COLOR = "color";					//フルカラー制限
		public static final String VALUE_FULL_COLOR = "fullcolor";			//フルカラーのみ制限
		// コピーモード利用制限
		public String copier = "";
		// スキャナ・文書管理機能利用制限
		public String documentserver = "";
		// ファクス機能利用制限
		public String fax = "";
		// スキャナ機能利用制限
		public String scanner = "";
		// プリンタ・ドキュメントキャビネット機能利用制限
		public String printer = "";
		// Webブラウザ機能利用制限
		public String browser = "";
	}

	//-------------------------
	//希望する項目
	//-------------------------
	public class RestrictedExtApplication {
		/**
		 * Wraps a list of the same RestrictedExtApplicationObject type under the name
		 * requestApplication; LoginUser itself keeps its list directly in
		 * restrictedExtApplication.
		 */
		public List<RestrictedExtApplicationObject> requestApplication
				= new ArrayList<RestrictedExtApplicationObject>();
	}
	
	//-------------------------
	//希望する項目(オブジェクト)
	//-------------------------
	public class RestrictedExtApplicationObject{
		//機能制限の設定値
		public static final String VALUE_NONE = "none"; //制限なし
		/**
		 * Only none and all are defined for restriction, unlike the color values in
		 * RestrictedFunc.
		 */
		public static final String VALUE_ALL = "all"; //全制限

		//拡張アプリケーションのプロダクトID
		public String productId;
		
		//機能制限の状態
		public String restriction;
	}

	
}
