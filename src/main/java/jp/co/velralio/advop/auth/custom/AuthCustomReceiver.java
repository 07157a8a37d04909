/*
 * Receives the custom-auth-ready broadcast and forwards it to the registered listeners.
 * createFilter and getReceivePermission give the base class the action to listen for and a
 * permission name. onReceive acts only when the intent's packageName extra equals the request app
 * name stored in AuthCustomInfo. In that case it calls notifyCustomAuthReady on each listener in
 * registration order.
 */
package jp.co.velralio.advop.auth.custom;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;

public class AuthCustomReceiver extends AbstractDynamicBroadcastReceiver {

    private static final String TAG = "Auth:ACRcv";
    private static final String EXTRA_PACKAGE_NAME = "packageName";

    private static final String ACTION_NOTIFY_CUSTO_AUTH_READY = "jp.co.velralio.advop.auth.NOTIFY_CUSTOM_AUTH_READY";
    private static final String PERMISSION_AUTH_CUSTOM_CMD = "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";

    /**
     * Duplicates are kept, so a listener added twice is notified twice for each matching
     * broadcast.
     */
    private List<CustomAuthReadyNotifier> readyNotifierList = new ArrayList<CustomAuthReadyNotifier>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        Log.i(TAG, "onRcv pN[" + packageName + "]");

        // An intent without the packageName extra is only logged and reaches no listener.
        if (packageName != null) {
            String customAuthPackageName = AuthCustomInfo.getInstance().getAuthCustomData().getRequestAppName();
            // A sender whose package differs from the stored request app name is logged as a
            // warning, and no listener is called.
            if (!packageName.equals(customAuthPackageName)) {
                Log.w(TAG, "customAuthApp[" + packageName + "]");
            } else {
                // リスナーにカスタム認証の準備完了を通知する。
                for (CustomAuthReadyNotifier notifier : readyNotifierList) {
                    notifier.notifyCustomAuthReady();
                }
            }
        }
    }

    @Override
    public IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NOTIFY_CUSTO_AUTH_READY);
        return filter;
    }

    @Override
    public String getReceivePermission() {
        return PERMISSION_AUTH_CUSTOM_CMD;
    }

    /**
     * カスタム認証の準備完了通知にリスナー登録する。
     *
     * @param notifier リスナー
     */
    public void addCustomAuthReadyNotifier(CustomAuthReadyNotifier notifier) {
        // Each call appends to the list; this class provides no way to remove a listener.
        readyNotifierList.add(notifier);
    }

}
