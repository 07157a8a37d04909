/*
 * Builds the login view inside a caller-supplied root ViewGroup, reading its mode flags and guide
 * text from the ScreenInfo singleton each time it is shown or redrawn. show and redraw both lead
 * into displayMainScreen. It inflates either the full login layout or a waiting variant with the
 * inputs hidden, then sets the password input type, clears the fields and wires the listeners, in
 * that order, because each later step looks up views in the newly inflated login. Button presses
 * become broadcast Intents; OK carries the user id, the password and the extra field's text. Any
 * touch or press sets alreadyUserOperated, which stops redraw from rebuilding the view while the
 * user is entering data.
 */
package jp.co.velralio.advop.auth.cats.screen;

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
import jp.co.velralio.advop.auth.cats.screen.common.PasswordFilter;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

public class LoginScreen extends Screen {
	private static final String TAG = "Auth:LiScr";
	public static final String IS_OPTION_SKB = "option_skb";
	public static final String SKB_TITLE = "skb_title";
	public static final String SKB_GUIDE = "skbGUIDE";
	/**
	 * Extra key under which the OK handler puts the extra field's text, or an empty string when
	 * that field is disabled.
	 */
	public static final String SKB_STRING = "skb_string";
	public static final String IS_PASS_SKIP = "pass_skip";
	public static final String NO_STRING = "fwafkljlkjlajie";

	/**
	 * Root of the inflated layout. It is null before the first display and after a successful
	 * delete, and most helpers check it before looking up child views.
	 */
	private ViewGroup login;
	/**
	 * Inner container inside login. Button lookups and closeIme() go through it, so
	 * displayLoginScreen or displayWaitingScreen must set it before listeners are wired.
	 */
	private View mainScreen;
	private boolean isPassSkip = false;
	private boolean isOptionSkb = false;
	private String optionSkbTitle = "";
	private String optionSkbGuide = "";
	/**
	 * Set true by any button press or field touch. While it is true, redraw leaves the screen as
	 * it is, so partial input is not thrown away. displayMainScreen and delete reset it.
	 */
	private boolean alreadyUserOperated = false;

	private LayoutInflater layout_inflater;
	private Context useContext;

	/**
	 * Paint text size used only to measure the guide text when deciding whether to split it.
	 */
	static final int OPTION_SKB_TEXT_SIZE = 20;
	/**
	 * Fallback split index, in characters, used when devideString finds no width-based break.
	 */
	static final int OPTION_SKB_GUIDE_MAX = 30;
	/**
	 * Width limit in pixels, measured at OPTION_SKB_TEXT_SIZE, above which the guide is split
	 * across two lines.
	 */
	static final int OPTION_SKB_GUIDE_MAX_PX = 610;

	public LoginScreen(Context c, LayoutInflater inf) {
		useContext = c;
		layout_inflater = inf;
	}

	@Override
	public void show(ViewGroup root) {
		// Cache the flags and strings in fields first, because displayLoginScreen and the OK
		// handler read these fields rather than the singleton.
		isPassSkip = ScreenInfo.getInstance().isPassSkip();
		isOptionSkb = ScreenInfo.getInstance().isOptionSkb();
		optionSkbTitle = ScreenInfo.getInstance().getOptionSkbTitle();
		optionSkbGuide = ScreenInfo.getInstance().getOptionSkbGuide();
		Log.d(TAG, "show isPassSkip:" + isPassSkip + "isOptionSkb:" + isOptionSkb);
		displayMainScreen(root);
	}

	@Override
	public void delete(ViewGroup root) {
		Log.d(TAG, "delete");
		// Make the fields unfocusable before detaching. initFocus does nothing when login is
		// already null.
		this.initFocus();
		alreadyUserOperated = false;
		if (login != null) {
			try {
				// If removeView throws IllegalArgumentException, login keeps its reference because
				// the null assignment below is skipped.
				root.removeView(login);
				login = null;
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "delete " + e.getClass().getSimpleName());
			}
		}
	}

	@Override
	public void redraw(ViewGroup root) {
		Log.d(TAG, "redraw " + "alreadyUserOperated:" + alreadyUserOperated);
		// Rebuild only when the user has not touched anything yet and a view exists. Otherwise the
		// current screen and any partial input stay unchanged.
		if (!alreadyUserOperated && login != null) {
			isPassSkip = ScreenInfo.getInstance().isPassSkip();
			isOptionSkb = ScreenInfo.getInstance().isOptionSkb();
			optionSkbTitle = ScreenInfo.getInstance().getOptionSkbTitle();
			optionSkbGuide = ScreenInfo.getInstance().getOptionSkbGuide();
			Log.d(TAG, "show isPassSkip:" + isPassSkip + "isOptionSkb:" + isOptionSkb);
			// Remove the old view before displayMainScreen adds a new one, so root never holds two
			// login layouts from this screen.
			root.removeView(login);
			displayMainScreen(root);
		}
	}

	public void displayMainScreen(ViewGroup root) {
		alreadyUserOperated = false;
		// When the auth device is not ready, the waiting variant hides every input and the OK
		// button, but the cancel and language buttons are still wired and left visible.
		boolean isAuthReady = ScreenInfo.getInstance().isAuthDeviceStatus();
		Log.d(TAG, "displayMainScreen : isAuthReady=" + isAuthReady);
		if (isAuthReady) {
			displayLoginScreen(root);
		} else {
			displayWaitingScreen(root);
		}
		// These three steps run on whichever layout was just inflated, so they depend on login and
		// mainScreen being set above.
		decidePasswordType();
		initEditBox();
		setButtonListenerOfMainScreen();
		// Called last, so an override sees the fully wired view.
		onScreenCreate(login);
	}

	/**
	 * Empty here; subclasses may override it to adjust the finished layout.
	 */
	protected void onScreenCreate(ViewGroup screen) {
		// do nothing
	}

	private void displayLoginScreen(ViewGroup root) {
		// The extended layout is used when the extra field is enabled. Each layout has its own
		// container id, so mainScreen is looked up with the matching one.
		if (isOptionSkb) {
			login = (ViewGroup) layout_inflater.inflate(R.layout.login_ext, null);
			root.addView(login, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mainScreen = login.findViewById(R.id.main_screen_ext);
		} else {
			login = (ViewGroup) layout_inflater.inflate(R.layout.login, null);
			root.addView(login, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mainScreen = login.findViewById(R.id.main_screen);
		}

		// PASSWORD BOX
		EditText edit = (EditText) mainScreen.findViewById(R.id.textArea_password);
		TextView text = (TextView) mainScreen.findViewById(R.id.text_pass);
		// In pass-skip mode the password field is only hidden. The OK handler then sends an empty
		// password instead of reading the field.
		if (isPassSkip) {
			edit.setVisibility(View.INVISIBLE);
			text.setVisibility(View.INVISIBLE);
		} else {
			edit.setVisibility(View.VISIBLE);
			text.setVisibility(View.VISIBLE);
		}
		// SKB GUIDE BOX
		EditText edit_skb = (EditText) mainScreen.findViewById(R.id.textArea_skb);
		TextView text_title = (TextView) mainScreen.findViewById(R.id.text_skb_title);
		TextView text_guide01 = (TextView) mainScreen.findViewById(R.id.text_skb_guide01);
		TextView text_guide02 = (TextView) mainScreen.findViewById(R.id.text_skb_guide02);
		if (!isOptionSkb) {
			edit_skb.setVisibility(View.INVISIBLE);
			text_title.setVisibility(View.INVISIBLE);
			text_guide01.setVisibility(View.INVISIBLE);
			text_guide02.setVisibility(View.INVISIBLE);
		} else {
			edit_skb.setVisibility(View.VISIBLE);
			// Option SKB Title
			text_title.setText(optionSkbTitle);
			text_title.setVisibility(View.VISIBLE);
			//Option SKB Guide
	        Paint paint = new Paint();
	        paint.setTextSize(OPTION_SKB_TEXT_SIZE);
	        float sizeOfGuide = paint.measureText(optionSkbGuide);
	        if(sizeOfGuide > OPTION_SKB_GUIDE_MAX_PX){
	        	// Example: a 50-character guide whose first 42 characters fit within 610 px but
	        	// whose first 43 do not returns 42, giving lines of 42 and 8 characters.
	        	int length = devideString(optionSkbGuide, OPTION_SKB_TEXT_SIZE);
				String guide01 = optionSkbGuide.substring(0, length);
				String guide02 = optionSkbGuide.substring(length);
				text_guide01.setText(guide01);
				text_guide01.setVisibility(View.VISIBLE);
				text_guide02.setText(guide02);
				text_guide02.setVisibility(View.VISIBLE);
	        }else{
	        	text_guide01.setText(optionSkbGuide);
	        	text_guide01.setVisibility(View.VISIBLE);
	        }
		}
	}

	/**
	 * Always uses the plain layout. It replaces the explanation text with the waiting message and
	 * hides the user name, password, extra field, both guide lines and the OK button.
	 */
	private void displayWaitingScreen(ViewGroup root) {
		login = (ViewGroup) layout_inflater.inflate(R.layout.login, null);
		root.addView(login, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mainScreen = login.findViewById(R.id.main_screen);

		TextView ext = (TextView) mainScreen.findViewById(R.id.text_exp);
		ext.setText(R.string.auth_msg_loginwaiting2);

		EditText edit_username = (EditText) mainScreen.findViewById(R.id.textArea_username);
		TextView text_username = (TextView) mainScreen.findViewById(R.id.text_username);
		edit_username.setVisibility(View.INVISIBLE);
		text_username.setVisibility(View.INVISIBLE);

		EditText edit_password = (EditText) mainScreen.findViewById(R.id.textArea_password);
		TextView text_password = (TextView) mainScreen.findViewById(R.id.text_pass);
		edit_password.setVisibility(View.INVISIBLE);
		text_password.setVisibility(View.INVISIBLE);

		EditText edit_skb = (EditText) mainScreen.findViewById(R.id.textArea_skb);
		TextView text_title = (TextView) mainScreen.findViewById(R.id.text_skb_title);
		TextView text_guide01 = (TextView) mainScreen.findViewById(R.id.text_skb_guide01);
		TextView text_guide02 = (TextView) mainScreen.findViewById(R.id.text_skb_guide02);
		edit_skb.setVisibility(View.INVISIBLE);
		text_title.setVisibility(View.INVISIBLE);
		text_guide01.setVisibility(View.INVISIBLE);
		text_guide02.setVisibility(View.INVISIBLE);

		ImageButton okButton = (ImageButton) mainScreen.findViewById(R.id.bt_ok);
		TextView text_ok = (TextView) mainScreen.findViewById(R.id.text_ok);
		okButton.setVisibility(View.INVISIBLE);
		text_ok.setVisibility(View.INVISIBLE);
	}

	/**
	 * Finds the longest prefix of at least OPTION_SKB_GUIDE_MAX characters whose width at
	 * OPTION_SKB_TEXT_SIZE stays within OPTION_SKB_GUIDE_MAX_PX. It grows the prefix one character
	 * at a time until the next character would cross the limit. It returns OPTION_SKB_GUIDE_MAX
	 * when no such crossing is found, which happens when the first 30 characters are already too
	 * wide or the whole text fits.
	 */
	public int devideString(String text, int textSize){
		Log.d(TAG, "devideString text=" + "****");
		// default split position: 30 characters
		int length = OPTION_SKB_GUIDE_MAX;
		Paint paint = new Paint();
		paint.setTextSize(OPTION_SKB_TEXT_SIZE);
		// Each pass compares prefixes of 30+i and 30+i+1 characters. The loop ends when charNext
		// reaches the full text, so a found split always leaves at least one character for the
		// second line.
		for (int i = 0; i < (text.length() - OPTION_SKB_GUIDE_MAX); i++) {
			String charCur = text.substring(0, OPTION_SKB_GUIDE_MAX + i);
			float widthCur = paint.measureText(charCur);
			String charNext = text.substring(0, OPTION_SKB_GUIDE_MAX + i +1);
			float widthNext = paint.measureText(charNext);
			if(widthNext > OPTION_SKB_GUIDE_MAX_PX && widthCur <= OPTION_SKB_GUIDE_MAX_PX){
				length = charCur.length();
				return length;
			}
		}
		Log.d(TAG, "length(default)=" + length);
		return length;
	}


	/**
	 * Wires the cancel, OK and language-change buttons on mainScreen, then touch and editor
	 * listeners on the three fields. Fields start unfocusable (set by initEditBox). A touch-down
	 * makes a field focusable, and an editor action on the user name or password turns
	 * focusability off again.
	 */
	private void setButtonListenerOfMainScreen() {
		ImageButton cancelButton = 
				(ImageButton)mainScreen.findViewById(R.id.bt_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundGenerator.soundInput();
				alreadyUserOperated = true;
				// Clear all entered text before broadcasting, so cancelled input is not left in
				// the fields.
				initEditBox();
				Intent intent = new Intent();
				intent.setAction(getCancelButtonPushIntentAction());
				Log.d(TAG, "setButtonListenerOfMainScreen:onClick send CANCEL_BUTTON_PUSH");
				useContext.sendBroadcast(intent);
				initFocus();
			}
		});

		ImageButton okButton = 
				(ImageButton)mainScreen.findViewById(R.id.bt_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// login is null after delete; a press then only calls soundInvalidity and sends
				// nothing.
				if(login==null){
					SoundGenerator.soundInvalidity();
				}else{
					SoundGenerator.soundInput();
					alreadyUserOperated = true;
					EditText userName = 
						(EditText)login.findViewById(R.id.textArea_username);
					EditText password = 
						(EditText)login.findViewById(R.id.textArea_password);
					EditText skbword =
						(EditText)login.findViewById(R.id.textArea_skb);
					Intent intent = new Intent();
					intent.setAction(getStartLoginIntentAction());
					// Unlike the cancel and language broadcasts, this intent is limited to this
					// app's package.
					intent.setPackage(useContext.getPackageName());
					intent.putExtra("user_id",userName.getText().toString());
					// A disabled field sends an empty string rather than being left out, so each
					// of the three extras is always present in the intent.
					if (isPassSkip == false) {
						intent.putExtra("password",password.getText().toString());
					} else {
						intent.putExtra("password","");
					}
					if (isOptionSkb) {
						intent.putExtra(SKB_STRING, skbword.getText().toString());
					} else {
						intent.putExtra(SKB_STRING, "");
					}
					useContext.sendBroadcast(intent);
					ImageButton okButton = (ImageButton) mainScreen.findViewById(R.id.bt_ok);
					// OK becomes unclickable after one send, which blocks repeated login
					// broadcasts. Nothing in this class re-enables it; a later displayMainScreen
					// inflates a new button.
					okButton.setClickable(false);
					closeIme(useContext, v);
				}
			}
		});

		ImageButton langChangeButton = (ImageButton) mainScreen.findViewById(R.id.bt_login_languagechange);
		langChangeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "language change ");
				alreadyUserOperated = true;
				Intent intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE");
				useContext.sendBroadcast(intent);
				ImageButton langChangeButton = (ImageButton) mainScreen.findViewById(R.id.bt_login_languagechange);
				// Disabled after one press like OK, so only one language-change broadcast goes out
				// per built view.
				langChangeButton.setClickable(false);
				initFocus();
			}
		});

		if( login != null){
			// user input
			final EditText edit_usrname = (EditText) login.findViewById(R.id.textArea_username);
			edit_usrname.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionevent) {
					switch (motionevent.getAction()) {

					// Touch-down makes the field focusable so the same tap can focus it. Returning
					// false leaves the touch to the EditText's own handling.
					case MotionEvent.ACTION_DOWN:
						SoundGenerator.soundInput();
						alreadyUserOperated = true;
						Log.d(TAG, "onToutch");
						edit_usrname.setFocusable(true);
						edit_usrname.setFocusableInTouchMode(true);
						break;
					}
					return false;
				}
			});
			edit_usrname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	// Any editor action drops focusability. A key event for Enter is consumed;
	            	// other keys and actions with a null event return false.
	            	edit_usrname.setFocusable(false);
					edit_usrname.setFocusableInTouchMode(false);
	                if (event != null) {
	                    switch (event.getKeyCode()) {
	                    case KeyEvent.KEYCODE_ENTER:
	                        return true; // consume.
	                    }
	                }
	                return false; // pass on to other listeners. 
	            }
	        });

			//Edit Password
			final EditText edit_passwd =(EditText) login.findViewById(R.id.textArea_password);
			edit_passwd.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionevent) {
					switch (motionevent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						SoundGenerator.soundInput();
						alreadyUserOperated = true;
						// The password is cleared on every touch, so it is always typed again from
						// scratch rather than edited.
						edit_passwd.setText("");
						edit_passwd.setFocusable(true);
						edit_passwd.setFocusableInTouchMode(true);
						break;
					}
					return false;
				}
			});
			edit_passwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	edit_passwd.setFocusable(false);
					edit_passwd.setFocusableInTouchMode(false);
					if (event != null) {
	                    switch (event.getKeyCode()) {
	                    case KeyEvent.KEYCODE_ENTER:
	                        return true; // consume.
	                    }
	                }
	                return false; // pass on to other listeners. 
	            }
	        });

			//Edit SKB
			final EditText edit_skb = (EditText) login.findViewById(R.id.textArea_skb);
			// The extra field is masked like a password and shown in monospace. It has no
			// editor-action listener, so only initEditBox or initFocus turns its focusability off
			// again.
			edit_skb.setTransformationMethod(PasswordTransformationMethod.getInstance());
			edit_skb.setTypeface(Typeface.MONOSPACE);
			edit_skb.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionevent) {
					switch (motionevent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						SoundGenerator.soundInput();
						alreadyUserOperated = true;
						edit_skb.setText("");
						edit_skb.setFocusable(true);
						edit_skb.setFocusableInTouchMode(true);
						break;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Reapplies the password input type from the current ScreenInfo setting without rebuilding the
	 * view.
	 */
	public void changePasswordType() {
		decidePasswordType();
	}

	private void decidePasswordType() {
		if (login != null) {
			EditText pass = (EditText) login.findViewById(R.id.textArea_password);

			// ASCII-only mode uses the text-password variation with the password filters.
			// Otherwise the field takes plain text input, masked by a transformation method, in
			// monospace and with no filters.
			if (true == ScreenInfo.getInstance().isOnlyAsciiMode()) {
				pass.setInputType(InputType.TYPE_CLASS_TEXT |
								  InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pass.setFilters(PasswordFilter.passwordFilters);
			} else {
				pass.setInputType(InputType.TYPE_CLASS_TEXT);
				pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pass.setTypeface(Typeface.MONOSPACE);
				pass.setFilters(PasswordFilter.noFilters);
			}
		}
	}

	/**
	 * Clears all three fields and makes them unfocusable, then asks the user name field for focus.
	 * The touch listeners turn focusability back on when a field is touched.
	 */
	private void initEditBox() {
		if (login != null) {
			EditText userName =
					(EditText)login.findViewById(R.id.textArea_username);
			EditText password =
					(EditText)login.findViewById(R.id.textArea_password);
			EditText edit_skb =
					(EditText)login.findViewById(R.id.textArea_skb);

			if(userName != null ){
				userName.getEditableText().clear();
				userName.setFocusable(false);
				userName.setFocusableInTouchMode(false);
				userName.requestFocus();
			}
			if (password != null ){
				password.getEditableText().clear();
				password.setFocusable(false);
				password.setFocusableInTouchMode(false);
			}
			if(edit_skb != null){
				edit_skb.getEditableText().clear();
				edit_skb.setFocusable(false);
				edit_skb.setFocusableInTouchMode(false);
			}
		}
	}

	/**
	 * Unlike initEditBox, this only removes focusability and keeps any text already entered.
	 */
	private void initFocus() {
		if (login != null) {
			Log.d(TAG, "initFocus");

			EditText userName =
					(EditText)login.findViewById(R.id.textArea_username);
			EditText password =
					(EditText)login.findViewById(R.id.textArea_password);
			EditText editSkb =
					(EditText)login.findViewById(R.id.textArea_skb);

			if(userName != null ){
				userName.setFocusable(false);
				userName.setFocusableInTouchMode(false);
			}
			if (password != null ){
				password.setFocusable(false);
				password.setFocusableInTouchMode(false);
			}
			if (editSkb != null ){
				editSkb.setFocusable(false);
				editSkb.setFocusableInTouchMode(false);
			}
		}
	}

	/**
	 * Returns true if any of the three fields holds text, including a field hidden in the current
	 * mode, and false when no view is built.
	 */
	public boolean isInInput() {
		boolean res = false;
		if (login != null) {
			EditText userName =
					(EditText)login.findViewById(R.id.textArea_username);
			EditText password =
					(EditText)login.findViewById(R.id.textArea_password);
			EditText editSkb =
					(EditText)login.findViewById(R.id.textArea_skb);
			if(userName != null ){
				if (!userName.getText().toString().equals("")){
					res = true;
				}
			}
			if (password != null ){
				if (!password.getText().toString().equals("")){
					res = true;
				}
			}
			if(editSkb != null){
				if (!editSkb.getText().toString().equals("")){
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * Hides the soft keyboard using mainScreen's window token, so a display must have run first.
	 */
	public void closeIme() {
		InputMethodManager inputMethodManager = 
				(InputMethodManager)useContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow( mainScreen.getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Subclasses may override these to broadcast different actions.
	 */
	protected String getCancelButtonPushIntentAction() {
		return "jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH";
	}

	protected String getStartLoginIntentAction() {
		return "jp.co.velralio.advop.auth.START_LOGIN ";
	}
	/**
	 * Form used by the OK handler; it takes the window token from the pressed view.
	 */
	void closeIme( Context context, View view ) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
		inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}
}
