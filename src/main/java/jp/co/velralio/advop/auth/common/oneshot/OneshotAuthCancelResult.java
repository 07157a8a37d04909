/*
 * Holds the outcome of a one-shot authentication cancel: the package that asked, the package that
 * receives the result, and whether the cancel succeeded. The fields start as null and false until
 * their setters run.
 */
package jp.co.velralio.advop.auth.common.oneshot;

public class OneshotAuthCancelResult {

	private String packageName = null;			// ワンショット認証中断要求送信パッケージ名。
	private String resultPackageName = null;	// ワンショット認証中断結果受取パッケージ名。
	private boolean result = false;		// ワンショット認証中断成否結果。

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getResultPackageName() {
		return resultPackageName;
	}

	public void setResultPackageName(String resultPackageName) {
		this.resultPackageName = resultPackageName;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}
}
