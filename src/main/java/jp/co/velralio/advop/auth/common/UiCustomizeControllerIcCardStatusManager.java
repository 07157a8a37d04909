/*
 * Overrides the two decision methods of ControllerIcCardStatusManager to decide, from state fields
 * held by that parent class, whether the custom UI is restricted and whether IC cards are
 * accepted. Both methods read fields only and change nothing. Each first checks whether the panel
 * is LCD_OFF or SLEEP; if so it uses the flags recorded for the screen-off period, and the
 * prepared wake-up result when mDispHomeOnLcdOff is set. Otherwise it uses the live LUI,
 * restriction, one-shot and display flags.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.util.Log;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;

/**
 * カスタムUI利用時用IC状態管理
 *
 */
public class UiCustomizeControllerIcCardStatusManager extends ControllerIcCardStatusManager {
    /** TAG */
    private static final String TAG = "Auth:UCtICSMan";

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param panelStateManager PanelStateManager
     * @param connectionStatusManager ConnectionStatusService
     * @param singleCatsClient SingleCatsClient
     */
    public UiCustomizeControllerIcCardStatusManager(Context context,
            PanelStateManager panelStateManager,
            ConnectionStatusService connectionStatusManager,
            SingleCatsClient singleCatsClient) {
        super(context, panelStateManager, connectionStatusManager, singleCatsClient);
        DebugLogger.outputDebugLog(TAG, "<init>");
    }

    @Override
    protected CustomUiDisplayState checkCustomUiDisplayState() {
        Log.d(TAG, "checkCustomUiDisplayState panelState[" + mPanelState + "]"
                + "luiDisp[" + mLuiDispState + "] restrict[" + mCustomUiRestrcitionState + "]");

        CustomUiDisplayState state;
        // While the panel is off or asleep, the live LUI and restriction flags are not consulted
        // at all; only the screen-off flags decide.
        if (mPanelState == PanelStateManager.PanelState.LCD_OFF
                || mPanelState == PanelStateManager.PanelState.SLEEP) {
            Log.d(TAG, "mDispHomeOnLcdOff[" + mDispHomeOnLcdOff + "] mHomeDispStateLcdOff["
                    + mHomeDispStateOnLcdOff + "] mHomeKeyAppDispStateOnLcdOff["
                    + mHomeKeyAppDispStateOnLcdOff + "]");
            if (mDispHomeOnLcdOff) {
                // Returns the wake-up result as stored in the parent; this method does not compute
                // it.
                state = mCustomUiDisplayStateForWakeup;
            } else if (mHomeDispStateOnLcdOff || mHomeKeyAppDispStateOnLcdOff) {
                state = CustomUiDisplayState.NOT_RESTRICT;
            } else {
                state = CustomUiDisplayState.RESTRICT;
            }
        } else if (mLuiDispState) {
            state = CustomUiDisplayState.RESTRICT;
        } else if (mCustomUiRestrcitionState) {
            // 原則制限
            if (mOneshotDisplayState || mDisplayState) {
                // フォーカス画面の場合
                state = CustomUiDisplayState.NOT_RESTRICT;
            } else {
                state = CustomUiDisplayState.RESTRICT;
            }
        } else {
            // 原則制限しない
            state = CustomUiDisplayState.NOT_RESTRICT;
        }
        return state;
    }

    @Override
    protected IcCardAcceptionState checkIcCardAcceptionState() {
        Log.d(TAG, "checkIcCardAcceptionState" + "panelState[" + mPanelState + "] " + "luiDisp["
                + mLuiDispState + "] " + "restrict[" + mCustomUiRestrcitionState + "] " + "oneshot["
                + mOneshotDisplayState + "]");
        IcCardAcceptionState state;
        // Unlike checkCustomUiDisplayState, the screen-off branch here also accepts cards when
        // mLuiDispStateOnLcdOff is set.
        if (mPanelState == PanelStateManager.PanelState.LCD_OFF
                || mPanelState == PanelStateManager.PanelState.SLEEP) {
            Log.d(TAG, "mDispHomeOnLcdOff[" + mDispHomeOnLcdOff + "] mHomeDispStateLcdOff["
                    + mHomeDispStateOnLcdOff + "]  mLuiDispStateLcdOff[" + mLuiDispStateOnLcdOff
                    + "] mHomeKeyAppDispStateONLcdOff[" + mHomeKeyAppDispStateOnLcdOff + "]");
            if (mDispHomeOnLcdOff) {
                state = mIcCardAcceptionStateForWakeUp;
            } else if (mHomeDispStateOnLcdOff || mLuiDispStateOnLcdOff
                    || mHomeKeyAppDispStateOnLcdOff) {
                state = IcCardAcceptionState.ACCEPTABLE;
            } else {
                state = IcCardAcceptionState.UNACCEPTABLE;
            }
        } else {
            // A displayed LUI makes cards ACCEPTABLE, while checkCustomUiDisplayState returns
            // RESTRICT for the same flag. For example, with restriction on and the LUI shown, the
            // custom UI is restricted but IC cards are still accepted.
            if (!mCustomUiRestrcitionState || mLuiDispState) {
                state = IcCardAcceptionState.ACCEPTABLE;
            } else if (mOneshotDisplayState || mDisplayState) {
                state = IcCardAcceptionState.ACCEPTABLE;
            } else {
                state = IcCardAcceptionState.UNACCEPTABLE;
            }
        }
        return state;
    }
}
