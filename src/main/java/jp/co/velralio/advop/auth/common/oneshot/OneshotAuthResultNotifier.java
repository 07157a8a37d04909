/*
 * Callback through which a finished one-shot authentication result is delivered.
 */
package jp.co.velralio.advop.auth.common.oneshot;

public interface OneshotAuthResultNotifier {
    void notifyResult(OneshotAuthResult result);
}
