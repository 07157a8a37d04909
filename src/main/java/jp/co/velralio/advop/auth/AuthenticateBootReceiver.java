/*
 * Forwards every broadcast it receives to one of two services, chosen from the selected
 * authentication custom data. On each receipt it takes the data cached in AuthCustomInfo, or on
 * first use loads the enabled entry from AuthCustomDataUtils and caches it. It then retargets the
 * received intent to the chosen service class and starts it, so the service sees the original
 * action and extras.
 */
package jp.co.velralio.advop.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.AuthCustomKind;

/**
 * オートランチャーするブロードキャストレシーバー
 *
 */
public class AuthenticateBootReceiver extends BroadcastReceiver {

    private static final String TAG = "Auth:BRcv";

	/* (非 Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The RUN_SERVICE_AUTH action, broadcast every 5 s by AlarmRegistReceiver's alarm, is left
        // out of the log.
        if (!AlarmRegistReceiver.RUN_SERVICE_AUTH.equals(action)) {
            Log.i(TAG, "onRcv[" + action + "]");
        }

        AuthCustomData authCustomData =
                AuthCustomInfo.getInstance().getAuthCustomData();
        if (null == authCustomData) {
            authCustomData = AuthCustomDataUtils.getEnabledAuthCustomData(context);
            AuthCustomInfo.getInstance().setAuthCustomData(authCustomData);
        }

        startService(authCustomData, context, intent);

    }

    private void startService(AuthCustomData authCustomData, Context context, Intent intent) {

        Class<?> cls = selectTargetService(authCustomData);

        intent.setClass(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        String action = intent.getAction();
        if (!AlarmRegistReceiver.RUN_SERVICE_AUTH.equals(action)) {
            Log.d(TAG, "startService : action["
                    + action + "]");
        }

        context.startService(intent);

    }

    /**
     * Any kind list containing LOGIN_UI selects AuthenticationService; otherwise, with LOGIN_LOGIC
     * alone or no kinds, AuthService is used. The data and its kind list must be non-null.
     */
    private Class<?> selectTargetService(AuthCustomData authCustomData) {
        // logic and UI customized
        if (authCustomData.getKindList().contains(AuthCustomKind.LOGIN_LOGIC)
                && authCustomData.getKindList().contains(AuthCustomKind.LOGIN_UI))
        {
            return AuthenticationService.class;
        }

        //UI customized
        if (authCustomData.getKindList().contains(AuthCustomKind.LOGIN_UI))
        {
            return AuthenticationService.class;
        }

        // logic customized
        if (authCustomData.getKindList().contains(AuthCustomKind.LOGIN_LOGIC))
        {
            return AuthService.class;
        }

        // default
        return AuthService.class;
    }

}
