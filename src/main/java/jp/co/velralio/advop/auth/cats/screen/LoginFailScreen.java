/*
 * Shows the login-failure message inside the shared base view. show() takes the failure code and
 * reason bits from ScreenInfo, inflates the failure layout, fills both text fields, wires the OK
 * button and plays the invalid-input sound. delete() removes that layout, and redraw() leaves it
 * unchanged. Pressing OK broadcasts a close action and disables the button.
 */
package jp.co.velralio.advop.auth.cats.screen;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;

public class LoginFailScreen extends Screen {
	private static final String TAG = "Auth:LiFScr";
    public static final String FAIL_CODE = "FAIL_CODE";


	private static final int APLI_AUTH_NON = 0;			// 未設定
	private static final int APLI_AUTH_SET = 1;
	// 理由
	public static final int FAIL_REASON_BUSY			= 0x00000040;
	public static final int FAIL_REASON_ACCOUNT_MAX		= 0x00000100;
	public static final int FAIL_REASON_ACCOUNT_EXIST	= 0x00000200;
	public static final int FAIL_REASON_LOCKOUT_ACCOUNT	= 0x00000400;

	View loginFailScreen;
	private LayoutInflater layout_inflater;
	private Context useContext;
	private ViewGroup login_fail;

	public LoginFailScreen(Context useContext, LayoutInflater layout_inflater){
		this.useContext = useContext;
		this.layout_inflater = layout_inflater;
	}

	@Override
	public void show(ViewGroup baseWindowView) {
		DebugLogger.outputDebugLog(TAG, "show isUiCustomize[" + AuthCustomInfo.getInstance().isUiCustomize() + "]");
		displayFailLogin(ScreenInfo.getInstance().getLoginFailCode(), ScreenInfo.getInstance().getLoginNgReason(), baseWindowView);
		SoundGenerator.soundInvalidity();
	}

	@Override
	public void delete(ViewGroup baseWindowView) {
		baseWindowView.removeView(login_fail);
	}

	@Override
	public void redraw(ViewGroup baseWindowView) {
	}

	public void displayFailLogin(String failcode, int ngReason, ViewGroup baseWindowView) {
		login_fail = (ViewGroup) layout_inflater.inflate(R.layout.login_auth_fail, null);
		// Width and height of -1 are MATCH_PARENT, so the layout fills the base view.
		baseWindowView.addView(login_fail,-1,-1);
		TextView code = (TextView) login_fail.findViewById(R.id.login_fail_screen).findViewById(R.id.text_login_failcode);
		code.setText(failcode);
		setFailTextView(ngReason);
		setButtonListenerOfLoginFail();
	}

	private void setFailTextView(int ngReason){
		Log.d(TAG, "setFailTextView ngReason:" + ngReason);
		TextView failTextView = (TextView) login_fail.findViewById(R.id.login_fail_screen).findViewById(R.id.text_exp1);
		String failText = useContext.getString(R.string.auth_msg_loginfailed);
		// Only the first matching flag in this order adds a line. For example, ngReason 0x140 has
		// both the busy bit (0x40) and the account-max bit (0x100), so only reason2 is appended.
		// With no known bit set, the base message stands alone.
		if((ngReason & FAIL_REASON_BUSY) == FAIL_REASON_BUSY){
			failText += "\n" + useContext.getString(R.string.auth_msg_loginfailed_reason2);
		} else if((ngReason & FAIL_REASON_ACCOUNT_MAX) == FAIL_REASON_ACCOUNT_MAX){
			failText += "\n" + useContext.getString(R.string.auth_msg_loginfailed_reason3);
		} else if((ngReason & FAIL_REASON_ACCOUNT_EXIST) == FAIL_REASON_ACCOUNT_EXIST) {
			failText += "\n" + useContext.getString(R.string.auth_msg_loginfailed_reason4);
		} else if((ngReason & FAIL_REASON_LOCKOUT_ACCOUNT) == FAIL_REASON_LOCKOUT_ACCOUNT){
			failText += "\n" + useContext.getString(R.string.auth_msg_loginfailed_reason5);
		}
		Log.d(TAG, "failText:" + failText);
		failTextView.setText(failText);
	}

	private void  setButtonListenerOfLoginFail() {
		loginFailScreen = login_fail.findViewById(R.id.login_fail_screen);
		ImageButton okButton = (ImageButton)  loginFailScreen.findViewById(R.id.bt_fail_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "onClick:display logout fail");
				SoundGenerator.soundInput();
				Intent intent = new Intent();
				// The action comes from an overridable method, so a subclass can change which
				// broadcast closes the screen.
				intent.setAction(getCloseConfedScreenIntenAction());
				Log.d(TAG, "onClick:send CLOSE_CONFED_SCREEN");
				useContext.sendBroadcast(intent);
				ImageButton okButton = (ImageButton) loginFailScreen.findViewById(R.id.bt_fail_ok);
				// Disabling the button means one tap sends a single broadcast; a later show
				// inflates a new, clickable button.
				okButton.setClickable(false);
			}
		});
	}

	protected String getCloseConfedScreenIntenAction(){
		return "jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ";
	}
}
