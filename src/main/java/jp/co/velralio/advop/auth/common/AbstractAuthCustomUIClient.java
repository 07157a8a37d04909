/*
 * Callback through which a custom dialog server returns the user's authentication input event to
 * the requesting client.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventReturnAuthInputDataFromCustomDialog;

public interface AbstractAuthCustomUIClient {

	void receiveReturnAuthInputDataFromCustomDialog(AbstractAuthCustomUIServer server,
			EventReturnAuthInputDataFromCustomDialog event);
}
