/*
 * Shows a waiting view with one cancel button inside a caller-supplied root, and broadcasts a
 * cancel action when that button is pressed. The waitOn flag makes the button act once per show.
 * The first press calls the input sound, broadcasts, disables the button and sets waitOn. Later
 * presses only call soundInvalidity. show and delete both reset waitOn; redraw does nothing.
 */
package jp.co.velralio.advop.auth.cats.screen;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

public class LoginWaitScreen extends Screen {
	private static final String TAG = "Auth:LiWScr";
	private ViewGroup login_wait;
	private View loginWaitScreen;
	private boolean waitOn = false;

	private LayoutInflater layout_inflater;
	private Context useContext;

	public LoginWaitScreen(Context c, LayoutInflater inf) {
		useContext = c;
		layout_inflater = inf;
	}

	@Override
	public void show(ViewGroup root) {
		// Reset before inflating so a fresh view's cancel button works again.
		this.waitOn = false;
		displayWaitLogin(root);
	}

	@Override
	public void delete(ViewGroup root) {
		try{
		this.waitOn = false;
		root.removeView(login_wait);
		}catch (IllegalArgumentException e){
			Log.w(TAG, "delete " + e.getClass().getSimpleName());
		}
	}

	@Override
	public void redraw(ViewGroup root) {
	}

	public void displayWaitLogin(ViewGroup root) {
		login_wait = (ViewGroup) layout_inflater.inflate(R.layout.login_auth_waiting, null);
		root.addView(login_wait, 
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Listeners are wired right after the inflate, because the lookup uses the new login_wait.
		setButtonListenerOfWaitScreen();
	}

	private void setButtonListenerOfWaitScreen() {
		loginWaitScreen = login_wait.findViewById(R.id.login_wait_screen);
		ImageButton okButton = 
				(ImageButton)loginWaitScreen.findViewById(R.id.bt_login_wait_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (waitOn){
					SoundGenerator.soundInvalidity();
				}else{
					SoundGenerator.soundInput();
					Log.d(TAG, "onClick:display waiting screen");
					Intent intent = new Intent();
					intent.setAction(getLoginCancelIntentAction());
					Log.d(TAG, "onClick:send LOGIN_CANCEL");
					useContext.sendBroadcast(intent);
					ImageButton okButton = (ImageButton) loginWaitScreen.findViewById(R.id.bt_login_wait_cancel);
					okButton.setClickable(false);
					waitOn = true;		
				}
			}
		});
	}
	/**
	 * Subclasses may override this to broadcast a different cancel action.
	 */
	protected String getLoginCancelIntentAction() {
		return "jp.co.velralio.advop.auth.CANCEL_LOGIN";
	}
}
