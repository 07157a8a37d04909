/*
 * Drives the normal authentication screens through a single integer screen state covering login,
 * IC card, PIN, password, waiting, failure and logout screens, showing each one on the login layer
 * of a ScreenLayerControl. Each public display method accepts the request only from a fixed set of
 * previous states; otherwise it logs the call and leaves the screen as it was. Every state change
 * goes through setScreenState, which notifies display listeners, the SingleCatsClient and the IC
 * card status manager when the screen appears, disappears or crosses the IC-card-acceptable
 * boundary. setInitialize must succeed before any display, hide or redraw call, because it creates
 * the window, the layer control and every screen object. Oneshot-login calls are forwarded to a
 * separate controller, and the inner AuthScreenOverLuiControl shows input screens on their own
 * layer with their own state.
 */
package jp.co.velralio.advop.auth.cats;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.AuthenticationService;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.BaseWindow;
import jp.co.velralio.advop.auth.cats.screen.LoginFailScreen;
import jp.co.velralio.advop.auth.cats.screen.LoginIcCardHandScreen;
import jp.co.velralio.advop.auth.cats.screen.LoginIcCardPasswordScreen;
import jp.co.velralio.advop.auth.cats.screen.LoginIcCardPinScreen;
import jp.co.velralio.advop.auth.cats.screen.LoginIcCardScreen;
import jp.co.velralio.advop.auth.cats.screen.LoginScreen;
import jp.co.velralio.advop.auth.cats.screen.LoginWaitScreen;
import jp.co.velralio.advop.auth.cats.screen.LogoutConfirmScreen;
import jp.co.velralio.advop.auth.cats.screen.LogoutFailScreen;
import jp.co.velralio.advop.auth.cats.screen.LogoutWaitScreen;
import jp.co.velralio.advop.auth.cats.screen.ScreenLayerControl;
import jp.co.velralio.advop.auth.cats.screen.overlegacyui.InputExtInfoScreen;
import jp.co.velralio.advop.auth.cats.screen.overlegacyui.InputPasswordScreen;
import jp.co.velralio.advop.auth.cats.screen.overlegacyui.InputPinScreen;
import jp.co.velralio.advop.auth.cats.screen.overlegacyui.InputUserIdScreen;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.oneshot.OneshotLoginScreenControl;
import jp.co.velralio.advop.cats.resources.AuthInfo;

/**
 * Displays screen at the time of user authentication
 * For the screen which showed over customization UI, control of the display also became a main intermediary of this class.
 * Use AuthScreenOverLuiControl internal class for this purpose.
 */
public class LoginScreenControl {
    /**
     * Log tag used by the outer class for Log.d and DebugLogger output; the inner class builds its
     * own tag from its simple name.
     */
    private static final String TAG = "Auth:LSC";

    /**
     * Broadcast actions for screen creation. Of all the action strings here, this class itself
     * sends only FINISH_ICCARD_SCREEN, from choiceCloseDisplay; the rest are public for use
     * elsewhere.
     */
    public static final String CREATED_LOGIN_SCREEN = "jp.co.velralio.advop.auth.CREATED_LOGIN_SCREEN";
    public static final String CREATED_LOGIN_WAIT =
            "jp.co.velralio.advop.auth.CREATED_LOGIN_WAIT";
    public static final String CREATED_LOGIN_FAIL =
            "jp.co.velralio.advop.auth.CREATED_LOGIN_FAIL";
    public static final String CREATED_LOGOUT_COMFIRM =
            "jp.co.velralio.advop.auth.CREATED_LOGOUT_COMFIRM";
    public static final String CREATED_LOGOUT_WAIT =
            "jp.co.velralio.advop.auth.CREATED_LOGOUT_WAIT";
    public static final String CREATED_LOGOUT_FAIL =
            "jp.co.velralio.advop.auth.CREATED_LOGOUT_FAIL";
    public static final String CREATED_ICCARD_SCREEN =
            "jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN";
    public static final String CREATED_ICCARD_HAND =
            "jp.co.velralio.advop.auth.CREATED_ICCARD_HAND";
    public static final String CREATED_ICCARD_PASSWORD =
            "jp.co.velralio.advop.auth.CREATED_ICCARD_PASSWORD";
    public static final String CREATED_ICCARD_PINCODE =
            "jp.co.velralio.advop.auth.CREATED_ICCARD_PINCODE";

    /**
     * Broadcast actions for screen completion, paired with the CREATED_ actions above.
     */
    public static final String FINISH_LOGIN_SCREEN = "jp.co.velralio.advop.auth.FINISH_LOGIN_SCREEN";
    public static final String FINISH_LOGIN_WAIT = "jp.co.velralio.advop.auth.FINISH_LOGIN_WAIT";
    public static final String FINISH_LOGIN_FAIL = "jp.co.velralio.advop.auth.FINISH_LOGIN_FAIL";
    public static final String FINISH_LOGOUT_COMFIRM =
            "jp.co.velralio.advop.auth.FINISH_LOGOUT_COMFIRM";
    public static final String FINISH_LOGOUT_WAIT =
            "jp.co.velralio.advop.auth.FINISH_LOGOUT_WAIT";
    public static final String FINISH_LOGOUT_FAIL =
            "jp.co.velralio.advop.auth.FINISH_LOGOUT_FAIL";
    public static final String FINISH_ICCARD_SCREEN =
            "jp.co.velralio.advop.auth.FINISH_ICCARD_SCREEN";
    public static final String FINISH_ICCARD_HAND =
            "jp.co.velralio.advop.auth.FINISH_ICCARD_HAND";
    public static final String FINISH_ICCARD_PASSWORD =
            "jp.co.velralio.advop.auth.FINISH_ICCARD_PASSWORD";
    public static final String FINISH_ICCARD_PINCODE =
            "jp.co.velralio.advop.auth.FINISH_PINCODE";

    /**
     * Both stay null until setInitialize gets a non-null Context. Every show, delete, visibility
     * and redraw call goes through mScreenLayerControl, so calling those methods earlier throws
     * NullPointerException.
     */
    private BaseWindow baseWindow = null;
    private ScreenLayerControl mScreenLayerControl = null;

    /**
     * One instance per screen, all built once in initScreen and reused on every display instead of
     * being recreated. The four Input screens below are shown only by AuthScreenOverLuiControl.
     */
    private LoginScreen login_screen;
    private LoginWaitScreen login_wait_screen;
    private LoginFailScreen login_fail_screen;
    private LogoutConfirmScreen logout_confirm_screen;
    private LogoutWaitScreen logout_wait_screen;
    private LogoutFailScreen logout_fail_screen;
    private LoginIcCardScreen login_ic_card_screen;
    private LoginIcCardHandScreen login_ic_card_hand_screen;
    private LoginIcCardPasswordScreen login_ic_card_password_screen;
    private LoginIcCardPinScreen login_ic_card_pin_screen;
    private InputPasswordScreen inputPasswordScreen;
    private InputPinScreen inputPinScreen;
    private InputUserIdScreen inputUserIdScreen;
    private InputExtInfoScreen inputExtInfoScreen;
    /**
     * Created from useContext in initScreen and passed to every screen constructor and to the
     * oneshot controller.
     */
    private LayoutInflater layout_inflater;

    /**
     * Current normal-flow screen, holding one of the SCREEN_STATE_ values. Change it only through
     * setScreenState, so that listener, client and IC card manager notifications fire on each
     * transition.
     */
    int screenState;
    /**
     * SCREEN_STATE_NON means no normal-flow screen is shown; isAuthScreenDisplay and the
     * notification branches in setScreenState compare against it.
     */
    public static final int SCREEN_STATE_NON = 0;
    public static final int SCREEN_STATE_LOGIN = 1;
    public static final int SCREEN_STATE_LOGIN_WAITTING = 2;
    public static final int SCREEN_STATE_LOGIN_FAIL = 3;
    public static final int SCREEN_STATE_LOGOUT_WAITTING = 4;
    public static final int SCREEN_STATE_LOGOUT_FAIL = 5;
    public static final int SCREEN_STATE_LOGIN_ICCARD = 6;
    public static final int SCREEN_STATE_LOGIN_ICCARD_HAND = 7;
    public static final int SCREEN_STATE_LOGIN_ICCARD_PIN = 8;
    public static final int SCREEN_STATE_LOGIN_ICCARD_PASSWORD = 9;
    public static final int SCREEN_STATE_LOGOUT_COMFIRM = 10;

    /**
     * The oneshot flow keeps its own state and screens. The setters in this class forward their
     * values to it, so both flows work from the same settings.
     */
    private OneshotLoginScreenControl oneshotLoginScreenControl = null;

    /**
     * In displayLoginScreen, 0 selects the keyboard login screen and 1 the IC card screen. Any
     * other value passes the state check but changes nothing and shows nothing.
     */
    int authDevice;
    /**
     * Copies kept by the setters below, which also forward them to the oneshot controller.
     * authInfo is read by AuthScreenOverLuiControl.displayInputPinScreen.
     */
    private String skbTitle = "";
    private String skbGuide = "";
    private AuthInfo authInfo = null;
    private AuthService.IccState iccStatus = null;
    private boolean authDeviceStatus = false;
    /**
     * setScreenState notifies these in order. The ArrayList accepts duplicates, so a listener
     * added twice is notified twice, and remove drops only one occurrence. A listener must not add
     * or remove listeners from inside notifyDisplayStatus, or the for-each loop throws
     * ConcurrentModificationException.
     */
    private List<LoginScreenDisplayStatusListener> listeners = new ArrayList<LoginScreenDisplayStatusListener>();

    /**
     * Static, so getSingleCatsClient can return it without an instance. The last successful
     * setInitialize on any instance sets it for all of them.
     */
    private static SingleCatsClient mSingleCatsClient = null;
    /**
     * Arguments passed to SingleCatsClient.normalAuthDisplay when the normal screen is hidden (0)
     * or shown (1).
     */
    public static final int NORMAL_AUTH_DISPLAY_HIDE = 0;
    public static final int NORMAL_AUTH_DISPLAY_DISPLAY = 1;

    /**
     * Optional. While it is null, setScreenState skips the IC card display notifications.
     */
    private ControllerIcCardStatusManager mControllerIcCardStateManager = null;
    private AuthScreenOverLuiControl mAuthScreenOverLuiControl = null;

    /**
     * Used only by AuthScreenOverLuiControl, and only when UI customization is on.
     */
    private AuthenticationService.NormalAuthDisplaySender mNormalAuthDisplaySender = null;

    /**
     * screenState already defaults to 0, so setScreenState(SCREEN_STATE_NON) goes from 0 to 0.
     * Neither notification branch fires and neither IC check matches, which matters because
     * mSingleCatsClient is still null here.
     */
    public LoginScreenControl() {
        setScreenState(SCREEN_STATE_NON);
        authDevice = 0;
        oneshotLoginScreenControl = new OneshotLoginScreenControl();
        mAuthScreenOverLuiControl = new AuthScreenOverLuiControl();
    }

    /**
     * Only toggles layer visibility; screenState is unchanged, so isAuthScreenDisplay still
     * returns true while the screen is hidden.
     */
    public void hideScreen() {
        mScreenLayerControl.setVisible(false);
    }

    public void showScreen() {
        mScreenLayerControl.setVisible(true);
    }

    private Context useContext = null;

    /**
     * With a null Context the call only logs, leaving the window, layer control, client and
     * screens unset. The client is stored before initScreen because the oneshot controller
     * receives it there.
     */
    public void setInitialize(Context cont,SingleCatsClient SingleCatsClient){
        if (cont == null){
            Log.d(TAG,"setInitializeexception!! wm or li is null");
        }else{
            useContext = cont;
            baseWindow = new BaseWindow(cont);
            mScreenLayerControl = new ScreenLayerControl(baseWindow);
            mSingleCatsClient = SingleCatsClient;
            initScreen();
        }
    }

    /**
     * The inflater must exist before any screen is constructed. The oneshot controller gets the
     * same baseWindow, client and mScreenLayerControl instances as this class.
     */
    private void initScreen(){
        layout_inflater = LayoutInflater.from(useContext);

        login_screen = new LoginScreen(useContext,layout_inflater);
        login_wait_screen = new LoginWaitScreen(useContext,layout_inflater);
        login_fail_screen = new LoginFailScreen(useContext,layout_inflater);
        logout_confirm_screen = new LogoutConfirmScreen(useContext,layout_inflater);
        logout_wait_screen = new LogoutWaitScreen(useContext,layout_inflater);
        logout_fail_screen = new LogoutFailScreen(useContext,layout_inflater);
        login_ic_card_screen = new LoginIcCardScreen(useContext,layout_inflater);
        login_ic_card_hand_screen = new LoginIcCardHandScreen(useContext,layout_inflater);
        login_ic_card_password_screen = new LoginIcCardPasswordScreen(useContext,layout_inflater);
        login_ic_card_pin_screen = new LoginIcCardPinScreen(useContext,layout_inflater);
        inputPasswordScreen = new InputPasswordScreen(useContext,layout_inflater);
        inputPinScreen = new InputPinScreen(useContext,layout_inflater);
        inputUserIdScreen = new InputUserIdScreen(useContext, layout_inflater);
        inputExtInfoScreen = new InputExtInfoScreen(useContext, layout_inflater);
        oneshotLoginScreenControl.initScreen(useContext,
                                             layout_inflater,
                                             baseWindow,
                                             mSingleCatsClient,
                                             mScreenLayerControl);
    }

    /**
     * Unlike the other display methods, this one has no predecessor check and always goes to
     * ICCARD_HAND. State 7 is not IC-card-acceptable, so arriving from LOGIN_ICCARD (6) sets the
     * manager's display state to false.
     */
    public void displayLoginScreenIc(){
        setScreenState(SCREEN_STATE_LOGIN_ICCARD_HAND);
        mScreenLayerControl.show(login_ic_card_hand_screen,
                                ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
    }

    /**
     * Allowed from NON, LOGIN_FAIL, LOGOUT_WAITTING, ICCARD_PASSWORD, ICCARD_PIN, LOGIN_WAITTING,
     * LOGOUT_COMFIRM and LOGOUT_FAIL. A repeat call while LOGIN, LOGIN_ICCARD or ICCARD_HAND is
     * showing is only logged. authinfo is dereferenced when authDevice is 0 or 1, so it must not
     * be null then.
     */
    public void displayLoginScreen(AuthInfo authinfo, boolean isAuthDeviceStatus, AuthService.IccState iccState, String skbTitle, String skbGuide){
        Log.d(TAG, "display login screen screenState[" + screenState + "]");
        if (screenState == SCREEN_STATE_NON || screenState == SCREEN_STATE_LOGIN_FAIL
                || screenState == SCREEN_STATE_LOGOUT_WAITTING
                || screenState == SCREEN_STATE_LOGIN_ICCARD_PASSWORD
                || screenState == SCREEN_STATE_LOGIN_ICCARD_PIN
                || screenState == SCREEN_STATE_LOGIN_WAITTING
                || screenState == SCREEN_STATE_LOGOUT_COMFIRM
                || screenState == SCREEN_STATE_LOGOUT_FAIL){
            if (authDevice == 0) {
                setScreenState(SCREEN_STATE_LOGIN);
                boolean value = false;

                // Any nonzero password_skip value becomes true; for example, 0 gives false and 2
                // gives true. The value goes into the ScreenInfo singleton before the screen is
                // shown.
                if (authinfo.getPassword_skip() == 0){
                    value = false;
                } else {
                    value = true;
                }
                ScreenInfo.getInstance().setPassSkip(value);

                // When option_input_skb is 0, the title and guide are reset to empty strings so
                // values from an earlier display do not carry over. Otherwise the skbTitle and
                // skbGuide parameters are stored, and these parameters shadow the fields of the
                // same names.
                if (authinfo.getOption_input_skb() == 0){
                    ScreenInfo.getInstance().setOptionSkb(false);
                    ScreenInfo.getInstance().setOptionSkbTitle("");
                    ScreenInfo.getInstance().setOptionSkbGuide("");
                } else {
                    ScreenInfo.getInstance().setOptionSkb(true);
                    ScreenInfo.getInstance().setOptionSkbTitle(skbTitle);
                    ScreenInfo.getInstance().setOptionSkbGuide(skbGuide);
                }

                ScreenInfo.getInstance().setAuthDeviceStatus(isAuthDeviceStatus);
                mScreenLayerControl.show(login_screen,
                                        ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);

            }else if (authDevice == 1){
                setScreenState(SCREEN_STATE_LOGIN_ICCARD);
                // auth_ic_combination 0 enables hand login; any other value, for example 1,
                // disables it.
                if (authinfo.getAuth_ic_combination() == 0){
                    ScreenInfo.getInstance().setHandLogin(true);
                } else {
                    ScreenInfo.getInstance().setHandLogin(false);
                }

                ScreenInfo.getInstance().setAuthDeviceStatus(isAuthDeviceStatus);
                ScreenInfo.getInstance().setIccState(iccState);
                mScreenLayerControl.show(login_ic_card_screen,
                                        ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
            }
        } else {
            Log.d(TAG,"displayScreen state error :"+screenState);
        }
    }

    /**
     * Returns true only when the change to LOGIN_WAITTING is made; from LOGIN_FAIL, for example,
     * it returns false and the screen stays. Going from LOGIN_ICCARD (6) to WAITTING (2) keeps the
     * IC card manager's display state, because both states are IC-card-acceptable.
     */
    public boolean displayLoginWaiting(){
        Log.d(TAG, "display login waiting screenState[" + screenState + "]");
        boolean state = true;
        if( screenState == SCREEN_STATE_NON || screenState == SCREEN_STATE_LOGIN || screenState == SCREEN_STATE_LOGIN_ICCARD_HAND
        || screenState == SCREEN_STATE_LOGIN_ICCARD_PIN || screenState == SCREEN_STATE_LOGIN_ICCARD_PASSWORD
        || screenState == SCREEN_STATE_LOGIN_ICCARD){

            setScreenState(SCREEN_STATE_LOGIN_WAITTING);

            mScreenLayerControl.show(login_wait_screen,
                                    ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);

        } else {
            Log.d(TAG,"displayLoginWaitingstate error :"+screenState);
            state = false;
        }
        return state;
    }

    /**
     * Accepted only while the logout waiting screen is up. The reason is stored in ScreenInfo
     * before the fail screen is shown.
     */
    public void displayLogoutFail(String failReason){
        Log.d(TAG, "display logout fail screenState[" + screenState + "]");
        if( screenState == SCREEN_STATE_LOGOUT_WAITTING){
            setScreenState(SCREEN_STATE_LOGOUT_FAIL);

            ScreenInfo.getInstance().setLogoutFailReason(failReason);
            mScreenLayerControl.show(logout_fail_screen,
                                     ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
        } else {
            Log.d(TAG,"displayLogoutFailstate error :"+screenState);
        }
    }

    /**
     * Accepted from NON, LOGOUT_COMFIRM or LOGIN_WAITTING. It marks logout as cancelable, while
     * the high-priority variant below marks it as not cancelable.
     */
    public void displayLogoutWaiting(){
        Log.d(TAG, "display logout waiting screenState[" + screenState + "]");
        if( screenState == SCREEN_STATE_NON || screenState == SCREEN_STATE_LOGOUT_COMFIRM
        || screenState == SCREEN_STATE_LOGIN_WAITTING){

            setScreenState(SCREEN_STATE_LOGOUT_WAITTING);
            ScreenInfo.getInstance().setAvailableOfLogoutCancel(true);
            mScreenLayerControl.show(logout_wait_screen,
                    ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
        } else {
            Log.d(TAG,"displayLogoutWaitingstate error :"+screenState);
        }
    }

    /**
     * Bypasses screenState entirely, so no listener, client or IC manager call is made. It shows
     * the same logout_wait_screen object on HIGH_PRIORITY_LAYER. The cancel flag is shared with
     * displayLogoutWaiting in ScreenInfo, so whichever of the two ran last decides it.
     */
    public void displayHighPriorityLogoutWaitingScreen() {
        Log.d(TAG, "displayHighPriorityLogoutWaitingScreen");
        ScreenInfo.getInstance().setAvailableOfLogoutCancel(false);
        mScreenLayerControl.show(logout_wait_screen,
                ScreenLayerControl.ScreenLayer.HIGH_PRIORITY_LAYER);
    }

    /**
     * Removes only the high-priority layer; the login layer and screenState stay as they were.
     */
    public void hideHighPriorityLogoutWaitingScreen() {
        Log.d(TAG, "hideDisplayLogoutWaiting");
        mScreenLayerControl.delete(ScreenLayerControl.ScreenLayer.HIGH_PRIORITY_LAYER);
    }

    /**
     * Accepted only from LOGIN_WAITTING. Going from 2 to 3 leaves the IC-card-acceptable set, so
     * the manager's display state is set to false.
     */
    public void displayLoginFail(String failCode, int ngReason, int apliAuth){
        Log.d(TAG, "display login fail screenState[" + screenState + "]");
        if (screenState == SCREEN_STATE_LOGIN_WAITTING){
            setScreenState(SCREEN_STATE_LOGIN_FAIL);

            ScreenInfo.getInstance().setLoginFailCode(failCode);
            ScreenInfo.getInstance().setLoginNgReason(ngReason);
            ScreenInfo.getInstance().setApliAuth(apliAuth);
            mScreenLayerControl.show(login_fail_screen,
                                     ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
        } else {
            Log.d(TAG,"displayLoginFail state error :"+screenState);
        }
    }

    /**
     * Accepted from LOGIN_ICCARD or LOGIN_WAITTING. All three states are IC-card-acceptable, so
     * the manager is not called.
     */
    public void displayInputPinScreen(boolean isPinAlph){
        Log.d(TAG,"displayInputPinScreen state:"+screenState);
        if (screenState == SCREEN_STATE_LOGIN_ICCARD || screenState == SCREEN_STATE_LOGIN_WAITTING){
            setScreenState(SCREEN_STATE_LOGIN_ICCARD_PIN);

            ScreenInfo.getInstance().setPinAlph(isPinAlph);
            mScreenLayerControl.show(login_ic_card_pin_screen,
                                     ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
        } else{
            Log.d(TAG,"displayInputPinScreen state error :"+screenState);
        }
    }

    /**
     * Same predecessors and IC card behaviour as displayInputPinScreen; no extra ScreenInfo value
     * is set.
     */
    public void displayInputPassScreen() {
        Log.d(TAG,"displayInputPassScreen state:"+screenState);
        if (screenState == SCREEN_STATE_LOGIN_WAITTING || screenState == SCREEN_STATE_LOGIN_ICCARD){
            setScreenState(SCREEN_STATE_LOGIN_ICCARD_PASSWORD);

            mScreenLayerControl.show(login_ic_card_password_screen,
                                     ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
        } else {
            Log.d(TAG,"displayInputPassScreen state error :"+screenState);
        }
    }

    /**
     * Accepted from NON or LOGIN_WAITTING. Unlike the other display methods, any other state is
     * ignored without a log line.
     */
    public void displayLogoutComfirm(){
        Log.d(TAG,"displayLogoutComfirm state:"+screenState);
        if (screenState == SCREEN_STATE_NON || screenState == SCREEN_STATE_LOGIN_WAITTING){
            setScreenState(SCREEN_STATE_LOGOUT_COMFIRM);

            mScreenLayerControl.show(logout_confirm_screen,
                                     ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);
        }
    }

    /**
     * The state before the reset is passed on, because choiceCloseDisplay needs it to decide on
     * the broadcast. Resetting to NON from any other state then fires the hide notifications.
     */
    public void closeDisplay(){
        Log.d(TAG, "closeDisplay display close  state:"+screenState);
        choiceCloseDisplay(screenState);
        setScreenState(SCREEN_STATE_NON);
    }
    
    /**
     * Public, so it can be called with any previous state without changing screenState. It does
     * nothing if setInitialize never succeeded. The login layer is always deleted, but
     * FINISH_ICCARD_SCREEN is broadcast only for LOGIN_ICCARD; closing from ICCARD_PIN (8), for
     * example, sends nothing.
     */
    public void choiceCloseDisplay(int preScreenState){
        if( useContext != null){
            mScreenLayerControl.delete(ScreenLayerControl.ScreenLayer.LOGIN_SCREEN_LAYER);

            if (preScreenState == SCREEN_STATE_LOGIN_ICCARD){
                Intent intent_logout_wait = new Intent();
                intent_logout_wait.setAction(FINISH_ICCARD_SCREEN);
                useContext.sendBroadcast(intent_logout_wait);
            }
        }
    }

    /**
     * The oneshot methods forward to OneshotLoginScreenControl, return its results and leave this
     * class's screenState unchanged.
     */
    public boolean displayOneshotLoginScreen() {
        return oneshotLoginScreenControl.displayLoginScreen();
    }

    public boolean displayOneshotLoginWaiting() {
        return oneshotLoginScreenControl.displayLoginWaiting();
    }

    public boolean displayOneshotLoginFail(String failCode, int ngReason) {
        return oneshotLoginScreenControl.displayLoginFail(failCode, ngReason);
    }

    public void displayOneshotLoginScreenIc() {
        oneshotLoginScreenControl.displayLoginScreenIc();
    }

    public void displayOneshotInputPinScreen() {
        oneshotLoginScreenControl.displayInputPinScreen();
    }

    public void displayOneshotInputPassScreen() {
        oneshotLoginScreenControl.displayInputPassScreen();
    }

    public void closeOneshotDisplay() {
        oneshotLoginScreenControl.closeDisplay();
    }

    /**
     * Both the normal and the oneshot flows get the same device selector.
     */
    public void setAuthDevice(int device){
        authDevice = device;
        oneshotLoginScreenControl.setAuthDevice(device);
    }

    public int getScreenState(){
        return screenState;
    }

    public void dispCurrentScreen(){
    }

    /**
     * Forwarded to the login screen whatever the current state is.
     */
    public void changePasswordType() {
        login_screen.changePasswordType();
    }

    /**
     * Calls ScreenLayerControl.redraw; screenRedraw further down calls a different method,
     * screenRedraw.
     */
    public void screenRefresh(){
        mScreenLayerControl.redraw();
    }

    /**
     * Sole transition point; screenState is assigned last so that every check compares the old
     * state with the new one. NON to LOGIN: listeners get true, and without UI customization the
     * client gets DISPLAY; neither state is IC-card-acceptable, so the manager is not called. A
     * transition to the same state only reassigns it.
     */
    private void setScreenState(int nextState) {
        DebugLogger.outputDebugLog(TAG , "setScreenState current["+screenState+"] next["+nextState+"] isUiCustomize[" + AuthCustomInfo.getInstance().isUiCustomize() + "]");

        if (screenState == SCREEN_STATE_NON && nextState != SCREEN_STATE_NON) {
            for (LoginScreenDisplayStatusListener listener : listeners) {
                listener.notifyDisplayStatus(true);
            }

            if (!AuthCustomInfo.getInstance().isUiCustomize()) {
                mSingleCatsClient.normalAuthDisplay(NORMAL_AUTH_DISPLAY_DISPLAY);
            }
        } else if (screenState != SCREEN_STATE_NON && nextState == SCREEN_STATE_NON) {
            for (LoginScreenDisplayStatusListener listener : listeners) {
                listener.notifyDisplayStatus(false);
            }

            if (!AuthCustomInfo.getInstance().isUiCustomize()) {
                mSingleCatsClient.normalAuthDisplay(NORMAL_AUTH_DISPLAY_HIDE);
            }
        }

        // IC card notifications fire only when the boundary is crossed. For example, WAITTING (2)
        // to LOGIN_FAIL (3) sends false, ICCARD (6) to PIN (8) sends nothing.
        if (isIcCardLoginAcceptableScreen(screenState) && !isIcCardLoginAcceptableScreen(nextState)) {
            if(mControllerIcCardStateManager != null) {
                mControllerIcCardStateManager.setDisplayState(false);
            }
        } else if (!isIcCardLoginAcceptableScreen(screenState) && isIcCardLoginAcceptableScreen(nextState)) {
            if(mControllerIcCardStateManager != null) {
                mControllerIcCardStateManager.setDisplayState(true);
            }
        }

        screenState = nextState;
    }

    /**
     * States 2, 6, 8 and 9 accept an IC card login. ICCARD_HAND (7) and LOGIN (1) do not.
     */
    private boolean isIcCardLoginAcceptableScreen(int screenState) {
        switch (screenState) {
            case SCREEN_STATE_LOGIN_ICCARD_PIN :
            case SCREEN_STATE_LOGIN_ICCARD_PASSWORD :
            case SCREEN_STATE_LOGIN_ICCARD:
            case SCREEN_STATE_LOGIN_WAITTING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Covers only the normal flow; the oneshot and over-LUI screens have their own isDisplay
     * checks.
     */
    public boolean isAuthScreenDisplay() {
        return screenState != SCREEN_STATE_NON;
    }

    /**
     * True on the IC card screen, or on the login screen while no input is in progress. Every
     * other state returns false.
     */
    public boolean isInitialScreen () {
        boolean ret = false;
        if(screenState == SCREEN_STATE_LOGIN_ICCARD) {
            ret = true;
        } else if(screenState == SCREEN_STATE_LOGIN) {
            if(!login_screen.isInInput()) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Has an effect only in LOGIN, the only state in which login_screen is the shown screen.
     */
    public void closeIme() {
        if(screenState == SCREEN_STATE_LOGIN) {
            login_screen.closeIme();
        }
    }

    /**
     * Note that displayLoginScreen uses its own skbTitle and skbGuide arguments, not the values
     * set here.
     */
    public void setSkbTitle(String skbTitle) {
        this.skbTitle = skbTitle;
        oneshotLoginScreenControl.setSkbTitle(skbTitle);
    }

    public void setSkbGuide(String skbGuide) {
        this.skbGuide = skbGuide;
        oneshotLoginScreenControl.setSkbGuide(skbGuide);
    }

    /**
     * Must be set before AuthScreenOverLuiControl.displayInputPinScreen, which dereferences it.
     */
    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
        oneshotLoginScreenControl.setAuthInfo(authInfo);
    }

    public void setIccStatus(AuthService.IccState iccStatus) {
        this.iccStatus = iccStatus;
        oneshotLoginScreenControl.setIccStatus(iccStatus);
    }

    public void setAuthDeviceStatus(boolean authDeviceStatus) {
        this.authDeviceStatus = authDeviceStatus;
        oneshotLoginScreenControl.setAuthDeviceStatus(authDeviceStatus);
    }

    public OneshotLoginScreenControl.ScreenState getOnehsotScreenState() {
        return oneshotLoginScreenControl.getScreenState();
    }
    
    /**
     * See the listeners field for duplicate and removal rules.
     */
    public void addDisplayStatusListener(LoginScreenDisplayStatusListener displatStatusLisneter) {
        listeners.add(displatStatusLisneter);
    }

    public void removeDisplayStatusListener(LoginScreenDisplayStatusListener displatStatusLisneter) {
        listeners.remove(displatStatusLisneter);
    }

    public boolean isOneshotScreenDisplay() {
        return oneshotLoginScreenControl.isDisplay();
    }

    /**
     * The over-LUI methods forward to the inner controller and change its own state, not
     * screenState.
     */
    public void displayLoginWaitingScreenOverLui() {
        mAuthScreenOverLuiControl.displayLoginWaitingScreen();
    }

    public void displayInputPinScreenOverLui() {
        mAuthScreenOverLuiControl.displayInputPinScreen();
    }

    public void displayInputPasswordScreenOverLui() {
        mAuthScreenOverLuiControl.displayInputPasswordScreen();
    }

    public void displayInputUserIdScreenOverLui() {
        mAuthScreenOverLuiControl.displayInputUserIdScreen();
    }

    public void displayInputExtInfoScreenOverLui() {
        mAuthScreenOverLuiControl.displayInputExtInfoScreen();
    }

    public void closeScreenOverLui() {
        mAuthScreenOverLuiControl.closeScreen();
    }

    public void screenRedraw() {
        mScreenLayerControl.screenRedraw();
    }

    /**
     * Null until a setInitialize call with a non-null Context.
     */
    public static SingleCatsClient getSingleCatsClient(){
        return mSingleCatsClient;
    }

    public void setNormalAuthDisplaySender(AuthenticationService.NormalAuthDisplaySender normalAuthDisplaySender) {
        mNormalAuthDisplaySender = normalAuthDisplaySender;
    }

    /**
     * Also passed to the oneshot controller. It is not told the current display state when set; it
     * is notified only on the next boundary crossing in setScreenState.
     */
    public void setControllerIcCardStateManager(ControllerIcCardStatusManager manager) {
        mControllerIcCardStateManager = manager;
        oneshotLoginScreenControl.setControllerIcCardStateManager(manager);
    }

    /**
     * True for the three logout states (COMFIRM, FAIL, WAITTING); everything else, including NON,
     * is false.
     */
    public boolean isAuthScreenDisplayLogoutOperating() {
        switch (screenState) {
            case SCREEN_STATE_LOGOUT_COMFIRM:
            case SCREEN_STATE_LOGOUT_FAIL:
            case SCREEN_STATE_LOGOUT_WAITTING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Shares the screen objects, the layer control and the client with the outer class, but tracks
     * its own mScreenState and draws on AUTH_SCREEN_OVER_LUI_LAYER. Its methods perform no
     * predecessor checks. Unqualified setScreenState calls inside this class resolve to its own
     * private method, so they never change the outer screenState.
     */
    public class AuthScreenOverLuiControl {
        private final String TAG = AuthScreenOverLuiControl.class.getSimpleName();

        /**
         * Only the difference between NON and any other value affects notifications and isDisplay;
         * the particular non-NON value is just recorded.
         */
        private int mScreenState = SCREEN_STATE_NON;

        public void displayLoginWaitingScreen() {
            setScreenState(SCREEN_STATE_LOGIN_WAITTING);
            mScreenLayerControl.show(login_wait_screen,
                    ScreenLayerControl.ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
        }

        public void displayInputUserIdScreen() {
            setScreenState(SCREEN_STATE_LOGIN_WAITTING);
            mScreenLayerControl.show(inputUserIdScreen,
                    ScreenLayerControl.ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
        }

        /**
         * authInfo must already be set through setAuthInfo, or this throws NullPointerException.
         * Any nonzero pin_alph value means alphanumeric input; for example, 0 gives false and 1
         * gives true.
         */
        public void displayInputPinScreen() {
            setScreenState(SCREEN_STATE_LOGIN_ICCARD_PIN);
            boolean isAlpha = false;
            if (authInfo.getPin_alph() == 0) {
                isAlpha = false;
            } else {
                isAlpha = true;
            }
            ScreenInfo.getInstance().setPinAlph(isAlpha);
            mScreenLayerControl.show(inputPinScreen,
                    ScreenLayerControl.ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
        }

        public void displayInputPasswordScreen() {
            setScreenState(SCREEN_STATE_LOGIN_ICCARD_PASSWORD);
            mScreenLayerControl.show(inputPasswordScreen,
                    ScreenLayerControl.ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
        }

        public void displayInputExtInfoScreen() {
            setScreenState(SCREEN_STATE_LOGIN_WAITTING);
            mScreenLayerControl.show(inputExtInfoScreen,
                    ScreenLayerControl.ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
        }

        /**
         * If no over-LUI screen is open, the state is already NON and no hide notification is
         * sent.
         */
        public void closeScreen() {
            Log.d(TAG, "closeScreen isDisplay[" + isDisplay() + "]");
            mScreenLayerControl.delete(ScreenLayerControl.ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
            setScreenState(SCREEN_STATE_NON);
        }

        public boolean isDisplay() {
            return mScreenState != SCREEN_STATE_NON;
        }

        /**
         * Unlike the outer method, this one notifies no listeners and no IC card manager. With UI
         * customization on, it reports to mNormalAuthDisplaySender, skipping it if null; otherwise
         * it reports to the client. For example, going from PIN (8) to PASSWORD (9) sends nothing,
         * because neither side is NON.
         */
        private void setScreenState(int screenState) {
            DebugLogger.outputDebugLog(TAG , "AuthScreenOverLuiControl.setScreenState screenState[" + screenState + "] isUiCustomize[" + AuthCustomInfo.getInstance().isUiCustomize() + "]");

            if (mScreenState == SCREEN_STATE_NON && screenState != SCREEN_STATE_NON) {
                if (AuthCustomInfo.getInstance().isUiCustomize()) {
                    if(mNormalAuthDisplaySender != null) {
                        mNormalAuthDisplaySender.setInputScreenDispState(true);
                    }
                } else {
                    mSingleCatsClient.normalAuthDisplay(NORMAL_AUTH_DISPLAY_DISPLAY);
                }
            } else if (mScreenState != SCREEN_STATE_NON && screenState == SCREEN_STATE_NON) {
                if (AuthCustomInfo.getInstance().isUiCustomize()) {
                    if(mNormalAuthDisplaySender != null) {
                        mNormalAuthDisplaySender.setInputScreenDispState(false);
                    }
                } else {
                    mSingleCatsClient.normalAuthDisplay(NORMAL_AUTH_DISPLAY_HIDE);
                }
            }

            mScreenState = screenState;
        }
    }
}
