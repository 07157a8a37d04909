/*
 * Tracks two controller states from broadcasts: whether the weekly timer code input is displayed,
 * and the interrupt mode. getInstance stores the context and registers the inner receiver once.
 * The receiver updates the display flag and notifies registered clients only when it changes. The
 * interrupt mode is only stored and read through isInterruptProcessing.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;

public class ControllerStatusManager {
    private static final String TAG = "Auth:CtlSMan";

    /**
     * Created eagerly; each getInstance overwrites mContext, but the receiver is registered with
     * the context from the first call.
     */
    private static ControllerStatusManager instance = new ControllerStatusManager();

    private Context mContext = null;

    private AbstractDynamicBroadcastReceiver mReceiver = null;

    private List<ControllerStatusClient> mClients = new ArrayList<ControllerStatusClient>();

    private boolean mWeeklyTimerCodeDisplayState = false;

    private static final String INTENT_ACTION_WEEKLY_TIMER_CODE_STATE = "jp.co.rioch.advop.announce.WEEKLY_TIMER_CODE_STATE";
    private static final String INTENT_EXTRA_KEY_INPUT_RUQUEST_STATE = "inputRequestState";

    private static final String INTENT_ACTION_INT_MODE_STAT = "jp.co.velralio.advop.monitorservice.INT_MODE_STAT";
    private static final String INTENT_EXTRA_KEY_INT_MODE = "MODE";
    private static final int INT_MODE_OTHER = 1;
    private static final int INT_MODE_OUT = 2;

    /**
     * Starts at INT_MODE_OUT, so isInterruptProcessing is false until a mode broadcast arrives.
     */
    private int mIntMode = INT_MODE_OUT;

    private ControllerStatusManager() {
    }

    public static ControllerStatusManager getInstance(Context context) {
        instance.mContext = context;
        instance.registerReceiver();
        return instance;
    }

    private void registerReceiver() {
        if (this.mReceiver == null) {
            Log.d(TAG, "registerReceiver");
            this.mReceiver = new DisplayStatusReceiver();
            this.mContext.registerReceiver(mReceiver, mReceiver.createFilter());
        }
    }

    /**
     * Null and duplicate clients are ignored; clients are notified in the order they registered.
     */
    public void registerClient(ControllerStatusClient client) {
        if (client == null
            || mClients.contains(client)) {
            return;
        }
        Log.d(TAG, "registerClient" + " [" + client.getClass().getSimpleName() + "]");
        this.mClients.add(client);
    }

    public void unregisterClient(ControllerStatusClient client) {
        if (client == null
                || !mClients.contains(client)) {
            return;
        }
        Log.d(TAG, "unregisterClient" + " [" + client.getClass().getSimpleName() + "]");
        this.mClients.remove(client);
    }

    public boolean isWeeklyTimerCodeDisplay() {
        return mWeeklyTimerCodeDisplayState;
    }

    /**
     * An inner class, so it updates the manager's fields and client list directly.
     */
    private class DisplayStatusReceiver extends AbstractDynamicBroadcastReceiver {

        @Override
        public String getReceivePermission() {
            return null;
        }

        @Override
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(INTENT_ACTION_WEEKLY_TIMER_CODE_STATE);
            filter.addAction(INTENT_ACTION_INT_MODE_STAT);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLogger.dumpIntent(TAG, intent);
            if (INTENT_ACTION_WEEKLY_TIMER_CODE_STATE.equals(action)) {
                // A missing extra reads as false, which counts as not displayed.
                boolean wTCDS = intent.getBooleanExtra(INTENT_EXTRA_KEY_INPUT_RUQUEST_STATE, false);
                Log.i(TAG, "onRcv[WEEKLY_TIMER_CODE_STATE]" + " wTCDS[" + wTCDS + "] current[" + mWeeklyTimerCodeDisplayState + "]");
                // Clients are called only when the value flips, so repeated identical broadcasts
                // are silent.
                if (mWeeklyTimerCodeDisplayState != wTCDS) {
                	mWeeklyTimerCodeDisplayState = wTCDS;
                    for (ControllerStatusClient client : mClients) {
                        client.notifyWeeklyTimerCodeDisplayStateChanged(mWeeklyTimerCodeDisplayState);
                    }
                }
            } else if (intent.getAction().equals(INTENT_ACTION_INT_MODE_STAT)) {
                receiveIntModeStat(intent);
            }
        }
    }

    /**
     * Stores the MODE int as it is; a missing key gives 0 from Bundle.getInt, which matches
     * neither constant and reads as not interrupting.
     */
    private void receiveIntModeStat(Intent intent) {

        Bundle extra = intent.getExtras();
        mIntMode = extra.getInt(INTENT_EXTRA_KEY_INT_MODE);
        Log.i(TAG, "onRcv[INT_MODE_STAT]" + " iM[" + mIntMode + "]");
    }

    /**
     * True only for INT_MODE_OTHER (1); INT_MODE_OUT (2) and any other value give false.
     */
    public boolean isInterruptProcessing() {
        return mIntMode == INT_MODE_OTHER;
    }

}
