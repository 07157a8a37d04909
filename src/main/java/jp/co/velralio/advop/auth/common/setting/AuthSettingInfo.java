/*
 * Holds one snapshot of the authentication settings: the user authentication method, whether
 * administrator and custom authentication are enabled, whether the billing code function is on,
 * and an authentication timeout value. The setters are package-private, so only classes in this
 * package can change it, such as the manager that fills it from device property responses.
 * Listeners elsewhere read it only through the public getters. Until a response overwrites them,
 * the fields keep their defaults of OFF, false, false, true and 0xff.
 */
package jp.co.velralio.advop.auth.common.setting;

/**
 * 認証に関する設定情報です.
 *
 */
public class AuthSettingInfo {
    private UserAuthSetting mUserAuthSetting = UserAuthSetting.OFF;
    private boolean mIsUserAdminAuthEnabled = false;
    private boolean mIsCustomAuthEnabled = false;
    private boolean mIsBillingCodeEnabled = true;
    /**
     * Starts at 0xff (255). The manager replaces only a stored 0 with its 60-second default, so
     * this initial value is reported as 255 until a response supplies another.
     */
    private int mAuthenticationTimeoutValue = 0xff;

    /**
     * コンストラクタ.
     */
    AuthSettingInfo() {

    }

    /**
     * 認証方法を設定します.
     *
     * @param userAuthSetting 認証方法
     */
    void setUserAuthSetting(UserAuthSetting userAuthSetting) {
        this.mUserAuthSetting = userAuthSetting;
    }

    /**
     * 認証方法を返却します.
     *
     * @return 認証方法
     */
    public UserAuthSetting getUserAuthSetting() {
        return this.mUserAuthSetting;
    }

    /**
     * 機器管理者認証の有効/無効を設定します.
     *
     * @param isUserAdminAuthEnabled 機器管理者認証の有効/無効
     */
    void setUserAdminAuthEnabled(boolean isUserAdminAuthEnabled) {
        this.mIsUserAdminAuthEnabled = isUserAdminAuthEnabled;
    }

    /**
     * 機器管理者認証が有効かどうかを返却します.
     *
     * @return 機器管理者認証が有効か(true - 有効/false - 無効)
     */
    public boolean isUserAdminAuthEnabled() {
        return this.mIsUserAdminAuthEnabled;
    }

    /**
     * カスタム認証の有効/無効を設定します.
     * @param isCustomAuthEnabled カスタム認証の有効/無効
     */
    void setCustomAuthEnabled(boolean isCustomAuthEnabled) {
        this.mIsCustomAuthEnabled = isCustomAuthEnabled;
    }

    /**
     * カスタム認証が有効かどうかを返却します.
     *
     * @return カスタム認証の有効/無効
     */
    public boolean isCustomAuthEnabled() {
        return this.mIsCustomAuthEnabled;
    }

    /**
     * Billing code defaults to true, so it counts as enabled until an extended-settings response
     * sets it otherwise.
     */
    void setBillingCodeFunc(boolean isBillingCodeEnabled) {
        this.mIsBillingCodeEnabled = isBillingCodeEnabled;
    }

    public boolean isBillingCodeEnable() {
        return this.mIsBillingCodeEnabled;
    }

    /**
     * 認証タイムアウト時間を設定します.
     *
     * @param authenticationTimeoutValue
     *                  認証タイムアウト時間を取得するURLのレスポンスで認証タイムアウト設定が無い場合(null)は、既存設定を変更しない。
     */
    void setAuthenticationTimeoutValue(Integer authenticationTimeoutValue) {
        // A null means the response carried no timeout, so the previous value is kept rather than
        // cleared. For example, 30 followed by null leaves 30.
        if (null != authenticationTimeoutValue) {
            this.mAuthenticationTimeoutValue = authenticationTimeoutValue.intValue();
        }
    }

    /**
     * 認証タイムアウト時間を返却します.
     *
     * @return 認証タイムアウト時間
     */
    public int getAuthenticationTimeoutValue() {
        return this.mAuthenticationTimeoutValue;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("AuthSettingInfo");
        sb.append(" userAuthSetting[" + this.mUserAuthSetting + "]");
        sb.append(" isUserAdminAuthEnabled[" + this.mIsUserAdminAuthEnabled + "]");
        sb.append(" isCustomAuthEnabled[" + this.mIsCustomAuthEnabled + "]");
        sb.append(" isBillingCodeEnabled[" + this.mIsBillingCodeEnabled + "]");
        sb.append(" mAuthenticationTimeoutValue[" + this.mAuthenticationTimeoutValue + "]");

        return sb.toString();
    }
}
