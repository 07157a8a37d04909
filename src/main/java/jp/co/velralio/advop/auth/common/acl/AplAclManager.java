/*
 * Keeps a per-application access list for launcher activities and legacy apps, and answers
 * broadcast requests that read or change it. The first getInstance builds mAclList from installed
 * launcher activities and legacy apps. It sorts each entry into the limited or unlimited map using
 * the value stored in AclSettingPrefs and the default user's disable list held by
 * AclUserInfoManager, then registers AplAclReceiver. GET_ACL_LIST and SET_ACL_LIST broadcasts are
 * answered with result broadcasts keyed by component strings of the form "package/class". Set
 * requests are staged in a SetAclListOperation and applied in three ordered passes. Login and
 * logout code calls setDisableAppList and its siblings, which put the list of disabled apps into
 * an Intent or Bundle from cached login-user state that initLoginUserInfo resets.
 */
package jp.co.velralio.advop.auth.common.acl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.acl.AclUserInfoManager.EnableGetUserAclDataListener;
import jp.co.velralio.advop.auth.common.ctl.LegacyAppStatusChangeListener;
import jp.co.velralio.advop.auth.common.ctl.LegacyAppStatusManager;
import jp.co.velralio.advop.auth.common.ctl.LegacyAppStatusManager.LegacyApp;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;

/**
 * Process-wide singleton whose state is held in plain fields shared by the receiver callbacks, the
 * AsyncTask callbacks and public callers; only mAclSettingLimitedMap is a concurrent map.
 */
public class AplAclManager {

    /** TAG */
    private static final String TAG = "Auth:AplAclMan";

    /** アプリ毎のACL設定取得要求 */
    private static final String GET_ACL_LIST = "jp.co.velralio.advop.auth.GET_ACL_LIST";

    /** アプリ毎のACL設定要求 */
    private static final String SET_ACL_LIST = "jp.co.velralio.advop.auth.SET_ACL_LIST";

    /** アプリ毎のACL設定レスポンス */
    private static final String GET_ACL_LIST_RESULT = "jp.co.velralio.advop.auth.GET_ACL_LIST_RESULT";

    /** アプリ毎のACL設定結果 */
    private static final String SET_ACL_LIST_RESULT = "jp.co.velralio.advop.auth.SET_ACL_LIST_RESULT";

    /** Extra Data - アプリ毎のACL設定のリクエストID * request/response共有 */
    private static final String REQUEST_ID = "REQUEST_ID";

    /** Extra Data - 結果コード */
    private static final String RESULT = "RESULT";

    /** Extra Data - リソースオブジェクト */
    private static final String EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

    /** Extra Data - アプリ毎のACL設定情報 */
    private static final String ACL_INFO = "ACL_INFO";

    /** Extra Data - 言語 */
    private static final String LANGUAGE = "LANGUAGE";

    /** Extra Data - アプリ名要求有無 */
    private static final String REQUEST_ACTIBITY_NAME = "REQUEST_ACTIBITY_NAME";

    /** Extra Data - アプリ毎のACL設定情報のアプリ名 */
    private static final String ACTIVITY_NAME = "ACTIVITY_NAME";

    /** Extra Data - アプリ毎のACL設定情報の実行設定 */
    private static final String ACL_SETTING = "ACL_SETTING";

    /** Extra Data - アプリ毎のACL設定情報のデフォルト利用可否 */
    private static final String DEFAULT_USABLE = "DEFAULT_USABLE";

    /** ACL設定結果 */
    public static final int SUCCESS = 0;

    /** ACL設定結果 */
    public static final int INVALID_PARAM = 1;

    /** ACL設定結果 */
    public static final int NOT_SUPPORTED = 2;

    /** ACL設定結果 */
    public static final int FILE_ERROR = 3;

    /** ACL設定結果 */
    public static final int HDD_NOT_READY = 4;

    /** ACL設定結果 */
    public static final int BUSY = 5;

    /** ACL設定結果 */
    public static final int OTHER_ERROR = 6;

    /** ACL対象外パッケージ */
    private static final String SIMPLE_PRINTER = "jp.co.velralio.advop.simpleprinter";

    /** ACL対象外コンポーネント */
    private static final String LEGACY_PRINTER = "jp.co.velralio.advop.legacyappmanager/3";

    /** ACL対象外パッケージ */
    private static final String ZOO = "jp.co.velralio.isdk.appsite";

    /** ACL対象外パッケージ */
    private static final String GALLERY = "com.android.gallery3d";

    /** ACL対象外パッケージ */
    private static final String INITIAL_SETTING = "jp.co.velralio.advop.settingsroot";

    /** ACL対象外パッケージ */
    private static final String QUICK_CARD_AUTH = "jp.co.velralio.advop.simpleauth";

    /** ACL対象外パッケージ */
    private static final String MANUAL = "jp.co.velralio.advop.manual";

    /** レガシーアプリのコンポーネント名の接頭辞 */
    static final String LEGACY_PACKAGE = "jp.co.velralio.advop.legacyappmanager/";

    /** TOPアイコン登録通知 Broadcast Action */
    private static final String TOP_MFPICON_REGISTED = "com.android.launcher.action.TOP_MFPICON_REGISTED";

    /** System Status変更通知 */
    private static final String CHANGE_RESOURCE_SYSCONFIG = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysconfig";

    /** Auth Status変更通知 */
    private static final String ACTION_DID_CHANGE_RESOURCE_AUTH_DEVICE_STATUS = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus";

    /** AppAclInfo変更通知 */
    private static final String ACTION_DID_CHANGE_RESOURCE_APP_ACL_INFO_GET = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AppAclInfoGet";

    /**
     * AppAclInfo 有効
     */
    private static final int APP_ACL_INFO_ENABLE = 1;

    /** legacyappmanager モード解除要求 */
    private static final String ACTION_INT_MODE_RETURN_HOME="jp.co.velralio.advop.legacyappmanager.INT_MODE_RETURN_HOME";

    /** パラメータ情報 */
    private static final String EXTRA_RETURN_HOME = "return_home";

    /** パラメータ情報 */
    private static final String EXTRA_PACKAGE = "package";

    /** 初期設定共通要求 */
    private static final String ACTION_REQ_INIT_AUTH_INFO = "jp.co.velralio.initialize.action.REQ_INIT_AUTH_INFO";

    /** 初期設定共通応答 */
    private static final String ACTION_RES_INIT_AUTH_INFO = "jp.co.velralio.initialize.action.RES_INIT_AUTH_INFO";

    /** パラメータ情報 */
    private static final String EXTRA_IS_DATA_ERASE_EXEC_REQ = "isDataEraseExecReq";

    /** パラメータ情報 */
    private static final String EXTRA_RESULT = "result";

    /** ログイン時の実行可否 */
    private static final String UNLIMITED = "unlimited";
    /**
     * LIMITED and UNLIMITED are the values of ACL_SETTING, USABLE and UNUSABLE are the values of
     * DEFAULT_USABLE, and DISABLE_APP_LIST is the key used for both Intent extras and Bundle
     * entries.
     */
    private static final String LIMITED = "limited";
    private static final String USABLE = "usable";
    private static final String UNUSABLE = "unusable";
    private static final String DISABLE_APP_LIST = "disable_app_list";

    /** コンポーネント文字列の最大文字数 */
    private static final int COMPONENT_LENGTH_MAX = 128;

    /** ログイン種別 ログイン */
    private static final int TICKET_INFO_LOGIN = 1;

    /** ACLユーザーIDデフォルトユーザー */
    public static long ENTRY_ID_DEFAULT_USER = -2;

    /**
     * Created eagerly with no context; getInstance completes initialization on its first call.
     */
    private static AplAclManager sInstance = new AplAclManager();

    /**
     * Application context; a non-null value marks the singleton as initialized, so it is set only
     * once.
     */
    private Context mContext = null;

    private AplAclReceiver mReceiver = null;

    private AclUserInfoManager mAclUserInfoManager = null;

    private AclSettingPrefs mAclSettingPrefs = null;

    private AclSettingEnableManager mAclSettingEnableManager = null;

    /**
     * Component strings, either "package/class" for launcher activities or LEGACY_PACKAGE plus an
     * id for legacy apps; a SET request ignores any key not listed here.
     */
    ArrayList<String> mAclList = new ArrayList<String>();

    /**
     * Entry id whose disable list is cached in mDisableAppListLoginUser; initLoginUserInfo sets it
     * back to 0.
     */
    private long mLoginUserEntryId;

    /**
     * Thread id of the first getInstance caller; nothing in this class reads it.
     */
    public long mThreadId;

    /**
     * Excluded entries, matched against the package name for launcher activities and against the
     * full component string for legacy apps; in OEM mode makeAclList adds further packages at
     * startup.
     */
    ArrayList<String> mNotAclList = new ArrayList<String>();

    /**
     * Limited components mapped to their setting; initAllAplInfo replaces the instance, so a
     * SetAclListOperation must be built after that call to see the new map.
     */
    ConcurrentHashMap<String, AclSetting> mAclSettingLimitedMap = new ConcurrentHashMap<String, AclSetting>();

    /**
     * Unlimited components mapped to their setting; getAclUnlimitedList hands out this map itself,
     * and initAllAplInfo replaces it with a new instance.
     */
    HashMap<String, AclSetting> mAclSettingUnlimitedMap = new HashMap<String, AclSetting>();

    /**
     * Cached disable list of the current login user, returned again for repeat logins of the same
     * entry id; on the external-auth path it can be set to null.
     */
    public ArrayList<String> mDisableAppListLoginUser = new ArrayList<String>();

    private AuthenticationServer mServer = null;

    /**
     * Non-null once an external-auth result has been reported; it selects the merge path in
     * setDisableAppList.
     */
    private String mUserIdExternalAuth = null;

    // for external auth
    private ArrayList<String> mDisableAppListExternalAuth = new ArrayList<String>();

    /**
     * Set once TOP_MFPICON_REGISTED has arrived; nothing in this class resets it.
     */
    private boolean mIsTopMfpiconRegisteredReceived = false;

    /**
     * One of the two conditions that let a login through in setDisableAppList without an
     * IllegalStateException.
     */
    private boolean isRunSendTask = false;

    private LegacyAppStatusManager mLegacyAppStatusManager = null;

    /**
     * Listener registered in init; it adds legacy apps to the list when they become available.
     */
    private LegacyAppStatusChangeListener mLegacyAppStatusChangeListener = new LegacyAppStatusChangeListenerImpl();

    /**
     * Constructor
     */
    private AplAclManager() {

    }

    /**
     * Gets single instance of AplAclManager.
     *
     * @param context
     *            context
     */
    public static AplAclManager getInstance(Context context) {
        // Only the first call initializes; any context passed later is ignored.
        if (sInstance.mContext == null) {
            // Keeps the application context, so the singleton does not hold on to a caller's
            // Activity or Service.
            sInstance.mContext = context.getApplicationContext();
            sInstance.mThreadId = Thread.currentThread().getId();
            sInstance.init();
        }
        return sInstance;
    }

    /**
     * init
     */
    private void init() {
        Log.d(TAG, "init");
        // Must run before makeAclList, which filters every component through mNotAclList.
        setNotAclList();
        mAclUserInfoManager = new AclUserInfoManager(mContext, this);
        mAclSettingPrefs = new AclSettingPrefs(mContext);
        // The enable manager and the user-info manager refer to each other, so both must exist
        // before the setter on the next line links them.
        mAclSettingEnableManager = new AclSettingEnableManager(this, mAclUserInfoManager);
        mAclUserInfoManager.setAclSettingEnableMnager(mAclSettingEnableManager);
        mLegacyAppStatusManager = LegacyAppStatusManager.getInstance(mContext);
        // Registered before the list is built, so legacy apps that become available later are
        // still added.
        mLegacyAppStatusManager.registerListener(mLegacyAppStatusChangeListener);
        // Needs mAclSettingPrefs and mAclUserInfoManager, because the stored setting and the
        // default-user disable list decide which map each entry goes into.
        makeAclList();
        // Registered last, so GET and SET requests never see a half-built list.
        registerReceiver();
    }

    /**
     * registerReceiver
     */
    private void registerReceiver() {
        // Guards against registering the same receiver twice.
        if (mReceiver == null) {
            mReceiver = new AplAclReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(GET_ACL_LIST);
            filter.addAction(SET_ACL_LIST);
            filter.addAction(TOP_MFPICON_REGISTED);
            filter.addAction(CHANGE_RESOURCE_SYSCONFIG);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_AUTH_DEVICE_STATUS);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_APP_ACL_INFO_GET);
            filter.addAction(ACTION_REQ_INIT_AUTH_INFO);
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    /**
     * get_acl_list
     *
     * @param context
     *            context
     * @param intent
     *            intent
     */
    private void receiveGetAclList(Context context, Intent intent) {
        String requestId = intent.getStringExtra(REQUEST_ID);
        String lang  = intent.getStringExtra(LANGUAGE);
        // Display names are included only when the caller asks for them; a missing extra means no
        // names.
        boolean isReqeuestedActivityName = intent.getBooleanExtra(REQUEST_ACTIBITY_NAME, false);
        // An unrecognized or missing language falls back to English (see getLocale).
        Locale locale = getLocale(lang);
        Log.i(TAG, "receiveGetAclList requestId:" + requestId + " language:" + lang + " isRequestedActivityName:" + isReqeuestedActivityName + " locale:" + locale);
        HashMap<String, HashMap<String, String>> aclInfo = new HashMap<String, HashMap<String, String>>();
        // Scanning launcher activities also appends newly installed components to mAclList, so a
        // GET must come before a SET can touch apps installed since startup.
        aclInfo = makeAclInfoSDKApl(aclInfo, isReqeuestedActivityName, locale);
        if (mLegacyAppStatusManager.isLegacyAppEnabled()) {
            // Legacy entries are added only while legacy apps are enabled; they go into the same
            // map after the launcher activities.
            aclInfo = makeAclInfoLegacyApl(aclInfo, isReqeuestedActivityName, locale);
        }
        Log.d(TAG, "aclInfo[" + aclInfo + "]");
        Intent intentResAclList = new Intent();
        intentResAclList.setAction(GET_ACL_LIST_RESULT);
        // HashMap is Serializable, so the nested map travels as a single extra.
        intentResAclList.putExtra(ACL_INFO, aclInfo);
        // The request id is echoed only when one was sent, so callers can match the reply to their
        // request.
        if (requestId != null) {
            intentResAclList.putExtra(REQUEST_ID, requestId);
        }
        context.sendBroadcast(intentResAclList);
    }

    /**
     * outputActivityLabel
     *
     * @param locale
     *            locale
     * @param r
     *            r
     * @return String String (null if the label could not be resolved)
     */
    private String outputActivityLabel(Locale locale, ResolveInfo r) {
        // Returns null when the ResolveInfo lacks activity or application info, or when the
        // package cannot be opened; returns an empty string when no label is found.
        String result = null;
        int labelId = 0;
        String retVal = null;
        if (r != null && r.activityInfo != null
                && r.activityInfo.applicationInfo != null
                && r.activityInfo.name != null) {
            // Used only in the error log below.
            labelId = r.labelRes;
        } else {
            return retVal;
        }
        try {
            Context pcg = mContext.createPackageContext(r.activityInfo.applicationInfo.packageName, 0);
            Resources resources = pcg.getResources();
            Configuration config = resources.getConfiguration();
            // Switches the target package's resources to the requested locale before any label id
            // is resolved; getDisplayName restores the default afterwards.
            config.locale = locale;
            resources.updateConfiguration(config, null);
            /* resolve local name. */
            if (r.nonLocalizedLabel != null) {
                result = r.nonLocalizedLabel.toString();
            } else {
                try {
                    if (r.labelRes != 0) {
                        result = resources.getText(r.labelRes).toString();
                    }
                } catch (Exception resources_e) {
                    Log.e(TAG, "labelRes[" + labelId + "]");
                }
            }

            // Each fallback runs only while nothing has been found, so a label set on the intent
            // filter takes priority over the activity's or the application's own label.
            if (result == null) {
                ComponentInfo ci = r.activityInfo;
                try {
                    if (ci.labelRes != 0) {
                        result = resources.getText(ci.labelRes).toString();
                    }
                } catch (Exception resources_e) {
                    Log.e(TAG, "ci.labelRes[" + ci.labelRes + "]");
                }

                if (result == null) {
                    if (ci.nonLocalizedLabel != null) {
                        result = ci.nonLocalizedLabel.toString();
                    }
                    if (result == null) {
                        ApplicationInfo ai = r.activityInfo.applicationInfo;
                        if (ai.nonLocalizedLabel != null) {
                            result = ai.nonLocalizedLabel.toString();
                        }
                        try {
                            if (result == null && ai.labelRes != 0) {
                                result = resources.getText(ai.labelRes).toString();
                            }
                        } catch (Exception resources_e) {
                            Log.e(TAG, "ci.labelRes[" + ai.labelRes + "]");
                        }
                    }
                }
            }
            // A component with no label at all is reported with an empty string, not with null.
            if (result != null) {
                retVal = result;
            } else {
                retVal = "";
            }
        } catch (NameNotFoundException e) {
            Log.e(TAG, "", e);
        }
        return retVal;
    }

    /**
     * makeAclInfoSDKApl
     *
     * @param aclInfo
     *            aclInfo
     * @param isReqeuestedActivityName
     *            isReqeuestedActivityName
     * @param locale
     *            locale
     * @return aclInfo aclInfo
     */
    private HashMap<String, HashMap<String, String>> makeAclInfoSDKApl(HashMap<String, HashMap<String, String>> aclInfo, boolean isReqeuestedActivityName, Locale locale) {
        // Returns launcher activities only (MAIN with LAUNCHER), with metadata loaded.
        List<ResolveInfo> installedPackages = getInstalledPackage();
        if (installedPackages != null) {
            for (ResolveInfo r : installedPackages) {
                // Entries without a package or class name cannot form a key and are skipped.
                if (r == null || r.activityInfo == null || r.activityInfo.packageName == null || r.activityInfo.name == null) {
                    /* skip this application */
                    continue;
                }

                String androidPackage = r.activityInfo.packageName;
                String androidClassName = r.activityInfo.name;

                // Example: package "com.example.app" and class "com.example.app.Main" give
                // "com.example.app/com.example.app.Main".
                String key = androidPackage + "/" + androidClassName;
                // Excluded packages and keys longer than COMPONENT_LENGTH_MAX are left out of both
                // the reply and mAclList.
                if (!mNotAclList.contains(androidPackage) && !checkComponentNameMoreThanMoreThanMaxLength(key)) {
                    HashMap<String, String> appList = new HashMap<String, String>();
                    // A stored value of APP_ACL_INFO_ENABLE means limited. DEFAULT_USABLE then
                    // shows whether the default user may run the app; for example, a key in the
                    // default user's disable list gives {limited, unusable}.
                    if (mAclSettingPrefs.loadAclSetting(key) == APP_ACL_INFO_ENABLE) {
                        appList.put(ACL_SETTING, LIMITED);
                        if (mAclUserInfoManager.getDisableAppList(ENTRY_ID_DEFAULT_USER).contains(key)) {
                            appList.put(DEFAULT_USABLE, UNUSABLE);
                        } else {
                            appList.put(DEFAULT_USABLE, USABLE);
                        }
                    } else { // unlimited
                        appList.put(ACL_SETTING, UNLIMITED);
                        // Unlimited entries carry an empty DEFAULT_USABLE, because the default
                        // user's permission does not apply to them.
                        appList.put(DEFAULT_USABLE, "");
                    }
                    if (isReqeuestedActivityName) {
                        String activityName = getDisplayName(r, locale);
                        appList.put(ACTIVITY_NAME, activityName);
                    }
                    aclInfo.put(key, appList);
                    // Append only, with a contains check so repeated GETs do not add duplicates.
                    if (!mAclList.contains(key)) {
                        Log.i(TAG, "mAclList add:" + key);
                        mAclList.add(key);
                    }
                }
            }
        }
        return aclInfo;
    }

    private HashMap<String, HashMap<String, String>> makeAclInfoLegacyApl(HashMap<String, HashMap<String, String>> aclInfo, boolean isReqeuestedActivityName, Locale locale) {
        // Unavailable legacy apps are reported too when they have a stored limited setting, so
        // their restriction stays visible and can still be changed.
        Set<LegacyApp> availableLegacyApps = mLegacyAppStatusManager.getAvailableLegacyApps();
        Set<LegacyApp> unAvailableLegacyApps = mLegacyAppStatusManager.getUnavailableLegacyApps();
        for (LegacyApp unAvailableLegacyApp : unAvailableLegacyApps) {
            String componentName = getLegacyAppComponentName(unAvailableLegacyApp);
            if (getAclSetting(componentName)) {
                // Adds into the set obtained from getAvailableLegacyApps, so the loop below covers
                // both groups.
                availableLegacyApps.add(unAvailableLegacyApp);
            }
        }
        for (LegacyApp availableLegacyApp : availableLegacyApps) {
            HashMap<String, String> appList = new HashMap<String, String>();
            String componentName = getLegacyAppComponentName(availableLegacyApp);
            // Matched on the full component string, which is how LEGACY_PRINTER, built as
            // LEGACY_PACKAGE plus an id, is excluded.
            if (!mNotAclList.contains(componentName)) {
                if (mAclSettingPrefs.loadAclSetting(componentName) == APP_ACL_INFO_ENABLE) {
                    appList.put(ACL_SETTING, LIMITED);
                    if (mAclUserInfoManager.getDisableAppList(ENTRY_ID_DEFAULT_USER).contains(componentName)) {
                        appList.put(DEFAULT_USABLE, UNUSABLE);
                    } else {
                        appList.put(DEFAULT_USABLE, USABLE);
                    }
                } else { // unlimited
                    appList.put(ACL_SETTING, UNLIMITED);
                    appList.put(DEFAULT_USABLE, "");
                }
                if (isReqeuestedActivityName) {
                    // Legacy app names come from this app's own string resources, looked up by the
                    // id the legacy app supplies.
                    String displayName = getLegacyAppDisplayName(availableLegacyApp.getNameResourceId(), locale);
                    appList.put(ACTIVITY_NAME, displayName);
                }
                aclInfo.put(componentName, appList);
                if (!mAclList.contains(componentName)) {
                    Log.i(TAG, "mAclList add:" + componentName);
                    mAclList.add(componentName);
                }
            }
        }
        return aclInfo;
    }

    private String getLegacyAppComponentName(LegacyApp legacyApp) {
        // Example: a legacy id of 5 gives LEGACY_PACKAGE followed by "5". The same string is used
        // as the key in the lists, the maps and the prefs.
        return LEGACY_PACKAGE + legacyApp.getLegacyAppId();
    }

    /**
     * getLocale
     *
     * @param lang
     *            lang
     * @return locale locale
     */
    private Locale getLocale(String lang) {
        Locale locale = Locale.ENGLISH; // English default.
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale l : locales) {
            // Compared against Locale.toString, which uses underscores. For example, "ja_JP"
            // matches, while "ja-JP" or null fall through to English.
            if (l.toString().equals(lang)) {
                return l;
            }
        }
        Log.i(TAG, "getLocale unsupported lang:" + lang);
        return locale;
    }

    /**
     * getDisplayName
     *
     * @param r
     *            r
     * @param locale
     *            locale
     * @return String String
     */
    private String getDisplayName(ResolveInfo r, Locale locale) {
        // Stays empty only when the package cannot be opened; outputActivityLabel may itself
        // return null, and that null is passed through.
        String displayName = "";
        try {
            Context pcg = mContext.createPackageContext(r.activityInfo.applicationInfo.packageName, 0);
            Resources resources = pcg.getResources();
            Configuration config = resources.getConfiguration();

            // Sets the requested locale on the package resources before the label lookup;
            // outputActivityLabel repeats this on a context of its own.
            config.locale = locale;
            resources.updateConfiguration(config, null);
            displayName = outputActivityLabel(locale, r);
            // Restores the device default, so the requested locale does not stay on these
            // resources after the call.
            config.locale = Locale.getDefault();
            resources.updateConfiguration(config, null);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getDisplayName NameNotFoundException");
        }
        return displayName;
    }

    private String getLegacyAppDisplayName(int stringResourceId, Locale locale) {
        String displayName = "";
        try {
            // Legacy names live in this app's own package, so its resources are switched to the
            // requested locale and switched back after the lookup.
            Context pcg = mContext.createPackageContext(mContext.getPackageName(), 0);
            Resources resources = pcg.getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, null);
            // Resolved through the package context, whose resources were just set to the requested
            // locale.
            displayName = pcg.getString(stringResourceId);
            config.locale = Locale.getDefault();
            resources.updateConfiguration(config, null);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getDisplayName NameNotFoundException");
        }
        return displayName;
    }

    /**
     * setacl_list
     *
     * @param context
     *            context
     * @param intent
     *            intent
     */
    @SuppressWarnings("unchecked")
    private void receiveSetAppAcl(Context context, Intent intent) {
        String requestId = intent.getStringExtra(REQUEST_ID);
        // A true INIT value replaces the whole configuration: every stored setting is cleared, and
        // only the entries sent in this request end up limited.
        boolean init = intent.getBooleanExtra("INIT", false);
        Log.i(TAG, "receiveSetAppAcl requestId:" + requestId + " init:" + init);
        HashMap<String, HashMap<String, String>> setAclList = null;
        try {
            // A wrong extra type is answered with INVALID_PARAM before any state changes.
            setAclList = (HashMap<String, HashMap<String, String>>) intent.getSerializableExtra(ACL_INFO);
        } catch (ClassCastException e) {
            sendSetAppAclResult(context, requestId, INVALID_PARAM);
            return;
        }

        if (init) {
            // Runs before the SetAclListOperation is built, so the operation receives the newly
            // created maps, not the discarded ones.
            initAllAplInfo();
        }

        // Starts a batch of preference edits that the staged operation writes through.
        mAclSettingPrefs.initEditor();
        SetAclListOperation setAclListOperation = new SetAclListOperation(mAclUserInfoManager, mAclSettingPrefs, mAclSettingLimitedMap, mAclSettingUnlimitedMap);
        for (Entry<String, HashMap<String, String>> entry : setAclList.entrySet()) {
            String activityname = entry.getKey();
            // Keys unknown to mAclList are only logged; send a GET first so newly installed
            // components get listed.
            if (activityname != null && mAclList.contains(activityname)) {
                // Over-long component names are skipped silently and get no error result.
                if (checkComponentNameMoreThanMoreThanMaxLength(activityname)) {
                    /* skip this application */
                    continue;
                }
                boolean aclSetting = false;
                // A missing ACL_SETTING aborts the whole request with INVALID_PARAM before any of
                // the three apply passes run, so entries staged so far are never applied.
                if (entry.getValue().get(ACL_SETTING) == null) {
                    Log.e(TAG, "receiveSetAppAcl aclSetting is null");
                    sendSetAppAclResult(context, requestId, INVALID_PARAM);
                    return;
                }
                // Only the exact string "limited" means limited; "unlimited", or any other value,
                // is treated as unlimited.
                if (entry.getValue().get(ACL_SETTING).equals(LIMITED)) {
                    aclSetting = true;
                }
                boolean defaultUsable = false;
                // A missing DEFAULT_USABLE, or any value other than "usable", means the default
                // user may not run the app.
                if (entry.getValue().get(DEFAULT_USABLE) != null) {
                    if (entry.getValue().get(DEFAULT_USABLE).equals(USABLE)) {
                        defaultUsable = true;
                    }
                }
                setAclSetting(activityname, aclSetting, defaultUsable, init, setAclListOperation);
            } else {
                Log.e(TAG, "receiveSetAppAcl parameter NG:");
            }
        }

        int result = SUCCESS;

        // The passes run in a fixed order: default-user permission changes, then the switch to
        // unlimited, then the switch to limited. The first non-zero result is returned to the
        // caller and the later passes are skipped.
        result = setAclListOperation.doAddDefaultAclChangeApl(ENTRY_ID_DEFAULT_USER);
        if (result != 0) {
            sendSetAppAclResult(context, requestId, result);
            Log.e(TAG, "error updateResult[" + result + "]");
            return;
        }

        // Component strings of legacy apps that are currently unavailable; LinkedHashSet removes
        // duplicates and keeps their order for doAddUnlimitedApl.
        Set<String> unavalableLegacyAppComponentNames = new LinkedHashSet<String>();
        for (LegacyApp legacyApp : mLegacyAppStatusManager.getUnavailableLegacyApps()) {
            unavalableLegacyAppComponentNames.add(getLegacyAppComponentName(legacyApp));
        }

        result = setAclListOperation.doAddUnlimitedApl(mAclList, unavalableLegacyAppComponentNames);
        if (result != 0) {
            sendSetAppAclResult(context, requestId, result);
            Log.e(TAG, "error deleteResult[" + result + "]");
            return;
        }

        result = setAclListOperation.doAddLimitedApl();
        if (result != 0) {
            sendSetAppAclResult(context, requestId, result);
            Log.e(TAG, "error insertResult[" + result + "]");
            return;
        }

        // Reached only when all three passes returned 0, so the result sent here is SUCCESS.
        sendSetAppAclResult(context, requestId, result);
    }

    /**
     * sendSetAppAclResult
     *
     * @param context
     *            context
     * @param id
     *            id
     * @param res
     *            res
     */
    private void sendSetAppAclResult(Context context, String id, int res) {
        // The reply is rebuilt from the stored settings of every listed component, not from the
        // request, so even an error reply shows the state that is in effect.
        Log.i(TAG, "sendSetAppAclResult id:" + id + " res:" + res);
        HashMap<String, HashMap<String, String>> aclInfo = new HashMap<String, HashMap<String, String>>();
        for (String c : mAclList) {
            HashMap<String, String> appList = new HashMap<String, String>();
            // Uses the same encoding as the GET reply, so both broadcasts can be read the same
            // way.
            if (mAclSettingPrefs.loadAclSetting(c) == APP_ACL_INFO_ENABLE) {
                appList.put(ACL_SETTING, LIMITED);
                if (mAclUserInfoManager.getDisableAppList(ENTRY_ID_DEFAULT_USER).contains(c)) {
                    appList.put(DEFAULT_USABLE, UNUSABLE);
                } else {
                    appList.put(DEFAULT_USABLE, USABLE);
                }
            } else { // unlimited
                appList.put(ACL_SETTING, UNLIMITED);
                appList.put(DEFAULT_USABLE, "");
            }
            aclInfo.put(c, appList);
        }
        Intent intentResAclList = new Intent();
        intentResAclList.setAction(SET_ACL_LIST_RESULT);
        intentResAclList.putExtra(ACL_INFO, aclInfo);
        intentResAclList.putExtra(RESULT, res);
        if (id != null) {
            intentResAclList.putExtra(REQUEST_ID, id);
        }
        context.sendBroadcast(intentResAclList);
    }

    /**
     * setDisableAppList
     *
     * @param intent
     *            intent
     */
    public void setDisableAppList(Intent intent) {
        ArrayList<String> listDisable;
        ArrayList<String> empList = new ArrayList<String>();
        // A value of TICKET_INFO_LOGIN means a login; any other value, including a missing extra,
        // takes the logout branch.
        int ticketInfo = intent.getIntExtra("ticket_info_exist", 0);

        // The entry id arrives as a double and is truncated, so 12.0 becomes 12 and a missing
        // value becomes 0.
        long entryId = (long) intent.getDoubleExtra("ticket_info_entryid", 0.0);
        String userId = intent.getStringExtra("user_id");
        Log.i(TAG, "setDisableAppList ticketInfo:" + ticketInfo + " entryId:" + entryId + " userId:" + userId);
        if (mAclSettingEnableManager == null) {
            // Without the enable manager, every limited component is reported as disabled.
            listDisable = new ArrayList<String>(getAclLimitedList().keySet());
            intent.putExtra(DISABLE_APP_LIST, listDisable);
        } else {
            // Enable states 0 and 2 produce an empty list, so nothing is blocked.
            if (mAclSettingEnableManager.getAclSettingEnabled() == 0 || mAclSettingEnableManager.getAclSettingEnabled() == 2) {
                intent.putExtra(DISABLE_APP_LIST, empList);
            } else {
                if (ticketInfo == TICKET_INFO_LOGIN) {
                    // Users that fall outside the access list get an empty list, and any cached
                    // login state is cleared.
                    if (isLoginExcludedAclUser(intent)) {
                        intent.putExtra(DISABLE_APP_LIST, empList);
                        initLoginUserInfo();
                    } else {
                        // A login that is neither allowed by setRunTask nor by user data being
                        // available throws IllegalStateException, and the intent is left without
                        // the extra.
                        if (isRunSendTask || mAclUserInfoManager.isEnableGetUserAclData()) {
                            // do nothing
                        } else {
                            if (ticketInfo == TICKET_INFO_LOGIN) {
                                throw new IllegalStateException();
                            }
                        }

                        // A repeat login of the cached entry id reuses the cached list. After
                        // initLoginUserInfo the id is 0, so a login whose entry id is missing
                        // matches it and gets the empty list.
                        if (mLoginUserEntryId == entryId) {
                            Log.i(TAG, "same user login");
                            intent.putExtra(DISABLE_APP_LIST, mDisableAppListLoginUser);
                        } else {
                            if (mUserIdExternalAuth == null) {
                                // Without external auth the internal per-entry list is used
                                // directly, and the same list is cached for repeat logins.
                                intent.putExtra(DISABLE_APP_LIST, mAclUserInfoManager.getDisableAppList(entryId));
                                mDisableAppListLoginUser = mAclUserInfoManager.getDisableAppList(entryId);
                            } else {
                                Log.i(TAG, "setDisableAppList external auth");
                                ArrayList<String> disableAppListMerged = new ArrayList<String>();
                                ArrayList<String> disableAppListInternalData = mAclUserInfoManager.getDisableAppList(entryId);
                                // When the entry has no list of its own, the default user's list
                                // is used instead.
                                if (mAclUserInfoManager.getDisableAppList(entryId) == null) {
                                    disableAppListInternalData = mAclUserInfoManager.getDisableAppList(ENTRY_ID_DEFAULT_USER);
                                }

                                // If either side is missing, the internal list (possibly null) is
                                // used as it is.
                                if (mDisableAppListExternalAuth == null || disableAppListInternalData == null) {
                                    Log.i(TAG, "setDisableAppList external auth　mDisableAppListExternalAuth is null");
                                    disableAppListMerged = disableAppListInternalData;
                                } else if (!mDisableAppListExternalAuth.isEmpty()) {
                                    for (String disableAppExternalAuth : mDisableAppListExternalAuth) {
                                        Log.i(TAG, "setDisableAppList external auth mDisableAppListExternalAuth:" + disableAppExternalAuth);
                                        if (disableAppListInternalData.contains(disableAppExternalAuth)) {
                                            Log.i(TAG, "setDisableAppList external auth contain:" + disableAppExternalAuth);
                                            disableAppListMerged.add(disableAppExternalAuth);
                                        }
                                    }
                                }
                                intent.putExtra(DISABLE_APP_LIST, disableAppListMerged);
                                mDisableAppListLoginUser = disableAppListMerged;
                            }
                            // Records the entry id only on the path that built a new list, so the
                            // next login with this id takes the cached branch.
                            mLoginUserEntryId = entryId;

                            if (mDisableAppListLoginUser != null) {
                                for (String li : mDisableAppListLoginUser) {
                                    Log.i(TAG, "sendDisableAppList listLogin:" + li);
                                }
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "setDisableAppList logout");
                    // On logout every limited component is disabled and the cached login state is
                    // reset.
                    listDisable = new ArrayList<String>(getAclLimitedList().keySet());
                    intent.putExtra(DISABLE_APP_LIST, listDisable);
                    initLoginUserInfo();
                    if (listDisable != null) {
                        for (String li : listDisable) {
                            Log.i(TAG, "sendDisableAppList listLogout:" + li);
                        }
                    }
                }
            }
        }
    }

    private boolean isLoginExcludedAclUser(Intent intent) {
        boolean machineAdmin = intent.getBooleanExtra("machine_admin", false);
        boolean userAdmin = intent.getBooleanExtra("user_admin", false);
        boolean docAdmin = intent.getBooleanExtra("doc_admin", false);
        boolean networkAdmin = intent.getBooleanExtra("network_admin", false);
        boolean certificateUser = intent.getBooleanExtra("certificate_user", false);
        boolean superVisor = intent.getBooleanExtra("super_visor", false);
        boolean service = intent.getBooleanExtra("service", false);
        boolean cheetahService = intent.getBooleanExtra("cheetah_service", false);
        boolean cheetahDesigner = intent.getBooleanExtra("cheetah_designer", false);

        Log.i(TAG, "isLoginAdmin machineAdmin:" + machineAdmin
                + " userAdmin;" + userAdmin
                + " docAdmin:" + docAdmin
                + " networkAdmin:" + networkAdmin
                + " certificateUser:" + certificateUser
                + " superVisor:" + superVisor
                + " service:" + service
                + " cheetahService:" + cheetahService
                + " cheetahDesigner:" + cheetahDesigner);

        // The four admin roles are excluded only when the user is not a certificate user; the
        // remaining flags exclude on their own. For example, machine_admin with certificate_user
        // still gets the access list.
        if (((machineAdmin && !certificateUser) || (userAdmin && !certificateUser)
                || (docAdmin && !certificateUser) || (networkAdmin && !certificateUser)
                || superVisor || service || cheetahService || cheetahDesigner)) {
            return true;
        }
        return false;
    }

    private void initLoginUserInfo() {
        Log.i(TAG, "initLoginUserInfo");
        // Entry id 0 and empty lists; the external-auth list becomes non-null again, so later
        // appends are not lost.
        mLoginUserEntryId = 0;
        mDisableAppListLoginUser = new ArrayList<String>();
        mUserIdExternalAuth = null;
        mDisableAppListExternalAuth = new ArrayList<String>();
    }

    /**
     * setDisableAppListLoginUserInfo
     *
     * @param intent
     *            intent
     */
    public void setDisableAppListLoginUserInfo(Intent intent) {
        ArrayList<String> listDisable;
        ArrayList<String> empList = new ArrayList<String>();
        Log.i(TAG, "setDisableAppListLoginUserInfo");
        // Unlike setDisableAppList, this uses the boolean isAclSettingEnabled, and it never
        // changes the cached login state.
        if (mAclSettingEnableManager == null) {
            listDisable = new ArrayList<String>(getAclLimitedList().keySet());
            intent.putExtra(DISABLE_APP_LIST, listDisable);
        } else if (!mAclSettingEnableManager.isAclSettingEnabled()) {
            intent.putExtra(DISABLE_APP_LIST, empList);
        } else {
            // Requires setAuthenticationServer to have been called. While a login other than SP
            // login is active, the cached list is returned; otherwise an empty list is returned.
            if (mServer.isNowLoginExceptSPLogin()) {
                intent.putExtra(DISABLE_APP_LIST, mDisableAppListLoginUser);
                if (mDisableAppListLoginUser != null) {
                    for (String li : mDisableAppListLoginUser) {
                        Log.i(TAG, "sendDisableAppList listLogin:" + li);
                    }
                }
            } else {
                Log.i(TAG, "sendDisableAppList Logout");
                intent.putExtra(DISABLE_APP_LIST, empList);
            }
        }
    }

    /**
     * setDisableAppListCerStateAsk<br>
     * 証明書の設定状況に応じた、ログイン時の各アプリの実行可否の情報を取得します。
     *
     * @param bundle
     *            ログイン時の各アプリの実行可否の情報を格納したBundleオブジェクト
     */
    public void setDisableAppListCerStateAsk(Bundle bundle) {
        Log.i(TAG, "setDisableAppListCerStateAsk");
        ArrayList<String> listDisable;
        ArrayList<String> empList = new ArrayList<String>();
        // Same decisions as setDisableAppListLoginUserInfo, except that when nobody is logged in
        // every limited component is reported as disabled rather than none.
        if (mAclSettingEnableManager == null) {
            listDisable = new ArrayList<String>(getAclLimitedList().keySet());
            bundle.putStringArrayList(DISABLE_APP_LIST, listDisable);
        } else if (!mAclSettingEnableManager.isAclSettingEnabled()) {
            bundle.putStringArrayList(DISABLE_APP_LIST, empList);
        } else {
            if (mServer.isNowLoginExceptSPLogin()) {
                // Passes the cached list itself, which can be null after an external-auth login
                // that had no internal data.
                bundle.putStringArrayList(DISABLE_APP_LIST, mDisableAppListLoginUser);
                if (mDisableAppListLoginUser != null) {
                    for (String li : mDisableAppListLoginUser) {
                        Log.i(TAG, "setDisableAppListCerStateAsk listLogin:" + li);
                    }
                }
            } else {
                listDisable = new ArrayList<String>(getAclLimitedList().keySet());
                bundle.putStringArrayList(DISABLE_APP_LIST, listDisable);
                if (listDisable != null) {
                    for (String li : listDisable) {
                        Log.i(TAG, "setDisableAppListCerStateAsk listLogout:" + li);
                    }
                }
            }
        }
    }

    /**
     * setAclSetting
     *
     * @param activityName
     *            activityName
     * @param aclSetting
     *            aclSetting
     * @param defaultUsable
     *            defaultUsable
     * @param init
     *            init
     * @param setAclListOperation
     *            setAclListOperation
     */
    private void setAclSetting(String activityName, boolean aclSetting, boolean defaultUsable, boolean init, SetAclListOperation setAclListOperation) {
        Log.i(TAG, "setAclSetting " + activityName + " aclSetting:" + aclSetting + " defaultUsable:" + defaultUsable);
        // Staged together with the requested default permission, whichever operation it is added
        // to.
        AclSetting aclSet = new AclSetting(aclSetting, defaultUsable);
        // During INIT the stored settings were just cleared, so only limited entries need staging;
        // everything else is unlimited by default.
        if (init) {
            if (aclSetting) {
                setAclListOperation.addLimitedApl(activityName, aclSet);
            }
        } else {
            if (aclSetting) {
                // An unlimited-to-limited change is staged as a limited addition; a limited entry
                // that stays limited is staged only when its default-user permission differs.
                if (checkChangeAclSetting(activityName, aclSetting)) {
                    setAclListOperation.addLimitedApl(activityName, aclSet);
                } else if (checkChangeDefaultUsable(activityName, defaultUsable)) {
                    setAclListOperation.addDefaultAclChangeApl(activityName, aclSet);
                }
            } else { // unlimited
                // A switch to unlimited is staged only for entries currently in the limited map
                // whose stored setting differs.
                if (mAclSettingLimitedMap.containsKey(activityName) && checkChangeAclSetting(activityName, aclSetting)) {
                    setAclListOperation.addUnlimitedApl(activityName, aclSet);
                }
            }
        }
    }

    /**
     * アプリ毎のACL設定有無の情報を取得します。
     *
     * @param activityName
     *            activityName
     * @return boolean ACL設定有無(true:設定有効、false:設定無効)
     */
    private boolean getAclSetting(String activityName) {
        int aclSet = mAclSettingPrefs.loadAclSetting(activityName);
        // Any stored value other than APP_ACL_INFO_ENABLE, including a missing setting, counts as
        // unlimited.
        return aclSet == APP_ACL_INFO_ENABLE;
    }

    /**
     * アプリのデフォルトの利用可否を取得します。
     *
     * @param activityName
     *            activityName
     * @return boolean デフォルトの利用可否(true:利用可能、false:利用不可能)
     */
    private boolean getDefaultUsable(String activityName) {
        // Usable unless the component is in the default user's disable list.
        if (mAclUserInfoManager.getDisableAppList(ENTRY_ID_DEFAULT_USER).contains(activityName)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * AclAppListを作成します。
     */
    private void makeAclList() {
        String OEM_PATH = "/ricoh/installer/OEM";
        // The result is iterated without a null check.
        List<ResolveInfo> installedPackages = getInstalledPackage();
        File file = new File(OEM_PATH);
        // The marker file switches on OEM mode, in which apps whose metadata sets the OEM flag are
        // excluded like the built-in list.
        boolean isOem = file.exists();
        Log.i(TAG, "makeAclList OEM:" + isOem);
        for (ResolveInfo r : installedPackages) {
            if (r == null || r.activityInfo == null
                    || r.activityInfo.applicationInfo == null
                    || r.activityInfo.name == null) {
                // skip this application
                continue;
            }
            String androidPackage = r.activityInfo.packageName;
            String androidClassName = r.activityInfo.name;
            String activityName = androidPackage + "/" + androidClassName;
            if (isOem) {
                // Metadata is present because getInstalledPackage queries with GET_META_DATA.
                Bundle meta = r.activityInfo.applicationInfo.metaData;
                if (meta != null) {
                    if (meta.getBoolean("jp.co.velralio.advop.metadata.OemInfo")) {
                        Log.i(TAG, "OEM mNotAclList packacge:" + r.activityInfo.packageName);
                        mNotAclList.add(androidPackage);
                    }
                }
            }
            // The same package and length filters as the GET path, so startup and GET agree on
            // which components are listed.
            if (!mNotAclList.contains(androidPackage)
                    && !checkComponentNameMoreThanMoreThanMaxLength(activityName)) {
                addAclListAndAclSettingMap(activityName);
            }
        }
        // At startup only legacy apps with a stored limited setting are listed; others are added
        // later by the listener or by a GET.
        if (mLegacyAppStatusManager.isLegacyAppEnabled()) {
            Set<LegacyApp> legacyApps = mLegacyAppStatusManager.getAllLegacyApps();
            for (LegacyApp legacyApp : legacyApps) {
                String componentName = getLegacyAppComponentName(legacyApp);
                if (getAclSetting(componentName)) {
                    addAclListAndAclSettingMap(componentName);
                    Log.i(TAG, "mAclList add:" + componentName);
                }
            }
        }
    }

    private void addAclListAndAclSettingMap(String activityName) {
        // Appends without a contains check, so callers must avoid duplicates, as the listener
        // does.
        mAclList.add(activityName);
        boolean aclSetting = getAclSetting(activityName);
        if (aclSetting) {
            // Goes into exactly one of the two maps, chosen by the stored setting, with the
            // default-user permission read at this moment.
            AclSetting aclSet = new AclSetting(aclSetting, getDefaultUsable(activityName));
            mAclSettingLimitedMap.put(activityName, aclSet);
        } else {
            AclSetting aclSet = new AclSetting(aclSetting, getDefaultUsable(activityName));
            mAclSettingUnlimitedMap.put(activityName, aclSet);
        }
    }

    /**
     * checkComponentNameLength
     *
     * @param component
     *            component
     * @return boolean true:over COMPONENT_LENGTH_MAX.
     */
    private boolean checkComponentNameMoreThanMoreThanMaxLength(String component) {
        boolean ret = false;
        /* Component length jdugement */
        if (COMPONENT_LENGTH_MAX < component.length()) {
            Log.i(TAG, "checkComponentNameMoreThanMoreThanMaxLength true:" + component + ":" + component.length());
            ret = true;
        }
        return ret;
    }

    /**
     * ACL設定情報を取得します。
     *
     * @return mAclSettingLimitedMap ACL設定情報
     */
    public HashMap<String, AclSetting> getAclLimitedList() {
        // Returns a copy, so callers can iterate it while the limited map changes.
        HashMap<String, AclSetting> map = new HashMap<String, AclSetting>(mAclSettingLimitedMap);
        return map;
    }

    /**
     * ACL設定情報を取得します。
     *
     * @return mAclSettingUnlimitedMap ACL設定情報
     */
    public HashMap<String, AclSetting> getAclUnlimitedList() {
        // Returns the live field, which stops reflecting changes once initAllAplInfo replaces it.
        return mAclSettingUnlimitedMap;
    }

    /**
     * インストールされている全パッケージ取得
     *
     * @return List<ResolveInfo> リソース一覧
     */
    public List<ResolveInfo> getInstalledPackage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // GET_META_DATA fills in applicationInfo.metaData, which the OEM check in makeAclList
        // needs.
        List<ResolveInfo> installedPackages = mContext.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_META_DATA);

        return installedPackages;
    }

    private void setNotAclList() {
        mNotAclList.add(INITIAL_SETTING); // 初期設定
        mNotAclList.add(QUICK_CARD_AUTH); // 簡易認証
        mNotAclList.add(MANUAL); // マニュアル
        mNotAclList.add(GALLERY); // Gallery
        mNotAclList.add(SIMPLE_PRINTER); // 簡易プリンタ
        mNotAclList.add(ZOO); // アプリサイト
        // The only entry that is a full component string; it matches legacy components, while the
        // others match launcher packages.
        mNotAclList.add(LEGACY_PRINTER); // LegacyApp Printer
    }

    /**
     * checkChangeSetting ACL設定有無の変更を確認します。<br>
     * 既存のACL設定有無から変更があるかを確認します。
     *
     * @param activityName
     *            activityName
     * @param aclSetting
     *            aclSetting
     * @return boolean 前設定と同じ値の場合false<br>
     *         前設定と異なる値の場合true<br>
     */
    public boolean checkChangeAclSetting(String activityName, boolean aclSetting) {
        boolean aflag = false;
        boolean prefSet = false;
        // Compares with the stored preference, not with the in-memory maps. For example, stored
        // APP_ACL_INFO_ENABLE and a requested false give true.
        if (mAclSettingPrefs.loadAclSetting(activityName) == APP_ACL_INFO_ENABLE) {
            prefSet = true;
        }
        if (aclSetting != prefSet) {
            aflag = true;
            Log.i(TAG, "checkChangeSetting activityName:" + activityName + " aclSetting != prefSet");
        }
        return aflag;
    }

    /**
     * checkChangeDefaultUsable<br>
     * デフォルトユーザーの利用設定の変更を確認します。既存のデフォルトユーザーの利用設定から変更を確認します。
     *
     * @param activityName
     *            activityName
     * @param defaultUsable
     *            defaultUsable
     * @return boolean 前設定と同じ値の場合false<br>
     *         前設定と異なる値の場合true<br>
     */
    public boolean checkChangeDefaultUsable(String activityName, boolean defaultUsable) {
        boolean dflag = false;
        boolean prefDef = false;
        // Compares with the default user's disable list. For example, a component absent from it
        // counts as usable, so a requested false gives true.
        if (!mAclUserInfoManager.getDisableAppList(ENTRY_ID_DEFAULT_USER).contains(activityName)) {
            prefDef = true;
        }
        if (defaultUsable != prefDef) {
            dflag = true;
            Log.i(TAG, "checkChangeDefaultUsable" + " activityName:" + activityName + " defaultUsable != prefDef");
        }
        return dflag;
    }

    /**
     * 内部メソッド 内部(アイコン削除通知)用コンポーネントリスト作成 パッケージ名を指定する
     *
     * @param packageName
     *            packageName
     * @return components
     */
    private ArrayList<String> splitComponentList(String packageName) {
        Log.i(TAG, "splitComponentList:" + packageName);
        ArrayList<String> components = new ArrayList<String>();
        for (String list : mAclList) {
            // Compares the part before the first slash. Legacy entries therefore all match the
            // part of LEGACY_PACKAGE before its slash, so removing that package drops every legacy
            // component.
            String[] lists = list.split("/", 0);
            if (lists[0].equals(packageName)) {
                Log.i(TAG, "list add:" + list);
                components.add(list);
            }
        }

        return components;
    }

    /**
     * receiveAuthInfo
     *
     * @param authInfo
     *            authInfo
     */
    public void receiveAuthInfo(AuthInfo authInfo) {
        Log.i(TAG, "receiveAuthInfo");
        // Needs the enable manager created in init.
        mAclSettingEnableManager.setAuthInfo(authInfo);
    }

    /**
     * ACLアプリのパッケージがアンインストールされたときに通知します。
     *
     * @param packageName
     *            packageName
     */
    public void notifyPackageRemoved(String packageName) {
        Log.i(TAG, "notifyPackageRemoved packageName:" + packageName);
        ArrayList<String> components = splitComponentList(packageName);
        // Starts a preference batch that the commit at the end writes once for all removed
        // components.
        mAclSettingPrefs.initEditor();
        List<String> componentList = new ArrayList<String>();
        for (String component : components) {
            if (mAclList.contains(component)) {
                mAclList.remove(component);
            }
            // Each component sits in at most one of the maps, so only the first match is removed.
            if (mAclSettingLimitedMap.containsKey(component)) {
                mAclSettingLimitedMap.remove(component);
            } else if (mAclSettingUnlimitedMap.containsKey(component)) {
                mAclSettingUnlimitedMap.remove(component);
            }
            mAclSettingPrefs.removeAclSetting(component);
            componentList.add(component);
            mAclUserInfoManager.deleteDisableApplistPerEntryId(component);
        }
        // Called once with every removed component, after the per-entry deletions in the loop.
        mAclUserInfoManager.deleteAplInfo(componentList);
        mAclSettingPrefs.commit();
    }

    /**
     * ACL設定全削除<br>
     * ＜内容＞<br>
     * ACL設定とデフォルトユーザーの利用不可リストを削除し、<br>
     * mAclSettingLimitedMap、mAclSettingUnlimitedMapをすべてnewする。<br>
     * 利用不可のレガシーアプリはmAclListから除外する。
     */
    private void initAllAplInfo() {
        Log.i(TAG, "initAllAplInfo");
        // Clears the stored settings. New maps are created rather than clearing the old ones, so
        // any reference obtained earlier no longer tracks state.
        mAclSettingPrefs.removeAllAclSetting();
        mAclSettingLimitedMap = new ConcurrentHashMap<String, AclSetting>();
        mAclSettingUnlimitedMap = new HashMap<String, AclSetting>();
        // Null is passed to clear the default user's disable list along with the settings.
        mAclUserInfoManager.setDisableAppList(null);

        Log.d(TAG, "mAclList before:" + mAclList);
        Set<LegacyApp> unavalableLegacyApps = mLegacyAppStatusManager.getUnavailableLegacyApps();
        // Unavailable legacy apps were listed only because they had a stored limited setting; with
        // that gone they leave mAclList.
        for (LegacyApp legacyApp : unavalableLegacyApps) {
            String unavailableLegacyAppComponentName = getLegacyAppComponentName(legacyApp);
            mAclList.remove(unavailableLegacyAppComponentName);
        }
        Log.d(TAG, "mAclList after:" + mAclList);
    }

    /**
     * setAuthenticationServer
     *
     * @param server
     *            server
     */
    public void setAuthenticationServer(AuthenticationServer server) {
        Log.i(TAG, "setAuthenticationServer");
        mServer = server;
        // Also handed to the user-info manager; the login-state checks and
        // notifyAclSettingEnableChanged need it set first.
        mAclUserInfoManager.setAuthenticationServer(mServer);
    }

    /**
     * 外部認証のログイン通知
     *
     * @param userId
     *            userId
     * @param disableAppListExternalAuth
     *            disableAppListExternalAuth
     *
     */
    public void notifyDisableAppListExternalAuthResult(String userId, ArrayList<String> disableAppListExternalAuth) {
        Log.i(TAG, "notifyDisableAppListExternalAuthResult userId:" + userId);
        // Recorded even when the list is null, so setDisableAppList still takes the external-auth
        // merge path.
        mUserIdExternalAuth = userId;
        if (disableAppListExternalAuth != null) {
            if (mDisableAppListExternalAuth == null) {
                mDisableAppListExternalAuth = new ArrayList<String>();
            }
            // Appends without clearing, so results add up until initLoginUserInfo runs. Names not
            // in mAclList are dropped.
            for (String listAppName : disableAppListExternalAuth) {
                Log.i(TAG, "notifyDisableAppListExternalAuthResult:" + listAppName);
                if (mAclList.contains(listAppName)) {
                    Log.i(TAG, "notifyDisableAppListExternalAuthResult contain:" + listAppName);
                    mDisableAppListExternalAuth.add(listAppName);
                }
            }
        } else {
            // A null list makes setDisableAppList fall back to the internal list alone.
            mDisableAppListExternalAuth = null;
        }
    }

    /**
     * Acl状態変更通知
     *
     */
    public void notifyAclSettingEnableChanged() {
        // Requires setAuthenticationServer to have been called first.
        mServer.notifyAclChanged();
    }

    /**
     * Acl関連のイベントを受信
     */
    public class AplAclReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Writes the whole intent to the debug log before dispatching.
            DebugLogger.dumpIntent(TAG, intent);
            String action = intent.getAction();
            Log.i(TAG, "onRcv[" + action + "]");
            if (GET_ACL_LIST.equals(action)) {
                receiveGetAclList(context, intent);
            } else if (SET_ACL_LIST.equals(action)) {
                receiveSetAppAcl(context, intent);
            } else if (TOP_MFPICON_REGISTED.equals(action)) {
                receiveTopMfpIconRegistered(context, intent);
            } else if (CHANGE_RESOURCE_SYSCONFIG.equals(action)) {
                mAclSettingEnableManager.receiveChangeResourceSysconfig(context, intent);
            } else if (ACTION_DID_CHANGE_RESOURCE_AUTH_DEVICE_STATUS.equals(action)) {
                // The resource object arrives as a serialized HashMap and is wrapped before being
                // passed on.
                AuthDeviceStatus authDeviceStatus = new AuthDeviceStatus((HashMap) intent.getSerializableExtra(EXTRA_KEY_RESOURCE_OBJECT));
                mAclSettingEnableManager.receiveAuthDeviceStatus(authDeviceStatus);
            } else if (ACTION_DID_CHANGE_RESOURCE_APP_ACL_INFO_GET.equals(action)) {
                receiveAppAclInfoGet();
            } else if (intent.getAction().equals(ACTION_REQ_INIT_AUTH_INFO)) {
                AplAclManager.this.receiveInitAuthInfo(context, intent);
            }
        }
    }

    /**
     * SetAppAclInfoTask
     */
    private class SetAppAclInfoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Counts total attempts: 1 and 2 schedule a retry, and after the third failure the task
         * stops without further notice.
         */
        private static final int MAX_TRY_COUNT = 3;

        private static final int RETRY_INTERVAL = 1000;

        private int mTryCount = 1;

        public SetAppAclInfoTask() {
        }

        /**
         * SetAppAclInfoTask
         *
         * @param tryCount
         *            tryCount
         */
        public SetAppAclInfoTask(int tryCount) {
            mTryCount = tryCount;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.i(TAG, "setAppAclInfoEnable start[" + mTryCount + "]");
                CatsClient catsClient = new CatsClient();
                // Runs off the main thread; only an IOException is treated as failure.
                catsClient.setAppAclInfo(APP_ACL_INFO_ENABLE);
                Log.i(TAG, "setAppAclInfoEnable end[" + mTryCount + "]");
                return Boolean.TRUE;
            } catch (IOException e) {
                Log.e(TAG, "setAppAclInfo", e);
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (Boolean.TRUE.equals(result)) {
                // Success tells the legacy-app manager to return home, with this app's package
                // name.
                sendIntModeReturnHome(true);
            } else if (Boolean.FALSE.equals(result) && mTryCount < MAX_TRY_COUNT) {
                // The Handler is bound to the thread running onPostExecute. A new task is created
                // because an AsyncTask instance can execute only once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a failure in attempt 1 schedules attempt 2 one second later; a
                        // failure in attempt 3 does not schedule another because 3 is not below 3.
                        new SetAppAclInfoTask(mTryCount + 1).execute();
                    }
                }, RETRY_INTERVAL);
            }
        }
    }

    /**
     * AppAclInfo生成処理呼出を受信
     */
    public void receiveAppAclInfoGet() {
        // Each broadcast starts a fresh task that begins at attempt 1.
        new SetAppAclInfoTask().execute();
    }

    /**
     * TOP_MFPICON_REGISTED受信時実行処理
     *
     * @param context
     *            context
     * @param intent
     *            intent
     */
    public void receiveTopMfpIconRegistered(Context context, Intent intent) {
        Log.i(TAG, "receiveTopMfpIconRegistered aclEnabled[" + mAclSettingEnableManager.getAclSettingEnabled() + "]");
        mIsTopMfpiconRegisteredReceived = true;

        // In enable state 2 the disable list is rebuilt before listeners are notified.
        if (mAclSettingEnableManager.getAclSettingEnabled() == 2) {
            mAclUserInfoManager.makeDisableAppList();
        }
        mAclSettingEnableManager.notifyAclFunctionEnabled(context, intent);
    }

    public boolean isTopMfpIconRegisteredReceived() {
        return mIsTopMfpiconRegisteredReceived;
    }

    /**
     * Immutable pair of flags, stored as values in the two setting maps.
     */
    public static class AclSetting {

        /** ACLの設定有無 **/
        private boolean mAclSetting;

        /** デフォルトユーザーの利用可否 **/
        private boolean mDefaultValue;

        /**
         * ACL設定情報管理
         *
         * @param aclSetting
         *            aclSetting
         * @param defaultUsable
         *            defaultUsable
         */
        public AclSetting(boolean aclSetting, boolean defaultUsable) {
            mAclSetting = aclSetting;
            mDefaultValue = defaultUsable;
        }

        /**
         * アプリのACL設定を取得します。
         *
         * @return mAclSetting ACL設定有無: true 設定有効、false 設定無効
         */
        public boolean getAclSetting() {
            return mAclSetting;
        }

        /**
         * アプリのデフォルトの利用可否を取得します。
         *
         * @return mDefaultValue デフォルトの利用可否: true 利用許可、false 利用不可
         */
        public boolean getDefaultValue() {
            return mDefaultValue;
        }
    }

    /**
     * addListener
     *
     * @param listener
     *            listener
     */
    public void addListener(EnableGetUserAclDataListener listener) {
        mAclUserInfoManager.addListener(listener);
    }

    /**
     * setRunTask
     */
    public void setRunTask() {
        // Cannot be reset from this class; once set, logins no longer depend on user data being
        // available.
        isRunSendTask = true;
    }

    private void sendIntModeReturnHome(boolean isReturnHome) {
        Intent intent = new Intent(ACTION_INT_MODE_RETURN_HOME);
        intent.putExtra(EXTRA_RETURN_HOME, isReturnHome);
        // Identifies the sender to the receiver of the return-home request.
        intent.putExtra(EXTRA_PACKAGE, mContext.getPackageName());
        Log.i(TAG, "send[INT_MODE_RETURN_HOME] return_home[" + isReturnHome + "]");
        mContext.sendBroadcast(intent);
    }


    private class LegacyAppStatusChangeListenerImpl implements LegacyAppStatusChangeListener {

        @Override
        public void notifyAvailableLegacyAppsChanged(Set<LegacyApp> availableLegacyApps) {
            Log.i(TAG, "notifyAvailableLegacyAppsChanged legacyEnable[" + mLegacyAppStatusManager.isLegacyAppEnabled()+"]");
            // Only adds entries and never removes them; apps that become unavailable stay listed.
            if (mLegacyAppStatusManager.isLegacyAppEnabled()) {
                for (LegacyApp legacyApp : availableLegacyApps) {
                    String componentName = getLegacyAppComponentName(legacyApp);

                    // Skips excluded and already-listed components, because
                    // addAclListAndAclSettingMap does not check for duplicates.
                    if (!mNotAclList.contains(componentName)
                            && !mAclList.contains(componentName)) {
                         addAclListAndAclSettingMap(componentName);
                         Log.i(TAG, "mAclList add:" + componentName);
                    }
                }
            }
        }
    }

    /**
     * 初期設定共通要求を受信
     *
     * @param context
     *            context
     * @param intent
     *            intent
     */
    private void receiveInitAuthInfo(Context context, Intent intent) {
        boolean isDataEraseExecReq = intent.getBooleanExtra(EXTRA_IS_DATA_ERASE_EXEC_REQ, false);
        Log.i(TAG, "receiveInitAuthInfo isDataEraseExecReq[" + isDataEraseExecReq + "]");

        // An erase request clears every user's stored data as well as all access settings.
        if (isDataEraseExecReq) {
            mAclUserInfoManager.deleteAllAplInfo();
            initAllAplInfo();
        }

        Intent resIntent = new Intent(ACTION_RES_INIT_AUTH_INFO);
        // Always replies with true; nothing in this method reports a failure.
        resIntent.putExtra(EXTRA_RESULT, true);
        context.sendBroadcast(resIntent);
        Log.i(TAG, "send RES_INIT_AUTH_INFO");
    }
}
