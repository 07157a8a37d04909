/*
 * Starts external authentication for a login request, keeping the client that should be answered,
 * and separately accepts the response event for that request.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventLoginRequest;

public interface AbstractAuthCustomLogicServer {

	void requestExternalAuth(AbstractAuthCustomLogicClient client,
			EventLoginRequest event);

	void notifyRequestExternalAuthResult(EventCcsResponse event);
}
