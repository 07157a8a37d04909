/*
 * Operations the manager exposes. setClient and setAuthInfo feed it, and notifySysParam triggers a
 * refresh. isIntializeEnd reports whether an enabled state exists yet. The request queries and
 * notifyAuthEnd follow one start request from its broadcast to its end.
 */
package jp.co.velralio.advop.auth.common.beforeappstartup;

import jp.co.velralio.advop.cats.resources.AuthInfo;

public interface AuthBeforeAppStartupService {

    public abstract boolean isEnable();

    /**
     * クライアントを設定する。
     * @param client クライアント
     */
    public abstract void setClient(AuthBeforeAppStartupClient client);
    
    /**
     * 認証画面が閉じた事を通知する
     */
    public abstract void notifyAuthEnd();

    /**
     * 全ての状態が初期化されたかどうかを確認する。
     * 
     * @return true:初期化終了 false:初期化未終了
     */
    public abstract boolean isIntializeEnd();

    /**
     * 認証前アプリ起動が要求されたかどうか
     * @return true:要求された false:要求されていない
     */
    public abstract boolean nowAuthBeforeAppStartupRequested();

    /**
     * 認証情報設定
     */
    public abstract void setAuthInfo(AuthInfo authInfo);

    /** 
     * cats変更
     */
    public abstract void notifySysParam();

    /**
     * 利用者認証時に優先的にアプリ起動要求が出ていたか
     * @return true:優先された false:優先されていない
     */
    public abstract boolean isPriorityAppStartupRequested();

    /**
     * 認証画面を表示しているかどうかを通知する
     */
    public abstract void notifyDisplayAuthScreen(boolean display);
}
