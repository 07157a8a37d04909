/*
 * Receives the new weekly timer code display flag from ControllerStatusManager, only when that
 * flag changes.
 */
package jp.co.velralio.advop.auth.common;

public interface ControllerStatusClient {

    void notifyWeeklyTimerCodeDisplayStateChanged(boolean displayState);
}
