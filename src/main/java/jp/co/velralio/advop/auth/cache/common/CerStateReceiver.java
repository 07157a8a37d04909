/*
 * Routes certification broadcasts into the CertificationStatus singleton. CertificationStatus
 * sends the four outgoing actions to ask for the current state or setting, or to start or cancel a
 * one-shot authentication. The four incoming actions are what the other side pushes back.
 * onReceive maps state and setting replies to notifyUpdateCerState or notifyUpdateCerSetting, and
 * one-shot replies to the one-shot handlers, so all shared state lives in CertificationStatus
 * rather than here.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Broadcast receiver to receive  Intent from Authentication Center.
 */
public class CerStateReceiver extends BroadcastReceiver {
    private static final String TAG = "Auth:CA_CERR";

    // Intent -> AuthCenter
    public static final String ACTION_CER_STATE_ASK        = "jp.co.velralio.advop.auth.CER_STATE_ASK";
    public static final String ACTION_CER_SETTING_ASK      = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
    public static final String ACTION_REQ_ONESHOT_AUTH     = "jp.co.velralio.advop.auth.REQ_ONESHOT_AUTH";
    public static final String ACTION_REQ_CANCEL_ONESHOT_AUTH     = "jp.co.velralio.advop.auth.REQ_CANCEL_ONESHOT_AUTH";

    // AuthCenter -> Intent
    public static final String ACTION_CER_STATE            = "jp.co.velralio.advop.auth.CER_STATE";
    public static final String ACTION_CER_SETTING          = "jp.co.velralio.advop.auth.CER_SETTING";
    public static final String ACTION_SYS_RES_ONESHOT_AUTH = "jp.co.velralio.advop.auth.SYS_RES_ONESHOT_AUTH";
    public static final String ACTION_SYS_RES_CANCEL_ONESHOT_AUTH = "jp.co.velralio.advop.auth.SYS_RES_CANCEL_ONESHOT_AUTH";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = null;
        if (ACTION_CER_STATE_ASK.equals( action )) {
            // An ASK action reaches this branch as the final result receiver of the ordered
            // broadcast sent by sendRequestCerState, so the answer sits in the result extras
            // rather than the intent extras; passing false returns null instead of creating an
            // empty map when none is set.
            bundle = getResultExtras(false /*makeCopy*/);
            // A reply is applied only when a responder set "result" to true; a missing or false
            // flag leaves the cached state unchanged.
            if (bundle != null &&
                    bundle.getBoolean("result", false) == true) {
                Log.i(TAG, "onRcv CER_STATE_ASK");
                CertificationStatus.getInstance().notifyUpdateCerState(context, bundle);
            }
        } else if (ACTION_CER_STATE.equals( action )) {
            // Pushed state updates carry their data in the intent extras and are applied without
            // checking "result".
            bundle = intent.getExtras();
            if (bundle != null) {
                Log.i(TAG, "onRcv CER_STATE");
                CertificationStatus.getInstance().notifyUpdateCerState(context, bundle);
            }
        } else if (ACTION_CER_SETTING_ASK.equals( action )) {
            // Same result-extras handling as the state reply, filled by the ordered broadcast from
            // sendRequestCerSetting.
            bundle = getResultExtras(false /*makeCopy*/);
            if (bundle != null &&
                    bundle.getBoolean("result", false) == true) {
                Log.i(TAG, "onRcv CER_SETTING_ASK");
                CertificationStatus.getInstance().notifyUpdateCerSetting(context, bundle);
            }
        } else if (ACTION_CER_SETTING.equals( action )) {
            bundle = intent.getExtras();
            if (bundle != null) {
                Log.i(TAG, "onRcv CER_SETTING");
                CertificationStatus.getInstance().notifyUpdateCerSetting(context, bundle);
            }
        } else if (ACTION_SYS_RES_ONESHOT_AUTH.equals( action )) {
            bundle = intent.getExtras();
            if (bundle != null) {
                Log.i(TAG, "onRcv SYS_RES_ONESHOT_AUTH");
                CertificationStatus.getInstance().notifyUpdateOneShotState(context, bundle);
            }
        } else if (ACTION_SYS_RES_CANCEL_ONESHOT_AUTH.equals( action )) {
            // The cancel reply only reaches a handler that logs its result, so no cached state
            // changes here.
            bundle = intent.getExtras();
            if (bundle != null) {
                Log.i(TAG, "onRcv SYS_RES_CANCEL_ONESHOT_AUTH");
                CertificationStatus.getInstance().notifyCancelOneShotState(context, bundle);
            }
        }
    }

}
