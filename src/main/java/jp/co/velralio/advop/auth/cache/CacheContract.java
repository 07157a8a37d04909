package jp.co.velralio.advop.auth.cache;

import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

/**
 * アプリケーション側からアクセスするプロバイダのコントラクトクラス
 */
public class CacheContract {

	// private constructor
	private CacheContract() { }

	/** CacheProviderのAuthority **/
	public static final String CONTENT_AUTHORITY = "jp.co.velralio.advop.auth.provider.addressbook";
    /** SDK用のContentProviderのAuthority **/
    public static final String CONTENT_AUTHORITY_SMARTSDK = "jp.co.velralio.isdk.sdkservice.provider.auth.addressbook";

	/** CacheProviderのAuthorityのURI **/
	public static final Uri BASE_CONTENT_URI = Uri
			.parse("content://" + CONTENT_AUTHORITY);

	/** データ容量の最大値(15MB) */
	public static final long MAX_DATABASE_SIZE =
			15*1024*1024;

	/**
	 * 未アップデート時で現在のシステム時間とみなす時刻(ミリ秒)
	 */
	public static final long UPDATED_UNKNOWN = -1;

	/**
	 * 更新不要を表す時刻 <br>
	 * 
	 * 　現時点で更新しないものは、これを入れること。本時間は無限扱い。
	 */
	public static final long UPDATED_NEVER = -2;

	/**
	 * パスの定義
	 */
	public static final String PATH_APP = "app";
	/**
	 * Appended to BASE_CONTENT_URI by Users.CONTENT_URI.
	 */
	public static final String PATH_USERS = "users";
	public static final String PATH_METADATA = "metadata";
	/**
	 * The trailing * is the UriMatcher wildcard for one path segment, so customTable/xyz matches
	 * this pattern while the bare customTable is PATH_CUSTOM_SUMMARY.
	 */
	public static final String PATH_CUSTOM_TABLE = "customTable/*";
	public static final String PATH_CUSTOM_SUMMARY = "customTable";
	public static final String PATH_SYS_LOGIN_CACHE = "sysLoginCache";

	/**
	 * シミュレーターで実行されたかを判定する定数 (true: シミュレータ, その他: 実機)
	 */
	public static final boolean IS_SIMULATOR = Build.MANUFACTURER.startsWith("VMware");

	/**
	 * 例外処理で使用するメッセージをまとめたinterface
	 */
	interface ExceptionMessage {
		/**
		 * These values are message keys rather than display text, except TABLE_CREATION_FAILED,
		 * which is a full Japanese sentence.
		 */
		public static final String SQL_EXCEPTION = "error.sql_exception";
		public static final String DB_ACCESS_ERROR = "error.hdd_not_ready";
		public static final String INVALID_PACKAGE = "error.invalid_package";
		public static final String INVALID_PARAM = "error.invalid_param";
		public static final String INVALID_PROJECTION = "error.invalid_projection";
		public static final String INVALID_COLUMNS = "error.invalid_columns";
		public static final String INVALID_CONTENTVALUES = "error.invalid_contentvalues";
		public static final String SYSTEM_BUSY = "error.system_busy";
		/**
		 * Table creation fails when additional_column changes, and the message asks for the table
		 * to be deleted once.
		 */
		public static final String TABLE_CREATION_FAILED = "テーブル作成に失敗。additional_columnの変更は未実装ですので、テーブルを一度削除してください";
	}

	/**
	 * カスタムTableを問い合わせる際に、callerが指定するinterface
	 */
	interface CustomQueries {
		/**
		 * The interfaces below have no access modifier, so only classes in this package can refer
		 * to them.
		 */
		public static final String package_name = "package_name";
		public static final String table_name = "table_name";
		public static final String custom_column = "custom_column";
		public static final String data_location = "data_location";
		public static final String record_limit_column = "record_limit_column";
		public static final String record_limit_num = "record_limit_num";
		public static final String record_limit_order = "record_limit_order";
		public static final String unique_column = "unique_column";
	}

	/**
	 * アプリに問い合わせる際に、callerが指定するinterface
	 */
	interface AppQueries {
		/**
		 * Key under which the caller names extra columns, the change that TABLE_CREATION_FAILED
		 * refers to.
		 */
		public static final String additional_column = "additional_column";
		public static final String package_name = "package_name";
		public static final String data_location = "data_location";
		/**
		 * Values accepted for data_location, one per storage medium.
		 */
		public static final String data_location_emmc = "emmc";
		public static final String data_location_ram = "ram";
		public static final String data_location_hdd = "hdd";
		public static final String using_system_addressbook = "using_system_addressbook";
		/**
		 * Sent as the strings "true" and "false", not as booleans.
		 */
		public static final String using_system_addressbook_val_true = "true";
		public static final String using_system_addressbook_val_false = "false";
		public static final String latest_loginuser_cache_maxnum = "latest_loginuser_cache_maxnum";
	}

	/**
	 * ユーザに問い合わせる際に、callerが指定するinterface
	 */
	interface UsersQueries {
		public static final String package_name = "package_name";
		public static final String update_timeout = "update_timeout";
		public static final String mode = "mode";
		/**
		 * Values for the mode key; each names how an update treats rows that already exist.
		 */
		public static final String mode_val_append = "append";
		public static final String mode_val_create = "create";
		public static final String mode_val_replace = "replace";
	}

	/**
	 * ユーザの資格情報・個別情報の問い合わせの際、callerが指定するinterface
	 */
	interface UsersContentKeys {
		/**
		 * These keys carry the same strings as the matching UsersColumns names, so a value stored
		 * under a key lands in the column of the same name.
		 */
		public static final String userId = "userId";
		public static final String entryId = "entryId";
		public static final String priorUser = "priorUser";
		public static final String password = "password";
		public static final String userInfo = "userInfo";
		public static final String addressBookEntry = "addressBookEntry";
	}

    /**
	 * 各種カラム
	 */
	public interface CommonColumns {
		/**
		 * Shared by App and Users, which both sort on this column.
		 */
		public static final String PKG_NAME = "PKG_NAME";//共通カラムのキーID
		public static final String UPDATED_BYSYSTEM = "UPDATED_BYSYSTEM";
		public static final String LOCATION = "LOCATION";
	}

	public interface AppColumns {
		public static final String APP_ID = "APP_ID";
		public static final String APP_USING_SYSTEM_ADDRESSBOOK = "APP_USING_SYSTEM_ADDRESSBOOK";
		public static final String APP_LATEST_USER_CACHE_NUM = "APP_LATEST_USER_CACHE_NUM";
	}

	/**
	 * Column names mix camel case and upper case, so callers must use these exact strings.
	 */
	interface CustomSummaryColumns {
		public static final String PACKAGE_NAME  = "packageName";
		public static final String TABLE_NAME = "tableName";
		public static final String RECORD_LIMIT_COL = "RECORD_LIMIT_COL";
		public static final String RECORD_LIMIT_NUM = "RECORD_LIMIT_NUM";
		public static final String RECORD_LIMIT_ORDER = "RECORD_LIMIT_ORDER";
	}

	/**
	 * USERS_ID is separate from the _ID column that Users inherits from BaseColumns.
	 */
	public interface UsersColumns {
		public static final String USERS_ID = "USERS_ID";
		public static final String USERS_USERID = "userId";
		public static final String USERS_ENTRYID = "entryId";
		public static final String USERS_PRIOR_USER = "priorUser";
		public static final String USERS_PASSWORD = "password";
		public static final String USERS_ADDRESSBOOK_ENTRY = "addressBookEntry";
		public static final String USERS_CUSTOM_USERINFO = "userInfo";
	}

	interface MetaDataColumns {
		public static final String MAX_DB_SIZE = "maxDbSize";
		public static final String CUR_DB_SIZE = "currentDbSize";
	}

	/**
	 * Login cache columns, separate from UsersColumns although userId, password and entryId have
	 * the same names.
	 */
	public interface SysLoginCacheColumns {
		public static final String USERID = "userId";
		public static final String PASSWORD = "password";
		public static final String ENTRYID = "entryId";
		public static final String CATS_CER_STATE = "catsCerState";
		public static final String CCS_AUTHSERVICESTATE = "ccsAuthServiceState";
		public static final String CCS_USERINFO = "ccsUserInfo";
	}

    /**
	 * APPテーブルの問い合わせ結果を格納するクラス
	 */
	public static class App implements AppColumns,
			CommonColumns, BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_APP).build();
		
		/**
		 * Item type for one row; CONTENT_TYPE below is the dir type for a set of rows.
		 */
		public static final String CONTENT_ITEM_TYPE =
			"auth.android.cursor.item/auth.addressbook.app";

		public static final String CONTENT_TYPE =
			"auth.android.cursor.dir/auth.addressbook.app";

		/**
		 * Evaluates to "PKG_NAME ASC".
		 */
		public static final String DEFAULT_SORT = PKG_NAME + " ASC";

	}

	/**
	 * USERテーブルの問い合わせ結果を格納するクラス
	 */
	public static class Users implements UsersColumns,
			CommonColumns, BaseColumns {

		/**
		 * Builds the base URI plus /users.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_USERS).build();
		
		public static final String CONTENT_ITEM_TYPE =
			"auth.android.cursor.item/auth.addressbook.users";

		public static final String CONTENT_TYPE =
			"auth.android.cursor.dir/auth.addressbook.users";

		/**
		 * Same PKG_NAME ascending order as App, since both get PKG_NAME from CommonColumns.
		 */
		public static final String DEFAULT_SORT = PKG_NAME + " ASC";

	}
}
