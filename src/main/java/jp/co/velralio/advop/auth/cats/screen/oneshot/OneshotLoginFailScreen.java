/*
 * Login-failure confirmation for one-shot login. It inherits LoginFailScreen unchanged except for
 * the action broadcast when the confirmation screen closes.
 */
package jp.co.velralio.advop.auth.cats.screen.oneshot;

import android.content.Context;
import android.view.LayoutInflater;

import jp.co.velralio.advop.auth.cats.screen.LoginFailScreen;

/**
 * ログイン失敗確認画面を表示するクラス。<BR>
 * 
 * 本クラスはワンショットの場合に使用される。
 */
public class OneshotLoginFailScreen extends LoginFailScreen {

    public OneshotLoginFailScreen(Context useContext, LayoutInflater layout_inflater) {
        super(useContext,  layout_inflater);
    }

    @Override
    protected String getCloseConfedScreenIntenAction() {
        return "jp.co.velralio.advop.auth.CLOSE_ONESHOT_LOGIN_FAIL_SCREEN";
    }
}
