/*
 * Mutable result carrier for a billing-code request: result defaults to false and both strings to
 * null until set, and every setter returns this so all fields can be filled in one chained
 * expression.
 */
package jp.co.velralio.advop.auth.common.event;

/**
 * ACTIVE_BILLING_CODE_RESULT イベント情報のGET、SET用のデータ
 * CEM応答内容。本クラスインスタンスは、BILLING_CODE_RESPONSEのパケットへ格納され、通知される。
 */
public class EventActiveBillingCodeResult {

    /**
     * [必須] 応答結果
     * true : 成功、false : 失敗
     */
    private boolean result = false;

    /**
     * [必須] ビリングコード
     */
    private String billingCode = null;

    /**
     * [必須] ビリングコードラベル
     */
    private String billingCodeLabel = null;
    
    /**
     * False both for an explicit failure and for an object whose setResult was never called.
     */
    public boolean isResult() {
        return result;
    }

    public EventActiveBillingCodeResult setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getBillingCode() {
        return billingCode;
    }

    public EventActiveBillingCodeResult setBillingCode(String billingCode) {
        this.billingCode = billingCode;
        return this;
    }

    public String getBillingCodeLabel() {
        return billingCodeLabel;
    }

    public EventActiveBillingCodeResult setBillingCodeLabel(String billingCodeLabel) {
        this.billingCodeLabel = billingCodeLabel;
        return this;
    }
}
