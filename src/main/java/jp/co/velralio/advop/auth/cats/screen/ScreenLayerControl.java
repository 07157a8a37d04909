package jp.co.velralio.advop.auth.cats.screen;

import android.util.Log;

/**
 * This class is controller for display screen. Each layer holds at most one
 * screen, and the screen of the layer with the highest priority is displayed.
 * If no layer holds a screen, the base window is deleted.
 */
public class ScreenLayerControl {

    /** BaseWindow class has main view in this application */
    private BaseWindow mBaseWindow = null;

    /**
     * ScreenLayer identifier.
     * <p/>
     * When Screen is released, need to use ScreenLayer identifier to indicate
     * delete Screen.
     */
    public static enum ScreenLayer {

        /** ScrennLayer identifier for displaying high priority screen */
        HIGH_PRIORITY_LAYER,

        /** ScrennLayer identifier for displaying login screen */
        LOGIN_SCREEN_LAYER,

        /** ScrennLayer identifier for displaying oneshot login screen */
        ONESHOT_LOGIN_SCREEN_LAYER,

        /** Screen identifier for displaying auth screen over LUI screen */
        AUTH_SCREEN_OVER_LUI_LAYER
    }

    /** string for debug message */
    private final static String TAG = "Auth:ScrLyCn";

    /**
     * screen of the high priority layer.(ex. login failure screen).
     */
    private Screen mHighPriorityScreen = null;

    /** screen of the login layer. */
    private Screen mLoginScreen = null;

    /** screen of the oneshot login layer. */
    private Screen mOneshotLoginScreen = null;

    /** screen of the auth over LUI layer. */
    private Screen mAuthOverLuiScreen = null;

    /**
     * Constructor
     * 
     * @param window
     *            BaseWindow class
     */
    public ScreenLayerControl(BaseWindow window) {
        // The window must be non-null, because every method here forwards to it.
        mBaseWindow = window;
    }

    /**
     * This method displays a screen.
     * 
     * @param screen
     *            The instance of controlling the screen
     * @param screenLayer
     *            ScreenLayer identifier
     */
    public void show(Screen screen, ScreenLayer screenLayer) {
        Log.d(TAG, "show" + " screen[" + screen + "]" + " screenLayer[" + screenLayer + "]");
        // A screen shown on the high priority layer first calls mBaseWindow.delete(), and
        // setScreen below then shows it.
        if (ScreenLayer.HIGH_PRIORITY_LAYER.equals(screenLayer)) {
            mHighPriorityScreen = screen;
            mBaseWindow.delete();
        } else if (ScreenLayer.LOGIN_SCREEN_LAYER.equals(screenLayer)) {
            // The other layers only replace the screen they hold. A layer keeps at most one
            // screen, so showing a second one drops the first.
            mLoginScreen = screen;
        } else if (ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER.equals(screenLayer)) {
            mOneshotLoginScreen = screen;
        } else if (ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER.equals(screenLayer)) {
            mAuthOverLuiScreen = screen;
        }

        // What is displayed depends on layer priority, not on call order. If a higher layer
        // already holds a screen, showing on a lower layer leaves the higher screen displayed.
        setScreen();
    }

    /**
     * This method deletes the screen of the specified layer. The screen of the
     * highest priority layer still holding a screen becomes the display
     * target.
     * 
     * @param screenLayer
     *            ScreenLayer identifier
     */
    public void delete(ScreenLayer screenLayer) {
        Log.d(TAG, "delete" + " screenLayer[" + screenLayer + "]");

        // Deleting a layer that is already empty, or passing null, changes nothing and only
        // re-runs setScreen.
        if (ScreenLayer.HIGH_PRIORITY_LAYER.equals(screenLayer)) {
            mHighPriorityScreen = null;
        } else if (ScreenLayer.LOGIN_SCREEN_LAYER.equals(screenLayer)) {
            mLoginScreen = null;
        } else if (ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER.equals(screenLayer)) {
            mOneshotLoginScreen = null;
        } else if (ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER.equals(screenLayer)) {
            mAuthOverLuiScreen = null;
        }

        setScreen();
    }

    /**
     * This method decides which the screen to display.
     */
    private void setScreen() {
        Log.d(TAG, "setScreen" + " mHighPriorityScreen[" + mHighPriorityScreen + "]"
                + "mLoginScreen[" + mLoginScreen + "]" + "  mOneshotLoginScreen["
                + mOneshotLoginScreen + "]" + " mAuthOverLuiScreen[" + mAuthOverLuiScreen + "]");

        // The order of these checks is the priority: high priority, login, oneshot login, then
        // auth over LUI. The order the enum is declared in is not used.
        if (mHighPriorityScreen != null) {
            mBaseWindow.show(mHighPriorityScreen);
        } else if (mLoginScreen != null) {
            mBaseWindow.show(mLoginScreen);
        } else if (mOneshotLoginScreen != null) {
            mBaseWindow.show(mOneshotLoginScreen);
        } else if (mAuthOverLuiScreen != null) {
            mBaseWindow.show(mAuthOverLuiScreen);
        } else {
            // When all layers are empty, the base window is deleted.
            mBaseWindow.delete();
        }
    }

    /**
     * This method is for notifying BaseWindow(redraw).
     */
    public void redraw() {
        mBaseWindow.redraw();
    }

    /**
     * This method is for notifying BaseWindow(screenredraw).
     */
    public void screenRedraw() {
        mBaseWindow.screenRedraw();
    }

    /**
     * This method is for notifying BaseWindow(setVisible).
     * 
     * @param visible
     *            visibility passed to BaseWindow.
     */
    public void setVisible(boolean visible) {
        mBaseWindow.setVisible(visible);
    }

}
