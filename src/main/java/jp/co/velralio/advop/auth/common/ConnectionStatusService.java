/*
 * Gives a connectability check and listener registration; ConnectionStatusManager implements it
 * and reports true only in the CONNECT state.
 */
package jp.co.velralio.advop.auth.common;

public interface ConnectionStatusService {

    public interface ConnectionStatusChangeListener {
        void notifyConnectableChanged(boolean connected);
    }

    boolean isConnectable();

    void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener);

    void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener);
}
