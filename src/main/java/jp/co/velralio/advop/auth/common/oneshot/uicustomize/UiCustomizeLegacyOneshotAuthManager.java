/*
 * Connects a customized UI to the login flow through two broadcast receivers. One receiver tracks
 * authentication window broadcasts and keeps mCurrentAuthWindow. It switches mStatus between
 * NOT_REQUESTING and REQUESTING when the window enters or leaves a pair that isOneshotLoginScreen
 * accepts, and tells the login screen with a start or end event. The other receiver takes login
 * and cancel requests, and a login is passed to SingleCatsClient only while REQUESTING, along with
 * the current window's kind and stat. Callers pair registerReceiver with unregisterReceiver, and
 * setAuthInfo decides which client call a login uses.
 */
package jp.co.velralio.advop.auth.common.oneshot.uicustomize;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AuthInfoUtils;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyOneshotAuthState;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthWindowInfo;

/**
 * カスタマイズUIからの「認証UIへの認証依頼要求」に対応するクラス。
 * ワンショット動作が終わっても有効となるようにしたものを提供する。
 * このクラスは対応したカスタマイズUIがインストールされたアプリに対して提供する
 * 「認証UIへの認証依頼要求」機能を提供する。
 * Authアプリに対してワンショット動作の状態遷移のイベント通知機能も提供する
 */
public class UiCustomizeLegacyOneshotAuthManager {

	/**
	 * Only the window receiver changes this value, never a customized UI broadcast, and it decides
	 * whether login requests are passed on.
	 */
	private enum Status {
		NOT_REQUESTING,
		REQUESTING,
	}

	/**
	 * 認証画面における状態遷移を表すクラス
	 */
	private class AuthWindow{

		/**
		 * ユーザー認証画面の状態
		 */
		private int stat = 0;

		/**
		 * ログイン種別
		 */
		private int kind = 0;

		/**
		 * コンストラクタ
		 */
		public AuthWindow(int _stat, int _kind) {
			stat = _stat;
			kind = _kind;
		}

		/**
		 * コンストラクタ
		 * @param authWindowInfo
		 */
		public AuthWindow(AuthWindowInfo authWindowInfo) {
			stat = authWindowInfo.getStat();
			kind = authWindowInfo.getKind();
		}

		/**
		 * @return statを取得します。
		 */
		public int getStat() {
			return stat;
		}

		/**
		 * @return kindを取得します。
		 */
		public int getKind() {
			return kind;
		}

		/**
		 * ワンショット導線で動く（共通基盤で制御する）ログイン画面かを判断する
		 * @return　ログイン画面である場合、trueを返す。
		 */
		public boolean isOneshotLoginScreen() {
			// Only kind 2 with stat 1, 2, 3 or 7 gives true; for example kind 2 stat 7 gives true,
			// while kind 1 stat 1 or kind 2 stat 4 gives false. AuthWindowInfoReceiver uses this
			// result to detect both start and end transitions.
			DebugLogger.outputDebugLog(TAG, "isOneshotLoginScreen stat[" + stat + "] kind[" + kind+ "]");

			// ログイン種別が2で、画面状態が1, 2, 3, 7のいずれかの場合に対象とする
			return (kind == 2
					&& (stat == 1 || stat == 2
					|| stat == 3 || stat == 7));
		}
	}

	private static final String TAG = "Auth:ULOAMan";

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
	 * 操作部認証による認証要求であることを示す
	 */
	private static final int GW_CCS_CHEETAH_AUTH_DEVICE_MANUAL = 1;

	/**
	 * 拡張認証による認証要求であることを示す
	 */
	private static final int GW_CCS_CHEETAH_AUTH_DEVICE_EXT = 2;

	/**
	 * 認証試行しないことを示す
	 */
	private static final int GW_CCS_CHEETAH_AUTH_DEVICE_NONE = 0;

	/**
	 * カスタマイズUIからの認証UIへの認証依頼で機器操作していることを示す
	 */
	private static final String SOP_EXT_DEVICE = "sopExtDevice";

	/**
	 * ワンショット動作のログイン成功、失敗のイベントを検出するため、AuthWindowInfoを通知してもらう必要がある。
	 * AuthWindowInfoを受信し、ワンショット動作の開始、終了のイベントを通知する。
	 */
	private class AuthWindowInfoReceiver extends AbstractDynamicBroadcastReceiver {

		private static final String ACTION_DID_CHANGE_RESOURCE_AUTH_WINDOW_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthWindowInfo";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_DID_CHANGE_RESOURCE_AUTH_WINDOW_INFO.equals(action)) {
				@SuppressWarnings("unchecked")
				AuthWindowInfo authWindowInfo = new AuthWindowInfo((HashMap<String, Object>) intent.getSerializableExtra("RESOURCE_OBJECT"));
				Log.d(TAG, "onRcv[DID_CHANGE_RESOURCE.AuthWindowInfo] k[" + authWindowInfo.getKind() + "] s[" + authWindowInfo.getStat() +"]");
				// The old window's result must be read before mCurrentAuthWindow is replaced,
				// because the transition is found by comparing the old window with the new one.
				boolean preAuthWindowIsOneshotLoginScreen = mCurrentAuthWindow.isOneshotLoginScreen();

				// The window is replaced on every broadcast, even when nothing changes, so later
				// login requests send the latest kind and stat.
				mCurrentAuthWindow = new AuthWindow(authWindowInfo);

				// Example: going from the initial kind 0 stat 0 to kind 2 stat 1 makes pre false
				// and new true, so START is sent and status becomes REQUESTING; going from kind 2
				// stat 1 to kind 2 stat 2 is true to true and sends nothing.
				if (preAuthWindowIsOneshotLoginScreen == false && mCurrentAuthWindow.isOneshotLoginScreen() == true) {
					sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.ONESHOT_AUTH_START);
					setStatus(Status.REQUESTING);
				} else if (preAuthWindowIsOneshotLoginScreen == true && mCurrentAuthWindow.isOneshotLoginScreen() == false) {
					sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State.ONESHOT_AUTH_END);
					setStatus(Status.NOT_REQUESTING);
				}
			}
		}

		@Override
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_DID_CHANGE_RESOURCE_AUTH_WINDOW_INFO);
			return filter;
		}

		@Override
		public String getReceivePermission() {
			// Context.registerReceiver gets this as its broadcast permission, so onReceive only
			// sees broadcasts from senders that hold it.
			return "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";
		}
	}

	/**
	 * カスタマイズUIからの認証要求のアクション
	 */
	private static final String ACTION_REQ_ONESHOT_AUTH_LOGIN = "jp.co.velralio.advop.auth.custom.ui.REQ_ONESHOT_AUTH_LOGIN";

	/**
	 * カスタマイズUIからの認証依頼キャンセルのアクション
	 */
	private static final String ACTION_REQ_CANCEL_ONESHOT_AUTH = "jp.co.velralio.advop.auth.custom.ui.REQ_CANCEL_ONESHOT_AUTH";


	/**
	 * ステータス
	 */
	private Status mStatus = Status.NOT_REQUESTING;

	/**
	 * 認証画面の状態
	 */
	private AuthWindow mCurrentAuthWindow = new AuthWindow(0, 0);

	/**
	 * カスタマイズUIからの認証依頼を受け取るためのレシーバー
	 */
	private AbstractDynamicBroadcastReceiver mOneshotAuthReceiver = null;

	/**
	 * Receiver for authentication window changes; like mOneshotAuthReceiver, it is non-null
	 * exactly while registered.
	 */
	private AbstractDynamicBroadcastReceiver mAuthWindowInfoReceiver = null;

	/**
	 * ログイン画面抽象クラス
	 */
	private AbstractLoginScreen mLoginScreen = null;

	/**
	 * コンテキスト
	 */
	private Context mContext = null;

	/**
	 * 端末の認証情報
	 */
	private AuthInfo mAuthInfo = null;

	/**
	 * SingleCatsClient
	 */
	private SingleCatsClient mSingleCatsClient = null;

	/**
	 * コンストラクタ。
	 * @param context コンテキスト
	 * @param singleCatsClient
	 */
	public UiCustomizeLegacyOneshotAuthManager(Context context, SingleCatsClient singleCatsClient, AbstractLoginScreen loginScreen) {
		// The constructor registers nothing; no broadcast is handled until registerReceiver is
		// called.
		mContext = context;
		mSingleCatsClient = singleCatsClient;

		mLoginScreen = loginScreen;
	}

	/**
	 * カスタマイズUIからの「認証UIへの認証依頼要求」機能のBroadcastReceiver登録。
	 */
	public void registerReceiver() {

		// The null check means repeated registerReceiver calls register each receiver only once.
		if(mOneshotAuthReceiver == null) {
			DebugLogger.outputDebugLog(TAG, "registerReceiver OneshotAuthReceiver");

			mOneshotAuthReceiver = new UiCustomizeOneshotAuthReceiver();
			// With a null scheduler, Android runs onReceive on the main thread.
			mContext.registerReceiver(
					mOneshotAuthReceiver,
					mOneshotAuthReceiver.createFilter(), mOneshotAuthReceiver.getReceivePermission(), null);
		}

		if (mAuthWindowInfoReceiver == null) {
			DebugLogger.outputDebugLog(TAG, "registerReceiver AuthWindowInfoReceiver");

			mAuthWindowInfoReceiver = new AuthWindowInfoReceiver();
			mContext.registerReceiver(
					mAuthWindowInfoReceiver,
					mAuthWindowInfoReceiver.createFilter(), mAuthWindowInfoReceiver.getReceivePermission(), null);
		}
	}

	/**
	 * カスタマイズUIからの「認証UIへの認証依頼要求」機能のBroadcastReceiver登録解除。
	 */
	public void unregisterReceiver() {

		if(mOneshotAuthReceiver != null) {
			DebugLogger.outputDebugLog(TAG, "unregisterReceiver OneshotAuthReceiver");

			mContext.unregisterReceiver(mOneshotAuthReceiver);
			// Clearing the field lets a later registerReceiver register a new receiver.
			mOneshotAuthReceiver = null;
		}

		if (mAuthWindowInfoReceiver != null) {
			DebugLogger.outputDebugLog(TAG, "unregisterReceiver AuthWindowInfoReceiver");

			mContext.unregisterReceiver(mAuthWindowInfoReceiver);
			mAuthWindowInfoReceiver = null;
		}
	}

	/**
	 * 引数で指定された状態に変更する。
	 */
	private void setStatus(Status pstatus) {
		DebugLogger.outputDebugLog(TAG, "setStatus previous[" + mStatus + "] next[" + pstatus +"]");
		mStatus = pstatus;
	}

	/**
	 * ACTION_REQ_ONESHOT_AUTH_LOGINが送信された時、ユーザID、パスワードを元に認証を実行する。
	 * 認証を実行するコンポーネントに対して、認証要求を送信する。
	 * @param intent
	 */
	private void receiveReqOneshotAuthLogin(Intent intent) {

		// Requests that arrive while the window is not a one-shot login screen are dropped without
		// a reply.
		if (mStatus != Status.REQUESTING) {
			return;
		}

		String userID = intent.getStringExtra(USER_ID);
		String password = intent.getStringExtra(PASSWORD);
		String extCredential = intent.getStringExtra(EXTENSION_INFO); // SKBの情報
		// The device is manual unless the auth_device extra equals "sopExtDevice", which selects
		// the extension device; for example "sopExtDevice" sends 2, while null or any other text
		// sends 1.
		int auth_device = GW_CCS_CHEETAH_AUTH_DEVICE_MANUAL;
		String authDevice = intent.getStringExtra(AUTH_DEVICE);

		if(SOP_EXT_DEVICE.equals(authDevice)){
			auth_device = GW_CCS_CHEETAH_AUTH_DEVICE_EXT;
		}

		DebugLogger.outputDebugLog(TAG, "userID[" + userID + "] password[" + (password == null ? "null" : "***") + "] extCredential[" + extCredential + "]authDevice["+authDevice+"]");

		// Only the password is defaulted; the user id and extension info are sent as received,
		// which may be null.
		if (password == null) {
			password = "";
		}

		// When mAuthInfo enables the option, the extension credential is sent too; otherwise it is
		// dropped. mAuthInfo stays null until setAuthInfo is called.
		if (AuthInfoUtils.isEnabledOptionSkb(mAuthInfo)) {
			mSingleCatsClient.sendLoginUserInfoAndOptionSkb(
					mCurrentAuthWindow.getKind(),
					mCurrentAuthWindow.getStat(),
					0,
					userID,
					password,
					extCredential,
					auth_device);
		} else {
			mSingleCatsClient.sendLoginUserInfo(
					mCurrentAuthWindow.getKind(),
					mCurrentAuthWindow.getStat(),
					0,
					userID,
					password,
					auth_device);
		}
	}

	/**
	 * ACTION_REQ_CANCEL_ONESHOT_AUTHが送信された時の処理。現状は何も行わない。
	 * @param intent
	 */
	private void receiveReqCancelOneshotAuth(Intent intent) {

		if (mStatus != Status.REQUESTING) {
			return;
		}
	}

	/**
	 * ワンショット動作の状態変化をログイン画面へ通知する。
	 */
	private void sendNotifyOneshotAuthStateChanged(EventNotifyOneshotAuthState.State state) {
		// The event carries no principal, and this class only sends start and end states.
		EventNotifyOneshotAuthState ev = new EventNotifyOneshotAuthState(state, null);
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
	 * カスタマイズUIからの「認証UIへの認証依頼要求」機能のAndroid BroadcastReceiver。
	 */
	class UiCustomizeOneshotAuthReceiver extends AbstractDynamicBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The action is compared with both filter actions, and any other action is ignored.
			if(ACTION_REQ_ONESHOT_AUTH_LOGIN.equals(intent.getAction())) {
				Log.i(TAG, "onRcv["+ "REQ_ONESHOT_AUTH_LOGIN" + "] s[" + String.valueOf(mStatus) + "]");
				receiveReqOneshotAuthLogin(intent);
			} else if(ACTION_REQ_CANCEL_ONESHOT_AUTH.equals(intent.getAction())) {
				Log.i(TAG, "onRcv["+ "REQ_CANCEL_ONESHOT_AUTH" + "] s[" + String.valueOf(mStatus) + "]");
				receiveReqCancelOneshotAuth(intent);
			}
		}

		@Override
		public IntentFilter createFilter() {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction(ACTION_REQ_ONESHOT_AUTH_LOGIN);
			intentFilter.addAction(ACTION_REQ_CANCEL_ONESHOT_AUTH);

			return intentFilter;
		}

		@Override
		public String getReceivePermission() {
			return "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";
		}
	}

	/**
	 * 端末の認証情報をセットします。
	 * @param authInfo 端末の認証情報
	 */
	public void setAuthInfo(AuthInfo authInfo) {
		// The value is read on every login request, so a new value takes effect from the next
		// request.
		this.mAuthInfo = authInfo;
	}
}
