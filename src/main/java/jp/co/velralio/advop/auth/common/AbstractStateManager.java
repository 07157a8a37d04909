/*
 * Holds the current authentication state, computes the next state from a notify event, and manages
 * state change listeners.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventNotifyState;

public interface AbstractStateManager {

	void addStateChangeListener(StateChangeListener _listener);
	void removeStateChangeListener(StateChangeListener _listener);
	boolean equalsAuthState(EventNotifyState.AuthState _state);
	EventNotifyState.AuthState getAuthState();
	EventNotifyState.AuthState setNextAuthState(EventNotifyState _event);

	public void setUserCustomizedPriorityAppId(String _appId, String _pri_uc);
}
