/*
 * Shows a password entry view inside a given ViewGroup and answers by broadcast: OK sends
 * SCREEN_OVER_LUI_INPUT_PASSWORD with the text under the extra "password", and cancel sends
 * SCREEN_OVER_LUI_CANCEL_INPUT_PASSWORD. Each show inflates a new view into lui_password. Both
 * delete and the listeners use that view, so delete needs a prior show.
 */
package jp.co.velralio.advop.auth.cats.screen.overlegacyui;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.cats.screen.Screen;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

/**
 * パスワード入力画面
 */
public class InputPasswordScreen extends Screen {

	// ログタグ
	private static final String TAG = "Auth:IPScr";

	/** Activityのコンテキスト */
	private Context useContext;
	/** LayoutInflater */
	private LayoutInflater layout_inflater;

	// オブジェクト定義
	private ViewGroup lui_password;

	public InputPasswordScreen(Context con,LayoutInflater lay){
		useContext      = con;
		layout_inflater = lay;
	}

	/**
	 * 画面開始.
	 *
	 */
	@Override
	public void show(ViewGroup vgRoot) {
		displayMainScreen(vgRoot);
	}

	/**
	 * 画面停止.
	 *
	 */
	@Override
	public void delete(ViewGroup vgRoot) {
		// Removes the view of the latest show; the next show inflates a new one.
		vgRoot.removeView(lui_password);
	}

	/**
	 * 画面再初期化
	 *
	 */
	@Override
	public void redraw(ViewGroup vgRoot) {
		//何もしない
	}

	// コンテンツ部分表示
	public void displayMainScreen(ViewGroup vgRoot){
		lui_password  = (ViewGroup) layout_inflater.inflate(R.layout.lui_password, null);
		// The value -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the view fills vgRoot in both
		// directions.
		vgRoot.addView(lui_password, -1, -1);

		// EditText初期化(マスク表示、入力状態にする)
		initEditBox();
		// ボタンリスナ登録
		setButtonListenerOfMainScreen();
	}

	/**
	 * ボタンリスナ登録　メイン画面用
	 *
	 */
	private void setButtonListenerOfMainScreen(){

		// キー入力キャンセルボタン
		ImageButton cancelBtn = (ImageButton) lui_password.findViewById(R.id.bt_lui_password_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundGenerator.soundInput();

				Intent intCancelInput = new Intent();
				// Cancel carries no extras; the receiver learns only that entry was abandoned.
				intCancelInput.setAction(getLuiPasswordBack());
				Log.d(TAG,"onClick:send SCREEN_OVER_LUI_CANCEL_INPUT_PASSWORD");
				useContext.sendBroadcast(intCancelInput);
			}
		});

		// 入力完了
		ImageButton okBtn = (ImageButton) lui_password.findViewById(R.id.bt_lui_password_done);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick:display login screen");

				SoundGenerator.soundInput();

				// The field is read when OK is pressed, from the view of the latest show.
				EditText edittext  = (EditText) lui_password.findViewById(R.id.text_lui_password);
				Intent intInputPassword = new Intent();
				intInputPassword.setAction(getLuiInputPassword());
				// Delivery is limited to receivers in this app's own package.
				intInputPassword.setPackage(useContext.getPackageName());
				// This is the same key string as LoginIcCardPasswordScreen.PASSWORD, written out
				// here as a literal.
				intInputPassword.putExtra("password", edittext.getText().toString());
				Log.d(TAG,"onClick:send SCREEN_OVER_LUI_INPUT_PASSWORD");
				useContext.sendBroadcast(intInputPassword);
				// 同じイベントを受け取らないように変更
				v.setClickable(false);
				//imeを閉じる
				closeIme(useContext,v);
			}
		});

		final EditText password = (EditText) lui_password.findViewById(R.id.text_lui_password);

		// Editbox touched.
		password.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				// A touch only plays the sound; unlike the IC card screen, the text typed so far
				// is kept.
				if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
					// ボタン効果音
					SoundGenerator.soundInput();
				}
				// Returning false lets the EditText still handle the touch for focus and cursor.
				return false;
			}

		});
	}

	private void initEditBox(){
		final EditText password = (EditText) lui_password.findViewById(R.id.text_lui_password);
		// Skipped when the layout has no such field.
		if (password != null) {
			// The password variation masks the input; no InputFilter is set here, so any character
			// can be typed.
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			password.setText("");
			password.setFocusable(true);
			password.setFocusableInTouchMode(true);
			password.requestFocus();
		}
	}

	// 各種画面用フラグ
	protected String getLuiInputPassword(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_PASSWORD";}
	/**
	 * Protected so that a subclass can send other actions.
	 */
	protected String getLuiPasswordBack(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_PASSWORD";}

	void closeIme(Context context,View view){
		// imeを閉じる
		InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With HIDE_NOT_ALWAYS, a keyboard that was opened with SHOW_FORCED stays up.
		manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
