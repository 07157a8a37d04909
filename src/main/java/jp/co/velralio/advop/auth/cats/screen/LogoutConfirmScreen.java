/*
 * Shows a logout confirmation view with confirm and cancel buttons inside a caller-supplied root.
 * Each press calls the input sound, broadcasts its own action and disables only that button.
 * Neither press removes the view; delete does that, and redraw does nothing.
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

public class LogoutConfirmScreen extends Screen {
	private static final String TAG = "Auth:LoCScr";
	private ViewGroup logout_confirm;
	private View logoutComfirm;

	private LayoutInflater layout_inflater;
	private Context useContext;

	public LogoutConfirmScreen(Context c, LayoutInflater inf) {
		useContext = c;
		layout_inflater = inf;
	}

	@Override
	public void show(ViewGroup root) {
		displayLogoutComfirm(root);
	}

	@Override
	public void delete(ViewGroup root) {
		try{
		// An IllegalArgumentException from removeView is logged and ignored, so delete does not
		// throw on it.
		root.removeView(logout_confirm);
		}catch (IllegalArgumentException e){
			Log.w(TAG, "delete " + e.getClass().getSimpleName());
		}
	}

	@Override
	public void redraw(ViewGroup root) {
	}

	public void displayLogoutComfirm(ViewGroup root) {
		logout_confirm = (ViewGroup) layout_inflater.inflate(R.layout.logout_comfirm, null);
		root.addView(logout_confirm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Listeners are wired right after the inflate, because the lookup starts from the new
		// logout_confirm.
		setButtonListenerOfLogoutComfirm();
	}

	private void setButtonListenerOfLogoutComfirm() {
		logoutComfirm = logout_confirm.findViewById(R.id.logout_comfirm_);
		ImageButton okButton =
				(ImageButton) logoutComfirm.findViewById(R.id.bt_logout_comfirm_done);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick:touch logout comfirm");
				SoundGenerator.soundInput();
				Intent intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.LOGOUT_COMFIRM");
				Log.d(TAG, "onClick:send LOGOUT_COMFIRM");
				useContext.sendBroadcast(intent);
				ImageButton okButton = (ImageButton) logoutComfirm.findViewById(R.id.bt_logout_comfirm_done);
				// Only the confirm button is disabled here, so cancel can still be pressed after
				// confirming; the cancel handler likewise disables only itself.
				okButton.setClickable(false);		
			}
		});

		ImageButton cancelButton =
				(ImageButton) logoutComfirm.findViewById(R.id.bt_logout_comfirm_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundGenerator.soundInput();
				Intent intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.LOGOUT_COMFIRM_CANCEL");
				Log.d(TAG, "onClick:send LOGOUT_COMFIRM_CANCEL");
				useContext.sendBroadcast(intent);
				ImageButton cancelButton = (ImageButton) logoutComfirm.findViewById(R.id.bt_logout_comfirm_cancel);
				cancelButton.setClickable(false);		
			}
		});
	}

}
