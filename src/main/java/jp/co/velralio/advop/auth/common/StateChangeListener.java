/*
 * Callback interface that delivers a state change as an EventNotifyState.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventNotifyState;

public interface StateChangeListener {
	void notifyStateChanged(EventNotifyState eventNotifyState);
}
