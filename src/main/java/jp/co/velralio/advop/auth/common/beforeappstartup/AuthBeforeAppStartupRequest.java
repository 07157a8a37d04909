/*
 * Holds whether a pre-authentication start request asked for app startup priority. The manager's
 * receiver creates it and the manager drops it in notifyAuthEnd; both the constructor and the
 * getter log the value.
 */
package jp.co.velralio.advop.auth.common.beforeappstartup;

public class AuthBeforeAppStartupRequest {

    private boolean mIsPriorityAppStartup=false;

    /**
     * 要求クラスを作成する。
     * @param isPriorityAppStartup アプリ起動を優先させるかどうか
     */
    AuthBeforeAppStartupRequest(boolean isPriorityAppStartup) {
        AuthBeforeAppStartupManager.putDebugLog("AuthBeforeAppStartupRequest:" + isPriorityAppStartup);
        this.mIsPriorityAppStartup = isPriorityAppStartup;
    }
    
    /**
     * アプリ起動を優先させるかどうかを返す。
     * @return true:優先させる false:優先させない
     */
    public boolean isPriorityAppStartup()
    {
        AuthBeforeAppStartupManager.putDebugLog("isPriorityAppStartup:" + mIsPriorityAppStartup);
        return mIsPriorityAppStartup;
    }
}
