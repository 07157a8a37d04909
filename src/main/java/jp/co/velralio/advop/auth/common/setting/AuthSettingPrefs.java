/*
 * Persists three authentication settings as plain text values in fixed files under one data
 * directory, using PreferenceFileUtils for each read and write. The manager saves the user auth
 * method string and the administrator and custom flags after each property response, and the
 * static readers parse them back. The readers therefore reflect the last saved response, not the
 * manager's in-memory state. The Context parameters are not read, since every path is fixed.
 */
package jp.co.velralio.advop.auth.common.setting;

import android.content.Context;
import android.util.Log;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.util.PreferenceFileUtils;

/**
 * 認証部の設定値をプレファレンスに格納するためのクラス.
 *
 */
public class AuthSettingPrefs {
    private static final String TAG = "Auth:ASePref";
    private static final String DATA_DIR_PATH = "/data/ricoh/auth";
    private static final String CUSTOM_AUTH_SETTING_FILE_NAME = "CustomAuthSetting.txt";
    private static final String USER_AUTH_SETTING_FILE_NAME = "UserAuthSetting.txt";
    private static final String USER_ADMIN_AUTH_SETTING_FILE_NAME = "UserAdminAuthSetting.txt";

    /**
     * プレステートのカスタム認証設定が有効かどうかを返却します.
     *
     * @param context コンテキスト
     * @return true - カスタム認証設定有効 false - カスタム認証設定無効
     */
    public static boolean isSdkCustomAuthEnabled(Context context) {
        // True only when all three stored values agree: administrator auth on, method exactly
        // "ldap", and custom auth on. Any one value that does not parse that way makes the result
        // false.
        boolean ret = false;
        boolean userAdmin = isUserAdminAuthSetting(context);
        boolean ldap = isUserAuthLdap(context);
        boolean custom = isCustomAuthSetting(context);
        Log.d(TAG, "userAdmin[" + userAdmin + "] ldap[" + ldap + "] custom[" + custom + "]");
        if (userAdmin && ldap && custom) {
            ret = true;
        }
        return ret;
    }

    /**
     * カスタム認証が有効かどうかを返却します.
     *
     * @param con コンテキスト
     * @return カスタム認証 true - 有効 false - 無効
     */
    public static boolean isCustomAuthSetting(Context con) {
        String result = PreferenceFileUtils.readValueFromFile(DATA_DIR_PATH + "/"
                + CUSTOM_AUTH_SETTING_FILE_NAME);
        // Boolean.parseBoolean gives true only for "true", ignoring case; null or any other text
        // gives false.
        return Boolean.parseBoolean(result);
    }

    /**
     * カスタム認証設定を保存します.
     *
     * @param con コンテキスト
     * @param isCustomAuthSetting カスタム認証設定
     */
    public static void saveCustomAuthSetting(Context con, boolean isCustomAuthSetting) {
        DebugLogger.outputDebugLog(AuthSettingPrefs.class.getSimpleName(), "saveCustomAuthSetting["
                + isCustomAuthSetting + "]");
        PreferenceFileUtils.writeValueToFile(DATA_DIR_PATH + "/" + CUSTOM_AUTH_SETTING_FILE_NAME,
                Boolean.toString(isCustomAuthSetting));
    }

    /**
     * ユーザ認証方法がLDAP認証かどうか判定します.
     *
     * @param con コンテキスト
     * @return LDAP認証 true - LDAP認証
     */
    public static boolean isUserAuthLdap(Context con) {
        boolean ret = false;
        String result = PreferenceFileUtils.readValueFromFile(DATA_DIR_PATH + "/"
                + USER_AUTH_SETTING_FILE_NAME);
        // Exact, case-sensitive match against the stored method string, so "LDAP" or a null read
        // gives false.
        if ("ldap".equals(result)) {
            ret = true;
        }
        return ret;
    }

    /**
     * ユーザ認証方法を保存します.
     *
     * @param con コンテキスト
     * @param userAuthMethod ユーザ認証方法
     */
    public static void saveUserAuthMethod(Context con, String userAuthMethod) {
        DebugLogger.outputDebugLog(AuthSettingPrefs.class.getSimpleName(), "saveUserAuthMethod["
                + userAuthMethod + "]");
        // Stores the raw response string unchanged, and isUserAuthLdap later compares it with
        // "ldap".
        PreferenceFileUtils.writeValueToFile(DATA_DIR_PATH + "/" + USER_AUTH_SETTING_FILE_NAME,
                userAuthMethod);
    }

    /**
     * ユーザ管理者認証が有効かどうかを判定します.
     *
     * @param con コンテキスト
     * @return true ユーザ管理者認証有効 false ユーザ管理者認証無効
     */
    public static boolean isUserAdminAuthSetting(Context con) {
        String result = PreferenceFileUtils.readValueFromFile(DATA_DIR_PATH + "/"
                + USER_ADMIN_AUTH_SETTING_FILE_NAME);
        // Parsed the same way as isCustomAuthSetting, so only a stored "true" in any case enables
        // administrator authentication.
        return Boolean.parseBoolean(result);
    }

    /**
     * ユーザ管理者認証の認証方法を保存します.
     *
     * @param con コンテキスト
     * @param isUserAdminAuthSetting ユーザ管理者認証の認証方法有効無効
     */
    public static void saveUserAdminAuthSetting(Context con,
            boolean isUserAdminAuthSetting) {
        DebugLogger.outputDebugLog(TAG, "saveUserAdminAuthSetting[" + isUserAdminAuthSetting
                + "]");
        // Written as "true" or "false" so that isUserAdminAuthSetting and isSdkCustomAuthEnabled
        // can parse the value back.
        PreferenceFileUtils.writeValueToFile(DATA_DIR_PATH + "/"
                + USER_ADMIN_AUTH_SETTING_FILE_NAME, Boolean.toString(isUserAdminAuthSetting));
    }
}
