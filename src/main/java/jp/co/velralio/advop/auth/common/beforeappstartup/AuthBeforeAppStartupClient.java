/*
 * Callback through which the manager forwards start requests and enabled-state changes.
 */
package jp.co.velralio.advop.auth.common.beforeappstartup;

public interface AuthBeforeAppStartupClient {

    /**
     * 認証前アプリ起動要求
     */
    void requestAuthBeforeAppStartup();

    /**
     * 機能有効フラグ変更通知
     */
    void notifyEnableChanged(boolean isEnable);
}
