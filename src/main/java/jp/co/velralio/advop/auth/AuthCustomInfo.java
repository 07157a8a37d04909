/*
 * Process-wide holder for the chosen authentication custom app and a few flags used by the AUTH
 * services. The selected AuthCustomData is static, while the ask flag, the invalidate flag and the
 * default-app flag live on the single instance created lazily by getInstance.
 * startCustomAuthKindAsk reads the selected data's app name and sends one ordered broadcast asking
 * for custom apps. It refuses to resend until resetCustomAuthKindAsk clears the flag. The
 * customize queries derive their answers from the selected data's kind list.
 */
package jp.co.velralio.advop.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomKind;

/**
 * 認証カスタムアプリケーションの情報を持たせるクラス. 認証カスタムアプリケーション情報はProcessが
 * 存在する間は保持するクラス.static化し、AUTHサービス内で共有して使う.
 *
 */
public class AuthCustomInfo {

    private static final String PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_EVENT_PERMISSION";
    private static final String TAG = "Auth";
    private static AuthCustomInfo instance = null;
    /**
     * Static rather than per instance; null until setAuthCustomData is called.
     */
    private static AuthCustomData mAuthCustomData;
    /**
     * Set once an ask broadcast has gone out and cleared only by resetCustomAuthKindAsk; it blocks
     * repeat broadcasts.
     */
    private boolean customAuthAskStarted = false;
    private boolean mAuthCustomAppSettingInvalidate = false;
    private boolean mIsDefaultCustomAuthApp = false;

    private AuthCustomInfo() {
    }

    /**
     * getInstance.
     * @return AuthCustomInfo
     */
    public static AuthCustomInfo getInstance() {
        if (null == instance) {
            instance = new AuthCustomInfo();
        }
        return instance;
    }

    /**
     * カスタムアプリケーション確認を行う. 確認をすでに行っている場合、処理しない.
     * 再度カスタムアプリケーションの有無を確認する場合はresetCustomAuthKindAsk()をCallする.
     * @param context Context
     * @return {@code true}カスタムアプリケーション情報問い合わせを実施 {@code false}確認済みのため未処理
     */
    public boolean startCustomAuthKindAsk(Context context) {
        boolean ret = false;

        if (!customAuthAskStarted) {
            Intent intentAuthCustomAsk =
                    new Intent(AuthCustomAppBroadcastReceiver.ACTION_START_ASK_CUSTOM_AUTH_APP_EXISTNCE);

            // get Custom auth customKind.
            String packageName = mAuthCustomData.getRequestAppName();
            // setAuthCustomData must have been called first, since the app name comes from
            // mAuthCustomData. The name "default" is replaced by an empty string before being
            // sent.
            if ("default".equals(packageName)) {
                packageName = "";
            }
            intentAuthCustomAsk.putExtra(AuthCustomAppBroadcastReceiver.EXTRA_PACKAGE_NAME, packageName);
            Log.i(TAG, "Broadcast : AUTH_CUSTOM_ASK pN["
                    + packageName + "]");

            // Ordered broadcast limited to receivers holding PERMISSION; a new
            // AuthCustomAppBroadcastReceiver is the final result receiver, with no scheduler
            // handler, initial code 0 and no initial data or extras.
            context.sendOrderedBroadcast(
                    intentAuthCustomAsk,
                    PERMISSION,
                    new AuthCustomAppBroadcastReceiver(),
                    null,
                    0,
                    null,
                    null);

            // Marked as started only after sending, so a later call returns false without
            // broadcasting.
            customAuthAskStarted = true;
            ret = true;
        }
        return ret;
    }

    /**
     * カスタムアプリケーション確認を未処理に初期化する.
     */
    public void resetCustomAuthKindAsk() {
        Log.d(TAG, "reset");
        customAuthAskStarted = false;
    }

    /**
     * 選択されたカスタムアプリケーション情報.
     * @return AuthCustomData
     */
    public AuthCustomData getAuthCustomData() {
        return mAuthCustomData;
    }

    /**
     * AuthCustomData.
     * @param authCustomData AuthCustomData
     */
    public void setAuthCustomData(AuthCustomData authCustomData) {
        mAuthCustomData = authCustomData;
    }

    /**
     * カスタムアプリケーション相違確認処理を
     * 進行している状態か否かを返す。{@code true} 進行している {@code false} 処理を実施していないもしくは
     * カスタムアプリケーションの初期化(resetCustomAuthKindAsk)がCallされた状態.
     * @return カスタムアプリ確認処理進行{@code true} または初期状態{@code false}
     */
    public boolean customAuthAskStarted() {
        return customAuthAskStarted;
    }

    /**
     * 認証カスタムアプリケーションの選択情報に変更があることを設定する.
     * @param invalidate {@code true} 設定変更あり(invalidate) {@code false} 設定変更なし(validate)
     */
    public void setAuthCustomAppSettingInvalidate(boolean invalidate) {
        mAuthCustomAppSettingInvalidate = invalidate;
    }

    /**
     * 認証カスタムアプリケーションの選択情報に変更があるか否かを返す.
     * @return boolean true: invalidate. false: validate
     */
    public boolean isAuthCutsomAppSettingInvalidate() {
        return mAuthCustomAppSettingInvalidate;
    }

    /**
     * ロジックカスタマイズの認証カスタムアプリケーションが選択されているか否か.
     * @return  {@code true}選択されている {@code false} 選択されていない
     */
    public boolean isLogicCustomize() {
        // True only when the data and its kind list exist and the list holds LOGIN_LOGIC; a null
        // at either level yields false instead of throwing.
        boolean result = true;
        if (null == mAuthCustomData
                || null == mAuthCustomData.getKindList()) {
            result = false;
        } else if (!mAuthCustomData.getKindList().contains(AuthCustomKind.LOGIN_LOGIC)) {
            result = false;
        }
        return result;
    }

    /**
     * UIカスタマイズ用の認証カスタムアプリケーションが選択されているか否か.
     * @return {@code true}選択されている {@code false}選択されていない
     */
    public boolean isUiCustomize() {
        // Same rule as isLogicCustomize, applied to LOGIN_UI.
        boolean result = true;
        if (null == mAuthCustomData
                || null == mAuthCustomData.getKindList()) {
            result = false;
        } else if (!mAuthCustomData.getKindList().contains(AuthCustomKind.LOGIN_UI)) {
            result = false;
        }
        return result;
    }

    /**
     * ワンタイムユーザー画面をカスタマイズするか否か. 常に{@code true}を返す.
     * @return {@code true}
     */
    public boolean isCustomizeOneshotAuthScreen() {
        return true;
    }

    /**
     * デフォルトカスタムアプリケーションが有効化されているか否か.
     * @return {@code true}有効 {@code false}無効
     */
    public boolean isDefaultCustomAuthAppEnabled() {
        // Plain stored flag, false until setDefaultCustomAuthAppEnabled changes it; nothing here
        // derives it from the selected data.
        return mIsDefaultCustomAuthApp;
    }

    /**
     * デフォルトカスタムアプリケーションが有効か否かをセットする.
     * @param isDefaultCustomAuthApp
     *            has Enabled Default CustomAuthApplication
     */
    public void setDefaultCustomAuthAppEnabled(final boolean isDefaultCustomAuthApp) {
        this.mIsDefaultCustomAuthApp = isDefaultCustomAuthApp;
    }
}
