/*
 * Shows a full-screen panel for entering extended information and reports the result by broadcast.
 * show inflates the layout into the given root and fills the title and guide from the ScreenInfo
 * singleton, using devideString to split a guide that is too wide across two TextViews. It then
 * clears and focuses the masked EditText and attaches the listeners. The inflated view is kept in
 * lui_ext_info, which delete removes and every listener reads, so show must run before delete or
 * any tap. OK sends the typed text and disables itself, while cancel sends only an action.
 */
package jp.co.velralio.advop.auth.cats.screen.overlegacyui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.Screen;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

/**
 * 拡張情報入力画面
 */
public class InputExtInfoScreen extends Screen {

	//-----------------------------------------------------
	// 定数定義
	//-----------------------------------------------------

	// ログタグ
	private static final String TAG = "Auth:IExScr";

	//-----------------------------------------------------
	// プライベートフィールド宣言
	//-----------------------------------------------------

	/** Activityのコンテキスト */
	private Context useContext;
	/** LayoutInflater */
	private LayoutInflater layout_inflater;


	// オブジェクト定義
	private ViewGroup lui_ext_info;

	//-----------------------------------------------------
	// BroadCastpendingIntent用定数
	//-----------------------------------------------------
	//SKB表示用データ格納用キー
	public static final String SKB_STRING = "skb_string";

	//SKBガイド表示用　用キー
	public static final String SKB_GUIDE = "skbGUIDE";

	//SKBタイトル表示用　用キー
	public static final String SKB_TITLE = "skb_title";

	// 未入力状態を表す文字列
	public static final String NO_STRING = "fwafkljlkjlajie";

	// 1行に書ける最大文字数
	static final int OPTION_SKB_GUIDE_MAX = 30;
	// 1行に書ける最大サイズ
	static final int OPTION_SKB_GUIDE_MAX_PX  = 610;
	// 文字サイズ
	static final int OPTION_SKB_TEXT_SIZE  = 20;


	//-----------------------------------------------------
	// コンストラクタ
	//-----------------------------------------------------
	public InputExtInfoScreen(Context con,LayoutInflater lay){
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
		// Only the view from the latest show is removed, so a panel left by an earlier show that
		// was never deleted stays attached.
		vgRoot.removeView(lui_ext_info);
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
		lui_ext_info  = (ViewGroup) layout_inflater.inflate(R.layout.lui_ext_info, null); 
		// Both -1 values are MATCH_PARENT, so the panel fills the whole root.
		vgRoot.addView(lui_ext_info, -1, -1);
		// オブジェクト定義
		EditText extInfo  = (EditText) lui_ext_info.findViewById(R.id.textArea_skb);
		TextView textTitle  = (TextView) lui_ext_info.findViewById(R.id.text_skb_title);
		TextView textGuide01  = (TextView) lui_ext_info.findViewById(R.id.text_skb_guide01);
		TextView textGuide02  = (TextView) lui_ext_info.findViewById(R.id.text_skb_guide02);
		
		extInfo.setVisibility(View.VISIBLE);
		// SKBタイトル設定値を取得
		textTitle.setText(ScreenInfo.getInstance().getOptionSkbTitle());
		textTitle.setVisibility(View.VISIBLE);
		// SKBガイド設定値を取得
		String guideStr = ScreenInfo.getInstance().getOptionSkbGuide();
		// The guide is measured at text size 20, the same as OPTION_SKB_TEXT_SIZE in devideString,
		// so both checks agree on what fits in 610 px.
		Paint paint = new Paint();
		//フォントの設定
		paint.setTextSize(20);
		//断裂するサイズを取得
		float w = paint.measureText(guideStr);
		if(w > OPTION_SKB_GUIDE_MAX_PX){
			// For example, if the first 35 characters measure within 610 px and 36 do not, pos is
			// 35: line one gets characters 0 to 34 and line two gets the rest.
			int pos = devideString(guideStr,OPTION_SKB_TEXT_SIZE);
			
			String guide01 = guideStr.substring(0,pos);
			String guide02 = guideStr.substring(pos);
			textGuide01.setText(guide01);
			textGuide01.setVisibility(View.VISIBLE);
			textGuide02.setText(guide02);
			textGuide02.setVisibility(View.VISIBLE);
		}else{
			// When the guide fits, textGuide02 is not touched, so it keeps the visibility the
			// layout gives it.
			textGuide01.setText(guideStr);
			textGuide01.setVisibility(View.VISIBLE);
		}
		// EditText初期化(未入力状態のテキストを入力状態にする)
		initEditBox();
		// ボタンリスナ登録
		setButtonListenerOfMainScreen();
	}
	/**
	 * 文字列を1行に収まる表示幅の位置で区切る
	 */
	public  int devideString(String str, int size) {

		// The value 30 is returned when no cut point is found.
		int index = OPTION_SKB_GUIDE_MAX;
		float w0 = 0;
		Paint paint = new Paint();
		paint.setTextSize(OPTION_SKB_TEXT_SIZE);
		String wstr;
		// Each pass compares a prefix of ii+30 characters with a prefix one character longer,
		// looking for the first length where the extra character pushes the width past 610 px.
		for(int ii=0; ii<str.length() -  OPTION_SKB_GUIDE_MAX; ii++){
			// 計算用文字列の作成
			wstr = str.substring(0,ii+OPTION_SKB_GUIDE_MAX);
			//フォントのサイズを測定
			w0 = paint.measureText(wstr);
			// 計算用文字列の1文字追加
			wstr = str.substring(0,ii+OPTION_SKB_GUIDE_MAX+1);
			//フォントのサイズを測定
			float w1 = paint.measureText(wstr);
			// +1した結果が指定サイズを超えたら
			if(w1 > OPTION_SKB_GUIDE_MAX_PX){
				// +1する前のサイズが指定サイズ以内か
				if(w0 <= OPTION_SKB_GUIDE_MAX_PX){
					// At this point wstr has ii+31 characters, so the method returns ii+30, the
					// length of the longest prefix that fits, which the caller uses as the split
					// index.
					index = wstr.length() -1;
					return index;
				}
			}
		}
		// This is reached when no fitting prefix of 30 or more characters is followed by one that
		// overflows, for example when the first 30 characters alone are wider than 610 px.
		Log.d(TAG,"length(default)="+index);

		return index;
	}


	/**
	 * ボタンリスナ登録　メイン画面用
	 *
	 */
	private void setButtonListenerOfMainScreen(){

		// キー入力キャンセルボタン
		ImageButton cancelBtn = (ImageButton) lui_ext_info.findViewById(R.id.bt_lui_ext_info_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ボタン効果音
				SoundGenerator.soundInput();

				Intent intCancelInput = new Intent();
				intCancelInput.setAction(getLuiExtInfoBack());
				Log.d(TAG,"onClick:send SCREEN_OVER_LUI_CANCEL_INPUT_EXT_INFO");
				useContext.sendBroadcast(intCancelInput);
			}
		});

		// 入力完了
		ImageButton okBtn = (ImageButton) lui_ext_info.findViewById(R.id.bt_lui_ext_info_done);
		okBtn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick:display login screen");
	
				//ボタン効果音
				SoundGenerator.soundInput();
				//SKB入力文字列をアクティビティに通知
				EditText edittext  = (EditText) lui_ext_info.findViewById(R.id.textArea_skb);
				Intent intInputInfo =new Intent();
				intInputInfo.setAction(getLuiInputExtInfo());
				intInputInfo.setPackage(useContext.getPackageName());
				// Receivers read the typed text under the SKB_STRING key, and setPackage keeps the
				// broadcast within this app's own receivers.
				intInputInfo.putExtra(SKB_STRING, edittext.getText().toString());
				Log.d(TAG,"onClick:send SCREEN_OVER_LUI_INPUT_EXT_INFO");
				useContext.sendBroadcast(intInputInfo);
				// 同じイベントを受け取らないように変更
				ImageButton okBtn = (ImageButton) lui_ext_info.findViewById(R.id.bt_lui_ext_info_done);
				// Disabling the button stops a second tap from sending the same input twice, and
				// nothing here turns it back on, so only a new show gives a clickable button.
				okBtn.setClickable(false);
				//imeを閉じる
				closeIme(useContext,v);
			}
		});

		final EditText extInfo  = (EditText) lui_ext_info.findViewById(R.id.textArea_skb);
		// Typed characters are shown masked, as in a password field.
		extInfo.setTransformationMethod(PasswordTransformationMethod.getInstance());
		extInfo.setTypeface(Typeface.MONOSPACE);
		extInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				switch(motionevent.getAction()) {
				// A press clears the typed text, so each touch starts entry again from empty; with
				// no break, control falls into the default case, which does nothing.
				case MotionEvent.ACTION_DOWN:
					// ボタン効果音
					SoundGenerator.soundInput();
					//入力文字列をクリア
					extInfo.setText("");
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the EditText still handles the
				// touch itself.
				return false;
			}
		});
	}




	private void initEditBox(){
		// 入力位置を指す点滅カーソルを表示するのに必要
		final EditText userId = (EditText) lui_ext_info.findViewById(R.id.textArea_skb);
		if (userId != null) {
				// The field is cleared and then focused so the blinking cursor appears; this runs
				// after the panel has been added to the root.
				userId.setText("");
				userId.setFocusable(true);
				userId.setFocusableInTouchMode(true);
				userId.requestFocus();
		}

	}

	// 各種画面用フラグ
	protected String getLuiInputExtInfo(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_EXT_INFO";}
	/**
	 * These getters are protected so a subclass can change the actions the OK and cancel buttons
	 * broadcast.
	 */
	protected String getLuiExtInfoBack(){return "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_EXT_INFO";}
	

    void closeIme(Context context,View view){
        // imeを閉じる
    	InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED; the window
    	// token comes from the view that was tapped.
    	manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
    }
}
