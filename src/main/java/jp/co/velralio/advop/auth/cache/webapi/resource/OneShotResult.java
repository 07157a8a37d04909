package jp.co.velralio.advop.auth.cache.webapi.resource;

import java.util.List;

/**
 * Fields stay null unless the response sets them. The nested types are inner (non-static) classes,
 * so building one in code needs an OneShotResult instance.
 */
public class OneShotResult {
	//エントリID
	public String entryId;
	
	//希望する項目
	public List<RestrictedExtApplicationObject> restrictedExtApplication;
	
	//利用者アカウント
	public UserAccount userAccount;

	//ユーザの権限
	public UserRole userRole;
	
	//ロック制限情報
	public RestrictedFunc restrictedFunc;
	
	//希望する項目
	public class RestrictedExtApplicationObject{
		//拡張アプリケーションのプロダクトID
		public String productId;
		
		//機能制限の状態
		public String restriction;
	}

	//利用者アカウント
	public class UserAccount {
		//　利用者のユーザID
		public String userID;

		//　利用者のユーザ名
		public String userName;
	}

	//ユーザの権限
	public class UserRole {
		//ロールタイプ
		public List<String> roleType;
	}
	
	//ロック制限情報
	public class RestrictedFunc {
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
	
}
