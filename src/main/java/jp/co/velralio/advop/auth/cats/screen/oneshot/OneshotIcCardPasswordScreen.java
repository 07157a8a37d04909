/*
 * Password-entry screen for one-shot IC-card login. It keeps all behaviour of
 * LoginIcCardPasswordScreen and only replaces the two getters that name its broadcast actions.
 * Submitting a password or going back therefore announces one-shot-specific actions.
 */
package jp.co.velralio.advop.auth.cats.screen.oneshot;

import android.content.Context;
import android.view.LayoutInflater;

import jp.co.velralio.advop.auth.cats.screen.LoginIcCardPasswordScreen;

/**
 * OneshotIccのパスワード入力画面を表示するクラス
 */
public class OneshotIcCardPasswordScreen extends LoginIcCardPasswordScreen {

    /**
     * コンストラクタ
     *
     * @param useContext Context
     * @param layout_inflater LayoutInflater
     */
    public OneshotIcCardPasswordScreen(Context useContext, LayoutInflater layout_inflater) {
        super(useContext,  layout_inflater);
    }

    /**
     * Intent: ONESHOT_ICC_INPUT_PASSWORD<BR>
     * パスワードが入力されたことを通知する。
     * @return INTENT_ACTION：ONESHOT_ICC_INPUT_PASSWORDの文字列
     */
    @Override
    protected String getIccInputPasswordIntentAction() {
        // This is sent in place of the base class's action when a password is submitted.
        return "jp.co.velralio.advop.auth.ONESHOT_ICC_INPUT_PASSWORD";
    }

    /**
     * Intent: ONESHOT_ICC_PASS_BACK<BR>
     * パスワード入力画面を破棄することを通知する。
     * @return INTENT_ACTION：ONESHOT_ICC_PASS_BACKの文字列
     */
    @Override
    protected String getIccPinPassBackIntentAction() {
        return "jp.co.velralio.advop.auth.ONESHOT_ICC_PASS_BACK";
    }
}
