package jp.co.velralio.advop.auth.common.event;

/**
 * イベント Logout実行結果を表すクラス
 *
 */
public class EventLogoutResult {

	// ログアウト失敗理由
	// ログアウトするアカウントがないことを表す
	public static final String VALUE_FAIL_REASON_NO_ACCOUNT = "no_account";
	// ログアウトするアカウントがないこと以外の理由で失敗した場合
	public static final String VALUE_FAIL_REASON_OTHER = "other";

	/**
	 * OK or NG; mResult is null until setResult runs.
	 */
	public static enum Result {
		/** OK */
		OK,
		/** NG */
		NG
	}

	/** 結果（必須） */
	private Result mResult;

	/** 失敗理由 */
	private String mFailReason;

	/**
	 * Logout 結果を設定します。（必須）
	 *
	 * @param result
	 *            Logout 結果
	 * @return イベント Logout実行結果
	 */
	public EventLogoutResult setResult(Result result) {
		this.mResult = result;
		return this;
	}

	/**
	 * Logout 結果を取得します。
	 *
	 * @return result Logout 結果
	 */
	public Result getResult() {
		return mResult;
	}

	/**
	 * ログアウト失敗理由を設定します。（任意）
	 *
	 * @param failReason
	 *            失敗理由
	 * @return イベント Logout実行結果
	 */
	public EventLogoutResult setFailReason(String failReason) {
		this.mFailReason = failReason;
		return this;
	}

	/**
	 * ログアウト失敗理由を取得します。
	 *
	 * @return mFailReason
	 */
	public String getFailReason() {
		// The class offers VALUE_FAIL_REASON_NO_ACCOUNT and VALUE_FAIL_REASON_OTHER, but any
		// String or null is stored as given.
		return mFailReason;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("EventLogoutResult[");
		// Only the result is printed; the fail reason is left out.
		ret.append("result[" + mResult + "]");
		ret.append("]");
		return ret.toString();
	}
}
