/*
 * Exposes the encrypted cache database to other processes as a ContentProvider. Every query,
 * insert, update and delete is passed to the CacheManager singleton together with the name of the
 * calling process. Each call first resolves that name from the binder caller's pid via the
 * running-process list and rejects an empty result; query also rejects a null projection. onCreate
 * loads the SQLCipher native libraries and only then obtains the CacheManager. Before the load, it
 * deletes the ICU data file whenever the marker file recording a completed load is absent.
 */
package jp.co.velralio.advop.auth.cache;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 各種キャッシュ用DB（SQLCipher）をアクセスする窓口
 *
 */
public class CacheProvider extends ContentProvider{

    private static final String TAG = "Auth:CA_PVD";
    /**
     * Empty marker file in the app's files directory, written only after loadLibs returns; its
     * absence makes onCreate delete the ICU file first.
     */
    private static final String LOAD_LIBS_COMPLETE_FILE_NAME = "LoadLibsComplete.txt";
    /**
     * Resolved against getFilesDir() and joined without an extra slash because it starts with one.
     */
    private static final String ICUDT46L_DAT_FILE_PATH = "/icu/icudt46l.dat";

    private Context mContext = null;
    // DB管理Class
    private CacheManager mCacheManager;

    @Override
    public boolean onCreate() {
        // Set before the file helpers below run, since they resolve their paths through this
        // context.
        mContext = getContext().getApplicationContext();

     // icudt46l.dat File exception対策：MFP再起動跨いだ初めての起動でDB関連処理が行われるコレ以前に削除
        if (!hasLoadLibsCompleteFile()) {
            // Has to happen before loadLibs below; once the marker exists, later starts leave the
            // file in place.
            deleteIcuFile();
        }

        SQLiteDatabase.loadLibs(mContext);// SQLCipher起動時に必須

        // icudt46l.dat File exception対策：初期化処理が呼ばれた事を示す（空）ファイルを作成する
        saveLoadLibsCompleteFile();

        // Obtained only after loadLibs, so any database work it starts has the native libraries
        // available.
        mCacheManager = CacheManager.getInstance(mContext);

        Log.i(TAG, "onCreate.  HARDWARE:"+Build.HARDWARE+" BOARD:"+Build.BOARD+" CPU_ABI:"+Build.CPU_ABI+" CPU_ABI2:"+Build.CPU_ABI2
                +" DEVICE:"+Build.DEVICE+" ID:"+Build.ID+" MANUFACTURER:"+Build.MANUFACTURER+" MODEL:"+Build.MODEL
                +" PRODUCT:"+Build.PRODUCT+" SERIAL:"+Build.SERIAL
                );

        // Always reports success; a failure to write the marker is only logged.
        return true;
    }

    // SQLCipher.loadLibs()で初期化処理が行われた事を示す（空）ファイルを作成する
    private void saveLoadLibsCompleteFile() {
        try {
            // openFileOutput creates the file, or empties an existing one, in getFilesDir(), and
            // closing it at once leaves an empty file. Errors are only logged, so a missing marker
            // simply repeats the ICU deletion on the next start.
            FileOutputStream outputStream = mContext.openFileOutput(LOAD_LIBS_COMPLETE_FILE_NAME, Context.MODE_PRIVATE);
            outputStream.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveLoadLibsCompleteFile FileNotFoundException");
        } catch (IOException e) {
            Log.e(TAG, "saveLoadLibsCompleteFile IOException");
        }
    }

    // SQLCipher.loadLibs()の完了を示すファイルが存在するかを判断し、存在しない場合はfalseを返す。
    private boolean hasLoadLibsCompleteFile() {
        // Builds the same location openFileOutput writes to, so this check sees the marker saved
        // by saveLoadLibsCompleteFile.
        String path = mContext.getFilesDir().getPath() + "/"+ LOAD_LIBS_COMPLETE_FILE_NAME;
        File completeFile = new File(path);
        return completeFile.exists();
    }

    // icudt46l.dat File exception対策用：MFP再起動を跨いで最初のSQLCipher.loadLibs()前に削除する。
    private void deleteIcuFile() {
        File file = new File(mContext.getFilesDir().getPath() + ICUDT46L_DAT_FILE_PATH);
        // A missing file is left alone, and the delete result is only logged, so a failed delete
        // does not stop start-up.
        if (file.exists()) {
            boolean result = file.delete();
            Log.i(TAG, "icudt46l.dat delete result:" + result);
        }
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("未実装");
    }

    /**
     * 各種キャッシュ用テーブルから指定条件情報を取得する
     *  @param uri 対象テーブルのURI
     *  @param projection 取得したいカラム名リスト
     *  @param selection 条件句
     *  @param selectionArgs プレースホルダ置換リスト（省略可）
     *  @param sortOrder ソート句
     *  @return 条件句に合致するレコードのCursorを返却します<br>
     *  条件句の指定方法
     *  selection="name = ?" selectionArgs={"myName"}又は、selection="name = 'myName'"
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
            // Binder.getCallingPid gives the pid of the process making this call, which is mapped
            // to its running process name and passed to CacheManager as pkg.
            String pkg = getCallingPackage(Binder.getCallingPid());
            assertPackage(pkg);
            // Only query validates its arguments; insert, update and delete pass theirs on
            // unchecked.
            assertQueryParams(uri, projection, selection, selectionArgs, sortOrder);


            Log.i(TAG, "query. uri:"+uri+", proj:"+Arrays.toString(projection)+", selection:"+selection+" START");

            long stime = System.currentTimeMillis();
            Cursor c = mCacheManager.query(uri,projection, selection, selectionArgs, sortOrder, pkg);
            // -1 in the log marks a null cursor; the cursor itself is returned as received, null
            // included.
            int resultCount = c!=null?c.getCount():-1;
            long etime = System.currentTimeMillis();

            Log.i(TAG, "query. uri:"+uri+", proj:"+Arrays.toString(projection)+" END. resultNum = " + resultCount+" time:"+(etime-stime));

            return c;
    }

    /**
     * 各種キャッシュ用テーブルに情報を登録する
     * @param uri
     * @param values
     * @return 登録結果のUri
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String pkg = getCallingPackage(Binder.getCallingPid());
        assertPackage(pkg);

        Log.i(TAG, "insert. uri:"+uri+" pkg:"+pkg+" START");
        long stime = System.currentTimeMillis();
        // The timing covers only the CacheManager call, and its Uri is returned as given.
        Uri result = mCacheManager.insert(uri,values, pkg);
        long etime = System.currentTimeMillis();
        Log.i(TAG, "insert. uri:"+uri+" pkg:"+pkg+" END. time:"+(etime-stime));

        return result;
    }

    /**
     * 各種キャッシュ用テーブルのデータを更新する
     * @param uri 対象テーブルURI
     * @param values 入力値
     * @param selection 条件句
     * @param selectionArgs プレースホルダ置換LIST
     * @return 更新件数
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
        String pkg = getCallingPackage(Binder.getCallingPid());
        assertPackage(pkg);

        Log.i(TAG, "update. uri:"+uri+" pkg:"+pkg+", selection:"+selection+" START");
        long stime = System.currentTimeMillis();
        // The count returned is whatever CacheManager reports for this pkg.
        int result = mCacheManager.update(uri, values, selection, selectionArgs, pkg);
        long etime = System.currentTimeMillis();
        Log.i(TAG, "update. uri:"+uri+" pkg:"+pkg+" END. resultNum = " + result+" time:"+(etime-stime));
        return result;
    }

    /**
     * 各種キャッシュ用テーブルから情報を削除する
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return 削除件数
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String pkg = getCallingPackage(Binder.getCallingPid());
        assertPackage(pkg);

        Log.i(TAG, "delete. uri:"+uri+" pkg:"+pkg+", selection:"+selection+" START");
        long stime = System.currentTimeMillis();
        // Deletion is scoped by passing pkg along with the selection; the row count comes back
        // unchanged.
        int result = mCacheManager.delete(uri, selection, selectionArgs, pkg);
        long etime = System.currentTimeMillis();
        Log.i(TAG, "delete. uri:"+uri+" pkg:"+pkg+" END. resultNum = " + result+" time:"+(etime-stime));
        return result;
    }

    /** 指定URIに変更通知を発行する */
    private void notifyChange(Uri uri, boolean syncToNetwork) {
        final Context context = getContext();
        // Notifies observers of uri with no observer excluded, passing syncToNetwork through.
        context.getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    //未実装　
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every file request fails with UnsupportedOperationException naming the uri.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * プロセスIDからパッケージ名を解決する
     * @param pid
     * @return
     */
    private String getPackageNameFromPid(int pid) {
        // Scans the running processes for a matching pid and returns that entry's process name, or
        // null if none matches.
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo info : infoList) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * プロセスIDからパッケージ名を取得する
     * @param pid プロセスID
     * @return パッケージ名
     */
    private String getCallingPackage(int pid) {
        String pkg = getPackageNameFromPid(pid);
        return pkg;
    }

    /**
     * 不正なパッケージ名の場合、プログラム側の問題なのでIllegalAccessErrorとする。
     * @param pkg
     */
    private void assertPackage(String pkg) {
        // Throws IllegalAccessError when pkg is null or empty, e.g. when no running process
        // matched the caller's pid.
        if (!(mContext.getPackageName().equals(pkg)) && (TextUtils.isEmpty(pkg))) {
            throw new IllegalAccessError("error.invalid_package");
        }
    }

    /**
     * <ul><li>クエリ系処理系共通事前条件を検証します</li></ul>
     * @param uri
     * @param projection nullは不正
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @throws UnsupportedOperationException
     */
    private void assertQueryParams(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Only a null projection is rejected; uri, selection, arguments and sort order are not
        // inspected.
        if (projection == null) throw new UnsupportedOperationException("error.invalid_projection");
    }

}
