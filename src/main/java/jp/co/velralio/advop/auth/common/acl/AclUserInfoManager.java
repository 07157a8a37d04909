/*
 * Keeps a per-entry cache of disabled component names built from a content provider's ACL rows,
 * and wraps the provider's insert, update and delete calls in numeric result codes. A change on
 * the aclInfo URI, or a direct makeDisableAppList call, moves the state from initial or complete
 * to updating, clears the cache and starts a worker thread. That thread queries every row, keeps
 * only limited-list components marked unusable, and posts the result back to the handler thread,
 * which installs it. A request that arrives during an update sets a flag so one more rebuild runs
 * afterwards; otherwise the authentication server is told the ACL changed. getDisableAppList reads
 * the cache, and falls back to direct queries, then to the default user's list, then to the whole
 * limited list. The first query that does not throw marks user ACL data as ready and notifies
 * registered listeners once.
 */
package jp.co.velralio.advop.auth.common.acl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.velralio.advop.auth.common.AuthenticationServer;

public class AclUserInfoManager {
    /**
     * Stored and returned as given; nothing else in this class reads or changes it.
     */
    private boolean isExistDefaultUser = false;
    /**
     * Cache from entry id to disabled component names. A finished rebuild replaces it as a whole,
     * possibly with null; getDisableAppList and setDisableAppListPerEntryId both handle a null
     * cache.
     */
    private HashMap<Long, ArrayList<String>> mDisableAppListPerEntryId = new HashMap<Long, ArrayList<String>>();
    private Context mContext = null;
    private AplAclManager mAplAclManager = null;
    private ContentResolver mResolver = null;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object; SetDisableAppListTask runs there.
     */
    private Handler mMainThreadHandler = new Handler();
    /**
     * Goes from false to true at most once, inside a block synchronized on this, and is never
     * reset.
     */
    private boolean isEnableGetUserAclData = false;
    /**
     * makeDisableAppList moves STATE_INITIAL or STATE_COMPLETE to STATE_UPDATING.
     * SetDisableAppListTask moves it back to STATE_COMPLETE, or to STATE_INITIAL when no data was
     * obtained.
     */
    private int mDataUpdateState = STATE_INITIAL;
    private boolean isRequestSetting = false; // Whether a new request came in while the disable app list was being made.
    /**
     * Receives notice of ACL changes after a rebuild; while it is null, no notice is sent.
     */
    AuthenticationServer mServer = null;
    AclSettingEnableManager mAclSettingEnableManager = null;

    /**
     * Sentinel entry id: given this value, queryAclTable adds no selection and so returns rows for
     * every entry.
     */
    private long entryIdAllQuery = -99;

    private static final String TAG = "Auth:AclUsrMan";

    public static final int STATE_INITIAL = 0;
    public static final int STATE_UPDATING = 1;
    public static final int STATE_COMPLETE = 2;

    private static final String CONTENT_AUTHORITY = "jp.co.velralio.advop.personalization.acl";
    private static final String CONTENT_SCHEME = "content";
    private static final String PATH_ACL_INFO = "/aclInfo";
    private static final String PATH_APL_INFO = "/aplInfo";

    // query parameter for deleting all apl info
    private static final String ALL = "all";
    private static final String TRUE = "true";

    private static final String ENTRY_ID = "entryId";
    private static final String COMPONENT_NAME = "componentName";
    private static final String ACL_INFO = "aclInfo";
    /**
     * Exception messages from the provider. queryAclTable retries on them, and the write methods
     * map them to result codes 5 and 4.
     */
    private static final String BUSY = "BUSY";
    private static final String HDD_NOT_READY = "HDD_NOT_READY";

    /**
     * Milliseconds slept between query retries.
     */
    private static final int THREAD_SLEEP_TIME = 1000;

    /**
     * constructer
     * @param context : Context
     * @param manager : AplAclManager
     *
     */
    public AclUserInfoManager(Context context, AplAclManager manager) {
        mContext = context;
        mAplAclManager = manager ;

        Uri.Builder aclInfoUriBuilder = new Uri.Builder().scheme(CONTENT_SCHEME).authority(CONTENT_AUTHORITY)
                .path(PATH_ACL_INFO);
        mResolver = mContext.getContentResolver();
        // Watches the aclInfo path and its descendants (notifyForDescendants is true).
        // mContentObserver is a field initializer, so it is already assigned when this constructor
        // body registers it.
        mResolver.registerContentObserver(aclInfoUriBuilder.build(), true, mContentObserver);
    }

    /*
     * Content Observer
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Log.i(TAG, "contentObserver#onChange");
            super.onChange(selfChange);
            // Every provider change triggers a rebuild. The observer's Handler is bound to the
            // constructing thread's looper, so onChange runs on that thread.
            makeDisableAppList();
        }
    };

    /**
     *
     * query acl info data
     * @param entryId : entryid
     * @return HashMap<Long, HashMap<String, Boolean>> : AclInfo data
     */
    public HashMap<Long, HashMap<String, Boolean>> queryAclTable(long entryId) {
        // With no resolver the result is null, which makeDisableAppListPerEntryId passes on as
        // null.
        if (mResolver == null) {
            Log.e(TAG, "queryAclTable mResolver is null");
            return null;
        }

        HashMap<Long, HashMap<String, Boolean>> aclInfoTable = new HashMap<Long, HashMap<String, Boolean>>();
        Cursor cur = null;
        Uri.Builder uriBuilder = new Uri.Builder().scheme(CONTENT_SCHEME).authority(CONTENT_AUTHORITY)
                .path(PATH_ACL_INFO);

        Log.i(TAG, "queryAclTable uri:" + uriBuilder.build());
        String[] projection = {
                ENTRY_ID,
                COMPONENT_NAME,
                ACL_INFO
        };

        String where = null;
        // Quoted equality on entryId. For entryIdAllQuery the selection stays null and every row
        // comes back.
        if (entryId != entryIdAllQuery) {
            where = ENTRY_ID + "='" + entryId + "'";
        }

        // end stays true until a query returns without throwing, and that stops the loop.
        boolean end = true;
        // Up to 101 attempts, with i running from 0 through 100. Each retryable failure sleeps one
        // second, so a provider that stays busy keeps this call blocked for about 101 seconds
        // before it returns null.
        for (int i = 0; i <= 100 && end; i++) {
            Log.i(TAG, "queryAclTable try count:" + i);
            try {
                cur = mResolver.query(uriBuilder.build(), projection, where, null, null);
                end = false;
            } catch (IllegalStateException e) {
                // Provider busy, or HDD not ready outside the main thread: wait a second and retry.
                long treadId = Thread.currentThread().getId();
                Log.i(TAG, "IllegalStateException:" + e.getMessage()
                        + " MainThread:" + mAplAclManager.mThreadId
                        + " QueryThread:" + treadId);
                // BUSY is retried on any thread. HDD_NOT_READY is retried only when the current
                // thread id differs from mAplAclManager.mThreadId; on that thread the method
                // returns null at once, as it does for any other message.
                if ((HDD_NOT_READY.equals(e.getMessage()) && treadId != mAplAclManager.mThreadId )
                        || BUSY.equals(e.getMessage())) {
                    waitForSecond();
                    // The sleep comes before this check, so the last attempt also waits one second
                    // before giving up.
                    if (i == 100) {
                        Log.e(TAG, "queryAclTable retry max");
                        return null;
                    }
                    continue;

                } else {
                    return null;
                }
            } catch (IllegalArgumentException e) {
                // Argument errors and other exceptions are not retried.
                Log.i(TAG, "IllegalArgumentException");
                return null;
            } catch (Exception e) {
                Log.i(TAG, "Exception");
                return null;
            }
        }

        // Reached only after a query that did not throw, even one that gave a null cursor.
        // Listeners run while this monitor is held, the same lock that isEnableGetUserAclData()
        // takes.
        synchronized (this) {
            if (!isEnableGetUserAclData) {
                isEnableGetUserAclData = true;
                notifyEnableGetUserAclData();
            }
        }
        try {
            // A null cursor gives an empty map rather than null, so callers see no rows instead of
            // a failure.
            if (cur == null) {
                Log.e(TAG, "queryAclTable Cursor is null");
                return aclInfoTable;
            } else if (cur.moveToFirst()) {
                Log.i(TAG, "queryAclTable moveToFirst cur.count[" + cur.getCount() + "]");

                int entryIdIndex = cur.getColumnIndex(ENTRY_ID);
                int componentNameIndex = cur.getColumnIndex(COMPONENT_NAME);
                int aclInfoIndex = cur.getColumnIndex(ACL_INFO);
                do {
                    long getEntryId = cur.getLong(entryIdIndex);
                    String getComponentName = cur.getString(componentNameIndex);
                    boolean getAclInfo;
                    // Any nonzero aclInfo means usable; 0 means not usable.
                    if (cur.getInt(aclInfoIndex) == 0) {
                        getAclInfo = false;
                    } else {
                        getAclInfo = true;
                    }
                    HashMap<String, Boolean> applications;
                    // Rows are grouped by entry id. For example, rows (5,"a",0) and (5,"b",1) give
                    // {5={a=false, b=true}}. A component repeated for one entry keeps the value of
                    // its last row.
                    if (aclInfoTable.get(getEntryId) == null) {
                        applications = new HashMap<String, Boolean>();
                    } else {
                        applications = aclInfoTable.get(getEntryId);
                    }
                    applications.put(getComponentName, getAclInfo);
                    aclInfoTable.put(getEntryId, applications);

                } while (cur.moveToNext());
            }

            cur.close();
            return aclInfoTable;
        } catch (IllegalStateException e) {
            // A failure while reading rows yields null instead of the partial map.
            Log.w(TAG, "queryAclTable IllegalStateException");
        }

        return null;
    }

    private void waitForSecond() {
        Log.i(TAG, "waitForSecond");
        try {
            // An interrupt ends the sleep early and is only logged; the retry loop carries on.
            Thread.sleep(THREAD_SLEEP_TIME);
        } catch (InterruptedException e) {
            Log.e(TAG, "waitForSecond InterruptedException");
        }
    }

    /**
     *
     * make disableAppList per entryId data
     * @param aclInfoTable : aclInfoTable data
     * @return HashMap<Long, ArrayList<String>> : disableAppListPerEntryId data
     */
    public HashMap<Long, ArrayList<String>> makeDisableAppListPerEntryId(HashMap<Long, HashMap<String, Boolean>> aclInfoTable) {
        Log.i(TAG, "makeDisableAppListPerEntryId entryId:");
        // Null input, as from a failed queryAclTable, passes through as null, so callers can tell
        // a failure from an empty table.
        if (aclInfoTable == null) {
            Log.e(TAG, "makeDisableAppListPerEntryId mAclInfoTable is null!!");
            return null;
        }
        HashMap<Long, ArrayList<String>> disableAppListPerEntryId = new HashMap<Long, ArrayList<String>>();
        // Only keys of the manager's limited list can be disabled; other components are ignored
        // whatever their value.
        HashMap<String, AplAclManager.AclSetting> aclLimitedist = mAplAclManager.getAclLimitedList();
        // get a disable app
        for (Map.Entry<Long, HashMap<String, Boolean>> aclInfoTableEntry : aclInfoTable.entrySet()) {
            HashMap<String, Boolean> aclInfoTableEntryValue = aclInfoTableEntry.getValue();
            // Every entry in the input gets a list, which is empty when none of its components
            // qualify. For example, {5={a=false, b=true, c=false}} with limited list {a, b} gives
            // {5=[a]}.
            ArrayList<String> disableList = new ArrayList<String>();
            for (Map.Entry<String, Boolean> aclInfoPerApp : aclInfoTableEntryValue.entrySet()) {
                String componentName = aclInfoPerApp.getKey();
                // Check whether a key of map including in a limited list of ACL
                if (aclLimitedist.containsKey(componentName)) {
                    // Check whether a value of ACL is false.
                    if (aclInfoPerApp.getValue().equals(false)) {
                        Log.i(TAG, "makeDisableAppListPerEntryId add!! " + componentName + " entryId:" + String.valueOf(aclInfoTableEntry.getKey()));
                        disableList.add(componentName);
                    }
                }
            }
            disableAppListPerEntryId.put(aclInfoTableEntry.getKey(), disableList);
        }
        return disableAppListPerEntryId;
    }
    /**
     *
     * get disableAppList data
     * @param entryId : entryid
     * @return ArrayList<String> : disableAppList data
     */
    public ArrayList<String> getDisableAppList(long entryId) {
        // The cache is bypassed when it is missing, lacks this entry, or a rebuild is running
        // (makeDisableAppList clears it then). The query then runs on the calling thread and can
        // block through queryAclTable's retries.
        if (mDisableAppListPerEntryId == null || mDisableAppListPerEntryId.get(entryId) == null || getDataUpdateState() == STATE_UPDATING) {
            HashMap<Long, ArrayList<String>> list = makeDisableAppListPerEntryId(queryAclTable(entryId));
            // When the query fails, every limited-list component is returned, so all limited apps
            // count as disabled.
            if (list == null) {
                return new ArrayList<String>(mAplAclManager.getAclLimitedList().keySet());
            } else {
                // If the provider has no rows for this entry, list.get gives null and null is
                // stored, which leads to the default-user fallback below.
                setDisableAppListPerEntryId(entryId, list.get(entryId));
            }
        }
        ArrayList<String> disableAppList = null;
        if (mDisableAppListPerEntryId.get(entryId) != null) {
            Log.i(TAG, "getDisableAppList entryId:" + entryId);
            // The cached list itself is returned, not a copy, so changes the caller makes show up
            // in the cache.
            disableAppList = mDisableAppListPerEntryId.get(entryId);
        } else {
            // An entry without data uses the default user's list, which is fetched the same way if
            // it is not cached.
            if (mDisableAppListPerEntryId.get(AplAclManager.ENTRY_ID_DEFAULT_USER) == null) {
                Log.i(TAG, "getDisableAppList defaultUser is null");
                HashMap<Long, ArrayList<String>> defaultList = makeDisableAppListPerEntryId(queryAclTable(AplAclManager.ENTRY_ID_DEFAULT_USER));
                if (defaultList != null) {
                    setDisableAppListPerEntryId(AplAclManager.ENTRY_ID_DEFAULT_USER, defaultList.get(AplAclManager.ENTRY_ID_DEFAULT_USER));
                }
            }
            if (mDisableAppListPerEntryId.get(AplAclManager.ENTRY_ID_DEFAULT_USER) != null) {
                Log.i(TAG, "getDisableAppList defaultUser");
                disableAppList = mDisableAppListPerEntryId.get(AplAclManager.ENTRY_ID_DEFAULT_USER);
            } else {
                Log.i(TAG, "getDisableAppList disableList");
                // Neither the entry nor the default user has data, so every limited component is
                // reported disabled.
                disableAppList = new ArrayList<String>(mAplAclManager.getAclLimitedList().keySet());
            }
        }
        return disableAppList;
    }

    /**
     *
     * ExistDefaultUser returns flag that default user existing or not.
     * @return boolean : true: default user existing
     *                   false: default user non-existent
     */
    public boolean isExistDefaultUser() {
        Log.i(TAG, "getDefaultEntry isAlreadyExistDefaultUser:" + isExistDefaultUser);
        return isExistDefaultUser;
    }

    /**
     *
     * setDefaultEntry is to set existence of a default user
     * @param exist : boolean true : exist
     *                        false : non-exist
     */
    public void setExistDefaultUser(boolean exist) {
        Log.i(TAG, "setDefaultEntry exist:" + exist);
        isExistDefaultUser = exist;
    }

    /**
     *
     * updateAclInfoTable is to update a aclInfo value
     * @param entryId : entryid
     * @param aclList : hash map {componentname=usable status} data
     * @return int : 0 => succeed
     *               1 => IllegalArgumentException
     *               4 => IllegalStateException when HDD_NOT_READY
     *               5 => IllegalStateException when BUSY
     *               6 => IllegalStateException(another) or Exception
     */
    public int updateAclInfoTable(long entryId, HashMap<String, Boolean> aclList) {
        // make values
        Log.i(TAG, "updateAclInfoTable entryId:" + entryId);
        // Each component name becomes a column key with 1 for usable and 0 for not usable; aclList
        // must not be null.
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Boolean> entry : aclList.entrySet()) {
            Log.i(TAG, "componentName:" + entry.getKey() + " usable:" + String.valueOf(entry.getValue()));
            if (entry.getValue()) {
                values.put(entry.getKey(), 1);
            } else {
                values.put(entry.getKey(), 0);
            }
        }

        // The entry id travels as a URI query parameter, not in the selection, which is null.
        Uri.Builder uriBuilder = new Uri.Builder().scheme(CONTENT_SCHEME).authority(CONTENT_AUTHORITY)
                .path(PATH_ACL_INFO).appendQueryParameter(ENTRY_ID, String.valueOf(entryId));
        Log.i(TAG, "uriBuilder " + uriBuilder.build());
        // With no resolver, nothing is written, yet 0 (the success code) is returned; the other
        // write methods behave the same way.
        if (mResolver == null) {
            Log.i(TAG, "updateAclInfoTable is finish !!");
            return 0;
        }
        try {
            mResolver.update(uriBuilder.build(), values, null, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "updateAclInfoTable error!!" + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            Log.e(TAG, "updateAclInfoTable error!!" + e.getMessage());
            // HDD_NOT_READY gives 4, BUSY gives 5, and any other IllegalStateException gives 6.
            // Unlike queryAclTable, nothing is retried here.
            return HDD_NOT_READY.equals(e.getMessage()) ? 4
                    : BUSY.equals(e.getMessage()) ? 5 : 6;
        } catch (Exception e) {
            Log.e(TAG, "updateAclInfoTable error!!" + e.getMessage());
            return 6;
        }
        Log.i(TAG, "updateAclInfoTable is finish !!");
        return 0;
    }

    /**
     *
     * insertAplInfoTable is to insert acllist data
     * @param componentName : component name
     * @param aclInfo : acl value
     * @return int : 0 => succeed
     *               1 => IllegalArgumentException
     *               4 => IllegalStateException when HDD_NOT_READY
     *               5 => IllegalStateException when BUSY
     *               6 => IllegalStateException(another) or Exception
     */
    public int insertAplInfoTable(String componentName, boolean aclInfo) {
        ContentValues values = new ContentValues();
        // All data goes in the URI query parameters componentName and aclInfo (1 or 0); the
        // ContentValues passed to insert stays empty.
        int aclValue = (aclInfo) ? 1 : 0;
        Uri.Builder uriBuilder = new Uri.Builder().scheme(CONTENT_SCHEME).authority(CONTENT_AUTHORITY)
                .path(PATH_APL_INFO).appendQueryParameter(COMPONENT_NAME, componentName)
                .appendQueryParameter(ACL_INFO, String.valueOf(aclValue));
        Log.i(TAG, "insertAplInfo uriBuilder " + uriBuilder.build());
        if (mResolver == null) {
            Log.i(TAG, "insertAplInfo is finish");
            return 0;
        }
        try {
            mResolver.insert(uriBuilder.build(), values);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return HDD_NOT_READY.equals(e.getMessage()) ? 4
                    : BUSY.equals(e.getMessage()) ? 5 : 6;
        } catch (Exception e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 6;
        }

        Log.i(TAG, "insertAplInfo is finish");
        return 0;
    }

    /**
     *
     * insertAplInfoTable is to insert acllist data(for bulk insert)
     * @param values : ContentValues acl infos
     * @return int : 0 => succeed
     *               1 => IllegalArgumentException
     *               4 => IllegalStateException when HDD_NOT_READY
     *               5 => IllegalStateException when BUSY
     *               6 => IllegalStateException(another) or Exception
     */
    public int insertAplInfoTable(ContentValues values) {
        // In this bulk form, the caller's ContentValues are sent unchanged to the plain aplInfo
        // path with no query parameters.
        Uri.Builder uriBuilder = new Uri.Builder().scheme(CONTENT_SCHEME).authority(CONTENT_AUTHORITY)
                .path(PATH_APL_INFO);
        Log.i(TAG, "insertAplInfo uriBuilder " + uriBuilder.build());
        if (mResolver == null) {
            Log.i(TAG, "insertAplInfo is finish");
            return 0;
        }
        try {
            mResolver.insert(uriBuilder.build(), values);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return HDD_NOT_READY.equals(e.getMessage()) ? 4
                    : BUSY.equals(e.getMessage()) ? 5 : 6;
        } catch (Exception e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 6;
        }

        Log.i(TAG, "insertAplInfo is finish");
        return 0;
    }

    /**
     *
     * deleteAplInfo : delete acl info data
     * @param componentNames : uninstalled list componentName
     * @return int : 0 => succeed
     *               1 => IllegalArgumentException
     *               4 => IllegalStateException when HDD_NOT_READY
     *               5 => IllegalStateException when BUSY
     *               6 => IllegalStateException(another) or Exception
     */
    public int deleteAplInfo(List<String> componentNames) {
        // Null or empty input makes no provider call and reports success.
        if (componentNames == null || componentNames.size() == 0) {
            return 0;
        }
        Uri.Builder uriBuilder = new Uri.Builder().scheme(CONTENT_SCHEME).authority(CONTENT_AUTHORITY)
                .path(PATH_APL_INFO);

        StringBuilder where = new StringBuilder();
        String[] whereValue = new String[componentNames.size()];
        // Builds one placeholder per name, joined with or. For ["a","b"] the selection is
        // "componentName= ? or componentName= ?" with arguments {"a","b"}.
        for (int i = 0; i < componentNames.size(); i++) {
            if (i == 0) {
                where.append(COMPONENT_NAME + "= ?");
            } else {
                where.append(" or " + COMPONENT_NAME + "= ?");
            }
            whereValue[i] = String.valueOf(componentNames.get(i));
        }
        String delWhere = new String(where);

        Log.i(TAG, "deleteAplInfo uriBuilder " + uriBuilder.build() + " num[" + componentNames.size() + "]");
        if (mResolver == null) {
            Log.i(TAG, "deleteAplInfo is finish");
            return 0;
        }
        try {
            mResolver.delete(uriBuilder.build(), delWhere, whereValue);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return HDD_NOT_READY.equals(e.getMessage()) ? 4
                    : BUSY.equals(e.getMessage()) ? 5 : 6;
        } catch (Exception e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 6;
        }

        Log.i(TAG, "deleteAplInfo is finish");
        return 0;

    }

    /**
     *
     * deleteAllAplInfo : delete all acl info data
     * @return int : 0 => succeed
     *               1 => IllegalArgumentException
     *               4 => IllegalStateException when HDD_NOT_READY
     *               5 => IllegalStateException when BUSY
     *               6 => IllegalStateException(another) or Exception
     */
    public int deleteAllAplInfo() {
        Uri.Builder uriBuilder = new Uri.Builder().scheme(CONTENT_SCHEME).authority(CONTENT_AUTHORITY)
                .path(PATH_APL_INFO).appendQueryParameter(ALL, TRUE);
        Log.i(TAG, "deleteAllAplInfo uriBuilder " + uriBuilder.build());
        if (mResolver == null) {
            Log.i(TAG, "deleteAllAplInfo is finish");
            return 0;
        }
        try {
            mResolver.delete(uriBuilder.build(), null, null);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 1;
        } catch (IllegalStateException e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return HDD_NOT_READY.equals(e.getMessage()) ? 4
                    : BUSY.equals(e.getMessage()) ? 5 : 6;
        } catch (Exception e) {
            Log.e(TAG, "insertAplInfo error!!" + e.getMessage());
            return 6;
        }
        Log.i(TAG, "deleteAllAplInfo is finish");
        return 0;
    }

    /**
     *
     * to make disableAppList
     */
    public void makeDisableAppList() {
        Log.i(TAG, "makeDisableAppList mDataState:" + mDataUpdateState);
        // mAclSettingEnableManager must be set through setAclSettingEnableMnager before this runs,
        // since it is dereferenced here. When the ACL function is off, nothing is rebuilt and the
        // state is left unchanged.
        if (mAclSettingEnableManager.isAppAclFunctionEnabled()) {
            if (getDataUpdateState() == STATE_INITIAL || getDataUpdateState() == STATE_COMPLETE) {
                // Setting UPDATING and clearing the cache before the thread starts makes
                // getDisableAppList query directly until the new map is installed.
                setDataUpdateState(STATE_UPDATING);
                if (mDisableAppListPerEntryId != null)
                    mDisableAppListPerEntryId.clear();
                new MakeDisableAppListThread().start();
            } else if (getDataUpdateState() == STATE_UPDATING) {
                // Only one pending request is remembered, so several arrivals during one update
                // cause a single extra rebuild.
                isRequestSetting = true;
                Log.i(TAG, "makeDisableAppList isRequestSetting:" + isRequestSetting);
            }
        } else {
            Log.i(TAG, "isAppAclFunctionEnabled:" + mAclSettingEnableManager.isAppAclFunctionEnabled());
        }
    }

    /**
     * Runs on the handler's thread to install a rebuilt map and finish the update cycle that
     * makeDisableAppList started.
     */
    public class SetDisableAppListTask implements Runnable {
        /**
         * Result computed by MakeDisableAppListThread; null when the query failed.
         */
        private HashMap<Long, ArrayList<String>>  mDisableAppList;

        /**
         * setDisableAppListTask is to set mDisableAppList.
         * @param list : map<Long, ArrayList<String>>
         */
        public void setDisableAppListTask(HashMap<Long, ArrayList<String>> list) {
            mDisableAppList = list;
        }

        @Override
        public void run() {
            // When both are null, neither new nor old data exists, so the state returns to INITIAL
            // and a later trigger can start again. If only the new map is null, null is installed
            // and the state still becomes COMPLETE.
            if (mDisableAppList == null && mDisableAppListPerEntryId == null) {
                Log.e(TAG, "SetDisableAppListTask cannot get user acl info");
                setDataUpdateState(STATE_INITIAL);
            } else {
                setDisableAppList(mDisableAppList);
                setDataUpdateState(STATE_COMPLETE);
            }
            // A pending request starts another rebuild right away, and the server is not notified
            // for this round. It is notified only when a round ends with no pending request.
            if (isRequestSetting) {
                isRequestSetting = false;
                makeDisableAppList();
            } else {
                if (mServer != null) {
                    mServer.notifyAclChanged();
                }
            }
        }
    }

    /**
     * Worker that runs the blocking query and filtering off the handler thread, then hands the
     * result back through mMainThreadHandler.
     */
    public class MakeDisableAppListThread extends Thread {
        public MakeDisableAppListThread() {
            super(MakeDisableAppListThread.class.getSimpleName());
        }

        @Override
        public void run() {
            Log.i(TAG, "MakeDisableAppListTask#run");
            // entryIdAllQuery fetches every entry in one query.
            HashMap<Long, HashMap<String, Boolean>> aclInfoTable = queryAclTable(entryIdAllQuery);
            HashMap<Long, ArrayList<String>> disableAppList = makeDisableAppListPerEntryId(aclInfoTable);
            SetDisableAppListTask disApp = new SetDisableAppListTask();
            disApp.setDisableAppListTask(disableAppList);
            // Posting keeps the writes to the cache and the state on the handler's thread instead
            // of this worker.
            mMainThreadHandler.post(disApp);
        }
    }

    /**
     *
     * setDisableAppList is to set mDisableAppList.
     * This method is called in a UI thread.
     * @param disableAppList : map<Long, ArrayList<String>>
     */
    public void setDisableAppList(HashMap<Long, ArrayList<String>> disableAppList) {
        // Replaces the whole cache with the given map, which may be null.
        mDisableAppListPerEntryId = disableAppList;
    }

    /**
     *
     * set disableAppListPerEntryId
     * @param entryId : entryid
     * @param disableList : ArrayList disabled list
     */
    public void setDisableAppListPerEntryId(long entryId, ArrayList<String> disableList) {
        Log.i(TAG, "setDisableAppListPerEntryId entryId:" + entryId + " disableList:" + disableList);
        // Recreates the map when a rebuild has installed null, so single-entry writes still work.
        // A null disableList is stored as it is.
        if (mDisableAppListPerEntryId == null) {
            mDisableAppListPerEntryId = new HashMap<Long, ArrayList<String>>();
        }
        mDisableAppListPerEntryId.put(entryId, disableList);

    }

    /**
     *
     * set mDataState
     * @param state : state
     */
    private void setDataUpdateState(int state) {
        // Private; only makeDisableAppList and SetDisableAppListTask change the state.
        Log.i(TAG, "setDataUpdateState:" + state);
        mDataUpdateState = state;
    }

    /**
     *
     * get mDataState
     * @return int : state
     */
    public int getDataUpdateState() {
        Log.i(TAG, "getDataUpdateState:" + mDataUpdateState);
        return mDataUpdateState;
    }

    /**
     *
     * delete component name on disableList when uninstall
     * @param componentName : component name
     */
    @SuppressWarnings("unchecked")
    public void deleteDisableApplistPerEntryId(String componentName) {
        Log.i(TAG, "deleteDisableApplistPerEntryId componentName:" + componentName);
        if (mDisableAppListPerEntryId == null)
            return;
        // Iterates over a shallow copy of the map. The lists are shared with the cache, so the
        // removals below change the cached lists. ArrayList.remove(Object) drops only the first
        // occurrence in each list.
        HashMap<Long, ArrayList<String>> map = ((HashMap<Long, ArrayList<String>>) mDisableAppListPerEntryId.clone());
        for (Map.Entry<Long, ArrayList<String>> entry : map.entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(componentName)) {
                Log.i(TAG, "deleteDisableApplistPerEntryId entryId:" + String.valueOf(entry.getKey()));
                mDisableAppListPerEntryId.get(entry.getKey()).remove(componentName);
            }
        }
    }

    /**
     *
     * set AuthenticationServer
     * @param server : AuthenticationServer
     */
    public void setAuthenticationServer(AuthenticationServer server) {
        mServer = server;
    }

    /**
     *
     * set AclSettingEnableMnager
     * @param acl : AclSettingEnableManager
     */
    public void setAclSettingEnableMnager(AclSettingEnableManager acl) {
        // Must be called before makeDisableAppList runs, including a run triggered by the content
        // observer.
        mAclSettingEnableManager = acl;
    }

    /**
     * EnableGetUserAclDataListener
     */
    public interface EnableGetUserAclDataListener {
        /**
         * notifyEnableGetUserAclData
         */
        void notifyEnableGetUserAclData();
    }

    /**
     *
     * This method is to get "isEnableGetUserAclData".
     * @return boolean isEnableGetUserAclData.
     */
    public synchronized boolean isEnableGetUserAclData() {
        // Synchronized like the block in queryAclTable that sets the flag.
        return isEnableGetUserAclData;
    }

    /**
     *
     * notify ready to get user acl data
     */
    private void notifyEnableGetUserAclData() {
        // Listeners are called in registration order, on the thread that ran the first successful
        // query, while this object's monitor is held.
        for (EnableGetUserAclDataListener listener : mListeners) {
            listener.notifyEnableGetUserAclData();
        }
    }

    // listener List
    private Set<EnableGetUserAclDataListener> mListeners = new LinkedHashSet<EnableGetUserAclDataListener>();

    /**
     * AddListener
     *
     * @param listener
     */
    public void addListener(EnableGetUserAclDataListener listener) {
        if (listener != null) {
            Log.d(TAG, "registerClient [" + listener.getClass().getSimpleName() + "]");
            // LinkedHashSet ignores a listener that is already present and keeps registration
            // order. A null listener is ignored here and in removeListener.
            mListeners.add(listener);
        }
    }

    /**
     * remove listener
     *
     * @param listener
     */
    public void removeListener(EnableGetUserAclDataListener listener) {
        if (listener != null) {
            Log.d(TAG, "unregisterClient [" + listener.getClass().getSimpleName() + "]");
            mListeners.remove(listener);
        }
    }
}
