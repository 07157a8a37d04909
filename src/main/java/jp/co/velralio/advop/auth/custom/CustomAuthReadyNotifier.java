/*
 * Callback that AuthCustomReceiver invokes on each registered listener when the matching custom
 * auth app reports that it is ready.
 */
package jp.co.velralio.advop.auth.custom;

public interface CustomAuthReadyNotifier {

    /**
     * カスタム認証アプリの準備完了をリスナーに通知する。
     */
    public void notifyCustomAuthReady();
}
