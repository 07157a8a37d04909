/*
 * Shows the manual-entry login form for one-shot login. show() inflates the layout and sets the
 * password field's input type from ScreenInfo's ASCII-only mode. It then clears both fields, makes
 * them non-focusable and wires listeners before calling the onScreenCreate hook. A field becomes
 * focusable when touched and non-focusable again after an editor action; touching the password
 * field also empties it. OK broadcasts a package-limited intent with user_id and password extras,
 * disables itself and hides the soft keyboard. Cancel clears the fields and broadcasts the close
 * action.
 */
package jp.co.velralio.advop.auth.cats.screen.oneshot;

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
import jp.co.velralio.advop.auth.cats.screen.Screen;
import jp.co.velralio.advop.auth.cats.screen.common.PasswordFilter;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

/**
 * Oneshotの手入力ログイン画面を表示するクラス
 */
public class OneshotLoginIcCardHandScreen extends Screen {

    private static final String TAG = "Auth:OIcHScr";

    /**
     * Replaced on every displayMainScreen. The OK listener and the edit-box helpers look up their
     * children under it.
     */
    private ViewGroup login_ic_card_hand;
    private LayoutInflater layout_inflater;

    /**
     * Assigned in setButtonListenerOfMainScreen. The OK listener reads it at click time to disable
     * its own button.
     */
    private View mainScreen;

    private Context useContext;

    public OneshotLoginIcCardHandScreen(Context context, LayoutInflater inflater) {
        useContext = context;
        layout_inflater = inflater;
    }

    @Override
    public void show(ViewGroup baseLayout) {
        displayMainScreen(baseLayout);
    }

    /**
     * Method:void<BR>
     * オーバーライド用stub
     *
     * @param screen
     */
    protected void onScreenCreate(ViewGroup screen) {
        // Do nothing.
    }

    /**
     * Intent: CLOSE_ONESHOT_LOGIN_SCREEN<BR>
     * キャンセルボタンが押下されたことを通知する。
     * @return INTENT_ACTION：CLOSE_ONESHOT_LOGIN_SCREENの文字列
     */
    protected String getCancelButtonPushIntentAction() {
        return "jp.co.velralio.advop.auth.CLOSE_ONESHOT_LOGIN_SCREEN";
    }

    /**
     * Intent: REQUEST_ONESHOT_LOGIN<BR>
     * OKボタンが押下されたことを通知する。
     * @return INTENT_ACTION：REQUEST_ONESHOT_LOGINの文字列
     */
    protected String getStartLoginIntentAction() {
        return "jp.co.velralio.advop.auth.REQUEST_ONESHOT_LOGIN";
    }

    @Override
    public void delete(ViewGroup baseLayout) {
        baseLayout.removeView(login_ic_card_hand);
    }

    /**
     * The view is not rebuilt, so typed text and a disabled OK button stay as they are across
     * redraws.
     */
    @Override
    public void redraw(ViewGroup baseLayout) {
        // Do nothing.
    }

    public void displayMainScreen(ViewGroup baseLayout) {
        login_ic_card_hand = (ViewGroup)layout_inflater.inflate(R.layout.oneshot_login_ic, null);
        baseLayout.addView(login_ic_card_hand, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        // パスワードの入力文字種、入力モードを設定
        decidePasswordType();
        // 入力ボックスの状態を初期化
        initEditBox();
        // ボタン登録
        setButtonListenerOfMainScreen();
        // オーバーライド用
        onScreenCreate(login_ic_card_hand);
    }

    /**
     * Method:setButtonListenerOfMainScreen，ICカードログイン画面に付随するボタンにリスナーを登録する。<BR>
     *
     * ＜呼び出し元＞<BR>
     * ・ICカードログイン画面の表示
     *
     * ＜機能概要＞<BR>
     * ICカードログイン画面に付随するボタンにリスナーを登録する。
     *
     * ＜引数＞ 無し
     */
    private void setButtonListenerOfMainScreen() {
        mainScreen = login_ic_card_hand
                .findViewById(R.id.oneshot_ic_main_screen);
        // キャンセルボタン
        ImageButton cancelButton = (ImageButton)mainScreen.findViewById(R.id.bt_cancel);
        // Only the fields are cleared here. The OK button's clickable state is left untouched.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundGenerator.soundInput();
                // 入力ボックスをクリアする
                initEditBox();
                final Intent intent = new Intent();
                intent.setAction(getCancelButtonPushIntentAction());
                Log.d(TAG, "onClick:send CANCEL_BUTTON_PUSH");
                useContext.sendBroadcast(intent);
            }
        });

        // ＯＫボタン
        ImageButton okButton = (ImageButton)mainScreen.findViewById(R.id.bt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick:display login screen");
                SoundGenerator.soundInput();

                // The field values are read when OK is pressed, not when the listener is built.
                EditText userID = (EditText) login_ic_card_hand
                        .findViewById(R.id.textArea_username);
                EditText password = (EditText) login_ic_card_hand
                        .findViewById(R.id.textArea_password);
                final Intent intent = new Intent();
                intent.setAction(getStartLoginIntentAction());
                // setPackage limits delivery of this intent, which carries the typed credentials,
                // to receivers in this app's own package.
                intent.setPackage(useContext.getPackageName());
                intent.putExtra("user_id", userID.getText().toString());
                intent.putExtra("password", password.getText().toString());
                Log.d(TAG, "onClick:send START_LOGIN");
                useContext.sendBroadcast(intent);
                ((ImageButton) mainScreen.findViewById(R.id.bt_ok)).setClickable(false);
                // ソフトキーボードを閉じる
                closeIme(useContext, v);
            }
        });

        EditText edit_usrname = (EditText) mainScreen.findViewById(R.id.textArea_username);
        edit_usrname.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionevent) {

            // Only ACTION_DOWN is acted on. Returning false lets the EditText's own touch
            // handling, such as cursor placement, still run.
            switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                SoundGenerator.soundInput();
                // The field becomes focusable here because initEditBox and the editor-action
                // listener leave it non-focusable.
                edit_usrname.setFocusable(true);
                edit_usrname.setFocusableInTouchMode(true);
                break;
            default:

            }
            return false;
            }
        });

        edit_usrname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                edit_usrname.setFocusable(false);
                edit_usrname.setFocusableInTouchMode(false);
                // Focusability is dropped on any editor action. True is returned only for an Enter
                // key event; IME actions arrive with a null event and return false, so default
                // handling continues.
                return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            }
        });

        EditText edit_passwd = (EditText) mainScreen.findViewById(R.id.textArea_password);
        edit_passwd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionevent) {

                switch (motionevent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    SoundGenerator.soundInput();
                    // Each touch down empties the password, so the user always types it in full.
                    edit_passwd.setText("");
                    edit_passwd.setFocusable(true);
                    edit_passwd.setFocusableInTouchMode(true);
                    break;
                default:

                }
                return false;
            }
        });

        edit_passwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                edit_passwd.setFocusable(false);
                edit_passwd.setFocusableInTouchMode(false);
                return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            }
        });
    }

    /**
     * Method:decidePasswordType，パスワードの入力文字種、入力モードを設定<BR>
     *
     * ＜呼び出し元＞<BR>
     * ・ログイン画面の表示<BR>
     *
     * ＜機能概要＞<BR>
     * ScreenInfoの設定に応じて、パスワードの入力文字種、入力モードを設定
     *
     * ＜引数＞ 無し
     */
    private void decidePasswordType() {
        EditText pass = (EditText)login_ic_card_hand.findViewById(R.id.textArea_password);

        // 半角英数モードの場合
        if (ScreenInfo.getInstance().isOnlyAsciiMode() == true) {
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
     * Method:initEditBox，入力編集欄を初期化する。<BR>
     *
     * ＜呼び出し元＞<BR>
     * ・ログイン画面の表示<BR>
     * ・キャンセルボタン押下時
     *
     * ＜機能概要＞<BR>
     * ログイン画面の入力編集欄を初期化する。<BR>
     * 入力ボックスを非アクティブにし、タッチされたときに入力を可能にする。
     *
     * ＜引数＞ 無し
     */
    private void initEditBox() {
        EditText userName = (EditText)login_ic_card_hand.findViewById(R.id.textArea_username);
        EditText password = (EditText)login_ic_card_hand.findViewById(R.id.textArea_password);

        // A null check guards each field before it is used.
        if (userName != null) {
            userName.getEditableText().clear();
            // 入力ボックスを非アクティブにする
            userName.setFocusable(false);
            userName.setFocusableInTouchMode(false);
            // ユーザ名にフォーカスをセットする
            userName.requestFocus();
        }
        if (password != null) {
            password.getEditableText().clear();
            // 入力ボックスを非アクティブにする
            password.setFocusable(false);
            password.setFocusableInTouchMode(false);
        }
    }

    /**
     * Method:void<BR>
     * ソフトキーボードを閉じる
     *
     * ＜呼び出し元＞<BR>
     * ・ログイン動作時<BR>
     *
     * ＜機能概要＞<BR>
     * ソフトキーボードを閉じる
     *
     * @param c Context
     * @param v ウィンドウトークンを取得するView
     */
    void closeIme(Context c, View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) c.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED. The window
        // token comes from the clicked button.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

    }
}
