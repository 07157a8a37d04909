/*
 * Callback that receives the boolean outcome of a logout request.
 */
package jp.co.velralio.advop.auth.common;

public interface AuthenticationClient {
	void notifyLogoutResult(boolean r);
}
