/*
 * Handles oneshot authentication requests and cancel requests that other apps send as broadcasts,
 * and answers each with a reply broadcast addressed to a result package. A dynamically registered
 * receiver checks the stored AuthInfo, keeps at most one task in mTask, and hands that task shared
 * callbacks. The result callback clears mTask and then broadcasts; the cancel callback only
 * broadcasts. The task type depends on whether the oneshot screen is customized; in that case a
 * legacy UI manager is created at construction and is registered and unregistered together with
 * the receiver. registerReceiver must run before any request can arrive, and setAuthInfo supplies
 * the AuthInfo that the request check reads.
 */
package jp.co.velralio.advop.auth.common.oneshot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AuthInfoUtils;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.oneshot.uicustomize.UiCustomizeLegacyOneshotAuthManager;
import jp.co.velralio.advop.auth.common.oneshot.uicustomize.UiCustomizeOneshotAuthTask;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.advop.cats.resources.AuthInfo;

public class OneshotAuthManager
{
	public static final String ACTION_DISPLAY_ONESHOT_ICCARD_SCREEN =
			"jp.co.velralio.advop.auth.DISPLAY_ONESHOT_ICCARD_SCREEN";

	/**
	 * DEBUG is a compile-time true constant, so every if (DEBUG) log line below is always emitted.
	 */
	private static final boolean DEBUG = true;

	private static final String TAG = "Auth:OAuMan";
	/**
	 * These are the actions of the reply broadcasts; every reply is limited through setPackage to
	 * the result package.
	 */
	private static final String INTENT_ACTION_SYS_RES_ONESHOT_AUTH = "jp.co.velralio.advop.auth.SYS_RES_ONESHOT_AUTH";
	private static final String INTENT_ACTION_SYS_RES_CANCEL_ONESHOT_AUTH = "jp.co.velralio.advop.auth.SYS_RES_CANCEL_ONESHOT_AUTH";

	private static final String EXTRA_PACKAGE_NAME = "package_name";	// 送信元のパッケージ名。
	private static final String EXTRA_RESULT_PACKAGE_NAME = "result_package_name";	// 結果送信先(ワンショット認証要求元)のパッケージ名。
	private static final String EXTRA_RESULT = "result";

	/**
	 * In the reply, the reason extra is attached only on failure, and the user and permission
	 * extras only on success.
	 */
	private static final String EXTRA_REASON = "reason";
	private static final String EXTRA_USER_ID = "user_id";
	private static final String EXTRA_ENTRY_ID = "entry_id";
	private static final String EXTRA_AUTH_TOKEN = "auth_token";
	private static final String EXTRA_COPIER_PERMISSION = "copier_permission";
	private static final String EXTRA_DOCUMENT_SERVER_PERMISSION = "document_server_permission";
	private static final String EXTRA_FAX_PERMISSION = "fax_permission";
	private static final String EXTRA_PRINTER_PERMISSION = "printer_permission";
	private static final String EXTRA_SCANNER_PERMISSION = "scanner_permission";
	private static final String EXTRA_BROWSER_PERMSSION = "browser_permission";
	private static final String EXTRA_SDKJ_PERMSSIONS = "sdkj_permissions";
	private static final String EXTRA_MACHINE_ADMIN_PERMISSION = "machine_admin_permission";
	private static final String EXTRA_USER_ADMIN_PERMISSION = "user_admin_permission";
	private static final String EXTRA_DOCUMENT_ADMIN_PERMISSION = "document_admin_permission";
	private static final String EXTRA_NETWORK_ADMIN_PERMISSION = "network_admin_permission";
	private static final String EXTRA_SUPERVISOR_PERMISSION = "supervisor_permission";
	private static final String EXTRA_CERTIFICATE_USER_PERMISSION = "certificate_user_permission";

	private Context mContext = null;
	private AbstractDynamicBroadcastReceiver mOneshotAuthManagerReceiver = null;
	/**
	 * A non-null mTask is the only busy flag: onReceive sets it, and only the result notifier
	 * clears it.
	 */
	private OneshotAuthTask mTask = null;	// 処理中のタスク。
	/**
	 * Both notifiers are created once and shared by every task, so each task reports back through
	 * these inner-class callbacks.
	 */
	private OneshotAuthResultNotifier mResultNotifier = new OneshotAuthResultNotifierImpl();
	private OneshotAuthCancelResultNotifier mCancelResultNotifier = new OneshotAuthCancelResultNotifierImpl();
	private LoginScreenControl mLoginScreenControl = null;
	/**
	 * Created only when the oneshot screen was customized at construction time; every use checks
	 * it for null.
	 */
	private UiCustomizeLegacyOneshotAuthManager mUiCustomizeLegacyOneshotAuthManager = null;
	/**
	 * The last AuthInfo given to setAuthInfo; onReceive reads it to decide whether a request may
	 * start.
	 */
	private AuthInfo authInfo = null;
	private SdkAuthCustomUI mLoginScreen = null;
	/**
	 * Stays null until setControllerIcCardStatusManager is called; createOneshotAuthTask passes
	 * whatever value is current at that moment.
	 */
	private ControllerIcCardStatusManager mControllerIcCardStatusManager = null;
	private SingleCatsClient mSingleCatsClient = null;

	/**
	 * The collaborators are stored first because isOneshotAuthScreenCustomize reads mLoginScreen;
	 * only after that does the constructor decide whether to create the legacy UI manager.
	 */
	public OneshotAuthManager(Context context, LoginScreenControl loginScreen, SingleCatsClient mClient, SdkAuthCustomUI mCustomUi)
	{
		this.mContext = context;
		//デバイスとの状態を保持しているインスタンス
		mLoginScreenControl = loginScreen;
		mSingleCatsClient = mClient;
		mLoginScreen = mCustomUi;
		if (isOneshotAuthScreenCustomize()) {
			mUiCustomizeLegacyOneshotAuthManager = new UiCustomizeLegacyOneshotAuthManager(context, mClient, mCustomUi);
		}
	}

	/**
	 * ワンショット認証処理を中断する。
	 */
	public void forceCancel() {
		// Delegates to the running task with the shared cancel notifier. mTask stays set here and
		// is cleared only when the task reports a result.
		Log.d(TAG, "forceCancel mTask["+(mTask != null)+"]");
		if (mTask != null) {
			mTask.forceCancel(mCancelResultNotifier);
		}
	}

	/**
	 * ワンショット認証処理の実行中か確認する。
	 * @return	true:実行中、false:実行していない。
	 */
	public boolean isProcessing() {
		// Busy means mTask is non-null, so this stays true after a cancel until the result
		// notifier clears mTask.
		boolean isProcessing = false;
		if (mTask != null) {
			isProcessing = true;
		}
		return isProcessing;
	}

	/**
	 * オブジェクトをBroadcastReceiverに登録する。
	 */
	public void registerReceiver()	{
		// The legacy UI manager is registered on every call, even when the receiver below is
		// already registered.
		if (mUiCustomizeLegacyOneshotAuthManager != null) {
			mUiCustomizeLegacyOneshotAuthManager.registerReceiver();
		}
		// Guards against a second registration: the existing receiver is kept and only an error is
		// logged.
		if (mOneshotAuthManagerReceiver != null)
		{
			Log.e(TAG, "receiver is already registered.");
		} else {
			mOneshotAuthManagerReceiver = new OneshotAuthManagerReceiver();
			mContext.registerReceiver(mOneshotAuthManagerReceiver,
					mOneshotAuthManagerReceiver.createFilter());
		}
	}

	/**
	 * オブジェクトをBroadcastReceiverから解除する。
	 */
	public void unregisterReceiver()
	{
		if (mUiCustomizeLegacyOneshotAuthManager != null) {
			mUiCustomizeLegacyOneshotAuthManager.unregisterReceiver();
		}
		// Nulling the field afterwards lets a later registerReceiver register a fresh receiver; a
		// second call to this method only logs an error.
		if (mOneshotAuthManagerReceiver == null) {
			Log.e(TAG, "receiver is null");
		} else {
			mContext.unregisterReceiver(mOneshotAuthManagerReceiver);
			mOneshotAuthManagerReceiver = null;
		}
	}

	/**
	 * ワンショット認証結果を送信する。
	 * @param oneshotAuthResult	ワンショット認証結果。
	 */
	private void sendOneshotAuthResult(OneshotAuthResult oneshotAuthResult) {
		// A null result sends nothing.
		if (oneshotAuthResult != null) {
			if (DEBUG) Log.d(TAG, "sendOneshotAuthResult");

			Intent intent = new Intent(INTENT_ACTION_SYS_RES_ONESHOT_AUTH);
			// Restricts delivery to the package that should receive the outcome.
			intent.setPackage(oneshotAuthResult.getResultPackageName());
			intent.putExtra(EXTRA_PACKAGE_NAME, oneshotAuthResult.getPackageName());
			// Receivers branch on this boolean to know which of the following extras are present.
			intent.putExtra(EXTRA_RESULT, oneshotAuthResult.isResult());

			// 認証成功。
			if (oneshotAuthResult.isResult()) {

				// On success only the identity, token and permission values are attached; the
				// result's loginFailReason and errorCode are never broadcast.
				intent.putExtra(EXTRA_USER_ID, oneshotAuthResult.getUserID());
				intent.putExtra(EXTRA_ENTRY_ID, oneshotAuthResult.getEntryId());
				intent.putExtra(EXTRA_AUTH_TOKEN, oneshotAuthResult.getAuthToken());
				intent.putExtra(EXTRA_COPIER_PERMISSION, oneshotAuthResult.getCopierPermission());
				intent.putExtra(EXTRA_DOCUMENT_SERVER_PERMISSION, oneshotAuthResult.getDocumentServerPermission());
				intent.putExtra(EXTRA_FAX_PERMISSION, oneshotAuthResult.getFaxPermission());
				intent.putExtra(EXTRA_PRINTER_PERMISSION, oneshotAuthResult.getPrinterPermission());
				intent.putExtra(EXTRA_SCANNER_PERMISSION, oneshotAuthResult.getScannerPermission());
				intent.putExtra(EXTRA_BROWSER_PERMSSION, oneshotAuthResult.getBrowserPermission());
				intent.putExtra(EXTRA_SDKJ_PERMSSIONS, oneshotAuthResult.getSdkjPermission());
				intent.putExtra(EXTRA_MACHINE_ADMIN_PERMISSION, oneshotAuthResult.getMachineAdminPermission());
				intent.putExtra(EXTRA_USER_ADMIN_PERMISSION, oneshotAuthResult.getUserAdminPermission());
				intent.putExtra(EXTRA_DOCUMENT_ADMIN_PERMISSION, oneshotAuthResult.getDocumentAdminPermission());
				intent.putExtra(EXTRA_NETWORK_ADMIN_PERMISSION, oneshotAuthResult.getNetworkAdminPermission());
				intent.putExtra(EXTRA_SUPERVISOR_PERMISSION, oneshotAuthResult.getSupervisorPermission());
				intent.putExtra(EXTRA_CERTIFICATE_USER_PERMISSION, oneshotAuthResult.getCertificateUserPermission());
				// 認証トークンはログに出さない。
				if (DEBUG) Log.d(TAG,"userID["+oneshotAuthResult.getUserID()+"] entryId["+oneshotAuthResult.getEntryId()+
						"] authToken["+(oneshotAuthResult.getAuthToken() != null ? "****" : "null")+
						"] copierPermission["+oneshotAuthResult.getCopierPermission()+
						"] documentServerPermission["+oneshotAuthResult.getDocumentServerPermission()+
						"] faxPermission["+oneshotAuthResult.getFaxPermission()+
						"] printerPermission["+oneshotAuthResult.getPrinterPermission()+
						"] scannerPermission["+oneshotAuthResult.getScannerPermission()+
						"] browserPermission["+oneshotAuthResult.getBrowserPermission()+
						"] sdkjPermission["+oneshotAuthResult.getSdkjPermission()+
						"] machineAdminPermission["+oneshotAuthResult.getMachineAdminPermission()+
						"] userAdminPermission["+oneshotAuthResult.getUserAdminPermission()+
						"] documentAdminPermission["+oneshotAuthResult.getDocumentAdminPermission()+
						"] networkAdminPermission["+oneshotAuthResult.getNetworkAdminPermission()+
						"] supervisorPermission["+oneshotAuthResult.getSupervisorPermission()+
						"] certificateUserPermission["+oneshotAuthResult.getCertificateUserPermission()+
						"]");
			} else {	// 認証失敗。
				// On failure only the reason code is attached.
				intent.putExtra(EXTRA_REASON, oneshotAuthResult.getReason());
			}

			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * ワンショット認証中断通知を送信する。
	 * @param cancelResult	ワンショット認証中断結果。
	 */
	private void sendCancelResult(OneshotAuthCancelResult cancelResult) {

		if (cancelResult != null) {
			if (DEBUG) Log.d(TAG, "sendCancelResult");
			// A cancel reply carries only the source package and the success flag; no reason is
			// sent.
			Intent intent = new Intent(INTENT_ACTION_SYS_RES_CANCEL_ONESHOT_AUTH);
			intent.setPackage(cancelResult.getResultPackageName());
			intent.putExtra(EXTRA_PACKAGE_NAME, cancelResult.getPackageName());
			intent.putExtra(EXTRA_RESULT, cancelResult.isResult());
			mContext.sendBroadcast(intent);
		}

	}

	/**
	 * debug用ログを出力する。<br>
	 * @param log	出力するメッセージ。
	 */
	static void putDebugLog(String log) {
		// Null messages are dropped rather than passed to DebugLogger.
		if (log != null) {
			DebugLogger.outputDebugLog(TAG, log);
		}

	}

	/**
	 * Forwards device status changes to the running task; ignored when no task is active.
	 */
	public void receiveChangedAuthDeviceStatus() {
		if(mTask != null) {
			mTask.receiveChangedAuthDeviceStatus();
		}
	}

	/**
	 * This setter and the three after it forward directly to the LoginScreenControl given at
	 * construction.
	 */
	public void setSkbTitle(String skbTitle) {
		mLoginScreenControl.setSkbTitle(skbTitle);
	}

	public void setSkbGuide(String skbGuide) {
		mLoginScreenControl.setSkbGuide(skbGuide);
	}

	public void setIccStatus(AuthService.IccState status) {
		mLoginScreenControl.setIccStatus(status);
	}

	public void setAuthDeviceStatus(boolean state) {
		mLoginScreenControl.setAuthDeviceStatus(state);
	}

	/**
	 * Keeps its own reference for the check in onReceive, and forwards the same AuthInfo to the
	 * screen control and, if present, to the legacy UI manager.
	 */
	public void setAuthInfo(AuthInfo authInfo){
		this.authInfo = authInfo;
		mLoginScreenControl.setAuthInfo(authInfo);
		if (mUiCustomizeLegacyOneshotAuthManager != null) {
			mUiCustomizeLegacyOneshotAuthManager.setAuthInfo(authInfo);
		}
		return;
	}

	/**
	 * The result path of a task: it unregisters the task from the custom UI while mTask still
	 * refers to it, then clears mTask so new requests are accepted, then broadcasts. Swapping the
	 * first two steps would pass null to unregisterAuthCustomUiServer.
	 */
	private class OneshotAuthResultNotifierImpl implements OneshotAuthResultNotifier {
		@Override
		public void notifyResult(OneshotAuthResult oneshotAuthResult) {
			// Uses the same condition as the registration in onReceive, so only a task that was
			// registered is unregistered.
			if (AuthCustomInfo.getInstance().isUiCustomize() && !isOneshotAuthScreenCustomize() && mLoginScreen != null) {
				mLoginScreen.unregisterAuthCustomUiServer(mTask);
			}
			mTask = null;

			sendOneshotAuthResult(oneshotAuthResult);

		}
	}

	/**
	 * Unlike the result path, a cancel reply leaves mTask untouched; the manager stays busy until
	 * the task also reports a result.
	 */
	private class OneshotAuthCancelResultNotifierImpl implements OneshotAuthCancelResultNotifier {
		@Override
		public void notifyCancelResult(OneshotAuthCancelResult cancelResult) {
			sendCancelResult(cancelResult);
		}
	}

	private OneshotAuthTask createOneshotAuthTask(Context context, LoginScreenControl screenControl) {
		DebugLogger.outputDebugLog(TAG, "createOneshotAuthTask " +
				"isCustomize[" + isOneshotAuthScreenCustomize() + "]");

		// With a customized screen, UiCustomizeOneshotAuthTask receives the custom UI and the IC
		// card status manager; otherwise a plain OneshotAuthTask is built.
		return isOneshotAuthScreenCustomize()
				? new UiCustomizeOneshotAuthTask(context, screenControl,
						mLoginScreen, mControllerIcCardStatusManager, mSingleCatsClient)
				: new OneshotAuthTask(context, screenControl, mSingleCatsClient);
	}

	/**
	 * True only when custom data exists, its oneshot-screen flag is set and a custom UI was
	 * supplied. It is re-read on every call, so the answer follows the current AuthCustomInfo.
	 */
	private boolean isOneshotAuthScreenCustomize() {
		if (AuthCustomInfo.getInstance().getAuthCustomData() != null) {
			return
				AuthCustomInfo.getInstance().getAuthCustomData().isOneshotAuthScreeenCustomize() &&
				mLoginScreen != null;
		} else {
			Log.i(TAG, "isOneshotAuthScreenCustomize null!!!");
			return false;
		}
	}

	/**
	 * ControllerICカードステータスマネージャーを設定する。<br>
	 **/
	public void setControllerIcCardStatusManager(
        ControllerIcCardStatusManager controllerIcCardStatusManager) {
		mControllerIcCardStatusManager = controllerIcCardStatusManager;
	}

	/**
	 * ワンショット認証受信クラス。<br>
	 */
	class OneshotAuthManagerReceiver extends AbstractDynamicBroadcastReceiver {
		private static final String ACTION_REQ_ONESHOT_AUTH = "jp.co.velralio.advop.auth.REQ_ONESHOT_AUTH";
		private static final String ACTION_CANCEL_ONESHOT_AUTH = "jp.co.velralio.advop.auth.REQ_CANCEL_ONESHOT_AUTH";

		@Override
		public void onReceive(Context context, Intent intent) {
			// getStringExtra returns null for an absent extra, so both names may be null.
			String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);	// 送信元のパッケージ名。
			String resultPackageName = intent.getStringExtra(EXTRA_RESULT_PACKAGE_NAME);	// 結果送信先(ワンショット認証要求元)のパッケージ名。

			// 結果送信先が無ければ、送信元に結果を送る。
			if (resultPackageName == null) {
				// Example: a request with package_name "a" and no result_package_name sends every
				// reply for this request to "a".
				resultPackageName = packageName;
			}

			// ワンショット認証要求。
			if (ACTION_REQ_ONESHOT_AUTH.equals(intent.getAction())) {

				Log.i(TAG, "onRcv action[REQ_ONESHOT_AUTH] pN["+packageName+"] rPN["+resultPackageName+"] t["+(mTask != null)+"]");

				// A request starts only while AuthInfoUtils reports user or admin auth management
				// for the stored AuthInfo. Otherwise the requester gets a failure built by
				// createFailResultByBusy.
				if(AuthInfoUtils.nowUserAuthManagement(authInfo) || AuthInfoUtils.nowAdminAuthManagement(authInfo)){
					// ワンショット認証処理実行中か否か。
					if (mTask == null) {
						// mTask is assigned before request is called, so a result reported during
						// request clears it instead of being overwritten afterwards.
						mTask = createOneshotAuthTask(context, mLoginScreenControl);
						if (AuthCustomInfo.getInstance().isUiCustomize() && !isOneshotAuthScreenCustomize() && mLoginScreen != null) {
							// A plain task under general UI customization is registered as the
							// custom UI server; the result notifier undoes this.
							mLoginScreen.registerAuthCustomUiServer(mTask);
						}
						mTask.request(packageName, resultPackageName, mResultNotifier);
					} else {
						// Only one task runs at a time: a second request gets an immediate
						// failure, and the running task is not affected.
						OneshotAuthResult oneshotAuthResult = OneshotAuthResultCreator.createFailResultByBusy(packageName, resultPackageName);
						sendOneshotAuthResult(oneshotAuthResult);
					}
				}else{
					OneshotAuthResult oneshotAuthResult = OneshotAuthResultCreator.createFailResultByBusy(packageName, resultPackageName);
					sendOneshotAuthResult(oneshotAuthResult);
				}
			// ワンショット認証中断要求。
			} else if (ACTION_CANCEL_ONESHOT_AUTH.equals(intent.getAction()))	{
				Log.i(TAG, "onRcv action[REQ_CANCEL_ONESHOT_AUTH] pN["+packageName+"] rPN["+resultPackageName+"] t["+(mTask != null)+"]");
				// ワンショット認証処理実行中か否か。
				if (mTask != null) {
					// The running task decides the cancel outcome and reports it through
					// mCancelResultNotifier. The canceller's package names are passed, not the
					// original requester's.
					mTask.cancel(packageName, resultPackageName, mCancelResultNotifier);
				} else {
					// There is nothing to cancel, so the receiver replies with result false
					// directly.
					OneshotAuthCancelResult cancelResult =
							OneshotAuthCancelResultCreator.create(false, packageName, resultPackageName);
					sendCancelResult(cancelResult);
				}
			}
		}

		@Override
		public String getReceivePermission() {
			return null;
		}

		@Override
		public IntentFilter createFilter() {
			// Only the two request actions are delivered; onReceive ignores any other action
			// anyway.
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_REQ_ONESHOT_AUTH);
			filter.addAction(ACTION_CANCEL_ONESHOT_AUTH);
			return filter;
		}
	}
}
