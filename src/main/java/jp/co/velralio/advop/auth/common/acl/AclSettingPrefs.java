/*
 * Stores a per-activity ACL delivery setting in the private SharedPreferences file "Acl_Setting",
 * keyed by activity name, as LIMITED_APP or UNLIMITED_APP. UNSET_APP is returned when no entry
 * exists. Saves and removals are collected on one editor created in the constructor, and
 * mIsNotComitted records that edits are pending; they are stored only when commit is called.
 * initEditor drops the pending edits by replacing the editor. removeAllAclSetting uses a separate
 * editor and commits at once.
 */
package jp.co.velralio.advop.auth.common.acl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * ACL配信設定情報Prefsアクセスクラス.
 */
public class AclSettingPrefs {
    /** ログに出力するタグ. */
    private static final String TAG = "Auth:AclSetPref";
    /** Prefs名. */
    private static final String PREFERENCE_ACL_SETTING = "Acl_Setting";

    /** 制限対象 */
    public static final int LIMITED_APP     = 1;
    /** 制限対象外 */
    public static final int UNLIMITED_APP   = 2;
    /** 制限情報未設定 */
    public static final int UNSET_APP       = 0;

    /** シェアドプリファレンス */
    private  SharedPreferences mSharedPreferences = null;
    /** エディター */
    private  SharedPreferences.Editor mEditor = null;

    /** 保存していない値があるかないかのフラグ */
    private boolean mIsNotComitted = false;

    private Context mContext;
    /**
     * コンストラクタ.
     */
    public AclSettingPrefs(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCE_ACL_SETTING,
                Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * アクティビティ名毎のACL配信設定情報を保存する。
     * @param activityName アクティビティ名
     * @param aclSetting ACL Info
     */
    public void saveAclSetting(String activityName,  boolean aclSetting) {

        // Reads the stored value, so an edit that is still pending is not seen here; the pending
        // flag makes such calls write again.
        int info = loadAclSetting(activityName);
        // Returns early when the stored value already matches and nothing is pending, leaving
        // mIsNotComitted untouched. An UNSET_APP entry is always written.
        if (!mIsNotComitted
                && ((aclSetting && (info ==LIMITED_APP)) || (!aclSetting && (info ==UNLIMITED_APP)))) {
            return;
        }
        Log.i(TAG, "saveAclSetting "
                + activityName + " "
                + info + " "
                + aclSetting);
        // ACL配信設定情報を保存
        if (aclSetting) {
            mEditor.putInt(activityName, LIMITED_APP);
        } else {
            mEditor.putInt(activityName, UNLIMITED_APP);
        }
        // Marks the batch as pending; nothing is stored until commit runs.
        mIsNotComitted = true;
    }
    /**
     * 未保存の変更を保存する
     */
    public boolean commit() {
        Log.i(TAG, "commit mIsNotCommited[" + mIsNotComitted + "]");
        // With no pending edits nothing is written and the method reports true.
        boolean ret = true;

        if (mIsNotComitted) {
            // 実際に値が保存されたかどうかを取得
            ret = mEditor.commit();
            Log.i(TAG, "commited");

            // The flag is cleared even when the commit fails; the same editor object is kept for
            // later edits.
            mIsNotComitted = false;
        }

        return ret;
    }

    /**
     * エディターの初期化をする
     */
    public void initEditor() {
        // A fresh editor leaves earlier uncommitted puts and removes out of any later commit made
        // through this object.
        mEditor = mSharedPreferences.edit();
        mIsNotComitted = false;
    }

    /**
     * アクティビティー毎のACL配信設定情報を読み出す。
     * @param activityName アクティビティー名
     * @return ACL Info
     */
    public int loadAclSetting(String activityName) {

        // A missing key yields UNSET_APP (0).
        int aclInfo = mSharedPreferences.getInt(activityName, UNSET_APP);
        Log.i(TAG, "loadAclSetting "
                + "activityName:" + activityName
                + " aclInfo:" + aclInfo);

        return aclInfo;
    }

    /**
     * アクティビティー毎のACL配信設定情報を削除する。
     * @param activityName アクティビティー名
     */
    public void removeAclSetting(String activityName) {
        Log.i(TAG, "removeAclSetting activityName:" + activityName);
        mEditor.remove(activityName);
        // Like saves, a removal takes effect only after commit.
        mIsNotComitted = true;
    }

    /**
     * SharedPreferencesを全て削除する。
     */
    public void removeAllAclSetting() {
        Log.i(TAG, "removeAllAclSetting");
        // Commits on its own editor, so it does not affect the pending batch or the mIsNotComitted
        // flag.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

}
