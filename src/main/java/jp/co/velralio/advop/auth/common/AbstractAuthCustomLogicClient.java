/*
 * Callback through which an external-auth logic server hands a login result event back to the
 * requesting client.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventLoginResult;

public interface AbstractAuthCustomLogicClient {

	void receiveExternalAuthResult(AbstractAuthCustomLogicServer server,
			EventLoginResult event);
}
