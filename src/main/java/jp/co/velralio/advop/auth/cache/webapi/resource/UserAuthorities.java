/*
 * Describes the result of a user lookup as plain public fields: an entry count, one
 * UserAuthorityData per user, and the requested IDs that matched no entry. Each entry nests
 * login-code data, per-function lock values and extension-application restrictions. These are
 * non-static inner classes, so creating one directly needs an enclosing UserAuthorities instance.
 */
package jp.co.velralio.advop.auth.cache.webapi.resource;

import java.util.List;

public class UserAuthorities {

	//エントリ件数
	public int userNum=0;
	
	
	//ユーザーエントリデータ
	public List<UserAuthorityData>  userAuthorityData;
	
	//存在しないID
	public List<String>  nonExistentIds;

	//ユーザーエントリデータ
	public class UserAuthorityData{
		
		//エントリＩＤ
		public String entryId;
	
		//ユーザ名
		public String name;
	
		//表示するユーザ名
		public String displayName;

		//暗証番号情報
		public UserCodeInfo userCodeInfo;
		
		//IC-CARD情報
		public String serialId;
		
		//ロックの制限情報
		public RestrictedFunc restrictedFunc;
		
		//利用者のロール権限
		public List<String> roleType;
	
		//希望する項目
		public List<RestrictedExtApplicationObject> restrictedExtApplication;
		
		//ロールタイプの設定値
		public static final String ROLE_SUPERVISOR = "supervisor";				//スーパーバイザー
		public static final String ROLE_USER = "user";							//コピー機能利用者
		/**
		 * These role strings are camelCase, while the matching constants in LoginUser.UserRole use
		 * underscores, such as machine_administrator, so a roleType value from one model cannot be
		 * matched against the other's constants.
		 */
		public static final String ROLE_MACHINEDADMIN = "machineAdministrator";	//コピー機能管理者
		public static final String ROLE_USERADMIN = "userAdministrator";		//ユーザ管理者
		public static final String ROLE_NETWORKADMIN = "networkAdministrator";	//ネットワーク管理者
		public static final String ROLE_DOCADMIN = "documentAdministrator";		//文書管理者
		
	}
		
	//暗証番号情報
	public class UserCodeInfo{
		//暗証番号
		public String loginPassword;

		//暗号スキーム
		public String encryptionScheme;
		
		//ユーザ名
		public String loginUserName;
		
	}

	//ロックの制限情報
	public class RestrictedFunc{
		//機能制限の設定値
		public static final String VALUE_NONE = "none"; 					//制限なし
		public static final String VALUE_ALL = "all";						//全制限
		/**
		 * Color values here use camelCase, such as singleColor, whereas LoginUser.RestrictedFunc
		 * uses lowercase singlecolor. String comparison is case-sensitive, so the two sets never
		 * equal each other.
		 */
		public static final String VALUE_SIGNLE_COLOR = "singleColor";  	//モノクロ制限
		public static final String VALUE_TWO_COLOR = "twoColor";			//2色制限
		public static final String VALUE_AUTO_COLOR = "autoColor";			//自動カラー制限
		public static final String VALUE_COLOR = "color";					//フルカラー制限
		public static final String VALUE_FULL_COLOR = "fullColor";			//フルカラーのみ制限
		//コピーモード利用制限
		public String copier;
		//スキャナ・文書管理機能利用制限
		public String documentserver;
		//ファクス機能利用制限
		public String fax;
		//スキャナ機能利用制限
		public String scanner;
		//プリンタ・ドキュメントキャビネット機能利用制限
		public String printer;
		//Webブラウザ機能利用制限
		public String browser;
		
	}
	
	//希望する項目
	public class RestrictedExtApplicationObject{
		//拡張アプリケーションのプロダクトID
		public String productId;
		
		//機能制限の状態
		public String restriction;
	}
}
