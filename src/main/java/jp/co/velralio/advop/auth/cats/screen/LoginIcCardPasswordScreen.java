/*
 * Shows the IC card password entry view inside a given ViewGroup and reports the outcome by
 * broadcast: OK sends ICC_INPUT_PASSWORD with the typed text, and cancel sends ICC_PIN_PASS_BACK.
 * Each show inflates a fresh view and keeps it in icc_password. Both delete and the listeners use
 * that view, so delete depends on a show having run first. The input rules for the field are
 * chosen on every show.
 */
package jp.co.velralio.advop.auth.cats.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.common.PasswordFilter;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

/**
 * IC card password entry screen. The password leaves this class only in the ICC_INPUT_PASSWORD
 * broadcast, under the extra key PASSWORD.
 */
public class LoginIcCardPasswordScreen extends Screen {
    private static final String TAG = "Auth:IcPwScr";
    /**
     * Holds the view inflated by the latest displayMainScreen; delete and every listener look up
     * their widgets in it.
     */
    private ViewGroup icc_password = null;
    private LayoutInflater layout_inflater = null;
    private Context useContext = null;
    public static final String PASSWORD = "password";

    public LoginIcCardPasswordScreen(Context useContext, LayoutInflater layout_inflater) {
        this.useContext = useContext;
        this.layout_inflater = layout_inflater;
    }

    @Override
    public void show(ViewGroup view) {
        // ASCII-only mode is read on every show, so a change takes effect the next time the screen
        // is shown.
        displayMainScreen(ScreenInfo.getInstance().isOnlyAsciiMode(), view);
    }

    @Override
    public void delete(ViewGroup view) {
        view.removeView(icc_password);
    }

    @Override
    public void redraw(ViewGroup view) {

    }

    public void displayMainScreen(boolean isOnlyAscii, ViewGroup view) {

        // The layout is inflated without a parent and then added with MATCH_PARENT width and
        // height, so it fills the given view.
        icc_password = (ViewGroup) layout_inflater.inflate(R.layout.icc_password, null);
        view.addView(icc_password, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        SoundGenerator.soundInput();

        // Same password type as the hand-entry login screens.
        EditText keyBoard = (EditText) icc_password.findViewById(R.id.text_icc_password);
        // In ASCII-only mode the field accepts printable ASCII only. Otherwise any text is
        // allowed, masked by PasswordTransformationMethod and shown in a monospace font, and
        // noFilters replaces any filters the layout set.
        if (isOnlyAscii) {
            keyBoard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            keyBoard.setFilters(PasswordFilter.passwordFilters);
        } else {
            keyBoard.setInputType(InputType.TYPE_CLASS_TEXT);
            keyBoard.setTransformationMethod(PasswordTransformationMethod.getInstance());
            keyBoard.setTypeface(Typeface.MONOSPACE);
            keyBoard.setFilters(PasswordFilter.noFilters);
        }

        // Clears the field and gives it focus once the input type has been set.
        initEditBox();

        setButtonListenerOfMainScreen();

    }

    private void setButtonListenerOfMainScreen() {
        ImageButton button = ((ImageButton) icc_password.findViewById(R.id.bt_icc_password_cancel));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundGenerator.soundInput();
                Intent intent = new Intent();
                // Cancel carries no extras; the receiver learns only that entry was abandoned.
                intent.setAction(getIccPinPassBackIntentAction());
                Log.d(TAG, "onClick:send ICC_PIN_PASS_BACK");
                useContext.sendBroadcast(intent);

            }
        });

        ImageButton button_ok = ((ImageButton) icc_password.findViewById(R.id.bt_icc_password_done));
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "onClick:display login screen");

                SoundGenerator.soundInput();

                // The text is read when OK is pressed, from the view of the latest show.
                EditText keyBoard = ((EditText) icc_password.findViewById(R.id.text_icc_password));

                Intent intent = new Intent();
                intent.setAction(getIccInputPasswordIntentAction());
                intent.putExtra(PASSWORD, keyBoard.getText().toString());
                // Limits delivery to receivers in this app's own package.
                intent.setPackage(useContext.getPackageName());
                Log.d(TAG, "onClick:send ICC_INPUT_PASSWORD");
                useContext.sendBroadcast(intent);

                // Submitted only once; the next show inflates a fresh button.
                v.setClickable(false);

                closeIme(useContext, v);

            }
        });

        final EditText keyBoard = (EditText) icc_password.findViewById(R.id.text_icc_password);
        keyBoard.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                switch (motionevent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    SoundGenerator.soundInput();
                    // Every touch-down clears the field, so touching it again after typing throws
                    // away the password typed so far.
                    keyBoard.setText("");

                    break;
                }

                // Returning false leaves the event to the EditText, so focus, cursor and keyboard
                // still work.
                return false;
            }

        });

    }

    private void initEditBox() {
        EditText keyBoard = (EditText) icc_password.findViewById(R.id.text_icc_password);
        // Skipped when the layout has no such field.
        if (null != keyBoard) {
            keyBoard.setText("");
            keyBoard.setFocusable(true);
            keyBoard.setFocusableInTouchMode(true);
            keyBoard.requestFocus();
        }
    }

    /**
     * Protected so that a subclass can use other actions for the two broadcasts.
     */
    protected String getIccPinPassBackIntentAction() {
        return "jp.co.velralio.advop.auth.ICC_PIN_PASS_BACK";
    }

    protected String getIccInputPasswordIntentAction() {
        return "jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD";
    }

    void closeIme(Context c, View v) {
        InputMethodManager im = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard that was opened with SHOW_FORCED stays up.
        im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
