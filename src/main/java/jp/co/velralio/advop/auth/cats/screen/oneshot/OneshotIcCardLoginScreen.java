/*
 * Shows the IC-card login prompt and reports the user's choice by broadcast. show() loads the
 * display strings and reads the manual-entry flag, device readiness and ICC state from the
 * ScreenInfo singleton. It builds the view through displayIcCardLogin and then broadcasts that the
 * screen was created. The view shows or hides the manual-entry button and picks its message from
 * the device state. The two buttons set alreadyUserOperated and broadcast a request for the
 * manual-entry screen or a close request. redraw rebuilds the view only while it exists and no
 * button has been pressed. Subclasses can replace the action strings and hook onScreenCreate.
 */
package jp.co.velralio.advop.auth.cats.screen.oneshot;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.screen.Screen;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;

public class OneshotIcCardLoginScreen extends Screen {
    private static final String TAG = "Auth:OIcScr";

    public static final String IS_HAND_LOGIN = "hand_login";

    public static final String IS_CONNECT = "is_connect";

    // 表示用文字列
    private static String DISP_NORMAL1 = "";
    /**
     * These are static, so every instance shares them. initStringDefine fills them from resources
     * on each show. Until then they hold "", so a redraw before any show would set blank text.
     */
    private static String DISP_NORMAL2 = "";
    private static String DISP_AUTH_DEVICE_STATUS_NOT_READY = "";
    private static String DISP_CONNECT_ERROR = "";

    /**
     * Holds the inflated root while the screen is shown; null means nothing is displayed. redraw
     * and setButtonListenerOfICCard check it before touching views.
     */
    private ViewGroup login_ic_card;
    private LayoutInflater layout_inflater;

    private View mainScreen;

    /**
     * Set to true by either button click. While true, redraw leaves the view alone, so a screen
     * the user already acted on is not rebuilt under them. It is cleared by delete and at the
     * start of each display.
     */
    private boolean alreadyUserOperated = false;

    private Context useContext;

    public OneshotIcCardLoginScreen(Context context, LayoutInflater inflater) {
        useContext = context;
        layout_inflater = inflater;
    }

    @Override
    public void show(ViewGroup baseLayout) {

        initStringDefine();

        // The state is read fresh on every show, so the view reflects ScreenInfo at the moment it
        // is built.
        boolean isHandlogin = ScreenInfo.getInstance().isHandLogin();
        boolean isAuthDeviceStatus = ScreenInfo.getInstance().isAuthDeviceStatus();
        AuthService.IccState connect = ScreenInfo.getInstance().getIccState();
        Log.d(TAG, "show" + " isHandLogin:" + isHandlogin + " isAuthDeviceStatus:"
                + isAuthDeviceStatus + " iccState:" + connect);

        // The created-screen broadcast is sent only after displayIcCardLogin has added the view to
        // baseLayout.
        displayIcCardLogin(isHandlogin, isAuthDeviceStatus, connect, baseLayout);

        final Intent intent = new Intent();
        // The action comes from an overridable getter, so a subclass can announce a different
        // action without changing show.
        intent.setAction(getCreatedIcCardScreen());
        useContext.sendBroadcast(intent);
    }

    /**
     * Intent: DISPLAY_ONESHOT_ICCARD_SCREEN<BR>
     * ICカードログイン画面が生成されたことを通知する。
     * @return INTENT_ACTION：DISPLAY_ONESHOT_ICCARD_SCREENの文字列
     */
    protected String getCreatedIcCardScreen() {
        return "jp.co.velralio.advop.auth.DISPLAY_ONESHOT_ICCARD_SCREEN";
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
     * Intent: REQUEST_DISPLAY_ICCARD_HAND_SCREEN<BR>
     * 手入力ログイン画面の表示を要求する。
     * @return INTENT_ACTION：REQUEST_DISPLAY_ICCARD_HAND_SCREENの文字列
     */
    protected String getDisplayLoginInsideIntentAction() {
        return "jp.co.velralio.advop.auth.REQUEST_DISPLAY_ICCARD_HAND_SCREEN";
    }

    @Override
    public void delete(ViewGroup baseLayout) {

        Log.d(TAG, "delete");

        alreadyUserOperated = false;

        // If removeView throws IllegalArgumentException, only the exception's class name is
        // logged. login_ic_card then stays non-null, so a later redraw still treats the view as
        // present.
        if (login_ic_card != null) {
            try {
                baseLayout.removeView(login_ic_card);
                login_ic_card = null;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "delete " + e.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void redraw(ViewGroup baseLayout) {
        // Rebuild the current screen unless the user has already operated it.
        Log.d(TAG, "redraw" + " alreadyUserOperated:" + alreadyUserOperated);
        // Both conditions must hold: a view is shown and neither button has been pressed.
        if (!alreadyUserOperated && login_ic_card != null) {
            boolean isHandlogin = ScreenInfo.getInstance().isHandLogin();
            boolean isAuthDeviceStatus = ScreenInfo.getInstance().isAuthDeviceStatus();
            AuthService.IccState connect = ScreenInfo.getInstance().getIccState();
            Log.d(TAG, "show" + " isHandLogin:" + isHandlogin + " isAuthDeviceStatus:"
                    + isAuthDeviceStatus + " iccState:" + connect);

            // The old view is removed before a new one is inflated, so baseLayout never holds two
            // copies of this screen.
            baseLayout.removeView(login_ic_card);
            displayIcCardLogin(isHandlogin, isAuthDeviceStatus, connect, baseLayout);
        }
    }

    /**
     * Method: initStringDefine<BR>
     *  リソースから取得した文字列をメンバ変数に設定するメソッド
     */
    private void initStringDefine() {

        DISP_NORMAL1 = useContext
                .getString(R.string.auth_text_oneshot_touch_iccard_reader_1);
        DISP_NORMAL2 = useContext
                .getString(R.string.auth_text_oneshot_touch_iccard_reader_2);
        DISP_CONNECT_ERROR = useContext
                .getString(R.string.auth_msg_loginfailed_reason1);
        DISP_AUTH_DEVICE_STATUS_NOT_READY = useContext
                .getString(R.string.auth_msg_prepare_auth_device);
    }

    /**
     * Method:displayIcCardLogin，カードログイン画面の表示を行う。<BR>
     * 
     * ＜機能概要＞<BR>
     * カードログイン画面の表示を行う。画面の表示は下記の要領で行う。<BR>
     *  1. 画面定義ＸＭＬのロード
     *  2. カードログイン用のボタン登録
     * 
     * @param isHandlogin : ログイン方法 true:手入力ログインを許可
     * @param isAuthDeviceStatus : 動作状態 true:動作状態
     * @param connect : 認証デバイスの状態
     * @param baseLayout : ViewGroupオブジェクト
     */
    public void displayIcCardLogin(boolean isHandlogin, boolean isAuthDeviceStatus,
            AuthService.IccState connect, ViewGroup baseLayout) {

        alreadyUserOperated = false;

        // The layout is inflated with a null parent, so its size comes from addView below, which
        // fills the base layout in both directions.
        login_ic_card = (ViewGroup)layout_inflater.inflate(R.layout.oneshot_login_ic_card, null);
        baseLayout.addView(login_ic_card, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        View mainScreen = login_ic_card
                .findViewById(R.id.oneshot_loginIcCard);
        ImageButton button = (ImageButton)mainScreen.findViewById(R.id.bt_loginIC);
        TextView text = (TextView)mainScreen.findViewById(R.id.text_login_keyboard);
        // 手入力ログインが可能な場合のみ表示
        if (isHandlogin) {
            button.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.INVISIBLE);
            text.setVisibility(View.INVISIBLE);
        }
        // 動作状態により文言切替
        TextView exp1 = (TextView)mainScreen.findViewById(R.id.text_exp1);
        TextView exp2 = (TextView)mainScreen.findViewById(R.id.text_exp2);
        ImageView iCImage = (ImageView)mainScreen.findViewById(R.id.ic_card_image);
        // The checks run in priority order. A device that is not ready, or a PREPARE state, wins
        // first; INCONNECT comes second and plays the error sound; anything else shows the normal
        // two-line prompt with the card image. For example, isAuthDeviceStatus false with connect
        // INCONNECT shows the not-ready text and plays no sound. Because equals is called on the
        // constant, a null connect falls through to the normal prompt.
        if (!isAuthDeviceStatus || AuthService.IccState.PREPARE.equals(connect)) {
            exp1.setText(DISP_AUTH_DEVICE_STATUS_NOT_READY);
            exp2.setText("");
            iCImage.setVisibility(View.INVISIBLE);
        } else if (AuthService.IccState.INCONNECT.equals(connect)) {
            exp1.setText(DISP_CONNECT_ERROR);
            exp2.setText("");
            iCImage.setVisibility(View.INVISIBLE);
            // The sound plays each time this branch runs, including rebuilds from redraw.
            SoundGenerator.soundInvalidity();
        } else {
            exp1.setText(DISP_NORMAL1);
            exp2.setText(DISP_NORMAL2);
            iCImage.setVisibility(View.VISIBLE);
        }

        // ボタン登録
        setButtonListenerOfICCard();

        // オーバーライド用
        onScreenCreate(login_ic_card);
    }

    /**
     * Method:setButtonListenerOfICCard，ICカードログイン画面に付随するボタンにリスナーを登録する。<BR>
     * 
     * ＜呼び出し元＞<BR>
     * ・ICカードログイン画面の表示
     * 
     * ＜機能概要＞<BR>
     * ICカードログイン画面に付随するボタンにリスナーを登録する。<BR>
     * 
     * ＜引数＞ 無し
     */
    private void setButtonListenerOfICCard() {

        if (login_ic_card != null) {
            mainScreen = login_ic_card
                    .findViewById(R.id.oneshot_loginIcCard);
            ImageButton loginButton = (ImageButton) mainScreen.findViewById(R.id.bt_loginIC);
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SoundGenerator.soundInput();
                    // The flag is set before the broadcast, so a redraw triggered by the resulting
                    // screen change does not rebuild this view.
                    alreadyUserOperated = true;
                    final Intent intent = new Intent();
                    intent.setAction(getDisplayLoginInsideIntentAction());
                    Log.d(TAG, "onClick:send DISPLAY_LOGIN");
                    useContext.sendBroadcast(intent);
                }
            });

            ImageButton closeButton = (ImageButton) mainScreen.findViewById(R.id.bt_close_ic);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundGenerator.soundInput();
                    alreadyUserOperated = true;
                    final Intent intent = new Intent();
                    intent.setAction(getCancelButtonPushIntentAction());
                    Log.d(TAG, "onClick:send CANCEL_BUTTON_PUSH");
                    useContext.sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Method:void<BR>
     * オーバーライド用stub
     * @param screen 
     */
    protected void onScreenCreate(ViewGroup screen) {
        // Do nothing.
    }
}
