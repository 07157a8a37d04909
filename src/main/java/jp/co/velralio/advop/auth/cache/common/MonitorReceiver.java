/*
 * Passes monitor-service broadcasts that carry updated authentication resources on to the
 * LoginUserStatus instance. With the generic DID_CHANGE_RESOURCE action, a name extra identifies
 * the resource and the handler is picked by comparing that name. With the two specific actions,
 * the action itself fixes the resource type. In every case the serialized object in the
 * RESOURCE_OBJECT extra is handed on, and a missing object is ignored.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;

public class MonitorReceiver extends BroadcastReceiver {

    private static final String TAG = "Auth:CA_MNTR";

    /**
     * Action strings and extra keys shared with the sender; both must match exactly for a
     * broadcast to be recognised.
     */
    interface BroadCast {
        String DID_CHANGE_RESOURCE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE";

        String INTENT_EXTRA_KEY_RESOURCE_NAME = "RESOURCE_NAME";

        String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

        String DID_CHANGE_RESOURCE_CERSETTING = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo";

        String DID_CHANGE_RESOURCE_CERSTATE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo";

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(BroadCast.DID_CHANGE_RESOURCE)) {
            String inputResource = intent.getStringExtra(BroadCast.INTENT_EXTRA_KEY_RESOURCE_NAME);
            // The name is compared from the constant side, so a missing RESOURCE_NAME extra (null)
            // matches neither branch and the broadcast is dropped.
            if (AuthCerStateInfo.getResourceName().equals(inputResource)) {
                // 認証状態更新
                AuthCerStateInfo info = (AuthCerStateInfo) intent
                        .getSerializableExtra(BroadCast.INTENT_EXTRA_KEY_RESOURCE_OBJECT);
                // With no object, the stored state and the listeners are left untouched.
                if (info != null) {
                    LoginUserStatus.getInstance().onReceiveAuthCerState(info);
                }
            } else if (AuthInfo.getResourceName().equals(inputResource)) {
                // 認証設定更新
                AuthInfo info = (AuthInfo) intent
                        .getSerializableExtra(BroadCast.INTENT_EXTRA_KEY_RESOURCE_OBJECT);
                if (info != null) {
                    LoginUserStatus.getInstance().onReceiveAuthCerSetting(info);
                }
            }
        } else if (action.equals(BroadCast.DID_CHANGE_RESOURCE_CERSETTING)) {
            // 認証設定更新
            AuthInfo info = (AuthInfo) intent
                    .getSerializableExtra(BroadCast.INTENT_EXTRA_KEY_RESOURCE_OBJECT);
            if (info != null) {
                LoginUserStatus.getInstance().onReceiveAuthCerSetting(info);
            }
        } else if (action.equals(BroadCast.DID_CHANGE_RESOURCE_CERSTATE)) {
            // 認証状態更新
            AuthCerStateInfo info = (AuthCerStateInfo) intent
                    .getSerializableExtra(BroadCast.INTENT_EXTRA_KEY_RESOURCE_OBJECT);
            if (info != null) {
                LoginUserStatus.getInstance().onReceiveAuthCerState(info);
            }
        }
    }
}
