/*
 * Tracks the network connection state from three monitor broadcasts and tells listeners when
 * connectability changes. The static ConnectionStatusReceiver forwards each intent to the
 * singleton's onReceive, which maps the action to CONNECT, PREPARE_DISCONNECT or DISCONNECT.
 * Listeners only get the boolean isConnectable, and only when it differs from the last value sent,
 * so moving between PREPARE_DISCONNECT and DISCONNECT produces no callback.
 */
package jp.co.velralio.advop.auth.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;

public class ConnectionStatusManager implements ConnectionStatusService {

    private static final String TAG = "Auth:ConSMan";

    private static final String ACTION_PREPARE_NETWORK_DISCONNECT = "jp.co.velralio.advop.monitorservice.PREPARE_NETWORK_DISCONNECT";
    private static final String ACTION_NETWORK_DISCONNECT_CONFIRM = "jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM";
    private static final String ACTION_CATS_CONNECTED = "jp.co.velralio.advop.monitorservice.CATS_CONNECTED";

    private static final ConnectionStatusManager instance = new ConnectionStatusManager();

    private List<ConnectionStatusService.ConnectionStatusChangeListener> listeners = new ArrayList<>();

    public enum ConnectionStatus {
        CONNECT,
        PREPARE_DISCONNECT,
        DISCONNECT,
    }

    /**
     * The state starts as DISCONNECT, which matches mNotifiedConnectable being false; the first
     * CATS_CONNECTED therefore notifies true.
     */
    private ConnectionStatus mConnectionStatus = ConnectionStatus.DISCONNECT;
    private boolean mNotifiedConnectable = false;

    public static final ConnectionStatusManager getInstance() {
        return instance;
    }

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    /**
     * Actions other than the three known ones are ignored.
     */
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        if(action.equals(ACTION_PREPARE_NETWORK_DISCONNECT)) {
            Log.i(TAG, "onRcv[PREPARE_NETWORK_DISCONNECT]");
            setStatus(ConnectionStatus.PREPARE_DISCONNECT);
        }
        else if(action.equals(ACTION_NETWORK_DISCONNECT_CONFIRM)) {
            Log.i(TAG, "onRcv[NETWORK_DISCONNECT_CONFIRM]");
            setStatus(ConnectionStatus.DISCONNECT);
        } else if(action.equals(ACTION_CATS_CONNECTED)) {
            Log.i(TAG, "onRcv[CATS_CONNECTED]");
            setStatus(ConnectionStatus.CONNECT);
        }
    }

    /**
     * The state is stored even when it is unchanged; onConnectionStatusChanged decides whether
     * anyone is told.
     */
    private void setStatus(ConnectionStatus status) {
        mConnectionStatus = status;
        onConnectionStatusChanged();
    }

    /**
     * Example: moving from CONNECT to PREPARE_DISCONNECT makes isConnectable false while the last
     * sent value is true, so false is sent; a later DISCONNECT gives false against false, so
     * nothing is sent.
     */
    private void onConnectionStatusChanged() {
        DebugLogger.outputDebugLog(TAG, "onConnectionStatusChanged current[" + mNotifiedConnectable + "] next[" + isConnectable() + "]");
        if (mNotifiedConnectable != isConnectable()) {
            mNotifiedConnectable = isConnectable();
            Log.d(TAG, "onConnectionStatusChanged next[" + mNotifiedConnectable + "]");
            notifyStatusChanged(mNotifiedConnectable);
        }
    }

    @Override
    public boolean isConnectable() {
        Log.d(TAG, "isConnectable connection[" + mConnectionStatus + "]");
        return mConnectionStatus == ConnectionStatus.CONNECT;
    }

    /**
     * Listeners are called on the caller's thread in the order they registered.
     */
    private void notifyStatusChanged(boolean connectable) {
        for (ConnectionStatusService.ConnectionStatusChangeListener listener : listeners) {
            listener.notifyConnectableChanged(connectable);
        }
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    @Override
    public void registerConnectionStatusChangeListener(ConnectionStatusService.ConnectionStatusChangeListener listener) {
        if (listener == null
            || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public void unregisterConnectionStatusChangeListener(ConnectionStatusService.ConnectionStatusChangeListener listener) {
        if (listener == null
                || !listeners.contains(listener)) {
            return;
        }
        listeners.remove(listener);
    }


    /**
     * Static, so the receiver can be created without an outer instance; it always routes through
     * the shared singleton.
     */
    public static class ConnectionStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectionStatusManager.getInstance().onReceive(intent);
        }
    }

}
