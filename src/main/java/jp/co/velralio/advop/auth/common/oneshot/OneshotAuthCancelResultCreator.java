/*
 * Builds a cancel-result object from an outcome flag and two package names. The manager uses it to
 * reply false when there is nothing to cancel.
 */
package jp.co.velralio.advop.auth.common.oneshot;

public class OneshotAuthCancelResultCreator {

	public static OneshotAuthCancelResult create(boolean result,
			String packageName, String resultPackageName) {

		// インスタンス生成。
		OneshotAuthCancelResult cancelResult = new OneshotAuthCancelResult();

		// 各種項目のセット。
		cancelResult.setResult(result);
		cancelResult.setPackageName(packageName);
		cancelResult.setResultPackageName(resultPackageName);

		return cancelResult;

	}

}
