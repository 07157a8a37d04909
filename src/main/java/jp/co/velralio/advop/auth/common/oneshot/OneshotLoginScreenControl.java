/*
 * Drives the one-shot login screens as a small state machine. initScreen must run first to build
 * the screen objects and keep the layer control and client. The setters then supply auth info,
 * device type, IC card state and keyboard text before displayLoginScreen is called. Each display
 * method checks the current ScreenState, moves to its target state and shows the matching screen
 * on the one-shot login layer. setScreenState tells the client when screens become shown or
 * hidden, and tells the IC card status manager when the state enters or leaves the
 * IC-card-accepting set. closeDisplay deletes the layer and returns to NONE.
 */
package jp.co.velralio.advop.auth.common.oneshot;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.screen.BaseWindow;
import jp.co.velralio.advop.auth.cats.screen.ScreenLayerControl;
import jp.co.velralio.advop.auth.cats.screen.oneshot.OneshotIcCardLoginScreen;
import jp.co.velralio.advop.auth.cats.screen.oneshot.OneshotIcCardPasswordScreen;
import jp.co.velralio.advop.auth.cats.screen.oneshot.OneshotIcCardPinScreen;
import jp.co.velralio.advop.auth.cats.screen.oneshot.OneshotLoginFailScreen;
import jp.co.velralio.advop.auth.cats.screen.oneshot.OneshotLoginIcCardHandScreen;
import jp.co.velralio.advop.auth.cats.screen.oneshot.OneshotLoginScreen;
import jp.co.velralio.advop.auth.cats.screen.oneshot.OneshotLoginWaitScreen;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.cats.resources.AuthInfo;

public class OneshotLoginScreenControl {

    private static final String TAG = "Auth:OLSC";

    /**
     * Values passed to normalAuthDisplay by setScreenState when the state leaves NONE (1) or
     * returns to it (0).
     */
    private static final int NORMAL_AUTH_DISPLAY_HIDE = 0;      //ログイン画面非表示通知
    private static final int NORMAL_AUTH_DISPLAY_DISPLAY  = 1;      //ログイン画面表示通知

    private OneshotLoginWaitScreen oneshotLoginWaitScreen = null;
    private OneshotLoginFailScreen oneshotLoginFailScreen = null;
    private OneshotLoginScreen oneshotLoginScreen = null;
    private OneshotIcCardLoginScreen oneshotIcCardLoginScreen = null;
    private OneshotLoginIcCardHandScreen oneshotLoginIcCardHandScreen = null;
    private OneshotIcCardPasswordScreen oneshotIcCardPasswordScreen = null;
    private OneshotIcCardPinScreen oneshotIcCardPinScreen = null;

    private String skbTitle = "";
    private String skbGuide = "";
    private AuthInfo authInfo = null;
    private AuthService.IccState iccStatus = null;
    private boolean authDeviceStatus = false;
    private SingleCatsClient mSingleCatsClient;
    /**
     * Chooses the screen in displayLoginScreen: 0 shows OneshotLoginScreen and 1 shows
     * OneshotIcCardLoginScreen. Any other value shows nothing and changes no state, yet the method
     * still returns true.
     */
    private int authDevice;
    /**
     * Changed only through setScreenState, so the client and IC card notifications stay in step
     * with it.
     */
    private ScreenState screenState = ScreenState.NONE;
    private BaseWindow baseWindow = null;
    private ScreenLayerControl mScreenLayerControl = null;


    private ControllerIcCardStatusManager mControllerIcCardStateManager = null;


    private Context useContext = null;

    public OneshotLoginScreenControl()
    {
        // The state is already NONE here, so neither notification branch runs and the still-null
        // mSingleCatsClient is not touched.
        setScreenState(ScreenState.NONE);
        authDevice = 0;
    }

    /**
     * Must be called before any display or close method, since those use the layer control and the
     * client stored here. Calling it again replaces every screen object with a fresh one.
     */
    public void initScreen(Context context,
                           LayoutInflater layout_inflater,
                           BaseWindow baseWindow,
                           SingleCatsClient mSingleCatsClient,
                           ScreenLayerControl screenLayercontrol){
        useContext = context;
        this.baseWindow = baseWindow;
        mScreenLayerControl = screenLayercontrol;
        oneshotLoginScreen = new OneshotLoginScreen(context,layout_inflater);
        oneshotLoginWaitScreen = new OneshotLoginWaitScreen(context,layout_inflater);
        oneshotLoginFailScreen = new OneshotLoginFailScreen(context,layout_inflater);
        oneshotIcCardLoginScreen = new OneshotIcCardLoginScreen(context,layout_inflater);
        oneshotLoginIcCardHandScreen = new OneshotLoginIcCardHandScreen(context,layout_inflater);
        oneshotIcCardPinScreen = new OneshotIcCardPinScreen(context,layout_inflater);
        oneshotIcCardPasswordScreen =new OneshotIcCardPasswordScreen(context,layout_inflater);

        this.mSingleCatsClient = mSingleCatsClient;
    }

    public boolean displayLoginScreen(){

        Log.d(TAG,"displayLoginScreen");

        boolean ret = false;

        // Without auth info, nothing is shown and the state is left unchanged.
        if(authInfo==null){
            return ret;
        }

        // Accepted from NONE, LOGIN_FAILED, LOGIN_WAITING, LOGIN_ICCARD_PIN or
        // LOGIN_ICCARD_PASSWORD. From LOGIN, LOGIN_ICCARD or LOGIN_ICCARD_HAND, it only logs and
        // returns false.
        if((screenState == ScreenState.NONE) ||
                (screenState == ScreenState.LOGIN_FAILED) ||
                (screenState == ScreenState.LOGIN_WAITING ) ||
                (screenState == ScreenState.LOGIN_ICCARD_PIN ) ||
                (screenState == ScreenState.LOGIN_ICCARD_PASSWORD )  ){

            if(authDevice == 0){
                setScreenState(ScreenState.LOGIN);

                ScreenInfo.getInstance().setPassSkip(authInfo.getPassword_skip() != 0);
                // When option_input_skb is 0, the keyboard option is off and its title and guide
                // are cleared. Otherwise the values from setSkbTitle and setSkbGuide are used, and
                // both default to empty.
                if(authInfo.getOption_input_skb() == 0)
                {
                    ScreenInfo.getInstance().setOptionSkb(false);
                    ScreenInfo.getInstance().setOptionSkbTitle("");
                    ScreenInfo.getInstance().setOptionSkbGuide("");
                }
                else
                {
                    ScreenInfo.getInstance().setOptionSkb(true);
                    ScreenInfo.getInstance().setOptionSkbTitle(skbTitle);
                    ScreenInfo.getInstance().setOptionSkbGuide(skbGuide);
                }
                ScreenInfo.getInstance().setAuthDeviceStatus(authDeviceStatus);

                mScreenLayerControl.show(oneshotLoginScreen, ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
            }else if(authDevice == 1){
                setScreenState(ScreenState.LOGIN_ICCARD);

                // Hand login is enabled only when auth_ic_combination is 0.
                ScreenInfo.getInstance().setHandLogin(authInfo.getAuth_ic_combination()==0);

                ScreenInfo.getInstance().setAuthDeviceStatus(authDeviceStatus);
                ScreenInfo.getInstance().setIccState(iccStatus);

                mScreenLayerControl.show( oneshotIcCardLoginScreen, ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
            }
            ret = true;
        }else{
            Log.d(TAG,"displayScreen state error :" + screenState);
        }

        return ret;
    }

    public boolean displayLoginWaiting(){

        Log.d(TAG,"displayLoginWaiting");

        boolean ret = false;

        // The waiting screen can follow any input screen: LOGIN, LOGIN_ICCARD, LOGIN_ICCARD_HAND,
        // LOGIN_ICCARD_PIN or LOGIN_ICCARD_PASSWORD. From NONE, LOGIN_FAILED or LOGIN_WAITING it
        // returns false.
        if(    (screenState == ScreenState.LOGIN ) || (screenState == ScreenState.LOGIN_ICCARD_HAND)
                || (screenState == ScreenState.LOGIN_ICCARD_PIN ) || (screenState == ScreenState.LOGIN_ICCARD_PASSWORD ) ||
                (screenState == ScreenState.LOGIN_ICCARD)
                ){
            ret = true;
            setScreenState(ScreenState.LOGIN_WAITING);
            mScreenLayerControl.show(oneshotLoginWaitScreen, ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
        }else{
            Log.d(TAG, "displayLoginWaitingstate error :" + screenState);
        }

        return ret;
    }


    public boolean displayLoginFail(String loginFailCode,int loginNgReason){

        Log.d(TAG,"displayLoginFail");

        boolean ret = false;

        // Only reachable from LOGIN_WAITING. It stores the code and reason in ScreenInfo and sets
        // ApliAuth to 0 before showing the failure screen.
        if( screenState == ScreenState.LOGIN_WAITING ){
            ret = true;
            setScreenState(ScreenState.LOGIN_FAILED);

            ScreenInfo.getInstance().setLoginFailCode(loginFailCode);
            ScreenInfo.getInstance().setLoginNgReason(loginNgReason);
            ScreenInfo.getInstance().setApliAuth(0);
            mScreenLayerControl.show(oneshotLoginFailScreen, ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
        }else{
            Log.d(TAG,"displayLoginFail state error :" + screenState);
        }
        return ret;
    }


    /**
     * Has no state check, so it switches to LOGIN_ICCARD_HAND from any state. Leaving an
     * IC-card-accepting state this way clears the manager's display flag.
     */
    public void displayLoginScreenIc(){

        Log.d(TAG,"displayLoginScreenIc");

        setScreenState(ScreenState.LOGIN_ICCARD_HAND);
        mScreenLayerControl.show(oneshotLoginIcCardHandScreen,ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);

    }


    public void displayInputPinScreen(){

        Log.d(TAG,"displayInputPinScreen state:" + screenState );

        // Allowed only from LOGIN_ICCARD or LOGIN_WAITING. authInfo is dereferenced, so
        // setAuthInfo must already have been called. PinAlph becomes true when pin_alph is
        // nonzero, and a rejection is only logged.
        if((screenState == ScreenState.LOGIN_ICCARD) || (screenState == ScreenState.LOGIN_WAITING) ){
            setScreenState(ScreenState.LOGIN_ICCARD_PIN);

            ScreenInfo.getInstance().setPinAlph(authInfo.getPin_alph() != 0);
            mScreenLayerControl.show(oneshotIcCardPinScreen,ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
        }else{
            Log.d(TAG,"displayInputPinScreen state error :" + screenState);
        }
    }

    public void displayInputPassScreen(){

        Log.d(TAG,"displayInputPassScreen state:" + screenState );
        // Accepts the same two source states as PIN entry.
        if(screenState == ScreenState.LOGIN_WAITING || (screenState == ScreenState.LOGIN_ICCARD) ){
            setScreenState(ScreenState.LOGIN_ICCARD_PASSWORD);
            mScreenLayerControl.show(oneshotIcCardPasswordScreen,ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
        }else{
            Log.d(TAG,"displayInputPassScreen state error :" + screenState);
        }

    }

    public void closeDisplay(){
        Log.d(TAG,"closeDisplay state:" + screenState );

        // The layer is deleted first; moving to NONE then sends the hide notification if a screen
        // was shown. When the state is already NONE, no notification is sent.
        choiceCloseDisplay(screenState);
        setScreenState(ScreenState.NONE);

    }


    private void choiceCloseDisplay(ScreenState preScreenState){

        // The layer is deleted only after initScreen has stored a context.
        if(useContext != null){
            mScreenLayerControl.delete(ScreenLayerControl.ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
        }
    }


    public enum ScreenState{
        NONE,
        LOGIN,
        LOGIN_WAITING,
        LOGIN_FAILED,
        LOGIN_ICCARD,
        LOGIN_ICCARD_HAND,
        LOGIN_ICCARD_PIN,
        LOGIN_ICCARD_PASSWORD,
    }


    /**
     * Notifies only on transitions. Leaving NONE sends DISPLAY and returning to NONE sends HIDE;
     * for example, LOGIN to LOGIN_WAITING sends nothing to the client. That same move enters the
     * IC-card-accepting set, so the manager receives true, and LOGIN_WAITING to LOGIN_FAILED later
     * sends false.
     */
    private void setScreenState(ScreenState nextStatescreenState){


        if(screenState == ScreenState.NONE && nextStatescreenState != ScreenState.NONE)
        {
            mSingleCatsClient.normalAuthDisplay(NORMAL_AUTH_DISPLAY_DISPLAY);
        }
        else if(screenState != ScreenState.NONE && nextStatescreenState == ScreenState.NONE)
        {
            mSingleCatsClient.normalAuthDisplay(NORMAL_AUTH_DISPLAY_HIDE);
        }

        if(isIcCardLoginAcceptableScreen(screenState) && !isIcCardLoginAcceptableScreen(nextStatescreenState))
        {
            if (mControllerIcCardStateManager != null) {
                mControllerIcCardStateManager.setOneshotDisplayState(false);
            }
        }
        else if(!isIcCardLoginAcceptableScreen(screenState) && isIcCardLoginAcceptableScreen(nextStatescreenState))
        {
            if (mControllerIcCardStateManager != null) {
                mControllerIcCardStateManager.setOneshotDisplayState(true);
            }
        }
        screenState = nextStatescreenState;
    }

    /**
     * The states counted as IC card accepting for the manager flag; NONE, LOGIN, LOGIN_FAILED and
     * LOGIN_ICCARD_HAND are outside the set.
     */
    private boolean isIcCardLoginAcceptableScreen(ScreenState screenState)
    {
        return (screenState == ScreenState.LOGIN_ICCARD ) ||
                (screenState == ScreenState.LOGIN_ICCARD_PIN ) ||
                (screenState == ScreenState.LOGIN_ICCARD_PASSWORD ) ||
                (screenState == ScreenState.LOGIN_WAITING);
    }

    public ScreenState getScreenState(){
        return screenState;
    }

    public void setAuthDevice(int device){
        this.authDevice = device;
    }

    public void setSkbTitle(String skb_title){
        this.skbTitle = skb_title;
    }

    public void setSkbGuide(String skb_guide){
        this.skbGuide = skb_guide;
    }

    public void setAuthInfo(AuthInfo authInfo){
        this.authInfo = authInfo;
    }

    public void setIccStatus(AuthService.IccState status)
    {
        this.iccStatus = status;
    }

    public void setAuthDeviceStatus(boolean status){
        this.authDeviceStatus = status;
    }

    public boolean isDisplay(){
        // True whenever any one-shot screen state is active.
        return (screenState != ScreenState.NONE);
    }

    /**
     * Optional: while it is null, setScreenState skips the IC card display updates. A manager set
     * while the state is already inside the accepting set is not told until the next transition
     * across it.
     */
    public void setControllerIcCardStateManager(ControllerIcCardStatusManager usbManager)
    {
        mControllerIcCardStateManager = usbManager;
    }
}
