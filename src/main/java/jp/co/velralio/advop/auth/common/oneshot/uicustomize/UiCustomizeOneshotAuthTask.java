/*
 * Runs one customized-UI one-shot authentication as a OneshotAuthTask. request stores the caller
 * packages and the notifier, registers a receiver and moves from INIT to INPUT_WAITING. A login
 * broadcast or IC card info moves the task to LOGIN_OPERATING and calls requestUserAuth; a failed
 * login or a login cancel returns it to INPUT_WAITING, while a full cancel reports a user-cancel
 * failure and ends the task through taskfinish. Every status change goes through setStatus, which
 * turns IC card login and the one-shot display on only in INPUT_WAITING. mStatus is private and no
 * code here sets INIT again, so each instance accepts one request.
 */
package jp.co.velralio.advop.auth.common.oneshot.uicustomize;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyOneshotAuthState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthResult;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthResultCreator;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthResultNotifier;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthTask;
import jp.co.velralio.advop.cats.resources.IccardAuthInfo;

/**
 * カスタマイズUIからの「認証UIへの認証依頼要求」機能を実装するクラス
 */
public class UiCustomizeOneshotAuthTask extends OneshotAuthTask {

	private static final String TAG = "Auth:UOAT";

	/**
	 * ユーザID、デバイスID、解錠権限ID共通のログインユーザID属性ID
	 */
	private static final String USER_ID = "user_id";

	/**
	 * パースワードのログインユーザ情報属性ID
	 */
	private static final String PASSWORD = "password";

	/**
	 * 拡張認証機能の認証情報属性ID
	 */
	private static final String EXTENSION_INFO = "extension_info";

	/**
	 * 認証デバイスの認証情報属性ID
	 */
	private static final String AUTH_DEVICE = "auth_device";

	/**
	 * カスタマイズUIからの認証要求のアクション
	 */
	private static final String ACTION_REQ_ONESHOT_AUTH_LOGIN = "jp.co.velralio.advop.auth.custom.ui.REQ_ONESHOT_AUTH_LOGIN";

	/**
	 * カスタマイズUIからの認証要求キャンセルのアクション
	 */
	private static final String ACTION_REQ_CANCEL_ONESHOT_AUTH_LOGIN = "jp.co.velralio.advop.auth.custom.ui.REQ_CANCEL_ONESHOT_AUTH_LOGIN";

	/**
	 * カスタマイズUIからの認証依頼キャンセルのアクション
	 */
	private static final String ACTION_REQ_CANCEL_ONESHOT_AUTH = "jp.co.velralio.advop.auth.custom.ui.REQ_CANCEL_ONESHOT_AUTH";

	/**
	 * ステータス
	 */
	private enum Status {
		/**
		 * 初期状態。
		 */
		INIT,
		/**
		 * ユーザIDとパスワードの入力待ち
		 */
		INPUT_WAITING,
		/**
		 * 認証実行中
		 */
		LOGIN_OPERATING,
		/**
		 * Broadcast受信待ち終了状態
		 */
		END
	}



	/**
	 * ステータス
	 */
	private Status mStatus = Status.INIT;

	/**
	 * カスタマイズUIからの認証依頼を受け取るためのレシーバー
	 */
	private AbstractDynamicBroadcastReceiver mOneshotAuthReceiver = null;

	/**
	 * コンテキスト
	 */
	private Context mContext = null;

	/**
	 * ログイン画面抽象クラス
	 */
	private AbstractLoginScreen mLoginScreen = null;

	/**
	 * ICカード登録、削除状態を取得する為のオブジェクト
	 */
	private ControllerIcCardStatusManager mControllerIcCardStatusManager = null;

	/**
	 * コンストラクタ。
	 * @param context コンテキスト
	 * @param loginScreenControl
	 * @param singleCatsClient
	 */
	public UiCustomizeOneshotAuthTask(Context context,
			LoginScreenControl loginScreenControl, AbstractLoginScreen loginScreen,
			ControllerIcCardStatusManager controllerIcCardStatusManager,
			SingleCatsClient singleCatsClient) {
		// The superclass gets the context, the controller and the client; this class keeps its own
		// context and login screen for registering receivers and sending notifications.
		super(context, loginScreenControl, singleCatsClient);

		mContext = context;
		mLoginScreen = loginScreen;
		mControllerIcCardStatusManager = controllerIcCardStatusManager;
	}

	/**
	 * Leaves the status as it is, so a finished task stays in END.
	 */
	@Override
	public void restart() {

	}

	@Override
	public void request(String pPackageName, String pResultPackageName, OneshotAuthResultNotifier pResultNotifier) {
		Log.d(TAG, "request packageName["+pPackageName+"] resultPackageName["+pResultPackageName+"] mStatus["+mStatus+"]");

		// Any status other than INIT ignores the call, so a second request, or one after
		// taskfinish has set END, changes nothing.
		if (mStatus != Status.INIT) {
			return;
		}
		// The status changes first, so setStatus turns on IC card login before the receiver can
		// deliver any broadcast.
		setStatus(Status.INPUT_WAITING);

		// The inherited fields are filled before the receiver is registered, so a cancel that
		// arrives right away already has the package names for its failure result.
		mPackageName = pPackageName;
		mResultPackageName = pResultPackageName;
		mResultNotifier = pResultNotifier;

		registerReceiver();

		// Lifts the auth screen restriction and announces START; taskfinish undoes both, in the
		// opposite order.
		sendAuthScreenRestrictState(false);
		sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.ONESHOT_AUTH_START);
	}

	/**
	 * カスタマイズUIからの「認証UIへの認証依頼要求」機能のOneshotAuthReceiver登録。
	 */
	private void registerReceiver() {

		if(mOneshotAuthReceiver == null) {
			DebugLogger.outputDebugLog(TAG, "registerReceiver");

			mOneshotAuthReceiver = new UiCustomizeOneshotAuthReceiver();
			// Senders need the receiver's permission, and the null scheduler makes onReceive run
			// on the main thread.
			mContext.registerReceiver(
					mOneshotAuthReceiver,
					mOneshotAuthReceiver.createFilter(), mOneshotAuthReceiver.getReceivePermission(), null);
		}
	}

	/**
	 * カスタマイズUIからの「認証UIへの認証依頼要求」機能のBroadcastReceiver登録解除。
	 */
	private void unregisterReceiver() {

		if(mOneshotAuthReceiver != null) {
			DebugLogger.outputDebugLog(TAG, "unregisterReceiver");

			mContext.unregisterReceiver(mOneshotAuthReceiver);
			mOneshotAuthReceiver = null;
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void receiveChangedAuthDeviceStatus() {
	}

	@Override
	protected boolean canCancel() {
		// Cancelling is allowed in both active statuses, but not in INIT or END.
		return mStatus == Status.INPUT_WAITING || mStatus == Status.LOGIN_OPERATING;
	}

	@Override
	protected void taskfinish() {
		// END is set before the receiver is removed, so setStatus turns off IC card login and the
		// one-shot display first.
		setStatus(Status.END);
		unregisterReceiver();

		sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.ONESHOT_AUTH_END);
		sendAuthScreenRestrictState(true);
	}

	/**
	 * ACTION_REQ_ONESHOT_AUTH_LOGINが送信された時、カスタマイズUIで受け付けたユーザID、パスワード、拡張認証で利用する情報を元に
	 * 認証を行う。
	 * @param intent
	 */
	private void receiveReqOneshotAuthLogin(Intent intent) {

		// Only one login runs at a time: a second login during LOGIN_OPERATING, or any login after
		// END, is dropped.
		if (mStatus != Status.INPUT_WAITING) {
			return;
		}
		sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.LOGIN_OPERATING);
		setStatus(Status.LOGIN_OPERATING);

		String userID = intent.getStringExtra(USER_ID);
		String password = intent.getStringExtra(PASSWORD);
		String extCredential = intent.getStringExtra(EXTENSION_INFO); // SKBの情報
		String authDevice = intent.getStringExtra(AUTH_DEVICE);

		DebugLogger.outputDebugLog(TAG, "userID[" + userID + "] password[" + (password == null ? "null" : "***") + "] authDevice[" + authDevice + "]"+"extCredential["+extCredential+"]");

		// パスワード未指定の場合は空文字とする
		if (password == null) {
			password = "";
		}

		// extCredential and authDevice are passed on as received, which may be null; only the
		// password gets a default.
		requestUserAuth(userID, password, extCredential, authDevice);
	}

	/**
	 * ACTION_REQ_CANCEL_ONESHOT_AUTH_LOGINが送信された時、入力待ち状態に戻し、
	 * 実行中の認証要求の結果を無効にする。
	 * @param intent
	 */
	private void receiveReqCancelOneshotAuthLogin(Intent intent) {

		// This only has an effect while a login is running; in INPUT_WAITING there is nothing to
		// withdraw.
		if (mStatus != Status.LOGIN_OPERATING) {
			return;
		}
		// START is sent again so the login screen shows input waiting, the same as right after
		// request.
		sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.ONESHOT_AUTH_START);
		setStatus(Status.INPUT_WAITING);

		// The login already sent is not recalled here; only the inherited request id changes, once
		// for each cancel.
		mUserAuthRequestId++;
	}

	/**
	 * ACTION_REQ_CANCEL_ONESHOT_AUTHが送信された時、カスタマイズUIからの認証依頼状態を解除し、
	 * 結果通知でユーザキャンセルによる失敗を送信する。
	 * @param intent
	 */
	private void receiveReqCancelOneshotAuth(Intent intent) {

		// A full cancel is accepted only while waiting for input, so during LOGIN_OPERATING a
		// login cancel must come first to return the task to INPUT_WAITING.
		if (mStatus != Status.INPUT_WAITING) {
			return;
		}

		// The result goes to notifyResult before taskfinish sends the END event and restricts the
		// screen.
		OneshotAuthResult result = OneshotAuthResultCreator.createFailResultByUserCancel(mPackageName, mResultPackageName);
		notifyResult(result);

		taskfinish();
	}

	/**
	 * ワンショットでのログイン処理中にtrueを返す。
	 * @return
	 */
	@Override
	protected boolean nowLoginProcessing() {
		return mStatus == Status.LOGIN_OPERATING;
	}

	/**
	 * 引数で指定された状態に変更する。
	 * @param pstatus
	 */
	private void setStatus(Status pstatus) {
		Log.d(TAG, "setStatus previous[" + mStatus + "] next[" + pstatus + "]");
		mStatus = pstatus;

		// Example: request sets INPUT_WAITING, so IC card login is on; a login broadcast sets
		// LOGIN_OPERATING, so it stays off until displayLoginFail returns to INPUT_WAITING.
		if (mStatus == Status.INPUT_WAITING) {
			setIcCardLoginStatus(true);
			mControllerIcCardStatusManager.setOneshotDisplayState(true);
		}
		else {
			mControllerIcCardStatusManager.setOneshotDisplayState(false);
			setIcCardLoginStatus(false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void displayLoginFail(String principal, int failNum) {
		// The failed principal is carried in the event, and returning to INPUT_WAITING lets the
		// customized UI send a new login broadcast.
		sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.LOGIN_FAILED, principal);

		SoundGenerator.soundInvalidity();
		setStatus(Status.INPUT_WAITING);
	}

	/**
	 * Passes a null principal; only displayLoginFail uses the two-argument form, for LOGIN_FAILED.
	 */
	private void sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State state) {
		sendNotifyOneshotAuthStateChanged(state, null);
	}

	/**
	 * ワンショット動作の状態変化をログイン画面へ通知する。
	 * @param state
	 * @param failedPrincipal ログイン失敗時に通知する値
	 */
	private void sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State state, String failedPrincipal) {
		EventNotifyOneshotAuthState ev = new EventNotifyOneshotAuthState(state, failedPrincipal);
		mLoginScreen.notifyOneshotAuthStateChanged(ev);
	}

	/**
	 * 認証画面の制限状態をログイン画面へ通知する。
	 * @param isRestricting
	 */
	private void sendAuthScreenRestrictState(boolean isRestricting) {
		mLoginScreen.notifyOneshotAuthScreenRestrictState(isRestricting);
	}

	/**
	 * ICカードの認証情報を元に認証を行う。
	 * @param icCardAuthInfo
	 */
	private void receiveIcCardAuthInfo(IccardAuthInfo icCardAuthInfo) {

		String userID = icCardAuthInfo.getUserID();
		String password = icCardAuthInfo.getPassword();
		// IC card logins use this fixed device text instead of the auth_device extra that
		// customized UI logins use.
		String authDevice = "iccard";

		DebugLogger.outputDebugLog(TAG, "userID[" + userID + "] password[" + (password == null ? "null" : "***") + "]");

		// Unlike the broadcast handlers, this path does not check the status; it runs whenever the
		// receiver is registered, which is between request and taskfinish.
		sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.LOGIN_OPERATING);
		setStatus(Status.LOGIN_OPERATING);

		requestUserAuth(userID, password, null, authDevice);
	}

	/**
	 * カスタマイズUIからの「認証UIへの認証依頼要求」機能のAndroid BroadcastReceiver。
	 */
	class UiCustomizeOneshotAuthReceiver extends AbstractDynamicBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// One receiver handles four actions; for the IC card resource change, the
			// RESOURCE_OBJECT extra is a HashMap that is turned into IccardAuthInfo.
			if(ACTION_REQ_ONESHOT_AUTH_LOGIN.equals(intent.getAction())) {
				Log.i(TAG, "onRcv[REQ_ONESHOT_AUTH_LOGIN] s[" + String.valueOf(mStatus) + "]");
				receiveReqOneshotAuthLogin(intent);
			} else if(ACTION_REQ_CANCEL_ONESHOT_AUTH_LOGIN.equals(intent.getAction())) {
				Log.i(TAG, "onRcv[REQ_CANCEL_ONESHOT_AUTH_LOGIN] s[" + String.valueOf(mStatus) + "]");
				receiveReqCancelOneshotAuthLogin(intent);
			} else if(ACTION_REQ_CANCEL_ONESHOT_AUTH.equals(intent.getAction())) {
				Log.i(TAG, "onRcv[REQ_CANCEL_ONESHOT_AUTH] s[" + String.valueOf(mStatus) + "]");
				receiveReqCancelOneshotAuth(intent);
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.IccardAuthInfo".equals(intent.getAction())) {
				@SuppressWarnings("unchecked")
				IccardAuthInfo icCardAuthInfo = new IccardAuthInfo((HashMap<String, Object>) intent.getSerializableExtra("RESOURCE_OBJECT"));
				receiveIcCardAuthInfo(icCardAuthInfo);
			}
		}

		@Override
		public IntentFilter createFilter() {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(ACTION_REQ_ONESHOT_AUTH_LOGIN);
			intentFilter.addAction(ACTION_REQ_CANCEL_ONESHOT_AUTH_LOGIN);
			intentFilter.addAction(ACTION_REQ_CANCEL_ONESHOT_AUTH);
			intentFilter.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.IccardAuthInfo");

			return intentFilter;
		}

		@Override
		public String getReceivePermission() {
			// Senders need this permission, which is the same string the legacy manager's
			// receivers use.
			return "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";
		}
	}
}
