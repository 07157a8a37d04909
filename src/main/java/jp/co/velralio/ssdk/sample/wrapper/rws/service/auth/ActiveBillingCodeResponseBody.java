/*
 * Wraps the decoded JSON map of the active billing code reply and exposes its billingCode and
 * billingCodeLabel entries as strings through Element's lookups.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.auth;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

/**
 * 現在ログインしている課金コードの情報をJava Beansでラップするクラスです。
 *
 */
public class ActiveBillingCodeResponseBody extends Element implements ResponseBody {
	/** billingCode タグ */
	private static final String KEY_BILLING_CDOE = "billingCode";
	/** billingCodeLabel タグ */
	private static final String KEY_BILLING_CODE_LABEL = "billingCodeLabel";

	public ActiveBillingCodeResponseBody(Map<String, Object> values) {
		super(values);
	}

	/**
	 * 課金コードを返します。
	 * @return 課金コード
	 */	
	public String getBillingCode() {
		// The value comes straight from Element.getStringValue, with no conversion and no default.
		String value = getStringValue(KEY_BILLING_CDOE);
		return value;
	}

	/**
	 * 課金コード名を返します。
	 * @return 課金コード名
	 */
	public String getBillingCodeLabel() {
		String value = getStringValue(KEY_BILLING_CODE_LABEL);
		return value;
	}
}
