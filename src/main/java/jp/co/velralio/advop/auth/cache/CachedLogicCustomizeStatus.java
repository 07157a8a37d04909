/*
 * Runs one state machine for logins served from cached users while logic customization is on. It
 * decides whether a cached login may start, feeds locally built authServiceState and
 * userAuthRequest JSON events to the AuthExListener, and later replays the same credentials to the
 * real service once the AuthExClient connects. mCachedAuthState, plus a sub-state used only in
 * LOGIN_OPERATING, gates most public methods; notifyNextAuthState moves it and runs an entry
 * action that either starts the background sync or returns to INITIAL_WAIT. initialize must be
 * called first, because it creates the executor and the mCachedEvents and mSyncProgress holders
 * that other methods dereference. During the sync, the service's login outcome and an
 * AuthCerStateInfo broadcast are both awaited, and tryToFinishSync replays them only after both
 * have arrived.
 */
package jp.co.velralio.advop.auth.cache;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.login.LoginException;

import jp.co.velralio.advop.auth.CCSAuthManager;
import jp.co.velralio.advop.auth.cache.common.AuthConverter;
import jp.co.velralio.advop.auth.cache.common.HddStatus;
import jp.co.velralio.advop.auth.cache.common.LoginUserStatus;
import jp.co.velralio.advop.auth.cache.webapi.resource.authexevent.AuthExEvent;
import jp.co.velralio.advop.auth.cache.webapi.resource.authexevent.AuthServiceState;
import jp.co.velralio.advop.auth.cache.webapi.resource.authexevent.UserAuthRequest;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAccountingServer;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomLogicServer;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIServer;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExClient;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;

/**
 * Singleton; the private constructor registers the login-user listener, so only the instance made
 * by getInstance is registered.
 */
public class CachedLogicCustomizeStatus {
	private static final String TAG = "Auth:CA_LGC";
	/**
	 * Created lazily under the class lock in getInstance and never cleared.
	 */
	private static CachedLogicCustomizeStatus mInstance;

	/**
	 * INITIAL_WAIT means no cached session; LOGOUT is set when isAvailableCachedLogin approves a
	 * cached login and lets requestLogin run; the other values follow states passed to
	 * notifyNextAuthState.
	 */
	private EventNotifyState.AuthState mCachedAuthState = EventNotifyState.AuthState.INITIAL_WAIT;
	/**
	 * Non-null only together with LOGIN_OPERATING; every other state is stored with a null
	 * sub-state.
	 */
	private CachedAuthSubState mCachedAuthSubState = null;
	Context mContext;
	Gson mGson = new Gson();
	/**
	 * Runs syncCcsAuthServiceState tasks; as a cached pool it gives overlapping submissions their
	 * own threads, and they rely on the isSyncing check to bail out.
	 */
	ExecutorService mExecutorSyncCcs;
	Future mFutureSyncCss;
	/**
	 * Request ID stamped on the locally built userAuthRequest; receiveExternalAuthResult returns
	 * false for results carrying any other ID.
	 */
	private static final String CACHE_REQUEST_ID = "cached_login";
	/**
	 * Client that receives the login result; set when isAvailableCachedLogin returns true and
	 * cleared by sendLoginResult after one delivery.
	 */
	private AbstractAuthLogicClient mLoginResutClient = null;
	/**
	 * Client waiting for a cancel outcome; set by requestCancel and cleared by
	 * sendLoginCancelResult after one delivery.
	 */
	private AbstractAuthLogicClient mLoginCancelResutClient = null;
	private AbstractAuthCustomUIServer mAuthCustomUIServer;
	private AbstractAuthCustomLogicServer mAuthCustomLogicServer;
	private AuthExListener mAuthExListener;
	private AbstractStateManager mStateManager;
	private AuthExClient mAuthExClient;
	private AbstractAccountingServer mAccountingServer;

	/**
	 * Holds the typed credentials, the external login result and the intents or JSON held back
	 * during sync; null until initialize, wiped by init when a sync finishes.
	 */
	CachedEvents mCachedEvents;
	/**
	 * Replaced with a fresh instance rather than reset, from the sync thread, the main thread and
	 * callers alike; volatile so each thread reads the current instance.
	 */
	volatile SyncProgress mSyncProgress;
	/**
	 * Bound to the main looper, so posted broadcasts, JSON events and the timeout task run there
	 * in posting order.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Shared counter for the ids of every locally built event; initialize sets it back to 0.
	 */
	private static long requestId = 0;

	/**
	 * Timeout runnable currently posted on mHandler, or null when none is pending.
	 */
	private Runnable mExternalAuthResultTimeoutTask;

	/**
	 * Last user looked up by a caller; a match with an entry id above 0 lets the login paths skip
	 * the cache query, and -1 marks no lookup.
	 */
	private String mLastQueryUserId = "";
	private long mLastQueryEntryId = -1;

	/**
	 * On a login-user change, waits 5000 ms on the calling thread's looper, then refreshes cached
	 * authorities for the logged-in authenticated user unless no logic customize app is set or the
	 * cache already holds that entry as newest.
	 */
	private LoginUserStatus.ILoginUserStatusListener mILoginUserStatusListener = new LoginUserStatus.ILoginUserStatusListener() {
		@Override
		public void notifyLoginUserStatChanged() {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// mContext is null until initialize runs, so an early notification is dropped.
					if (mContext == null) {
						return;
					}
					String appName = CacheManager.getInstance(mContext).getLogicCustomizeApp();
					if (appName == null) {
						return;
					}
					// Skips when user info isn't ready or the user isn't an authenticated one; the
					// info is read only after isUserInfoReady passes.
					if (!LoginUserStatus.getInstance().isUserInfoReady()) {
						return;
					}
					LoginUserStatus.LoginUserInfo info = LoginUserStatus.getInstance().getLoginUserInfo();
					if (!info.isAuthUser) {
						return;
					}

					String userId = info.userId;
					String password = info.password;
					long entryId = info.entryId;

					Uri uri = CacheContract.BASE_CONTENT_URI.buildUpon().appendPath("users").build();
					String instName = CacheManager.getInstance(mContext).getLogicCustomizeApp();
					// When isNewestEntry reports false for this user, password and entry id,
					// updateUserAuthorities is called with a one-element entry id array for the
					// same users URI and app.
					if (CacheManager.getInstance(mContext).isNewestEntry(userId, password, entryId, uri, instName))
						return;

					Log.i(TAG, "notifyLoginUserStatChanged newUser Login");
					CacheManager.getInstance(mContext).updateUserAuthorities(userId, password, new Long[] { entryId },
							uri, instName, 0);
				}

			}, 5000);
		}
	};

	private EventNotifyState.AuthState getCachedAuthState() {
		return mCachedAuthState;
	}

	private CachedAuthSubState getCachedAuthSubState() {
		return mCachedAuthSubState;
	}

	private AbstractAuthLogicClient getLoginResutClient() {
		return mLoginResutClient;
	}

	private void setLoginResutClient(AbstractAuthLogicClient mAuthLogicClient) {
		mLoginResutClient = mAuthLogicClient;
		Log.i(TAG, "setLoginResutClient :" + mAuthLogicClient);
	}

	private AbstractAuthLogicClient getLoginCancelResutClient() {
		return mLoginCancelResutClient;
	}

	private void setLoginCancelResutClient(AbstractAuthLogicClient mAuthLogicClient) {
		mLoginCancelResutClient = mAuthLogicClient;
	}

	private Runnable getExternalAuthResultTimeoutTask() {
		return mExternalAuthResultTimeoutTask;
	}

	private void setExternalAuthResultTimeoutTask(Runnable task) {
		mExternalAuthResultTimeoutTask = task;
	}

	/**
	 * Synchronized so concurrent first calls can't create two instances, which would register the
	 * listener twice.
	 */
	public static synchronized CachedLogicCustomizeStatus getInstance() {
		if (mInstance == null) {
			mInstance = new CachedLogicCustomizeStatus();
		}
		return mInstance;
	}

	private CachedLogicCustomizeStatus() {
		LoginUserStatus.getInstance().addListener(mILoginUserStatusListener);
	}

	/**
	 * Must run before the request methods: it creates the sync executor, resets the state to
	 * INITIAL_WAIT with no sub-state, and installs fresh event and progress holders. Calling it
	 * again replaces those holders and restarts event ids at ":10000".
	 */
	public void initialize(Context context) {
		this.mContext = context;
		mExecutorSyncCcs = Executors.newCachedThreadPool();
		setCachedAuthState(EventNotifyState.AuthState.INITIAL_WAIT, null);
		mCachedEvents = new CachedEvents();
		mSyncProgress = new SyncProgress();
		requestId = 0;
	}

	/**
	 * Returns this so the collaborators can be set in one chained expression.
	 */
	public CachedLogicCustomizeStatus setStateManager(AbstractStateManager state) {
		mStateManager = state;
		return this;
	}

	public CachedLogicCustomizeStatus setAuthCustomUIServer(AbstractAuthCustomUIServer authCustomUIServer) {
		this.mAuthCustomUIServer = authCustomUIServer;
		return this;
	}

	public CachedLogicCustomizeStatus setAuthCustomLogicServer(AbstractAuthCustomLogicServer authCustomLogicServer) {
		this.mAuthCustomLogicServer = authCustomLogicServer;
		return this;
	}

	public CachedLogicCustomizeStatus setAuthExListener(AuthExListener authExListener) {
		this.mAuthExListener = authExListener;
		return this;
	}

	public void setAuthExClient(AuthExClient authExClient) {
		this.mAuthExClient = authExClient;
	}

	public void setAccountingServer(AbstractAccountingServer accountingServer) {
		this.mAccountingServer = accountingServer;
	}

	/**
	 * Caches the most recent lookup; entryId must be above 0 for isAvailableCachedLogin and
	 * receiveExternalAuthResult to use it.
	 */
	public void setLastQueryUser(String userId, long entryId) {
		Log.i(TAG, "setLastQueryUser userId:" + userId + " entryId:" + entryId);
		mLastQueryUserId = userId;
		mLastQueryEntryId = entryId;
	}

	/**
	 * Returns true only when every gate passes: logic custom setting on, LUI not shown, state
	 * INITIAL_WAIT, a logic customize app set, an allowed offline mode, and the user known from
	 * setLastQueryUser or from a users row. On true the state becomes LOGOUT and authLogicClient
	 * is kept for the login result, which is what lets requestLogin proceed.
	 */
	public boolean isAvailableCachedLogin(String userId, AbstractAuthLogicClient authLogicClient) {
		EventNotifyState.AuthState state = getCachedAuthState();
		HddStatus.eOfflineMode offlineMode = HddStatus.getInstance().getOfflineMode();
		// mAuthExListener is read before any gate, so setAuthExListener must have been called
		// already.
		boolean connected = mAuthExListener.isAuthExClientConnected();
		boolean isLogicCustom = AuthSettingManager.getInstance(mContext).isLogicCustomSetting();
		boolean isLuiDisplayed = CheetahAppDisplayStateManager.getInstance(mContext).isLuiDisplayed();

		Log.i(TAG, "isAvailableCachedLogin mCachedAuthState:" + state + " userId:" + userId + " offlineMode:"
				+ offlineMode + " connected:" + connected + " isLogicCustom:" + isLogicCustom + " isLuiDisplayed:"
				+ isLuiDisplayed);

		if (!isLogicCustom) {
			return false;
		}
		if (isLuiDisplayed) {
			return false;
		}

		switch (state) {
		case INITIAL_WAIT:

			if (CacheManager.getInstance(mContext).getLogicCustomizeApp() == null) {
				return false;
			}

			// OFFLINE_REBOOT always refuses; otherwise ONLINE passes, and any other mode passes
			// only while disconnected. For example, a non-ONLINE mode with connected true fails,
			// and the same mode with connected false passes.
			if (offlineMode != HddStatus.eOfflineMode.OFFLINE_REBOOT
					&& ((offlineMode == HddStatus.eOfflineMode.ONLINE) || (connected == false))) {

				// Fast path: the last lookup already found this user with a real entry id, so no
				// query is needed.
				if (userId.equals(mLastQueryUserId) && mLastQueryEntryId > 0) {
					Log.i(TAG, "CachedAuthServiceState :" + getCachedAuthState() + " >>> "
							+ EventNotifyState.AuthState.LOGOUT);
					setCachedAuthState(EventNotifyState.AuthState.LOGOUT, null);
					mCachedAuthState = EventNotifyState.AuthState.LOGOUT;

					setLoginResutClient(authLogicClient);

					return true;
				} else {
					// Only the presence of a row matters here; receiveExternalAuthResult runs its
					// own query to read the entryId.
					Cursor c = null;
					Uri uri = CacheContract.BASE_CONTENT_URI.buildUpon().appendPath("users").build();
					try {
						CacheManager man = CacheManager.getInstance(mContext);

						c = man.query(uri,
								new String[] { "entryId" }, // projection,
								"userId = ?", // selection,
								new String[] { userId }, // selectionArgs,
								null, // sortOrder,
								CacheManager.getInstance(mContext).getLogicCustomizeApp());

						// No cached row, so the caller has to fall back to a normal login.
						if (!c.moveToFirst()) {
							String msg = "requestLogin state:" + mCachedAuthState + " userId:" + userId
									+ " cachedUser not found. manual login...";
							Log.i(TAG, msg);
							return false;
						}
						Log.i(TAG, "CachedAuthServiceState :" + getCachedAuthState() + " >>> "
								+ EventNotifyState.AuthState.LOGOUT);
						setCachedAuthState(EventNotifyState.AuthState.LOGOUT, null);
						mCachedAuthState = EventNotifyState.AuthState.LOGOUT;

						setLoginResutClient(authLogicClient);

						return true;

					} catch (Exception e) {
						// A failing query is only logged; finally closes the cursor and the method
						// ends with false.
						Log.w(TAG, "requestLogin " + e.getClass().getSimpleName());
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			}
			return false;

		default:
			break;
		}

		return false;
	}

	/**
	 * Acts only in LOGOUT or LOGIN_CANCEL; every other state returns false. It stores the typed
	 * values for the later background login, then hands the listener a login_started
	 * authServiceState followed by a userAuthRequest tagged CACHE_REQUEST_ID, both in the
	 * service's JSON shape.
	 */
	public boolean requestLogin(final String userId, final String password, final String extensionInfo,
			final String authDevice, AbstractAuthLogicClient authLogicClient) throws IOException,
			InvalidResponseException {
		EventNotifyState.AuthState state = getCachedAuthState();
		Log.i(TAG, "requestLogin mCachedAuthState:" + state + " userId:" + userId + " extensionInfo:" + extensionInfo
				+ "authDevice:" + authDevice);

		switch (state) {
		case LOGOUT:
		case LOGIN_CANCEL: {
			// These inputs are what syncCcsAuthServiceState later passes to execRequestLogin.
			mCachedEvents.inputUserId = userId;
			mCachedEvents.inputPassword = password;
			mCachedEvents.inputExtensionInfo = extensionInfo;
			mCachedEvents.inputAuthDevice = authDevice;

			AuthExEvent event = null;
			String jsonEvt = null;
			AuthExEvent request = null;
			String jsonReq = null;

			// ////// AuthExEvent json ///////
			event = new AuthExEvent();
			// The id is the counter modulo 10000 plus 10000, so 0 gives ":10000", 42 gives
			// ":10042" and 10000 wraps back to ":10000"; each built event consumes one value.
			event.id = ":" + ((requestId++ % 10000) + 10000);
			event.date = "2014-08-01T08:35:55.039Z";
			event.event = "authServiceState";
			event.subscriptionId = "";
			event.data.authservice = event.new AuthService();
			event.data.authservice.authServiceState.state = "login_started";
			event.data.authservice.authServiceState.supplicant.term = "local";
			event.data.authservice.authServiceState.supplicant.requestApplication = "global";
			event.data.authservice.systemRestrict.lockstate = "lock";

			Gson gson = new Gson();
			jsonEvt = gson.toJson(event);
			final String evt = jsonEvt;

			// ////// AuthExRequest json ///////
			request = new AuthExEvent();
			request.id = ":" + ((requestId++ % 10000) + 10000);
			request.date = "2014-08-01T08:35:55.039Z";
			request.event = "userAuthRequest";
			request.subscriptionId = "";
			request.data.userAuthRequest = new UserAuthRequest(userId, password);
			request.data.userAuthRequest.requestID = CACHE_REQUEST_ID;
			request.data.userAuthRequest.extCredential = extensionInfo;
			request.data.userAuthRequest.supplicant.term = "local";
			request.data.userAuthRequest.supplicant.requestApplication = "global";
			// Only the sopExtDevice value is copied; any other authDevice leaves the supplicant
			// device as UserAuthRequest sets it.
			if ("sopExtDevice".equals(authDevice)) {
				request.data.userAuthRequest.supplicant.device = "sopExtDevice";
			}

			jsonReq = gson.toJson(request);
			final String req = jsonReq;

			if (jsonEvt != null && jsonReq != null) {
				try {
					// Each get waits for its task, so the listener sees login_started before the
					// request; a failure or interrupt in either returns false and leaves the
					// stored inputs in place.
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.submit(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							mAuthExListener.receive(evt, true);
							return null;
						}
					}).get();
					executor.submit(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							mAuthExListener.receive(req, true);
							return null;
						}
					}).get();
				} catch (CancellationException | InterruptedException | ExecutionException e) {
					return false;
				}
				return true;
			}
		}
			return false;

		default:
		}

		return false;
	}

	/**
	 * Returns false only in INITIAL_WAIT; the other states return true after either recording the
	 * cancel for later or answering authLogicClient at once.
	 */
	public boolean requestCancel(AbstractAuthLogicClient authLogicClient) {
		EventNotifyState.AuthState state = getCachedAuthState();
		Log.i(TAG, "requestCancel mCachedAuthState:" + state + " subState:" + getCachedAuthSubState() + " sync:"
				+ mSyncProgress.canCancelSync);

		switch (state) {
		case LOGOUT:
			// Before the local userAuthRequest comes back, the cancel is only recorded;
			// receiveCCSUserAuthRequest then runs doCancelLogin and answers the stored client.
			setCachedAuthState(EventNotifyState.AuthState.LOGIN_CANCEL, null);
			setLoginCancelResutClient(authLogicClient);
			return true;

		case LOGIN_OPERATING: {
			switch (getCachedAuthSubState()) {
			case CAN_CANCEL_PENDING:
				// cancelできるよう状態だけ変更
				setCachedAuthState(EventNotifyState.AuthState.LOGIN_CANCEL, null);
				setLoginCancelResutClient(authLogicClient);
				return true;

			// The request was already seen and its timeout is running, so the timer is stopped and
			// the cancel completes now.
			case WAITING_EXTERNAL_AUTH_RESULT:

				setCachedAuthState(EventNotifyState.AuthState.LOGIN_CANCEL, null);
				setLoginCancelResutClient(authLogicClient);
				stopExternalAuthResultTimeoutTimer();
				doCancelLogin();

				return true;
			// After receiveExternalAuthResult set CANT_CANCEL, the outcome is committed and the
			// cancel is refused.
			case CANT_CANCEL:
				Log.w(TAG, "Can't cancel.(cache)");
				sendLoginCancelResult(false, authLogicClient);
				return true;
			default:
				// 起きないはず
				Log.w(TAG, "requestCancel Can't happen.");
				sendLoginCancelResult(false, authLogicClient);
				return true;
			}
		}

		case LOGIN_CANCEL:
		case LOGOUT_OPERATING:
			Log.w(TAG, "Can't cancel.(cache)");
			sendLoginCancelResult(false, authLogicClient);
			return true;
		case INITIAL_WAIT:
			return false;

		// While canCancelSync holds, before the background login starts, the cancel becomes a
		// logout whose success is reported; after that the cancel is refused.
		case LOGIN:
			// sync中はログアウト可能にする
			if (mSyncProgress.canCancelSync) {
				boolean result = doLogout();
				if (result) {
					sendLoginCancelResult(true, authLogicClient);
				} else {
					sendLoginCancelResult(false, authLogicClient);
				}
				break;
			}

			sendLoginCancelResult(false, authLogicClient);
			break;

		default:
			Log.w(TAG, "requestCancel Can't happen.");
			sendLoginCancelResult(false, authLogicClient);
			return true;
		}

		return true;
	}

	/**
	 * Answers the cancel client with success and the login client with NG, then sends
	 * login_cancelled on the current thread. Both stored clients end up cleared, so a repeated
	 * call delivers nothing to them.
	 */
	private void doCancelLogin() {
		Log.i(TAG, "doCancelLogin(cache)");

		sendLoginCancelResult(true, getLoginCancelResutClient());

		// ログイン画面に復帰
		sendLoginResult(EventLoginResult.Result.NG, getLoginResutClient());

		AuthExEvent logout = null;
		logout = new AuthExEvent();
		logout.id = ":" + ((requestId++ % 10000) + 10000);
		logout.date = "2014-08-01T08:35:55.039Z";
		logout.event = "authServiceState";
		logout.subscriptionId = "";
		logout.data.authservice = logout.new AuthService();
		logout.data.authservice.authServiceState.state = "login_cancelled";
		logout.data.authservice.systemRestrict.lockstate = "lock";

		Gson gson = new Gson();
		String jsonEvtLogout = gson.toJson(logout);
		final String evtLogout = jsonEvtLogout;

		// ログインキャンセルの状態を送信
		sendDummyJsonEvent(evtLogout);
	}

	/**
	 * LOGIN with a cancellable sync and a successful doLogout returns true; a LOGIN failing either
	 * check falls through into default. Apart from INITIAL_WAIT and that success, every state ends
	 * in LoginException.
	 */
	public boolean requestLogout() throws LoginException {
		EventNotifyState.AuthState state = getCachedAuthState();
		Log.i(TAG, "requestLogout mCachedAuthState:" + state + " sync:" + mSyncProgress.canCancelSync);
		switch (state) {
		case INITIAL_WAIT:
			return false;

		case LOGIN:
			// sync中はログアウト可能にする
			if (mSyncProgress.canCancelSync) {
				boolean result = doLogout();
				if (result) {
					return true;
				}
			}
		default:
			throw new LoginException("error.logout");
		}
	}

	/**
	 * Marks the sync as cancelled, then on one executor in strict order sends logout_started,
	 * broadcasts the intent from cnvLogout2AuthCerCondBreakResult and sends user_logout, waiting
	 * on each. A failing step or interrupted wait returns false and skips the remaining steps.
	 */
	public boolean doLogout() {
		Log.i(TAG, "doLogoutcache");

		// The sync loop checks this flag once a connection appears and stops instead of starting
		// the background login.
		mSyncProgress.isSyncCanceled = true;

		AuthExEvent logoutStart = null;
		AuthExEvent logout = null;

		logoutStart = new AuthExEvent();
		logoutStart.id = ":" + ((requestId++ % 10000) + 10000);
		logoutStart.date = "2014-08-01T08:35:55.039Z";
		logoutStart.event = "authServiceState";
		logoutStart.subscriptionId = "";
		logoutStart.data.authservice = logoutStart.new AuthService();
		logoutStart.data.authservice.authServiceState.state = "logout_started";
		logoutStart.data.authservice.systemRestrict.lockstate = "lock";

		logout = new AuthExEvent();
		logout.id = ":" + ((requestId++ % 10000) + 10000);
		logout.date = "2014-08-01T08:35:55.039Z";
		logout.event = "authServiceState";
		logout.subscriptionId = "";
		logout.data.authservice = logout.new AuthService();
		logout.data.authservice.authServiceState.state = "user_logout";
		logout.data.authservice.systemRestrict.lockstate = "lock";

		Gson gson = new Gson();
		String jsonEvtLogoutStart = gson.toJson(logoutStart);
		String jsonEvtLogout = gson.toJson(logout);

		if (jsonEvtLogoutStart != null && jsonEvtLogout != null) {
			try {
				final String evtLogoutStart = jsonEvtLogoutStart;
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						mAuthExListener.receive(evtLogoutStart, true);
						return null;
					}
				}).get();

				// setPackage limits the broadcast to receivers in this app's own package.
				final Intent cerCondBreakIntent = AuthConverter.cnvLogout2AuthCerCondBreakResult(true);
				cerCondBreakIntent.setPackage(mContext.getPackageName());

				executor.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						Log.i(TAG, "requestLogout sendIntent:" + cerCondBreakIntent.getAction());
						mContext.sendBroadcast(cerCondBreakIntent);
						return null;
					}
				}).get();

				final String evtLogout = jsonEvtLogout;
				executor.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						mAuthExListener.receive(evtLogout, true);
						return null;
					}
				}).get();

			} catch (CancellationException | InterruptedException | ExecutionException catchEx) {
				return false;
			}

			return true;
		}
		return false;
	}

	/**
	 * A null client does nothing; otherwise the result is delivered and the stored cancel client
	 * is cleared, even when the client passed in was a different one.
	 */
	private void sendLoginCancelResult(boolean result, AbstractAuthLogicClient client) {
		if (client == null)
			return;

		EventLoginCancelResult loginCancelResult = new EventLoginCancelResult();
		loginCancelResult.setResult(result);
		client.receiveLoginCancelResult(loginCancelResult);
		setLoginCancelResutClient(null);
	}

	/**
	 * Same one-shot delivery for login results: the stored login client is cleared after delivery.
	 */
	private void sendLoginResult(EventLoginResult.Result result, AbstractAuthLogicClient client) {
		if (client == null)
			return;

		EventLoginResult loginResult = new EventLoginResult();
		loginResult.setResult(result);
		client.receiveLoginResult(loginResult);
		setLoginResutClient(null);
	}

	/**
	 * Mirrors reported service states into the cached state, except in INITIAL_WAIT, where nothing
	 * is cached, and in LOGIN_CANCEL, where only LOGOUT is taken.
	 */
	public void notifyNextAuthState(EventNotifyState.AuthState authServiceState) {
		EventNotifyState.AuthState currentCachedState = getCachedAuthState();
		switch (currentCachedState) {
		case LOGOUT:
		case LOGIN_OPERATING:
		case LOGOUT_OPERATING:
		case LOGIN:
			setNextCachedStateByAuthServiceState(authServiceState);
			break;

		case INITIAL_WAIT:
			// なにもしない
			Log.i(TAG, "notifyNextAuthState ignore(INITIAL_WAIT)");
			break;

		// LOGIN_CANCEL中はLOGOUTの通知だけ反映する
		case LOGIN_CANCEL:
			switch (authServiceState) {
			case LOGOUT:
				setNextCachedStateByAuthServiceState(authServiceState);
				break;
			default:
				Log.i(TAG, "notifyNextAuthState ignore(LOGIN_CANCEL)");
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the reported state with its derived sub-state, then runs that state's entry action.
	 */
	private void setNextCachedStateByAuthServiceState(EventNotifyState.AuthState authCachedState) {
		CachedAuthSubState nextCachedAuthSubState = decideCachedAuthSubState(authCachedState);
		setCachedAuthState(authCachedState, nextCachedAuthSubState);

		entryByAuthServiceState();
		return;
	}

	/**
	 * Only LOGIN_OPERATING gets a sub-state, CAN_CANCEL_PENDING, meaning the local userAuthRequest
	 * has not come back yet.
	 */
	private CachedAuthSubState decideCachedAuthSubState(EventNotifyState.AuthState authCachedState) {
		CachedAuthSubState nextCachedAuthSubState = null;
		switch (authCachedState) {
		case INITIAL_WAIT:
		case LOGOUT:
		case LOGIN_CANCEL:
			nextCachedAuthSubState = null;
			break;
		case LOGIN_OPERATING:
			nextCachedAuthSubState = CachedAuthSubState.CAN_CANCEL_PENDING;
			break;
		case LOGIN:
		case LOGOUT_OPERATING:
			nextCachedAuthSubState = null;
			break;

		default:
			break;
		}
		return (nextCachedAuthSubState);
	}

	/**
	 * Entry actions: LOGOUT ends the cached session at once by returning to INITIAL_WAIT, stopping
	 * the timeout and resetting sync progress; LOGIN starts the background sync; LOGIN_OPERATING
	 * and LOGOUT_OPERATING have none.
	 */
	private void entryByAuthServiceState() {

		switch (getCachedAuthState()) {
		case LOGIN_CANCEL:
			break;

		case LOGOUT: {
			Log.i(TAG, "CachedAuthServiceState : CacheMode Finished..  CachedAuthServiceState >>> "
					+ EventNotifyState.AuthState.INITIAL_WAIT);
			setCachedAuthState(EventNotifyState.AuthState.INITIAL_WAIT, null);
			stopExternalAuthResultTimeoutTimer();
			mSyncProgress = new SyncProgress();
			break;
		}
		case INITIAL_WAIT:
			mSyncProgress = new SyncProgress();
			break;
		case LOGIN:
			syncCcsAuthServiceState();
			break;

		default:
			break;
		}
	}

	/**
	 * Synchronized so state and sub-state change together; logging fires only on real changes, but
	 * both fields are always written.
	 */
	private synchronized void setCachedAuthState(EventNotifyState.AuthState next,
			CachedAuthSubState nextCachedAuthSubState) {

		if (getCachedAuthState() != next) {
			Log.i(TAG, "setCachedAuthState CacheState:" + getCachedAuthState() + " >>> " + next);
		}
		if (mCachedAuthSubState != nextCachedAuthSubState) {
			Log.i(TAG, "setCachedAuthState CachedAuthSubState:" + mCachedAuthSubState + " >>> "
					+ nextCachedAuthSubState);
		}
		mCachedAuthState = next;
		mCachedAuthSubState = nextCachedAuthSubState;
	}

	/**
	 * A non-auth request returns false. For an auth request, LOGIN_CANCEL completes the cancel and
	 * returns true, while LOGIN_OPERATING in CAN_CANCEL_PENDING moves to
	 * WAITING_EXTERNAL_AUTH_RESULT, starts the timeout and breaks out to the final false; other
	 * cases log and return true.
	 */
	public boolean receiveCCSUserAuthRequest(boolean isAuthRequest) {
		Log.i(TAG, "receiveCCSUserAuthRequest isAuth:" + isAuthRequest + " state:" + getCachedAuthState() + " subState:"
				+ getCachedAuthSubState());
		if (isAuthRequest) {
			switch (getCachedAuthState()) {
			case LOGIN_CANCEL:
				doCancelLogin();
				return true;
			case LOGIN_OPERATING:
				if (getCachedAuthSubState() == CachedAuthSubState.CAN_CANCEL_PENDING) {
					setCachedAuthState(EventNotifyState.AuthState.LOGIN_OPERATING,
							CachedAuthSubState.WAITING_EXTERNAL_AUTH_RESULT);
					// 外部認証結果待ちのタイマー開始
					startExternalAuthResultTimeoutTimer();
					break;
				}
				// Can't happen
				Log.w(TAG, "receiveCCSUserAuthRequest can't happen.");
				return true;

			case INITIAL_WAIT:
			case LOGIN:
			case LOGOUT_OPERATING:
			case LOGOUT:
				Log.w(TAG, "receiveCCSUserAuthRequest can't happen");
				return true;

			default:
				Log.w(TAG, "receiveCCSUserAuthRequest can't happen");
				return true;
			}
		}

		return false;
	}

	/**
	 * Handles only results tagged CACHE_REQUEST_ID. It freezes the login as CANT_CANCEL, passes
	 * the result to the login client and keeps it for later queries and for the sync's
	 * userAuthRequest reply. An NG result only starts the sync; an OK result for a cached user
	 * sends the authServiceState JSON and the AuthCerState intent, or in fake quick login mode
	 * only starts the sync.
	 */
	public boolean receiveExternalAuthResult(AbstractAuthCustomLogicServer authLogicServer,
			EventLoginResult loginResult, EventCcsResponse eventCcsResponse) {
		String userId = loginResult.getUserID();
		String password = loginResult.getPassword();
		// This local requestId shadows the static event counter inside this method.
		final String requestId = loginResult.getRequestID();

		EventNotifyState.AuthState state = getCachedAuthState();

		boolean isFakeQuickLoginMode = isFakeQuickLoginMode();
		Log.i(TAG, "receiveExternalAuthResult mCachedAuthState:" + state + " userId:" + userId
				+ " isFakeQuickLoginMode:" + isFakeQuickLoginMode + " loginResult:" + loginResult.getResult()
				+ " requestId:" + requestId);

		if (!CACHE_REQUEST_ID.equals(requestId)) {
			return false;
		}

		// Any matching result ends the wait, even one that the state check below then rejects.
		stopExternalAuthResultTimeoutTimer();

		switch (state) {
		// A cancelled or finished session reports false on the response and consumes the result.
		case LOGIN_CANCEL:
		case INITIAL_WAIT:
			eventCcsResponse.setResult(false);
			return true;
		default:
			break;
		}

		setCachedAuthState(EventNotifyState.AuthState.LOGIN_OPERATING, CachedAuthSubState.CANT_CANCEL);
		sendLoginResult(loginResult.getResult(), getLoginResutClient());

		mCachedEvents.eventLoginResult = loginResult;
		long entryId = -1;
		String jsonEvt = null;

		// 認証NGのときはsyncだけ開始する
		if (EventLoginResult.Result.OK.equals(loginResult.getResult()) == false) {
			DebugLogger.outputDebugLog(TAG, "receiveExternalAuthResult FAILED. sync Start.");
			syncCcsAuthServiceState();
			eventCcsResponse.setResult(true);
			return true;
		}

		// Without a user id or password there is nothing to look up; the response is true, but no
		// events are sent and no sync starts.
		if (TextUtils.isEmpty(userId) || password == null) {
			eventCcsResponse.setResult(true);
			return true;
		}

		// Same fast path as isAvailableCachedLogin; the entryId comes from setLastQueryUser
		// instead of the table.
		if (userId.equals(mLastQueryUserId) && mLastQueryEntryId > 0) {
			entryId = mLastQueryEntryId;

			StringBuffer buf = new StringBuffer();
			AuthConverter.cnvEventLoginResult2AuthServiceStateJson(loginResult, buf);
			jsonEvt = buf.toString();
		} else {
			Uri uri = CacheContract.BASE_CONTENT_URI.buildUpon().appendPath("users").build();
			Cursor c = null;
			try {
				CacheManager man = CacheManager.getInstance(mContext);

				c = man.query(uri,
						new String[] { "entryId" },
						"userId = ?", // selection,
						new String[] { userId }, // selectionArgs,
						null, // sortOrder,
						CacheManager.getInstance(mContext).getLogicCustomizeApp());

				// Not cached: only the sync starts, and this path returns before setting a result
				// on eventCcsResponse.
				if (!c.moveToFirst())
				{
					Log.i(TAG, "receiveExternalAuthResult state:" + mCachedAuthState + " userId:" + userId
							+ " cachedUser not found..");
					syncCcsAuthServiceState();
					return true;
				}

				StringBuffer buf = new StringBuffer();
				AuthConverter.cnvEventLoginResult2AuthServiceStateJson(loginResult, buf);
				jsonEvt = buf.toString();

				// Column 0 is entryId, the only projected column.
				entryId = c.getLong(0);

			} catch (Exception e) {
				Log.w(TAG, "receiveExternalAuthResult " + e.getClass().getSimpleName());
				return false;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		if (!TextUtils.isEmpty(jsonEvt)) {
			// In fake quick login mode nothing is sent locally; receiveCcsJsonEvent later keeps
			// the service's own outcome and tryToFinishSync replays it.
			if (isFakeQuickLoginMode) {

				DebugLogger.outputDebugLog(TAG, "fakeQuickLoginMode syncStart");
				syncCcsAuthServiceState();
			} else {
				final String evt = jsonEvt;

				Log.i(TAG, "receiveExternalAuthResult AuthServiceStateJson ok");

				// authPassed
				sendJsonEvent(evt);

				mCachedEvents.intentCachedAuthCerState = AuthConverter.cnvEventLoginResult2AuthCerStateIntentUri(
						loginResult, entryId);

				mCachedEvents.intentCachedAuthCerState.setPackage(mContext.getPackageName());
				// sendSelf marks the broadcast so receiveAuthCerStateInfo ignores it when it
				// arrives back here.
				mCachedEvents.intentCachedAuthCerState.putExtra("sendSelf", true);

				Log.i(TAG, "receiveExternalAuthResult state:" + getCachedAuthState() + " intentStr:"
						+ mCachedEvents.intentCachedAuthCerState.toUri(0));

				// Posted after sendJsonEvent's post on the same main-looper handler, so the
				// authServiceState event is delivered before this broadcast.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "startService intent:" + mCachedEvents.intentCachedAuthCerState.getAction());
						mContext.sendBroadcast(mCachedEvents.intentCachedAuthCerState);
					}
				});
			}
		}

		eventCcsResponse.setResult(true);

		return true;
	}

	/**
	 * Null in INITIAL_WAIT; otherwise the stored login result converted by AuthConverter and
	 * tagged with packageName. The finally block logs even on the early return.
	 */
	public Intent activeUser(String packageName) {
		EventNotifyState.AuthState state = getCachedAuthState();
		Intent ret = null;
		try {
			switch (state) {
			case INITIAL_WAIT:
				return null;

			default: {
				ret = AuthConverter.cnvEventLoginResult2LoginUserInfoResponse(mCachedEvents.eventLoginResult);
				if (ret != null) {
					ret.putExtra("packageName", packageName);
				}

			}
			}

		} finally {
			if (ret != null) {
				Log.i(TAG,
						"activeUser mCachedAuthState:" + state + " pkg:" + packageName + " retIntent:"
								+ ret.toUri(0));
			} else {
				Log.i(TAG, "activeUser mCachedAuthState:" + state + " pkg:" + packageName + " ret==null");
			}
		}
		return ret;
	}

	/**
	 * Same shape as activeUser, but a missing login result yields null without calling the
	 * converter.
	 */
	public Intent receiveGetAuthInfo(String moduleName) {
		EventNotifyState.AuthState state = getCachedAuthState();
		Intent ret = null;
		try {
			switch (state) {
			case INITIAL_WAIT:
				return null;

			default: {
				if (mCachedEvents.eventLoginResult != null) {
					ret = AuthConverter.cnvEventLoginResult2ResGetAuthInfo(mCachedEvents.eventLoginResult);
				}
				if (ret != null) {
					ret.putExtra("req_mod_name", moduleName);
				}
			}
			}

		} finally {
			if (ret != null) {
				Log.i(TAG, "receiveGetAuthInfo mCachedAuthState:" + state + " pkg:" + moduleName + " userId:"
						+ ret.getStringExtra("user_name"));
			} else {
				Log.i(TAG, "receiveGetAuthInfo mCachedAuthState:" + state + " pkg:" + moduleName + " ret==null");
			}
		}

		return ret;
	}

	/**
	 * Null in INITIAL_WAIT. With billing codes disabled the reply is result true with empty code
	 * and label; enabled with a stored login result, the converter's intent replaces the default
	 * one; enabled without a result, result is false. packageName goes on every non-null reply.
	 */
	public Intent activeBillingCode(String packageName) {
		Intent ret = null;
		if (getCachedAuthState() == EventNotifyState.AuthState.INITIAL_WAIT) {
			Log.i(TAG, "activeBillingCode mCachedAuthState:" + getCachedAuthState() + " pkg:" + packageName
					+ " ret==null");
			return null;
		}
		boolean isBillingCodeEnable = false;
		isBillingCodeEnable = AuthSettingManager.getInstance(mContext).getBillingCodeFunc();
		Log.i(TAG, "activeBillingCode mCachedAuthState:" + getCachedAuthState() + " billingCodeFunc:"
				+ isBillingCodeEnable);

		ret = new Intent("jp.co.velralio.advop.auth.SYS_RES_GET_BILLING_CODE");
		if (isBillingCodeEnable) {
			if (mCachedEvents.eventLoginResult != null) {
				ret = AuthConverter.cnvEventLoginResult2ResGetBillingCode(mCachedEvents.eventLoginResult);
			} else {
				ret.putExtra("result", false);
			}
		} else {
			ret.putExtra("result", true);
			ret.putExtra("billingCode", "");
			ret.putExtra("billingCodeLabel", "");
		}
		ret.putExtra("packageName", packageName);
		return ret;
	}

	/**
	 * The answer depends only on whether a cached session exists, not on lockstate.
	 */
	public boolean systemRestrictionState(String lockstate) {
		if (getCachedAuthState() == EventNotifyState.AuthState.INITIAL_WAIT) {
			return false;
		}
		return true;
	}

	/**
	 * True whenever the state has left INITIAL_WAIT, including LOGOUT right after
	 * isAvailableCachedLogin.
	 */
	public boolean hasCachedLoggedIn() {
		if (getCachedAuthState() == EventNotifyState.AuthState.INITIAL_WAIT) {
			return false;
		}
		return true;
	}

	/**
	 * Outside INITIAL_WAIT returns the user id of the stored external result, and null before that
	 * result arrives.
	 */
	public String getCachedLoginUserId(long entryId) {
		// キャッシュログインの時ユーザIDを取得する
		String userId = null;
		if (getCachedAuthState() != EventNotifyState.AuthState.INITIAL_WAIT) {
			if (mCachedEvents.eventLoginResult != null) {
				userId = mCachedEvents.eventLoginResult.getUserID();
				Log.d(TAG, "getCachedLoginUserId[CACHED] : userId[" + userId + "]");
				return userId;
			}
		}
		return null;
	}

	// private class

	private static class SyncProgress {
		/**
		 * One instance per sync run, replaced at each reset, so a running loop or reply task finds
		 * its token field no longer pointing to itself and stops. isSyncCanceled is set by
		 * doLogout and honoured once a connection appears.
		 */
		boolean isSyncCanceled = false;
		/**
		 * True while no background login has begun, which is when requestCancel and requestLogout
		 * may still log out; the loop clears it just before execRequestLogin.
		 */
		boolean canCancelSync = true;
		/**
		 * These two flags must both be true, with isSyncing, for tryToFinishSync to complete.
		 */
		boolean isAuthServiceStateOk = false;
		boolean isCerStateOk = false;
		boolean isSyncing = false;
		/**
		 * Ownership tokens for the running sync loop and userAuthResult task; each task exits when
		 * its token is replaced.
		 */
		Callable<Void> mSyncTask = null;
		Callable<Void> mUserAuthResultTask = null;
		/**
		 * Used only for the elapsed-time log when the sync completes.
		 */
		long startTime = 0;
	}

	/**
	 * Inputs and held-back outputs of one cached login; init clears them all, and tryToFinishSync
	 * calls it after replaying.
	 */
	private static class CachedEvents {
		/**
		 * Read only in receiveCcsJsonEvent as a further reason to keep the service's JSON; reset
		 * by init.
		 */
		boolean isCacheLoginInterrupt = false;
		public EventLoginResult eventLoginResult;
		public String inputUserId;
		public String inputPassword;
		public String inputExtensionInfo;
		public String inputAuthDevice;
		public long backGrountLoginRequestId;
		public Intent intentLatestAuthCerState;
		public Intent intentCachedAuthCerState;
		public String intentLatestAuthServiceStateJson;

		public CachedEvents() {
			init();
		}

		public void init() {
			eventLoginResult = null;
			inputUserId = null;
			inputPassword = null;
			inputExtensionInfo = null;
			inputAuthDevice = null;
			backGrountLoginRequestId = 0;
			intentLatestAuthCerState = null;
			intentCachedAuthCerState = null;
			intentLatestAuthServiceStateJson = null;
			isCacheLoginInterrupt = false;
		}
	}

	/**
	 * CAN_CANCEL_PENDING before the local userAuthRequest comes back, WAITING_EXTERNAL_AUTH_RESULT
	 * while the app decides and the timeout runs, CANT_CANCEL once the external result has
	 * arrived.
	 */
	private enum CachedAuthSubState {
		CAN_CANCEL_PENDING, WAITING_EXTERNAL_AUTH_RESULT, CANT_CANCEL
	}

	/**
	 * Submits the background sync. Under the instance lock it gives up in INITIAL_WAIT or when a
	 * sync is already running, else marks syncing and claims mSyncTask. It then polls the
	 * connection once a second and, once connected, replays the stored credentials through
	 * execRequestLogin once; isSyncing stays true afterwards until tryToFinishSync or a reset.
	 */
	public void syncCcsAuthServiceState() {
		mFutureSyncCss = mExecutorSyncCcs.submit(new Callable<Void>() {
			@Override
			public Void call() {
				synchronized (CachedLogicCustomizeStatus.this) {

					// ログアウト済みなら何もせずに終了
					if (getCachedAuthState() == EventNotifyState.AuthState.INITIAL_WAIT) {
						Log.i(TAG, "syncCcsAuthServiceState end");
						return null;
					}

					if (mSyncProgress.isSyncing) {
						Log.i(TAG, "syncCcsAuthServiceState sync has already started. ignore...");
						return null;
					}

					Log.i(TAG,
							"syncCcsAuthServiceState START mAuthExListener.isConnect():"
									+ mAuthExListener.isConnect() + " isAuthExClientConnected:"
									+ mAuthExListener.isAuthExClientConnected());

					mSyncProgress.isSyncing = true;
					mSyncProgress.startTime = System.currentTimeMillis();
					// this is the Callable itself, used as the ownership token checked on every
					// pass.
					mSyncProgress.mSyncTask = this;
				}

				while (true) {
					try {
						synchronized (CachedLogicCustomizeStatus.this) {
							// A reset or a newer sync replaced the token, so this loop stops.
							if (mSyncProgress.mSyncTask != this) {
								Log.i(TAG, "syncCcsAuthServiceState end.");
								break;
							}
							mSyncProgress.canCancelSync = true;
						}

						// CCSと接続できたらバックグラウンドでログインする
						if (mAuthExListener.isAuthExClientConnected()) {
							// From here a cancel can no longer turn into a logout, because the
							// real login is about to start.
							mSyncProgress.canCancelSync = false;
							if (mSyncProgress.isSyncCanceled) {
								Log.i(TAG, "syncCcsAuthServiceState login canceled.");
								// Fresh progress also clears isSyncing, so a later
								// syncCcsAuthServiceState can start again.
								mSyncProgress = new SyncProgress();
								break;
							}

							Log.i(TAG, "syncCcsAuthServiceState CCS Connected. background login START");
							// Its events come back through receiveCcsJsonEvent and
							// receiveAuthCerStateInfo, which complete the sync.
							mAuthExClient.execRequestLogin(mCachedEvents.inputUserId, mCachedEvents.inputPassword,
									mCachedEvents.inputExtensionInfo, mCachedEvents.inputAuthDevice);
							Log.i(TAG, "syncCcsAuthServiceState CCS Connected. background login END");
							break;
						} else {
							Log.i(TAG, "syncCcsAuthServiceState isAuthExClientConnected:false");
							Thread.sleep(1000);
						}
						synchronized (CachedLogicCustomizeStatus.this) {
							if (mSyncProgress.mSyncTask != this) {
								Log.i(TAG, "syncCcsAuthServiceState end..");
								break;
							}
						}
					} catch (IOException e1) {
						// Connection errors retry after one second; continue jumps to the loop
						// top, which repeats the ownership check.
						try {
							Log.i(TAG, "syncCcsAuthServiceState CCS not ready");
							Thread.sleep(1000);
						} catch (InterruptedException catchEx2) {
						}
						continue;

					} catch (InvalidResponseException e) {
						// 404 and 503 retry after one second like a connection error; any other
						// status ends the loop without another attempt.
						int code = e.getStatusCode();

						switch (code) {
						case 404:
							try {
								Thread.sleep(1000);
							} catch (InterruptedException catchEx2) {
							}
							continue;
						case 503:
							try {
								Thread.sleep(1000);
							} catch (InterruptedException catchEx2) {
							}
							continue;
						default:
							Log.w(TAG, "syncCcsAuthServiceState execRequestLogin. code:" + code + " err:"
									+ e.getMessage());
							break;
						}
						break;
					} catch (InterruptedException e) {
						// An interrupted sleep is only logged and the loop goes on.
						Log.w(TAG, "execRequestLogin " + e.getClass().getSimpleName());
					} finally {
						// Runs on every pass, so a retrying loop logs END each time.
						Log.i(TAG, "syncCcsAuthServiceState END ");
					}
				}
				return null;
			}
		});
	}

	/**
	 * Runs under the instance lock. Returns false for events isCachedProcessingEvent rejects, in
	 * INITIAL_WAIT, and for a userAuthRequest without a local/global supplicant; otherwise it
	 * mostly returns true, whether or not it acted. During a sync, user_login or login_failed
	 * marks the service half done, and a userAuthRequest is answered from the stored external
	 * result.
	 */
	public boolean receiveCcsJsonEvent(final String jsonEvent) {
		synchronized (this) {
			AuthExEvent event = mGson.fromJson(jsonEvent, AuthExEvent.class);
			Log.i(TAG, "receiveCcsEvent event[" + event.event + "]" + " mCachedAuthState[" + getCachedAuthState()
					+ "]");

			if (isCachedProcessingEvent(jsonEvent) == false) {
				return false;
			}

			EventNotifyState.AuthState state = getCachedAuthState();
			boolean isCachedExternalAuthNg = isCachedExternalAuthNg();
			boolean isFakeQuickLoginMode = isFakeQuickLoginMode();

			switch (state) {
			case INITIAL_WAIT:
				return false;

			// These states take the event without acting on it.
			case LOGOUT:

			case LOGIN_CANCEL:
			case LOGOUT_OPERATING:

				return true;

			case LOGIN_OPERATING:
			case LOGIN:
				break;

			default:
				return true;
			}

			if ("userAuthRequest".equals(event.event) && event.data != null && event.data.userAuthRequest != null) {
				UserAuthRequest request = event.data.userAuthRequest;
				String term = request.supplicant.term;
				String requestApplication = request.supplicant.requestApplication;
				Log.i(TAG, "receiveCcsJsonEvent(userAuthRequest) term:" + term + ", requestApplication:"
						+ requestApplication);
				if ("local".equals(term) && "global".equals(requestApplication)) {
					;
				} else {
					return false;
				}
			}

			Log.i(TAG, "receiveCcsJsonEvent[CACHED] : mCachedAuthState[" + getCachedAuthState() + "]"
					+ " externalAuthResultFailed:" + isCachedExternalAuthNg + " isFakeQuickLoginMode:"
					+ isFakeQuickLoginMode + " isSyncing:" + mSyncProgress.isSyncing);

			// In LOGIN_OPERATING outside fake quick login mode and without an NG result, the event
			// is taken without further action.
			if (state == EventNotifyState.AuthState.LOGIN_OPERATING && isFakeQuickLoginMode == false
					&& isCachedExternalAuthNg == false) {
				return true;
			}

			DebugLogger.outputDebugLog(TAG, "json:" + jsonEvent);

			// Events arriving before a sync has started are taken and dropped.
			if (!mSyncProgress.isSyncing) {
				return true;
			}
			try {
				if ("authServiceState".equals(event.event) && event.data != null && event.data.authservice != null) {
					AuthServiceState serviceState = event.data.authservice.authServiceState;
					// Either outcome counts as the service half of the sync. The JSON is kept for
					// replay only in fake mode, after an NG result or on an interrupt; otherwise
					// nothing is replayed for it.
					if ("user_login".equals(serviceState.state) || "login_failed".equals(serviceState.state)) {
						Log.i(TAG, "receiveCcsEvent AuthServiceState: isFakeQuickLoginMode: " + isFakeQuickLoginMode
								+ " isCachedExternalAuthNg: " + isCachedExternalAuthNg + " isCacheLoginInterrupt: "
								+ mCachedEvents.isCacheLoginInterrupt);

						if (isFakeQuickLoginMode || isCachedExternalAuthNg || mCachedEvents.isCacheLoginInterrupt) {

							// sync中は保持しておいて、Sync完了してからappに通知
							mCachedEvents.intentLatestAuthServiceStateJson = jsonEvent;
						}

						mSyncProgress.isAuthServiceStateOk = true;
						tryToFinishSync();
						return true;
					}
					return true;
				} else if ("userAuthRequest".equals(event.event) && event.data != null
						&& event.data.userAuthRequest != null) {

					// The background login made the service send a userAuthRequest; the reply
					// reuses the stored external result and runs on a new single thread.
					final UserAuthRequest request = event.data.userAuthRequest;
					final EventLoginResult loginResult = mCachedEvents.eventLoginResult;

					ExecutorService e = Executors.newSingleThreadExecutor();

					Callable<Void> userAuthResultTask = new Callable<Void>() {
						@Override
						public Void call() {
							String requestID = request.requestID;
							// OK maps to permitted; any other result is sent as not permitted.
							boolean loginPermittion = EventLoginResult.Result.OK
									.equals(loginResult.getResult()) ? true : false;
							String error = loginResult.getError();
							String userID = loginResult.getUserID();
							String password = loginResult.getPassword();
							boolean passwordWrite = loginResult.getPasswordWrite();
							String userName = loginResult.getUserName();
							boolean userNameWrite = loginResult.getUserNameWrite();
							String displayName = loginResult.getDisplayName();
							boolean displayNameWrite = loginResult.getDisplayNameWrite();
							String serialID = loginResult.getSerialID();
							boolean serialIDWrite = loginResult.getSerialIDWrite();
							String emain = loginResult.getEmail();
							boolean emailWrite = loginResult.getEmailWrite();
							String faxNumbe = loginResult.getFaxNumber();
							boolean faxNumberWrite = loginResult.getFaxNumberWrite();
							String billingCode = loginResult.getBillingCode();
							String billingCodeLabel = loginResult.getBillingCodeLabel();
							String smbFolderPath = loginResult.getSmbFolderPath();
							boolean smbFolderPathWrite = loginResult.getSmbFolderPathWrite();
							String folderPathId = loginResult.getFolderPathId();
							boolean folderPathIdWrite = loginResult.getFolderPathIdWrite();
							String folderPathPassword = loginResult.getFolderPathPassword();
							boolean folderPathPasswordWrite = loginResult.getFolderPathPasswordWrite();
							// Restriction values are translated through CCSAuthManager's lookup
							// tables before sending.
							String restrictedFuncCopy = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncCopier
									.get(loginResult.getRestrictedFuncCopy());
							String restrictedDocumentServer = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncDocumentserver
									.get(loginResult.getRestrictedFuncDocumentServer());
							String restrictedFuncFax = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncFax
									.get(loginResult.getRestrictedFuncFax());
							String restrictedFuncScanner = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncScanner
									.get(loginResult.getRestrictedFuncScanner());
							String restrictedFuncPrinter = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncPrinter
									.get(loginResult.getRestrictedFuncPrinter());
							String restrictedFuncBrowser = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncBrowser
									.get(loginResult.getRestrictedFuncBrowser());
							HashMap<String, String> restrictedExtApplication = loginResult
									.getRestrictedExtApplication();
							ArrayList<String> roleTypeArray = loginResult.getUserCustomizeRoleType();

							while (true) {
								try {
									// Sleeps before every attempt, so even the first reply goes
									// out about a second later and retries are spaced the same.
									Thread.sleep(1000);
									synchronized (CachedLogicCustomizeStatus.this) {
										// Stops when a newer reply task or a sync reset has
										// replaced this token.
										if (mSyncProgress.mUserAuthResultTask != this) {
											Log.i(TAG, "userAuthResult end..");
											return null;
										}
									}
									mAuthExClient.userAuthResult(requestID, loginPermittion, error, userID, password,
											passwordWrite, userName, userNameWrite, displayName, displayNameWrite,
											serialID, serialIDWrite, emain, emailWrite, faxNumbe, faxNumberWrite,
											billingCode, billingCodeLabel, smbFolderPath, smbFolderPathWrite,
											folderPathId, folderPathIdWrite, folderPathPassword, folderPathPasswordWrite,
											restrictedFuncCopy, restrictedDocumentServer, restrictedFuncFax,
											restrictedFuncScanner, restrictedFuncPrinter, restrictedFuncBrowser,
											restrictedExtApplication, roleTypeArray);
									break;

								} catch (IOException e1) {
									// Connection errors retry with no limit other than the token
									// check.
									continue;
								} catch (InvalidResponseException e2) {
									int code = e2.getStatusCode();
									String msg = e2.getMessage();
									Log.i(TAG, "receiveCcsJsonEvent. code:" + code + " err:" + msg);
									// 400以外はリトライする
									switch (code) {
									// 400 ends the retries; any other status tries again.
									case 400:
										break;
									default:
										continue;
									}
									break;
								} catch (InterruptedException e2) {
									// Interruption ends the task without sending.
									Log.w(TAG, "userAuthResult " + e2.getClass().getSimpleName());
									break;
								}
							}
							return null;
						}
					};
					// The token is set before submit so the task's first ownership check finds
					// itself.
					synchronized (this) {
						mSyncProgress.mUserAuthResultTask = userAuthResultTask;
					}
					e.submit(userAuthResultTask);
					return true;
				}
			} catch (JsonSyntaxException ex) {
				Log.w(TAG, "receiveCcsJsonEvent[CACHED] : JsonSyntaxException");
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the JSON on its own and accepts only authServiceState events and userAuthRequest
	 * events whose supplicant is local with a global application; a userAuthRequest without data
	 * is rejected.
	 */
	private boolean isCachedProcessingEvent(String jsonEvent) {
		AuthExEvent event = mGson.fromJson(jsonEvent, AuthExEvent.class);

		if ("userAuthRequest".equals(event.event)) {
			if (event.data == null || event.data.userAuthRequest == null) {
				Log.w(TAG, "receiveCcsEvent event data is null");
				return false;
			}
			UserAuthRequest request = event.data.userAuthRequest;
			String term = request.supplicant.term;
			String requestApplication = request.supplicant.requestApplication;
			if ("local".equals(term) && "global".equals(requestApplication)) {
				;
			} else {
				return false;
			}
		} else if ("authServiceState".equals(event.event)) {

		} else {
			return false;
		}
		return true;
	}

	/**
	 * Accepts an AuthCerStateInfo broadcast only during a sync, outside INITIAL_WAIT and when it
	 * is not this class's own sendSelf copy; without the RESOURCE_OBJECT extra it returns false,
	 * and past these checks it returns true.
	 */
	public boolean receiveAuthCerStateInfo(Context context, Intent intent) {
		if (getCachedAuthState() == EventNotifyState.AuthState.INITIAL_WAIT) {
			return false;
		}
		if (mSyncProgress.isSyncing == false) {
			return false;
		}
		if (intent.getBooleanExtra("sendSelf", false) == true) {
			return false;
		}

		long entryId = 0;
		AuthCerStateInfo info = (AuthCerStateInfo) intent.getSerializableExtra("RESOURCE_OBJECT");
		if (info == null) {
			Log.w(TAG, "receiveAuthCerStateInfo EXTRA_KEY_RESOURCE_OBJECT == null");
			return false;
		}
		entryId = info.getEntry_id();

		Log.d(TAG, "onReceiveAuthCerStateInfo[CACHED] : mCachedAuthState[" + getCachedAuthState() + "]" + " entryId:"
				+ entryId);
		;

		// With a real entry id and an OK stored result, or after an NG result, the broadcast is
		// kept and counts as the AuthCerStateInfo half of the sync. Otherwise the locally built
		// intent is broadcast again, for example for an entry id of 0 with an OK result.
		if (entryId > 0 && mCachedEvents.eventLoginResult != null
				&& EventLoginResult.Result.OK.equals(mCachedEvents.eventLoginResult.getResult())) {
			// A copy is kept so tryToFinishSync can rebroadcast it later.
			mCachedEvents.intentLatestAuthCerState = new Intent(intent);
			mSyncProgress.isCerStateOk = true;
			tryToFinishSync();

		} else if (isCachedExternalAuthNg()) {
			mCachedEvents.intentLatestAuthCerState = new Intent(intent);
			mSyncProgress.isCerStateOk = true;
			tryToFinishSync();
		}

		else if (mCachedEvents.intentCachedAuthCerState != null) {
			Log.d(TAG, "onReceiveAuthCerStateInfo[CACHED] : resend intentCachedAuthCerState");
			mContext.sendBroadcast(mCachedEvents.intentCachedAuthCerState);
		}

		return true;
	}

	/**
	 * Completes the sync only when both halves have arrived: it resets progress and the state to
	 * INITIAL_WAIT, broadcasts the kept AuthCerStateInfo, posts any kept authServiceState JSON,
	 * and finally clears the cached events.
	 */
	private synchronized void tryToFinishSync() {
		Log.i(TAG, "tryToFinishSync syncing:" + mSyncProgress.isSyncing + " cerStateOk:" + mSyncProgress.isCerStateOk
				+ " stateOk:" + mSyncProgress.isAuthServiceStateOk);

		if (mSyncProgress.isSyncing && mSyncProgress.isCerStateOk && mSyncProgress.isAuthServiceStateOk) {
			Log.i(TAG, "syncCcsAuthServiceState(tryToFinishSync) END. time:"
					+ (System.currentTimeMillis() - mSyncProgress.startTime));
			// The reset comes first, so events arriving during the replay find INITIAL_WAIT and
			// are not handled here again.
			mSyncProgress = new SyncProgress();
			setCachedAuthState(EventNotifyState.AuthState.INITIAL_WAIT, null);

			// AuthCerStateInfoを送ってからAuthServiceStateを送る
			mContext.sendBroadcast(mCachedEvents.intentLatestAuthCerState);

			// Null unless receiveCcsJsonEvent kept the service's outcome for fake mode, an NG
			// result or an interrupt.
			if (mCachedEvents.intentLatestAuthServiceStateJson != null) {
				sendJsonEvent(mCachedEvents.intentLatestAuthServiceStateJson);
			}
			// init also drops eventLoginResult, so the query methods have nothing left to report.
			mCachedEvents.init();
		}
	}

	// private method

	private boolean isFakeQuickLoginMode() {
		// Fake quick login mode is exactly PriorityAppSetting reporting a legacy priority app.
		boolean result = PriorityAppSetting.getInstance().isPriorityAppLegacyApp();
		DebugLogger.outputDebugLog(TAG, "isFakeQuickLoginMode result[" + result + "]");
		return result;
	}

	/**
	 * False while no external result has arrived; true only for an explicit NG.
	 */
	private boolean isCachedExternalAuthNg() {
		return (mCachedEvents.eventLoginResult != null && EventLoginResult.Result.NG
				.equals(mCachedEvents.eventLoginResult.getResult()));
	}

	/**
	 * Asynchronous: posts to the main looper and returns at once, unlike sendDummyJsonEvent, which
	 * calls the listener on the current thread.
	 */
	private void sendJsonEvent(final String jsonEvent) {
		DebugLogger.outputDebugLog(TAG, "sendJsonEvent jsonEvent[" + jsonEvent + "]");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mAuthExListener.receive(jsonEvent, true);
			}
		});
	}

	private void sendDummyJsonEvent(final String jsonEvent) {
		mAuthExListener.receive(jsonEvent, true);
	}

	// ExternalAuthResultTimeout監視Task
	// userAuthRequestが来て、appの応答を一定時間待つ、来なければサービス状態を変えてlogin画面に戻す

	private void startExternalAuthResultTimeoutTimer() {
		// A task still pending is removed first, so at most one timeout is queued.
		if (getExternalAuthResultTimeoutTask() != null) {
			Log.i(TAG, "startExternalAuthResultTimeoutTimer can't happen.");
			mHandler.removeCallbacks(getExternalAuthResultTimeoutTask());
		}

		setExternalAuthResultTimeoutTask(new ExternalAuthResultTimeoutTask());
		int timeoutSec = AuthSettingManager.getInstance(mContext).getAuthenticationTimeoutSec();
		// Seconds come from settings; for example 30 becomes a 30000 ms delay.
		mHandler.postDelayed(getExternalAuthResultTimeoutTask(), timeoutSec * 1000);
		Log.i(TAG, "startExternalAuthResultTimeoutTimer Timeout:" + timeoutSec + "sec");
	}

	/**
	 * Does nothing when no task is pending; otherwise it removes the task from the handler and
	 * clears the field.
	 */
	private void stopExternalAuthResultTimeoutTimer() {
		if (getExternalAuthResultTimeoutTask() != null) {
			Log.i(TAG, "stopExternalAuthResultTimeoutTimer");
			mHandler.removeCallbacks(getExternalAuthResultTimeoutTask());
			setExternalAuthResultTimeoutTask(null);
		}
	}

	/**
	 * Fires when the app has not answered the userAuthRequest in time. It acts only in
	 * LOGIN_OPERATING with WAITING_EXTERNAL_AUTH_RESULT: it moves to LOGIN_CANCEL, sends
	 * login_failed, gives the login client an NG result and calls SoundGenerator.soundInvalidity.
	 */
	private class ExternalAuthResultTimeoutTask implements Runnable {

		public ExternalAuthResultTimeoutTask() {
		}

		@Override
		public void run() {
			Log.i(TAG, "ExternalAuthResultTimeoutTask run."
					+ " cachedState[" + CachedLogicCustomizeStatus.this.getCachedAuthState() + "]" + " substate["
					+ CachedLogicCustomizeStatus.this.getCachedAuthSubState() + "]");

			// Any other state or sub-state means the wait already ended, so the task only clears
			// its field.
			switch (getCachedAuthState()) {
			case LOGIN_OPERATING: {

				switch (getCachedAuthSubState()) {
				case CAN_CANCEL_PENDING:
				case CANT_CANCEL:
					// can't happen
					Log.w(TAG, "Can't happen. ExternalAuthResultTimeoutTask run");
					setExternalAuthResultTimeoutTask(null);
					return;
				}
				break;
			}
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN:
			case LOGOUT_OPERATING:
			default:
				// can't happen
				Log.w(TAG, "Can't happen. ExternalAuthResultTimeoutTask run");
				setExternalAuthResultTimeoutTask(null);
				return;
			}

			// ここから先実行されるのは
			// LOGIN_OPERATING/WAITING_EXTERNAL_AUTH_RESULT
			// である

			setCachedAuthState(EventNotifyState.AuthState.LOGIN_CANCEL, null);

			// login_failed event
			sendTimeoutEvent();

			// ログイン画面に復帰
			sendLoginResult(EventLoginResult.Result.NG, getLoginResutClient());

			// 警告音
			SoundGenerator.soundInvalidity();

			// Clearing the field marks that no timeout is pending, so later stops and starts find
			// none.
			setExternalAuthResultTimeoutTask(null);
		}

		/**
		 * Builds a login_failed authServiceState carrying a fixed error code and hands it to the
		 * listener directly on the main thread, where this task runs.
		 */
		private void sendTimeoutEvent() {

			AuthExEvent loginFailed = null;
			String jsonEvtLoginFailed = null;
			Gson gson = null;
			loginFailed = new AuthExEvent();
			loginFailed.id = ":" + ((requestId++ % 10000) + 10000);
			loginFailed.date = "2014-08-01T08:35:55.039Z";
			loginFailed.event = "authServiceState";
			loginFailed.subscriptionId = "";
			loginFailed.data.authservice = loginFailed.new AuthService();
			loginFailed.data.authservice.authServiceState.state = "login_failed";
			loginFailed.data.authservice.systemRestrict.lockstate = "lock";
			loginFailed.data.authservice.authServiceState.errorCode = "S0409-000(00000000)";

			gson = new Gson();
			jsonEvtLoginFailed = gson.toJson(loginFailed);
			final String evtLoginFailed = jsonEvtLoginFailed;

			// ログイン失敗の結果を送信
			sendDummyJsonEvent(evtLoginFailed);
		}
	}
}
