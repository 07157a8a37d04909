/*
 * Subclasses LoginIcCardPinScreen and overrides only its two protected action-string getters,
 * returning SCREEN_OVER_LUI PIN-input and PIN-cancel actions instead of the parent's values, while
 * everything else is inherited unchanged.
 */
package jp.co.velralio.advop.auth.cats.screen.overlegacyui;

import android.content.Context;
import android.view.LayoutInflater;

import jp.co.velralio.advop.auth.cats.screen.LoginIcCardPinScreen;

/**
 * ICCカードPIN入力画面
 */
public class InputPinScreen extends LoginIcCardPinScreen {
	

	//-----------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------
	public InputPinScreen(Context con,LayoutInflater lay){
		super(con,lay);
	}

	//-----------------------------------------------------
	// オーバーライドメソッド
	//-----------------------------------------------------
	// 各種画面用フラグ
	@Override
	protected String getIccInputPin(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_PIN";}
	@Override
	protected String getIccPinBack(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_PIN";}
}
