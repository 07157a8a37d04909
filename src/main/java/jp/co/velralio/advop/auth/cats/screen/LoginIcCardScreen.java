/*
 * Shows the screen that asks for an IC card touch and keeps it in step with the authentication
 * device state held in ScreenInfo. show loads the messages, builds the view from the hand-login
 * flag, device readiness and IccState, then broadcasts CREATED_ICCARD_SCREEN. redraw rebuilds the
 * view from fresh state, but only while no button has been pressed since the last build; each
 * button sets alreadyUserOperated and broadcasts an action for the owner to handle. delete removes
 * the view and clears that flag.
 */
package jp.co.velralio.advop.auth.cats.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.AuthService.IccState;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

public class LoginIcCardScreen extends Screen {
	private ViewGroup login_ic_card = null;
	private LayoutInflater layout_inflater = null;
	private Context useContext = null;
	private static final String TAG = "Auth:IcScr";
	public static final String IS_CONNECT = "is_connect";
	public static final String IS_HAND_LOGIN = "hand_login";
	/**
	 * Set by every button; while true, redraw does nothing, so a state change does not replace the
	 * screen after the user has acted.
	 */
	private boolean alreadyUserOperated = false;
	/**
	 * Keeps the connect-error sound to one per error episode across redraws; cleared only when the
	 * normal state is shown.
	 */
	private boolean alreadySounded = false;
	/**
	 * Static, so the text loaded by one instance's show is shared by all instances; the empty
	 * defaults are used if displayIcCardLogin runs before any show.
	 */
	private static String DISP_NORMAL = "";
	private static String DISP_AUTH_DEVICE_STATUS_NOT_READY = "";
	private static String DISP_CONNECT_ERROR = "";
	private View mainScreen;

	public LoginIcCardScreen(Context useContext, LayoutInflater layout_inflater) {
		this.useContext = useContext;
		this.layout_inflater = layout_inflater;
	}

	public void show(ViewGroup view) {
		initStringDefine();
		boolean isHandLogin = ScreenInfo.getInstance().isHandLogin();
		boolean isAuthDeviceStatus = ScreenInfo.getInstance().isAuthDeviceStatus();
		IccState iccState = ScreenInfo.getInstance().getIccState();

		Log.d(TAG, "show isHandLogin:" + isHandLogin + " isAuthDeviceStatus:" + isAuthDeviceStatus + " iccState:"
				+ iccState);

		displayIcCardLogin(isHandLogin, isAuthDeviceStatus, iccState, view);

		Intent intent = new Intent();
		intent.setAction(getCreatedIcCardScreen());
		useContext.sendBroadcast(intent);
	}

	public void delete(ViewGroup view) {
		Log.d(TAG, "delete");
		alreadyUserOperated = false;
		if (login_ic_card != null) {
			// Removal is guarded against IllegalArgumentException, which is logged; the field is
			// nulled only when removal returns normally, and a null root keeps redraw from
			// rebuilding.
			try {
				view.removeView(login_ic_card);
				login_ic_card = null;
			} catch (IllegalArgumentException ex) {
				Log.w(TAG, "delete " + ex.getClass().getSimpleName());
			}
		}
	}

	public void redraw(ViewGroup view) {
		Log.d(TAG, "redraw alreadyUserOperated:" + alreadyUserOperated);
		// A null root means the screen was deleted or never shown, so there is nothing to rebuild.
		if (false == alreadyUserOperated && login_ic_card != null) {

			final ViewGroup oldlogin = login_ic_card;
			boolean isHandLogin = ScreenInfo.getInstance().isHandLogin();
			boolean isAuthDeviceStatus = ScreenInfo.getInstance().isAuthDeviceStatus();
			IccState iccState = ScreenInfo.getInstance().getIccState();

			Log.d(TAG, "show isHandLogin:" + isHandLogin + " isAuthDeviceStatus:" + isAuthDeviceStatus + " iccState:"
					+ iccState);

			// The old view is removed before the new one is added, so the parent does not hold
			// both.
			view.removeView(oldlogin);

			// Messages are not reloaded here; the text from the last initStringDefine call is
			// reused.
			displayIcCardLogin(isHandLogin, isAuthDeviceStatus, iccState, view);

		}

	}

	/**
	 * Reads the three messages from the current resources on every show, so the text follows the
	 * current resource configuration.
	 */
	private void initStringDefine() {
		Resources resouce = useContext.getResources();
		DISP_NORMAL = resouce.getString(R.string.auth_text_touch_iccard_reader);
		DISP_CONNECT_ERROR = resouce.getString(R.string.auth_msg_loginfailed_reason1);
		DISP_AUTH_DEVICE_STATUS_NOT_READY = resouce.getString(R.string.auth_msg_prepare_auth_device);
	}

	public void displayIcCardLogin(boolean isHandLogin, boolean isAuthDeviceStatus, IccState iccState, ViewGroup view) {
		alreadyUserOperated = false;
		login_ic_card = (ViewGroup) layout_inflater.inflate(R.layout.login_ic_card, null);
		view.addView(login_ic_card, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		View mainScreen = login_ic_card.findViewById(R.id.loginIcCard);

		ImageButton button = ((ImageButton) mainScreen.findViewById(R.id.bt_loginIC));
		TextView texttxt = ((TextView) mainScreen.findViewById(R.id.text_login_keyboard));
		// INVISIBLE rather than GONE keeps the button's and label's space, so the layout does not
		// shift when hand login is switched.
		if (isHandLogin) {
			button.setVisibility(View.VISIBLE);
			texttxt.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.INVISIBLE);
			texttxt.setVisibility(View.INVISIBLE);
		}

		TextView string = ((TextView) mainScreen.findViewById(R.id.text_exp));
		ImageView image = (ImageView) mainScreen.findViewById(R.id.ic_card_image);

		// Order decides priority: a not-ready device or PREPARE shows the preparing message even
		// when iccState is INCONNECT. A null iccState matches neither equals check and falls to
		// the normal case.
		if (!isAuthDeviceStatus || IccState.PREPARE.equals(iccState)) {
			string.setText(DISP_AUTH_DEVICE_STATUS_NOT_READY);
			image.setVisibility(View.INVISIBLE);
		} else if (IccState.INCONNECT.equals(iccState)) {
			string.setText(DISP_CONNECT_ERROR);
			image.setVisibility(View.INVISIBLE);
			// Example: builds with INCONNECT, INCONNECT, normal, INCONNECT play the invalid sound
			// on the first and fourth builds only.
			if (false == alreadySounded) {
				SoundGenerator.soundInvalidity();
				alreadySounded = true;
			}
		} else {
			string.setText(DISP_NORMAL);
			image.setVisibility(View.VISIBLE);
			alreadySounded = false;
		}

		// Listeners must be attached to each newly inflated view, since a rebuild replaces every
		// button.
		setButtonListenerOfICCard();
		onScreenCreate(login_ic_card);
	}

	private void setButtonListenerOfICCard() {

		if (null != login_ic_card) {

			// Stored in a field because the language listener looks its button up again; the local
			// mainScreen in displayIcCardLogin is separate.
			mainScreen = login_ic_card.findViewById(R.id.loginIcCard);
			ImageButton button = ((ImageButton) mainScreen.findViewById(R.id.bt_loginIC));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundGenerator.soundInput();
					alreadyUserOperated = true;
					Intent intent = new Intent();
					intent.setAction(getDisplayLoginInsideIntentAction());
					Log.d(TAG, "onClick:send DISPLAY_LOGIN");
					useContext.sendBroadcast(intent);

				}
			});

			ImageButton det_button = ((ImageButton) mainScreen.findViewById(R.id.bt_close_ic));
			det_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundGenerator.soundInput();
					alreadyUserOperated = true;
					Intent intent = new Intent();
					intent.setAction(getCancelButtonPushIntentAction());
					Log.d(TAG, "onClick:send CANCEL_BUTTON_PUSH");
					useContext.sendBroadcast(intent);
				}
			});
			
			ImageButton button_langcha = ((ImageButton) mainScreen.findViewById(R.id.bt_login_languagechange));
			button_langcha.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "language change ");
					alreadyUserOperated = true;
					Intent intent = new Intent();
					intent.setAction("jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE");
					useContext.sendBroadcast(intent);

					ImageButton button = (ImageButton) mainScreen.findViewById(R.id.bt_login_languagechange);
					// Stays disabled until a new view is inflated; with alreadyUserOperated set,
					// redraw skips, so only show builds one.
					button.setClickable(false);
				}
			});
		}
	}

	/**
	 * Protected so a subclass can change the broadcast actions.
	 */
	protected String getCreatedIcCardScreen() {
		return "jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN";
	}

	protected String getCancelButtonPushIntentAction() {
		return "jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH";
	}

	protected String getDisplayLoginInsideIntentAction() {
		return "jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE";
	}

	/**
	 * 画面生成時のイベント.
	 *
	 * @param screen
	 *            ログイン画面
	 */
	protected void onScreenCreate(ViewGroup screen) {
	}

}
