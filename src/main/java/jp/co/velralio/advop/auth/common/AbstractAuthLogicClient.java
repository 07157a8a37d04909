/*
 * Callback set for the authentication logic: it receives login, logout and login-cancel results as
 * event objects, plus a signal that initialization completed.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;

public interface AbstractAuthLogicClient {
	void receiveLoginResult(EventLoginResult _event);
	void receiveLogoutResult(EventLogoutResult _event);
	void receiveLoginCancelResult(EventLoginCancelResult _event);
	void receiveInitializeResult();
}
