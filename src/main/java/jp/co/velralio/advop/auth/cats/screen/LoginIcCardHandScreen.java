/*
 * Builds the manual user-ID and password login form inside a parent view and turns its buttons
 * into broadcast intents. show inflates the layout, sets the password field's input mode from
 * ScreenInfo, clears both fields, wires the listeners, then calls the onScreenCreate hook for
 * subclasses. The inflated root and the mainScreen container are kept in fields that the listeners
 * read, and both start null, so show must run before delete or any listener. OK sends the typed
 * credentials in a package-limited START_LOGIN broadcast, cancel sends CANCEL_BUTTON_PUSH, and the
 * language button sends SELECTED_LANGUAGE_CHANGE.
 */
package jp.co.velralio.advop.auth.cats.screen;

import android.content.Context;
import android.content.Intent;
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

public class LoginIcCardHandScreen extends Screen {
	private static final String TAG = "Auth:IcHScr";
	/**
	 * Root of the inflated form; set by displayMainScreen and removed from the parent by delete.
	 */
	private ViewGroup login_ic_card_hand = null;
	private LayoutInflater layout_inflater = null;
	private Context useContext = null;
	/**
	 * Inner container found by setButtonListenerOfMainScreen; the OK and language listeners search
	 * it again to disable their own buttons.
	 */
	private View mainScreen;

	public LoginIcCardHandScreen(Context useContext, LayoutInflater layout_inflater) {
        this.useContext = useContext;
		this.layout_inflater = layout_inflater;
	}

	public void show(ViewGroup view) {
		displayMainScreen(view);
	}
	public void delete(ViewGroup view) {
		view.removeView(login_ic_card_hand);
	}
	/**
	 * Empty, so a redraw request leaves the form and any typed text as they are.
	 */
	public void redraw(ViewGroup view) {

	}

	public void displayMainScreen(ViewGroup view) {

		// Inflated with no parent so that addView below can attach it with explicit full-size
		// layout params.
		login_ic_card_hand = (ViewGroup) layout_inflater.inflate(R.layout.login_ic, null);

		view.addView(login_ic_card_hand, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Must run after inflation, since it looks up the password field in the new layout.
		decidePasswordType();

		initEditBox();

		setButtonListenerOfMainScreen();

		onScreenCreate(login_ic_card_hand);
	}

	private void setButtonListenerOfMainScreen() {

		mainScreen = login_ic_card_hand.findViewById(R.id.ic_main_screen);

		ImageButton button = ((ImageButton) mainScreen.findViewById(R.id.bt_cancel));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SoundGenerator.soundInput();

				// Clears both fields so typed credentials do not stay on the form after cancel.
				initEditBox();

				Intent intent = new Intent();
				intent.setAction(getCancelButtonPushIntentAction());
				Log.d(TAG, "onClick:send CANCEL_BUTTON_PUSH");
				useContext.sendBroadcast(intent);

			}
		});

		ImageButton button_ok = ((ImageButton) mainScreen.findViewById(R.id.bt_ok));
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.d(TAG, "onClick:display login screen");

				SoundGenerator.soundInput();

				EditText editText_username = ((EditText) login_ic_card_hand
						.findViewById(R.id.textArea_username));
				EditText editText_password = ((EditText) login_ic_card_hand
						.findViewById(R.id.textArea_password));

				Intent intent = new Intent();
				intent.setAction(getStartLoginIntentAction());
				// Receivers read the credentials under the extra keys "user_id" and "password";
				// setPackage limits delivery to receivers in this app's own package.
				intent.putExtra("user_id", editText_username.getText().toString());
				intent.putExtra("password", editText_password.getText().toString());
				intent.setPackage(useContext.getPackageName());
				Log.d(TAG, "onClick:send START_LOGIN");
				useContext.sendBroadcast(intent);

				ImageButton button = (ImageButton) mainScreen.findViewById(R.id.bt_ok);
				// The button stays disabled until the form is inflated again by a new show, so one
				// press sends one login request.
				button.setClickable(false);

				closeIme(useContext, v);
			}
		});

		final EditText edit_usrname = ((EditText) mainScreen.findViewById(R.id.textArea_username));
		edit_usrname.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionevent) {
				switch (motionevent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					SoundGenerator.soundInput();

					// Focus is granted only on a touch and removed again on an editor action, so
					// the field takes input only after the user taps it.
					edit_usrname.setFocusable(true);
					edit_usrname.setFocusableInTouchMode(true);

					break;
				}

				// Returning false lets the EditText still handle the touch itself, placing the
				// cursor and opening the keyboard.
				return false;
			}
		});

		edit_usrname.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				edit_usrname.setFocusable(false);
				edit_usrname.setFocusableInTouchMode(false);
				// Returns true, consuming the event, only for a hardware Enter key; for
				// soft-keyboard actions the event is null, so false is returned and default
				// handling continues.
				return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
			}
		});

		final EditText edit_passwd = ((EditText) mainScreen.findViewById(R.id.textArea_password));
		edit_passwd.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionevent) {
				switch (motionevent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					SoundGenerator.soundInput();

					// Each tap on the password field wipes it, so a password is always retyped in
					// full rather than edited.
					edit_passwd.setText("");
					edit_passwd.setFocusable(true);
					edit_passwd.setFocusableInTouchMode(true);
					break;

				}

				return false;
			}
		});

		edit_passwd.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				edit_passwd.setFocusable(false);
				edit_passwd.setFocusableInTouchMode(false);
				return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
			}
		});

		ImageButton langButton = ((ImageButton) mainScreen.findViewById(R.id.bt_login_languagechange));
		langButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "language change ");
				Intent intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE");
				useContext.sendBroadcast(intent);

				ImageButton button = (ImageButton) mainScreen.findViewById(R.id.bt_login_languagechange);
				// Stays disabled until the form is inflated again, so repeated taps send one
				// language change.
				button.setClickable(false);
			}
		});

	}

	/**
	 * ASCII-only mode uses the password input variation plus PasswordFilter.passwordFilters;
	 * otherwise plain text input is masked through PasswordTransformationMethod in a monospace
	 * typeface with PasswordFilter.noFilters.
	 */
	private void decidePasswordType() {

		EditText pass = (EditText) login_ic_card_hand.findViewById(R.id.textArea_password);

		// パスワードの入力方式がASCIIのみｗ
		if (true == ScreenInfo.getInstance().isOnlyAsciiMode()) {
			pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pass.setFilters(PasswordFilter.passwordFilters);

		} else {
			pass.setInputType(InputType.TYPE_CLASS_TEXT);
			pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
			pass.setTypeface(Typeface.MONOSPACE);
			pass.setFilters(PasswordFilter.noFilters);
		}
	}

	/**
	 * Resets both fields to empty and non-focusable; the null checks skip a field absent from the
	 * layout. Called on show and on cancel.
	 */
	private void initEditBox() {
		EditText editText_username = ((EditText) login_ic_card_hand.findViewById(R.id.textArea_username));
		EditText editText_password = ((EditText) login_ic_card_hand.findViewById(R.id.textArea_password));
		if (null != editText_username) {
			editText_username.getEditableText().clear();
			editText_username.setFocusable(false);
			editText_username.setFocusableInTouchMode(false);
			editText_username.requestFocus();
		}

		if (null != editText_password) {
			editText_password.getEditableText().clear();
			editText_password.setFocusable(false);
			editText_password.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Action strings come from protected methods so a subclass can send different actions without
	 * changing the listeners.
	 */
	protected String
	getCancelButtonPushIntentAction() {
		return "jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH";
	}

	protected String getStartLoginIntentAction() {
		return "jp.co.velralio.advop.auth.START_LOGIN ";
	}

	/**
	 * 画面生成時のイベント.
	 * 
	 * @param screen
	 *            ログイン画面
	 */
	protected void onScreenCreate(ViewGroup screen) {
	}

	/**
	 * HIDE_NOT_ALWAYS hides the soft keyboard unless the user opened it explicitly; the window
	 * token comes from the tapped view.
	 */
	void closeIme(Context c, View v) {
		InputMethodManager im = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
