package jp.co.velralio.advop.auth.common.setting;

/**
 * 認証に関する設定変更通知リスナーです.
 *
 */
public interface AuthSettingChangeListener {
    /**
     * 認証に関する設定変更を通知されます.
     * @param info 変更された認証設定情報
     */
    void notifyAuthSettingChanged(AuthSettingInfo info);
}
