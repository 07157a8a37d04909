/*
 * Core authentication logic contract: a client is passed at initialization and with each login,
 * cancel or logout request so results can be returned to it. Billing code operations report
 * through a separate notifier, keyed by a job string.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;

import jp.co.velralio.advop.auth.common.event.EventLoginRequest;

public interface AbstractAuthLogicServer {
	void initialize(AbstractAuthLogicClient _client, AuthCustomData _data, Context _context);
	void shutdown(Context context);
	boolean isNowLoginRequesting();
	void resetInitializedStatus();
	void requestLogin(AbstractAuthLogicClient _client, EventLoginRequest _event);
	void requestLoginCancel(AbstractAuthLogicClient _client);
	void requestLogout(AbstractAuthLogicClient _client);
	void billingCode(BillingCodeChangeResultNotifier _listener, String _job, String _billingCode);
	void getBillingCodeSupport(BillingCodeChangeResultNotifier _listener, String _job);
}
