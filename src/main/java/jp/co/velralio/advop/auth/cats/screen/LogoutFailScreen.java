package jp.co.velralio.advop.auth.cats.screen;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

/**
 * LogoutFailScreen describes logout failure screen.
 */
public class LogoutFailScreen extends Screen {

    /** string for debug message */
    private final static String TAG = "Auth:LoFScr";

    /** viewGroup for fail screen */
    private ViewGroup logout_fail;
    /** layoutInflater for fail screen */
    private LayoutInflater layout_inflater;
    /** context for fail screen */
    private Context useContext;
    /** parent view of screen. */
    private View loginFailScreen;

    /**
     * Constructor
     * 
     * @param context
     *            Context to use in this class.
     * @param inflater
     *            LayoutInflater for fail screen.
     */
    public LogoutFailScreen(Context context, LayoutInflater inflater) {
        useContext = context;
        layout_inflater = inflater;
    }

    /**
     * @see Screen#show(ViewGroup)
     * 
     *      This method provides a implemented method which from abstract class
     *      Screen.It is called if ScreenLayerControl.show() is called. This
     *      method displays logout failure screen.
     */
    @Override
    public void show(ViewGroup parent) {
        // The reason is read from ScreenInfo on every show, so each display uses the current
        // value. The invalidity tone plays after the view has been added.
        displayFailLogout(ScreenInfo.getInstance().getLogoutFailReason(), parent);
        SoundGenerator.soundInvalidity();
    }

    /**
     * @see Screen#delete(ViewGroup)
     * 
     *      This method provides a implemented method which from abstract class
     *      Screen.It is called if ScreenLayerControl.delete() is called. This
     *      method deletes logout fail screen.
     */
    @Override
    public void delete(ViewGroup parent) {
        try {
            // An IllegalArgumentException from the removal is logged as a warning and not
            // rethrown, so delete never fails with it.
            parent.removeView(logout_fail);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "delete " + e.getClass().getSimpleName());
        }
    }

    /**
     * @see Screen#redraw(ViewGroup)
     * 
     *      This method provides a implemented method which from abstract class
     *      Screen.It is called if ScreenLayerControl.redraw() is called. This
     *      method does nothing.
     */
    @Override
    public void redraw(ViewGroup parent) {
    }

    /**
     * This method displays logout failure screen.
     * 
     * @param failApp
     *            App name in use.
     * @param parent
     *            Parent view.
     */
    public void displayFailLogout(String failApp, ViewGroup parent) {
        // A new view is inflated on each call and replaces logout_fail, so delete removes only the
        // latest one. It is inflated with a null root, so its size comes from the MATCH_PARENT
        // values given to addView.
        logout_fail = (ViewGroup) layout_inflater.inflate(R.layout.logout_auth_fail, null);
        parent.addView(logout_fail, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Known function codes become localized names. Any other value, including null, is shown
        // unchanged.
        String showFailAppName = decideShowAppName(failApp);

        Log.d(TAG, "failApp=" + failApp + "," + "showApp=" + showFailAppName);
        TextView app = (TextView) logout_fail.findViewById(R.id.text_fail_app);

        // With no name to show, the second explanation line is hidden and the name text is
        // cleared. INVISIBLE keeps the space, so the layout does not shift.
        if (showFailAppName == null || showFailAppName.isEmpty()) {
            TextView exp2 = (TextView) logout_fail.findViewById(R.id.text_exp2);
            exp2.setVisibility(View.INVISIBLE);
            app.setText("");
        } else {
            TextView exp2 = (TextView) logout_fail.findViewById(R.id.text_exp2);
            exp2.setVisibility(View.VISIBLE);
            app.setText(showFailAppName);
        }

        // This must run after inflation, because the listener looks up its views inside
        // logout_fail.
        setButtonListenerOfLogoutFail();
    }

    /**
     * This method sets action listeners that are executed when the user
     * operates touch panel in the logout failure screen.
     */
    private void setButtonListenerOfLogoutFail() {

        // This is kept in a field so the click handler can find the OK button again when it runs.
        loginFailScreen = logout_fail.findViewById(R.id.login_fail_screen);

        final ImageButton okButton = (ImageButton) loginFailScreen.findViewById(R.id.bt_fail_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick:display logout fail");
                SoundGenerator.soundInput();
                Intent intent = new Intent();
                intent.setAction("jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ");
                Log.d(TAG, "onClick:send CLOSE_CONFED_SCREEN");
                useContext.sendBroadcast(intent);

                // The button is made unclickable after the first tap, so later taps do not send
                // the broadcast again.
                ImageButton okBtn = (ImageButton) loginFailScreen.findViewById(R.id.bt_fail_ok);
                okBtn.setClickable(false);
            }
        });
    }

    /**
     * This method decides the application name to be displayed.
     * 
     * @param failApp
     *            App name in use.
     * @return String AppName to be displayed.
     */
    private String decideShowAppName(String failApp) {
        // The default is failApp itself, so an unrecognized code is displayed as given and null
        // stays null.
        String showFailAppName = failApp;
        if ("AUTH_FUNC_COPY".equals(failApp)) {
            showFailAppName = useContext.getString(R.string.auth_func_copy);
        } else if ("AUTH_FUNC_LS".equals(failApp)) {
            showFailAppName = useContext.getString(R.string.auth_func_ls);
        } else if ("AUTH_FUNC_FAX".equals(failApp)) {
            showFailAppName = useContext.getString(R.string.auth_func_fax);
        } else if ("AUTH_FUNC_SCANNER".equals(failApp)) {
            showFailAppName = useContext.getString(R.string.auth_func_scanner);
        } else if ("AUTH_FUNC_PRINTER".equals(failApp)) {
            showFailAppName = useContext.getString(R.string.auth_func_printer);
        } else if ("AUTH_FUNC_BROWSER".equals(failApp)) {
            showFailAppName = useContext.getString(R.string.auth_func_browser);
        }

        return showFailAppName;
    }
}
