/*
 * Keeps track of which custom authentication application is selected, stores that choice, and
 * answers other apps over ordered broadcasts. The constructor registers two dynamic receivers. One
 * handles update, get and suppress requests, writes its answer into the ordered broadcast's result
 * extras, then aborts the broadcast. The other watches package installs and removals and clears
 * the selection when the chosen app stops being a custom auth app. State is split between the
 * package active at construction and the package that takes effect next; changes are saved to
 * shared preferences or a plain file and announced by a notify broadcast, while shutdown() must be
 * called to unregister both receivers and remove the reboot dialog.
 */
package jp.co.velralio.advop.auth.custom;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AppliOfflineController;
import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.SettingChangeRebootDialog;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.setting.AuthSettingChangeListener;
import jp.co.velralio.advop.auth.common.setting.AuthSettingInfo;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.util.PreferenceFileUtils;

public class CustomAuthSettingManager {

    private static final String TAG = "Auth:CASeMan";

    private Context mContext = null;
    private SimpleAuthSettingManager mSimpleAuthSettingManager = null;
    private AppliOfflineController mAppliOfflineController = new AppliOfflineController();
    private SettingChangeRebootDialog mSettingChangeRebootDialog = new SettingChangeRebootDialog();

    /**
     * Set to true only by updateSimpleAuthSetting and never cleared here, so once a simple-auth
     * change has happened the listener stops rechecking, and every later onSettingChanged call can
     * show the dialog again.
     */
    private boolean mIsSimpleAuthSettingChanged = false;
    /**
     * Updated only through notifyLauncherDisplayStatus; the reboot dialog is shown only while this
     * is true.
     */
    private boolean mIsLauncherDisplay = false;

    /**
     * Name of the shared preferences file that holds the custom auth app choice under the key
     * below, read and written by the static helpers near the end.
     */
    private static final String CUSTOM_AUTH_SETTING_FILE_NAME = "CustomAuthAppSetting";
    private static final String CUSTOM_AUTH_APP_SETTING = "CustomAuthApp";
    /**
     * This is a plain file under DATA_DIR_PATH, written by saveSimpleAuthSetting and read by
     * getCurrentSimpleAuthSetting; it is separate from the preferences file despite the similar
     * name.
     */
    private static final String SIMPLE_AUTH_SETTING_FILE_NAME = "CustomAuthAppSetting.txt";
    /**
     * An empty string means no custom auth app is selected; a request app name of "default" is
     * converted to this everywhere it is read.
     */
    public static final String CUSTOM_AUTH_SETTING_NOTHING = "";
    /**
     * Stored instead of an empty value when a clear request arrives while other custom auth apps
     * are still installed.
     */
    public static final String CUSTOM_AUTH_SETTING_AUTH = "jp.co.velralio.advop.auth";
    private static final String SIMPLE_AUTH_PACKAGE_NAME = "jp.co.velralio.advop.simpleauth";

    private static final String INTENT_ACTION_UPDATE_CUSTOM_AUTH_APP_SETTING =
            "jp.co.velralio.advop.auth.UPDATE_CUSTOM_AUTH_APP_SETTING";
    private static final String INTENT_ACTION_REQUEST_GET_CUSTOM_AUTH_APP_SETTING =
            "jp.co.velralio.advop.auth.REQUEST_GET_CUSTOM_AUTH_APP_SETTING";
    private static final String INTENT_ACTION_NOTIFY_CUSTOM_AUTH_APP_SETTING =
            "jp.co.velralio.advop.auth.NOTIFY_CUSTOM_AUTH_APP_SETTING";
    private static final String ACTION_SUPPRESS_INFO = "jp.co.velralio.advop.legacy.SUPPRESS_INFO";

    private static final String INTENT_EXTRA_KEY_PACKAGE_NAME = "package_name";
    private static final String INTENT_EXTRA_KEY_IS_SIMPLE_AUTH = "is_simple_auth";
    private static final String INTENT_EXTRA_KEY_REQUEST_ID = "request_id";
    private static final String INTENT_EXTRA_KEY_REQUEST_PACKAGE_NAME = "request_package_name";
    private static final String INTENT_EXTRA_KEY_RESULT = "result";
    private static final String INTENT_EXTRA_KEY_NEXT_PACKAGE_NAME = "next_package_name";
    private static final String INTENT_EXTRA_KEY_ERROR_CODE = "error_code";

    /**
     * Returned under "error_code" in the result extras: 0 on success, 1 for a null package name, 2
     * when the package is not installed, 3 when it is not a custom auth app (or has no metadata),
     * 99 for clashes with simple auth.
     */
    private static final int INTENT_EXTRA_VALUE_ERRPR_CODE_NONE = 0;
    private static final int INTENT_EXTRA_VALUE_ERRPR_CODE_INVALID_VALUE = 1;
    private static final int INTENT_EXTRA_VALUE_ERRPR_CODE_NOT_INSTALLED = 2;
    private static final int INTENT_EXTRA_VALUE_ERRPR_CODE_NOT_CUSTOM_AUTH = 3;
    private static final int INTENT_EXTRA_VALUE_ERRPR_CODE_BUSY = 4;
    private static final int INTENT_EXTRA_VALUE_ERRPR_CODE_OTHER = 99;

    private AbstractDynamicBroadcastReceiver mReceiver = null;
    private AbstractDynamicBroadcastReceiver mPackageReceiver = null;

    /**
     * Changes on every accepted update and is reported as next_package_name and in notify
     * broadcasts.
     */
    private String mNextCustomAuthAppPackageName = CUSTOM_AUTH_SETTING_NOTHING;
    /**
     * Assigned only in the constructor, so it describes the app that was active when this object
     * was built; isSimpleAuthEnabled and the simple-auth recheck compare against it.
     */
    private String mCurrentCustomAuthAppPackageName = CUSTOM_AUTH_SETTING_NOTHING;

    private static final String DATA_DIR_PATH = "/data/ricoh/auth";
    private static final String DEFAULT_AUTH ="";

    /**
     * Both selection fields start equal to the running app's request name. For example, a request
     * name of "default" gives current = next = "", and "" is written to the simple-auth file.
     */
    public CustomAuthSettingManager(Context context, AuthSettingManager authSettingManager) {
        mContext = context;
        mSimpleAuthSettingManager = new SimpleAuthSettingManager(authSettingManager);
        registerReceiver();

        String customAuthApp =
                AuthCustomInfo.getInstance().getAuthCustomData().getRequestAppName();
        DebugLogger.outputDebugLog(TAG,
                "customAuthApp[" + customAuthApp
                + "] setting[" + getCurrentSimpleAuthSetting() + "]");
        if ("default".equals(customAuthApp)) {
            customAuthApp = CUSTOM_AUTH_SETTING_NOTHING;
        }
        mCurrentCustomAuthAppPackageName = customAuthApp;
        mNextCustomAuthAppPackageName =  customAuthApp;

        // Writing the active package here keeps the simple-auth file in step with the running
        // choice from the start, so getCurrentSimpleAuthSetting reflects it right away.
        mSimpleAuthSettingManager.saveSimpleAuthSetting(mContext, mNextCustomAuthAppPackageName);
    }

    /**
     * Unregisters both receivers and removes any reboot dialog; after this, no request broadcasts
     * are answered.
     */
    public void shutdown() {
        unregisterReceiver();
        mSettingChangeRebootDialog.delete(mContext);
    }

    /**
     * The null checks make repeated calls register each receiver only once. unregisterReceiver
     * sets the fields back to null, so a later call would create new receivers.
     */
    private void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new CustomAuthSettingReceiver();
            mContext.registerReceiver(mReceiver, mReceiver.createFilter());
        }

        if (mPackageReceiver == null) {
            mPackageReceiver = new PackageReceiver();
            mContext.registerReceiver(mPackageReceiver, mPackageReceiver.createFilter());
        }
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mPackageReceiver != null) {
            mContext.unregisterReceiver(mPackageReceiver);
            mPackageReceiver = null;
        }
    }

    /**
     * Handles three actions; for update and get it answers by filling result extras and aborting
     * the ordered broadcast, so callers are expected to send these with an ordered broadcast and
     * read the result.
     */
    private class CustomAuthSettingReceiver extends AbstractDynamicBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_UPDATE_CUSTOM_AUTH_APP_SETTING.equals(intent.getAction())) {
                String packageName = intent.getStringExtra(INTENT_EXTRA_KEY_PACKAGE_NAME);
                // An intent without the is_simple_auth extra counts as a simple-auth request,
                // because the default value is true.
                boolean isSimpleAuth =
                        intent.getBooleanExtra(INTENT_EXTRA_KEY_IS_SIMPLE_AUTH, true);
                String requestId = intent.getStringExtra(INTENT_EXTRA_KEY_REQUEST_ID);
                String requestPackageName =
                        intent.getStringExtra(INTENT_EXTRA_KEY_REQUEST_PACKAGE_NAME);
                Log.i(TAG,"onRcv[CUSTOM_AUTH_APP_SETTING]"
                        +" iSA[" + isSimpleAuth
                        +"] pN[" + packageName
                        +"] rI[" + requestId
                        +"] rPN[" + requestPackageName
                        +"]");
                // The simple-auth path skips all package checks: a null name becomes "", the file
                // is rewritten, the changed flag is set, a notify is sent, and the result echoes
                // the raw package name, which may be null.
                if (isSimpleAuth) {
                    //simple auth
                    mSimpleAuthSettingManager.updateSimpleAuthSetting(packageName);
                    onSettingChanged();

                    setCustomAuthAppSettingResultExtra(
                            true, packageName,
                            requestId, requestPackageName,
                            INTENT_EXTRA_VALUE_ERRPR_CODE_NONE);
                    // Aborting stops lower-priority receivers from seeing this ordered broadcast,
                    // while the result extras set above still reach the sender.
                    abortBroadcast();

                } else if(mSimpleAuthSettingManager.isSimpleAuthEnabled()) {
                    // error case
                    DebugLogger.outputDebugLog(TAG, "simple auth is enable.");
                    // Non-simple requests are refused with error 99 whenever simple auth was the
                    // app active at construction, even if a later simple-auth request has changed
                    // the next value.
                    setCustomAuthAppSettingResultExtra(
                            false, null,
                            requestId, requestPackageName,
                            INTENT_EXTRA_VALUE_ERRPR_CODE_OTHER);

                    abortBroadcast();

                } else {
                    // other auth and error check
                    if (packageName == null) {
                        //error case
                        DebugLogger.outputDebugLog(TAG, "packageName is null");
                        // A missing package_name extra is the only case that yields the
                        // invalid-value code.
                        setCustomAuthAppSettingResultExtra(
                                false, null,
                                requestId, requestPackageName,
                                INTENT_EXTRA_VALUE_ERRPR_CODE_INVALID_VALUE);

                        abortBroadcast();
                        return;

                    } else if(CUSTOM_AUTH_SETTING_NOTHING.equals(packageName)) {
                        //apk (not set) case
                        DebugLogger.outputDebugLog(TAG, "packageName is \"\"");

                    } else {
                        // The simple-auth package may only be chosen through the simple-auth path,
                        // so naming it here is refused with error 99.
                        if (SIMPLE_AUTH_PACKAGE_NAME.equals(packageName)) {
                            //error case
                            DebugLogger.outputDebugLog(TAG, "packageName is simpleauth");
                            setCustomAuthAppSettingResultExtra(
                                    false, null,
                                    requestId, requestPackageName,
                                    INTENT_EXTRA_VALUE_ERRPR_CODE_OTHER);

                            abortBroadcast();
                            return;
                        }

                        // GET_META_DATA is needed so that metaData is filled in; an installed app
                        // with no metadata is refused with code 3, the same as an app whose data
                        // says it is not a custom auth app.
                        PackageManager pm = context.getPackageManager();
                        try {
                            ApplicationInfo applicationInfo =
                                    pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            if (applicationInfo != null
                                    && applicationInfo.metaData != null) {
                                AuthCustomData customAuthAppInfo =
                                        AuthCustomDataUtils.createAuthCustomData(
                                                applicationInfo);

                                if(customAuthAppInfo.isAuthCustomApplication() != true) {
                                    //error case //not ir custom auth application
                                    DebugLogger.outputDebugLog(TAG, "application is not custom app.");
                                    setCustomAuthAppSettingResultExtra(
                                            false, null,
                                            requestId, requestPackageName,
                                            INTENT_EXTRA_VALUE_ERRPR_CODE_NOT_CUSTOM_AUTH);

                                    abortBroadcast();
                                    return;
                                }
                            } else {
                                //error case //applicationInfo null
                                DebugLogger.outputDebugLog(TAG,
                                        "applicationInfo or metadata is null ");
                                setCustomAuthAppSettingResultExtra(
                                        false, null,
                                        requestId, requestPackageName,
                                        INTENT_EXTRA_VALUE_ERRPR_CODE_NOT_CUSTOM_AUTH);

                                abortBroadcast();
                                return;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            //error case //not installed application
                            DebugLogger.outputDebugLog(TAG, "NameNotFoundException");
                            setCustomAuthAppSettingResultExtra(
                                    false, null,
                                    requestId, requestPackageName,
                                    INTENT_EXTRA_VALUE_ERRPR_CODE_NOT_INSTALLED);

                            abortBroadcast();
                            return;
                        }
                    }
                    // An empty request means "none", but it is stored as CUSTOM_AUTH_SETTING_AUTH
                    // when any non-default custom auth app remains. For example, with two such
                    // apps installed, "" is saved as the auth package, and with none installed it
                    // stays "".
                    if (CUSTOM_AUTH_SETTING_NOTHING.equals(packageName)) {
                        Map<String, AuthCustomData> authCustomDataMap =
                                AuthCustomDataUtils.getAuthCustomDataMapWithoutDefalutApp(context);
                        if (authCustomDataMap.size() == 0) {
                            updateCustomAuthAppSetting(CUSTOM_AUTH_SETTING_NOTHING);
                        } else {
                            updateCustomAuthAppSetting(CUSTOM_AUTH_SETTING_AUTH);
                        }
                    } else {
                        updateCustomAuthAppSetting(packageName);
                    }

                    // The result echoes the requested name, not the stored one, so an empty
                    // request is answered with "" even when the auth package was saved.
                    setCustomAuthAppSettingResultExtra(
                            true, packageName,
                            requestId, requestPackageName,
                            INTENT_EXTRA_VALUE_ERRPR_CODE_NONE);

                    abortBroadcast();
                }
            } else if (INTENT_ACTION_REQUEST_GET_CUSTOM_AUTH_APP_SETTING
                    .equals(intent.getAction())) {
                // A get request always succeeds with code 0 and reports both the package active at
                // construction and the one that takes effect next.
                String requestPackageName =
                        intent.getStringExtra(INTENT_EXTRA_KEY_REQUEST_PACKAGE_NAME);
                String requestId = intent.getStringExtra(INTENT_EXTRA_KEY_REQUEST_ID);

                Log.i(TAG,"onRcv[GET_CUSTOM_AUTH_APP_SETTING]"
                        +" rP[" + requestPackageName
                        +"] rI[" + requestId
                        +"] cP[" + mCurrentCustomAuthAppPackageName
                        +"] nP[" + mNextCustomAuthAppPackageName
                        +"]");

                // Passing true creates the result bundle if the broadcast has none, so the puts
                // below never act on null.
                Bundle results = getResultExtras(true);

                results.putBoolean(INTENT_EXTRA_KEY_RESULT, true);
                results.putString(INTENT_EXTRA_KEY_REQUEST_PACKAGE_NAME, requestPackageName);
                results.putString(INTENT_EXTRA_KEY_REQUEST_ID, requestId);
                results.putString(INTENT_EXTRA_KEY_PACKAGE_NAME,
                        mCurrentCustomAuthAppPackageName);
                results.putString(INTENT_EXTRA_KEY_NEXT_PACKAGE_NAME,
                        mNextCustomAuthAppPackageName);
                results.putInt(INTENT_EXTRA_KEY_ERROR_CODE,
                        INTENT_EXTRA_VALUE_ERRPR_CODE_NONE);

                abortBroadcast();

            } else if (ACTION_SUPPRESS_INFO.equals(intent.getAction())) {
                Log.i(TAG,"onRcv[SUPPRESS_INFO]");
                // Removes the reboot dialog, the same action that notifySuppressAsk performs for
                // in-process callers.
                mSettingChangeRebootDialog.delete(mContext);
            }
        }

        /**
         * Fills the five result keys shared by every update outcome; failure paths pass a null
         * package name, so callers should check "result" first.
         */
        private void setCustomAuthAppSettingResultExtra(boolean result,
                String packageName, String requestId,
                String requestPackageName, int errorCode) {
            Log.i(TAG,"RE"
                    +" r[" + result
                    +"] pN[" + packageName
                    +"] rI[" + requestId
                    +"] rPN[" + requestPackageName
                    +"] eC[" + errorCode
                    +"]");

            Bundle results = getResultExtras(true);
            results.putBoolean(INTENT_EXTRA_KEY_RESULT, result);
            results.putString(INTENT_EXTRA_KEY_PACKAGE_NAME, packageName);
            results.putString(INTENT_EXTRA_KEY_REQUEST_ID, requestId);
            results.putString(INTENT_EXTRA_KEY_REQUEST_PACKAGE_NAME, requestPackageName);
            results.putInt(INTENT_EXTRA_KEY_ERROR_CODE, errorCode);
        }

        @Override
        public IntentFilter createFilter() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(INTENT_ACTION_UPDATE_CUSTOM_AUTH_APP_SETTING);
            filter.addAction(INTENT_ACTION_REQUEST_GET_CUSTOM_AUTH_APP_SETTING);
            filter.addAction(ACTION_SUPPRESS_INFO);
            return filter;
        }

        @Override
        public String getReceivePermission() {
            return null;
        }

    }

    /**
     * The announced value comes from the enabled auth data lookup made after saving, not from the
     * argument, so next_package_name is whatever that lookup reports, with "default" turned into
     * "".
     */
    private void updateCustomAuthAppSetting(String packageName) {
        DebugLogger.outputDebugLog(TAG, "updateCustomAuthAppSetting packageName[" + packageName
                + "]");
        saveCustomAuthAppSetting(mContext, packageName);

        String currentCustomAuthAppPN =
                AuthCustomDataUtils
                        .getEnabledAuthCustomData(mContext)
                        .getRequestAppName();
        if ("default".equals(currentCustomAuthAppPN)) {
            currentCustomAuthAppPN = CUSTOM_AUTH_SETTING_NOTHING;
        }
        mNextCustomAuthAppPackageName = currentCustomAuthAppPN;
        sendNotifyCustomAuthAppSetting();
    }

    /**
     * Sent as a normal broadcast that carries only the next package name, after every change to
     * the next selection from either path.
     */
    private void sendNotifyCustomAuthAppSetting() {
        DebugLogger.outputDebugLog(TAG, "send NOTIFY_CUSTOM_AUTH_APP_SETTING"
                +" package_name[" + mNextCustomAuthAppPackageName + "]");
        Intent intent = new Intent(INTENT_ACTION_NOTIFY_CUSTOM_AUTH_APP_SETTING);
        intent.putExtra(INTENT_EXTRA_KEY_PACKAGE_NAME, mNextCustomAuthAppPackageName);
        mContext.sendBroadcast(intent);
    }

    /**
     * Registers itself with the shared AuthSettingManager when built, so simple-auth rechecks run
     * whenever that manager reports a setting change.
     */
    private class SimpleAuthSettingManager {

        private AuthSettingChangeListener mAuthSettingChangeListener =
                new AuthSettingChangeListenerImpl();

        public SimpleAuthSettingManager(AuthSettingManager authSettingManager) {
            authSettingManager.addSettingChangeListener(mAuthSettingChangeListener);
        }

        /**
         * Reads the value fixed at construction, not the next value, so a pending simple-auth
         * selection does not block other requests until the object is rebuilt.
         */
        private boolean isSimpleAuthEnabled() {
            return SIMPLE_AUTH_PACKAGE_NAME.equals(mCurrentCustomAuthAppPackageName);
        }
        private void updateSimpleAuthSetting(String packageName) {
            DebugLogger.outputDebugLog(TAG, "updateSimpleAuthSetting packageName[" + packageName
                    + "]");
            if (packageName == null) {
                mNextCustomAuthAppPackageName = CUSTOM_AUTH_SETTING_NOTHING;
            } else {
                mNextCustomAuthAppPackageName = packageName;
            }
            saveSimpleAuthSetting(mContext, mNextCustomAuthAppPackageName);

            // Setting this before onSettingChanged is what lets the reboot dialog appear for
            // simple-auth changes; changes made through updateCustomAuthAppSetting never set it.
            mIsSimpleAuthSettingChanged = true;
            sendNotifyCustomAuthAppSetting();
        }

        /**
         * Uses the same path that getCurrentSimpleAuthSetting reads, so the two must stay in step
         * if the directory or file name changes.
         */
        public void saveSimpleAuthSetting(Context context, String packageName) {
            DebugLogger.outputDebugLog(TAG, "saveSimpleAuthSetting[" + packageName + "]");
            String filePath = DATA_DIR_PATH + "/" + SIMPLE_AUTH_SETTING_FILE_NAME;
            PreferenceFileUtils.writeValueToFile(filePath, packageName);
        }

        /**
         * Compares the app active at construction with the app now reported as enabled. For
         * example, current = the simple-auth package and enabled = "" makes next "", rewrites the
         * file, sets the flag, sends a notify and may show the dialog.
         */
        private void checkAndUpdateSimpleAuthSetting() {
            String currentSetting = mCurrentCustomAuthAppPackageName;

            String currentCustomAuthApp = getCustomAuthAppPackageName();
            if (!currentSetting.equals(currentCustomAuthApp)) {
                updateSimpleAuthSetting(currentCustomAuthApp);
                onSettingChanged();
            }
            return;
        }

        private class AuthSettingChangeListenerImpl implements AuthSettingChangeListener {

            @Override
            public void notifyAuthSettingChanged(AuthSettingInfo authSettingInfo) {
                DebugLogger.outputDebugLog(TAG,
                        "notifyAuthSettingChanged SettingChanged["
                                + mIsSimpleAuthSettingChanged
                                + "] currentSetting["
                                + mNextCustomAuthAppPackageName + "]");

                // The recheck runs only while no simple-auth change is recorded and the next
                // selection is the simple-auth package; after the first change the flag keeps it
                // from running again.
                if (mIsSimpleAuthSettingChanged == false) {
                    String currentSetting = mNextCustomAuthAppPackageName;
                    if (SIMPLE_AUTH_PACKAGE_NAME.equals(currentSetting)) {
                        checkAndUpdateSimpleAuthSetting();
                    }
                }
            }

        }

    }


    /**
     * Listens for package add and remove broadcasts so the selection can be cleared when the
     * selected custom auth app goes away.
     */
    private class PackageReceiver extends AbstractDynamicBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = getPackageName(intent);
            // EXTRA_REPLACING is true when the add or remove is part of an app update rather than
            // a plain install or uninstall.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            Log.i(TAG,"rcv[" + action + "]"
                    +" pN[" + packageName + "]"
                    +" r[" + replacing + "]");

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // On the add half of an update, the selection is cleared if no custom auth apps
                // are left, or if the updated package is the next selection and no longer appears
                // in the map.
                if (replacing) {
                    Map<String, AuthCustomData> authCustomDataMap =
                            AuthCustomDataUtils.getAuthCustomDataMapWithoutDefalutApp(context);
                    DebugLogger.outputDebugLog("map size[" + authCustomDataMap.size()
                            + "] cap["+ mNextCustomAuthAppPackageName + "]");

                    //replaceing start
                    if (authCustomDataMap.size() == 0) {
                        //uninstall custom auth application (alone no other app's)
                        updateCustomAuthAppSetting(CUSTOM_AUTH_SETTING_NOTHING);
                    } else if (mNextCustomAuthAppPackageName.equals(packageName)
                            && authCustomDataMap.get(packageName) == null) {
                        //uninstall custom auth application (when many other app's)
                        updateCustomAuthAppSetting(CUSTOM_AUTH_SETTING_NOTHING);
                    }
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // On a real uninstall the map is read after the removal. For example, with next =
                // "a", removing "a" while "b" remains gives size 1 and a match, so the choice is
                // cleared to "".
                if (! replacing) {
                    Map<String, AuthCustomData> authCustomDataMap =
                            AuthCustomDataUtils.getAuthCustomDataMapWithoutDefalutApp(context);
                    //recognized Replacement start
                    if (authCustomDataMap.size() == 0) {
                        //uninstall custom auth application (when there are no other app's)
                        updateCustomAuthAppSetting(CUSTOM_AUTH_SETTING_NOTHING);
                    } else if (mNextCustomAuthAppPackageName.equals(packageName)) {
                        //uninstall custom auth application (when many other app's)
                        updateCustomAuthAppSetting(CUSTOM_AUTH_SETTING_NOTHING);
                    }
                }
            }
        }

        /**
         * Strips the "package:" prefix from the data URI, so "package:com.example.app" gives
         * "com.example.app"; a string shorter than the prefix throws, is logged, and yields null.
         */
        private String getPackageName(Intent intent) {
            String data = intent.getDataString();
            String packageName = null;

            try {
                packageName = data.substring("package:".length());
            } catch(IndexOutOfBoundsException e) {
                Log.e(TAG, "", e);
            }
            return packageName;
        }

        @Override
        public IntentFilter createFilter() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: data URI, so the filter needs this scheme or
            // they would not match.
            filter.addDataScheme("package");
            return filter;
        }

        @Override
        public String getReceivePermission() {
            return null;
        }
    }

    /**
     * Both conditions are needed: a simple-auth change has happened and the launcher is on screen.
     */
    private boolean isAlertDialog() {
        return (mIsLauncherDisplay == true && mIsSimpleAuthSettingChanged == true);
    }

    private void showAlertDialog() {
        mSettingChangeRebootDialog.show(mContext);
    }

    /**
     * Removes the reboot dialog without changing either flag, so a later onSettingChanged can show
     * it again.
     */
    public void notifySuppressAsk() {
        mSettingChangeRebootDialog.delete(mContext);
    }

    /**
     * Re-checks at once, so a simple-auth change made while the launcher was hidden shows the
     * dialog and requests offline when the launcher becomes displayed.
     */
    public void notifyLauncherDisplayStatus(boolean isDisplay) {
        mIsLauncherDisplay = isDisplay;
        onSettingChanged();
    }
    /**
     * Each call that passes the check shows the dialog and requests offline again; nothing here
     * keeps this from repeating.
     */
    private void onSettingChanged() {
        if (isAlertDialog()) {
            showAlertDialog();
            mAppliOfflineController.requestAppliOffline();
        }
    }

    /**
     * Static, so the constructor and other code can read the simple-auth file without an instance.
     */
    public static String getCurrentSimpleAuthSetting() {
        String filePath = DATA_DIR_PATH + "/" + SIMPLE_AUTH_SETTING_FILE_NAME;
        return PreferenceFileUtils.readValueFromFile(filePath);
    }

    /**
     * Returns "" when no choice has ever been saved.
     */
    public static String getCurrentAuthAppSetting(Context context) {
        SharedPreferences sharedPreference =
                context.getSharedPreferences(CUSTOM_AUTH_SETTING_FILE_NAME, Context.MODE_PRIVATE);
        String packageName = sharedPreference.getString(CUSTOM_AUTH_APP_SETTING, "");
        return packageName;
    }

    /**
     * Writes only when the value differs from the stored one; commit() writes synchronously, so
     * the new value is saved before updateCustomAuthAppSetting reads the enabled data.
     */
    public static void saveCustomAuthAppSetting(Context context, String packageName) {
        DebugLogger.outputDebugLog(TAG,"saveCustomAuthAppSetting[" + packageName + "]");

        SharedPreferences sharedPreference =
                context.getSharedPreferences(CUSTOM_AUTH_SETTING_FILE_NAME, Context.MODE_PRIVATE);

        String CurrentAuthCustom = sharedPreference.getString(CUSTOM_AUTH_APP_SETTING, "");
        if (CurrentAuthCustom.equals(packageName) == false) {
            DebugLogger.outputDebugLog(TAG,"update preference[" + packageName + "]");

            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putString(CUSTOM_AUTH_APP_SETTING, packageName);
            editor.commit();
        }
    }

    /**
     * Uses the same "default"-to-empty conversion as updateCustomAuthAppSetting, so the
     * simple-auth recheck compares values in the same form as the selection fields.
     */
    public String getCustomAuthAppPackageName() {
        String currentCustomAuthAppPN =
                AuthCustomDataUtils
                        .getEnabledAuthCustomData(mContext)
                        .getRequestAppName();
        if (currentCustomAuthAppPN.equals("default")) {
            currentCustomAuthAppPN = CUSTOM_AUTH_SETTING_NOTHING;
        }
        return currentCustomAuthAppPN;
    }
}
