/*
 * Shows the one-shot login screen and turns what the user types into broadcasts. show reads the
 * password-skip and salary SKB settings, with the SKB title and guide text, from the ScreenInfo
 * singleton. displayMainScreen then inflates either the input layout or a waiting layout,
 * depending on whether the auth device is ready. After that it sets the password input rules,
 * clears the fields and attaches listeners. OK broadcasts the user id, password and SKB string,
 * and Cancel broadcasts a close action. Any button press or field touch sets alreadyUserOperated,
 * which stops redraw from rebuilding the screen until displayMainScreen or delete resets it.
 */
package jp.co.velralio.advop.auth.cats.screen.oneshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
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
import jp.co.velralio.advop.auth.cats.screen.common.PasswordFilter;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

/**
 * ログイン画面の一回実行用管理クラス
 * 
 *
 */
public class OneshotLoginScreen extends Screen {

	private static final String TAG = "Auth:OLiScr";

	/**
	 * Context used to send both broadcasts and to get the input method service.
	 */
	private Context useContext;
	/**
	 * login is the root view group currently added to the host; it is null before the first
	 * display and after delete, and most helpers below do nothing while it is null.
	 */
	private LayoutInflater layout_inflater;
	private ViewGroup login;

	/**
	 * Inner container found inside login by layout id; the button listeners and the no-argument
	 * closeIme look up views and the window token through it.
	 */
	private View mainScreen;

	private boolean isPassSkip = false;	//true:パス入力しない
	private boolean isOptionSkb = false;	//true:給与SKB入力する
	private String optionSkbTitle = "";		//給与SKBタイトル
	private String optionSkbGuide = "";		//給与SKBガイド文

	/* ユーザが一度操作したかどうか（操作済みなら再描画しない） */
	private boolean alreadyUserOperated = false;

	public static final String SKB_TITLE = "skb_title";
	public static final String SKB_GUIDE = "skbGUIDE";
	public static final String IS_PASS_SKIP = "pass_skip";
	public static final String IS_OPTION_SKB = "option_skb";
    public static final String SKB_STRING = "skb_string";

    // 省略時のガイド改行文字数
    static final int OPTION_SKB_GUIDE_MAX = 30;
    // SKBガイド文が省略時にオーバーする幅(pxel)
    static final int OPTION_SKB_GUIDE_MAX_PX = 610;
    // SKBガイド文の文字サイズ
    static final int OPTION_SKB_TEXT_SIZE = 20;
    // 給与SKB初期値無し文字列
    public static final String NO_STRING = "fwafkljlkjlajie";

	/**
	 * コンストラクタ
	 * 
	 * @param useContext
	 * @param layout_inflater
	 */
	public OneshotLoginScreen(Context useContext, LayoutInflater layout_inflater) {
		this.useContext = useContext;
		this.layout_inflater = layout_inflater;
	}

	@Override
	public void show(ViewGroup view) {
		// Settings are read again on every show, so each newly built layout matches the current
		// ScreenInfo state.
		isPassSkip = ScreenInfo.getInstance().isPassSkip();
		isOptionSkb = ScreenInfo.getInstance().isOptionSkb();
		optionSkbTitle = ScreenInfo.getInstance().getOptionSkbTitle();
		optionSkbGuide = ScreenInfo.getInstance().getOptionSkbGuide();
		Log.d(TAG, "show isPassSkip:" + isPassSkip + "isOptionSkb:" + isOptionSkb);

		displayMainScreen(view);
	}

	@Override
	public void delete(ViewGroup view) {
		Log.d(TAG,"delete");
		// initFocus has to run before login is set to null, because it reaches the fields through
		// login and would do nothing afterwards.
		initFocus();
		alreadyUserOperated = false;
		if (login!=null) {
			try {
				// If removeView throws IllegalArgumentException, the assignment below is skipped
				// and login keeps its old view.
				view.removeView(login);
				login = null;
			} catch (IllegalArgumentException e) {
				Log.w(TAG,"delete " + e.getClass().getSimpleName());
			}
		}
	}

	@Override
	public void redraw(ViewGroup view) {
		Log.d(TAG,"redraw alreadyUserOperated:" + alreadyUserOperated);
		// Once the user has touched a field or pressed a button, redraw does nothing, so input
		// already typed is not wiped by a rebuild.
		if(alreadyUserOperated == false) {
			// A rebuild happens only while a screen is attached; after delete has nulled login,
			// redraw has no effect.
			if(login != null) {
				isPassSkip = ScreenInfo.getInstance().isPassSkip();
				isOptionSkb = ScreenInfo.getInstance().isOptionSkb();
				optionSkbTitle = ScreenInfo.getInstance().getOptionSkbTitle();
				optionSkbGuide = ScreenInfo.getInstance().getOptionSkbGuide();
				Log.d(TAG, "show isPassSkip:" + isPassSkip + "isOptionSkb:" + isOptionSkb);

				// The old layout is removed first; otherwise displayMainScreen would add a second
				// layout on top of it.
				view.removeView(login);
				displayMainScreen(view);
			}
		}
	}

	/**
	 * ログイン画面表示
	 *
	 * @param view
	 */
	public void displayMainScreen(ViewGroup view) {
		//1回実行したら false に戻す
		alreadyUserOperated = false;
		// 認証用デバイスの準備ができているかに応じて表示内容を変える
		boolean isAuthReady = ScreenInfo.getInstance().isAuthDeviceStatus();
		Log.d(TAG, "displayMainScreen : isAuthReady=" + isAuthReady);
		// When the device is ready, the layout depends on isOptionSkb; when it is not ready, the
		// waiting layout is always the plain one.
		if (isAuthReady) {
			// 準備ができている
			displayLoginScreen(view);
		} else {
			// 準備ができていない
			displayWaitingScreen(view);
		}

		// These steps need login already assigned by the display call above, since they find the
		// fields through it; each display wires listeners to freshly inflated views, then calls
		// the onScreenCreate hook with login.
		decidePasswordType();

		initEditBox();
		setButtonListenerOfMainScreen();

		// スクリーン生成イベントを通知する
		onScreenCreate(login);
	}

	/**
	 * ログイン入力画面表示2
	 * 
	 * @param view
	 */
	private void displayLoginScreen(ViewGroup view) {
		// 給与SKBオプション有りの場合
		if (isOptionSkb) {
		    // The layout with the SKB field is used only when the option is on; it is added
		    // filling the host in both dimensions.
		    login = (ViewGroup) layout_inflater.inflate(R.layout.oneshot_login_ext, null);
			view.addView(login, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			mainScreen = login.findViewById(R.id.oneshot_main_screen_ext);
		// 給与SKBオプション無しの場合 
		} else {
		    login = (ViewGroup) layout_inflater.inflate(R.layout.oneshot_login, null);
			view.addView(login, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			mainScreen = login.findViewById(R.id.oneshot_main_screen);
		}

		// パスワード入力表示
		EditText edit = (EditText) mainScreen.findViewById(R.id.textArea_password);
		TextView text = (TextView) mainScreen.findViewById(R.id.text_pass);

		// パスワードを初期表示しない場合
		if (isPassSkip) {
			// INVISIBLE hides the field but keeps its space in the layout.
			edit.setVisibility(View.INVISIBLE);
			text.setVisibility(View.INVISIBLE);
		} else {
			edit.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
		}

		// 給与SKBを初期表示しない場合（非サポートオプションオン時）
	    EditText edit_skb = (EditText) mainScreen.findViewById(R.id.textArea_skb);
	    TextView text_skb_title = (TextView) mainScreen.findViewById(R.id.text_skb_title);

	    TextView text_skb_guide01 = (TextView) mainScreen.findViewById(R.id.text_skb_guide01);
	    TextView text_skb_guide02 = (TextView) mainScreen.findViewById(R.id.text_skb_guide02);

	    if (! isOptionSkb) {
	        edit_skb.setVisibility(View.INVISIBLE);
	        text_skb_title.setVisibility(View.INVISIBLE);
	        text_skb_guide01.setVisibility(View.INVISIBLE);
	        text_skb_guide02.setVisibility(View.INVISIBLE);
		// 給与SKBを初期表示する場合（オプションオン時）
	    } else {
	        edit_skb.setVisibility(View.VISIBLE);

	        text_skb_title.setText(this.optionSkbTitle);

	        text_skb_title.setVisibility(View.VISIBLE);

	        // The guide is measured at text size 20; wider than 610 px, it is split across the two
	        // guide views, otherwise it all goes in the first.
	        Paint paint = new Paint();
	        paint.setTextSize(OPTION_SKB_TEXT_SIZE);

	        // 省略時、表示幅を超えてしまう場合
	        float textWidth = paint.measureText(optionSkbGuide);
	        if (textWidth > OPTION_SKB_GUIDE_MAX_PX) {

		        // 文字列の改行を行う
		        int length = devideString(optionSkbGuide, OPTION_SKB_TEXT_SIZE);
		        // With a split index of 40, characters 0 to 39 go to the first line and the rest
		        // to the second; the index comes from devideString, which returns 30 when it finds
		        // no crossing point.
		        String guide01 = optionSkbGuide.substring(0, length);
		        String guide02 = optionSkbGuide.substring(length);

		        text_skb_guide01.setText(guide01);
		        text_skb_guide01.setVisibility(View.VISIBLE);

		        text_skb_guide02.setText(guide02);
		        text_skb_guide02.setVisibility(View.VISIBLE);
	        } else {
		        text_skb_guide01.setText(optionSkbGuide);
		        text_skb_guide01.setVisibility(View.VISIBLE);
	        }
	    }
	}

	/**
	 * 認証サービス準備待ち画面表示
	 * 
	 * @param view
	 */
	private void displayWaitingScreen(ViewGroup view) {
		// ログイン画面と同じ画面を使う
		login = (ViewGroup) layout_inflater.inflate(R.layout.oneshot_login, null);
		view.addView(login, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		mainScreen = login.findViewById(R.id.oneshot_main_screen);

		// ガイドメッセージを出す
		TextView exp = (TextView) mainScreen.findViewById(R.id.text_exp);
		// The normal explanation text is replaced by the waiting message.
		exp.setText(R.string.auth_msg_loginwaiting2);

		// 入力系のものは表示しない
		EditText usr = (EditText) mainScreen.findViewById(R.id.textArea_username);
		TextView usr_prm = (TextView) mainScreen.findViewById(R.id.text_username);
		usr.setVisibility(View.INVISIBLE);
		usr_prm.setVisibility(View.INVISIBLE);

		EditText pass = (EditText) mainScreen.findViewById(R.id.textArea_password);
		TextView pass_prm = (TextView) mainScreen.findViewById(R.id.text_pass);
		pass.setVisibility(View.INVISIBLE);
		pass_prm.setVisibility(View.INVISIBLE);

	    EditText edit_skb = (EditText) mainScreen.findViewById(R.id.textArea_skb);
	    TextView text_skb_title = (TextView) mainScreen.findViewById(R.id.text_skb_title);

	    TextView text_skb_guide01 = (TextView) mainScreen.findViewById(R.id.text_skb_guide01);
	    TextView text_skb_guide02 = (TextView) mainScreen.findViewById(R.id.text_skb_guide02);

        edit_skb.setVisibility(View.INVISIBLE);
        text_skb_title.setVisibility(View.INVISIBLE);
        text_skb_guide01.setVisibility(View.INVISIBLE);
        text_skb_guide02.setVisibility(View.INVISIBLE);

		ImageButton ok_button = (ImageButton) mainScreen.findViewById(R.id.bt_ok);
		TextView ok_text = (TextView) mainScreen.findViewById(R.id.text_ok);
		// With OK hidden, no login request can be sent from this screen while the device is not
		// ready.
		ok_button.setVisibility(View.INVISIBLE);
		ok_text.setVisibility(View.INVISIBLE);
	}

	/**
	 * 文字列分割インデックス取得
	 * 
	 * @param String text
	 * @param int textSize
     * @return int index
	 */
	public int devideString(String text, int textSize) {

		// The text itself is not written to the log.
		Log.d(TAG, "devideString text=****");

		// 30 is returned whenever the loop finds no split, including for text of 30 characters or
		// fewer, where the loop does not run at all.
		int length = OPTION_SKB_GUIDE_MAX;	// デフォルト値

		// 全体の幅（ピクセル）を計算する
		Paint paint = new Paint();
		paint.setTextSize(OPTION_SKB_TEXT_SIZE);

		// Starting at 30 characters, each step compares the width of the first 30+i and 30+i+1
		// characters and stops at the first place where one more character goes past 610 px. For
		// example, if 40 characters fit but 41 do not, it returns 40.
		for( int i = 0; (text.length() - OPTION_SKB_GUIDE_MAX) > i; i++) {
			float textWidth1 = paint.measureText(text.substring(0, i + OPTION_SKB_GUIDE_MAX));
			float textWidth2 = paint.measureText(text.substring(0, i + OPTION_SKB_GUIDE_MAX + 1));

			// 改行位置を決める
			if ((textWidth2 > OPTION_SKB_GUIDE_MAX_PX)
					&& (textWidth1 <= OPTION_SKB_GUIDE_MAX_PX)) {
				// This equals i + 30.
				length = text.substring(0, i + OPTION_SKB_GUIDE_MAX).length();
				return length;
			}
		}

		Log.d(TAG, "length(default)=" + length);

		return length;
	}

	/**
	 * ログイン画面のボタンに対するリスナー設定
	 */
	private void setButtonListenerOfMainScreen() {
		// キャンセルボタン押下処理
		ImageButton cancel = (ImageButton) mainScreen.findViewById(R.id.bt_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears the fields before sending the close action, then drops focus.
				SoundGenerator.soundInput();
				// 一度処理すれば以降の表示操作で制限する
				alreadyUserOperated = true;
				initEditBox();
				Intent intent = new Intent();
				intent.setAction(getCancelButtonPushIntentAction());
				Log.d(TAG, "setButtonListenerOfMainScreen:onClick send CANCEL_BUTTON_PUSH");
				useContext.sendBroadcast(intent);
				initFocus();

			}
		});
		// OKボタン押下処理
		ImageButton ok = (ImageButton) mainScreen.findViewById(R.id.bt_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			/*
			 * (非 Javadoc)
			 * 
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// With no screen attached, only the invalid-input sound plays and nothing is sent.
				if (login == null) {
					SoundGenerator.soundInvalidity();
					return;
				}
				SoundGenerator.soundInput();
				// 一度処理すれば以降の表示操作で制限する
				alreadyUserOperated = true;
				EditText usr = (EditText) login.findViewById(R.id.textArea_username);
				EditText pass = (EditText) login.findViewById(R.id.textArea_password);
				EditText skb = (EditText) login.findViewById(R.id.textArea_skb);
				Intent intent = new Intent();
				intent.setAction(getStartLoginIntentAction());
				// setPackage limits delivery of the login request to receivers in this app's
				// package.
				intent.setPackage(useContext.getPackageName());
				
				intent.putExtra("user_id", usr.getText().toString());

				// 省略時 SKBブロードキャストに送る値を固定値にする
				if (isPassSkip == false) {
					intent.putExtra("password", pass.getText().toString());
				} else {
					intent.putExtra("password", "");
				}
				
				if (isOptionSkb == true) {
					intent.putExtra(SKB_STRING, skb.getText().toString());
				} else {
					intent.putExtra(SKB_STRING, "");
				}
				useContext.sendBroadcast(intent);
				// OKボタン再押下無効の為ボタン無効化
				ImageButton okButton = (ImageButton) mainScreen.findViewById(R.id.bt_ok);
				// This stops a second request; nothing in this class makes the button clickable
				// again, and only a rebuilt screen gets a new, clickable button.
				okButton.setClickable(false);
				// IME クローズ
				closeIme(useContext, v);
			}
		});

		// The field listeners are attached only while a screen exists.
		if (login != null) {
			/* ユーザID */
			final EditText edit_usrname = (EditText) login.findViewById(R.id.textArea_username);

			edit_usrname.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionevent) {
					switch (motionevent.getAction()) {
						case MotionEvent.ACTION_DOWN:
						{
							// キービープ音
							SoundGenerator.soundInput();
							// 一度処理すれば以降の表示操作で制限する
							alreadyUserOperated = true;
							Log.d(TAG, "onToutch");
							// Fields stay unfocusable until touched; returning false lets the
							// EditText still handle the touch itself.
							edit_usrname.setFocusable(true);
							edit_usrname.setFocusableInTouchMode(true);
						}
					}
					return false;
				}
			});

			edit_usrname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Any editor action makes the field unfocusable again; only a hardware Enter
					// key event is consumed.
					edit_usrname.setFocusable(false);
					edit_usrname.setFocusableInTouchMode(false);

					//hard keyboard input event
					if (event != null) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							// soft keyboard input event
							return true; // Return false, Return event is sent twice.
						}
						return false;
					}
					return false;
				}
			});

			/* パスワード */
			final EditText edit_passwd = (EditText) login.findViewById(R.id.textArea_password);

			edit_passwd.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionevent) {
					switch (motionevent.getAction()) {
						case MotionEvent.ACTION_DOWN:
						{
							// キービープ音
							SoundGenerator.soundInput();
							// 一度処理すれば以降の表示操作で制限する
							alreadyUserOperated = true;
							// Touching the password field clears it, so every entry starts empty;
							// the user id field keeps its text.
							edit_passwd.setText("");
							edit_passwd.setFocusable(true);
							edit_passwd.setFocusableInTouchMode(true);
						}
					}
					return false;
				}
			});

			edit_passwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					edit_passwd.setFocusable(false);
					edit_passwd.setFocusableInTouchMode(false);

					//hard keyboard input event
					if (event != null) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							// soft keyboard input event
							return true; // Return false, Return event is sent twice.
						}
						return false;
					}
					return false;
				}
			});

			/* 給与SKB文字列 */
		    final EditText edit_skb = (EditText) login.findViewById(R.id.textArea_skb);

		    // The SKB text is masked like a password and drawn in a monospace font.
		    edit_skb.setTransformationMethod(PasswordTransformationMethod.getInstance());
		    edit_skb.setTypeface(Typeface.MONOSPACE);

		    edit_skb.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionevent) {
					switch (motionevent.getAction()) {
						case MotionEvent.ACTION_DOWN:
						{
							// キービープ音
							SoundGenerator.soundInput();
							// 一度処理すれば以降の表示操作で制限する
							alreadyUserOperated = true;
							// The SKB field is also cleared on each touch.
							edit_skb.setText("");
							edit_skb.setFocusable(true);
							edit_skb.setFocusableInTouchMode(true);
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * パスワード形式変更指示
	 */

	public void changePasswordType() {
		// Public entry point that applies the password rules again to the current layout.
		decidePasswordType();
	}

	/**
	 * パスワードの入力形式に従いテキストボックス属性を変更する。<br>
	 * ASCII のみのモードならパスワード入力種別とフィルタを設定し、<br>
	 * それ以外なら機種依存文字も入力可能とする。
	 */
	private void decidePasswordType() {
		if (login != null) {
			EditText pass = (EditText) login.findViewById(R.id.textArea_password);
			if (true == ScreenInfo.getInstance().isOnlyAsciiMode()) {
				pass.setInputType(
					   InputType.TYPE_CLASS_TEXT
					 | InputType.TYPE_TEXT_VARIATION_PASSWORD
					);
				pass.setFilters(PasswordFilter.passwordFilters);
			} else {
				// Without the password variation in the input type, masking here relies only on
				// the transformation method.
				pass.setInputType(InputType.TYPE_CLASS_TEXT);
				pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pass.setTypeface(Typeface.MONOSPACE);
				pass.setFilters(PasswordFilter.noFilters);
			}
		}
	}

	/**
	 * 入力コンポーネントの初期化
	 */
	private void initEditBox() {
		if (login != null) {
			EditText usr = (EditText) login.findViewById(R.id.textArea_username);
			EditText pass = (EditText) login.findViewById(R.id.textArea_password);
			EditText skb = (EditText) login.findViewById(R.id.textArea_skb);
			if (usr != null) {
				// Text is cleared and focus removed; a field becomes focusable again only when the
				// user touches it.
				usr.getEditableText().clear();
				usr.setFocusable(false);
				usr.setFocusableInTouchMode(false);
				usr.requestFocus();	//初期のフォーカスをUSER欄にセットする
			}
			if (pass != null) {
				pass.getEditableText().clear();
				pass.setFocusable(false);
				pass.setFocusableInTouchMode(false);
			}
			if (skb != null) {
				skb.getEditableText().clear();
				skb.setFocusable(false);
				skb.setFocusableInTouchMode(false);
			}
		}
	}

	/* フォーカス処理 */
	private void initFocus() {
		// Unlike initEditBox, this only removes focusability and leaves the text as it is.
		if (login != null) {
			Log.d(TAG, "initFocus");
			EditText userName = (EditText) login.findViewById(R.id.textArea_username);
			EditText password = (EditText) login.findViewById(R.id.textArea_password);
			EditText editSkb = (EditText) login.findViewById(R.id.textArea_skb);
			if (userName != null) {
				userName.setFocusable(false);
				userName.setFocusableInTouchMode(false);
			}
			if (password != null) {
				password.setFocusable(false);
				password.setFocusableInTouchMode(false);
			}
			if (editSkb != null) {
				editSkb.setFocusable(false);
				editSkb.setFocusableInTouchMode(false);
			}
		}
	}

	/**
	 * 入力中であるかどうかの判定
	 * 
	 * @return boolean
	 */
	public boolean isInInput() {
		// Returns true if any of the three fields has text, hidden fields included; returns false
		// when no screen is attached.
		boolean isInInput = false;

		if (login != null) {
			EditText userName = (EditText) login.findViewById(R.id.textArea_username);
			EditText password = (EditText) login.findViewById(R.id.textArea_password);
			EditText editSkb = (EditText) login.findViewById(R.id.textArea_skb);
			if (userName != null && !userName.getText().toString().equals("")) {
				isInInput = true;
			}
			if (password != null && !password.getText().toString().equals("")) {
				isInInput = true;
			}
			if (editSkb != null && !editSkb.getText().toString().equals("")) {
				isInInput = true;
			}
		}

		return isInInput;
	}

	/* IMEを閉じる */
	public void closeIme() {
		InputMethodManager imm = (InputMethodManager) useContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// mainScreen must already be set by a display call before this is used.
		imm.hideSoftInputFromWindow(mainScreen.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * キャンセルボタン押下を通知するINTENTアクション名
	 * 
	 * @return INTENTアクション名
	 */
	protected String getCancelButtonPushIntentAction() {
		// Subclasses can override these action names to change which receivers get the broadcasts.
		return "jp.co.velralio.advop.auth.CLOSE_ONESHOT_LOGIN_SCREEN";
	}

	/**
	 * ログイン要求を通知するINTENTアクション名
	 * 
	 * @return INTENTアクション名
	 */
	protected String getStartLoginIntentAction() {
		return "jp.co.velralio.advop.auth.REQUEST_ONESHOT_LOGIN";
	}

	/**
	 * スクリーン生成イベントを通知する
	 * 
	 * @param screen
	 */
	protected void onScreenCreate(ViewGroup screen) {
		// 直接生成された場合にイベント通知
	}

	/**
	 * IMEを閉じる
	 * 
	 * @param c コンテキスト
	 * @param v ビュー
	 */
	void closeIme(Context c, View v) {
		// Hides the soft keyboard for the window that holds the given view.
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
