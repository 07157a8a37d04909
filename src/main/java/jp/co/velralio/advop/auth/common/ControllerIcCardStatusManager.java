/*
 * Works out, from the panel's power state and a set of screen-display flags, whether IC card login
 * should be accepted and whether the custom UI display is restricted, and pushes those two states
 * to the device through a Web API client and to a remote panel. Setters and panel-state
 * notifications update the flags and call onSettingChanged, which recomputes both states and sends
 * one only when its value changes. On entry to LCD_OFF or SLEEP the home, LUI and home-key-app
 * display flags are snapshotted and the off-state checks read those snapshots. On return from low
 * power a lock task holds back sends for up to ten seconds unless a recompute matches the values
 * held when the lock began. The inner sender runs API calls one at a time on a background thread,
 * handles results on the Handler's thread, and retries 503 failures once a second up to 60 times,
 * keeping at most one current task per kind.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExClient;

/**
 * Web APIを用いてIC Card Acception StateとCustom UI displayを本体へ送るクラス.
 * <p>User認証か管理者認証の場合のみ送信を行う.</p>
 */
public class ControllerIcCardStatusManager {
    /**
     * TAG
     */
    private static final String TAG = "Auth:CtICSMan";
    /**
     * Used as the IC card state on wake-up when the home screen appeared during LCD off and no
     * other value was set; resetIcCardAcceptionStateForWakeUp restores it.
     */
    private static final IcCardAcceptionState DEFAULT_ICCARD_ACCEPTION_STATE_FOR_WAKE_UP
                                                                = IcCardAcceptionState.ACCEPTABLE;

    /**
     * Used as the custom UI state in the same wake-up case; resetCustomUiDisplayStateForWakeup
     * restores it.
     */
    private static final CustomUiDisplayState DEFAULT_CUSTOM_UI_DISPLAY_STATE_FOR_WAKE_UP
                                                                = CustomUiDisplayState.NOT_RESTRICT;

    /**
     * Computed IC card state. UNKNOWN is only the start value: neither check method returns it,
     * and sendIcCardAcceptionState sends nothing for it.
     */
    protected enum IcCardAcceptionState {
        /** 不明. */
        UNKNOWN,
        /** 受け入れ可. */
        ACCEPTABLE,
        /** 受け入れ不可. */
        UNACCEPTABLE;
    }

    /** カスタムUI表示状態. */
    protected enum CustomUiDisplayState {
        /** 不明.（初期状態） */
        UNKNOWN,
        /** 制限.（問題が発生しているので、アプリの表示を制限中）. */
        RESTRICT,
        /** 非制限.（問題が無いので、アプリは制限無く表示する） */
        NOT_RESTRICT;
    }

    /**
     * Shared counter that gives each new SendStateTask a sequential id for logging; the
     * SendStateTask constructor reads and then increments it.
     */
    public int mTaskId = 0;
    // IC Card Acception state.
    private IcCardAcceptionState mIcCardAcceptionState = IcCardAcceptionState.UNKNOWN;
    /**
     * Last computed values of both states. Both start at UNKNOWN, so the first recompute always
     * differs and triggers a send attempt.
     */
    private CustomUiDisplayState mCustomUiDisplayState = CustomUiDisplayState.UNKNOWN;

    /**
     * Set by setRestrictionState, which also triggers a recompute; neither check method reads it
     * except for logging.
     */
    protected boolean mCustomUiRestrcitionState = false;
    protected boolean mLuiDispState = false;
    /**
     * The OnLcdOff flags are snapshots taken when the panel enters LCD_OFF or SLEEP. While the
     * panel stays off, the check methods read these snapshots instead of the live flags.
     */
    protected boolean mLuiDispStateOnLcdOff = false;
    protected boolean mLuiDispStateWakeup = false;
    protected boolean mDisplayState = false;
    protected boolean mOneshotDisplayState = false;
    protected boolean mHomeDispState = false;
    protected boolean mHomeDispStateOnLcdOff = false;
    protected boolean mHomeKeyAppDispStateOnLcdOff = false;
    protected boolean mHomeDispStateForWakeup = true;
    /**
     * Wake-up states chosen when the home screen is shown during LCD off. They are set by the two
     * ForWakeUp setters and also read by the lock task to decide mDisplayableLoginScreen.
     */
    protected IcCardAcceptionState mIcCardAcceptionStateForWakeUp
                                                    = DEFAULT_ICCARD_ACCEPTION_STATE_FOR_WAKE_UP;
    protected CustomUiDisplayState mCustomUiDisplayStateForWakeup
                                                    = DEFAULT_CUSTOM_UI_DISPLAY_STATE_FOR_WAKE_UP;
    /**
     * True once the home screen is reported visible while the panel is LCD_OFF or SLEEP, and
     * cleared on every entry to low power. While set, both checks take the wake-up states and
     * ignore the snapshots.
     */
    protected boolean mDispHomeOnLcdOff = false;

    /** For initialize lock states when LCD is on. */
    private StateLockOnLcdOnTask mStateLockTask = null;

    /**
     * Recomputed by every StateLockOnLcdOnTask constructor, that is, on each return from low
     * power.
     */
    private boolean mDisplayableLoginScreen = false;

    /**
     * Handler() binds to the Looper of the constructing thread, so the lock timer runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until the first panel notification. Null is neither LCD_OFF nor SLEEP, so both checks
     * start in their normal, panel-on branch.
     */
    protected PanelStateManager.PanelState mPanelState = null;

    private Context mContext;
    // Panel state.
    private PanelStateManager mPanelStateManager = null;
    private PanelStateManager.PanelStateChangeListener mPanelStateChangeListener =
                                                    new PanelStateChangeListenerImpl();

    // State sender.
    private IcCardStateSender mSender = null;

    /**
     * Used only to mirror the restriction state to the remote panel.
     */
    private SingleCatsClient mSingleCatsClient = null;

    /**
     * Null until setAuthInfo is called. Every send is skipped unless AuthInfoUtils reports user or
     * admin auth management for this value.
     */
    private AuthInfo mAuthInfo = null;
    /**
     * Cleared when a finished send reports an API-key error, which stops all later sends. Only a
     * connection-status notification sets it back to true.
     */
    private boolean mAvailableSendState = true;

    /**
     * AuthInfoを設定するメソッド。
     * @param authInfo AuthInfo
     */
    public void setAuthInfo(AuthInfo authInfo) {
        // Both states are resent here because sends made before this call may have been skipped
        // for the auth mode. Unchanged values are sent again as well.
        mAuthInfo = authInfo;
        sendIcCardAcceptionState();
        sendCustomUiDisplayState();
    }

    public ControllerIcCardStatusManager(Context context, PanelStateManager panelStateManager,
        ConnectionStatusService connectionStatusManager, SingleCatsClient singleCatsClient) {
        // The panel listener is registered before the sender exists; a panel notification arriving
        // in between would reach a null sender only if a send passed the auth check.
        DebugLogger.outputDebugLog(TAG, "<init>");
        mPanelStateManager = panelStateManager;
        mPanelStateManager.addPanelStateChangeListener(mPanelStateChangeListener);
        mSender = new IcCardStateSender(connectionStatusManager);
        mSingleCatsClient = singleCatsClient;
        mContext = context;
    }

    public void shutdown() {
        Log.d(TAG, "shutdown");
        // Stops panel notifications and the sender's executor. After ExecutorService.shutdown new
        // submissions are rejected, and SendStateTask.run catches that and drops the task from the
        // current set.
        mPanelStateManager.removePanelStateChangeListener(mPanelStateChangeListener);
        mSender.shutdown();
    }

    /**
     * UI表示状態を設定する.
     * @param disp true:LUI表示中、false:LUI非表示
     */
    public void setLuiDispState(boolean disp) {
        DebugLogger.outputDebugLog(TAG, "setLuiDispState disp[" + disp + "]");
        mLuiDispState = disp;
        onSettingChanged();
    }

    /**
     * UI表示状態を設定する.
     * @param display true:表示、false:非表示
     */
    public void setDisplayState(boolean display) {
        DebugLogger.outputDebugLog(TAG, "setDisplayState display[" + display + "]");
        mDisplayState = display;
        onSettingChanged();
    }

    /**
     * ホーム画面の表示状態を設定する.
     * @param disp true:表示、false:非表示
     */
    public void setHomeDispState(boolean disp) {
        DebugLogger.outputDebugLog(TAG, "setHomeDispState disp[" + disp + "]");
        mHomeDispState = disp;
        // Only a true value during LCD_OFF or SLEEP sets mDispHomeOnLcdOff and recomputes. Any
        // other call only stores mHomeDispState, which the off-state snapshot reads at the next
        // LCD off.
        if (disp == true) {
            if (mPanelState == PanelStateManager.PanelState.LCD_OFF
                || mPanelState == PanelStateManager.PanelState.SLEEP) {
                Log.i(TAG, "mDispHomeOnLcdOff:true");
                mDispHomeOnLcdOff = true;
                onSettingChanged();
            }
        }
    }

    /**
     * UI表示状態を設定する.
     * @param display true:表示、false:非表示
     */
    public void setOneshotDisplayState(boolean display) {
        DebugLogger.outputDebugLog(TAG, "setOneshotDisplayState display[" + display + "]");
        mOneshotDisplayState = display;
        onSettingChanged();
    }

    /**
     * リモートパネルの表示を設定する.
     * @param disp 0:表示制限、1:表示制限なし
     */
    private void inputDispCheetah(int disp) {
        mSingleCatsClient.inputDispCheetah(disp);
    }

    /**
     * 本体UI表示制限状態を設定する.
     * @param restrictionState true:本体UI表示制限
     */
    public void setRestrictionState(boolean restrictionState) {
        DebugLogger.outputDebugLog(TAG, "setRestrictionState disp[" + restrictionState + "]");
        mCustomUiRestrcitionState = restrictionState;
        onSettingChanged();
    }

    /**
     * The unlock check runs before the setters so that, when a recompute returns to the values
     * held at lock time, the lock is gone before the setter compares. Example: panel goes SLEEP to
     * ON with UNACCEPTABLE held; the LUI shows, and the recompute gives ACCEPTABLE, which is
     * stored but not sent because the lock is set. Ten seconds later run() sends ACCEPTABLE. If
     * the state instead went back to UNACCEPTABLE before then, the lock would be cleared and the
     * setter would send UNACCEPTABLE right away.
     */
    private void onSettingChanged() {
        DebugLogger.outputDebugLog(TAG, "onSettingChanged");

        IcCardAcceptionState icCardAcceptionState = checkIcCardAcceptionState();
        CustomUiDisplayState customUiDisplayState = checkCustomUiDisplayState();

        if (mStateLockTask != null) {
            mStateLockTask.checkUnlock(icCardAcceptionState, customUiDisplayState);
        }
        setIcCardAcceptionState(icCardAcceptionState);
        setCustomUiDisplayState(customUiDisplayState);
    }

    /**
     * IC Card Acceptionステートをチェックする.
     * @return IC Card Acceptionステート
     */
    protected IcCardAcceptionState checkIcCardAcceptionState() {
        // In low power the order is: home shown during off gives the wake-up state; otherwise any
        // of the home, LUI or home-key-app snapshots gives ACCEPTABLE; otherwise UNACCEPTABLE.
        // Example: SLEEP, mDispHomeOnLcdOff false, LUI snapshot true gives ACCEPTABLE.
        Log.d(TAG, "checkIcCardAcceptionState "
                + "mPanelState[" + mPanelState + "] "
                + "mRestrictionState[" + mCustomUiRestrcitionState + "] "
                + "mHomeDispState[" + mHomeDispState + "] "
                + "luiDispState[" + mLuiDispState + "]"
                );

        IcCardAcceptionState state;
        // 低消費電力状態の場合
        if (mPanelState == PanelStateManager.PanelState.LCD_OFF
                || mPanelState == PanelStateManager.PanelState.SLEEP) {
            Log.d(TAG, "mDispHomeOnLcd[" + mDispHomeOnLcdOff + "] "
                    + "mHomeDispStateLcdOff[" + mHomeDispStateOnLcdOff + "] "
                    + " mLuiDispStateLcdOff[" + mLuiDispStateOnLcdOff + "] "
                    + "mHomeKeyAppDIspStateOnLcdOff[" + mHomeKeyAppDispStateOnLcdOff + "]"
                    );
            // LCD OFF中にホーム画面が表示された場合
            if (mDispHomeOnLcdOff) {
                state = mIcCardAcceptionStateForWakeUp;
            } else if (mHomeDispStateOnLcdOff
                    || mLuiDispStateOnLcdOff
                    || mHomeKeyAppDispStateOnLcdOff) {
                state = IcCardAcceptionState.ACCEPTABLE;
            } else {
                state = IcCardAcceptionState.UNACCEPTABLE;
            }
            // 通常状態の場合
        } else {
            // With the panel on, a visible LUI alone is enough to accept cards; otherwise the
            // login-screen display flags decide.
            if (mLuiDispState) {
                state = IcCardAcceptionState.ACCEPTABLE;
            } else if (isIcCardLoginScreenDisplay()) {
                state = IcCardAcceptionState.ACCEPTABLE;
            } else {
                state = IcCardAcceptionState.UNACCEPTABLE;
            }
        }
        return state;
    }

    /**
     * ICカードによるログインを受け付ける、ログイン画面表示中かどうかを判定する.
     * @return true:ログイン画面を表示中、false:その他の画面を表示中
     */
    private boolean isIcCardLoginScreenDisplay() {
        Log.d(TAG, "isIcCardLoginScreenDisplay dispState[" + mDisplayState + "] "
                + "oneshotDispState[" + mOneshotDisplayState + "]");
        // Either the persistent display flag or the one-shot flag counts as showing the IC card
        // login screen.
        return mDisplayState || mOneshotDisplayState;
    }

    private void setIcCardAcceptionState(IcCardAcceptionState state) {
        DebugLogger.outputDebugLog(TAG, "setIcCardAcceptionState "
                + "previous[" + mIcCardAcceptionState + "] "
                + "next[" + state + "]");
        // Nothing is sent when a recompute gives the same value, so repeated identical setter
        // calls cause no API traffic.
        if (state != mIcCardAcceptionState) {
            mIcCardAcceptionState = state;
            Log.i(TAG, "setIcCardAcceptionState state[" + mIcCardAcceptionState + "]");
            sendIcCardAcceptionState();
        }
    }

    /**
     * 登録済みの状態を送信します.
     */
    /* package */ void sendIcCardAcceptionState() {
        DebugLogger.outputDebugLog(TAG, "sendIcCardAcceptionState "
                + "icCardAcceptionState[" + mIcCardAcceptionState + "] "
                + "lock[" + (mStateLockTask != null) + "]");
        // While the lock is set the value is only stored; the lock task's run() sends the latest
        // value when the ten seconds end.
        if (mStateLockTask != null) {
            return;
        }

        if (!(AuthInfoUtils.nowUserAuthManagement(mAuthInfo)
                || AuthInfoUtils.nowAdminAuthManagement(mAuthInfo))) {
            return;
        }
        if (!mAvailableSendState) {
            return;
        }
        // UNKNOWN falls through both branches, so nothing is sent for it.
        if (mIcCardAcceptionState == IcCardAcceptionState.ACCEPTABLE) {
            mSender.sendIcCardAcceptionState(true);
        } else if (mIcCardAcceptionState == IcCardAcceptionState.UNACCEPTABLE) {
            mSender.sendIcCardAcceptionState(false);
        }
    }

    /**
     * 本体UIアプリの表示制限ステートをチェックする.
     * @return 本体UIアプリの表示制限ステート
     */
    protected CustomUiDisplayState checkCustomUiDisplayState() {
        // Unlike the IC card check, the LUI flag and its snapshot play no part here. Example:
        // panel on, LUI shown, both display flags false gives IC card ACCEPTABLE but custom UI
        // RESTRICT.
        Log.d(TAG, "checkCustomUiDisplayState "
                + "mPanelState[" + mPanelState + "] "
                + "mRestrictionState[" + mCustomUiRestrcitionState + "]"
                );

        CustomUiDisplayState state;
        if (mPanelState == PanelStateManager.PanelState.LCD_OFF
                || mPanelState == PanelStateManager.PanelState.SLEEP) {
            Log.d(TAG, "mSystemResetOccured[" + mDispHomeOnLcdOff + "] "
                    + "mHomeDispStateLcdOff[" + mHomeDispStateOnLcdOff + "] "
                    + "mHomeKeyAppDispStateOnLcdOff[" + mHomeKeyAppDispStateOnLcdOff + "]"
                    );
            // Home shown during off takes the wake-up value; otherwise the home or home-key-app
            // snapshot lifts the restriction, and with neither the UI is restricted.
            if (mDispHomeOnLcdOff) {
                state = mCustomUiDisplayStateForWakeup;
            } else if (mHomeDispStateOnLcdOff || mHomeKeyAppDispStateOnLcdOff) {
                state = CustomUiDisplayState.NOT_RESTRICT;
            } else {
                state = CustomUiDisplayState.RESTRICT;
            }
        } else {
            // With the panel on, the restriction is lifted only while a login-screen display flag
            // is set.
            if (isIcCardLoginScreenDisplay()) {
                state = CustomUiDisplayState.NOT_RESTRICT;
            } else {
                state = CustomUiDisplayState.RESTRICT;
            }
        }
        return state;
    }
    private void setCustomUiDisplayState(CustomUiDisplayState displayState) {
        DebugLogger.outputDebugLog(TAG, "setCustomUiRestrictionState "
                + "previous[" + mCustomUiDisplayState + "] "
                + "next[" + displayState + "]");
        if (mCustomUiDisplayState != displayState) {
            mCustomUiDisplayState = displayState;
            Log.i(TAG, "setCustomUiRestrictionState restrict[" + mCustomUiDisplayState + "]");
            sendCustomUiDisplayState();
        }
    }

    /**
     * 登録済みの状態を送信します.
     */
    /* package */ void sendCustomUiDisplayState() {
        DebugLogger.outputDebugLog(TAG, "sendCustomUiDisplayState "
                + "mCustomUiDisplayState[" + mCustomUiDisplayState + "] "
                + "lock[" + (mStateLockTask != null) + "]");
        if (mStateLockTask != null) {
            return;
        }

        if (!(AuthInfoUtils.nowUserAuthManagement(mAuthInfo)
                || AuthInfoUtils.nowAdminAuthManagement(mAuthInfo))) {
            return;
        }
        if (!mAvailableSendState) {
            return;
        }
        // Each state is sent twice: the Web API receives true for RESTRICT, and the remote panel
        // receives 0 for RESTRICT and 1 for NOT_RESTRICT. UNKNOWN sends neither.
        if (mCustomUiDisplayState == CustomUiDisplayState.RESTRICT) {
            mSender.sendCustomUiDisplayState(true);
            inputDispCheetah(0);
        } else if (mCustomUiDisplayState == CustomUiDisplayState.NOT_RESTRICT) {
            mSender.sendCustomUiDisplayState(false);
            inputDispCheetah(1);
        }
    }

    /**
     * True only while the sender has no current task, including any task still waiting for a
     * retry.
     */
    public boolean checkSleepStateChange() {
        DebugLogger.outputDebugLog(TAG, "checkSleepStateChange");
        return mSender.checkSleepStateChange();
    }

    public void setIcCardAcceptionStateForWakeUp(boolean acceptionState, boolean isLegacy) {
        Log.d(TAG, "setIcCardAcceptionStateForWakeUp "
                + "acceptionState[" + acceptionState + "] "
                + "isLegacy[" + isLegacy +"]");
        // Only the pair false with isLegacy false gives UNACCEPTABLE; a legacy caller always gets
        // ACCEPTABLE.
        if (acceptionState) {
            mIcCardAcceptionStateForWakeUp = IcCardAcceptionState.ACCEPTABLE;
        } else {
            if (isLegacy) {
                mIcCardAcceptionStateForWakeUp = IcCardAcceptionState.ACCEPTABLE;
            } else {
                mIcCardAcceptionStateForWakeUp = IcCardAcceptionState.UNACCEPTABLE;
            }
        }
    }

    public void setCustomUiDisplayStateForWakeup(boolean displayState) {
        Log.d(TAG, "setCustomUiDisplayStateForWakeup displayState[" + displayState + "]");
        // True lifts the restriction for the wake-up case, and false imposes it.
        if (displayState) {
            mCustomUiDisplayStateForWakeup = CustomUiDisplayState.NOT_RESTRICT;
        } else {
            mCustomUiDisplayStateForWakeup = CustomUiDisplayState.RESTRICT;
        }
    }

    public void resetIcCardAcceptionStateForWakeUp() {
        Log.d(TAG, "resetIcCardAcceptionStateForWakeUp");
        mIcCardAcceptionStateForWakeUp = DEFAULT_ICCARD_ACCEPTION_STATE_FOR_WAKE_UP;
    }

    public void resetCustomUiDisplayStateForWakeup() {
        Log.d(TAG, "resetCustomUiDisplayStateForWakeup");
        mCustomUiDisplayStateForWakeup = DEFAULT_CUSTOM_UI_DISPLAY_STATE_FOR_WAKE_UP;
    }

    /**
     * LCD ON時にログイン画面が表示可能か否かを返す.
     * @return boolean ログイン画面が表示可能な場合はtrue
     */
    public boolean isDisplayableLoginScreen() {
        return mDisplayableLoginScreen;
    }

    /**
     * LCD OFF中にホーム画面が表示されたかを返す.
     * @return boolean ホーム画面が表示された場合はtrue
     */
    public boolean isDispHomeOnLcdOff() {
        return mDispHomeOnLcdOff;
    }

    /**
     * Holds back sends for DELAY_TIME after the panel leaves low power. It keeps the states
     * current at that moment and is released early by checkUnlock, or at timeout by run().
     */
    private class StateLockOnLcdOnTask implements Runnable {
        /**
         * Ten seconds, in milliseconds, as postDelayed expects.
         */
        static final long DELAY_TIME = 10 * 1000;

        private IcCardAcceptionState mIcCardAcceptionState = null;
        private CustomUiDisplayState mCustomUiDisplayState = null;

        /**
         * コンストラクタ.
         * @param icCardAcceptionState IC Card Acception State
         * @param customUiDisplayState Custom UI Display State
         * @param prePanelState 直前のPanelState
         */
        public StateLockOnLcdOnTask(
                IcCardAcceptionState icCardAcceptionState,
                CustomUiDisplayState customUiDisplayState,
                PanelStateManager.PanelState prePanelState) {
            DebugLogger.outputDebugLog(
                    TAG,
                    "StateLockOnLcdOn ic[" + icCardAcceptionState
                    + "] ui[" + customUiDisplayState
                    + "] ps[" + prePanelState
                    );

            mIcCardAcceptionState = icCardAcceptionState;
            mCustomUiDisplayState = customUiDisplayState;

            // The login screen counts as displayable only when the panel came out of LCD_OFF or
            // SLEEP, the home screen appeared during that time, and both wake-up states are
            // ACCEPTABLE and NOT_RESTRICT.
            if (isStartupPriorityApp(prePanelState)) {
                if (isPriorityAppNeedAuth()) {
                    mDisplayableLoginScreen = true;
                } else {
                    mDisplayableLoginScreen = false;
                }
            } else {
                mDisplayableLoginScreen = false;
            }
        }

        private void checkUnlock(IcCardAcceptionState icCardAcceptionState,
                CustomUiDisplayState customUiDisplayState) {
            // Releases the lock only when both recomputed states equal those held at lock time. No
            // send happens here; the outer setters decide whether anything changed.
            if (mIcCardAcceptionState == icCardAcceptionState
                    && mCustomUiDisplayState == customUiDisplayState) {
                Log.d(TAG, "StateLockOnLcdOn unlock");
                // Called through mStateLockTask, so this removes this task's pending timeout.
                mHandler.removeCallbacks(mStateLockTask);
                mStateLockTask = null;
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "StateLockOnLcdOn timeup");
            // Cleared before sending so the lock guards in both send methods let the current
            // values through.
            mStateLockTask = null;

            // send state
            sendIcCardAcceptionState();
            sendCustomUiDisplayState();
        }

        public void startTimer() {
            DebugLogger.outputDebugLog(TAG, "startTimer");
            // Posting this object schedules run() on mHandler's thread after ten seconds.
            mHandler.postDelayed(this, DELAY_TIME);
        }

        public void clearTimer() {
            DebugLogger.outputDebugLog(TAG, "clearTimer");
            // Used when the panel goes off again before the timeout. The lock is dropped without
            // sending, and the next return from low power builds a new one.
            mHandler.removeCallbacks(mStateLockTask);
            mStateLockTask = null;
        }

        /**
         * 低消費電力状態からの復帰で、その間にホーム画面が表示されていたかを判定する.
         * @return boolean
         */
        private boolean isStartupPriorityApp(PanelStateManager.PanelState prePanelState) {
            Log.d(TAG, "StateLockOnLcdOnTask mSystemResetOccured:" + mDispHomeOnLcdOff
                    + " mPanelState:" + mPanelState);
            boolean startupPriorityApp = false;
            // Both checks must hold: the previous state was low power and home was shown during
            // it.
            if ((prePanelState == PanelStateManager.PanelState.LCD_OFF
                 || prePanelState == PanelStateManager.PanelState.SLEEP)
                && mDispHomeOnLcdOff) {
                startupPriorityApp = true;
            }
            return startupPriorityApp;
        }

        /**
         * 復帰時の状態がICカード受入可能かつ表示制限なしかを判定する.
         * @return boolean needAuth
         */
        private boolean isPriorityAppNeedAuth() {
            boolean needAuth = false;
            // Both wake-up states must allow login for the login screen to be displayable.
            if (mIcCardAcceptionStateForWakeUp == IcCardAcceptionState.ACCEPTABLE
                    && mCustomUiDisplayStateForWakeup == CustomUiDisplayState.NOT_RESTRICT) {
                needAuth = true;
            }
            return needAuth;
        }

    }

    private class PanelStateChangeListenerImpl implements PanelStateManager.PanelStateChangeListener {
        @Override
        public void notifyPanelStateChanged(PanelStateManager.PanelState panelState) {
            DebugLogger.outputDebugLog(TAG, "notifyPanelStateChanged state[" + panelState + "]");

            // The previous value is kept to detect edges. A null previous value counts as on, so a
            // first notification of LCD_OFF is treated as entering low power.
            PanelStateManager.PanelState prePanelState = mPanelState;
            mPanelState = panelState;

            if (!isPanelLcdOff(prePanelState) && isPanelLcdOff(mPanelState)) {
                DebugLogger.outputDebugLog(TAG, "LCD OFF");

                // Snapshot of what was on screen at the moment the panel went off. The off-state
                // checks read these values until the panel comes back on.
                mHomeDispStateOnLcdOff = mHomeDispState;
                mLuiDispStateOnLcdOff = mLuiDispState;
                mHomeKeyAppDispStateOnLcdOff =
                                CheetahAppDisplayStateManager.getInstance(mContext)
                                .isHomeKeyAppDisplayed();
                // Each stay in low power starts with home not yet shown.
                mDispHomeOnLcdOff = false;

                DebugLogger.outputDebugLog(TAG, "LCD OFF"
                        + " mHomeDispStateLcdOFf[" + mHomeDispStateOnLcdOff +"] "
                        + "mLuiDispStateLcdOff[" + mLuiDispStateOnLcdOff +"]"
                );
                if (mStateLockTask != null) {
                    mStateLockTask.clearTimer();
                }
            } else if (isPanelLcdOff(prePanelState) && !isPanelLcdOff(mPanelState)) {
                // Moves between LCD_OFF and SLEEP match neither branch, so only a real return to
                // the on state starts a lock. The lock holds the states computed during low power,
                // before the recompute below.
                mStateLockTask =
                    new StateLockOnLcdOnTask(mIcCardAcceptionState, mCustomUiDisplayState,
                        prePanelState);
                mStateLockTask.startTimer();
            }

            // A recompute runs on every notification, including the lock edges handled above.
            onSettingChanged();
        }

        /** デバイスの状態がLCD-OFF状態かを調べる. */
        private boolean isPanelLcdOff(PanelStateManager.PanelState panelState) {
            return (panelState == PanelStateManager.PanelState.LCD_OFF
                        || panelState == PanelStateManager.PanelState.SLEEP);
        }
    };

    /**
     * 本体へ状態を送信するクラス.
     * <p>Web APIの呼び出しは単一スレッドで逐次実行し、結果の処理はメインスレッドで行う.</p>
     */
    private class IcCardStateSender {
        /**
         * One worker thread, so API calls run one at a time in submission order.
         */
        private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
        /**
         * Results are handled on the Looper of the thread that built the sender, the same one the
         * outer class uses.
         */
        private Handler mMainThreadHandler = new Handler();

        private AuthExClient mAuthExClient = new AuthExClient();

        /**
         * Keyed by task class name, so there is at most one current IC card task and one current
         * custom UI task; a new task of a kind replaces the older one.
         */
        private Map<String, SendStateTask> mCurrentTasks = new HashMap<String, SendStateTask>();

        private ConnectionStatusService mConnectionStatusService = null;
        private ConnectionStatusService.ConnectionStatusChangeListener mConnectionStatusChangeListener =
                                new ConnectionStatusChangeListenerImpl();

        public IcCardStateSender(ConnectionStatusService connectionStatusService) {
            DebugLogger.outputDebugLog(TAG, "<IcCardStateSender.init>");
            mConnectionStatusService = connectionStatusService;
            mConnectionStatusService.registerConnectionStatusChangeListener(
                                                            mConnectionStatusChangeListener);
        }

        /** Release this object. */
        void shutdown() {
            DebugLogger.outputDebugLog(TAG, "IcCardStateSender.shutdown");
            mConnectionStatusService.unregisterConnectionStatusChangeListener(
                                                            mConnectionStatusChangeListener);
            mExecutorService.shutdown();
        }

        private class ConnectionStatusChangeListenerImpl
                implements ConnectionStatusService.ConnectionStatusChangeListener {
            @Override
            public void notifyConnectableChanged(boolean connectable) {
                Log.d(TAG, "notifyConnectionStatusChanged [" + connectable + "]");
                //状態が戻るとAPIキーチェックを行うためinit
                mAvailableSendState = true;
                if (connectable) {
                    ControllerIcCardStatusManager.this.sendIcCardAcceptionState();
                    ControllerIcCardStatusManager.this.sendCustomUiDisplayState();
                } else {
                    cancelRetrySendStateTask();
                }
            }
        }

        private void sendState(SendStateTask sendStateTask) {
            if (sendStateTask == null) {
                return;
            }

            Log.d(TAG, "sendState "
                    + "task[" + sendStateTask.getClass().getSimpleName() + ":" + sendStateTask.getId() + "] "
                    + " connect[" + mConnectionStatusService.isConnectable() + "]" );

            // Removing callbacks cancels only a retry waiting on the handler. An API call already
            // running finishes, but its result is ignored because it is no longer current.
            SendStateTask currentTask = getCurrentTask(sendStateTask);
            if (currentTask != null) {
                // 同じTaskがあるなら前のTaskは止める
                mMainThreadHandler.removeCallbacks(currentTask);
            }

            // When the link is not connectable the new task is dropped without being recorded or
            // run.
            if (mConnectionStatusService.isConnectable()) {
                // The task is recorded before it runs so PostStateSendTask can recognise it as
                // current when its result comes back.
                addCurrentTask(sendStateTask);
                sendStateTask.run();
                DebugLogger.outputDebugLog(TAG, "mCurrentTasks[" + mCurrentTasks + "]");
            }
        }

        private void addCurrentTask(SendStateTask sendStateTask) {
            mCurrentTasks.put(getKey(sendStateTask), sendStateTask);
        }

        private SendStateTask getCurrentTask(SendStateTask sendStateTask) {
            return mCurrentTasks.get(getKey(sendStateTask));
        }

        private void removeCurrentTask(SendStateTask sendStateTask) {
            // The identity check stops a stale task from removing a newer task of the same kind.
            if (sendStateTask == getCurrentTask(sendStateTask)) {
                mCurrentTasks.remove(getKey(sendStateTask));
            }
        }

        private String getKey(SendStateTask sendStateTask) {
            return sendStateTask.getClass().getSimpleName();
        }

        /**
         * UI表示制限状態をWeb API経由で設定する.
         * @param state UI表示制限状態
         */
        void sendCustomUiDisplayState(boolean state) {
            Log.d(TAG, "sendCustomUiDisplayState " + "state[" + state + "]");
            SendStateTask customUiDisplayStateSendTask = new CustomUiDisplayStateTask(state);
            sendState(customUiDisplayStateSendTask);
        }

        /**
         * IC Card Login受入状態をWeb API経由で設定する.
         * @param state IC Card Login受入状態
         */
        void sendIcCardAcceptionState(boolean state) {
            Log.d(TAG, "sendIcCardAcceptionState " + "state[" + state + "]");
            SendStateTask iccardLoginEventAcceptionStateSendTask
                                                    = new IccardLoginEventAcceptionTask(state);
            sendState(iccardLoginEventAcceptionStateSendTask);
        }

        private void cancelRetrySendStateTask() {
            DebugLogger.outputDebugLog("cancelRetrySendStateTask start map[" + mCurrentTasks + "]");
            // Only queued retries are removed; a call already on the executor still posts its
            // result, and that result is ignored because the map is empty.
            for (String key : mCurrentTasks.keySet()) {
                SendStateTask value = mCurrentTasks.get(key);
                if (value != null) {
                    mMainThreadHandler.removeCallbacks(value);
                }
            }
            mCurrentTasks.clear();
            DebugLogger.outputDebugLog("cancelRetrySendStateTask end map[" + mCurrentTasks + "]");
        }

        /*** スリープの状態遷移可否 */
        boolean checkSleepStateChange() {
            DebugLogger.outputDebugLog("checkSleepStateChange"
                    + " currentTasks[" + mCurrentTasks + "]");
            boolean currentTaskState = false;
            // Sleep is allowed only with no task waiting for a result or a retry.
            if (mCurrentTasks.size() == 0) {
                currentTaskState = true;
            }
            return currentTaskState;
        }

        private class CustomUiDisplayStateTask extends SendStateTask {
            /**
             * 本体UI表示状態をWebAPI経由で設定する.
             * @param state 設定値
             */
            public CustomUiDisplayStateTask(Boolean state) {
                super(state);
            }

            @Override
            protected SendResult callWebApi() {
                Log.i(TAG, "customUiDisplayState displayRestriction[" + mState + "]");
                boolean retry = false;
                boolean result = false;
                boolean isApiKeyErrorOccurred = false;

                try {
                    mAuthExClient.customUiDisplayState((Boolean) mState);
                    result = true;
                } catch (IOException e) {
                    Log.w(TAG, "customUiDisplayState " + e.getClass().getSimpleName());
                } catch (InvalidResponseException e) {
                    Log.w(TAG, "customUiDisplayState " + e.getClass().getSimpleName());
                    // HTTP 503 marks the failure for retry. HTTP 400 with the invalid-apikey
                    // message id flags an API-key error. Other codes end as a failure without
                    // retry.
                    int responseCode = e.getResponse().getStatusCode();
                    String messageId = e.getErrorMessageId();
                    Log.w(TAG, "responseCode:" + e.getResponse().getStatusCode()
                                + "　getErrorMessageId:" + e.getErrorMessageId());
                    if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        retry = true;
                    }
                    // APIキーのエラー判定（400エラー）
                    if ("error.invalid_apikey".equals(messageId)
                            && responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // APIキーエラー時のみお知らせ通知する
                        Log.d(TAG, "ApiKey error occurred!");
                        isApiKeyErrorOccurred = true;
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "customUiDisplayState " + e.getClass().getSimpleName());
                }
                return new SendResult(retry, result, isApiKeyErrorOccurred);
            }
        }

        private class IccardLoginEventAcceptionTask extends SendStateTask {
            /**
             * ICカードログイン受け付け状態をWebAPI経由で設定する.
             * @param state 設定値
             */
            public IccardLoginEventAcceptionTask(Boolean state) {
                super(state);
            }

            @Override
            protected SendResult callWebApi() {
                boolean retry = false;
                boolean result = false;
                boolean isApiKeyErrorOccurred = false;

                try {
                    Log.i(TAG, "iccardLoginEventAcceptionState iccardLoginAccception[" + mState + "]");

                    mAuthExClient.iccardLoginEventAcceptionState((Boolean) mState);
                    result = true;
                } catch (IOException e) {
                    Log.w(TAG, "iccardLoginEventAcceptionState " + e.getClass().getSimpleName());
                } catch (InvalidResponseException e) {
                    Log.w(TAG, "iccardLoginEventAcceptionState " + e.getClass().getSimpleName());
                    // Same handling as the custom UI task: 503 marks a retry, and 400 with the
                    // invalid-apikey id flags an API-key error.
                    int responseCode = e.getResponse().getStatusCode();
                    String messageId = e.getErrorMessageId();
                    Log.w(TAG, "responseCode:" + e.getResponse().getStatusCode()
                                + "　getErrorMessageId:" + e.getErrorMessageId());
                    if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        retry = true;
                    }
                    // APIキーのエラー判定（400エラー）
                    if ("error.invalid_apikey".equals(messageId)
                            && responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // APIキーエラー時のみお知らせ通知する
                        Log.d(TAG, "ApiKey error occurred!");
                        isApiKeyErrorOccurred = true;
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "iccardLoginEventAcceptionState " + e.getClass().getSimpleName());
                }
                return new SendResult(retry, result, isApiKeyErrorOccurred);
            }
        }

        /**
         * Runs on the main handler after each attempt. A current task is removed on success, on a
         * failure without retry, or when retry() declines. Otherwise it stays current with its
         * next attempt scheduled.
         */
        private final class PostStateSendTask implements Runnable {
            protected SendStateTask mSendTask = null;

            public void setSendTask(SendStateTask sendTask) {
                mSendTask = sendTask;
            }

            @Override
            public void run() {
                SendStateTask currentTask = getCurrentTask(mSendTask);
                Log.d(TAG, "PostTask#run " + "task["
                        + mSendTask.getClass().getSimpleName() + ":" + mSendTask.getId() + "] "
                        + "isNotCurrent[" + (mSendTask != currentTask) + "] "
                        + "result[" + mSendTask.isSuccess() + "] "
                        + "retry[" + mSendTask.isRetry() + "]"
                        + " isApiKeyErrorOccurred[" + mSendTask.isApiKeyErrorOccurred() + "]");

                // 処理中タスクでなければ無視する
                if (mSendTask == currentTask) {
                    // 成功時、または、リトライ不可時
                    if (mSendTask.isSuccess()) {
                        removeCurrentTask(mSendTask);
                    } else if (!mSendTask.isRetry()) {
                        removeCurrentTask(mSendTask);
                    } else if (!mSendTask.retry()) {
                        removeCurrentTask(mSendTask);
                    }
                }
                // Checked whether or not the task is current, so even a stale result can stop all
                // sending.
                if (mSendTask.isApiKeyErrorOccurred()) {
                    mAvailableSendState = false;
                }
                DebugLogger.outputDebugLog(TAG, "mCurrentTasks[" + mCurrentTasks + "]");
            }
        }

        private abstract class SendStateTask implements Runnable {
            /**
             * At most 60 retries, one second apart, so a task makes up to 61 API calls over
             * roughly a minute.
             */
            private static final int MAX_COUNT_OF_RETRY = 60;
            private static final int RETRY_INTERVAL_MILLS = 1000;

            private int mRetryCount = 0;
            private int id = 0;

            protected Object mState = null;
            private SendResult mSendResult = null;

            private PostStateSendTask mPostExecuteTask = new PostStateSendTask();

            /**
             * The post-task is bound once and reused for every attempt of this task.
             */
            public SendStateTask(Object state) {
                mPostExecuteTask.setSendTask(this);
                mState = state;
                id = mTaskId;
                mTaskId++;
            }

            public int getId() {
                return id;
            }

            abstract protected SendResult callWebApi();

            /**
             * Each attempt, including retries reposted by retry(), submits a fresh API call to the
             * executor. mSendResult is overwritten only when callWebApi returns.
             */
            public void run() {
                try {
                    mExecutorService.submit(new Runnable() {
                        public void run() {
                            Log.d(TAG, "run "
                                    + "task[" + SendStateTask.this.getClass().getSimpleName() + ":"
                                    + SendStateTask.this.id + "] "
                                    + "retry[" + mRetryCount + "]");
                            try {
                                // APIキーエラーの判定結果も含めて受け取る
                                SendResult sendResult = callWebApi();
                                // Once the count reaches the limit, a retryable failure is
                                // reported as final. Example: after the 60th retry a 503 gives
                                // retry false, and PostStateSendTask removes the task.
                                if (!sendResult.result && sendResult.retry
                                    && MAX_COUNT_OF_RETRY <= mRetryCount) {
                                    // リトライ残がなければ、リトライ無しにして通知
                                    sendResult.retry = false; // overwrite
                                }
                                mSendResult = sendResult;
                            } catch (Exception e) {
                                // 例外時も後処理を行う
                            }
                            mMainThreadHandler.post(mPostExecuteTask);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // 異常系、処理中タスクから外す
                    Log.e(TAG, "SendStateTask " + e.getClass().getSimpleName());
                    removeCurrentTask(this);
                }
            }

            public boolean retry() {
                DebugLogger.outputDebugLog(this, "retry "
                        + "count[" + mRetryCount + "] "
                        + "isRetry[" + isRetry() + "]"
                );
                // リトライ残があるか？
                boolean retried = false;
                // A retry needs a retryable result, remaining retries and a connectable link.
                // Example: at count 5 with a 503 and a connectable link, the count becomes 6 and
                // run() is posted again after 1000 ms.
                if (isRetry() && mRetryCount < MAX_COUNT_OF_RETRY && mConnectionStatusService.isConnectable()) {
                    mRetryCount++;
                    Log.d(TAG, "retry count[" + mRetryCount + "]");
                    mMainThreadHandler.postDelayed(this, RETRY_INTERVAL_MILLS);
                    retried = true;
                }
                return retried;
            }

            boolean isSuccess() {
                // With no stored result an attempt counts as failed.
                return (mSendResult == null)? false : mSendResult.result;
            }

            boolean isRetry() {
                return (mSendResult == null)? false : mSendResult.retry;
            }

            boolean isApiKeyErrorOccurred() {
                // With no stored result, which happens when the first call threw, this reports an
                // API-key error, and PostStateSendTask then stops all sending.
                return (mSendResult == null)? true : mSendResult.isApiKeyErrorOccurred;
            }
        }

        /**
         * リトライ対象メソッドからリトライ要否を返すクラス。
         */
        private class SendResult {

            /**
             * retry and result are fields so the worker can clear retry when the retry count is
             * exhausted.
             */
            SendResult(boolean retry, boolean result, boolean isApiKeyErrorOccurred) {
                this.retry = retry;
                this.result = result;
                this.isApiKeyErrorOccurred = isApiKeyErrorOccurred;
            }

            // 成功の場合：false、失敗でリトライ対象の場合：true、失敗でリトライ対象ではない場合：false
            private boolean retry = false;
            // 成功の場合：true、失敗の場合：false
            private boolean result = false;
            // APIキーエラーの場合：true、APIキー以外のエラー: false
            private boolean isApiKeyErrorOccurred = true;
        }
    }
}
