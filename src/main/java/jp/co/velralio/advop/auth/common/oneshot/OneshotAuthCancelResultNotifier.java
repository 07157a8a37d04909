/*
 * A callback handed to a running oneshot auth task so that its cancel outcome can be broadcast.
 */
package jp.co.velralio.advop.auth.common.oneshot;

// ワンショット認証中断結果通知インターフェース。
public interface OneshotAuthCancelResultNotifier {

	void notifyCancelResult(OneshotAuthCancelResult cancelResult);

}
