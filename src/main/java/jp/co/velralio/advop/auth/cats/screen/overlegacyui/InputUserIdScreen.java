/*
 * Shows a full-screen panel for entering a user ID and reports the result by broadcast. show
 * inflates the layout into the given root and keeps it in lui_userid, then clears and focuses the
 * ID field and attaches the button listeners. delete removes that same view and every listener
 * reads from it, so show must run first. OK sends the typed ID and disables itself, cancel sends
 * only an action, and touching the field just plays a sound; the text is neither masked nor
 * cleared on touch.
 */
package jp.co.velralio.advop.auth.cats.screen.overlegacyui;

import android.content.Context;
import android.content.Intent;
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
 * ユーザーID入力画面
 */
public class InputUserIdScreen extends Screen {

	//-----------------------------------------------------
	// 定数定義
	//-----------------------------------------------------

	// ログタグ
	private static final String TAG = "Auth:IUScr";

	//-----------------------------------------------------
	// プライベートフィールド宣言
	//-----------------------------------------------------

	/** Activityのコンテキスト */
	private Context useContext;
	/** LayoutInflater */
	private LayoutInflater layout_inflater;


	// オブジェクト定義
	private ViewGroup lui_userid;


	//-----------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------
	public InputUserIdScreen(Context con,LayoutInflater lay){
		// The context is used later to send broadcasts and look up the IME service, and the
		// inflater builds a new panel on every show.
		useContext      = con;
		layout_inflater = lay;
	}

	//-----------------------------------------------------
	// 公開メソッド
	//-----------------------------------------------------

	/**
	 * 画面開始.
	 *
	 */
	@Override
	public void show(ViewGroup vgRoot) {
		// メイン画面表示
		displayMainScreen(false,vgRoot);
	}

	/**
	 * 画面停止.
	 *
	 */
	@Override
	public void delete(ViewGroup vgRoot) {	
		vgRoot.removeView(lui_userid);
	}


	/**
	 * 画面再初期化
	 *
	 */
	@Override
	public void redraw(ViewGroup vgRoot) {
		//何もしない
	}
	//-----------------------------------------------------
	// 画面表示用メソッド
	//-----------------------------------------------------
	// コンテンツ部分表示
	public void displayMainScreen(boolean invertDirection,ViewGroup vgRoot){
		// ViewGroup
		lui_userid  = (ViewGroup) layout_inflater.inflate(R.layout.lui_userid, null); 
		// Both -1 values are MATCH_PARENT, so the panel fills the root; initEditBox and the
		// listener setup below both look up views inside it, so it must be inflated first.
		vgRoot.addView(lui_userid, -1, -1);
		
		// EditText初期化(未入力状態のテキストを入力状態にする)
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
		ImageButton cancelBtn = (ImageButton) lui_userid.findViewById(R.id.bt_lui_userid_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ボタン効果音
				SoundGenerator.soundInput();

				Intent intCancelInput = new Intent();
				intCancelInput.setAction(getLuiUserIdBack());
				Log.d(TAG,"onClick:send SCREEN_OVER_LUI_CANCEL_INPUT_USERID");
				// The cancel intent carries only its action, with no extras and no target package.
				useContext.sendBroadcast(intCancelInput);
			}
		});

		// 入力完了
		ImageButton okBtn = (ImageButton) lui_userid.findViewById(R.id.bt_lui_userid_done);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick:display login screen");
	
				//ボタン効果音
				SoundGenerator.soundInput();
	
				EditText edittext  = (EditText) lui_userid.findViewById(R.id.text_lui_userid);
				Intent intInputUserId = new Intent();
				intInputUserId.setAction(getLuiInputUserId());
				intInputUserId.setPackage(useContext.getPackageName());
				// Receivers read the ID under the key user_id, and setPackage keeps the broadcast
				// within this app's own receivers.
				intInputUserId.putExtra("user_id", edittext.getText().toString());
				Log.d(TAG,"onClick:send SCREEN_OVER_LUI_INPUT_USERID");
				useContext.sendBroadcast(intInputUserId);
				// 同じイベントを受け取らないように変更
				ImageButton okBtn = (ImageButton) lui_userid.findViewById(R.id.bt_lui_userid_done);
				// Disabling the button stops a repeated tap from sending the ID twice; only
				// inflating the panel again through show gives a clickable button.
				okBtn.setClickable(false);
				//imeを閉じる
				closeIme(useContext,v);

			}
		});

		final EditText userName = (EditText) lui_userid.findViewById(R.id.text_lui_userid);

		// Editbox touched.
		userName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {

				switch(motionevent.getAction()) {
				// A press only plays the click sound and falls through to the empty default case,
				// so the field keeps its text.
				case MotionEvent.ACTION_DOWN:
					// ボタン効果音
					SoundGenerator.soundInput();
				default:
					break;
				}

				// Returning false leaves the touch unconsumed, so the EditText still handles it
				// itself.
				return false;
			}

		});
	}




	private void initEditBox(){
		// 入力位置を指す点滅カーソルを表示するのに必要
		final EditText userName = (EditText) lui_userid.findViewById(R.id.text_lui_userid);
		if (userName != null) {
			// The field starts empty and focused so the cursor blinks in it.
			userName.setText("");
			userName.setFocusable(true);
			userName.setFocusableInTouchMode(true);
			userName.requestFocus();
		}

	}

	// 各種画面用フラグ
	protected String getLuiInputUserId(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_USERID";}
	/**
	 * These getters are protected so a subclass can change the two broadcast actions.
	 */
	protected String getLuiUserIdBack(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_USERID";}
	

    void closeIme(Context context,View view){
        // imeを閉じる
    	InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED; the window
    	// token comes from the view that was tapped.
    	manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
    }
}
