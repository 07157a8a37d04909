package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthCerStateInfoUtils;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PrefsImportMode;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.SpLogoutManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;

public class AuthService extends Service implements AuthenticationServer,
		ControllerStatusClient, AuthBeforeAppStartupClient {

	private final static String TAG = "Auth:Serv_";

	private LoginScreenControl loginScreen;
	private AuthInfo authInfo;
	private AuthCerStateInfo authCerState;

	private int loginState; // 0=ログイン中, 1=ログイン待ち, 2=未ログイン, 3=ログアウト待ち
							// 5=ログアウトキャンセル ,6=ログインキャンセル
							// 7=SP状態

	private final static int UNLIMITED_FUNC_ACCESS = 384;
	private int auth_state_limit_func_sys_sp = UNLIMITED_FUNC_ACCESS;

	private String loginFailCode;// login時のエラーコード
	private static String user_tool_disp_state = "off"; // 初期値
	private static String home_disp_state = null;
	private static boolean isLoginScreenAlwaysDisp = false;
	private Runnable currentHideAuthScreenTask;
	private PriorityAppSetting priorityAppSetting;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
	private PanelStateManager mPanelStateManager;
	private EventNotifyState.EqAuthState mEqState;

	private boolean isInitialCalledReceiveLoginResultEq;

	private boolean isDirectLoginProcessing;
	private boolean isDirectOrAutoLogoutProcessing;
	private boolean isDirectSpState;
	private boolean isDispStopInfo;
	private List<AuthenticationClient> mAuthenticationClientList;
	private PrefsImportMode mPrefsImportMode;
	private AuthCerStateInfo authCerStateInfoNormal;
	private AuthCerStateInfo authCerStateInfoEq;
	private SingleCatsClient mSingleCatsClient;
	private SpLogoutManager mSpLogoutManager;
	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;
	private boolean mIsInitializeFinished;
	private boolean mIsLogoutModeForIllegalLogin;
	private boolean mIsNowLoginOperating;
	private boolean mIsLoginAvailable;

	@Override
	public boolean isNowLogin() {
		boolean res = false;
		// States 3 (logout waiting) and 5 (logout cancel) still count as logged in, because the
		// user stays logged in until the logout completes or is cancelled.
		if (loginState == 0 || loginState == 7 || loginState == 3
				|| loginState == 5) {
			Log.d(TAG, "now login" + " loginState:" + loginState);
			res = true;
		}

		return res;
	}

	private void receiveReqLogout(RequestLogoutType type,
			AuthenticationClient client) {

		//SP状態をチェック
		boolean canLogout = true;
		// Logout is refused while a normal login holds cert info whose limit_func_sys has bit 0x40
		// clear, unless the SP state (7) is active. An equipment login (authCerStateInfoEq
		// non-null) skips this check.
		if (authCerState != null
				&& authCerStateInfoEq == null
				&& authCerStateInfoNormal != null
				&& (authCerStateInfoNormal.getLimit_func_sys() & 0x40) == 0
				&& loginState != 7) {
			Log.d(TAG, "service login" + " authcerstate:"
					+ authCerState.getLimit_func_sys());
			canLogout = false;
		}

		if (isDispStopInfo) {
			Log.d(TAG, "all job stop screen" + " isDispStopInfo:"
					+ isDispStopInfo);
			canLogout = false;
		}

		// Only a logout button press or direct mode plays the invalid sound. Other logout types
		// fail silently.
		if (!canLogout) {
			switch (type) {
			case LOGOUT_BUTTON:
			case DIRECT_MODE:
				SoundGenerator.soundInvalidity();
				break;
			default:
				break;
			}
			if (client != null) {
				client.notifyLogoutResult(false);
			}
		} else {
			if (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN) {
				Intent press_event_intent = new Intent();
				press_event_intent
						.setAction("jp.co.velralio.advop.auth.PRESSED_AUTH_BUTTON");
				press_event_intent.putExtra("kind", 1);
				sendBroadcast(press_event_intent);
			}

			// The state moves to 3 before any screen or request, so isNowLogin stays true and a
			// repeated request takes the state 3 branch.
			if (loginState == 0) {
				loginState = 3;
				// ログアウト画面表示
				if (authInfo.getLogout_disp() == 0 && RequestLogoutType.LOGOUT_BUTTON.equals(type)) {
					 loginScreen.displayLogoutComfirm();
				} else {
					int factor = 0;
					// factor is 1 only for AUTO_LOGOUT. LCD_OFF sends the request without showing
					// a waiting screen.
					switch (type) {
					case LOGOUT_BUTTON:
						loginScreen.displayLogoutWaiting();
						break;
					case LCD_OFF:
						isDirectOrAutoLogoutProcessing = true;
						break;
					case AUTO_LOGOUT:
						factor = 1;
						isDirectOrAutoLogoutProcessing = true;
						break;
					case DIRECT_MODE:
						isDirectOrAutoLogoutProcessing = true;
						loginScreen.displayLogoutWaiting();
						break;
					}
					if (client != null) {
						// The client is kept for notification later instead of being answered
						// here.
						mAuthenticationClientList.add(client);
					}
					requestLogout(factor);
				}
				priorityAppSetting.stopPriorityAppStartResultTimer();
			} else if (loginState == 7) {
				if (!mSpLogoutManager.isSpLogoutEnable()) {
					SoundGenerator.soundInvalidity();
					if (client != null) {
						client.notifyLogoutResult(false);
					}
				} else {
					// 通常のログアウトと同様の処理をする
					loginState = 2;
					SoundGenerator.soundLogout();
					sendLogoutToBanner();
					isDirectSpState = false;
					dispHome();
					auth_state_limit_func_sys_sp = UNLIMITED_FUNC_ACCESS;

					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);
					sendEnableKeyReject(false);
					if (client != null) {
						client.notifyLogoutResult(true);
					}
				}
			} else if (loginState == 3) {
				// A logout button press while logout is already pending is ignored, and the client
				// gets no result.
				if (!RequestLogoutType.LOGOUT_BUTTON.equals(type)) {
					int factor = 0;
					switch (type) {
					case LCD_OFF:
						isDirectOrAutoLogoutProcessing = true;
						break;
					case AUTO_LOGOUT:
						factor = 1;
						isDirectOrAutoLogoutProcessing = true;
						break;
					case DIRECT_MODE:
						isDirectOrAutoLogoutProcessing = true;
						loginScreen.displayLogoutWaiting();
						break;
					}
					if (client != null) {
						mAuthenticationClientList.add(client);
					}
					requestLogout(factor);
				}
			} else {
				Log.w(TAG, "receiveReqLogout  can't happen" + " loginState:"
						+ loginState);
				if (client != null) {
					client.notifyLogoutResult(false);
				}
			}
		}
	}

	private void sendEnableKeyReject(boolean keyRejectEnabled) {
		Log.i(TAG, "sendEnableKeyReject keyRejectEnabled[" + keyRejectEnabled
				+ "]");
		Intent key_reject_intent = new Intent("jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT");
		key_reject_intent.putExtra("enabled",
				keyRejectEnabled);
		sendBroadcast(key_reject_intent);
	}

	private void requestLogout(final int factor) {
		Log.i(TAG, "requestLogout factor[" + factor + "]");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				CatsClient catsClient = new CatsClient();
				try {
					catsClient.requestLogout(factor);
					// The logout-start notice goes out only after the request succeeded.
					AuthenticationServiceUtils.sendNotifyLogoutStart(AuthService.this);
				} catch (IOException e) {
					Log.w(TAG, "requestLogout:Connect Err");
					SoundGenerator.soundInvalidity();
					// On connection failure the state rolls back to logged in (0) and the waiting
					// screen is closed.
					loginState = 0;
					loginScreen.closeDisplay();
					Log.w(TAG, "requestLogout " + e.getClass().getSimpleName());
				}
				return null;
			}
		}.execute();
	}

	private void receiveNotLogout() {
		if (loginState == 3) {
			loginState = 0;
			loginScreen.closeDisplay();
		} else {
			Log.w(TAG, "receiveNotLogout can't happen" + " loginState:"
					+ loginState);
		}
	}

	private void receiveStartLogin(Intent intent,
			boolean isDirectMode) {
	if (isDirectMode) {
			// 多重ログイン排除
			if (isDirectLoginProcessing || true != nowAdminAuthManagement() && true != nowUserAuthManagement() || (loginState != 2 && loginState != 1)) {
				Log.w(TAG, "receiveStartLoginDirect can't happen"
						+ " loginState:" + loginState);
				sendLoginResultDirect(false);
				return;
			}
			loginState = 1;
			isDirectLoginProcessing = true;
		} else {
			if (loginState != 1) {
				Log.w(TAG, "receiveStartLogin can't happen" + " loginState:"
						+ loginState);
				return;
			}
		}

		boolean ret = loginScreen.displayLoginWaiting();
		// A direct login goes on even if the waiting screen could not be shown. A screen login
		// stops here and leaves loginState at 1.
		if (!ret && !isDirectLoginProcessing) {
			Log.d(TAG, "screenState error");
		} else {
			final CatsClient catsClient = new CatsClient(10000);
			String oriUserName, oriPassword;

			oriUserName = intent.getExtras().getString("user_id");
			oriPassword = intent.getExtras().getString("password");

			// Missing user_id or password are sent as empty strings.
			final String name = (oriUserName == null ? "" : oriUserName);
			final String pass = (oriPassword == null ? "" : oriPassword);
			mIsNowLoginOperating = true;
			if (mPanelStateManager.getPanelState() != PanelStateManager.PanelState.LCD_ON) {
				mPanelStateManager.requestLcdOn();
			}
			// 直接SKB入力(Direct Mode)は、option_skb指定を無視
			if (!isDirectMode && authInfo.getOption_input_skb() == 1
					&& authInfo.getAuth_dev() == 0) {
				// 直接SKB入力(Direct Mode)は、ここを通らない
				final String skb = intent.getExtras().getString(
						"skb_string");
				final String s = name;
				final String s1 = pass;
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							Log.i(TAG, "receiveStartLogin:inputOptionSkb "
									+ "optionskb:****");
							catsClient.inputOptionSkb(skb);
						} catch (IOException e) {
							Log.w(TAG, "receiveStartLogin:Connect Err");
							SoundGenerator.soundInvalidity();
							mIsNowLoginOperating = false;
							loginState = 2;
							returnToLoginScreen();
							Log.w(TAG, "inputOptionSkb " + e.getClass().getSimpleName());
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						requestLogin(catsClient, s, s1);
					}
				}.execute();

			} else {
				requestLogin(catsClient, name, pass);
			}
		}

	}

	private void requestLogin(final CatsClient catsClient,
		final String userName, final String password) {
		Log.i(TAG, "receiveStartLogin:requestLogin" + " user:" + "**** pass:"
				+ "***");

		 new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				try {
					catsClient.requestLogin(userName, password);
				} catch (SocketTimeoutException e) {
					// 通信途中でタイムアウトが発生した場合はログインエラーにする
					Log.w(TAG, "socketTimeoutException! "
							+ e.getClass().getSimpleName());
					return false;
				} catch (IOException e) {
					try {
						Log.w(TAG, "receiveStartLogin:requestLoginRetry"
								+ " user:" + "**** pass:" + "***");
						catsClient.requestLogin(userName, password);
					} catch (IOException e1) {
						Log.w(TAG, "requestLogin:Connect Err", e1);
						return false;
					}
				}
				// Success only means the request was sent. loginState changes later, when
				// receiveLoginResult arrives.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On failure the user returns to not logged in (2) and the initial screen.
				if (result == false) {
					SoundGenerator.soundInvalidity();
					loginState = 2;
					mIsNowLoginOperating = false;
					initialDisplay();
				}
			}
		}.execute();
	}

	private void receiveCancelLogin() {
		// Cancel is valid only while waiting with screen state 2. State 6 is then handled like 1
		// when the failure result arrives.
		if (loginState == 1 && loginScreen.getScreenState() == 2) {
			loginState = 6;
			mSingleCatsClient.loginCancel();
		} else {
			Log.w(TAG, "receiveCancelLogin:Can't Happen:" + " loginState:"
					+ loginState);
		}
	}

	private void receiveCancelLogout() {

		// State 5 still counts as logged in until the cancel result arrives.
		if (loginState == 3 && loginScreen.getScreenState() == 4) {
			loginState = 5; // ログアウトキャンセル
			mSingleCatsClient.logoutCancel();
		} else {
			Log.w(TAG, "receiveCancelLogout:Can't Happen:" + " loginState:"
					+ loginState);
		}
	}

	private void receiveCancelButton() {
		/*
		 * ログイン画面常時表示でユーザー認証管理中はキャンセル不可とする。
		 */
		if (isLoginScreenAlwaysDisp && true == nowUserAuthManagement()) {
			SoundGenerator.soundInvalidity();
		} else if (loginState == 1) {
			loginState = 2;
			loginScreen.closeDisplay();
			if(mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()){
				AuthBeforeAppStartupManager.putDebugLog("receiveCancelButton nowRequested[true]");
				exitAuthBeforeAppStartup();
			}
			sendNotifyCancelDisplayLoginScreen();
		}
	}

	private void receiveLoginResult(AuthCerStateInfo cerState) {
		if (mIsInitializeFinished) {
			Log.i(TAG, "receiveLoginResult" + " initializeFinished["
					+ mIsInitializeFinished + "]");
		} else {
			Log.i(TAG, "receiveLoginResult" + " cerState:"
					+ cerState.getCer_stat() + " limit_func_sys:"
					+ cerState.getLimit_func_sys() + "cer_kind()"
					+ cerState.getCer_kind() + " mIsLoginAvailable["
					+ mIsLoginAvailable + "]");

			// Results are dropped while the post-import process runs, and also once initialization
			// has finished, so authCerState keeps its last value then.
			if(!mPrefsImportMode.isPostImportProcess()){
							
				authCerState = cerState;

				// The first accepted result enables login and draws the initial screen, before it
				// is routed to the Eq or normal handler.
				if(!mIsLoginAvailable){
					// 初回のログイン結果受信でログイン可能状態にする
					mIsLoginAvailable = true;
					initialDisplay();
					updateAuthButton();
				}

				// Equipment Authenticationの場合
				if (1 == cerState.getCer_kind().intValue()) {
					receiveLoginResultEq();
				} else {
					receiveLoginResultNormal();
				}
			}
		}

	}

	private void startLogoutForIllegalLogin(){
		Log.d(TAG, "startLogoutForIllegalLogin mIsLogoutModeForIllegalLogin[" + mIsLogoutModeForIllegalLogin + "]");
		// The flag makes repeated double-login detections issue only one logout request until
		// finishLogoutForIllegalLogin clears it.
		if(!mIsLogoutModeForIllegalLogin){
			mIsLogoutModeForIllegalLogin = true;
			loginScreen.displayHighPriorityLogoutWaitingScreen();
			requestLogout(1);
		}
	}

	private void finishLogoutForIllegalLogin(){
		Log.d(TAG, "finishLogoutForIllegalLogin mIsLogoutModeForIllegalLogin[" + mIsLogoutModeForIllegalLogin + "]");
		if(mIsLogoutModeForIllegalLogin){
			mIsLogoutModeForIllegalLogin = false;
			loginScreen.hideHighPriorityLogoutWaitingScreen();
		}
	}

	private void receiveLoginResultNormal() {
		DebugLogger.outputDebugLog(TAG, "receiveLoginResultNormal screenState["+loginScreen.getScreenState()+"] ");
		// State 4 ignores normal results entirely.
		if (loginState != 4) {
			mIsNowLoginOperating = false;
			if (authCerState.getCer_stat() == 1) {
				/*
				 * 2重ログインの可能性があれば、先勝ちでログイン状態を維持する
				 * 2重ログインを検出すればログアウト要求
				 */
				if(authCerStateInfoNormal != null && authCerStateInfoNormal.getEntry_id() != authCerState.getEntry_id()){
					Log.e(TAG, "Double login is occurred. firstUser[" + authCerStateInfoNormal.getEntry_id() + "] secondUser[" + authCerState.getEntry_id() + "]");
					startLogoutForIllegalLogin();
				}else{
					// ログイン成功
					loginState = 0;
					authCerStateInfoNormal = authCerState;
					SoundGenerator.soundLogin();
					sendLoginResultForBanner();
					sendAuthCerStateInfo(AuthCerState.Reason.LOGIN);
					// The waiting screen stays up only while a priority app may start from the
					// launcher. In that case the start-result timer decides when it closes.
					if(loginScreen.getScreenState() == 3){
						loginScreen.closeDisplay();
					}else if( isCloseLoginWaitingScreen() && ! mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()){
						loginScreen.closeDisplay();
					}else{
						loginScreen.displayLoginWaiting();
						startPriorityAppStartResultTimer();
					}
				}

			}
			// ログイン失敗
			else if (authCerState.getCer_stat() == 0) {
				authCerStateInfoNormal = null;
				// A failed result is acted on only while waiting (1) or cancelling (6). When the
				// fail screen is shown, loginState stays at 1 or 6.
				if (loginState == 1 || loginState == 6) {
					// 直接SKB入力(Direct Mode)時
					if (isDirectLoginProcessing) {
						loginState = 2;
						loginScreen.closeDisplay();
						isDirectLoginProcessing = false;
						sendLoginResultDirect(false);
					} else {
						// With no screen shown there is nothing to report, so the state simply
						// drops back to not logged in.
						if (loginScreen.getScreenState() == 0) {
							loginState = 2;
						} else {
							loginScreen.displayLoginFail(loginFailCode,
									authCerState.getNg_reason(),
									authInfo.getDiff_cert_apli());
						}
					}
				}
			}
		}
	}
	private boolean isCloseLoginWaitingScreen(){
		//ステータスをログイン済にしている前提で、ログイン完了時の処理にあたる
		boolean result = true;
		// Returns false only when all three conditions hold.
		if( priorityAppSetting.isPriorityAppSettingEnabled() &&
			AuthCerStateInfoUtils.isCertificatedUser(authCerState) &&
			isLauncherDisp() ){
			result = false;
		}
		Log.d(TAG, "isCloseLoginWaitingScreen[" + result + "]");
		return result;
	}

	private boolean isLauncherDisp(){
		Log.d(TAG, "isLauncherDisp" + " homeDisp[" + home_disp_state + "] hideAuthScreenTask[" + currentHideAuthScreenTask + "] isHomeKeyAppDisplayed[" + mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed() + "]");
		boolean result = false;
		// The launcher counts as displayed if home is being shown with no hide task pending, or a
		// home-key app is already up.
		if("on".equals(home_disp_state) && currentHideAuthScreenTask == null){
			//アプリ画面に遷移しようとしている
			result = true;
		}else if (mCheetahAppDisplayStateManager.isHomeKeyAppDisplayed()) {
			//すでにアプリ画面にいる
			result = true;
		}
		return result;
	}

	private void receiveLoginResultEq() {
		Log.i(TAG, "receiveLoginResultEq : cerState"
				+ authCerState.getCer_stat());
		// The first result always sends an event. Later ones send only when the status differs
		// from mEqState, so repeated identical results are silent.
		if (isInitialCalledReceiveLoginResultEq == true) {
			// 初回呼び出しはイベント通知を送信する
			isInitialCalledReceiveLoginResultEq = false;
			if (authCerState.getCer_stat() == 1) {
				doExternalAuthLogin();
			} else {
				doExternalAuthLogout();
			}
		} else {
			if (authCerState.getCer_stat() == 1) {
				if (mEqState == EventNotifyState.EqAuthState.EQ_LOGOUT) {
					doExternalAuthLogin();
				}
			} else {
				if (mEqState == EventNotifyState.EqAuthState.EQ_LOGIN) {
					doExternalAuthLogout();
					Log.d(TAG, "isPriorityAppSdkj["
							+ priorityAppSetting.isPriorityAppSdkj()
							+ "] userToolDisp[" + user_tool_disp_state + "]");
					// Forced home only for an SDKJ priority app while the user tool is off.
					if ((priorityAppSetting.isPriorityAppSdkj() == true)
							&& (user_tool_disp_state.equals("off"))) {
						// ユーザーツールが表示されていないときは
						// ホーム画面へ強制遷移させる
						dispHomeForcedly("EXTERNAL_AUTH_LOGOUT");
					}
				}
			}
		}
	}

	private void setEqAuthState(EventNotifyState.EqAuthState eqState) {
		Log.i(TAG, "setEqAuthState" +
				" setState[" + mEqState + "->" + eqState + "]");
		mEqState = eqState;
	}

	private void doExternalAuthLogin() {
		setEqAuthState(EventNotifyState.EqAuthState.EQ_LOGIN);
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON");
		intent.putExtra("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE", true);
		sendBroadcast(intent);
		sendAuthCerStateInfo(AuthCerState.Reason.EXTERNAL_LOGIN);
		AuthenticationServiceUtils.sendNotifyCtlExternalAuthLogin(this);
		// Set last, since a non-null authCerStateInfoEq makes receiveReqLogout skip the
		// limit_func_sys check.
		authCerStateInfoEq = authCerState;
	}

	private void doExternalAuthLogout() {
		setEqAuthState(EventNotifyState.EqAuthState.EQ_LOGOUT);
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON");
		intent.putExtra("jp.co.velralio.advop.auth.AUTH_EXTRA_LOGOUT_BUTTON_ENABLE", false);
		sendBroadcast(intent);
		sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.EXTERNAL_LOGOUT);
		AuthenticationServiceUtils.sendNotifyCtlExternalAuthLogout(this);
		authCerStateInfoEq = null;
	}

}
