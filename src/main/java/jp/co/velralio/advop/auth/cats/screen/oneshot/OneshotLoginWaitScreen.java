/*
 * Reuses the login wait screen unchanged, except that the action it reports for a cancelled login
 * is the one-shot cancel request.
 */
package jp.co.velralio.advop.auth.cats.screen.oneshot;

import android.content.Context;
import android.view.LayoutInflater;

import jp.co.velralio.advop.auth.cats.screen.LoginWaitScreen;

/**
 * ログイン認証待ち画面の１回実行用管理クラス
 * 
 *
 */
public class OneshotLoginWaitScreen extends LoginWaitScreen {

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param layout_inflater
	 */
	public OneshotLoginWaitScreen(Context context, LayoutInflater layout_inflater) {
		super(context, layout_inflater);
	}

	/*
	 * (非 Javadoc)
	 * @see #jp.co.velralio.advop.auth.cats.screen.LoginWaitScreen#getLoginCancelIntentAction()
	 */
	@Override
	protected String getLoginCancelIntentAction() {
		return "jp.co.velralio.advop.auth.REQUEST_CANCEL_ONESHOT_LOGIN";
	}
}
