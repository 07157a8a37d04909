/*
 * Finds installed packages that customize authentication by reading boolean flags from their
 * manifest meta-data, turns each one into an AuthCustomData, and picks which one to use.
 * getEnabledAuthCustomData scans the package list, lets a saved app setting override the scan, and
 * otherwise falls back to the single scanned app or to the default-flagged app.
 * createAuthCustomData and setAuthCustomKindSet read the flags for one package and are shared by
 * the scanning methods. A private preference file maps package names to comma-separated kind
 * names; addPreference writes it and createAuthCustomDataListFromPreference reads it back. Two
 * process-wide flags record install and uninstall events until they are cleared.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.setting.AuthSettingPrefs;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;

/**
 * This class includes common utility used for App Authentication Custom.
 *
 */
public class AuthCustomDataUtils {
    private static final String TAG = "Auth:ACDUti";

    /**
     * Process-wide flags set by the setters below and read together by
     * isAuthCustomAppNeedsRestart. They stay true until clearAuthCustomAppNeedsRestart resets
     * both.
     */
    private static boolean mIsAuthCustomAppInstalled = false;
    private static boolean mIsAuthCustomAppUninstalled = false;

    /**
     * Kind names stored in preference values. Each name must match between the two conversion
     * maps, so that a value written by addPreference parses back in setKindList.
     */
    private static final String LOGIN_UI = "login_ui";
    private static final String LOGIN_LOGIC = "login_logic";
    private static final String ACCOUNTING = "accounting";

    /**
     * Request app name used for the fallback result, which carries no kinds.
     */
    public static final String DEFAULT_APP_NAME = "default";

    /**
     * Private preference file whose keys are package names and whose values are comma-separated
     * kind names.
     */
    private static final String PREFERENCE_NAME = "AuthCustomAppData";

    /**
     * Parses kind names read from preferences. setKindList logs and skips any name that is not in
     * this map.
     */
    private static final Map<String, AuthCustomKind> mConvertStringToAuthCustomKind = new HashMap<String, AuthCustomKind>() {
        // HashMap is Serializable, so this anonymous subclass declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            put(LOGIN_UI, AuthCustomKind.LOGIN_UI);
            put(LOGIN_LOGIC, AuthCustomKind.LOGIN_LOGIC);
            put(ACCOUNTING, AuthCustomKind.ACCOUNTING);
        }
    };
    /**
     * Reverse of the map above, used by addPreference to write kind names.
     */
    private static final Map<AuthCustomKind, String> mConvertAuthCustomKindToString = new HashMap<AuthCustomKind, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(AuthCustomKind.LOGIN_UI, LOGIN_UI);
            put(AuthCustomKind.LOGIN_LOGIC, LOGIN_LOGIC);
            put(AuthCustomKind.ACCOUNTING, ACCOUNTING);
        }
    };

    /**
     * Get Enabled Custom Auth App from the installed app list of getPackageManager
     * and the current custom auth app setting.
     * @param context context
     * @return AuthCustomData
     */
    public static AuthCustomData getEnabledAuthCustomData(Context context) {
        DebugLogger.outputDebugLog(TAG, "start");
        // Starts as the no-kind default. The scan replaces it only with a default-flagged package
        // that matches the current simple auth setting, and it is returned when no other choice
        // applies.
        AuthCustomData defaultCustomAuthData = new AuthCustomData(DEFAULT_APP_NAME,
                new HashSet<AuthCustomKind>());
        // Collects packages without the default flag for which isAuthCustomApplication reports
        // true. Later code uses this list only when it holds exactly one entry.
        List<AuthCustomData> customAuthAppList = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // GET_META_DATA is needed so that metaData is filled in. Packages that declare no
        // meta-data come back with a null metaData and are skipped below.
        List<ApplicationInfo> applications = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA);

        DebugLogger.outputDebugLog(TAG, "size:" + applications.size());
        for (ApplicationInfo application : applications) {
            if (application != null && application.metaData != null) {

                // Bundle.getBoolean returns false for a missing key, so only packages that declare
                // this flag as true take this branch.
                if (application.metaData.getBoolean("isDefaultCustomAuthApp")) {
                    if (AuthSettingPrefs.isSdkCustomAuthEnabled(context)) {
                        // Default Customize Apps
                        DebugLogger.outputDebugLog(TAG, "packageName[" + application.packageName
                                + "] customAuthApp[" + CustomAuthSettingManager.getCurrentSimpleAuthSetting()
                                + "]");

                        // When several default-flagged packages are installed, only the one whose
                        // name equals the simple auth setting is kept; the others are ignored.
                        if (application.packageName != null
                                && application.packageName
                                        .equals(CustomAuthSettingManager.getCurrentSimpleAuthSetting())) {
                            defaultCustomAuthData = createAuthCustomData(application);
                        }
                    }
                } else {
                    // Non-default packages enter the list only when isAuthCustomApplication
                    // reports true for the data built from their flags.
                    AuthCustomData customAuthData = createAuthCustomData(application);
                    if (customAuthData.isAuthCustomApplication()) {
                        customAuthAppList.add(customAuthData);
                        Log.d(TAG, "packageName[" + application.packageName + "]");
                    }
                }
            }
        }

        // A saved app setting takes priority over the scan results above.
        String customAuthAppName = CustomAuthSettingManager.getCurrentAuthAppSetting(context);

        Log.i (TAG, "getEnabledAuthCustomData setting["+customAuthAppName+"]");

        if (!"".equals(customAuthAppName)) {
            // Selecting this package name means the built-in behaviour. A fresh no-kind default is
            // returned, which discards any default-flagged match found in the scan.
            if ("jp.co.velralio.advop.auth".equals(customAuthAppName)) {
                // If set default App
                defaultCustomAuthData = new AuthCustomData(DEFAULT_APP_NAME,
                        new HashSet<AuthCustomKind>());
                return defaultCustomAuthData;
            } else {
                // Set Customize App set
                try {
                    // The package is looked up directly rather than taken from the scan, so a
                    // default-flagged package or one with no kinds can still be returned here.
                    ApplicationInfo application = packageManager.getApplicationInfo(
                            customAuthAppName, PackageManager.GET_META_DATA);
                    if (application != null && application.metaData != null) {
                        defaultCustomAuthData = createAuthCustomData(application);

                        return defaultCustomAuthData;
                    } else {
                        // The saved package exists but has no meta-data. The setting is cleared
                        // and selection falls through to the scan results.
                        CustomAuthSettingManager.saveCustomAuthAppSetting(context, "");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG,"NameNotFoundException");
                    // The saved package is not installed. Clearing the setting stops the next call
                    // from looking it up again, and selection falls through to the scan results.
                    CustomAuthSettingManager.saveCustomAuthAppSetting(context, "");
                }
            }
        }

        DebugLogger.outputDebugLog(TAG, "end");

        Log.i(TAG, "customAuthAppList size[" + customAuthAppList.size() + "]");
        // Example: with one customizer installed and no usable setting, that customizer is
        // returned. With zero, or with two or more, the method falls through to the default
        // candidate, so it never resolves ambiguity by picking one of several.
        if (customAuthAppList.size() == 1) {
            Log.i(TAG, "customAuthApp packageName[" + customAuthAppList.get(0).getRequestAppName()
                    + "]");
            return customAuthAppList.get(0);
        }

        Log.i(TAG, "defaultCustomAuthApp packageName["
                + defaultCustomAuthData.getRequestAppName() + "]");
        // Records on the shared AuthCustomInfo that a default-flagged package is in use. This
        // method only ever sets the flag to true.
        if(defaultCustomAuthData.isAuthCustomApplication()) {
            AuthCustomInfo.getInstance().setDefaultCustomAuthAppEnabled(true);
        }
        return defaultCustomAuthData;
    }

    /**
     * Returns every installed package whose meta-data sets the accounting flag, whether or not it
     * has the default flag or other kinds. The list is empty when no package sets the flag.
     */
    public static List<AuthCustomData> getAccountingAppDataList(Context context) {
        List<AuthCustomData> accountingApps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> applications = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo application : applications) {
            if (application != null && application.metaData != null
                    && application.metaData
                            .getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.accounting")) {
                // Each entry still carries every kind and UI flag the package declares, not only
                // ACCOUNTING.
                accountingApps.add(createAuthCustomData(application));
            }

        }
        return accountingApps;
    }

    /**
     * Get application's AuthCustomData from ApplicationInfo.
     * @param application ApplicationInfo
     * @return AuthCustomData
     */
    public static AuthCustomData createAuthCustomData(ApplicationInfo application) {

        // Requires application.metaData to be non-null, since every flag is read from it; each
        // caller in this class checks this first. Missing keys read as false, so a package with
        // unrelated meta-data yields an empty kind set and all four UI flags false.
        Set<AuthCustomKind> kinds = new HashSet<>();
        setAuthCustomKindSet(application, kinds);

        AuthCustomData customAuthData = new AuthCustomData(application.packageName, kinds);
        // The four UI options below are read independently of the kinds, so a package can set them
        // without declaring LOGIN_UI.
        customAuthData.setNotifyAuthScreenDispState(application.metaData
                .getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.ui.NOTIFY_AUTH_SCREEN_DISP_STATE"));

        customAuthData.setIsOneshotAuthScreeenCustomize(application.metaData
                .getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.ui.OneshotAuth"));

        customAuthData.setIsColorModeAuthScreenCustomize(application.metaData
                .getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.ui.ColorModeAuth"));

        customAuthData.setIsNoWakeSilentLogin(application.metaData
                .getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.ui.noWakeSilentLogin"));

        DebugLogger.outputDebugLog(TAG, "packageName[" + customAuthData.getRequestAppName()
                + "] list[" + customAuthData.getKindList() + "]" + " notifyAuthScreenDispState["
                + customAuthData.notifyAuthScreenDispState() + "]"
                + " isOneshotAuthScreenCustomize["
                + customAuthData.isOneshotAuthScreeenCustomize() + "]"
                + " isColorModeAuthScreenCustomize["
                + customAuthData.isColorModeAuthScreenCustomize() + "]"
                + " isNoWakeSilentLogin[" + customAuthData.isNoWakeSilentLogin() + "]");

        return customAuthData;
    }

    /**
     * Adds to the caller's set rather than returning a new one. Each of the three flags maps to
     * one kind, so the set ends up with zero to three members and never holds CUSTOM_NONE.
     */
    private static void setAuthCustomKindSet(ApplicationInfo application, Set<AuthCustomKind> kinds) {

        if (application.metaData.getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.login_ui")) {
            kinds.add(AuthCustomKind.LOGIN_UI);
        }
        if (application.metaData.getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.login_logic")) {
            kinds.add(AuthCustomKind.LOGIN_LOGIC);
        }
        if (application.metaData.getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.accounting")) {
            kinds.add(AuthCustomKind.ACCOUNTING);
        }
    }

    /**
     * Create AuthCustomData from preferences.
     * @param context context
     * @return List<AuthCustomData>
     */
    public static List<AuthCustomData> createAuthCustomDataListFromPreference(Context context) {
        List<AuthCustomData> list = new ArrayList<>();

        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // getAll returns every stored entry. The order of the resulting list follows the map's
        // iteration and is not fixed.
        Map<String, ?> datalist = pref.getAll();

        Set<String> keys = datalist.keySet();
        Iterator<String> ite = keys.iterator();
        while (ite.hasNext()) {
            String key = ite.next();
            // The cast relies on every value being a String, which holds for entries written by
            // addPreference.
            String value = (String) datalist.get(key);
            Set<AuthCustomKind> kinds = new HashSet<>();
            // Example: "login_ui,accounting" yields LOGIN_UI and ACCOUNTING. An empty value splits
            // into one empty name, which is unknown, so the kind set stays empty.
            setKindList(kinds, value);
            AuthCustomData data = new AuthCustomData(key, kinds);
            Log.d(TAG, "packageName[" + data.getRequestAppName() + "]");

            list.add(data);
        }

        return list;
    }

    /**
     * Get Custom Auth App Info from getPackageManager, except default custom auth apps.
     * @param context context
     * @return Map of package name to AuthCustomData
     */
    public static Map<String, AuthCustomData> getAuthCustomDataMapWithoutDefalutApp(Context context) {
        // Uses the same filter as the non-default branch of getEnabledAuthCustomData, but returns
        // every qualifying package, keyed by package name.
        Map<String, AuthCustomData> customAuthAppMap = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA);

        DebugLogger.outputDebugLog(TAG, "size:" + applications.size());
        for (ApplicationInfo application : applications) {
            if (application != null && application.metaData != null) {

                if (!application.metaData
                        .getBoolean("isDefaultCustomAuthApp")) {
                    AuthCustomData customAuthData = createAuthCustomData(application);
                    if (customAuthData.isAuthCustomApplication()) {
                        customAuthAppMap.put(application.packageName, customAuthData);
                        Log.d(TAG, "packageName[" + application.packageName + "]");
                    }
                }
            }
        }

        return customAuthAppMap;
    }

    /**
     * Requires a non-null string. Names are matched exactly, so spaces around the commas make a
     * name unknown.
     */
    private static void setKindList(Set<AuthCustomKind> customKinds, String kinds) {
        String[] kindArray = kinds.split(",");

        for (int i = 0; i < kindArray.length; i++) {
            AuthCustomKind authCustomKind = mConvertStringToAuthCustomKind.get(kindArray[i]);

            if (authCustomKind != null) {
                Log.d(TAG, "authCustomKind[" + kindArray[i] + "]");
                customKinds.add(authCustomKind);
            } else {
                Log.d(TAG, "authCustomKind is unknown[" + kindArray[i] + "]");
            }
        }
    }

    /**
     * Get application information from the manifest of the designated package.
     * @param context context
     * @param customAuthapp package name of Auth Customize app.
     * @return AuthCustomData
     */
    public static AuthCustomData createAuthCustomDataFromManifest(Context context, String customAuthapp) {

        // Unlike createAuthCustomData, this method accepts an unknown package or missing meta-data
        // and still returns an object named after the requested package, only with no kinds. The
        // UI option flags are not read here.
        Set<AuthCustomKind> kinds = new HashSet<>();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo application = null;
        try {
            application = packageManager.getApplicationInfo(customAuthapp,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged. application stays null, and the result built below has
            // an empty kind set.
            Log.e(TAG, "createAuthCustomDataFromManifest " + e.getClass().getSimpleName());
        }

        if(application != null && application.metaData != null){
            if (application.metaData.getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.login_ui")) {
                kinds.add(AuthCustomKind.LOGIN_UI);
            }

            if (application.metaData.getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.login_logic")) {
                kinds.add(AuthCustomKind.LOGIN_LOGIC);
            }

            if (application.metaData.getBoolean("jp.co.velralio.isdk.sdkservice.auth.custom.accounting")) {
                kinds.add(AuthCustomKind.ACCOUNTING);
            }
        }

        AuthCustomData customAuthData = new AuthCustomData(customAuthapp, kinds);

        return customAuthData;
    }

    /**
     * Add AuthCustomData into preferences.
     * @param context context
     * @param customAuthData AuthCustomData
     */
    public static void addPreference(Context context, AuthCustomData customAuthData) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Example: kinds LOGIN_UI and ACCOUNTING give "login_ui,accounting," and the trailing
        // comma is then removed. The order follows the set's iteration, and an empty set stores an
        // empty string.
        StringBuffer kinds = new StringBuffer();

        Set<AuthCustomKind> kindList = customAuthData.getKindList();
        Iterator<AuthCustomKind> ite = kindList.iterator();
        while (ite.hasNext()) {
            kinds.append(mConvertAuthCustomKindToString.get(ite.next()) + ",");
        }

        if (kinds.length() > 0) {
            kinds.deleteCharAt(kinds.length() - 1);
        }

        // Keyed by request app name, so writing the same package again replaces its earlier entry.
        editor.putString(customAuthData.getRequestAppName(), kinds.toString());
        // commit writes synchronously, so a following read of the file sees the new value.
        editor.commit();
    }

    /**
     * Update all data into preferences.
     * @param context context
     * @param customAuthDataList List<AuthCustomData>
     */
    public static void updatePreferences(Context context, List<AuthCustomData> customAuthDataList) {
        // delete all data.
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The clear is committed on its own before any entry is added, because addPreference opens
        // its own editor. Afterwards the file holds exactly the given list.
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
        // update all data.
        for (int i = 0; i < customAuthDataList.size(); i++) {
            addPreference(context, customAuthDataList.get(i));
        }
    }

    /**
     * Delete designated data from preferences.
     * @param context context
     * @param key key string for preferences
     * @return boolean
     */
    public static boolean removePreference(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Checked before removing so that the result can report whether the key existed.
        boolean hasValue = pref.contains(key);
        editor.remove(key);

        // The non-short-circuit & makes commit run even when the key was absent. The result is
        // true only if the key existed and the write succeeded.
        return hasValue & editor.commit();
    }

    /**
     * Set AuthCustomApp install Flag.
     */
    public static void setAuthCustomAppInstalled() {
        mIsAuthCustomAppInstalled = true;
    }

    /**
     * Set AuthCustomApp Uninstall Flag.
     */
    public static void setAuthCustomAppUninstalled() {
        mIsAuthCustomAppUninstalled = true;
    }

    /**
     * Check install/uninstall flag of AuthCustomApp.
     * @return true: install or uninstall AuthCustoApp<br>
     *         false: No install or uninstall AuthCustomApp
     */
    public static boolean isAuthCustomAppNeedsRestart() {
        // True after either event until cleared; both setters only ever set their flag to true.
        return mIsAuthCustomAppInstalled || mIsAuthCustomAppUninstalled;
    }

    /**
     * Clear install/uninstall flag of AuthCustomApp.
     */
    public static void clearAuthCustomAppNeedsRestart() {
        mIsAuthCustomAppInstalled = false;
        mIsAuthCustomAppUninstalled = false;
    }
}
