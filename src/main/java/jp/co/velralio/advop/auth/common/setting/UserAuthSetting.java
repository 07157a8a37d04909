package jp.co.velralio.advop.auth.common.setting;

/**
 * ユーザ認証設定の列挙.
 *
 */
public enum UserAuthSetting {

    /**
     * 認証無効.
     */
    OFF,
    /**
     * ユーザコード認証.
     */
    USERCODE,
    /**
     * 基本認証.
     */
    BASIC,
    /**
     * Windows認証.
     */
    WINDOWS,
    /**
     * LDAP認証.
     */
    LDAP;

}
