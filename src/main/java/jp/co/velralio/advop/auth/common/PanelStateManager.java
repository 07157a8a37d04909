/*
 * Tracks the panel's display state (LCD on, LCD off, sleep) from broadcasts and ties it to login
 * and auto-logout. onReceive dispatches each registered action. An ASK lets this app refuse an
 * LCD-off or sleep while a login is in progress. A RESULT commits the new state and notifies
 * listeners; on LCD off with a user logged in, it requests a logout whose outcome returns through
 * notifyLogoutResult and is answered with a READY broadcast. An in-app auto-logout timer runs only
 * while the timer setting, original panel management and LCD on all hold, and is re-evaluated
 * whenever any of them changes. setContext, setAuthenticationServer and
 * setControllerIcCardStatusManager must be called before broadcasts arrive, since the handlers use
 * them without checks.
 */
package jp.co.velralio.advop.auth.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.auth.common.util.HandlerTimerTask;
import jp.co.velralio.advop.auth.common.util.SingleTimer;
import jp.co.velralio.advop.cats.resources.ParamSolPowerInfo;

public class PanelStateManager extends AbstractDynamicBroadcastReceiver implements AuthenticationClient {

	private static final String TAG = "Auth:PaSMan";

	/**
	 * Position in this list is the integer id used in broadcasts: 0 is LCD_ON, 1 LCD_OFF and 2
	 * SLEEP, so both conversion methods depend on this order.
	 */
	private static final List<PanelState> mValuePanelState = new ArrayList<PanelState>() {
		private static final long serialVersionUID = 1L;
	{
		add(0, PanelState.LCD_ON);
		add(1, PanelState.LCD_OFF);
		add(2, PanelState.SLEEP);
	}};

	private static final String ACTION_SEND_KEYCODE_STATE = "jp.co.velralio.advop.legacy.SENDKEYCODE_STATE";
	private static final String KEY_SEND_KEYCODE_STATE_FLAG = "SENDKEYCODE_STATE_FLAG";
	private static final int VALUE_SEND_KEYCODE_STATE_FLAG_DOWN = 1;

	public static final String ACTION_SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF";

	private static final int INTENT_EXTRA_VALUE_STATE_LCD_ON = 0;
	private static final String INTENT_EXTRA_KEY_STATE = "STATE";
	private static final String INTENT_EXTRA_KEY_REQUEST_APPLI_NAME = "REQUEST_APPLI_NAME";
	private static final String INTENT_ACTION_PANEL_STATE_REQUEST = "jp.co.velralio.advop.monitorservice.PANEL_STATE_REQUEST";
	private static final String INTENT_EXTRA_KEY_FAIL_REASON = "FAIL_REASON";

	// Extra key, Extra data key
	private static final String KEY_PANEL_STATE_ASK_PANEL_STATE = "PANEL_STATE";
	private static final String KEY_PANEL_STATE_ASK_RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";
	private static final String KEY_PANEL_STATE_RESULT_ID = "ID";
	private static final String KEY_PANEL_STATE_RESULT_PANEL_STATE = "PANEL_STATE";
	private static final String KEY_PANEL_STATE_RESULT_RESPONCE_APPLI_NAME_LIST = "RESPONCE_APPLI_NAME_LIST";
	private static final String KEY_PANEL_STATE_READY_ID = "ID";
	private static final String KEY_PANEL_STATE_READY_APPLI_NAME = "APPLI_NAME";
	private static final String KEY_PANEL_STATE_READY_PANEL_STATE = "PANEL_STATE";
	private static final String KEY_PANEL_STATE_READY_READY = "READY";
	private static final String KEY_ORIGINALE_PANEL_MANAGEMENT_ENABLE = "ENABLE";

	// Intent Action
	private static final String ACTION_PANEL_STATE_ASK = "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
	private static final String ACTION_PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
	private static final String ACTION_PANEL_STATE_READY = "jp.co.velralio.advop.monitorservice.PANEL_STATE_READY";
	private static final String ACTION_PANEL_WAKEUP_INFO_G2 = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
	private static final String ACTION_ORIGINAL_PANEL_MANAGEMENT = "jp.co.velralio.advop.monitorservice.ORIGINAL_PANEL_MANAGEMENT";

	/**
	 * Sentinel meaning no LCD-off result is waiting for a logout answer; notifyLogoutResult acts
	 * only when the pending id differs from it.
	 */
	private static final int PENDING_PANEL_STATE_RESULT_LCD_OFF_ID_DUMMY = -1;

	/**
	 * Initial result code for the LCD-on ordered broadcast; PanelStateRequestReceiver logs
	 * whatever code the receivers leave.
	 */
	private static final int DEFAULT_INITIAL_CODE = -2;

	public enum PanelState {
		LCD_ON,
		LCD_OFF,
		SLEEP
	}

	/**
	 * Set when an LCD-off or sleep ask arrives and cleared when any valid result arrives, so it is
	 * true between a change request and its outcome.
	 */
	private boolean isNowChangeState = false;
	/**
	 * Null until the first valid result, so until then getPanelState returns null and
	 * isNeedOriginalAutoLogout is false.
	 */
	private PanelState mNowPanelState = null;
	private int mPendingPanelStateResultLcdOffId = PENDING_PANEL_STATE_RESULT_LCD_OFF_ID_DUMMY;
	private boolean mIsEnableOriginalPanelManagement = false;
	private boolean mIsEnableAutoLogoutTimer = false;
	private int mAutoLogoutSec = -1;
	private SingleTimer mOriginalAutoLogoutHandlerTimer = null;
	private ControllerIcCardStatusManager mControllerIcCardStatusManager = null;
	/**
	 * True after a sleep is accepted or reported, false after LCD on, LCD off or a wakeup info
	 * broadcast.
	 */
	private boolean mIsShiftPanelSleep = false;

	private String mAppName;
	private Context mContext;
	private Handler mHandler;
	private AuthenticationServer mAuthenticationServer;
	private List<PanelStateChangeListener> panelStateChangeListeners = new ArrayList<PanelStateChangeListener>();

	public PanelStateManager(String appName){
		mAppName = appName;
		// The Handler binds to the constructing thread's looper; timer tasks post their logout
		// work through it.
		mHandler = new Handler();
		mOriginalAutoLogoutHandlerTimer = new SingleTimer(TAG);
	}

	/**
	 * Maps a broadcast id to its state by list position, e.g. 2 gives SLEEP. An out-of-range id
	 * such as -1 (the default when the extra is missing) or 3 makes get throw
	 * IndexOutOfBoundsException, and the method yields null.
	 */
	private static PanelState convPanelStateId2Enum(int stateRaw) {
		PanelState state = null;
		try{
			state = mValuePanelState.get(stateRaw);
		}catch(IndexOutOfBoundsException e){
			// state は null
		}
		return state;
	}

	/**
	 * Inverse of convPanelStateId2Enum: LCD_OFF gives 1, and a null or unlisted value gives -1
	 * from indexOf.
	 */
	private static int convPanelStateEnum2Id(PanelState panelState) {
		return mValuePanelState.indexOf(panelState);
	}

	public void setAuthenticationServer(AuthenticationServer server){
		mAuthenticationServer = server;
	}

	public void setContext(Context context){
		mContext = context;
	}

	@Override
	public IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_PANEL_STATE_ASK);
		filter.addAction(ACTION_PANEL_STATE_RESULT);
		filter.addAction(ACTION_ORIGINAL_PANEL_MANAGEMENT);
		filter.addAction(ACTION_SEND_KEYCODE_STATE);
		filter.addAction(ACTION_PANEL_WAKEUP_INFO_G2);
		return filter;
	}

	@Override
	public String getReceivePermission() {
		return null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onReceive : " + action);

		if (action.equals(ACTION_PANEL_STATE_ASK)) {
			receivePanelStateAsk(intent);
		}
		else if (action.equals(ACTION_PANEL_STATE_RESULT)) {
			receivePanelStateResult(intent);
		}
		else if (action.equals(ACTION_ORIGINAL_PANEL_MANAGEMENT)) {
			receiveOriginalPanelManagement(intent);
		}
		else if (action.equals(ACTION_SEND_KEYCODE_STATE)) {
			receiveSendKeycodeState(intent);
		}
		else if (action.equals(ACTION_PANEL_WAKEUP_INFO_G2)){
			receivePanelWakeupInfo();
		}
	}

	/**
	 * LCD_ON is always let through. LCD_OFF is refused while a login operation runs. SLEEP is
	 * refused in that case too, and also when the IC card status manager rejects the change;
	 * otherwise the sleep shift flag is set before the result arrives. Refusing means answering
	 * via panelStateAskAnsNg, and not refusing lets the ordered broadcast continue.
	 */
	private void receivePanelStateAsk(Intent intent) {
		int stateRaw = intent.getIntExtra(KEY_PANEL_STATE_ASK_PANEL_STATE, -1);
		PanelState panelState = PanelStateManager.convPanelStateId2Enum(stateRaw);

		Log.i(TAG, "onRcv[" + "PANEL_STATE_ASK" + "]"
				+ " s[" + panelState + "] lO[" + mAuthenticationServer.isNowLoginOperating() + "]");

		// An invalid id leaves isNowChangeState untouched and sends no answer.
		if (panelState == null) {
			Log.e(TAG, "State is illegal value(" + stateRaw + ")");
			return;
		}

		switch (panelState) {
		case LCD_ON:
			break;

		case LCD_OFF:
			isNowChangeState = true;
			if (mAuthenticationServer.isNowLoginOperating()){
				panelStateAskAnsNg();
			}
			break;

		case SLEEP:
			isNowChangeState = true;
			if (mAuthenticationServer.isNowLoginOperating()){
				panelStateAskAnsNg();
			}else if(!mControllerIcCardStatusManager.checkSleepStateChange()){ // Deep Sleep移行判定処理
				panelStateAskAnsNg();
			}else{ // to Deep Sleep
				setShiftPanelSleep(true);
			}
			break;

		default:
			Log.e(TAG, "State is illegal value(" + stateRaw + ")");
			break;
		}
	}

	/**
	 * Writes this app's name into the ordered broadcast's result extras, creating the bundle if
	 * needed. It then aborts the broadcast so later receivers never see it, and the sender can
	 * read which app refused.
	 */
	private void panelStateAskAnsNg() {
		Log.d(TAG, "panelStateAskAnsNg");
		Bundle extra = getResultExtras(true);
		extra.putString(KEY_PANEL_STATE_ASK_RESPONCE_APPLI_NAME, mAppName);
		this.abortBroadcast();
	}

	public boolean isNowChangeState(){
		return isNowChangeState;
	}

	/**
	 * A repeat of the current state only clears isNowChangeState and realigns the sleep shift
	 * flag, skipping listeners and the timer. A new state updates mNowPanelState, notifies
	 * listeners and then re-evaluates the auto-logout timer.
	 */
	private void receivePanelStateResult(Intent intent) {
		int id = intent.getIntExtra(KEY_PANEL_STATE_RESULT_ID, -1);
		int stateRaw = intent.getIntExtra(KEY_PANEL_STATE_RESULT_PANEL_STATE, -1);

		Log.i(TAG, "onRcv[" + "PANEL_STATE_RESULT" + "]"
				+ " i[" + id + "]"
				+ " s[" + stateRaw + "]");

		PanelState panelState = PanelStateManager.convPanelStateId2Enum(stateRaw);
		if(panelState == null){
			Log.e(TAG, "PanelState is illegal value(" + stateRaw + ")");
			return;
		}

		if (panelState.equals(mNowPanelState)){ // 2回目以降の通知も考慮
			Log.d(TAG, "PanelState is not changed("+ mNowPanelState + ")");
			isNowChangeState = false;

			switch(panelState){
			case LCD_ON:
			case LCD_OFF:
				setShiftPanelSleep(false);
				break;
			case SLEEP:
				setShiftPanelSleep(true);
				break;
			default:
				break;
			}
			return;
		}
		isNowChangeState = false;
		PanelState pastPanelState = mNowPanelState;
		mNowPanelState = panelState;

		Log.d(TAG, "PanelState is changed[" + pastPanelState + " -> " + mNowPanelState + "]");

		switch (panelState) {
		case LCD_ON:
			Log.d(TAG, "Responce OK : " + panelState);
			notifyStateChange();
			setShiftPanelSleep(false);
			break;

		case LCD_OFF:
			// With a user logged in, this app's name is appended to the responder list in the
			// result extras and a logout is requested; notifyLogoutResult later sends the READY
			// answer for this id.
			if (mAuthenticationServer.isNowLogin()) {
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>) getResultExtras(true).getSerializable(KEY_PANEL_STATE_RESULT_RESPONCE_APPLI_NAME_LIST);
				list.add(mAppName);
				Log.d(TAG, "list[" + list + "]");

				requestLogoutForLcdOff(id);
			} else {
				Log.d(TAG, "Responce OK : " + panelState);

				// Without a login, the LCD-off cancel broadcast is sent, and if a login operation
				// is still running the panel is asked back to LCD on.
				Intent intentForLcdOff = new Intent(ACTION_SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF);
				mContext.sendBroadcast(intentForLcdOff);

				if (mAuthenticationServer.isNowLoginOperating()){
					requestLcdOn();
				}
			}
			notifyStateChange();

			setShiftPanelSleep(false);
			break;

		case SLEEP:
			Log.d(TAG, "Responce OK : " + panelState);
			notifyStateChange();
			setShiftPanelSleep(true);
			break;

		default:
			Log.e(TAG, "PanelState is illegal value(" + stateRaw + ")");
			break;
		}

		// Reached only on a real state change; for example, LCD_ON to LCD_OFF stops the timer and
		// a return to LCD_ON restarts it.
		onChangedOriginalAutoLogoutCondition();
	}


	/**
	 * The id is stored before the logout request so notifyLogoutResult can answer the matching
	 * PANEL_STATE_RESULT.
	 */
	private void requestLogoutForLcdOff(int id){
		mPendingPanelStateResultLcdOffId = id;
		Log.d(TAG, "Request Logout start : id[" + id + "]");
		mAuthenticationServer.requestLogout(AuthenticationServer.RequestLogoutType.LCD_OFF, this);
	}

	@Override
	public void notifyLogoutResult(boolean result) {
		Log.i(TAG, "notifyLogoutResult : " + result);
		if(mPendingPanelStateResultLcdOffId != PENDING_PANEL_STATE_RESULT_LCD_OFF_ID_DUMMY){
			sendPanelStateReady(mPendingPanelStateResultLcdOffId, PanelState.LCD_OFF, result);
			mPendingPanelStateResultLcdOffId = PENDING_PANEL_STATE_RESULT_LCD_OFF_ID_DUMMY;
			if (!result) {
				requestLcdOn();
			}
		}
	}

	/**
	 * Broadcasts this app's readiness answer, carrying the result id, the app name, LCD_OFF's id
	 * and the ready flag.
	 */
	private void sendPanelStateReady(int id, PanelState panelState, boolean ready) {
		int panelStateRaw = PanelStateManager.convPanelStateEnum2Id(PanelState.LCD_OFF);

		Log.d(TAG, "send "
				+ ACTION_PANEL_STATE_READY
				+ " : ID[" + id

				+ "] APPLI_NAME[" + mAppName
				+ "] PANEL_STATE[" + panelStateRaw
				+ "] READY[" + ready + "]");

		Intent intent = new Intent(ACTION_PANEL_STATE_READY);
		intent.putExtra(KEY_PANEL_STATE_READY_ID, id);
		intent.putExtra(KEY_PANEL_STATE_READY_APPLI_NAME, mAppName);
		intent.putExtra(KEY_PANEL_STATE_READY_PANEL_STATE, panelStateRaw);
		intent.putExtra(KEY_PANEL_STATE_READY_READY, ready);
		mContext.sendBroadcast(intent);
	}

	/**
	 * A missing extra reads as false; an unchanged value returns early so the timer is not
	 * restarted needlessly.
	 */
	private void receiveOriginalPanelManagement(Intent intent) {
		boolean enable = intent.getBooleanExtra(KEY_ORIGINALE_PANEL_MANAGEMENT_ENABLE, false);
		Log.i(TAG, "onRcv[" + "ORIGINAL_PANEL_MANAGEMENT" + "]"
				+ " e[" + enable + "]");
		if (mIsEnableOriginalPanelManagement == enable){
			Log.d(TAG, "Enable is not changed("+ mIsEnableOriginalPanelManagement + ")");
			return;
		}
		boolean pastEnable = mIsEnableOriginalPanelManagement;
		mIsEnableOriginalPanelManagement = enable;

		Log.d(TAG, "OriginalPanelManagement is changed[" + pastEnable + " -> " + mIsEnableOriginalPanelManagement + "]");

		onChangedOriginalAutoLogoutCondition();
	}

	/**
	 * Each key-down while auto-logout applies restarts the timer with a fresh task, so the logout
	 * fires only after a full idle period; other flag values, including -1 for a missing extra,
	 * are only logged.
	 */
	private void receiveSendKeycodeState(Intent intent) {
		if(isNeedOriginalAutoLogout()){
			int state = intent.getIntExtra(KEY_SEND_KEYCODE_STATE_FLAG, -1);
			if (state == VALUE_SEND_KEYCODE_STATE_FLAG_DOWN){
				mOriginalAutoLogoutHandlerTimer.reset(
						new OriginalAutoLogoutTimerTask(TAG, mHandler));
			}else{
				Log.d(TAG, "EI [" + state + "]");
			}
		}
	}

	/**
	 * Called after any input to isNeedOriginalAutoLogout changes. When all conditions hold it
	 * starts the timer, passing the configured value as both arguments; otherwise it stops the
	 * timer.
	 */
	private void onChangedOriginalAutoLogoutCondition() {
		Log.d(TAG, "Changed OriginalAutoLogoutCondition");
		if(isNeedOriginalAutoLogout()){
			mOriginalAutoLogoutHandlerTimer.start(
					new OriginalAutoLogoutTimerTask(TAG, mHandler), mAutoLogoutSec, mAutoLogoutSec);
		} else{
			mOriginalAutoLogoutHandlerTimer.stop();
		}
	}

	private class OriginalAutoLogoutTimerTask extends HandlerTimerTask{
		public OriginalAutoLogoutTimerTask(String tag, Handler handler){
			super(tag, handler);
		}
		@Override
		public Runnable createRunnable(){
			return new Runnable(){
				@Override
				public void run(){
					// At expiry a logout is requested only if a user is still logged in; its
					// result reaches notifyLogoutResult, which ignores it because no LCD-off id is
					// pending.
					if(mAuthenticationServer.isNowLogin()){
						Log.i(TAG, "Do AutoLogout");
						mAuthenticationServer.requestLogout(AuthenticationServer.RequestLogoutType.AUTO_LOGOUT, PanelStateManager.this);
					}else{
						Log.i(TAG, "Not Need AutoLogout");
					}
				}
			};
		}
	}

	/**
	 * A null state before any result counts as not LCD_ON, so the timer cannot run until a result
	 * arrives.
	 */
	private boolean isNeedOriginalAutoLogout() {
		boolean z = mIsEnableAutoLogoutTimer
				&& mIsEnableOriginalPanelManagement
				&& PanelState.LCD_ON.equals(mNowPanelState);

		Log.i(TAG, "Is Need OriginalAutoLogout?[" + z + "] : "
				+ "mIsEnableAutoLogoutTimer[" + mIsEnableAutoLogoutTimer + "], "
				+ "IsEnableOriginalPanelManagement[" + mIsEnableOriginalPanelManagement + "], "
				+ "NowPanelState[" + mNowPanelState + "]");
		return z;
	}

	/**
	 * Only a setting of exactly 1.0 enables the timer, and the time is truncated; for example,
	 * setting 1.0 with time 300.9 gives enabled with 300. If either value is null nothing changes.
	 */
	public void notifyParamSolPowerInfo(ParamSolPowerInfo paramSolPowerInfo) {
		Double settingRaw = paramSolPowerInfo.getAutoLogoutSetting();
		Double secRaw = paramSolPowerInfo.getAutoLogoutTime();
		Log.d(TAG, "AutoLogout Timer Setting");
		if (settingRaw == null || secRaw == null){
			Log.d(TAG, "Param is null : settingRaw[" + settingRaw + "], secRaw[" + secRaw + "]");
			return;
		}
		boolean z = 1.0d == settingRaw.doubleValue();
		int sec = (int)secRaw.doubleValue();

		Log.d(TAG, "Setting : isEnable[" + z + "], ["+ sec + "]");

		setAutoLogoutTimerSetting(z, sec);
	}

	private void setAutoLogoutTimerSetting(boolean isEnable, int sec){
		// an enabled timer needs a positive time
		if (isEnable && sec <= 0) {
			return;
		}
		// A disabled setting is accepted with any time, so (false, 0) turns the timer off, while
		// (true, 0) returns early above and keeps the previous setting.
		mIsEnableAutoLogoutTimer = isEnable;
		mAutoLogoutSec = sec;

		Log.d(TAG, "Change AutoLogoutTimerSetting : mIsEnable[" + mIsEnableAutoLogoutTimer + "], Sec[" + mAutoLogoutSec + "]");

		onChangedOriginalAutoLogoutCondition();
	}

	public PanelState getPanelState(){
		return mNowPanelState;
	}

	/**
	 * Asks for LCD on with an ordered broadcast carrying this package name and state 0;
	 * PanelStateRequestReceiver runs after all receivers and only logs the outcome.
	 */
	public void requestLcdOn() {
		Log.d(TAG, "requestLcdOn");
		Intent intent = new Intent(INTENT_ACTION_PANEL_STATE_REQUEST);
		intent.putExtra(INTENT_EXTRA_KEY_REQUEST_APPLI_NAME, mContext.getPackageName());
		intent.putExtra(INTENT_EXTRA_KEY_STATE, INTENT_EXTRA_VALUE_STATE_LCD_ON);

		mContext.sendOrderedBroadcast(intent,
								   null,
								   new PanelStateRequestReceiver(),
								   null,
								   DEFAULT_INITIAL_CODE,
								   null,
								   null);
	}

	private class PanelStateRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getInt returns 0 when no receiver left a FAIL_REASON.
			int failReason = getResultExtras(true).getInt(INTENT_EXTRA_KEY_FAIL_REASON);

			Log.i(TAG, "onRcv[" + "PANEL_STATE_REQUEST" + "]"
					+ " rC[" + getResultCode() + "]"
					+ " fR[" + failReason + "]");
		}
	}

	/**
	 * Null and already-registered listeners are ignored, so each listener is called once per
	 * change.
	 */
	public void addPanelStateChangeListener(PanelStateChangeListener listener){
		if(listener != null){
			if(!panelStateChangeListeners.contains(listener)){
				panelStateChangeListeners.add(listener);
			}
		}
	}

	public void removePanelStateChangeListener(PanelStateChangeListener listener){
		if(listener != null){
			panelStateChangeListeners.remove(listener);
		}
	}

	public interface PanelStateChangeListener{
		public void notifyPanelStateChanged(PanelState panelState);
	}

	/**
	 * Passes the already updated mNowPanelState, so listeners see the new state.
	 */
	private void notifyStateChange() {
		for(PanelStateChangeListener l : panelStateChangeListeners){
			if (l != null){
				l.notifyPanelStateChanged(mNowPanelState);
			}
		}
	}

	public void setControllerIcCardStatusManager(ControllerIcCardStatusManager controllerIcCardStatusManager){
		mControllerIcCardStatusManager = controllerIcCardStatusManager;
	}

	public boolean isShiftPanelSleep(){
		return mIsShiftPanelSleep;
	}

	/**
	 * Clears the sleep shift flag without touching mNowPanelState or the timer.
	 */
	private void receivePanelWakeupInfo(){
		Log.i(TAG, "onRcv[" + "PANEL_WAKEUP_INFO" + "]");
		setShiftPanelSleep(false);
	}

	private void setShiftPanelSleep(boolean isShiftPanelSleep){
		Log.d(TAG, "mIsShiftPanelSleep " + "pre[" + mIsShiftPanelSleep + "] next[" + isShiftPanelSleep + "]");
		mIsShiftPanelSleep = isShiftPanelSleep;
	}

}
