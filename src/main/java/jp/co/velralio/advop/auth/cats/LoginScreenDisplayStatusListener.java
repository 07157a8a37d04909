/*
 * Callback that tells a caller whether the login screen is currently displayed.
 */
package jp.co.velralio.advop.auth.cats;

public interface LoginScreenDisplayStatusListener {

	public void notifyDisplayStatus(boolean isDisplayed);
}
