/*
 * Receives answers about installed authentication-customizing apps and keeps the stored preference
 * list in step with them. The start action is accepted but does nothing. The existence action
 * carries one extra per requesting app, each a map from a kind keyword to a Boolean. Those maps
 * become AuthCustomKind sets, and entries that AuthCustomData reports as custom apps are kept. The
 * resulting list is matched by app name against the preference list from AuthCustomDataUtils,
 * which is rewritten only when the names differ.
 */
package jp.co.velralio.advop.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.AuthCustomKind;

/**
 * 認証カスタムアプリケーションの有無確認のレシーバクラス. authenticationLib jp.co.velralio.advop.auth
 */
public class AuthCustomAppBroadcastReceiver extends BroadcastReceiver {

    /** ACTION_START_ASK_CUSTOM_AUTH_APP_EXISTNCE. */
    //Authentication Custom start ACTION
    public static final String ACTION_START_ASK_CUSTOM_AUTH_APP_EXISTNCE =
            "jp.co.velralio.advop.auth.START_ASK_CUSTOM_AUTH_APPLICATION_EXISTENCE";

    /** EXTRA_PACKAGE_NAME. */
    //Packagename
    public static final String EXTRA_PACKAGE_NAME = "package_name";

    /** ACTION_CUSTOM_AUTH_APP_EXISTENCE. */
    //Authentication Custom receive ACTION
    public static final String ACTION_CUSTOM_AUTH_APP_EXISTENCE =
            "jp.co.velralio.advop.auth.CUSTOM_AUTH_APPLICATION_EXISTENCE";

    private static final String TAG = "Auth:ACARcv";

    /** EXTRA_RESULT. */
    public static final String EXTRA_RESULT = "result";

    /**
     * Maps the keyword keys of each app's extra to kinds; keys not listed here are logged and
     * skipped by getCustomTarget. The double-brace form creates an anonymous HashMap subclass,
     * hence the serialVersionUID.
     */
    private static final Map<String, AuthCustomKind> mExtraValueAuthCustomAskCustomTarget
        = new HashMap<String, AuthCustomKind>() {
        private static final long serialVersionUID = 1L; { //サイドブレース
        put("login_ui", AuthCustomKind.LOGIN_UI);
        put("login_logic", AuthCustomKind.LOGIN_LOGIC);
        put("accounting", AuthCustomKind.ACCOUNTING);
    }};

	/* (非 Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i(TAG, "onRcv[" + action + "]");
        // The start action is the one sent by AuthCustomInfo.startCustomAuthKindAsk, which also
        // names this class as the ordered broadcast's result receiver; that delivery ends here
        // with no changes.
        if (action.equals(ACTION_START_ASK_CUSTOM_AUTH_APP_EXISTNCE)) {
            //Nothing
        } else if (action.equals(ACTION_CUSTOM_AUTH_APP_EXISTENCE)) {
            Bundle bundle = intent.getExtras();
            List<AuthCustomData> askResultAuthCustomData =
                    new ArrayList<AuthCustomData>();
            // With no extras the result list stays empty, so any stored entries make the
            // comparison fail and updatePreferences is called with the empty list.
            if (null != bundle) {
                Set<String> keySet = bundle.keySet();
                Iterator<String> keyIterator = keySet.iterator();

                while (keyIterator.hasNext()) {
                    String reqAppName = keyIterator.next();
                    // Each extra key is a requesting app's name, and its value is cast unchecked
                    // to a HashMap; any other serializable type fails the cast with
                    // ClassCastException.
                    @SuppressWarnings("unchecked")
                    HashMap<String, Boolean> customTargetRaw =
                            (HashMap<String, Boolean>) intent.getSerializableExtra(reqAppName);
                    Log.i(TAG, "onReceive : reqAppName[" + reqAppName
                            + "], customTargetRaw[" + customTargetRaw
                            + "]");
                    Set<AuthCustomKind> customTarget = getCustomTarget(customTargetRaw);
                    AuthCustomData authCustomData = new AuthCustomData(reqAppName, customTarget);
                    if (authCustomData.isAuthCustomApplication()) {
                        askResultAuthCustomData.add(authCustomData);
                    }
                }
            }

            // Comparison xml file and installed application.
            // both are same, do not update preference.
            // same means file and application is same.
            // order is not need.
            // if install new application, must update preference.
            // if uninstall application, must update preference.
            List<AuthCustomData> authCustomDataFromPreference = AuthCustomDataUtils
                    .createAuthCustomDataListFromPreference(context);
            // Only a change in the set of app names triggers a rewrite; changed kinds for an app
            // already stored do not.
            if (!compareAuthCustomDatas(askResultAuthCustomData, authCustomDataFromPreference)) {
                AuthCustomDataUtils.updatePreferences(context, askResultAuthCustomData);
            } else {
                Log.i(TAG, "CustomAuthSetting validate");
            }
        }

    }

    /**
     * Returns true when both lists hold the same request app names in any order. Each name in
     * list1 removes the first match from list2, so list2 is consumed; with equal sizes, the lists
     * match only when list2 ends empty. Example: [a,b] against [b,c] removes b, leaves c and
     * returns false.
     */
    private boolean compareAuthCustomDatas(List<AuthCustomData> list1,
            List<AuthCustomData> list2) {

        Log.i(TAG, "compareAuthCustomDatas list1[" + list1.size() + "] list2[" + list2.size() + "]");
        if (list1.size() != list2.size()) {
            return false;
        }

        // check to same element.
        for (int i = 0; i < list1.size(); i++) {
            Log.d(TAG, "");
            String reqName = list1.get(i).getRequestAppName();
            for (int j = 0; j < list2.size(); j++) {
                if (list2.get(j).getRequestAppName().equals(reqName)) {
                    list2.remove(j);
                    break;
                }
            }
        }

        Log.d(TAG, "compareAuthCustomDatas list2[" + list2.size() + "]");
        if (list2.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one app's kind set: a known key whose value is Boolean.TRUE adds its kind, while
     * false, null or unknown keys add nothing. Example: {login_ui=true, accounting=false,
     * foo=true} gives {LOGIN_UI}.
     */
    private Set<AuthCustomKind> getCustomTarget(HashMap<String, Boolean> customTargetRaw) {
        Set<AuthCustomKind> customTarget = new HashSet<AuthCustomKind>();

        for (Map.Entry<String, Boolean> e : customTargetRaw.entrySet()) {
            String kindRaw = e.getKey();
            Boolean doCustomRaw = e.getValue();

            AuthCustomKind kind = mExtraValueAuthCustomAskCustomTarget.get(kindRaw);
            if (null == kind) {
                Log.w(TAG, "kindRaw is unknown[" + kindRaw + "]");
                continue;
            }
            if (Boolean.TRUE.equals(doCustomRaw)) {
                customTarget.add(kind);
            }
        }

        return customTarget;
    }

}
