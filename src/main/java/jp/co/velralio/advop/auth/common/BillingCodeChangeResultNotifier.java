/*
 * Callback for the outcome of a billing code change and for billing code support notifications.
 */
package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.auth.common.event.BillingCodeSupport;

/** 課金コード変更結果通知インターフェース */
public interface BillingCodeChangeResultNotifier {

	/**
	 * @param isChanged
	 *            true：コード変更成功、false：コード変更失敗
	 */
	void notifyChangeBillingCodeResult(Boolean isChanged);

	void notifyBillingCodeSupport(BillingCodeSupport notification);
}
