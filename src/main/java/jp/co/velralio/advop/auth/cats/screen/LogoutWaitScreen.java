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
 * LogoutWaitScreen describes logout wait screen.
 */
public class LogoutWaitScreen extends Screen {

    /** string for debug message */
    private final static String TAG = "Auth:LoWScr";
    /** parent view of screen. */
    private View logoutWaitScreen;
    /** viewGroup for logout wait screen */
    private ViewGroup logout_wait;
    /** layoutInflater for logout wait screen */
    private LayoutInflater layout_inflater;
    /** context for logout wait screen */
    private Context useContext;
    /** flag for logout wait */
    private boolean waitOn;

    /**
     * Constructor
     *
     * @param context
     *            Context to use in this class.
     * @param inflater
     *            LayoutInflater for logout wait screen.
     */
    public LogoutWaitScreen(Context context,
                            LayoutInflater inflater) {
        // waitOn records that CANCEL_LOGOUT has already been sent for the current display.
        waitOn = false;
        useContext = context;
        layout_inflater = inflater;
    }

    /**
     * @see Screen#show(ViewGroup)
     *
     *      This method provides a implemented method which from abstract class
     *      Screen.It is called if ScreenLayerControl.show() is called. This
     *      method displays logout wait screen.
     */
    @Override
    public void show(ViewGroup parent) {
        // The flag is reset on every show, so a newly shown wait screen accepts one cancel again.
        waitOn = false;
        displayWaitLogout(parent);
    }

    /**
     * @see Screen#delete(ViewGroup)
     *
     *      This method provides a implemented method which from abstract class
     *      Screen.It is called if ScreenLayerControl.delete() is called. This
     *      method deletes logout wait screen.
     */
    @Override
    public void delete(ViewGroup parent) {
        try {
            // The flag is cleared before the removal, so it is reset even if removeView throws.
            waitOn = false;
            parent.removeView(logout_wait);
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
     * This method displays logout wait screen.
     *
     * @param parent
     *            Parent view.
     */
    public void displayWaitLogout(ViewGroup parent) {
        // A new view is inflated on each call and replaces logout_wait, and delete removes only
        // that one. Its size comes from the MATCH_PARENT values given to addView.
        logout_wait = (ViewGroup) layout_inflater.inflate(R.layout.logout_auth_waiting, null);
        parent.addView(logout_wait, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Cancel is offered only when ScreenInfo allows it. Otherwise the button and its label are
        // hidden and no listener is attached.
        if(ScreenInfo.getInstance().getAvailableOfLogoutCancel()){
            setButtonListenerOfWaitLogoutScreen();
        } else {
            hideCancelButton();
        }
    }

    /**
     * This method sets action listeners that are executed when the user
     * operates touch panel in the logout wait screen.
     */
    private void setButtonListenerOfWaitLogoutScreen() {

        logoutWaitScreen = logout_wait.findViewById(R.id.logout_wait_screen);

        ImageButton cancelButton = (ImageButton) logoutWaitScreen
                .findViewById(R.id.bt_wait_logout_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick:display logout waiting screen");

                // This guards against sending CANCEL_LOGOUT twice for one display. Any further tap
                // only plays the invalidity tone.
                if(waitOn){
                    SoundGenerator.soundInvalidity();
                } else {
                    SoundGenerator.soundInput();
                    Intent intent = new Intent();
                    intent.setAction("jp.co.velralio.advop.auth.CANCEL_LOGOUT");
                    Log.d(TAG, "onClick:send CANCEL_LOGOUT");
                    useContext.sendBroadcast(intent);
                    ImageButton cancelBtn = (ImageButton) logoutWaitScreen
                            .findViewById(R.id.bt_wait_logout_cancel);
                    // The button is disabled and waitOn is set only after the broadcast has been
                    // sent.
                    cancelBtn.setClickable(false);
                    waitOn = true;
                }
            }
        });
    }

    /**
     * This method hide cancel button and explanation text.
     */
    private void hideCancelButton() {

        logoutWaitScreen = logout_wait.findViewById(R.id.logout_wait_screen);
        ImageButton cancelButton = (ImageButton) logoutWaitScreen.findViewById(R.id.bt_wait_logout_cancel);
        // INVISIBLE keeps the button's space, so the layout does not shift when cancel is
        // unavailable.
        cancelButton.setVisibility(View.INVISIBLE);
        TextView cancelTextView = (TextView) logoutWaitScreen.findViewById(R.id.text_wait_logout_cancel);
        cancelTextView.setVisibility(View.INVISIBLE);
    }

}
