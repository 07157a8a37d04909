/*
 * Broadcast receiver that logs every incoming action and, for the reboot-dialog debug action,
 * shows or removes a SettingChangeRebootDialog according to the boolean extra "show".
 */
package jp.co.velralio.advop.auth.common.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.auth.common.SettingChangeRebootDialog;

public class DebugReceiver extends BroadcastReceiver {
    private static final String TAG = "Auth:" + DebugReceiver.class.getSimpleName();
    private static final String DEBUG_SHOW_REBOOT_DIALOG = "jp.co.velralio.advop.auth.DEBUG_SHOW_REBOOT_DIALOG"; 
    /**
     * Static, so every receiver instance in the process works on this one dialog object.
     */
    private static SettingChangeRebootDialog sSettingChangeRebootDialog = new SettingChangeRebootDialog();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "action:" + action);

        // Calling equals on the constant lets a null action simply fail the test; a missing "show"
        // extra reads as false and so removes the dialog.
        if (DEBUG_SHOW_REBOOT_DIALOG.equals(action)) {
            boolean show = intent.getBooleanExtra("show", false);

            if (show) {
                sSettingChangeRebootDialog.show(context);
            } else {
                sSettingChangeRebootDialog.delete(context);
            }
        }
    }
}
