/*
 * Callback told through a flag whether the display is now showing.
 */
package jp.co.velralio.advop.auth.common;

public interface CheetahAppDisplayStateListener {
	public void notifyDisplayChanged(boolean isDisplaying);
}
