/*
 * Shows the IC card PIN entry panel and reports the result through broadcasts. show reads from
 * ScreenInfo whether the PIN may contain letters and passes it to displayMainScreen, which
 * inflates the panel, picks the input type, focuses an empty field and wires the buttons. Done
 * sends the PIN under the extra key PIN in a package-limited ICC_INPUT_PIN broadcast and disables
 * itself; cancel sends ICC_PIN_BACK.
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
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

public class LoginIcCardPinScreen extends Screen {
    private static final String TAG = "Auth:IcPiScr";
    private ViewGroup icc_pin_code = null;
    private LayoutInflater layout_inflater = null;
    private Context useContext = null;
    /**
     * Extra key under which the entered PIN travels in the ICC_INPUT_PIN intent; public so
     * receivers can read it with the same constant.
     */
    public static final String PIN = "pin";

    public LoginIcCardPinScreen(Context useContext, LayoutInflater layout_inflater) {
        this.useContext = useContext;
        this.layout_inflater = layout_inflater;
    }

    @Override
    public void show(ViewGroup view) {
        displayMainScreen(ScreenInfo.getInstance().isPinAlph(), view);

    }

    @Override
    public void delete(ViewGroup view) {
        view.removeView(icc_pin_code);
    }

    @Override
    public void redraw(ViewGroup view) {

    }

    /**
     * Example: isUseChar true gives a text keyboard with the password variation; false gives a
     * numeric keyboard whose digits are masked by PasswordTransformationMethod in a monospace
     * typeface.
     */
    public void displayMainScreen(boolean isUseChar, ViewGroup view) {

        icc_pin_code = (ViewGroup) layout_inflater.inflate(R.layout.icc_pin, null);
        view.addView(icc_pin_code, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Plays the input sound as the panel appears, before any user action.
        SoundGenerator.soundInput();

        EditText keyBoard = (EditText) icc_pin_code.findViewById(R.id.text_icc_pin);
        if (isUseChar) {
            keyBoard.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            keyBoard.setInputType(InputType.TYPE_CLASS_NUMBER);
            keyBoard.setTransformationMethod(PasswordTransformationMethod.getInstance());
            keyBoard.setTypeface(Typeface.MONOSPACE);
        }

        // Unlike the manual login form, the PIN field is made focusable and given focus at once,
        // so typing can start without a tap.
        initEditBox();

        setButtonListenerOfMainScreen();

    }

    private void setButtonListenerOfMainScreen() {
        ImageButton button = ((ImageButton) icc_pin_code.findViewById(R.id.bt_icc_pin_cancel));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundGenerator.soundInput();
                Intent intent = new Intent();
                // Sent without extras and without setPackage; only the action tells receivers to
                // go back.
                intent.setAction(getIccPinBack());
                Log.d(TAG, "onClick:send ICC_PIN_BACK");
                useContext.sendBroadcast(intent);

            }
        });

        ImageButton button_ok = ((ImageButton) icc_pin_code.findViewById(R.id.bt_icc_pin_done));
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d(TAG, "onClick:display login screen");

                SoundGenerator.soundInput();

                EditText keyBoard = ((EditText) icc_pin_code.findViewById(R.id.text_icc_pin));

                Intent intent = new Intent();
                intent.setAction(getIccInputPin());
                intent.putExtra(PIN, keyBoard.getText().toString());
                // Limits delivery of the intent carrying the PIN to receivers in this app's
                // package.
                intent.setPackage(useContext.getPackageName());
                Log.d(TAG, "onClick:send ICC_INPUT_PIN");
                useContext.sendBroadcast(intent);

                ImageButton button_ok = (ImageButton) icc_pin_code.findViewById(R.id.bt_icc_pin_done);
                // Stays disabled until a new show inflates the panel again, so one press sends one
                // PIN.
                button_ok.setClickable(false);

                closeIme(useContext, v);

            }
        });

        final EditText keyBoard = (EditText) icc_pin_code.findViewById(R.id.text_icc_pin);
        keyBoard.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                switch (motionevent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    SoundGenerator.soundInput();
                    // Every tap clears the field, so a partly typed PIN is discarded and entered
                    // from the start; returning false below keeps the EditText's own touch
                    // handling.
                    keyBoard.setText("");

                    break;
                }

                return false;
            }

        });

    }

    private void initEditBox() {
        EditText keyBoard = (EditText) icc_pin_code.findViewById(R.id.text_icc_pin);
        if (null != keyBoard) {
            keyBoard.setText("");
            keyBoard.setFocusable(true);
            keyBoard.setFocusableInTouchMode(true);
            keyBoard.requestFocus();
        }
    }

    /**
     * Protected so a subclass can change the action names the listeners send.
     */
    protected String getIccPinBack() {
        return "jp.co.velralio.advop.auth.ICC_PIN_BACK";
    }

    protected String getIccInputPin() {
        return "jp.co.velralio.advop.auth.ICC_INPUT_PIN";
    }

    /**
     * Hides the soft keyboard for the tapped view's window unless the user opened it explicitly.
     */
    void closeIme(Context c, View v) {
        InputMethodManager im = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
