/*
 * Creates and reshapes per-package tables in a SQLCipher-encrypted cache database at runtime, not
 * in onCreate. The Tables enum builds each table name from the "Tables_" prefix, the constant name
 * and the package with dots turned into underscores. Most create methods build a CREATE TABLE
 * statement from fixed columns plus sorted extra columns. If the table already exists, they rename
 * it to a temp_ copy, create the new schema, copy the columns both schemas share and drop the
 * copy, all inside one transaction. createAppTable then calls createUsersTable, and
 * createCustomSummaryTable then calls createCustomTable, so each call sets up two tables.
 */
package jp.co.velralio.advop.auth.cache;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Open helper on a caller-given database file; none of its lifecycle callbacks create tables, so
 * all schema work goes through the static methods below.
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "Auth:CA_HELP";

    /**
     * データベースバージョンアップの履歴
     *  20140703 -> バージョン1からスタート
     */
    private static final int VER_DEV_20140703 = 1;
    /**
     * Passed to the super constructor; raising it makes the helper call onUpgrade, which only
     * logs.
     */
    private static final int DATABASE_VERSION = VER_DEV_20140703;

    /**
     * Kept as the application context, so the helper does not hold on to a shorter-lived context
     * such as an Activity.
     */
    private final Context mContext;

    /**
     * Android Contextを引数とするコンストラクタ
     * @param context
     * @param fullPath 使用するDBファイルのフルパス
     */
    public CacheDatabaseHelper(Context context, String fullPath) {
        // The null argument is the cursor factory, so default cursors are used.
        super(context.getApplicationContext(), fullPath, null, DATABASE_VERSION);
        mContext = context.getApplicationContext();
    }

    /**
     * Left empty on purpose: a new file starts with no tables, and they are made on demand for
     * each package.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the version change; existing tables are not migrated here.
        Log.i(TAG, "onUpgrade old:"+oldVersion+" new:"+newVersion);
    }

    /** テーブル管理控え用カラム
     * LOCATION
     * PKG_NAME
     * UPDATED_BYSYSTEM
     * USERS_ID
     * **/

    public enum Tables{
        /** 個別アプリケーションのSharedPref用。テーブル名は「Tables_APP_xxx」。1個のPKG_NAMEに1レコード。 **/
        APP,
        /** 個別アプリケーションのUsersInfo用。テーブル名は「Tables_USERS_xxx」。 **/
        USERS,
        /** 個別アプリケーションの汎用キャッシュ用サマリーテーブル。テーブル名は「Tables_CUSTOM_SUMMARY」**/
        CUSTOM_SUMMARY {
            // Ignores pkg, so every package shares the single table "Tables_CUSTOM_SUMMARY"; its
            // rows are told apart by packageName and tableName.
            @Override
            public String getName(String pkg) {
                return "Tables_"+this;
            }
        },
        /** 個別アプリケーションの汎用キャッシュ用テーブル。テーブル名は「Tables_CUSTOM_xxx_yyy」**/
        CUSTOM {
            // A custom table name also needs the caller's table name, so getCustomName must be
            // used instead.
            @Override
            public String getName(String pkg) {
                throw new UnsupportedOperationException();
            }
        },
        /** ログインキャッシュテーブル。テーブル名は「Tables_SYS_LOGINCACHE_xxx」**/
        SYS_LOGINCACHE {

        };

        /**
         * Example: APP with "a.b.c" gives "Tables_APP_a_b_c". SYS_LOGINCACHE and USERS use this
         * form too.
         */
        public String getName(String pkg) {
            return "Tables_"+this+"_"+pkg.replace(".", "_");
        }

        /**
         * Example: CUSTOM, "a.b" and "log" give "Tables_CUSTOM_a_b_log"; the table part is used
         * unchanged.
         */
        public String getCustomName(String pkg,String table){
            return "Tables_"+this+"_"+pkg.replace(".", "_")+"_"+table;
        }
    }

    /**
	 * HDDの各DBに関する定数
	 *
	 */
	interface HddDb {
		/**HDDのDBのエイリアス**/
	    String ALIAS = "hdd";
	    String DATABASE_NAME = "authCache.db";
	    /**DBファイルを配置するパス**/
	    String DATABASE_PATH = "/data/data/jp.co.velralio.advop.auth/";
	    /**
	     * DATABASE_PATH ends with a slash, so plain concatenation gives a valid file path.
	     */
	    String DATABASE_FULLPATH = DATABASE_PATH+DATABASE_NAME;
	}

    /**
     * 暗号化テーブルが存在するか否かチェックし結果を返却します。
     *
     * @param db
     * @param sqlTableName 暗号化テーブルとして調査したい文字列(e.g. "Tables_APP_jp_co_velralio_***")
     * @return true:テーブルが存在する false:テーブルが存在しない
     */
    public static boolean isExistTable(SQLiteDatabase db, final String sqlTableName) {
        // Counts entries of type table or view with this exact name; the name is bound as a
        // parameter, not spliced into the SQL.
        String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type in ('table', 'view') AND name = ?;";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[] { sqlTableName });
            // COUNT(*) yields one row, so moveToFirst normally succeeds; the false branch only
            // covers an empty cursor.
            boolean is_exist = c.moveToFirst();
            boolean ret;
            if (is_exist) {
                if (c.getInt(0) > 0) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
            else {
                ret = false;
            }
            return ret;
        } catch (SQLException e) {
            // Any failure reports "not there", so callers then go down their plain CREATE TABLE
            // path.
            Log.w(TAG, "isExistTable e:"+e.getClass().getSimpleName());
            return false;
        } catch(Exception e) {
            Log.w(TAG, "isExistTable e2:"+e.getClass().getSimpleName());
            return false;
        } finally {
            // Closes the cursor on every path, including the early returns.
            if (c != null) c.close();
        }
    }

	/**
	 *
	 * @param db
	 * @param pkg
	 */
	public static boolean createAppTable(final SQLiteDatabase db, final List<String> additional_columns_org, final String pkg) {
        // Extra columns are typed TEXT and sorted into a fixed order; the caller's list is copied
        // first so its order is not changed.
        final String targetTable = Tables.APP.getName(pkg);
        final List<String> additional_columns = new ArrayList<String>(additional_columns_org);
        Collections.sort(additional_columns);

        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE "+targetTable+
        		" (PKG_NAME TEXT NOT NULL"+
        		",LOCATION TEXT"+
        		",APP_ID TEXT"+
        		",APP_LATEST_USER_CACHE_NUM INTEGER DEFAULT 0"+
        		",APP_USING_SYSTEM_ADDRESSBOOK TEXT NOT NULL DEFAULT 'false'"
        );
        for (String additional_column : additional_columns) {
            builder.append(","+additional_column+" TEXT");
        }
        builder.append(");");
        // テーブル作成
        db.beginTransaction();
        // Checked after the transaction begins, so the rename, rebuild and copy below commit or
        // roll back together.
        final boolean recreateFlg = isExistTable(db, targetTable);
        Log.i(TAG, "createAppTable recreateFlg:"+recreateFlg+" sql:"+builder.toString());
        try {
            if (recreateFlg) {
                // The rename keeps the old rows while the new schema takes the original name.
                db.execSQL("ALTER TABLE " + targetTable + " RENAME TO temp_" + targetTable);
                List<String> columns = getColumns(db, "temp_" + targetTable);
                db.execSQL(builder.toString());
                List<String> newColumns = getColumns(db, targetTable);
                // Only columns found in both schemas are copied. For example, old {PKG_NAME,A,B}
                // and new {PKG_NAME,B,C} copy PKG_NAME and B. A is lost, and C gets its default.
                columns.retainAll(newColumns);
                final String cols = join(columns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", targetTable, cols,cols, targetTable));
                db.execSQL("DROP TABLE temp_" + targetTable);
            } else {
                db.execSQL(builder.toString());
            }
            // Indexes move with a renamed table and disappear with DROP TABLE, so this name is
            // free again on rebuild; the index keeps one row per PKG_NAME.
            db.execSQL("create unique index INDEX_PKG_"+targetTable+" on "+targetTable+"(PKG_NAME);");
            // Without this mark, endTransaction rolls back every step above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Receives the original unsorted list, which it sorts in its own copy. The APP table is
        // already committed even if this call fails.
        return createUsersTable(db, additional_columns_org, pkg);
    }

	/**
	 * テーブル作成/更新
	 * @param db
	 * @param additional_columns_org
	 * @param pkg
	 * @return true:テーブル作成成功
	 */
	public static boolean createUsersTable(final SQLiteDatabase db, final List<String> additional_columns_org, final String pkg) {
        // Same rebuild steps as createAppTable, with a users schema holding credentials and a
        // userInfo BLOB.
        final String targetTable = Tables.USERS.getName(pkg);
        final List<String> additional_columns = new ArrayList<String>(additional_columns_org);
        Collections.sort(additional_columns);

        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE "+targetTable+
        		" (PKG_NAME TEXT NOT NULL"+
        		",LOCATION TEXT"+
        		",UPDATED_BYSYSTEM INTEGER DEFAULT 0"+//更新者が外部連携(advop)か否か？かつCCSで認証後に保存された（つまり直近で認証成功したユーザ）か否か？
        		",USERS_ID TEXT"+//ADVOP管理者判定用
        		",entryId INTEGER DEFAULT 0"+
        		",userId TEXT"+
        		",password TEXT"+
        		",userInfo BLOB"+
        		",priorUser TEXT"+
        		",addressBookEntry TEXT"
        );
        for (String additional_column : additional_columns) {
            builder.append(","+additional_column+" TEXT");
        }
        builder.append(");");
        // テーブル作成
        db.beginTransaction();
        final boolean recreateFlg = isExistTable(db, targetTable);
        Log.i(TAG, "createUsersTable recreateFlg:"+recreateFlg+" sql:"+builder.toString());
        try {
            if (recreateFlg) {
                db.execSQL("ALTER TABLE " + targetTable + " RENAME TO temp_" + targetTable);
                List<String> columns = getColumns(db, "temp_" + targetTable);
                db.execSQL(builder.toString());
                List<String> newColumns = getColumns(db, targetTable);
                columns.retainAll(newColumns);
                final String cols = join(columns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", targetTable, cols,cols, targetTable));
                db.execSQL("DROP TABLE temp_" + targetTable);
            } else {
                db.execSQL(builder.toString());
            }
            // Requires each entryId to appear once; rows copied with duplicate entryIds make this
            // throw, and the transaction rolls back.
            db.execSQL("create unique index INDEX_ENTRYID_"+targetTable+" on "+targetTable+"(entryId);");
            db.setTransactionSuccessful();
            // Returns true only when every step succeeded; SQL errors propagate rather than yield
            // false.
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * テーブル作成
     *
     * @param db
     * @return true:テーブルが既にある、又はテーブル作成が行われた
     */
    public static boolean createSysLoginTable(final SQLiteDatabase db,final String pkg) {
        // 既存テーブルがある場合は作成しない
        if(isExistTable(db, Tables.SYS_LOGINCACHE.getName(pkg))){
            // An existing table is kept as is, so this schema is never changed or rebuilt.
            return true;
        }

        // Fixed columns only; callers cannot add extra columns here.
        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + Tables.SYS_LOGINCACHE.getName(pkg) +
        		" (PKG_NAME TEXT NOT NULL"+
        		",LOCATION TEXT"+
        		",UPDATED_BYSYSTEM INTEGER DEFAULT 0"+//更新者が外部連携(advop)か否か？
        		",userId TEXT NOT NULL"+
        		",password TEXT"+
        		",entryId INTEGER DEFAULT 0"+
        		",ccsUserInfo TEXT"+
        		",ccsAuthServiceState TEXT"+
        		",catsCerState TEXT"
        );
        builder.append(");");

        // テーブル作成
        try {
        	Log.i(TAG, "createSysLoginTable sql:"+builder.toString());
            db.execSQL(builder.toString());
            db.execSQL("create unique index INDEX_ENTRYID_"+Tables.SYS_LOGINCACHE.getName(pkg)+" on "+Tables.SYS_LOGINCACHE.getName(pkg)+"(entryId);");
            return true;
        } catch(Exception e) {
            Log.w(TAG, "createSysLoginTable "+e.getClass().getSimpleName());
            return false;
        }
    }

	/**
	 * 管理対象DB一覧テーブル作成/更新
	 * @param db
	 * @return true:テーブル作成
	 */
	public static boolean createCustomSummaryTable(final SQLiteDatabase db, final List<String> custom_columns_org, final List<String>unique_columns_org, final String tableName,final String pkg) {
        // One shared summary table for all packages; custom_columns_org is only handed on to
        // createCustomTable.
        final String targetTable = Tables.CUSTOM_SUMMARY.getName(pkg);

        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE "+targetTable+
        		" (PKG_NAME TEXT NOT NULL"+
        		",LOCATION TEXT"+
            	",_id INTEGER PRIMARY KEY AUTOINCREMENT"+
        		",RECORD_LIMIT_NUM INTEGER DEFAULT 0"+
        		",RECORD_LIMIT_COL TEXT"+
        		",RECORD_LIMIT_ORDER TEXT"+
        		",packageName TEXT NOT NULL"+
        		",tableName TEXT NOT NULL"
        );

        builder.append(");");
        // テーブル作成
        db.beginTransaction();
        final boolean recreateFlg = isExistTable(db, targetTable);
        Log.i(TAG, "createCustomSummaryTable recreateFlg:"+recreateFlg+" sql:"+builder.toString());
        try {
            if (recreateFlg) {
                db.execSQL("ALTER TABLE " + targetTable + " RENAME TO temp_" + targetTable);
                List<String> columns = getColumns(db, "temp_" + targetTable);
                db.execSQL(builder.toString());
                List<String> newColumns = getColumns(db, targetTable);
                columns.retainAll(newColumns);
                final String cols = join(columns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", targetTable, cols,cols, targetTable));
                db.execSQL("DROP TABLE temp_" + targetTable);
            } else {
                db.execSQL(builder.toString());
            }
            // A fixed index name works because there is only one summary table; each (packageName,
            // tableName) pair may appear once.
            db.execSQL("create unique index INDEX_PACKAGE_TABLE_SUMMARY on "+targetTable+"(packageName,tableName);");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The summary table is committed before the custom table is built.
        return createCustomTable(db, custom_columns_org, unique_columns_org, tableName,pkg);
    }

    public static boolean createCustomTable(final SQLiteDatabase db, final List<String> custom_columns_org, final List<String>unique_columns_org, final String tableName,final String pkg) {
        // Unlike the other tables, custom columns get no type added, so each entry is a full
        // column definition such as "name TEXT NOT NULL".
        final String targetTable = Tables.CUSTOM.getCustomName(pkg,tableName);
        final List<String> custom_columns = new ArrayList<String>(custom_columns_org);
        Collections.sort(custom_columns);

        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE "+targetTable+
                " (LOCATION"+
                " TEXT,_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",PKG_NAME TEXT NOT NULL"
            );
        for (String custom_column : custom_columns) {
            builder.append(","+custom_column);
        }
        builder.append(");");
        // テーブル作成
        db.beginTransaction();
        final boolean recreateFlg = isExistTable(db, targetTable);
        Log.i(TAG, "createCustomTable recreateFlg:"+recreateFlg+" sql:"+builder.toString());
        try {
            if (recreateFlg) {
                db.execSQL("ALTER TABLE " + targetTable + " RENAME TO temp_" + targetTable);
                List<String> columns = getColumns(db, "temp_" + targetTable);
                db.execSQL(builder.toString());
                List<String> newColumns = getColumns(db, targetTable);
                columns.retainAll(newColumns);
                final String cols = join(columns, ",");
                db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", targetTable, cols,cols, targetTable));
                db.execSQL("DROP TABLE temp_" + targetTable);
            } else {
                db.execSQL(builder.toString());
            }
            // Null means no unique indexes are made.
            if(unique_columns_org != null){
                for (String s : unique_columns_org) {
                    // Each entry names one index's columns, separated by commas.
                    final List<String> unique = Arrays.asList(s.split(","));
                    final StringBuilder columns = new StringBuilder();
                    for (String column : unique) {
                        if(columns.length()>0){
                            columns.append(",");
                        }
                        columns.append(column);
                    }
                    // Example: entry "a,b" on table T gives index INDEX_a_b_T on (a,b).
                    String columnsStr = columns.toString();
                    //一意の制約
                    db.execSQL("create unique index INDEX_"+columnsStr.replace(",", "_")+
                        "_"+targetTable+" on "+targetTable+
                        "("+columnsStr+");");
                }

            }

            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * テーブル削除
	 * @param db
	 * @param tableName
	 */
	public static void removeTable(final SQLiteDatabase db, final String tableName) {
        // A missing table is a no-op; the drop runs outside any transaction this class opens.
        if (isExistTable(db, tableName)) {
            Log.i(TAG, "removeTable tableName:"+tableName);
            String s = "DROP TABLE "+tableName+";";
            db.execSQL(""+s);
        }
    }

	/**
	 * Reads column names from a LIMIT 1 query, which gives the names even when the table has no
	 * rows.
	 */
	static List<String> getColumns(SQLiteDatabase db, String tableName) {
	    List<String> ar = new ArrayList<String>();
	    Cursor c = null;
	    try {
	        c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1", null);
	        if (c != null) {
	            // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
	            // callers call retainAll on the result.
	            ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
	        }
	    } catch (Exception e) {
	        // On any error the list comes back empty rather than throwing.
	        Log.w(TAG, "getColumns "+e.getClass().getSimpleName());
	    } finally {
	        if (c != null)
	            c.close();
	    }
	    return ar;
	}

	/**
	 * Example: ["a","b"] with "," gives "a,b"; an empty list gives "".
	 */
	private static String join(List<String> list, String delim) {
	    StringBuilder buf = new StringBuilder();
	    int num = list.size();
	    for (int i = 0; i < num; i++) {
	        if (i != 0)
	            buf.append(delim);
	        buf.append(list.get(i));
	    }
	    return buf.toString();
	}
}
