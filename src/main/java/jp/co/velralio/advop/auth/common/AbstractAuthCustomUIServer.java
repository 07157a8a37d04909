/*
 * Asks for a custom authentication dialog to be shown on behalf of a client, and accepts the
 * response event that carries the dialog's returned input.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventDisplayCustomAuthDialog;

public interface AbstractAuthCustomUIServer {

	void requestDisplayCustomAuthDialog(AbstractAuthCustomUIClient client,
			EventDisplayCustomAuthDialog event);

	void notifyReturnAuthInputDataFromCustomDialog(EventCcsResponse event);
}
