/*
 * Keeps an encrypted SQLite cache of address-book user entries, per-package app settings,
 * login-cache rows and caller-defined custom tables, and serves provider-style insert, update,
 * delete and query calls against it, chosen by URI match code. Each call works out the target
 * package (a caller signed like this app may name another through package_name), opens the
 * database through prepareDb, and scopes a SelectionBuilder to that package's tables. prepareDb
 * opens nothing until an APP insert has fixed the storage location, so that insert must come
 * first. Before user reads and updates, rows whose UPDATED_BYSYSTEM is older than the last
 * address-book change time, and entries missing from the cache, are refreshed through the web API
 * on a worker pool. Address-book and connection broadcasts move that change time and the
 * connection flag, and start a background sync that refreshes stale rows in batches.
 */
package jp.co.velralio.advop.auth.cache;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.velralio.advop.auth.cache.common.AuthConverter;
import jp.co.velralio.advop.auth.cache.common.Encryptor;
import jp.co.velralio.advop.auth.cache.common.HddStatus;
import jp.co.velralio.advop.auth.cache.webapi.SmartSdkClient;
import jp.co.velralio.advop.auth.cache.webapi.resource.AddressBookStatus;
import jp.co.velralio.advop.auth.cache.webapi.resource.UserAuthorities;
import jp.co.velralio.advop.cats.CatsClient;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.http.client.HttpResponseException;

/**
 * Process-wide singleton. The provider-style entry points can run on caller threads, while sync
 * and web API work runs on the executors below, so shared state is kept in volatile fields and
 * database opening is synchronized.
 */
public class CacheManager {
    private static final String TAG = "Auth:CA_MAN";

    /**
     * Parses web API JSON responses and the JSON carried by address-book broadcasts.
     */
    final Gson mGson = new Gson();

    /**
     * Bound to the main looper; the constructor uses it to delay receiver and listener
     * registration by two seconds.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    final Context mContext;
    final CatsClient mCatsClient;
    final SmartSdkClient mSmartSdkClient;
    /**
     * Single thread; HDD status notifications are handed to it.
     */
    final ExecutorService mExecutorDB;
    /**
     * Single thread, so background syncs queue behind one another and never scan the users table
     * at the same time.
     */
    final ExecutorService mExecutorSyncCtl;
    final ExecutorService mExecutorWebApi;
    /**
     * Cached pool, so each updateUserAuthorities request gets its own thread even while the sync
     * thread or a caller thread is blocked waiting on an earlier one.
     */
    final ExecutorService mExecutorWebApiMulti;
    /**
     * Maps the two provider authorities to the UriMatchCode values used by every switch in this
     * class.
     */
    final UriMatcher mUriMatcher;

    private static CacheManager mInstance;
    /**
     * Set by prepareDb and cleared by closeDb; other methods read it without locking, so it is
     * only meaningful while mIsReady is true.
     */
    private volatile SQLiteDatabase mDb;
    private volatile CacheDatabaseHelper mDbHelper;

    /**
     * Package of the most recent APP insert; background sync and deleteAllUsersData act only on
     * this package's users table, and do nothing while it is null.
     */
    private volatile String mCustomizeAppPackageName = null;
    private volatile boolean mSdkServiceConnectState = false;
    /**
     * Address-book generation last seen from a broadcast or from updateEntryGeneration; a
     * broadcast with a different value marks the cache stale. Null means none has been seen yet.
     */
    private volatile String mAddressBookEventGenerationInfo = null;
    /**
     * Address-book all-change value last seen; when it changes from a known value to another,
     * every user row of the current package is deleted.
     */
    private volatile String mAddressBookEventAllChangeInfo = null;
    /**
     * Rows whose UPDATED_BYSYSTEM is below this time are treated as stale. It starts at
     * construction, so every row written before the process started is refreshed on first use.
     */
    private long mLastAddressBookUpdateTime;
    /**
     * Null selects the in-memory database; otherwise the HDD database file. Set only by an APP
     * insert, and read by prepareDb when it next opens the database.
     */
    private String mDataBasePath = null;

    /**
     * True once mDb is open; prepareDb sets it and closeDb clears it.
     */
    private volatile boolean mIsReady = false;
    /**
     * Set by the first APP insert; until then prepareDb never opens anything and every other
     * operation fails with error.hdd_not_ready.
     */
    private volatile boolean mStorageFixed = false;

    /**
     * Outcome of updateEntryFromUcs. query and update return normally on
     * UPDATED_OR_ALREADY_NEWEST, give an empty result on FAILED_NOT_EXISTED, and throw
     * error.system_busy on FAILED_EXISTED.
     */
    private enum  eResult {
        UPDATED_OR_ALREADY_NEWEST,
        FAILED_EXISTED, // 更新失敗したけど、既にcacheにはある
        FAILED_NOT_EXISTED, // 更新処理失敗で、cacheにもない
        ;
    }

    /**
     * Keeps the application context so the singleton does not hold on to whatever context first
     * asked for it.
     */
    private CacheManager(Context context) {
        mContext = context.getApplicationContext();
        mCatsClient = new CatsClient(
                1000,
                20000);
        mSmartSdkClient = new SmartSdkClient(null);
        mExecutorDB = Executors.newSingleThreadExecutor();
        mExecutorSyncCtl = Executors.newSingleThreadExecutor();
        mExecutorWebApi = Executors.newSingleThreadExecutor();
        mExecutorWebApiMulti = Executors.newCachedThreadPool();
        mUriMatcher = new CacheUriMatcher();
        // Starting at the current time makes every row already stored count as older than the
        // latest address-book change.
        mLastAddressBookUpdateTime = System.currentTimeMillis();

        // アンインストール済みパッケージのテーブルを削除する
        eraseDeletedPackageInfo();

        // After two seconds on the main thread, registers for address-book change and
        // connection-state broadcasts, adds the HDD listener and requests address-book event
        // delivery. The reply to that request comes back through the ordered broadcast's result
        // receiver, which is why its action is not in this filter.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ADDRESSBOOK_EVENT.action);
                filter.addAction(CONNECT_STATE.action);
                mContext.registerReceiver(mBroadcastReceiver, filter);
                HddStatus.getInstance().addListener(mHddEventListener);
                registAsyncAddressbookEvent();
            }
        }, 2000L);
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later calls ignore their
     * context argument.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CacheManager(context);
        }
        return mInstance;
    }

    /**
     * Opens the HDD database through its own helper, independent of mDb, and drops each table
     * whose first row has a PKG_NAME naming a package that is no longer installed. Tables that are
     * empty or have no PKG_NAME column are kept. If the database cannot be opened or read, the
     * SQLException is logged and nothing is dropped.
     */
    private void eraseDeletedPackageInfo() {
        Log.i(TAG, "eraseDeletedPackageInfo");
        CacheDatabaseHelper dbhelpter = new CacheDatabaseHelper(mContext, CacheDatabaseHelper.HddDb.DATABASE_FULLPATH);
        Cursor cursor = null;
        Set<String> uninstallTableNameSet = new HashSet<>();

        // 今あるアプリ一覧
        PackageManager pm = mContext.getPackageManager();
        // Flag 0 lists installed applications with no extra metadata; only their package names are
        // used, as a set for constant-time lookup.
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);
        Set<String> installedPkgNameSet = new HashSet<>();
        for (ApplicationInfo ai : appList) {
            installedPkgNameSet.add(ai.packageName);
        }

        try {
            // Uses the same generated password as prepareDb, so this helper opens the same
            // encrypted file.
            SQLiteDatabase db = dbhelpter.getWritableDatabase(Encryptor.getInstance().generatePassword(mContext));
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            // 全部のテーブル名を取り出す
            if (cursor.moveToFirst()) {
                // Walks every table in sqlite_master, system and app tables alike; a table without
                // PKG_NAME fails the inner query and is skipped by the inner catch.
                do {
                    String tableName = cursor.getString(0);
                    Cursor tableCursor = null;
                    try {
                        // テーブルのPKG_NAMEカラムから先頭行のパッケージ名を取り出す
                        tableCursor = db.rawQuery("Select PKG_NAME From " + tableName, null);
                        // Only the first row decides; a table is assumed to hold a single
                        // package's rows.
                        if (tableCursor.moveToFirst()) {
                            String pkg = tableCursor.getString(0);
                            if (!installedPkgNameSet.contains(pkg)) {
                                Log.i(TAG, "eraseDeletedPackageInfo pkg not found. deleteTable! pkg:" + pkg + " table:" + tableName);
                                uninstallTableNameSet.add(tableName);
                            }
                        }
                    } catch (SQLException e) {
                        // PKG_NAMEカラムがないテーブルは対象外
                        Log.w(TAG, "eraseDeletedPackageInfo pkg Column not found in table:" + tableName);
                    } finally {
                        if (tableCursor != null) {
                            tableCursor.close();
                        }
                    }
                }while (cursor.moveToNext());
            }

            // 削除
            for (String table : uninstallTableNameSet) {
                // The drops run after the sqlite_master cursor has been fully read, so the schema
                // is not changed while it is being iterated. A failed drop is logged and the
                // remaining tables are still tried.
                String sql = "";
                sql += "DROP TABLE "+table+";";
                try {
                    db.execSQL(sql);
                }catch (SQLException e) {
                    Log.w(TAG, "eraseDeletedPackageInfo deletion failed. table:" + table);
                }
            }

        } catch (SQLException e) {
            Log.i(TAG, "eraseDeletedPackageInfo nothing todo");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbhelpter.close();
        }
    }

    public String getLogicCustomizeApp() {
        return mCustomizeAppPackageName;
    }

    /**
     * Returns the URI of the resource written: the users URI after an APP insert,
     * customTable/<name> after a CUSTOM_SUMMARY insert, and the request URI otherwise. Errors are
     * reported as exceptions whose messages are error keys.
     */
    public Uri insert(Uri uri, ContentValues values, String pkg) {
        // A package_name query parameter replaces the calling package only when isTrustedCaller
        // finds the caller signed with this app's signature; otherwise rows are written under the
        // caller's own package.
        if (!TextUtils.isEmpty(uri.getQueryParameter("package_name")) && isTrustedCaller(pkg)) {
            pkg = uri.getQueryParameter("package_name");
        }

        final int match = mUriMatcher.match(uri);

        switch (match) {
            // APP insert registers a package: it fixes the storage location, creates the package's
            // tables and stores its settings row. Everything comes from query parameters, so
            // non-empty ContentValues are rejected.
            case UriMatchCode.APP :
                if (values != null && values.size() > 0) {
                    throw new InvalidParameterException("error.invalid_contentvalues");
                }

                // A missing data_location means HDD; only the exact value "ram" picks the
                // in-memory database. The choice takes effect only when prepareDb next opens the
                // database, which it does not do while mIsReady is already true.
                String dataLocation = uri.getQueryParameter("data_location");
                if (dataLocation == null) {
                    dataLocation = "hdd";
                }
                if ("ram".equals(dataLocation)) {
                    mDataBasePath = null;
                } else {
                    mDataBasePath = CacheDatabaseHelper.HddDb.DATABASE_FULLPATH;
                }
                // Must be set before prepareDb, which opens nothing while storage is unfixed.
                mStorageFixed = true;
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }

                // 指定されたpkg用のテーブル作成
                if (!CacheDatabaseHelper.createAppTable(mDb, uri.getQueryParameters("additional_column"), pkg)) {
                    // createAppTable returns false here, for example when additional_column
                    // differs from an existing table, and the insert is refused.
                    throw new IllegalStateException("テーブル作成に失敗。additional_columnの変更は未実装ですので、テーブルを一度削除してください");
                }
                // Stored as text; any value other than "true" or "false", including a missing one,
                // becomes "false".
                String using_system_addressbook = uri.getQueryParameter("using_system_addressbook");
                if (!TextUtils.equals(using_system_addressbook, "true") && !TextUtils.equals(using_system_addressbook, "false")) {
                    using_system_addressbook = "false";
                }

                // A missing or non-numeric latest_loginuser_cache_maxnum stores 0; a
                // NumberFormatException is only logged.
                String latest_loginuser_cache_maxnum_str = uri.getQueryParameter("latest_loginuser_cache_maxnum");
                long latest_loginuser_cache_maxnum = 0;
                if (!TextUtils.isEmpty(latest_loginuser_cache_maxnum_str)) {
                    try {
                        latest_loginuser_cache_maxnum= Long.valueOf(latest_loginuser_cache_maxnum_str);
                    } catch (NumberFormatException e) {
                        Log.i(TAG, "insertApp NumberFormatException str:" + latest_loginuser_cache_maxnum_str);
                    }
                }

                ContentValues sysValues = new ContentValues();
                sysValues.put("APP_USING_SYSTEM_ADDRESSBOOK", using_system_addressbook);
                sysValues.put("APP_LATEST_USER_CACHE_NUM", latest_loginuser_cache_maxnum);
                sysValues.put("PKG_NAME", pkg);

                long start = System.currentTimeMillis();
                try {
                    // Update-then-insert: the row with PKG_NAME = pkg is updated, and a row is
                    // inserted only when no row changed, so each package keeps one settings row.
                    SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                    if (builder.update(mDb, sysValues) == 0) {
                        mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.APP.getName(pkg), null, sysValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }

                // 今書き込んだpkgのテーブルを操作対象としてキャッシュ
                mCustomizeAppPackageName = pkg;
                // Records the package whose users table background sync and the all-change wipe
                // act on.
                loggingAll(mDb, CacheDatabaseHelper.Tables.APP.getName(pkg));

                // Starts a background refresh of the newly registered package's user rows.
                syncEntryFromCtl2Panel();

                // 戻り値のUriを作成
                Uri.Builder newUri = CacheContract.BASE_CONTENT_URI.buildUpon().appendPath("users");
                uri = newUri.build();
                break;
            // USERS insert stores one user entry. values must be non-null here, because
            // containsKey is called on it directly.
            case UriMatchCode.USERS :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }

                String userId = "<not contained>";
                if (values.containsKey("userId")) {
                    userId = (String) values.get("userId");
                }
                String entryId = "<not contained>";
                if (values.containsKey("entryId")) {
                    entryId = String.valueOf(values.get("entryId"));
                }
                Log.i(TAG, "insertUSERS userId:" + userId + " entryId:" + entryId);

                // まだこのアプリ用テーブルが作成されていないときはエラーとする
                if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.USERS.getName(pkg))) {
                    // The users table is created by the APP insert; inserting before one has run
                    // is rejected.
                    Log.w(TAG, "app table not created yet.");
                    throw new InvalidParameterException("error.sql_exception");
                }
                // An absent or empty mode means append.
                String mode = uri.getQueryParameter("mode");
                if (TextUtils.isEmpty(mode)) {
                    mode = "append";
                }

                // Every row carries its owner package, which all later selections filter on.
                values.put("PKG_NAME", pkg);

                long start2 = System.currentTimeMillis();
                try {
                    // append updates an existing row matched by entryId, or by userId when entryId
                    // is absent, and inserts only when nothing matched; with neither key the
                    // insert is rejected. replace lets SQLite delete a conflicting row, create
                    // keeps the existing row, and any other mode writes nothing yet still returns
                    // normally.
                    if (mode.equals("append")) {
                        SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                        int num = 0;
                        if (values.containsKey("entryId")) {
                            num = builder.where("entryId = ?", String.valueOf(values.get("entryId"))).update(mDb, values);
                        } else if (values.containsKey("userId")){
                            num = builder.where("userId = ?", (String) values.get("userId")).update(mDb, values);
                        } else {
                            Log.i(TAG, "insertUsers mode_val_append no entryId, no userID");
                            throw new InvalidParameterException("error.sql_exception");
                        }
                        if (num == 0) {
                            mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.USERS.getName(pkg), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } else  if (mode.equals("replace")) {
                        mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.USERS.getName(pkg), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    } else if (mode.equals("create")){
                        mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.USERS.getName(pkg), null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }

                loggingAll(mDb, CacheDatabaseHelper.Tables.USERS.getName(pkg));


                // A new or changed user row may predate the latest address-book change, so a sync
                // is started.
                syncEntryFromCtl2Panel();
                break;
            case UriMatchCode.SYS_LOGINCACHE :
                // The login-cache table is created on demand here, so this path does not need an
                // earlier APP insert for the table itself; either failure is reported as
                // error.hdd_not_ready.
                if (!prepareDb() || !CacheDatabaseHelper.createSysLoginTable(mDb, pkg)) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }

                // Same update-then-insert as the APP settings row, keyed on PKG_NAME alone, so
                // each package keeps one login-cache row.
                try {
                    SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                    values.put("PKG_NAME", pkg);
                    if (builder.update(mDb, values) == 0) {
                        mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.SYS_LOGINCACHE.getName(pkg), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    loggingAll(mDb, CacheDatabaseHelper.Tables.SYS_LOGINCACHE.getName(pkg));
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            // CUSTOM_SUMMARY insert defines or redefines a custom table named by table_name, with
            // its columns, unique columns and row-limit settings, and records them in the summary
            // table.
            case UriMatchCode.CUSTOM_SUMMARY :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }

                // packageName is passed only to createCustomSummaryTable; the summary row itself
                // stores pkg.
                String packageName = pkg;
                if (!TextUtils.isEmpty(uri.getQueryParameter("package_name")) && isTrustedCaller(pkg)) {
                    packageName = uri.getQueryParameter("package_name");
                }

                String tableName = uri.getQueryParameter("table_name");
                if (TextUtils.isEmpty(tableName)) {
                    throw new InvalidParameterException("error.invalid_param");
                }

                // Custom tables are only allowed for a package whose users table exists.
                if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.USERS.getName(pkg))) {
                    Log.w(TAG, "app table not created yet.");
                    throw new InvalidParameterException("error.sql_exception");
                }

                // 既にテーブルがあり、RAM指定の場合は消す
                if (CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName))) {
                    // Asking for "ram" on an existing table drops it, so createCustomSummaryTable
                    // below builds it again from scratch.
                    loggingAll(mDb,CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName));
                    String dataLocation_HddCheck = uri.getQueryParameter("data_location");
                    if ("ram".equals(dataLocation_HddCheck)) {
                        // アプリが既にHDDに確保済みでもRAMに退避させる場合は消す
                        CacheDatabaseHelper.removeTable(mDb,CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName));
                    }
                }

                // When createCustomSummaryTable returns false, the summary row is left as it was
                // and the customTable/<name> URI is still returned.
                if (CacheDatabaseHelper.createCustomSummaryTable(mDb,
                        uri.getQueryParameters("custom_column"),
                        uri.getQueryParameters("unique_column"), tableName, packageName)) {

                    //新規登録 or 変更
                    sysValues = new ContentValues();
                    // The summary table is shared by name per package, so each row is told apart
                    // by packageName and tableName.
                    sysValues.put("PKG_NAME", pkg);
                    sysValues.put("packageName", pkg);
                    sysValues.put("tableName", tableName);
                    // Empty defaults mean no limit: RECORD_LIMIT_NUM "0" is skipped by the
                    // trimming step after each CUSTOM_TABLE insert.
                    String recLimitCol = uri.getQueryParameter("record_limit_column");
                    if (TextUtils.isEmpty(recLimitCol)) {
                        recLimitCol = "";
                    }
                    String recLimitNum = uri.getQueryParameter("record_limit_num");
                    if (TextUtils.isEmpty(recLimitNum)) {
                        recLimitNum = "0";
                    }
                    String recLimitOrder = uri.getQueryParameter("record_limit_order");
                    if (TextUtils.isEmpty(recLimitOrder)) {
                        recLimitOrder = "";
                    }
                    sysValues.put("RECORD_LIMIT_COL", recLimitCol);
                    sysValues.put("RECORD_LIMIT_NUM", recLimitNum);
                    sysValues.put("RECORD_LIMIT_ORDER", recLimitOrder);

                    try {
                        // buildSimpleSelection adds no filter for CUSTOM_SUMMARY, so packageName
                        // and tableName pick out this table's summary row.
                        SelectionBuilder builder = buildSimpleSelection(uri, pkg).where("packageName = ?", pkg).where("tableName = ?", tableName);
                        if (builder.update(mDb, sysValues) == 0) {
                            mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.CUSTOM_SUMMARY.getName(pkg), null, sysValues, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } catch (SQLException e) {
                        Log.w(TAG, e + " :" + e.getMessage());
                        throw new InvalidParameterException("error.sql_exception");
                    }

                    loggingAll(mDb,CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName));
                }
                loggingAll(mDb,CacheDatabaseHelper.Tables.CUSTOM_SUMMARY.getName(pkg));

                // 戻り値のUriを作成
                newUri = CacheContract.BASE_CONTENT_URI.buildUpon()
                        .appendPath("customTable")
                        .appendPath(tableName)
                        ;
                // Callers get customTable/<name> back to insert rows into the new table.
                uri = newUri.build();
                break;
            case UriMatchCode.CUSTOM_TABLE :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }

                // For customTable/<name> the second path segment is the table name; the matcher
                // admits exactly one segment after customTable.
                tableName = uri.getPathSegments().get(1);

                // まだこのアプリ用テーブルが作成されていないときはエラーとする
                if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.USERS.getName(pkg))) {
                    // Custom table rows require both the package's users table and the named
                    // custom table to exist.
                    Log.w(TAG, "app table not created yet.");
                    throw new InvalidParameterException("error.sql_exception");
                }

                if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName))) {
                    Log.w(TAG, "custom table not created yet. name:" + tableName);
                    throw new InvalidParameterException("error.sql_exception");
                }

                // REPLACE lets a row that collides with a unique column take the old row's place.
                values.put("PKG_NAME", pkg);
                try {
                    mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName),
                            null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }

                // レコード数の上限を超えた分を削除する
                newUri = CacheContract.BASE_CONTENT_URI.buildUpon()
                        .appendPath("customTable");
                // Builds the summary URI so the row-limit settings for this table can be looked up
                // through the CUSTOM_SUMMARY selection.
                Uri deleteUri = newUri.build();

                int deleteMatch = mUriMatcher.match(deleteUri);
                Cursor c = null;
                try {
                    SelectionBuilder builder = buildExpandedSelection(deleteUri, deleteMatch, pkg);
                    builder.where("tableName = ?", tableName);
                    // Reads the limit settings stored by the CUSTOM_SUMMARY insert; with no
                    // summary row nothing is trimmed.
                    c = builder.query(mDb, new String[]{
                            "RECORD_LIMIT_NUM",
                            "RECORD_LIMIT_COL",
                            "RECORD_LIMIT_ORDER",
                    }, null);

                    if (c.moveToFirst()) {
                        int limit_num = c.getInt(0);
                        String limit_col = c.getString(1);
                        String limit_order = c.getString(2);

                        // The caller's column and order go into the SQL only as a column of the table and
                        // ASC or DESC, the number as a parameter; no number (0) sets no limit.
                        if (limit_num > 0 && CacheDatabaseHelper.getColumns(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName)).contains(limit_col)
                                && Arrays.asList("", "ASC", "DESC").contains(limit_order.toUpperCase())) {
                            // Keeps the first limit_num rows in the given order and deletes the
                            // rest. With limit 3, column "created" and DESC, the subquery sorts by
                            // created descending, skips 3 rows with OFFSET 3, takes all the
                            // remaining ones with LIMIT -1, and those rows are deleted, leaving
                            // the 3 newest.
                            String sql = "";
                            sql += "DELETE FROM "+CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName)+" WHERE "+"_id"+" IN (";
                            sql += "SELECT "+"_id"+" FROM "+CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName)+" ORDER BY "+limit_col+" "+limit_order+" LIMIT -1 OFFSET ?";
                            sql += ")";
                            mDb.execSQL(sql, new Object[] {limit_num});
                        }
                    }
                } catch (Exception e) {
                    // Trimming errors are only logged; the row inserted above stays and the insert
                    // still succeeds.
                    Log.w(TAG, "exception:" + e.getClass().getSimpleName());
                }finally {
                    if (c != null) {
                        c.close();
                    }
                }

                loggingAll(mDb,CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName));
                break;
            default:
                throw new UnsupportedOperationException("insert uri: " + uri);
        }
        return uri;
    }

    /**
     * Returns the number of rows changed. APP and CUSTOM_SUMMARY rows cannot be updated through
     * this method.
     */
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs, String pkg) {
        if (!TextUtils.isEmpty(uri.getQueryParameter("package_name")) && isTrustedCaller(pkg)) {
            pkg = uri.getQueryParameter("package_name");
        }

        final int match = mUriMatcher.match(uri);
        switch (match) {
            case UriMatchCode.APP :
                throw new UnsupportedOperationException("update uri: " + uri);
            // A user update first makes sure the targeted cached entry is fresh, refreshing it
            // from the web API if needed, and only then applies the caller's values.
            case UriMatchCode.USERS :
                String userId, password;
                long entryId;
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    // まだこのアプリ用テーブルが作成されていないときはエラーとする
                    if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.USERS.getName(pkg))) {
                        Log.w(TAG, "app table not created yet.");
                        throw new InvalidParameterException("error.sql_exception");
                    }

                    // PKG_NAME is forced to the resolved package so an update cannot move a row to
                    // another owner.
                    values.put("PKG_NAME", pkg);
                    StringBuffer bufUserId = new StringBuffer();
                    StringBuffer bufPassword = new StringBuffer();
                    StringBuffer bufEntryId = new StringBuffer();
                    // Pulls userId, password and entryId out of a selection such as "userId = ?
                    // AND password = ?" so the same entry can be checked and refreshed.
                    boolean isPassFound = findUserInfoFromSelection(selection, selectionArgs, bufUserId, bufPassword, bufEntryId);
                    userId = bufUserId.toString();
                    password = bufPassword.toString();
                    entryId = -1;
                    // A non-numeric entryId argument throws NumberFormatException, which this
                    // method does not catch.
                    if (bufEntryId.length() > 0) {
                        entryId = Long.valueOf(bufEntryId.toString());
                    }
                    Log.i(TAG, "update(USERS) userId:" + userId + " entryId:" + entryId);
                    // An entryId above 0 selects by entryId alone; otherwise userId, plus the
                    // password when one was given. With neither, the refresh check covers every
                    // row of the package.
                    SelectionBuilder updateBuilder = buildExpandedSelection(uri, match, pkg);
                    if (entryId > 0) {
                        updateBuilder.where("entryId = ?", String.valueOf(entryId));
                    } else if (!TextUtils.isEmpty(userId)) {
                        updateBuilder.where("userId = ?", String.valueOf(userId));

                        if (!TextUtils.isEmpty(password) || isPassFound) {
                            updateBuilder.where("password = ?", String.valueOf(password));
                        }
                    }
                    // Waits up to 5 seconds for any web API refresh before deciding.
                    eResult result = updateEntryFromUcs(updateBuilder, userId, password, entryId, 5L, uri, pkg);

                    int num = 0;
                    // On success the caller's own selection and arguments, not the narrowed one
                    // above, decide which rows change. An entry found neither in the cache nor
                    // remotely gives 0, and a failed refresh of a cached entry throws
                    // error.system_busy.
                    if (result == eResult.UPDATED_OR_ALREADY_NEWEST) {
                        SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                        num = builder.where(selection, selectionArgs).update(mDb, values);

                        syncEntryFromCtl2Panel();
                    } else if (result == eResult.FAILED_NOT_EXISTED) {
                        num = 0;
                    } else {
                        throw new IllegalStateException("error.system_busy");
                    }
                    return num;
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
            case UriMatchCode.SYS_LOGINCACHE :
                // Login-cache updates go straight to the table with no freshness check; the table
                // is created first if absent.
                if (!prepareDb() || !CacheDatabaseHelper.createSysLoginTable(mDb, pkg)) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }

                SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                return builder.where(selection, selectionArgs).update(mDb, values);
            case UriMatchCode.CUSTOM_SUMMARY :
                throw new UnsupportedOperationException("update uri: " + uri);
            case UriMatchCode.CUSTOM_TABLE :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }

                String tableName = uri.getPathSegments().get(1);

                if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName))) {
                    Log.w(TAG, "custom table not created yet. name:" + tableName);
                    throw new InvalidParameterException("error.sql_exception");
                }

                // A unique-constraint violation is logged and reported as 0 rows changed rather
                // than thrown.
                int num = 0;
                values.put("PKG_NAME", pkg);
                builder = buildSimpleSelection(uri, pkg, tableName);
                try {
                    num = builder.where(selection, selectionArgs).update(mDb, values);
                } catch (SQLiteConstraintException e) {
                    Log.w(TAG, "update.updatebuilder.where " + e.getClass().getSimpleName());
                }
                return num;
            default:
                throw new UnsupportedOperationException("update uri: " + uri);
        }
    }

    /**
     * Returns the number of rows deleted, except for CUSTOM_SUMMARY, which returns 1 when the
     * named table existed and was dropped and 0 otherwise.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs, String pkg) {
        if (!TextUtils.isEmpty(uri.getQueryParameter("package_name")) && isTrustedCaller(pkg)) {
            pkg = uri.getQueryParameter("package_name");
        }

        final int match = mUriMatcher.match(uri);
        final int res;
        switch (match) {
            // Deletes matching rows of the package's APP settings table; the table itself stays.
            case UriMatchCode.APP :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                    res = builder.where(selection, selectionArgs).delete(mDb);
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            case UriMatchCode.USERS :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    // まだこのアプリ用テーブルが作成されていないときはエラーとする
                    if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.USERS.getName(pkg))) {
                        Log.w(TAG, "app table not created yet.");
                        throw new InvalidParameterException("error.sql_exception");
                    }
                    SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                    res = builder.where(selection, selectionArgs).delete(mDb);
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            // Login-cache rows cannot be deleted through this method.
            case UriMatchCode.SYS_LOGINCACHE :
                throw new UnsupportedOperationException("delete uri: " + uri);
            case UriMatchCode.CUSTOM_SUMMARY :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    // Dropping a custom table also removes its summary row, so its row-limit
                    // settings go with it.
                    String tableName = uri.getQueryParameter("table_name");
                    if (TextUtils.isEmpty(tableName)) {
                        throw new InvalidParameterException("error.invalid_param");
                    }
                    if (CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName))) {
                        CacheDatabaseHelper.removeTable(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName));
                        SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                        builder.where("packageName = ?", pkg);
                        builder.where("tableName = ?", tableName);
                        builder.delete(mDb);

                        res = 1;
                    } else {
                        res = 0;
                    }
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            // Rows of a custom table are deleted through the caller's selection, always scoped to
            // PKG_NAME = pkg.
            case UriMatchCode.CUSTOM_TABLE :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    String tableName = uri.getPathSegments().get(1);

                    if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName))) {
                        Log.w(TAG, "custom table not created yet. name:" + tableName);
                        throw new InvalidParameterException("error.sql_exception");
                    }

                    SelectionBuilder builder = buildSimpleSelection(uri, pkg, tableName);
                    res = builder.where(selection, selectionArgs).delete(mDb);
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            default :
                throw new UnsupportedOperationException("delete uri: " + uri);
        }
        return res;
    }

    /**
     * Returns a cursor the caller must close. USERS reads may block while stale or missing entries
     * are refreshed from the web API; METADATA returns a one-row MatrixCursor built here.
     */
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder, String pkg) {
        if (!TextUtils.isEmpty(uri.getQueryParameter("package_name")) && isTrustedCaller(pkg)) {
            pkg = uri.getQueryParameter("package_name");
        }

        final int match = mUriMatcher.match(uri);
        Cursor cursor;
        switch (match) {
            case UriMatchCode.APP :
                throw new UnsupportedOperationException("query uri: " + uri);
            // A user read makes sure the selected cached entries are fresh, or fetches a missing
            // entry, before querying.
            case UriMatchCode.USERS :
                String userId, password;
                long entryId;
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    // まだこのアプリ用テーブルが作成されていないときはエラーとする
                    if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.USERS.getName(pkg))) {
                        Log.w(TAG, "app table not created yet.");
                        throw new InvalidParameterException("error.sql_exception");
                    }
                    StringBuffer bufUserId = new StringBuffer();
                    StringBuffer bufPassword = new StringBuffer();
                    StringBuffer bufEntryId = new StringBuffer();
                    boolean isPassFound = findUserInfoFromSelection(selection, selectionArgs, bufUserId, bufPassword, bufEntryId);
                    userId = bufUserId.toString();
                    password = bufPassword.toString();
                    entryId = -1;
                    if (bufEntryId.length() > 0) {
                        entryId = Long.valueOf(bufEntryId.toString());
                    }
                    Log.i(TAG, "query userId:" + userId + " entryId:" + entryId + " isPasswordFound:" + isPassFound);
                    // Unlike update, the refresh check uses the caller's full selection, so every
                    // row it matches is checked for staleness.
                    SelectionBuilder builder = buildExpandedSelection(uri, match, pkg).where(selection, selectionArgs);
                    // When both userId and a password clause appear, the extracted password is
                    // also bound as its own condition.
                    if (!TextUtils.isEmpty(userId) && isPassFound) {
                        builder.where("password = ?", password);
                    }

                    long timeoutSec;
                    // update_timeout is in seconds and defaults to 3; a negative value waits
                    // without a practical limit and 0 does not wait at all. A non-numeric value
                    // throws NumberFormatException.
                    String timeoutSecStr = uri.getQueryParameter("update_timeout");
                    if (TextUtils.isEmpty(timeoutSecStr)) {
                        timeoutSec = 3L;
                    } else {
                        timeoutSec = Long.valueOf(timeoutSecStr);
                    }
                    eResult result = updateEntryFromUcs(builder, userId, password, entryId, timeoutSec, uri, pkg);
                    if (result == eResult.UPDATED_OR_ALREADY_NEWEST) {
                        // userIdとentryIdも取得し、最後にqueryされたユーザとして保持する
                        ArrayList<String> list = new ArrayList<>();
                        // projection must be non-null here. userId and entryId are appended when
                        // absent, so the returned cursor may carry these extra columns.
                        list.addAll(Arrays.asList(projection));
                        if (!list.contains("userId")) {
                            list.add("userId");
                        }
                        if (!list.contains("entryId")) {
                            list.add("entryId");
                        }
                        String[] newProj = list.toArray(new String[0]);
                        cursor = builder.query(mDb, newProj, sortOrder);

                        // The first matching row is recorded as the last queried user, and the
                        // cursor is rewound to position -1 so the caller's first moveToNext lands
                        // on that row.
                        if (cursor != null && cursor.moveToFirst()) {
                            String userId1 = cursor.getString(cursor.getColumnIndex("userId"));
                            long entryId1 = cursor.getLong(cursor.getColumnIndex("entryId"));
                            CachedLogicCustomizeStatus.getInstance().setLastQueryUser(userId1, entryId1);
                            cursor.moveToPosition(-1);
                        }
                    } else if (result == eResult.FAILED_NOT_EXISTED) {
                        // cacheに存在しないので、該当しない条件でqueryして空のCursorを返す
                        cursor = builder.where("UPDATED_BYSYSTEM = ?", String.valueOf(99999999)).query(mDb, projection, sortOrder);
                    } else { // == eResult.FAILED_EXISTED
                        // A cached entry exists but its refresh failed, so stale data is not
                        // returned.
                        throw new IllegalStateException("error.system_busy");
                    }
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            case UriMatchCode.SYS_LOGINCACHE :
                // Login-cache reads create the table when missing, then query it with no freshness
                // check.
                if (!prepareDb() || !CacheDatabaseHelper.createSysLoginTable(mDb, pkg)) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                SelectionBuilder builder = buildExpandedSelection(uri, match, pkg);
                cursor = builder.where(selection, selectionArgs).query(mDb, projection, sortOrder);
                break;
            case UriMatchCode.CUSTOM_SUMMARY :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    // まだこのアプリ用テーブルが作成されていないときはエラーとする
                    if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.CUSTOM_SUMMARY.getName(pkg))) {
                        Log.w(TAG, "app table not created yet.");
                        throw new InvalidParameterException("error.sql_exception");
                    }

                    // CUSTOM_SUMMARY reads are filtered by the packageName column, so a package
                    // sees only its own tables' settings.
                    builder = buildExpandedSelection(uri, match, pkg).where(selection, selectionArgs);
                    cursor = builder.query(mDb, projection, sortOrder);
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            case UriMatchCode.CUSTOM_TABLE :
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                try {
                    String tableName = uri.getPathSegments().get(1);

                    if (!CacheDatabaseHelper.isExistTable(mDb, CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName))) {
                        Log.w(TAG, "custom table not created yet. name:" + tableName);
                        throw new InvalidParameterException("error.sql_exception");
                    }

                    // Custom table reads are scoped to PKG_NAME = pkg on top of the caller's
                    // selection.
                    builder = buildExpandedSelection(uri, match, pkg, tableName).where(selection, selectionArgs);
                    cursor = builder.query(mDb, projection, sortOrder);
                } catch (SQLException e) {
                    Log.w(TAG, e + " :" + e.getMessage());
                    throw new InvalidParameterException("error.sql_exception");
                }
                break;
            // METADATA returns one row holding, as strings, the values for each requested column;
            // any column other than currentDbSize or maxDbSize is rejected. projection must be
            // non-null, and the database must open even though no table is read.
            case UriMatchCode.METADATA:
                if (!prepareDb()) {
                    throw new IllegalStateException("error.hdd_not_ready");
                }
                MatrixCursor mc = new MatrixCursor(projection);
                List<String> newColumns = new ArrayList<>();
                long res;
                for(int i = 0;i < projection.length;i++){
                    if ("currentDbSize".equals(projection[i])) {
                        long currentDbSize = 0;
                        if (mDb != null) {
                            SQLiteStatement state = null;
                            try {
                                // Size in bytes is the page count times the page size: 300 pages
                                // of 4096 bytes give 1228800.
                                state = mDb.compileStatement("PRAGMA page_count;");
                                currentDbSize = state.simpleQueryForLong() * mDb.getPageSize();
                            } finally {
                                if (state != null) {
                                    state.close();
                                }
                            }
                        }
                        res = currentDbSize;
                        newColumns.add(String.valueOf(res));
                        Log.i(TAG, "queryMetaData CUR_DB_SIZE: " + res + " mDataBasePath:" + mDataBasePath);
                    } else if ("maxDbSize".equals(projection[i])) {
                        // 空きヒープの半分まで許可するが、15MBを上限とする（HDDの場合は15MB固定）
                        long maxDbSize = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
                        // Half of the heap the runtime could still grow into. With a 64 MB maximum
                        // and 24 MB already reserved, 40 MB remain and half is 20 MB, which the
                        // in-memory case caps at 15728640 bytes (15 × 1048576). The HDD database
                        // always reports 15728640.
                        maxDbSize /= 2 ;

                        if (mDataBasePath == null) {
                            if (maxDbSize > 15728640L){ maxDbSize = 15728640L; }
                        } else {
                            maxDbSize = 15728640L;
                        }
                        if(maxDbSize >= 15728640L) {
                            maxDbSize = 15728640L;
                        }
                        res = maxDbSize;
                        newColumns.add(String.valueOf(res));
                        Log.i(TAG, "queryMetaData MAX_DB_SIZE: " + res + " mDataBasePath:" + mDataBasePath);
                    } else {
                        throw new InvalidParameterException("error.invalid_projection");
                    }
                }
                mc.addRow(newColumns);
                return mc;
            default:
                throw new UnsupportedOperationException("query uri: " + uri);
        }
        return cursor;
    }


    /**
     * True only when the selected cached row exists, was refreshed at or after the latest
     * address-book change, and the service connection is up. entryId must be non-null, since it is
     * unboxed, and mDb is read directly, so the database must already be open.
     */
    public boolean isNewestEntry(String userId, String password, Long entryId, Uri uri, String pkg) {
        boolean isNewestEntry = false;
        if (entryId <= 0 && TextUtils.isEmpty(userId)) {
            // 基本的にここに来るケースはありえないはずだが、、安全のため
            Log.w(TAG, "isNewestEntry InvalidInput. entryId:" + entryId + " userId:" + userId + " pkg:" + pkg);
        } else {
            final int match = mUriMatcher.match(uri);
            Cursor c = null;
            try {
                // このレコードの更新時刻を取得する
                SelectionBuilder builder = buildExpandedSelection(uri, match, pkg);
                // An entryId above 0 takes precedence; otherwise the row is selected by userId.
                if (entryId > 0) {
                    builder.where("entryId = ?", String.valueOf(entryId));
                } else {
                    builder.where("userId = ?", userId);
                }
                c = builder.query(mDb, new String[]{"UPDATED_BYSYSTEM"}, null);
                if (c.moveToFirst()) {
                    long updated = c.getLong(0);

                    // このレコードの更新時刻が最新のアドレス帳変更時刻以降で、SDKServiceに接続中ならOK
                    if (updated >= mLastAddressBookUpdateTime && mSdkServiceConnectState) {
                        isNewestEntry = true;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return isNewestEntry;
    }

    /**
     * Fetches authority data for the given entries, or for userId and password, and writes it into
     * the package's users table. It returns the request's outcome, or true at once when timeoutSec
     * is 0. The fetch runs on mExecutorWebApiMulti and can itself call delete on this object.
     */
    public boolean updateUserAuthorities(String userId, String password, Long[] orgEntryIds, Uri uri, String pkg, long timeoutSec) {
        // Drops non-positive entry IDs: {-1} becomes empty, so the lookup falls back to userId and
        // password.
        ArrayList<Long> list = new ArrayList<>();
        for (long entryId : orgEntryIds) {
            if (entryId > 0) {
                list.add(entryId);
            }
        }
        Long[] entryIds = list.toArray(new Long[list.size()]);

        boolean result  = false;

        // With no usable entry ID and no userId there is nothing to look up, so false is returned
        // without a request.
        if (entryIds.length == 0 && TextUtils.isEmpty(userId)) {
            // 基本的にここに来るケースはありえないはずだが、、安全のため
            Log.w(TAG, "updateUserAuthorities InvalidInput. entryId:" + Arrays.toString(entryIds) + " userId:" + userId + " pkg:" + pkg);
            result = false;
        } else {
            Future<Boolean> future = null;
            try {
                // The request runs on the worker pool so the timeout below can bound how long the
                // caller waits.
                future = mExecutorWebApiMulti.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        long requestStart =System.currentTimeMillis();
                        Log.i(TAG, "(SUB) updateUserAuthorities entryId:" + Arrays.toString(entryIds) + " userId:" + userId + " pkg:" + pkg);
                        // Loops only to retry after a 503 or an IOException; every other path
                        // returns from the loop.
                        while (true) {
                            try {
                                String _userId = userId;
                                String _password = password;
                                long _entryId = -1;
                                // When a userId comes with exactly one entry ID, that ID is
                                // written with the row unless the response supplies another.
                                if (!TextUtils.isEmpty(userId) && entryIds.length == 1) {
                                    _entryId = entryIds[0];
                                }

                                // このwebapi呼び出し時刻をUPDATED_BYSYSTEMとして保存する
                                long updatedBySystem = System.currentTimeMillis();

                                // The timestamp is taken before the request, so a change event
                                // arriving while it is in flight sets a later change time and the
                                // row is still seen as stale and fetched again.
                                boolean isSuccess = false;
                                String json = null;

                                // isSuccess here only records that the lookup went by entry IDs;
                                // the failure cleanup below uses it to choose between deleting by
                                // entryId or by userId.
                                if (entryIds.length > 0) {
                                    isSuccess = true;
                                    json = mSmartSdkClient.getUserAuthoritiesFromEntryIds(entryIds);
                                } else {
                                    json = mSmartSdkClient.getUserAuthoritiesFromIDPassword(userId, password);
                                }

                                if (json != null) {
                                    // Both null JSON and JSON that parses to null fall through to
                                    // deleting the cached entries and returning false.
                                    UserAuthorities obj = mGson.fromJson(json, UserAuthorities.class);
                                    if (obj != null) {

                                        Log.i(TAG, "(SUB) updateUserAuthorities nonExistentIds:" + obj.nonExistentIds);

                                        // エラーになったID一覧に含まれるIDをキャッシュから削除
                                        if (obj.nonExistentIds != null) {
                                            // IDs the server reports as nonexistent are removed
                                            // from the cache through delete, using the same URI
                                            // and package.
                                            List<String> entriesList = obj.nonExistentIds;
                                            for (String id : entriesList) {
                                                delete(uri, "entryId = ?", new String[]{String.valueOf(id)}, pkg);
                                            }
                                        }

                                        // For each returned record, the entryId, login name and
                                        // password from the response override the ones in the
                                        // request when present.
                                        if (obj.userNum > 0 && obj.userAuthorityData != null) {
                                            List<UserAuthorities.UserAuthorityData> list = obj.userAuthorityData;
                                            for (UserAuthorities.UserAuthorityData param : list) {
                                                _userId = userId;
                                                _password = password;
                                                // Create insert parameter
                                                ContentValues values = new ContentValues();
                                                // UPDATED_BYSYSTEM stamps the row with the request
                                                // time, which later staleness checks compare against
                                                // mLastAddressBookUpdateTime.
                                                values.put("PKG_NAME", pkg);
                                                values.put("UPDATED_BYSYSTEM", updatedBySystem);

                                                if (!TextUtils.isEmpty(param.entryId)) {
                                                    _entryId = Long.valueOf(param.entryId);
                                                }
                                                if (param.userCodeInfo != null) {
                                                    if (!TextUtils.isEmpty(param.userCodeInfo.loginUserName)) {
                                                        _userId = param.userCodeInfo.loginUserName;
                                                    }
                                                    if (param.userCodeInfo.loginPassword != null) {
                                                        _password = param.userCodeInfo.loginPassword;
                                                    }
                                                }

                                                if (_entryId > 0) {
                                                    values.put("entryId", _entryId);
                                                }
                                                if (!TextUtils.isEmpty(_userId)) {
                                                    values.put("userId", _userId);
                                                }
                                                if (_password != null) {
                                                    values.put("password", _password);
                                                }
                                                StringBuffer buf = new StringBuffer();
                                                // The record is converted into the text form stored
                                                // in addressBookEntry.
                                                AuthConverter.cnvUserAuthorityData2ResExternalAuth(param, buf);
                                                values.put("addressBookEntry", buf.toString());

                                                // DB insert or update
                                                if (prepareDb()) {
                                                    // Records yielding neither entryId nor userId are
                                                    // skipped; all writes here depend on prepareDb
                                                    // succeeding.
                                                    if (values.containsKey("entryId") || values.containsKey("userId")) {
                                                        // Records whose roleType contains "user" are
                                                        // upserted by entryId, or userId when no entryId is
                                                        // known, and any other row with the same userId but
                                                        // a different entryId is then deleted, so a userId
                                                        // maps to one entry. Records without that role are
                                                        // removed from the cache instead.
                                                        if (param.roleType != null && param.roleType.contains("user")) {
                                                            SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                                                            int num = 0;
                                                            if (values.containsKey("entryId")) {
                                                                num = builder.where("entryId = ?", String.valueOf(_entryId)).update(mDb, values);
                                                            } else if (values.containsKey("userId")){
                                                                num = builder.where("userId = ?", _userId).update(mDb, values);
                                                            }
                                                            if (num == 0) {
                                                                mDb.insertWithOnConflict(CacheDatabaseHelper.Tables.USERS.getName(pkg), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                                                            }
                                                            // 同じuserIdで別entryIdの重複エントリを削除する
                                                            builder = buildSimpleSelection(uri, pkg).where("entryId != ?", String.valueOf(_entryId)).where("userId = ?", _userId);
                                                            int deleted = builder.delete(mDb);
                                                            if (deleted > 0) {
                                                                Log.i(TAG, "(SUB) updateUserAuthorities delete DuplicatedEntry entryId:" + _entryId + " userId:" + _userId);
                                                            }
                                                        } else {
                                                            SelectionBuilder builder = buildSimpleSelection(uri, pkg);
                                                            if (values.containsKey("entryId")) {
                                                                builder.where("entryId = ?", String.valueOf(_entryId));
                                                            } else if (values.containsKey("userId")){
                                                                builder.where("userId = ?", _userId);
                                                            }
                                                            int deleted = builder.delete(mDb);
                                                            if (deleted > 0) {
                                                                Log.i(TAG, "(SUB) updateUserAuthorities delete non AuthUserEntry entryId:" + _entryId + " userId:" + _userId + " deleted:"+deleted);
                                                            }
                                                        }
                                                    } else {
                                                        Log.i(TAG, "(SUB) updateUserAuthorities json contains empty userAuthorityData.. ignore.");
                                                    }
                                                }
                                            }
                                        }

                                        Log.i(TAG, "(SUB) updateUserAuthorities entryId:" + Arrays.toString(entryIds) + " userId:" + userId + " success. time:"+(System.currentTimeMillis()-requestStart));
                                        // Returns true once the response parses, even when it held
                                        // no records to store.
                                        return true; // 処理としては成功
                                    }
                                }
                                // エラーになった時はキャッシュの既存エントリを削除
                                if (isSuccess) {
                                    // Nothing usable came back, so the requested entries are
                                    // dropped from the cache before false is returned.
                                    for (long id : entryIds) {
                                        delete(uri, "entryId = ?", new String[]{String.valueOf(id)}, pkg);
                                    }
                                } else {
                                    delete(uri, "userId = ?", new String[]{String.valueOf(userId)}, pkg);
                                }
                            } catch (NumberFormatException e) {
                                // A malformed ID, bad JSON or a non-503 HTTP error ends the
                                // attempt with false and leaves the cache as it is.
                                Log.w(TAG, "updateUserAuthorities :" + e.getClass().getSimpleName());
                            } catch (JsonSyntaxException e) {
                                Log.w(TAG, "updateUserAuthorities :" + e.getClass().getSimpleName());
                            } catch (HttpResponseException e) {
                                // 503 is retried every second with no attempt limit; an interrupt
                                // during the sleep, as from cancel(true), ends the loop with
                                // false.
                                if (e.getStatusCode() == 503) {
                                    // WebAPIが503を返す場合は、リトライする
                                    try {
                                        Thread.sleep(1000L);
                                        continue;
                                    } catch (InterruptedException ex) {
                                        // なにもしない
                                    }
                                } else {
                                    Log.w(TAG, "updateUserAuthorities :" + e + " sc:" + e.getStatusCode() + " msg:" + e.getMessage());
                                }
                            } catch (IOException e) {
                                // リトライする
                                try {
                                    // An IOException is retried the same way, once a second until
                                    // the call succeeds, fails another way or is interrupted.
                                    Thread.sleep(1000L);
                                    continue;
                                } catch (InterruptedException ex) {
                                    // なにもしない
                                }
                            }
                            Log.i(TAG, "(SUB) updateUserAuthorities entryId:" + Arrays.toString(entryIds) + " userId:" + userId + " failed. mSdkServiceConnectState:"+mSdkServiceConnectState+" time:"+(System.currentTimeMillis()-requestStart));
                            return false;
                        }
                    }
                });
                // A positive timeoutSec waits that many seconds, a negative one waits 9999 days,
                // and 0 returns true at once while the request keeps running in the background.
                if (timeoutSec > 0) {
                    result = future.get(timeoutSec, TimeUnit.SECONDS);
                } else if(timeoutSec <0){
                    result = future.get(9999, TimeUnit.DAYS); // 無制限とする
                } else {
                    // 完了を待たない非同期コールとして成功扱いにする
                    result = true;
                }
            } catch (CancellationException e) {
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            } catch (TimeoutException e) {
                // On timeout the task is cancelled with interruption so its retry loop stops;
                // cancellation, interruption and task failures all leave result false.
                Log.d(TAG,"future TIMEOUT");
                future.cancel(true);
            }
        }
        return result;
    }

    public void loggingAll(SQLiteDatabase db, String tableName) {
        if (!prepareDb()) {
        }
    }

    /**
     * Uses a null table name, which only CUSTOM_TABLE reads.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, String pkg) {
        return buildSimpleSelection(uri, pkg, null);
    }

    /**
     * Allows the package_name override only when pkg is non-null and its signing certificates
     * match this app's; checkSignatures returns SIGNATURE_MATCH only in that case.
     */
    private boolean isTrustedCaller(String pkg) {
        return pkg != null && mContext.getPackageManager().checkSignatures(pkg, mContext.getPackageName()) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Matches the URI itself and points the builder at the package's table for it. Every case
     * except CUSTOM_SUMMARY also filters on PKG_NAME, so CUSTOM_SUMMARY callers must add their own
     * packageName and tableName conditions.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri, String pkg, String tableName) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case UriMatchCode.APP:
                return builder.table(CacheDatabaseHelper.Tables.APP.getName(pkg)).where("PKG_NAME"+" = ?", pkg);
            case UriMatchCode.USERS: // PKG指定で返す
                return builder.table(CacheDatabaseHelper.Tables.USERS.getName(pkg)).where("PKG_NAME"+" = ?", pkg);
            case UriMatchCode.SYS_LOGINCACHE:
                return builder.table(CacheDatabaseHelper.Tables.SYS_LOGINCACHE.getName(pkg)).where("PKG_NAME"+" = ?", pkg);
            case UriMatchCode.CUSTOM_SUMMARY:
                return builder.table(CacheDatabaseHelper.Tables.CUSTOM_SUMMARY.getName(pkg));
            case UriMatchCode.CUSTOM_TABLE:
                return builder.table(CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName)).where("PKG_NAME"+" = ?", pkg);
            default:
                throw new UnsupportedOperationException("buildSimpleSelection uri: " + uri);
        }
    }

    private SelectionBuilder buildExpandedSelection(Uri uri, int match, String pkg) {
        return buildExpandedSelection(uri, match, pkg, null);
    }

    /**
     * Takes an already matched code rather than a URI. APP is rejected here, and CUSTOM_SUMMARY is
     * filtered on its packageName column.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match, String pkg, String tableName) {
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case UriMatchCode.APP:
                throw new UnsupportedOperationException("buildExpandedSelection uri: " + uri);
            case UriMatchCode.USERS: // pkg指定で返す
                return builder.table(CacheDatabaseHelper.Tables.USERS.getName(pkg)).where("PKG_NAME"+" = ?", pkg);
            case UriMatchCode.SYS_LOGINCACHE:
                return builder.table(CacheDatabaseHelper.Tables.SYS_LOGINCACHE.getName(pkg)).where("PKG_NAME"+" = ?", pkg);
            case UriMatchCode.CUSTOM_SUMMARY:
                return builder.table(CacheDatabaseHelper.Tables.CUSTOM_SUMMARY.getName(pkg)).where("packageName"+" = ?", pkg);
            case UriMatchCode.CUSTOM_TABLE:
                return builder.table(CacheDatabaseHelper.Tables.CUSTOM.getCustomName(pkg, tableName)).where("PKG_NAME"+" = ?", pkg);
            default:
                throw new UnsupportedOperationException("buildExpandedSelection uri: " + uri);
        }
    }

    /**
     * Synchronized so concurrent callers open the database once. Returns false until an APP insert
     * has fixed the storage location, and afterwards true for as long as the database stays open.
     */
    public synchronized boolean prepareDb() {
        if (!mIsReady && mStorageFixed) {
            Log.i(TAG, "prepareDb start.");
            // Each open regenerates the password and builds a fresh helper for the current
            // mDataBasePath, so a path chosen earlier applies on the first open or after closeDb.
            String pass = Encryptor.getInstance().generatePassword(mContext);
            mDbHelper = new CacheDatabaseHelper(mContext, mDataBasePath);
            int cnt = 0;
            // Up to 5 attempts. A corrupt HDD file makes the first open fail, the file is deleted,
            // and the second open creates an empty database, so the cache silently starts over.
            for (int i = 0; i < 5; i++) {
                try {
                    mDb = mDbHelper.getWritableDatabase(pass);
                    mIsReady = true;
                    Log.i(TAG, "prepareDb Completed");
                    break;
                } catch (SQLException e) {
                    // 開けない場合はDBファイルを削除して再試行する
                    if (mDataBasePath != null) {
                        // The in-memory database, a missing file or a file that cannot be deleted
                        // all end the retries, since deletion cannot help.
                        File dbFile = new File(mDataBasePath);
                        if (dbFile.exists()) {
                            if (dbFile.delete()) {
                                cnt++;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // Any other exception is not a file problem, so retrying is abandoned and the
                    // database stays closed.
                    Log.w(TAG, "prepareDb Failed. e:" + e.getClass().getSimpleName());
                    break; // Exceptionが出る場合、削除ではどうしようもないので即終了
                }
            }
        }
        return mIsReady;
    }

    /**
     * Releases the database; the next prepareDb reopens it with whatever mDataBasePath holds at
     * that time.
     */
    public synchronized void closeDb() {
        if (mIsReady) {
            if (mDb != null) {
                mDb.close();
                mDb = null;
            }
            mDbHelper = null;
            mIsReady = false;
            Log.i(TAG, "closeDb Completed");
        }
    }

    /**
     * Codes returned by CacheUriMatcher: customTable alone is the summary (400), and
     * customTable/<name> addresses one custom table (401).
     */
    interface UriMatchCode {
        int APP = 100;
        int USERS = 200;
        int SYS_LOGINCACHE = 300;
        int CUSTOM_SUMMARY = 400;
        int CUSTOM_TABLE = 401;
        int METADATA = 500;
    }

    /**
     * Removes every row of the current package's users table through the same PKG_NAME-scoped
     * selection as user deletes; does nothing before the first APP insert or while the database
     * cannot open.
     */
    private void deleteAllUsersData() {
        if (mCustomizeAppPackageName != null) {
            Log.i(TAG, "deleteAllUsersData. ALL USERS DATA WILL BE DELETED!!! pkg:" + mCustomizeAppPackageName);
            Uri uri = CacheContract.BASE_CONTENT_URI.buildUpon().appendPath("users").build();
            SelectionBuilder builder = buildSimpleSelection(uri, mCustomizeAppPackageName);
            if (prepareDb()) {
                int num = builder.delete(mDb);
                Log.i(TAG, "deleteAllUsersData. num:" + num);
            }
        }
    }

    /**
     * Sends an ordered broadcast asking for address-book events, with mBroadcastReceiver as the
     * final receiver. Its result extras come back in the RECEIVE_ADDRESSBOOK_EVENT branch, which
     * schedules a new request after a failure.
     */
    private void registAsyncAddressbookEvent() {
        Intent intent = new Intent(RECEIVE_ADDRESSBOOK_EVENT.action);
        intent.putExtra(RECEIVE_ADDRESSBOOK_EVENT.keyProductId, "0");
        intent.putExtra(RECEIVE_ADDRESSBOOK_EVENT.keyRcvSetting, true);
        // The empty Bundle is the initial result extras that the final receiver reads back.
        mContext.sendOrderedBroadcast(
                intent,
                null,
                mBroadcastReceiver,
                null,
                0,
                null,
                new Bundle());
    }

    /**
     * Runs only with a registered package and an open database; the work is queued on the single
     * sync thread, so requests made while one sync runs wait and then rescan from the start.
     */
    public void syncEntryFromCtl2Panel() {
        if (!TextUtils.isEmpty(mCustomizeAppPackageName) && prepareDb()) {
            final Uri uri = CacheContract.BASE_CONTENT_URI.buildUpon().appendPath("users").build();
            final int match = mUriMatcher.match(uri);
            final String pkg = mCustomizeAppPackageName;
            final long start =System.currentTimeMillis();

            mExecutorSyncCtl.submit(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "syncEntryFromCtl2Panel **START**");
                    ArrayList<Long> entryIds = new ArrayList<Long>();
                    ArrayList<String[]> idPass = new ArrayList<String[]>();
                    // Each pass scans the users table for rows older than the latest change,
                    // refreshes one batch, sleeps a second and scans again. Refreshed rows carry a
                    // new UPDATED_BYSYSTEM and drop out of later scans.
                    while(true) {
                        // Stops as soon as the service reports itself disconnected; a later
                        // connect broadcast starts a new sync.
                        if (!mSdkServiceConnectState) {
                            Log.w(TAG, "syncEntryFromCtl2Panel **END** (SDKService not Ready)");
                            break;
                        }
                        // Fetches the generation once when none is known; this can also wipe all
                        // user rows if the all-change value moved.
                        if (mAddressBookEventGenerationInfo == null) {
                            updateEntryGeneration();
                        }
                        boolean result = false;
                        Cursor c = null;
                        entryIds.clear();
                        idPass.clear();

                        try {
                            // このレコードの更新時刻を取得する
                            SelectionBuilder builder = buildExpandedSelection(uri, match, pkg);
                            // Columns are read by position: 0 UPDATED_BYSYSTEM, 1 userId, 2
                            // password, 3 entryId.
                            c = builder.query(mDb, new String[]{"UPDATED_BYSYSTEM", "userId", "password", "entryId"}, null);
                            if (c.moveToFirst()) {
                                while (true) {
                                    long updated = c.getLong(0);
                                    String id = c.getString(1);
                                    String pass = c.getString(2);
                                    long entId = c.getLong(3);

                                    // このレコードの更新時刻が最新のアドレス帳変更時刻より古ければ更新対象に加える
                                    if (updated < mLastAddressBookUpdateTime) {
                                        // Rows with an entryId are batched; a row with only a
                                        // userId is taken only while no entryId has been
                                        // collected, and since one such row ends the scan, at most
                                        // one is sent per pass.
                                        if (entId > 0) {
                                            Log.i(TAG, "syncEntryFromCtl2Panel addEntry:" + entId + " userId" + id + " updated:" + updated +" sysUpdated:" + mLastAddressBookUpdateTime);
                                            entryIds.add(entId);
                                        } else if (entryIds.size() == 0 && !TextUtils.isEmpty(id)) {
                                            Log.i(TAG, "syncEntryFromCtl2Panel addUser:" + id + " entryId:" + entId + " updated:" + updated +" sysUpdated:" + mLastAddressBookUpdateTime);
                                            String tmp = pass;
                                            if (tmp == null) {
                                                tmp = "";
                                            }
                                            idPass.add(new String[]{id, tmp});
                                        }
                                    }

                                    // Batches stop at 10 entry IDs. With 25 stale rows the passes
                                    // send 10, 10 and 5, and the fourth pass finds none and ends
                                    // the sync.
                                    if (entryIds.size() >= 10 || idPass.size() >= 1) {
                                        break;
                                    }

                                    if (!c.moveToNext()) {
                                        break;
                                    }
                                }

                                // 基本的にEntryIdでリクエストする
                                if (entryIds.size() > 0) {
                                    long tmpArr[] = new long[entryIds.size()];
                                    for (int i = 0; i < tmpArr.length; i++) {
                                        tmpArr[i] = entryIds.get(i);
                                    }
                                    Log.i(TAG, "syncEntryFromCtl2Panel >>>request EntryIds:" + Arrays.toString(tmpArr));
                                    // A timeout of -1 waits for each batch, so passes never
                                    // overlap.
                                    result = updateUserAuthorities(null, null, entryIds.toArray(new Long[entryIds.size()]), uri, pkg, -1);
                                } else if(idPass.size() > 0) {
                                    for (String[] pair : idPass) {
                                        Log.i(TAG, "syncEntryFromCtl2Panel >>>request userId:"+pair[0]);
                                        result = updateUserAuthorities(pair[0], pair[1], new Long[0], uri, pkg, -1);
                                    }
                                } else {
                                    Log.w(TAG, "syncEntryFromCtl2Panel **END** Both entryId and userPass are not found.");
                                    break;
                                }

                                // Any failed request ends the whole sync; remaining stale rows
                                // wait for the next trigger or read.
                                if (result) {
                                    Thread.sleep(1000L);
                                    continue;
                                } else {
                                    Log.i(TAG, "syncEntryFromCtl2Panel **END** failed.");
                                    break;
                                }
                            } else {
                                Log.i(TAG, "syncEntryFromCtl2Panel **END**");
                                break;
                            }
                        } catch (InterruptedException e) {
                            // An interrupt during the pause between passes ends the sync.
                            Log.w(TAG, "syncEntryFromCtl2Panel.builder.query " + e.getClass().getSimpleName());
                            break;
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the address-book status from the service and records its generation, wiping all user
     * rows when a known all-change value differs. Unlike a broadcast it does not move
     * mLastAddressBookUpdateTime, and HTTP or I/O failures leave both fields unchanged.
     */
    private void updateEntryGeneration() {
        try {
            String json = mSmartSdkClient.getAddressBookStatus();
            if (json != null) {
                AddressBookStatus obj = mGson.fromJson(json, AddressBookStatus.class);
                if (obj != null) {
                    Log.i(TAG, "updateEntryGeneration gen[" + mAddressBookEventGenerationInfo + " >>> " + obj.generationNum +  "] all[" + mAddressBookEventAllChangeInfo + " >>> " + obj.allChangeNum + "]");
                    mAddressBookEventGenerationInfo = obj.generationNum;
                    // The first value seen only initializes the field; a wipe happens only on a
                    // later change.
                    if (mAddressBookEventAllChangeInfo != null && !mAddressBookEventAllChangeInfo.equals(obj.allChangeNum)) {
                        deleteAllUsersData(); // AllChangeInfoに変更があった場合は、すべてのユーザデータが一回削除される
                    }
                    mAddressBookEventAllChangeInfo = obj.allChangeNum;
                }
            }
        } catch (HttpResponseException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Scans a selection string for "userId = ?", "password = ?" and "entryId = ?" and copies the
     * matching argument into the given buffer, the last match winning. Returns true when a
     * password argument was found. selectionArgs must be non-null whenever one of these clauses is
     * present.
     */
    private boolean findUserInfoFromSelection (String selection, String[] selectionArgs, StringBuffer bufUserId, StringBuffer bufPassword, StringBuffer bufEntryId) {
        boolean isPasswordFound = false;
        if (selection != null) {
            // Spacing around "=" is normalized so "userId=?" and "userId = ?" split into the same
            // tokens.
            selection = selection.replace("=", " = ");
            selection = selection.replace("  ", " ");
            String[] array = selection.split(" ");
            Log.i(TAG, "query user list:" + Arrays.toString(array));
            if (array.length > 0) {
                List<String> selectionList = Arrays.asList(array);
                // 「userId = ?」「password = ?」「entryId = ?」に対応するselectionArgsの値を取り出す
                int selectionIndex = 0;
                // Argument positions follow the "?" tokens. For "userId=? AND password = ?" the
                // tokens are userId = ? AND password = ?; userId takes args[0], the "?" at index 2
                // moves the position to 1, and password takes args[1].
                for (int i = 0; i < selectionList.size() - 2; i++) {
                    if (selectionList.get(i).equals("userId") && selectionList.get(i + 1).equals("=") && selectionList.get(i + 2).equals("?")) {
                        if (selectionArgs.length > selectionIndex) {
                            bufUserId.setLength(0);
                            bufUserId.append(selectionArgs[selectionIndex]);
                        }
                    } else if (selectionList.get(i).equals("password") && selectionList.get(i + 1).equals("=") && selectionList.get(i + 2).equals("?")) {
                        if (selectionArgs.length > selectionIndex) {
                            bufPassword.setLength(0);
                            bufPassword.append(selectionArgs[selectionIndex]);
                            isPasswordFound = true;
                        }
                    } else if (selectionList.get(i).equals("entryId") && selectionList.get(i + 1).equals("=") && selectionList.get(i + 2).equals("?")) {
                        if (selectionArgs.length > selectionIndex) {
                            bufEntryId.setLength(0);
                            bufEntryId.append(selectionArgs[selectionIndex]);
                        }
                    } else if (selectionList.get(i).equals("?")) {
                        // Counts each placeholder only when its token is visited; the loop stops
                        // two tokens before the end, which no later match needs.
                        selectionIndex++;
                    }
                }
            }
        }
        return isPasswordFound;
    }

    /**
     * Ensures the rows selected by builder are not older than the latest address-book change. It
     * refreshes stale rows one at a time, re-querying after each refresh, and fetches the given
     * entry when no row matches at all.
     */
    private eResult updateEntryFromUcs(SelectionBuilder builder, String userId, String password, long entryId, long timeoutSec, Uri uri, String pkg) {
        Cursor c = null;
        // Each row, keyed by entryId:userId, is refreshed at most once per call, so the loop ends
        // even when a refresh leaves its timestamp old, as with timeoutSec 0.
        Set<String> attempted = new HashSet<>();
        try {
            while(true) {
                boolean alreadyNew = false;
                // Columns by position: 0 UPDATED_BYSYSTEM, 1 userId, 2 password, 3 entryId.
                c = builder.query(mDb, new String[]{"UPDATED_BYSYSTEM", "userId", "password", "entryId"}, null);
                if (c.moveToFirst()) {
                    while (true) {
                        long updated = c.getLong(0);
                        //　このレコードの更新時刻が最新のアドレス帳変更時刻より古ければ更新する
                        if (updated < mLastAddressBookUpdateTime) {
                            String id = c.getString(1);
                            String pass = c.getString(2);
                            long entId = c.getLong(3);

                            // Rows with neither an entryId nor a userId cannot be fetched and are
                            // passed over.
                            if ((entId > 0 || !TextUtils.isEmpty(id)) && attempted.add(entId + ":" + id)) {
                                Log.i(TAG, "updateEntryFromUcs AddressBookEntry maybe old. update... userId:" + id + " entryId:" + entId);

                                // A failed refresh of a cached row returns FAILED_EXISTED at once,
                                // leaving later rows unchecked.
                                boolean resultTmp = updateUserAuthorities(id, pass, new Long[]{entId}, uri, pkg, timeoutSec);
                                if (!resultTmp) {
                                    return eResult.FAILED_EXISTED;
                                }
                                alreadyNew = true;
                                break;
                            }
                        }

                        if (!c.moveToNext()) {
                            break;
                        }
                    }
                    // After a refresh the cursor is reopened from the start. With stale rows A and
                    // B, A is refreshed and the query reruns, then B is refreshed, and the third
                    // query finds nothing left to refresh.
                    if (alreadyNew) {
                        // 更新したので再度queryする
                        c.close();
                        c = null;
                        continue;
                    }
                    return eResult.UPDATED_OR_ALREADY_NEWEST;
                }

                // キャッシュにない場合は取得を試みる
                if (entryId > 0 || !TextUtils.isEmpty(userId)) {
                    // No cached row matched, so the entry the caller named is fetched; with
                    // neither an entryId nor a userId, success is returned without a fetch.
                    Log.i(TAG, "updateEntryFromUcs AddressBookEntry notFound. update... userId:" + userId + " entryId:" + entryId);

                    // An entryId of -1 is dropped by updateUserAuthorities, so the fetch then goes
                    // by userId and password.
                    boolean resultTmp = updateUserAuthorities(userId, password, new Long[]{entryId}, uri, pkg, timeoutSec);
                    if (!resultTmp) {
                        return eResult.FAILED_NOT_EXISTED;
                    }
                }

                // Success here does not mean a row now exists; the caller's query may still come
                // back empty.
                return eResult.UPDATED_OR_ALREADY_NEWEST;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private HddStatus.IHddEventListener mHddEventListener = new HddStatus.IHddEventListener() {
        @Override
        public void notifyUpdateHddStatus() {
            mExecutorDB.submit(new Runnable() {
                @Override
                public void run() {
                    if (HddStatus.getInstance().isHddReady() == HddStatus.eIsHddReady.READY) {
                    }
                }
            });
        }
    };

    /**
     * Receives address-book change and connection broadcasts, and the result of the event-delivery
     * request, on the main thread.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive action:" + action);

            // A change event counts only when its generation differs from the stored one or none
            // is stored; a repeat of the same generation is logged and ignored.
            if (action.equals(ADDRESSBOOK_EVENT.action)) {
                String eventJson = intent.getStringExtra(ADDRESSBOOK_EVENT.keyEvent);
                Log.i(TAG, ADDRESSBOOK_EVENT.keyEvent + " event:" + eventJson);
                try {
                    ADDRESSBOOK_EVENT.Event event = mGson.fromJson(eventJson, ADDRESSBOOK_EVENT.Event.class);
                    if (event != null && ADDRESSBOOK_EVENT.Event.valEventAddressBookChange.equals(event.event)
                            && event.data != null) {
                        if (mAddressBookEventGenerationInfo == null || !mAddressBookEventGenerationInfo.equals(event.data.generationInfo)) {
                            Log.i(TAG, ADDRESSBOOK_EVENT.keyEvent + " gen[" + mAddressBookEventGenerationInfo +" >>> " + event.data.generationInfo + "] all[" + mAddressBookEventAllChangeInfo + " >>> " + event.data.allChangeInfo + "]");
                            // Moving the change time to now makes every cached row stale at once,
                            // so the sync below and later reads refresh them.
                            mLastAddressBookUpdateTime = System.currentTimeMillis();
                            mAddressBookEventGenerationInfo = event.data.generationInfo;
                            // When a known all-change value differs, every user row of the current
                            // package is deleted before the sync.
                            if (mAddressBookEventAllChangeInfo != null && !mAddressBookEventAllChangeInfo.equals(event.data.allChangeInfo)) {
                                deleteAllUsersData(); // AllChangeInfoに変更があった場合は、すべてのユーザデータが一回削除される
                            }
                            mAddressBookEventAllChangeInfo = event.data.allChangeInfo;
                            syncEntryFromCtl2Panel();
                        } else {
                            Log.i(TAG, ADDRESSBOOK_EVENT.keyEvent + " not updated...");
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString() + " json:" + eventJson);
                }
            } else if (action.equals(RECEIVE_ADDRESSBOOK_EVENT.action)) {
                // A missing error code counts as busy, so a reply lacking extras is retried. Only
                // success or the invalid code stops the one-second retry.
                Bundle bundle = getResultExtras(true);
                boolean result = bundle.getBoolean(RECEIVE_ADDRESSBOOK_EVENT.keyResult, false);
                int errCode = bundle.getInt(RECEIVE_ADDRESSBOOK_EVENT.keyErrCode, RECEIVE_ADDRESSBOOK_EVENT.valErrCodeBusy);
                Log.i(TAG, "RECEIVE_ADDRESSBOOK_EVENT result:" + result + " errCode:" + errCode);
                if (!result && errCode != RECEIVE_ADDRESSBOOK_EVENT.valErrCodeInvalid) {
                    // 他の理由で登録できていないときは、1秒後に再登録を行う。
                    new Handler().postDelayed(new Runnable() {
                        // The retry repeats the same ordered broadcast, so retries continue every
                        // second until one succeeds or reports invalid.
                        @Override
                        public void run() {
                            registAsyncAddressbookEvent();
                        }
                    }, 1 * 1000L); //1秒後に実行
                }
            } else if (action.equals(CONNECT_STATE.action)) {
                // A missing STATE extra reads as disconnected.
                boolean state = intent.getBooleanExtra(CONNECT_STATE.keyState, false);
                boolean updateSync = false;
                Log.i(TAG, "CONNECT_STATE " + mSdkServiceConnectState + " >>> " + state);
                // Only a change from disconnected to connected starts a sync; repeated connected
                // broadcasts do not.
                if (!mSdkServiceConnectState && state) {
                    // 接続されたらキャッシュを同期する
                    updateSync = true;
                }
                mSdkServiceConnectState = state;
                if (updateSync) {
                    syncEntryFromCtl2Panel();
                }
            }
        }
    };

    /**
     * Action and extra keys for the event-delivery request and its ordered-broadcast reply.
     */
    public interface  RECEIVE_ADDRESSBOOK_EVENT {
        String action = "jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookEvent.RECEIVE_ADDRESSBOOK_EVENT";
        String keyProductId = "PRODUCT_ID";
        String keyRcvSetting = "RECEIVE_SETTING";
        String keyResult = "RESULT";
        String keyErrCode = "ERROR_CODE";

        // ERROR_CODE
        int valErrCodeNone = 0;
        int valErrCodeInvalid = 1;
        int valErrCodeTimeout = 2;
        int valErrCodeBusy = 3;
    }
    /**
     * Action and extra keys of the service connection-state broadcast.
     */
    public interface CONNECT_STATE {
        String action = "jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookConnection.CONNECT_STATE";
        String keyState = "STATE";
        String keyErrCode = "ERROR_CODE";

        // ERROR_CODE
        int valErrCodeNone = 0;
        int valErrCodeInvalid = 1;
        int valErrCodeTimeout = 2;
        int valErrCodeBusy = 3;
    }

    /**
     * Action and payload layout of the address-book event broadcast, parsed from JSON with Gson.
     */
    public interface ADDRESSBOOK_EVENT {
        String action = "jp.co.velralio.isdk.sdkservice.system.AsyncAddressbookEvent.ADDRESSBOOK_EVENT";
        String keyEvent = "ADDRESSBOOK_EVENT";

        class Event {
            /**
             * Static, so Gson neither reads nor writes it; it is the event name compared against
             * the parsed event field.
             */
            public static String valEventAddressBookChange = "addressbook_change";
            public String id; // id of the event
            public String event; // name of the event
            public String date; // the date and time that the event occured
            public AddressBookEvent data;

        }
        /**
         * Generation and all-change values compared against mAddressBookEventGenerationInfo and
         * mAddressBookEventAllChangeInfo.
         */
        class AddressBookEvent {
            public String generationInfo;
            public String allChangeInfo;
        }
    }

    /**
     * Registers the same six paths under two provider authorities with identical codes, so either
     * authority reaches the same tables. URIs that match nothing get NO_MATCH and are rejected by
     * the default branches.
     */
    public static class CacheUriMatcher extends UriMatcher {
        public CacheUriMatcher() {
            super(UriMatcher.NO_MATCH);
            addURI("jp.co.velralio.advop.auth.provider.addressbook", "app", UriMatchCode.APP);
            addURI("jp.co.velralio.advop.auth.provider.addressbook", "users", UriMatchCode.USERS);
            addURI("jp.co.velralio.advop.auth.provider.addressbook", "sysLoginCache", UriMatchCode.SYS_LOGINCACHE);
            addURI("jp.co.velralio.advop.auth.provider.addressbook", "customTable", UriMatchCode.CUSTOM_SUMMARY);
            // "*" matches exactly one segment, so customTable/<name> maps to CUSTOM_TABLE while
            // deeper paths match nothing.
            addURI("jp.co.velralio.advop.auth.provider.addressbook", "customTable"+"/*", UriMatchCode.CUSTOM_TABLE);
            addURI("jp.co.velralio.advop.auth.provider.addressbook", "metadata", UriMatchCode.METADATA);

            addURI("jp.co.velralio.isdk.sdkservice.provider.auth.addressbook", "app", UriMatchCode.APP);
            addURI("jp.co.velralio.isdk.sdkservice.provider.auth.addressbook", "users", UriMatchCode.USERS);
            addURI("jp.co.velralio.isdk.sdkservice.provider.auth.addressbook", "sysLoginCache", UriMatchCode.SYS_LOGINCACHE);
            addURI("jp.co.velralio.isdk.sdkservice.provider.auth.addressbook", "customTable", UriMatchCode.CUSTOM_SUMMARY);
            addURI("jp.co.velralio.isdk.sdkservice.provider.auth.addressbook", "customTable"+"/*", UriMatchCode.CUSTOM_TABLE);
            addURI("jp.co.velralio.isdk.sdkservice.provider.auth.addressbook", "metadata", UriMatchCode.METADATA);
        }
    }
}
