/*
 * Shows a login screen over other apps and drives it from broadcasts and from auth state changes.
 * ScreenEventReceiver is registered through registerReceiver, and setAuthInfo should be called
 * before display broadcasts arrive. It turns incoming actions into screen changes on
 * LoginScreenControl and into login or cancel requests to the logic server. While a screen is
 * shown, AuthStateChangeListener switches it between waiting, failed and closed as the state
 * manager reports progress. IC card password and PIN dialogs come in through
 * requestDisplayCustomAuthDialog and are held in DefaultAuthUiServerLogic, and the user's answers
 * come back as broadcasts. When color mode customization is on, the SdkAuthCustomUI draws the
 * screen instead, and UiCustomAuthReceiver listens for its cancel.
 */
package jp.co.velralio.advop.auth.common.screenoverapp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIClient;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIServer;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthInfoUtils;
import jp.co.velralio.advop.auth.common.StateChangeListener;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventDisplayCustomAuthDialog;
import jp.co.velralio.advop.auth.common.event.EventLoginRequest;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.custom.DefaultAuthUiServerLogic;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.advop.cats.resources.AuthInfo;

/**
 * Acts as the custom UI server for auth dialogs, but is registered with mLoginScreen only while a
 * non-color-mode screen is displayed, so dialog requests reach it only then.
 */
public class AuthScreenOverAppManager implements AbstractAuthCustomUIServer {

	// ===========================================================================
	// define
	// ===========================================================================
	private static final String TAG = "Auth:ScApMan";

	/**
	 * The two actions below ask for the screen to be shown or withdrawn; ScreenEventReceiver acts
	 * on them only when user auth management is on and the state is LOGOUT.
	 */
	private static final String ACTION_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.DISPLAY_LOGIN_SCREEN";
	private static final String ACTION_CANCEL_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.CANCEL_DISPLAY_LOGIN_SCREEN";

	/**
	 * Broadcast outward by cancel() after the screen has been closed.
	 */
	private static final String ACTION_NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN = "jp.co.velralio.advop.auth.NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN";

	// ic card start
	public static final String ACTION_ICC_INPUT_PASSWORD = "jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD";
	/**
	 * Public so that the screen side can send the IC card answers that ScreenEventReceiver routes
	 * to the receiveIcc methods.
	 */
	public static final String ACTION_ICC_INPUT_PIN = "jp.co.velralio.advop.auth.ICC_INPUT_PIN";
	public static final String ACTION_ICC_PASS_BACK = "jp.co.velralio.advop.auth.ICC_PIN_PASS_BACK";
	public static final String ACTION_ICC_PIN_BACK = "jp.co.velralio.advop.auth.ICC_PIN_BACK";
	// ic card end

	// ===========================================================================
	// action define
	// ===========================================================================
	public static String ACTION_REQUEST_LOGIN = "jp.co.velralio.advop.auth.START_LOGIN ";
	/**
	 * Matched by ScreenEventReceiver.onReceive and put into its filter when createFilter runs at
	 * registration.
	 */
	public static String ACTION_CLOSE_LOGIN_SCREEN = "jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH";
	public static String ACTION_REQUEST_LOGIN_CANCEL = "jp.co.velralio.advop.auth.CANCEL_LOGIN";
	public static String ACTION_CLOSE_LOGIN_FAIL_SCREEN = "jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ";
	public static String ACTION_REQUEST_DISPLAY_ICCARD_HAND_SCREEN = "jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE";


	/**
	 * The remaining fields are set by the constructor or the setters, or are created lazily; a
	 * null receiver field means that receiver is not registered.
	 */
	private Context mContext = null;

	private AbstractStateManager mStateManager = null;

	private AbstractAuthLogicServer mAuthLogicServer = null;

	private LoginScreenControl mLoginScreenControl = null;

	private AbstractDynamicBroadcastReceiver mScreenEventReceiver = null;

	private AbstractDynamicBroadcastReceiver mUiCustomAuthReceiver = null;

	/**
	 * A single instance, so that the add and remove calls on the state manager refer to the same
	 * listener.
	 */
	private StateChangeListener mStateChangeListener = new AuthStateChangeListener();

	/**
	 * Stays null until setAuthInfo; it is read by the display guard in ScreenEventReceiver, by
	 * displayLoginScreen and by the PIN screen.
	 */
	private AuthInfo mAuthInfo = null;

	private AuthService.IccState mIccState = null;

	private boolean mDeviceStatus = false;

	private SdkAuthCustomUI mLoginScreen = null;

	//ICカード関連
	private DefaultAuthUiServerLogic mUiServerLogic = null;

	/**
	 * コンストラクタ(外部からの参照をセットするのみ)
	 *
	 * @param context コンテキスト
	 */
	public AuthScreenOverAppManager(Context context, AbstractStateManager stateManager,
			AbstractAuthLogicServer authLogicServer, LoginScreenControl lsc, SdkAuthCustomUI sa) {
		mLoginScreenControl = lsc;
		mStateManager = stateManager;
		mAuthLogicServer = authLogicServer;
		mContext = context;
		mLoginScreen = sa;
		// Given this object so that it can report back to this server.
		mUiServerLogic = new DefaultAuthUiServerLogic(this);
	}

	/**
	 * Dynamic Broadcast Receiverの登録を行う。
	 */
	public void registerReceiver() {
		DebugLogger.outputDebugLog(this, "registerReceiver");
		// The null check makes repeated calls register only once.
		if (mScreenEventReceiver == null) {
			mScreenEventReceiver = new ScreenEventReceiver();
			// Registered without a broadcast permission, unlike UiCustomAuthReceiver.
			mContext.registerReceiver(mScreenEventReceiver, mScreenEventReceiver.createFilter());
		}

	}

	/**
	 * Dynamic Broadcast Receiverの登録解除を行う。
	 */
	public void unregisterReceiver() {
		DebugLogger.outputDebugLog(this, "unregisterReceiver");
		if (mScreenEventReceiver != null) {
			mContext.unregisterReceiver(mScreenEventReceiver);
			// Clearing the field lets a later registerReceiver register again.
			mScreenEventReceiver = null;
		}
	}

	private void registerUiCustomAuthReceiver() {
		// Reached only from the color mode display path; closeScreen undoes it.
		if (mUiCustomAuthReceiver == null) {
			DebugLogger.outputDebugLog(this, "registerUiCustomAuthReceiver");
			mUiCustomAuthReceiver = new UiCustomAuthReceiver();
			// A sender must hold the receiver's permission; the null handler means onReceive runs
			// on the main thread.
			mContext.registerReceiver(mUiCustomAuthReceiver, mUiCustomAuthReceiver.createFilter(),
					mUiCustomAuthReceiver.getReceivePermission(), null);
		}
	}

	private void unregisterUiCustomAuthReceiver() {
		if (mUiCustomAuthReceiver != null) {
			mContext.unregisterReceiver(mUiCustomAuthReceiver);
			mUiCustomAuthReceiver = null;
		}
	}

	/**
	 * 認証情報をセットする。
	 *
	 * @param authInfo 認証情報
	 */
	public void setAuthInfo(AuthInfo authInfo) {
		mAuthInfo = authInfo;
	}

	/**
	 * ICカード情報をセットする。
	 *
	 * @param iccState ICカード情報
	 */
	public void setIccStatus(AuthService.IccState iccState) {
		mIccState = iccState;
	}

	/**
	 * 装置有無の情報をセットする。
	 *
	 * @param icDevice IC装置有無
	 */
	public void setDeviceStatus(boolean icDevice) {
		mDeviceStatus = icDevice;
	}

	/**
	 * ログイン画面を表示する。
	 */
	private void displayLoginScreen() {
		// In color mode the custom UI draws the screen, so LoginScreenControl is left alone; the
		// last two arguments are passed as empty strings.
		if (!isColorModeAuthCustomize()) {
			mLoginScreenControl.displayLoginScreen(mAuthInfo, mDeviceStatus, mIccState, "", "");
		}
	}

	/**
	 * ICカードの手差しログイン画面を表示する。
	 */
	private void displayIcCardHandLoginScreen() {
		// Acts only when getScreenState() returns 6; in any other state the broadcast has no
		// effect.
		if(mLoginScreenControl.getScreenState() == 6){
			mLoginScreenControl.displayLoginScreenIc();
		}
	}

	/**
	 * ログイン中画面を表示する。
	 */
	private void displayLoginWaitingScreen() {
		if (!isColorModeAuthCustomize()) {
			mLoginScreenControl.displayLoginWaiting();
		}
	}

	/**
	 * ログイン失敗画面を表示する。
	 *
	 * @param eventNotifyState ステートイベント
	 */
	private void displayLoginFailScreen(EventNotifyState eventNotifyState) {
		if (!isColorModeAuthCustomize()) {
			// Passes the error from the state event, with both numeric arguments set to 0.
			mLoginScreenControl.displayLoginFail(eventNotifyState.getError(), 0, 0);
		}
	}

	/**
	 * ステート通知リスナーを登録する。
	 */
	private void addStateChangeListener() {
		DebugLogger.outputDebugLog(this, "addStateChangeListener");
		mStateManager.addStateChangeListener(mStateChangeListener);

	}

	/**
	 * ステート通知リスナーの登録を解除する。
	 */
	private void removeStateChangeListener() {
		DebugLogger.outputDebugLog(this, "removeStateChangeListener");
		mStateManager.removeStateChangeListener(mStateChangeListener);
	}

	/**
	 * Closes first and then announces the cancel. The close button, the cancel display broadcast
	 * and UiCustomAuthReceiver all reach this method.
	 */
	public void cancel() {
		closeScreen();
		sendNotifyCancelDisplayLoginScreen();
	}

	/**
	 * ログイン画面を閉じる
	 */
	private void closeScreen() {
		// Mirrors the two display branches: in color mode it unregisters the custom receiver and
		// turns forced display off; otherwise it closes the LoginScreenControl display.
		if (isColorModeAuthCustomize()) {
			unregisterUiCustomAuthReceiver();
			mLoginScreen.notifyForceDispAuthScreen(false, EventNotifyState.ForceDispReason.COLOR_MODE);
		} else {
			// When the screen state is 9, 8 or 3, the dialog held in mUiServerLogic is cancelled
			// before the display closes.
			if(mLoginScreenControl.getScreenState() == 9 || mLoginScreenControl.getScreenState() == 8 || mLoginScreenControl.getScreenState() == 3){
				mUiServerLogic.inputDialogCancelFromWebAPI();
			}
			mLoginScreenControl.closeDisplay();
		}
		// Both branches detach the state listener and the server registration, so later state
		// changes no longer move this screen.
		removeStateChangeListener();
		mLoginScreen.unregisterAuthCustomUiServer(this);
	}

	/**
	 * ログイン画面キャンセル通知を送信する。
	 */
	private void sendNotifyCancelDisplayLoginScreen() {
		// The intent carries only the action, with no extras and no target package.
		Intent intent = new Intent();
		intent.setAction(ACTION_NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN);
		mContext.sendBroadcast(intent);
		Log.d(TAG, "send NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN");
	}

	/**
	 * カラーモード利用を判定する
	 *
	 * @return 利用される場合はtrue
	 */
	private boolean isColorModeAuthCustomize() {
		// Read again on every call, so each display or close decision uses the current custom
		// data.
		return AuthCustomInfo.getInstance().getAuthCustomData().isColorModeAuthScreenCustomize();
	}

	// ic card start
	/**
	 * ICカードのPIN入力を受け付ける
	 *
	 * @param intent Intent
	 */
	private void receiveIccInputPin(Intent intent) {
		// Shows the waiting screen before handing over the PIN; getStringExtra yields null when
		// the "pin" extra is absent.
		mLoginScreenControl.displayLoginWaiting();
		mUiServerLogic.inputPinFromWebAPI(intent.getStringExtra("pin"));
	}

	/**
	 * ICカードのPIN後退を受け付ける
	 */
	private void receiveIccPinBack() {
		// Cancels the held dialog, then returns to the login screen, which displayLoginScreen
		// skips in color mode.
		mUiServerLogic.inputDialogCancelFromWebAPI();
		displayLoginScreen();
	}

	/**
	 * ICカードのパスワード入力を受け付ける
	 *
	 * @param intent Intent
	 */
	private void receiveIccInputPass(Intent intent) {
		mLoginScreenControl.displayLoginWaiting();
		// Same order as the PIN path, with the "password" extra.
		mUiServerLogic.inputPasswordFromWebAPI(intent.getStringExtra("password"));
	}

	/**
	 * ICカードのパスワード後退を受け付ける
	 */
	private void receiveIccPassBack() {
		mUiServerLogic.inputDialogCancelFromWebAPI();
		displayLoginScreen();
	}

	@Override
	public void notifyReturnAuthInputDataFromCustomDialog(EventCcsResponse eventCcsResponse) {
	}

	@Override
	public void requestDisplayCustomAuthDialog(AbstractAuthCustomUIClient client, EventDisplayCustomAuthDialog param) {
		// Only requests whose getDisplay() is true are handled; other requests and other dialog
		// types fall through with no effect.
		Log.d(TAG,"requestDisplayCustomAuthDialog");
		//パスワード画面
		if(param.getDialogType() == EventDisplayCustomAuthDialog.DialogType.PASSWORD && param.getDisplay() == true) {
			// The client and param are stored first, so the answers that come later by broadcast
			// reach this client.
			mUiServerLogic.set(client, param);
			receiveInputPassReq();
		}
		//PIN番号画面
		else if(param.getDialogType() == EventDisplayCustomAuthDialog.DialogType.PIN && param.getDisplay() == true) {
			mUiServerLogic.set(client, param);
			receiveInputPinReq();
		}
		//PINエラー画面
		else if(param.getDialogType() == EventDisplayCustomAuthDialog.DialogType.PIN_ERROR && param.getDisplay() == true) {
			mUiServerLogic.set(client, param);
			receivePinFail();
		}
	}

	/**
	 * ダイアログでPINだった場合のイベント処理
	 */
	private void receiveInputPinReq() {
		// Whether the PIN screen accepts letters is taken from the current auth info.
		mLoginScreenControl.displayInputPinScreen(AuthInfoUtils.isPinAlpha(mAuthInfo));
	}

	/**
	 * ダイアログでPINだった場合のイベント処理(ICカード特有のもの)
	 * PINが範囲外の時
	 */
	private void receivePinFail() {
		Log.d(TAG, "receivePinFail code[" + "]");
		// Drops the held dialog, then shows the fail screen with an empty code and reason 0.
		mUiServerLogic.inputDialogCancelFromWebAPI();
		displayLoginFail("", 0);
	}

	/**
	 * ログイン失敗画面に遷移する
	 *
	 * @param code 失敗理由コード
	 * @param reason 失敗理由
	 */
	protected void displayLoginFail(String code, int reason) {
		// The third argument is always 0 here.
		mLoginScreenControl.displayLoginFail(code, reason, 0);
	}

	private void receiveInputPassReq() {
		mLoginScreenControl.displayInputPassScreen();
	}


	private class UiCustomAuthReceiver extends AbstractDynamicBroadcastReceiver {

		private static final String ACTION_NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN = "jp.co.velralio.advop.auth.custom.ui.NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This is the only action handled. cancel() reaches closeScreen, which in color mode
			// unregisters this receiver.
			if (ACTION_NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN.equals(action)) {
				Log.i(TAG, "onRcv[NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN]");
				cancel();
			}
		}

		@Override
		public IntentFilter createFilter() {

			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN);
			return filter;
		}

		@Override
		public String getReceivePermission() {
			// A sender must hold this permission for its broadcast to be delivered here.
			return "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";
		}

	}

	/**
	 * 画面表示に関するイベントを受け取るBroadcastReceiver
	 */
	private class ScreenEventReceiver extends AbstractDynamicBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.i(TAG, "onRcv[" + action + "]");

			// Display happens only when user auth management is on and the state is LOGOUT;
			// otherwise the request is logged and ignored.
			if (ACTION_DISPLAY_LOGIN_SCREEN.equals(action)) {
				if (AuthInfoUtils.nowUserAuthManagement(mAuthInfo)
						&& EventNotifyState.AuthState.LOGOUT == mStateManager.getAuthState()) {
					Log.d(TAG, "do Display");

					// The listener is added before the screen appears, so state changes from the
					// coming login already drive it.
					addStateChangeListener();

					//カラーモード利用確認
					if (isColorModeAuthCustomize()) {
						registerUiCustomAuthReceiver();
						mLoginScreen.notifyForceDispAuthScreen(true, EventNotifyState.ForceDispReason.COLOR_MODE);
					} else {
						//ログイン画面表示
						displayLoginScreen();
						// Registered only on the non-color path, so IC card dialog requests arrive
						// only while LoginScreenControl owns the screen.
						mLoginScreen.registerAuthCustomUiServer(AuthScreenOverAppManager.this);
					}
				} else {
					Log.d(TAG, "do not Display");
				}
			} else if (ACTION_CANCEL_DISPLAY_LOGIN_SCREEN.equals(action)) {
				// Uses the same guard as display, so a cancel arriving in any other state is
				// ignored.
				if (AuthInfoUtils.nowUserAuthManagement(mAuthInfo)
						&& EventNotifyState.AuthState.LOGOUT == mStateManager.getAuthState()) {
					cancel();
				}
			} else if (ACTION_REQUEST_LOGIN.equals(action)) {
				// Each extra is null when absent and is passed on as is.
				String user = intent.getStringExtra("user_id");
				String pass = intent.getStringExtra("password");
				String skb_string = intent.getStringExtra("skb_string");
				// The password is masked in the log, but the user id and extension info are
				// written as received.
				DebugLogger.outputDebugLog(this, "userId[" + user + "] password["
						+ "***" + "] extensionInfo[" + skb_string + "]");
				EventLoginRequest loginRequest = new EventLoginRequest();
				loginRequest.setUserID(user);
				loginRequest.setPassword(pass);
				loginRequest.setExtensionInfo(skb_string);
				// Passes null as the first argument and returns at once; the outcome comes back
				// through AuthStateChangeListener.
				mAuthLogicServer.requestLogin(null, loginRequest);

			} else if (ACTION_CLOSE_LOGIN_SCREEN.equals(action)) {
				cancel();
			} else if (ACTION_REQUEST_LOGIN_CANCEL.equals(action)) {
				mAuthLogicServer.requestLoginCancel(null);
			} else if (ACTION_CLOSE_LOGIN_FAIL_SCREEN.equals(action)) {
				// Leaving the fail screen goes back to the login screen.
				displayLoginScreen();
			} else if (ACTION_REQUEST_DISPLAY_ICCARD_HAND_SCREEN.equals(action)) {
				// Reaches the IC card screen only through the screen state check in
				// displayIcCardHandLoginScreen.
				displayIcCardHandLoginScreen();
			} else if (ACTION_ICC_INPUT_PASSWORD.equals(action)) {
				receiveIccInputPass(intent);
			} else if (ACTION_ICC_INPUT_PIN.equals(action)) {
				receiveIccInputPin(intent);
			} else if (ACTION_ICC_PASS_BACK.equals(action)) {
				receiveIccPassBack();
			} else if (ACTION_ICC_PIN_BACK.equals(action)) {
				receiveIccPinBack();
			}
		}

		//@formatter:off
		@Override
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_DISPLAY_LOGIN_SCREEN);
			filter.addAction(ACTION_CANCEL_DISPLAY_LOGIN_SCREEN);
			filter.addAction(ACTION_REQUEST_LOGIN);
			filter.addAction(ACTION_CLOSE_LOGIN_SCREEN);
			filter.addAction(ACTION_REQUEST_LOGIN_CANCEL);
			filter.addAction(ACTION_CLOSE_LOGIN_FAIL_SCREEN);
			filter.addAction(ACTION_REQUEST_DISPLAY_ICCARD_HAND_SCREEN);
			filter.addAction(ACTION_ICC_INPUT_PASSWORD);
			filter.addAction(ACTION_ICC_INPUT_PIN);
			filter.addAction(ACTION_ICC_PASS_BACK);
			filter.addAction(ACTION_ICC_PIN_BACK);
			return filter;
		}
		//@formatter:on

		@Override
		public String getReceivePermission() {
			return null;
		}
	}


	/**
	 * ログイン状態の変更を受け取るリスナー
	 * <p>ログイン状態から処理を行う</p>
	 */
	private class AuthStateChangeListener implements StateChangeListener {

		// ===========================================================================
		// method
		// ===========================================================================
		@Override
		public void notifyStateChanged(EventNotifyState eventNotifyState) {
			// A null event is ignored.
			if (eventNotifyState != null) {
				DebugLogger.outputDebugLog(this, "notifyStateChanged state["
						+ eventNotifyState.getState() + "] trigger["
						+ eventNotifyState.getTrigger() + "]");
				switch (eventNotifyState.getState()) {
					case LOGIN_OPERATING: //ログイン中
						displayLoginWaitingScreen();
						break;
					case LOGOUT: //未ログイン
						// A LOGOUT shows the fail screen only when its trigger is "login_failed";
						// any other logout leaves the screen unchanged.
						if ("login_failed"
								.equals(eventNotifyState.getTrigger())) {
							displayLoginFailScreen(eventNotifyState);
						}
						break;
					case LOGIN: //ログイン済み
						// A successful login closes the screen and detaches it, but unlike
						// cancel() it sends no cancel broadcast.
						closeScreen();
						break;
					default:
						break;
				}
			}
		}
	}

}
