/*
 * Carries the outcome of a login cancel: a success flag that starts false and a fail reason that
 * stays null until it is set.
 */
package jp.co.velralio.advop.auth.common.event;

/**
 * イベント LoginCancel実行結果を表すクラス
 *
 */
public class EventLoginCancelResult {

	/** 結果（必須） true : 成功、false : 失敗 */
	private boolean mResult = false;

	/** 失敗理由 */
	private String mFailReason;

	/**
	 * The setters return this so they can chain, as in new
	 * EventLoginCancelResult().setResult(false).setFailReason(reason).
	 */
	public EventLoginCancelResult setResult(boolean result) {
		this.mResult = result;
		return this;
	}

	public boolean getResult() {
		return mResult;
	}

	public EventLoginCancelResult setFailReason(String failReason) {
		this.mFailReason = failReason;
		return this;
	}

	public String getFailReason() {
		return mFailReason;
	}
}
