/*
 * Runs the authentication input screens that are drawn over the legacy UI, one at a time. init
 * registers a receiver for display-mode-change broadcasts and adds a state-info display listener;
 * shutdown removes both. When a broadcast arrives and no auth, one-shot or state-info screen is
 * showing, a task is built for the broadcast's input type, stored in mInputTask and started.
 * Otherwise a cancel result with the LCD-off reason is sent at once. Each task shows its screen,
 * listens for its own input or cancel broadcasts, reports the outcome through SingleCatsClient,
 * and in finish clears mInputTask and closes the overlay.
 */
package jp.co.velralio.advop.auth.common.screenoverlegacyui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.StateInfoDisplayStateListener;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.cats.resources.AuthDispModeInfo;
import jp.co.velralio.advop.cats.resources.SkbTimerClose;

/*
 * 用途
 * 認証機能で使用する、LegacyUIの画面を上に重ねて表示する機能の制御を行うクラス。
 * 
 */
public class AuthScreenOverLegacyUiManager {

	private static final String TAG = "Auth:ScLeMan";
	/**
	 * Because this is a constant true, putDebugLog always writes.
	 */
	private static final boolean DEBUG = true;

	private LoginScreenControl mLoginScreenControl = null;
	private AbstractDynamicBroadcastReceiver mReceiver = null;
	/**
	 * Shared between the receiver, cancel() and each task's finish(). A task clears it only while
	 * it is still the current task.
	 */
	private InputTask mInputTask = null;
	private Context mContext = null;
	private SingleCatsClient mSingleCatsClient = null;
	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager = null;
	/**
	 * Created once so that init and shutdown add and remove the same listener instance.
	 */
	private StateInfoDisplayStateListener mStateInfoDisplayStateListener = new StateInfoDisplayStateListenerImpl();

	private static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";
	/**
	 * Handled by each running task's own receiver, not by the display-mode receiver.
	 */
	private static final String ACTION_SKB_TIMER_CLOSE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SkbTimerClose";
	public static final String ACTION_SCREEN_OVER_LUI_INPUT_EXT_INFO = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_EXT_INFO";
	public static final String ACTION_SCREEN_OVER_LUI_CANCEL_EXT_INFO = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_EXT_INFO";
	public static final String ACTION_SCREEN_OVER_LUI_INPUT_USERID = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_USERID";
	public static final String ACTION_SCREEN_OVER_LUI_CANCEL_INPUT_USERID = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_USERID";
	public static final String ACTION_SCREEN_OVER_LUI_INPUT_PASSWORD = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_PASSWORD";
	public static final String ACTION_SCREEN_OVER_LUI_CANCEL_INPUT_PASSWORD = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_PASSWORD";
	public static final String ACTION_SCREEN_OVER_LUI_INPUT_PIN = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_PIN";
	public static final String ACTION_SCREEN_OVER_LUI_CANCEL_INPUT_PIN = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_PIN";
	public static final String ACTION_SCREEN_OVER_LUI_INPUT_AUTH_INFO = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_INPUT_AUTH_INFO";
	public static final String ACTION_SCREEN_OVER_LUI_CANCEL_INPUT_AUTH_INFO = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_INPUT_AUTH_INFO";
	public static final String ACTION_SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF = "jp.co.velralio.advop.auth.SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF";

	/**
	 * Only stores collaborators. Nothing is received until init() registers the receiver and the
	 * listener.
	 */
	public AuthScreenOverLegacyUiManager(Context context,
			LoginScreenControl loginScreenControl,
			SingleCatsClient singleCatsClient) {
		mLoginScreenControl = loginScreenControl;
		mContext = context;
		mSingleCatsClient = singleCatsClient;
		mCheetahAppDisplayStateManager = CheetahAppDisplayStateManager
				.getInstance(context);
	}

	/*
	 * 機能の初期化
	 */
	public void init() {
		DebugLogger.outputDebugLog(TAG, "init");
		registerReceiver();
		mCheetahAppDisplayStateManager
				.addListener(mStateInfoDisplayStateListener);
	}

	/*
	 * 機能のシャットダウン
	 */
	public void shutdown() {
		DebugLogger.outputDebugLog(TAG, "shutdown");
		unregisterReceiver();
		mCheetahAppDisplayStateManager
				.removeListener(mStateInfoDisplayStateListener);
	}

	private void registerReceiver() {
		// The null check means a repeated init registers only one receiver.
		if (mReceiver == null) {
			putDebugLog("AuthDispModeInfoReceiver registReceiver");
			mReceiver = new AuthDispModeInfoReceiver();
			mContext.registerReceiver(mReceiver, mReceiver.createFilter());
		}
	}

	private void unregisterReceiver() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			// Resetting to null lets a later init register a new receiver.
			mReceiver = null;
			putDebugLog("AuthDispModeInfoReceiver unregistReceiver");
		}
	}

	/**
	 * This does nothing when no task is current. For a SimpleInputInfoTask it closes the overlay
	 * and sends a cancel result with reason 0, and finish then runs from the client callback.
	 */
	public void cancel() {
		if (mInputTask != null) {
			mInputTask.cancel();
		}
	}

	private class AuthDispModeInfoReceiver extends AbstractDynamicBroadcastReceiver {

		private static final String INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_DISP_MODE_INFO
				= "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDispModeInfo";

		@Override
		public void onReceive(Context context, Intent intent) {

			if (INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_DISP_MODE_INFO.equals(intent
					.getAction())) {

				// The broadcast carries the resource as a HashMap under RESOURCE_OBJECT, which
				// AuthDispModeInfo wraps.
				AuthDispModeInfo authDispModeInfo =
						new AuthDispModeInfo((HashMap) intent
										.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));
				int inputType = authDispModeInfo.getInputType();
				Log.i(TAG, "onRcv[DID_CHANGE_RESOURCE.AuthDispModeInfo] iT[" + inputType + "] gT["
						+ authDispModeInfo.getGuidanceType() + "]");

				// If any blocking screen is displayed, no overlay is shown. Result 1 with reason 1
				// is sent, with no post-execute task.
				if (!isStartInputTask()) {
					sendCancelKeyboardInputInfoForLcdOff(null);
				} else {
					// This overwrites any earlier task reference. That earlier task's finish then
					// leaves mInputTask and the overlay alone, because it is no longer current.
					mInputTask = createInputTask(inputType);
					// An unknown input type stores null here, so nothing starts and the slot is
					// empty.
					if (mInputTask != null) {
						mInputTask.start();
					}
				}
			}
		}

		private boolean isStartInputTask() {
			putDebugLog("isStartInputTask auth[" + mLoginScreenControl.isAuthScreenDisplay()
					+ "] oneshot[" + mLoginScreenControl.isOneshotScreenDisplay() + "] stateInfo["
					+ mCheetahAppDisplayStateManager.isStateInfoDisplayed() + "]");
			// Returns true only when none of the three screens is displayed.
			return !mLoginScreenControl.isAuthScreenDisplay()
					&& !mLoginScreenControl.isOneshotScreenDisplay()
					&& !mCheetahAppDisplayStateManager.isStateInfoDisplayed();
		}

		private InputTask createInputTask(int inputType) {
			InputTask inputTask;
			// Maps 0 to ext info, 1 to user ID, 2 to password and 3 to PIN. For example, inputType
			// 2 gives an InputPasswordTask and 7 gives null.
			switch (inputType) {
			case 0:
				inputTask = new InputExtInfoTask();
				break;
			case 1:
				inputTask = new InputUserIdTask();
				break;
			case 2:
				inputTask = new InputPasswordTask();
				break;
			case 3:
				inputTask = new InputPinTask();
				break;
			default:
				inputTask = null;
				break;
			}
			return inputTask;
		}

		@Override
		public String getReceivePermission() {
			return null;
		}

		@Override
		public IntentFilter createFilter() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(INTENT_ACTION_DID_CHANGE_RESOURCE_AUTH_DISP_MODE_INFO);
			return intentFilter;
		}
	}

	private class StateInfoDisplayStateListenerImpl implements StateInfoDisplayStateListener {

		@Override
		public void notifyDisplayChanged(boolean disp) {
			// Only the state-info screen appearing cancels the current task. Its disappearance is
			// ignored.
			if (disp) {
				cancel();
			}
		}
	}

	/**
	 * Subclasses supply the screen to show, the input and cancel action names, and the extra key
	 * to read. This class holds the shared broadcast flow and the state handling.
	 */
	public abstract class SimpleInputInfoTask extends InputTask {

		private AbstractDynamicBroadcastReceiver mSimpleInputInfoReceiver = null;

		@Override
		public void start() {
			// The receiver is registered before the screen is shown and the state is set, so input
			// broadcasts can be caught once the screen appears.
			registerReceiver();
			displayInputScreen();
			setState(State.WAIT_FOR_INPUT);
		}

		@Override
		public void cancel() {
			mLoginScreenControl.closeScreenOverLui();
			sendCancelInputInfo();
		}

		/**
		 * The END check means only the first call unregisters and closes. Later calls from the
		 * result, cancel or timer-close paths do nothing.
		 */
		private void finish() {
			if (mState != State.END) {
				setState(State.END);
				unregisterReceiver();
				// The overlay is closed and the shared slot cleared only if this task is still the
				// current one.
				if (mInputTask == this) {
					mInputTask = null;
					mLoginScreenControl.closeScreenOverLui();
				}
			}
		}

		protected abstract void displayInputScreen();

		protected abstract String getInputItemFromIntent(Intent intent);

		protected abstract String getActionInputInfo();

		protected abstract String getActionCancelInputInfo();

		private void registerReceiver() {
			if (mSimpleInputInfoReceiver == null) {
				putDebugLog("registerReceiver SimpleInputInfoReceiver");
				mSimpleInputInfoReceiver = new SimpleInputInfoReceiver();
				mContext.registerReceiver(mSimpleInputInfoReceiver,
										  mSimpleInputInfoReceiver.createFilter());
			}
		}

		private void unregisterReceiver() {
			if (mSimpleInputInfoReceiver != null) {
				mContext.unregisterReceiver(mSimpleInputInfoReceiver);
				mSimpleInputInfoReceiver = null;
				putDebugLog("unregistReceiver SimpleInputInfoReceiver");
			}
		}

		private void sendInputInfo(String inputInfo) {
			// finish is handed to the client as the post-execute task, so the task ends only after
			// the client has handled the send.
			sendKeyboardInputInfo(inputInfo, new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		}

		private void sendCancelInputInfo() {
			sendCancelKeyboardInputInfo(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		}

		private void sendCancelInputInfoForLcdOff() {
			sendCancelKeyboardInputInfoForLcdOff(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		}

		private class SimpleInputInfoReceiver extends AbstractDynamicBroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.i(TAG, "onRcv[" + action + "] S[" + mState + "]");
				// Input counts only in WAIT_FOR_INPUT. Moving to SEND_INPUT_RESULT makes later
				// input or cancel broadcasts be ignored while the result is sent.
				if (getActionInputInfo().equals(action)) {
					if (mState == State.WAIT_FOR_INPUT) {
						String inputInfo = getInputItemFromIntent(intent);
						mLoginScreenControl.closeScreenOverLui();
						setState(State.SEND_INPUT_RESULT);
						sendInputInfo(inputInfo);
					}
				} else if (getActionCancelInputInfo().equals(action)) {
					// The state stays WAIT_FOR_INPUT here until finish sets END from the client
					// callback.
					if (mState == State.WAIT_FOR_INPUT) {
						mLoginScreenControl.closeScreenOverLui();
						sendCancelInputInfo();
					}
				} else if (ACTION_SKB_TIMER_CLOSE.equals(action)) {
					// The timer-close resource is read only while the task is waiting or sending.
					// Status 1 ends the task directly, without sending any keyboard result.
					if (mState != State.INIT && mState != State.END) {
						SkbTimerClose skbTimerClose = new SkbTimerClose(
								(HashMap) intent
										.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));
						int status = skbTimerClose.getStatus();
						putDebugLog("status[" + status + "]");
						if (status == 1) {
							finish();
						}
					}
				} else if (ACTION_SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF.equals(action)) {
					// Unlike the plain cancel, this sends result 1 with reason 1.
					if (mState == State.WAIT_FOR_INPUT) {
						mLoginScreenControl.closeScreenOverLui();
						sendCancelInputInfoForLcdOff();
					}
				}
			}

			@Override
			public String getReceivePermission() {
				return null;
			}

			@Override
			public IntentFilter createFilter() {
				// The filter is built from the subclass's action names, so each task type hears
				// only its own input and cancel pair plus the two shared actions.
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(getActionInputInfo());
				intentFilter.addAction(getActionCancelInputInfo());
				intentFilter.addAction(ACTION_SKB_TIMER_CLOSE);
				intentFilter.addAction(ACTION_SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF);
				return intentFilter;
			}
		}
	}

	public class InputExtInfoTask extends SimpleInputInfoTask {

		@Override
		protected void displayInputScreen() {
			mLoginScreenControl.displayInputExtInfoScreenOverLui();
		}

		@Override
		protected String getInputItemFromIntent(Intent intent) {
			// If the extra is absent this is null, and it is passed to the client unchanged.
			String extInfo = intent.getStringExtra("skb_string");
			return extInfo;
		}

		@Override
		protected String getActionInputInfo() {
			return ACTION_SCREEN_OVER_LUI_INPUT_EXT_INFO;
		}

		@Override
		protected String getActionCancelInputInfo() {
			return ACTION_SCREEN_OVER_LUI_CANCEL_EXT_INFO;
		}
	}

	public class InputUserIdTask extends SimpleInputInfoTask {

		@Override
		protected void displayInputScreen() {
			mLoginScreenControl.displayInputUserIdScreenOverLui();
		}

		@Override
		protected String getInputItemFromIntent(Intent intent) {
			String userId = intent.getStringExtra("user_id");
			return userId;
		}

		@Override
		protected String getActionInputInfo() {
			return ACTION_SCREEN_OVER_LUI_INPUT_USERID;
		}

		@Override
		protected String getActionCancelInputInfo() {
			return ACTION_SCREEN_OVER_LUI_CANCEL_INPUT_USERID;
		}
	}

	public class InputPasswordTask extends SimpleInputInfoTask {

		@Override
		protected void displayInputScreen() {
			mLoginScreenControl.displayInputPasswordScreenOverLui();
		}

		@Override
		protected String getInputItemFromIntent(Intent intent) {
			String password = intent.getStringExtra("password");
			return password;
		}

		@Override
		protected String getActionInputInfo() {
			return ACTION_SCREEN_OVER_LUI_INPUT_PASSWORD;
		}

		@Override
		protected String getActionCancelInputInfo() {
			return ACTION_SCREEN_OVER_LUI_CANCEL_INPUT_PASSWORD;
		}
	}

	public class InputPinTask extends SimpleInputInfoTask {

		@Override
		protected void displayInputScreen() {
			mLoginScreenControl.displayInputPinScreenOverLui();
		}

		@Override
		protected String getInputItemFromIntent(Intent intent) {
			String pin = intent.getStringExtra("pin");
			return pin;
		}

		@Override
		protected String getActionInputInfo() {
			return ACTION_SCREEN_OVER_LUI_INPUT_PIN;
		}

		@Override
		protected String getActionCancelInputInfo() {
			return ACTION_SCREEN_OVER_LUI_CANCEL_INPUT_PIN;
		}
	}

	// result: 0 = input, 1 = cancel / reason: 0 = normal, 1 = LCD off
	private void sendKeyboardInputInfo(String inputInfo, final Runnable postExecuteTask) {
		sendKeyboardInputInfo(0, inputInfo, 0, postExecuteTask);
	}

	private void sendCancelKeyboardInputInfo(final Runnable postExecuteTask) {
		// A cancel always sends an empty string as the input.
		sendKeyboardInputInfo(1, "", 0, postExecuteTask);
	}

	private void sendCancelKeyboardInputInfoForLcdOff(final Runnable postExecuteTask) {
		sendKeyboardInputInfo(1, "", 1, postExecuteTask);
	}

	private void sendKeyboardInputInfo(int result, final String inputInfo,
			int reason, final Runnable postExecuteTask) {
		// Every result goes through SingleCatsClient. The post-execute task is null when the
		// display-mode receiver sends the LCD-off cancel.
		mSingleCatsClient
				.sendKeyboardInputInfo(result, inputInfo, reason, postExecuteTask);

	}

	public static void putDebugLog(String msg) {
		if (DEBUG) {
			DebugLogger.outputDebugLog(TAG, "[DEBUG]" + msg);
		}
	}

}
