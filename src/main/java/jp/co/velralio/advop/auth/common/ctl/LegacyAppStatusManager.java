/*
 * Keeps one process-wide record of which legacy applications are available, built from
 * BOOT_SHORTCUT broadcasts. The first getInstance call stores the application context and
 * registers LegacyAppStatusReceiver. Each broadcast goes through receiveBootShortcut, which adds
 * the flagged apps to the available set, writes newly seen ones to the AvailableLegacyApp
 * preferences and, if the set grew, calls every registered listener. Each getInstance call also
 * reloads the persisted set into mPrefLegacyApps, which receiveBootShortcut uses to skip rewriting
 * flags already stored. The public getters hand out copies of the sets.
 */
package jp.co.velralio.advop.auth.common.ctl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;

/**
 * This class provides a function of managing start-up status of legacy applications.
 */
public class LegacyAppStatusManager {
    private static final String TAG = "Auth:LeApSMan";

    /**
     * This is the only broadcast action the receiver's filter accepts; its extras are read by
     * receiveBootShortcut.
     */
    private static final String BOOT_SHORTCUT =
            "jp.co.velralio.advop.legacyappmanager.action.BOOT_SHORTCUT";

    /**
     * Each key string serves three roles: the boolean extra name in a BOOT_SHORTCUT intent, the
     * preference key under which the app is remembered, and the LegacyApp id.
     */
    private static final String COPY_KEY = "1";
    private static final String DOCBOX_KEY = "2";
    private static final String PRINTER_KEY = "3";
    private static final String FAX_KEY = "4";
    private static final String SCANNER_KEY = "5";
    private static final String FAX_CONN_KEY = "10";

    /**
     * Created eagerly when the class loads, so the constructor's app list exists before any
     * context is set; mContext stays null until getInstance runs.
     */
    private static LegacyAppStatusManager sInstance = new LegacyAppStatusManager();
    private Context mContext = null;
    private AbstractDynamicBroadcastReceiver mReceiver = null;
    private List<LegacyAppStatusChangeListener> mListeners = new ArrayList<>();

    private boolean mIsLegacyAppEnabled = true;
    /**
     * Fixed list of every LegacyApp, filled once by the constructor. LinkedHashSet keeps insertion
     * order, so copies iterate COPY first and FAX_CONN last.
     */
    private Set<LegacyApp> mAllLegacyApps = new LinkedHashSet<>();
    /**
     * Apps reported by broadcasts since the process started. This class only adds to it, so its
     * size can only grow.
     */
    private Set<LegacyApp> mAvailableLegacyApps = new LinkedHashSet<>();
    private static final String PREFERENCE_EXIST_LEGACY_APP = "AvailableLegacyApp";
    /**
     * Snapshot of the apps whose flag is true in the AvailableLegacyApp preferences, replaced on
     * every getInstance call.
     */
    private Set<LegacyApp> mPrefLegacyApps = new LinkedHashSet<>();

    /**
     * Legacy applications.<br>
     */
    public enum LegacyApp {
        /** LegacyApp COPY */
        COPY(COPY_KEY, R.string.legacy_copy),
        /** LegacyApp DOCUMENT_BOX */
        DOCUMENT_BOX(DOCBOX_KEY, R.string.auth_func_ls),
        /** LegacyApp PRINTER */
        PRINTER(PRINTER_KEY, R.string.legacy_print),
        FAX(FAX_KEY, R.string.legacy_fax),
        SCANNER(SCANNER_KEY, R.string.legacy_scanner),
        FAX_CONN(FAX_CONN_KEY, R.string.legfaxcoo);

        private String mLegacyAppId = null;
        private int mNameResouceId = 0;

        /**
         * Ties each app to its key string and to the string resource of its display name.
         */
        LegacyApp(String legacyAppId, int nameResourceId) {
            mLegacyAppId = legacyAppId;
            mNameResouceId = nameResourceId;
        }

        /**
         * Get legacy application ID.
         *
         * @return legacy application ID
         */
        public String getLegacyAppId() {
            return mLegacyAppId;
        }

        /**
         * Get resource ID of legacy application.
         *
         * @return resource ID
         */
        public int getNameResourceId() {
            return mNameResouceId;
        }
    }

    /**
     * Constructor.
     */
    private LegacyAppStatusManager() {
        initAllLegacyApps();
    }

    /**
     * Register legacy apps.
     */
    private void initAllLegacyApps() {
        mAllLegacyApps.add(LegacyApp.COPY);
        mAllLegacyApps.add(LegacyApp.DOCUMENT_BOX);
        mAllLegacyApps.add(LegacyApp.PRINTER);
        mAllLegacyApps.add(LegacyApp.FAX);
        mAllLegacyApps.add(LegacyApp.SCANNER);
        mAllLegacyApps.add(LegacyApp.FAX_CONN);
    }

    /**
     * Gets the instance.
     *
     * @param context
     *            the context
     * @return the legacy application status manager
     */
    public static LegacyAppStatusManager getInstance(Context context) {
        // Only the first call stores a context and registers the receiver; contexts passed later
        // are ignored. The application context is kept so the singleton does not hold on to an
        // Activity.
        if (sInstance.mContext == null) {
            sInstance.mContext = context.getApplicationContext();
            sInstance.registerReceiver();
        }
        // Runs on every call, so flags committed by receiveBootShortcut since the last call become
        // part of the snapshot.
        sInstance.mPrefLegacyApps = sInstance.getExistLegacyApps();
        Log.i(TAG, "LegacyAppStatusManager mPrefLegacyApps:"
                + sInstance.mPrefLegacyApps);
        return sInstance;
    }

    /**
     * Register a receiver.
     */
    private void registerReceiver() {
        // The guard keeps the receiver from being registered twice.
        if (mReceiver == null) {
            Log.d(TAG, "registerReceiver");
            mReceiver = new LegacyAppStatusReceiver();
            mContext.registerReceiver(mReceiver, mReceiver.createFilter());
        }
    }

    /**
     * Register a notified object.
     *
     * @param listener
     *            notified object
     */
    public void registerListener(LegacyAppStatusChangeListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // change.
        if (listener != null && !mListeners.contains(listener)) {
            Log.d(TAG, "registerListener[" + listener.getClass().getSimpleName() + "]");
            mListeners.add(listener);
        }
    }

    /**
     * Unregister a notified object.
     *
     * @param listener
     *            notified object
     */
    public void unregisterListener(LegacyAppStatusChangeListener listener) {
        if (listener != null && mListeners.contains(listener)) {
            Log.d(TAG, "unregisterListener[" + listener.getClass().getSimpleName() + "]");
            mListeners.remove(listener);
        }
    }

    /**
     * Start-up legacy application list reception processing.
     *
     * @param intent
     *            intent
     */
    private void receiveBootShortcut(Intent intent) {
        // Missing extras read as false, so an intent only adds the apps it marks true; apps it
        // omits stay available if they were added earlier.
        boolean cpy = intent.getBooleanExtra(COPY_KEY, false);
        boolean doc = intent.getBooleanExtra(DOCBOX_KEY, false);
        boolean prn = intent.getBooleanExtra(PRINTER_KEY, false);
        boolean fax = intent.getBooleanExtra(FAX_KEY, false);
        boolean scn = intent.getBooleanExtra(SCANNER_KEY, false);
        boolean faxConn = intent.getBooleanExtra(FAX_CONN_KEY, false);

        // compare size before /after
        int beforeSize = mAvailableLegacyApps.size();
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_EXIST_LEGACY_APP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (cpy) {
            mAvailableLegacyApps.add(LegacyApp.COPY);
            // The preference is written only when the snapshot from the last getInstance lacks the
            // app; if the snapshot already holds the flag, the put is skipped. The flag is never
            // set back to false here.
            if (!mPrefLegacyApps.contains(LegacyApp.COPY)) {
                editor.putBoolean(COPY_KEY, true);
            }
        }
        if (doc) {
            mAvailableLegacyApps.add(LegacyApp.DOCUMENT_BOX);
            if (!mPrefLegacyApps.contains(LegacyApp.DOCUMENT_BOX)) {
                editor.putBoolean(DOCBOX_KEY, true);
            }
        }
        if (prn) {
            mAvailableLegacyApps.add(LegacyApp.PRINTER);
            if (!mPrefLegacyApps.contains(LegacyApp.PRINTER)) {
                editor.putBoolean(PRINTER_KEY, true);
            }
        }
        if (fax) {
            mAvailableLegacyApps.add(LegacyApp.FAX);
            if (!mPrefLegacyApps.contains(LegacyApp.FAX)) {
                editor.putBoolean(FAX_KEY, true);
            }
        }
        if (scn) {
            mAvailableLegacyApps.add(LegacyApp.SCANNER);
            if (!mPrefLegacyApps.contains(LegacyApp.SCANNER)) {
                editor.putBoolean(SCANNER_KEY, true);
            }
        }

        if (faxConn) {
            mAvailableLegacyApps.add(LegacyApp.FAX_CONN);
            if (!mPrefLegacyApps.contains(LegacyApp.FAX_CONN)) {
                editor.putBoolean(FAX_CONN_KEY, true);
            }
        }

        // commit writes synchronously, and it runs even when nothing was put.
        editor.commit();

        Log.i(TAG, "onRcv[BOOT_SHORTCUT] cpy[" + cpy + "] doc[" + doc + "] prn[" + prn
                + "] fax[" + fax + "] scn[" + scn + "] faxConn[" + faxConn
                + "] availableLegacyApp[" + mAvailableLegacyApps + "]");

        int afterSize = mAvailableLegacyApps.size();

        // The size comparison detects a newly added app. With {COPY} available, an intent marking
        // COPY and FAX moves the size from 1 to 2 and listeners are called. An intent marking only
        // COPY leaves the size at 1, and nobody is called.
        if (beforeSize != afterSize) {
            notifyAvailableLegacyAppsChanged();
        }
    }

    /**
     * Available legacy application status change notification.
     */
    private void notifyAvailableLegacyAppsChanged() {
        // Listeners receive mAvailableLegacyApps itself, not a copy like the one
        // getAvailableLegacyApps returns. They are called in registration order on the thread
        // running onReceive.
        for (LegacyAppStatusChangeListener listener : mListeners) {
            listener.notifyAvailableLegacyAppsChanged(mAvailableLegacyApps);
        }
    }

    /**
     * Getting the list of available legacy applications.
     *
     * @return legacy application list
     */
    public Set<LegacyApp> getAvailableLegacyApps() {
        // Because this is a copy, callers can change the returned set without touching this
        // manager's state.
        Set<LegacyApp> ret = new LinkedHashSet<>(mAvailableLegacyApps); // copy
        Log.i(TAG, "getAvailableLegacyApps:" + ret);
        return ret;
    }

    /**
     * Getting the possibility of using the legacy application.
     *
     * @return TRUE:Can be used.FALSE:Disable.
     */
    public boolean isLegacyAppEnabled() {
        return mIsLegacyAppEnabled;
    }

    /**
     * Whether the legacy application has been booted once before. The process
     * to determine is performed based on the SharedPreferences. Since the
     * SharedPreferences are saved, it is used until it is initialized.
     *
     * @param app
     *            LegacyApp enum
     * @return true, if successful
     */
    private boolean isExistLegacyApp(LegacyApp app) {
        SharedPreferences pref = mContext.getSharedPreferences(
                PREFERENCE_EXIST_LEGACY_APP, Context.MODE_PRIVATE);
        // An app counts as existing only when its key was stored as true; a missing key reads as
        // false.
        boolean ret = pref.getBoolean(app.getLegacyAppId(), false);
        return ret;
    }

    /**
     * List of existing legacy applications.<br>
     *
     * @return Legacy application existence list
     */
    private Set<LegacyApp> getExistLegacyApps() {
        Set<LegacyApp> ret = new LinkedHashSet<>();
        Set<LegacyApp> tempSet = new LinkedHashSet<>();
        tempSet.add(LegacyApp.COPY);
        tempSet.add(LegacyApp.DOCUMENT_BOX);
        tempSet.add(LegacyApp.FAX);
        tempSet.add(LegacyApp.PRINTER);
        tempSet.add(LegacyApp.SCANNER);
        tempSet.add(LegacyApp.FAX_CONN);
        // The result keeps tempSet's order, which places FAX before PRINTER, unlike
        // mAllLegacyApps. With COPY and FAX stored, the result is [COPY, FAX].
        for (LegacyApp legacyApp : tempSet) {
            if (isExistLegacyApp(legacyApp)) {
                ret.add(legacyApp);
            }
        }
        return ret;
    }

    /**
     * List of all legacy applications.<br>
     *
     * @return All legacy application list
     */
    public Set<LegacyApp> getAllLegacyApps() {
        Set<LegacyApp> ret = new LinkedHashSet<>(mAllLegacyApps); // copy
        Log.d(TAG, "getAllLegacyApps:" + ret);
        return ret;
    }

    /**
     * List of unavailable legacy applications.<br>
     *
     * @return Unavailable legacy application list
     */
    public Set<LegacyApp> getUnavailableLegacyApps() {
        Set<LegacyApp> ret = new LinkedHashSet<>(mAllLegacyApps); // copy
        // For example, with COPY and PRINTER available, the result is DOCUMENT_BOX, FAX, SCANNER
        // and FAX_CONN, in mAllLegacyApps order.
        ret.removeAll(mAvailableLegacyApps);
        Log.d(TAG, "getUnavailableLegacyApps:" + ret + " all:" + mAllLegacyApps);
        return ret;
    }

    /**
     * Start-up legacy application reception processing class.
     */
    private class LegacyAppStatusReceiver extends AbstractDynamicBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every received intent is dumped before the action is checked.
            DebugLogger.dumpIntent(TAG, intent);

            // Any other action is ignored, though the filter already limits delivery to
            // BOOT_SHORTCUT.
            if (BOOT_SHORTCUT.equals(action)) {
                receiveBootShortcut(intent);
            }
        }

        @Override
        public IntentFilter createFilter() {
            final IntentFilter ret = new IntentFilter();
            ret.addAction(BOOT_SHORTCUT);
            return ret;
        }

        @Override
        public String getReceivePermission() {
            return null;
        }
    }

}
