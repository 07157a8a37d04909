/*
 * Contract for the login screen: it takes authentication state notifications and forced-display
 * requests. It also takes display, restriction and offline-mode settings, a one-shot auth state
 * change event and a PanelStateManager. It exposes the state it currently holds as notified.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventNotifyOneshotAuthState;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;

public interface AbstractLoginScreen {
	EventNotifyState.AuthState getNotifiedState();

	void notifyState(EventNotifyState _state);

	void notifyForceDispAuthScreen(boolean forceDisp, EventNotifyState.ForceDispReason forceDispReason);

	void setSpModeDispState(boolean _mode);

	void setLuiDispState(boolean _mode);

	void notifyAuthScreenRestrictState(boolean _mode);

	void notifyOneshotAuthScreenRestrictState(boolean _mode);

	void setAppOfflineMode(int _mode, int _type);

	void setDispStopInfo(boolean dispStopInfo);

	void notifyOneshotAuthStateChanged(EventNotifyOneshotAuthState event);

	void setPanelStateManager(PanelStateManager pml);
}
