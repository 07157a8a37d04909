/*
 * Synchronous login wrapper that returns result events for login and logout, and a boolean for
 * cancel.
 */
package jp.co.velralio.advop.auth.common;

import java.util.Map;

import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;

public interface AbstractLoginServerWrapper {
	EventLoginResult login(String loginUserName, String password, Map<String, String> params);
	EventLogoutResult logout();
	boolean loginCancel();
}
