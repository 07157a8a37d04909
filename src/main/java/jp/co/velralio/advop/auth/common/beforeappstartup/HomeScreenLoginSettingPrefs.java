/*
 * Stores one HomeScreenLoginSetting in a private SharedPreferences file, as the constant's
 * toString text under a single key, and maps that text back to the constant when reading.
 * savePrefs first reads the current value through readPrefs and writes only when the new value
 * differs, so saving the same setting again causes no write. When nothing has been stored yet,
 * readPrefs reports UNKNOWN.
 */
package jp.co.velralio.advop.auth.common.beforeappstartup;

import static jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager.HomeScreenLoginSetting.CAN_NOT_GET;
import static jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager.HomeScreenLoginSetting.OFF;
import static jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager.HomeScreenLoginSetting.ON;
import static jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager.HomeScreenLoginSetting.UNKNOWN;
import static jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager.putDebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager.HomeScreenLoginSetting;

public class HomeScreenLoginSettingPrefs {
    private static final String TAG = HomeScreenLoginSettingPrefs.class.getSimpleName();
    private static final String PREFERENCE_NAME = "HomeScreenLoginSetting";
    private static final String KEY_SETTING = "setting";

    /**
     * Reverse lookup from stored text to constant, filled by an instance initializer of an
     * anonymous HashMap subclass. The serialVersionUID is there because that subclass inherits
     * HashMap's Serializable. The keys use the same toString that savePrefs writes, so every
     * constant round-trips.
     */
    private static final Map<String, HomeScreenLoginSetting> mConvStringToHomeScreenLoginSetting = new HashMap<String, HomeScreenLoginSetting>() {

        private static final long serialVersionUID = 1L;

        {
            put(UNKNOWN.toString(), UNKNOWN);
            put(OFF.toString(), OFF);
            put(ON.toString(), ON);
            put(CAN_NOT_GET.toString(), CAN_NOT_GET);
        }
    };

    /**
     * Preferences save.
     *
     * @param context
     *            context
     * @param homeScreenLoginSetting
     *            HOmeScreenLoginSetting
     */
    public static void savePrefs(Context context, HomeScreenLoginSetting homeScreenLoginSetting) {
        putDebugLog("savePrefs setting[" + homeScreenLoginSetting + "]");
        HomeScreenLoginSetting preHomeScreenLoginSetting = readPrefs(context);
        // With no value stored, readPrefs yields UNKNOWN, so saving UNKNOWN writes nothing and the
        // key stays absent, which still reads back as UNKNOWN. Saving ON over a stored ON also
        // only logs.
        if (preHomeScreenLoginSetting.equals(homeScreenLoginSetting)) {
            putDebugLog("savePrefs equal");
        } else {
            Log.d(TAG, "savePrefs setting[" + homeScreenLoginSetting + "]");
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(KEY_SETTING, homeScreenLoginSetting.toString());
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
        }
    }

    /**
     * Preferences read.
     *
     * @param context
     *            context
     * @return HomeScreenLoginSetting
     */
    public static HomeScreenLoginSetting readPrefs(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A null default tells an absent key apart from any stored text.
        String setting = preferences.getString(KEY_SETTING, null);
        putDebugLog("readPrefs setting[" + setting + "]");
        HomeScreenLoginSetting ret =
                (setting != null)
                        ? mConvStringToHomeScreenLoginSetting.get(setting)
                        : UNKNOWN;
        return ret;
    }

}
