/*
 * Tracks which screens and apps are showing by listening to broadcasts, and passes changes on to
 * registered listeners. getInstance stores the application context and registers the inner
 * receiver once. The receiver sends each action to a handler that updates shared flags: state-info
 * on or off, LUI resumed or paused, each package's reported display state, and the configured
 * home-key app. Home-key visibility comes from the enable flag, the configured package and the set
 * of packages reported as displayed; when the setting arrives, a check of the top running activity
 * refreshes that set first.
 */
package jp.co.velralio.advop.auth.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.state.cheetahdisplay.HomeKeyAppDisplayStateListener;

/**
 * One shared instance holds all state; every handler runs from the inner receiver's onReceive, and
 * listeners read the flags through the public getters.
 */
public class CheetahAppDisplayStateManager {

    private static final String TAG = "Auth:CADSMn";

    /**
     * The "disp" extra is compared against "on" and "off" only; a missing extra or any other value
     * leaves the flag unchanged and notifies nobody.
     */
    private static final String ACTION_DISPLAYED_STATE_INFO = "jp.co.rioch.advop.stateinfo.DISPLAYED_STATE_INFO";
    private static final String EXTRA_DISP = "disp";
    private static final String EXTRA_DISP_VALUE_ON = "on";
    private static final String EXTRA_DISP_VALUE_OFF = "off";

    private static final String ACTION_LUI_ONRESUME_CALLED = "jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED";
    private static final String ACTION_LUI_ONPAUSE_CALLED = "jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED";

    private static final String ACTION_NOTIFY_ALLOCATED_APP_STATE = "jp.co.velralio.isdk.sdkservice.system.NOTIFY_ALLOCATED_APP_STATE";
    private static final String EXTRA_DISP_STATE = "DISP_STATE";
    private static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";

    /**
     * The setting broadcast carries an int "enable" where ENABLE (1) turns the home-key app on; a
     * missing extra reads as UNENABLE (0).
     */
    private static final String ACTION_NOTIFY_HOME_KEY_APP_SETTING = "com.android.launcher.action.NOTIFY_HOME_KEY_APP_SETTING";
    private static final String ACTION_REQUEST_HOME_KEY_APP_SETTING = "com.android.launcher.action.REQUEST_HOME_KEY_APP_SETTING";
    private static final String EXTRA_ENABLE = "enable";
    private static final String EXTRA_PACKAGE = "package";
    private static final int ENABLE = 1;
    private static final int UNENABLE = 0;

    /**
     * Created eagerly, so getInstance never returns null; each call overwrites mContext, but the
     * receiver is registered only on the first call.
     */
    private static CheetahAppDisplayStateManager sInstance = new CheetahAppDisplayStateManager();

    private AbstractDynamicBroadcastReceiver mReceiver = null;
    private Context mContext = null;
    private List<CheetahAppDisplayStateListener> mListeners = new ArrayList<>();

    private boolean mIsStateInfoDisplayed = false;

    private boolean mIsLuiDisplayed = false;

    /**
     * mHomeKeyAppDisplayedSet records every package reported as displayed, not only the configured
     * one; mIsHomeKeyAppDisplayed is the value last sent to listeners and is compared before each
     * new notification.
     */
    private String      mHomeKeyAppSettingPkgName = null;
    private int         mIsHomeKeyAppEnable = UNENABLE;
    private boolean     mIsHomeKeyAppDisplayed = false;
    private Set<String> mHomeKeyAppDisplayedSet = new HashSet<String>();

    /**
     * Only the application context is kept, so the stored reference does not point at the caller's
     * component; registration is skipped once mReceiver is set, so repeated calls only refresh the
     * context.
     */
    public static CheetahAppDisplayStateManager getInstance(Context context) {
        sInstance.mContext = context.getApplicationContext();
        sInstance.registerReceiver();
        return sInstance;
    }

    private CheetahAppDisplayStateManager() {

    }

    private void registerReceiver() {
        if (mReceiver == null) {
            Log.d(TAG, "registerReceiver");
            mReceiver = new PanelDispStateReceiver();
            mContext.registerReceiver(mReceiver, mReceiver.createFilter());
        }
    }


    /**
     * Null and duplicate listeners are ignored; listeners are called in the order they were added.
     */
    public void addListener(CheetahAppDisplayStateListener listener) {
        if (listener == null
                || this.mListeners.contains(listener)) {
            return;
        }
        Log.d(TAG, "registerClient" + " [" + listener.getClass().getSimpleName() + "]");
        this.mListeners.add(listener);
        DebugLogger.outputDebugLog(TAG, "size[" + mListeners.size() + "]");
    }

    public void removeListener(CheetahAppDisplayStateListener listener) {
        if (listener == null
                || !this.mListeners.contains(listener)) {
            return;
        }
        Log.d(TAG, "unregisterClient" + " [" + listener.getClass().getSimpleName() + "]");
        this.mListeners.remove(listener);
        DebugLogger.outputDebugLog(TAG, "size[" + mListeners.size() + "]");
    }

    public boolean isStateInfoDisplayed() {
        return mIsStateInfoDisplayed;
    }

    /**
     * Only listeners that also implement StateInfoDisplayStateListener get the callback, and they
     * get it on every valid on/off message, even if the value did not change.
     */
    private void notifyStateInfoDisplayChanged() {
        for (CheetahAppDisplayStateListener listener : mListeners) {
            if (listener != null
                    && (listener instanceof StateInfoDisplayStateListener)) {
                StateInfoDisplayStateListener me = (StateInfoDisplayStateListener)listener;
                me.notifyDisplayChanged(mIsStateInfoDisplayed);
            }
        }
    }

    private void setLuiDisplayed(boolean isDisplay) {
        Log.d(TAG, "setLuiDiplayed[" + isDisplay + "]");
        mIsLuiDisplayed = isDisplay;
    }

    public boolean isLuiDisplayed() {
        return mIsLuiDisplayed;
    }
    /**
     * Example: enabled with configured package "a". A report (true, "a") sets the candidate to
     * true and adds "a" to the set. A report (true, "b") only adds "b" and keeps the current
     * value, so no callback is sent. If the app is disabled or no package is configured, the
     * candidate always equals the current value.
     */
    private void receiveNotifyAllocatedAppState(boolean disp, String pkgName) {
        boolean isHomekeyAppDisplayed = mIsHomeKeyAppDisplayed;
        if ((mIsHomeKeyAppEnable == ENABLE)
                && (mHomeKeyAppSettingPkgName != null)
                && (mHomeKeyAppSettingPkgName.equals(pkgName))) {
            isHomekeyAppDisplayed = disp;
        }


        if (disp) {
            mHomeKeyAppDisplayedSet.add(pkgName);
        }
        else {
            mHomeKeyAppDisplayedSet.remove(pkgName);
        }

        notifyHomeKeyAppDisplayState(isHomekeyAppDisplayed);
    }

    /**
     * The value is stored and sent only when it differs from the last one, so repeated identical
     * inputs produce no callbacks; only HomeKeyAppDisplayStateListener instances receive it.
     */
    private void notifyHomeKeyAppDisplayState(boolean isHomeKeyAppDisplayed) {

        Log.i(TAG, "notifyHomeKeyAppDisplayState mIsHomekeyAppDisplayed:pre[" + mIsHomeKeyAppDisplayed  + "] current[" + isHomeKeyAppDisplayed + "]");

        if (mIsHomeKeyAppDisplayed != isHomeKeyAppDisplayed) {
            this.mIsHomeKeyAppDisplayed = isHomeKeyAppDisplayed;
            for (CheetahAppDisplayStateListener listener : mListeners) {
                if ((listener != null)
                        && (listener instanceof HomeKeyAppDisplayStateListener)) {
                    listener.notifyDisplayChanged(isHomeKeyAppDisplayed);
                }
            }
        }
    }

    /**
     * Runs after each setting broadcast. It checks the top activity and corrects the set entry for
     * the configured package before deciding, so an old allocation report cannot decide the
     * result. A null package makes isTargetAppDisplayed false, so the result is false.
     */
    private void receiveNotifyHomeKeyAppSetting() {
        // This snapshot from before the refresh is used only to log whether the refresh changed
        // the entry.
        boolean contains = mHomeKeyAppDisplayedSet.contains(mHomeKeyAppSettingPkgName);
        Log.i(TAG, "receiveNotifyHomeKeyAppSetting contains:" + contains);

        if (isTargetAppDisplayed(mHomeKeyAppSettingPkgName)) {
            mHomeKeyAppDisplayedSet.add(mHomeKeyAppSettingPkgName);
        } else {
            mHomeKeyAppDisplayedSet.remove(mHomeKeyAppSettingPkgName);
        }
        if (contains != mHomeKeyAppDisplayedSet.contains(mHomeKeyAppSettingPkgName)) {
            Log.i(TAG, "refresh HomeKeyDissplayedState" + "contains:" + mHomeKeyAppDisplayedSet.contains(mHomeKeyAppSettingPkgName));
        }
        if ((mIsHomeKeyAppEnable == ENABLE) && mHomeKeyAppDisplayedSet.contains(mHomeKeyAppSettingPkgName)) {
            notifyHomeKeyAppDisplayState(true);
        } else {
            notifyHomeKeyAppDisplayState(false);
        }
    }

    /**
     * The reply comes back asynchronously as ACTION_NOTIFY_HOME_KEY_APP_SETTING through the
     * receiver; until then isHomeKeyAppEnable reports the previous value, which starts as false.
     */
    public void requestHomeKeyAppSetting() {
        Log.i(TAG, "requestHomeKeyAppSetting" + " action[" + ACTION_REQUEST_HOME_KEY_APP_SETTING + "]");
        Intent intent = new Intent(ACTION_REQUEST_HOME_KEY_APP_SETTING);
        mContext.sendBroadcast(intent);
    }

    public boolean isHomeKeyAppDisplayed() {
        return this.mIsHomeKeyAppDisplayed;
    }

    public boolean isHomeKeyAppEnable() {
        return this.mIsHomeKeyAppEnable == ENABLE;
    }

    /**
     * A null or empty name returns false without querying the system; only the package is
     * compared, so any activity of that package on top counts as displayed.
     */
    public boolean isTargetAppDisplayed(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        boolean ret = false;
        ComponentName cn = getComponentNameOfTopActivity();
        if (cn != null) {
            Log.i(TAG, "isTargetAppDisplayed packageName[" + packageName + "] top[" + cn.getPackageName() + "]");
            ret = packageName.equals(cn.getPackageName());
        }
        return ret;
    }

    /**
     * Takes the top activity of the most recent task from getRunningTasks(1); returns null when
     * the ActivityManager service or the task list is null.
     */
    private ComponentName getComponentNameOfTopActivity() {
        ComponentName componentInfo = null;
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null
            && activityManager.getRunningTasks(1) != null
            && activityManager.getRunningTasks(1).get(0) != null ) {

            componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
        }
        return componentInfo;
    }

    /**
     * An inner, non-static class, so onReceive writes the enclosing singleton's fields directly.
     */
    private class PanelDispStateReceiver extends AbstractDynamicBroadcastReceiver {
        /**
         * The launcher's own package; if the setting names it, the configured package is cleared.
         */
        private static final String INTENT_HOME = "com.android.launcher";

        @Override
        public String getReceivePermission() {
            return null;
        }

        @Override
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();

            filter.addAction(ACTION_DISPLAYED_STATE_INFO);

            filter.addAction(ACTION_LUI_ONRESUME_CALLED);
            filter.addAction(ACTION_LUI_ONPAUSE_CALLED);

            filter.addAction(ACTION_NOTIFY_ALLOCATED_APP_STATE);
            filter.addAction(ACTION_NOTIFY_HOME_KEY_APP_SETTING);

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(ACTION_DISPLAYED_STATE_INFO.equals(action)) {
                String disp = intent.getStringExtra(EXTRA_DISP);
                Log.i(TAG, "onRcv[DISPLAYED_STATE_INFO]" + " disp[" + disp + "]");
                boolean isChanged = false;
                if(EXTRA_DISP_VALUE_ON.equals(disp)) {
                    mIsStateInfoDisplayed = true;
                    isChanged = true;
                } else if(EXTRA_DISP_VALUE_OFF.equals(disp)) {
                    mIsStateInfoDisplayed = false;
                    isChanged = true;
                }
                if (isChanged) {
                    notifyStateInfoDisplayChanged();
                }
            }
            else if (ACTION_LUI_ONRESUME_CALLED.equals(action)) {
                Log.i(TAG, "onRcv[LUI_ONRESUME_CALLED]");
                setLuiDisplayed(true);
            }
            else if (ACTION_LUI_ONPAUSE_CALLED.equals(action)) {
                Log.i(TAG, "onRcv[LUI_ONPAUSE_CALLED]");
                setLuiDisplayed(false);
            }
            else if(ACTION_NOTIFY_ALLOCATED_APP_STATE.equals(action)) {
                // A missing DISP_STATE extra reads as false and is treated as hidden.
                boolean disp = intent.getBooleanExtra(EXTRA_DISP_STATE, false);
                String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                Log.i(TAG, "onRcv[NOTIFY_ALLOCATED_APP_STATE]"
                        + " DISP_STATE:" + disp
                        + " PACKAGE_NAME:" + packageName);
                receiveNotifyAllocatedAppState(disp, packageName);
            }
            else if(ACTION_NOTIFY_HOME_KEY_APP_SETTING.equals(action)) {
                // Any value other than ENABLE disables the app and clears the configured package.
                mIsHomeKeyAppEnable = intent.getIntExtra(EXTRA_ENABLE, UNENABLE);
                if (mIsHomeKeyAppEnable == ENABLE) {
                    mHomeKeyAppSettingPkgName = intent.getStringExtra(EXTRA_PACKAGE);
                } else {
                    mHomeKeyAppSettingPkgName = null;
                }
                Log.i(TAG, "onRcv[ACTION_NOTIFY_HOME_KEY_APP_SETTING]"
                        + "  enable:" + mIsHomeKeyAppEnable
                        + " package:" + mHomeKeyAppSettingPkgName);
                // Example: enable 1 with package equal to INTENT_HOME gives a null package while
                // mIsHomeKeyAppEnable stays 1, so receiveNotifyHomeKeyAppSetting resolves to
                // false.
                if (INTENT_HOME.equals(mHomeKeyAppSettingPkgName)) {
                    Log.w(TAG, "mHomeKeyAppSettingPkgName = null(Launcher is not HomeKeyApp)");
                    mHomeKeyAppSettingPkgName = null;
                }
                // Called for every setting broadcast, including a disable, so listeners also learn
                // when the home-key app becomes hidden.
                receiveNotifyHomeKeyAppSetting();
            }
        }
    }
}
