/*
 * Caches the priority app reported by the launcher. When the before-startup auth service is
 * enabled, it pushes the derived wake-up IC card acceptance and display state to the controller
 * status manager. Data arrives two ways: the ordered-broadcast query sent by init or
 * getPriorityApp, answered in GetAppSettingResultReceiver, and change broadcasts caught by
 * PriorityAppSettingReceiver. Both paths store the package name and type, force needAuth false for
 * the printer icon, then call setWakeUpState, which forwards only values that differ from those
 * last stored. A Handler timer separately runs a caller's task once after a fixed delay unless
 * stopped.
 */
package jp.co.velralio.advop.auth.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;

/**
 * <pre>
 * 優先アプリ設定管理クラス。
 * Launcherから受け取った優先アプリの設定値を保持する。
 * ・優先アプリのWake up中のICカード受付設定、表示設定
 * </pre>
 */
public class PriorityAppSetting {

	/** ログタグ名 */
	private final static String TAG = "Auth:PriApp";

	// 優先アプリ情報設定要求のアクション
	private final static String ACTION_CHANGE_PRIORITY_APP = "com.android.launcher.action.CHANGE_PRIORITY_APP";
	// 優先アプリ情報取得要求のアクション
	private final static String ACTION_GET_PRIORITY_APP = "com.android.launcher.action.GET_PRIORITY_APP";

	// 優先アプリパッケージ名のエクストラキー
	private final static String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
	// 優先アプリ種別のエクストラキー
	private final static String EXTRA_TYPE = "type";
	/** 優先アプリのアイコンコードエクストラキー */
	private static final String EXTRA_ICON_CODE = "icon_code";
	/** 認証要否設定取得データのキー名 */
	private static final String EXTRA_NEED_AUTHENTICATION = "need_authentication";

	/**
	 * A packageName equal to this value is treated as having no priority app by
	 * isPriorityAppSettingEnabled.
	 */
	private final static String LAUNCHER_PACKAGE_NAME = "com.android.launcher";
	/**
	 * Used as the legacy-app marker; the SDKJ check pairs it with type 5, and the printer check
	 * pairs it with icon code 3.
	 */
	private final static String LEGACY_APP_MANAGER_PACKAGE_NAME = "jp.co.velralio.advop.legacyappmanager";


	/** プリンターを表す優先アプリのアイコンコード */
	private static final int PRINTER_ICON_CODE = 3;

	/** 優先アプリ起動結果を待つ時間(ms) */
	private static final int WAIT_TIME_FOR_PRIORITY_APP_START = 180000;

	/** インスタンス */
	private static final PriorityAppSetting instance = new PriorityAppSetting();

    /** コントローラのICカード受付状態管理 **/
    private ControllerIcCardStatusManager mControllerIcCardStatusManager = null;

	// タイマー用Handler
	private Handler handler = null;

	// 優先アプリ起動結果取得タイマータスク
	private Runnable timerTask = null;

	/** 優先アプリパッケージ名 */
	private String packageName = null;
	/** 優先アプリ種別 */
	private int priorityAppType = -1;
	/** 優先アプリのアイコンコード */
	private int priorityIconCode = -1;
	/** 優先アプリの認証要否 */
	private boolean needAuthentication = true;
	/** 優先アプリはレガシーアプリ */
	private boolean isLegacyApp = false;

	/** 起動前認証サービス */
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager = null;

	/**
	 * Application context set by init; registerReceiver and unregisterReceiver use it, so they
	 * rely on init having run.
	 */
	private Context mContext = null;
	/** 優先アプリ設定受信用のレシーバクラス */
	private BroadcastReceiver mReceiver = null;

	private PriorityAppSetting() {

	}

	/**
	 * シングルトンクラス
	 * @return インスタンス
	 */
	public static PriorityAppSetting getInstance(){
		return instance;
	}

	/**
	 * 未初期化の場合、優先アプリ設定の問い合わせを送信し、
	 * 優先アプリ設定受信用レシーバを登録する。
	 * @param context コンテキスト
	 */
	public void init(Context context){
		Log.d(TAG, "init isInitialized["+isInitialized()+"]");
		// isInitialized means packageName is non-null, so the query is resent and the handler
		// recreated on every call until a result supplies a name. The receiver registration itself
		// stays guarded by mReceiver.
		if(!isInitialized()){
			mContext = context.getApplicationContext();
			// 優先アプリの情報を取得
			Intent intent = new Intent(ACTION_GET_PRIORITY_APP);
			// Ordered broadcast with a final result receiver: GetAppSettingResultReceiver runs
			// after every other receiver and reads the extras they placed in the result bundle. It
			// starts with code 0 and no data or extras.
			context.sendOrderedBroadcast(intent, null, new GetAppSettingResultReceiver(), null, 0, null, null);
			// A Handler created without arguments is bound to the calling thread's Looper. handler
			// starts null, so startPriorityAppStartResultTimer needs init to have run first.
			handler = new Handler();

			// 優先アプリ設定受信用レシーバの登録
			registerReceiver();
		}
	}

	/**
	 * PriorityAppSettingへのデータ受信用レシーバを登録する。
	 */
	private void registerReceiver() {
		if(mReceiver == null){
			DebugLogger.outputDebugLog(TAG, "registerReceiver");
			mReceiver = new PriorityAppSettingReceiver();
			// インテントフィルタを設定
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_CHANGE_PRIORITY_APP);

			// レシーバを登録
			mContext.registerReceiver(mReceiver, filter);
		}
	}

    /**
	 * PriorityAppSettingへのデータを受信用レシーバを解除する。
	 */
	private void unregisterReceiver() {
		if(mReceiver != null){
			DebugLogger.outputDebugLog(TAG, "unregisterReceiver");
			// Nulling mReceiver lets registerReceiver register a fresh receiver later.
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * 優先アプリ設定受信用のレシーバ。
	 */
	private class PriorityAppSettingReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onRcv[CHANGE_PRIORITY_APP]");
			setPriorityAppSetting(intent);
		}
	};

	/**
	 * 優先アプリの情報を引数のインテントから設定
	 * @param intent インテント
	 */
	private void setPriorityAppSetting(Intent intent) {

		String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
		this.packageName = packageName;

		// -1 when the extra is absent.
		priorityAppType = intent.getIntExtra(EXTRA_TYPE, -1);

		// 起動前認証が有効な場合のみWake up状態を設定する
		if(mAuthBeforeAppStartupManager != null
				&& mAuthBeforeAppStartupManager.isEnable()){
			// A missing extra means authentication is required. On this path the icon code is read
			// only while the service is enabled.
			boolean needAuth = intent.getBooleanExtra(EXTRA_NEED_AUTHENTICATION, true);
			priorityIconCode = intent.getIntExtra(EXTRA_ICON_CODE, -1);
			Log.i(TAG, "setPriorityAppSetting packageName["+packageName+"] type["
					+priorityAppType+"] need_authentication["+needAuth
					+"] isLegacyApp["+ isPriorityAppLegacyApp() + "] icon_code["+ priorityIconCode + "]");

			// Example: package equal to the legacy manager name with icon code 3 gives needAuth
			// false, whatever the extra said.
			if (isPriorityAppPrinter()) {
				// 優先アプリのアイコンコードがプリンタの場合は認証不要とする
				needAuth = false;
			}

			setWakeUpState(needAuth, isPriorityAppLegacyApp());
		}
	}

	/**
	 * 優先アプリ設定が有効か否かを返す
	 * @return true 優先アプリ設定あり
	 */
	public boolean isPriorityAppSettingEnabled(){

		Log.d(TAG, "isPriorityAppSettingEnabled packageName[" + packageName + "]");

		// Example: null (nothing received yet) gives false, the launcher package gives false, and
		// any other name gives true.
		return (packageName != null && !LAUNCHER_PACKAGE_NAME.equals(packageName));
	}

	/**
	 * ＃SDKJの優先アプリか否かを返す。
	 * @return true ＃SDKJの優先アプリ
	 */
	public boolean isPriorityAppSdkj(){
		return LEGACY_APP_MANAGER_PACKAGE_NAME.equals(packageName) && priorityAppType == 5;
	}

	/**
	 * レガシーアプリ（aka＃SDKJ）の優先アプリか否かを返す。
	 * @return true レガシーアプリ（aka＃SDKJ）の優先アプリ
	 */
	public boolean isPriorityAppLegacyApp(){
		return LEGACY_APP_MANAGER_PACKAGE_NAME.equals(packageName);
	}

	/**
	 * プリンターアイコン向けアプリの優先アプリか否かを返す。
	 * @return true プリンターアイコン向けアプリの優先アプリ
	 */
	private boolean isPriorityAppPrinter() {
		return LEGACY_APP_MANAGER_PACKAGE_NAME.equals(packageName)
				&& priorityIconCode == PRINTER_ICON_CODE;
	}

	/**
	 * 優先アプリが登録済みであるか判定する。
	 * @return true 優先アプリが登録済みである旨の結果
	 */
	private boolean isInitialized(){
		return packageName != null;
	}

	/**
	 * 優先アプリ起動結果取得のタイマーを開始する。
	 * 一定時間後に、指定したRunnableを実行する。
	 * @param runnable タイムアウト時に実行する処理
	 */
	public void startPriorityAppStartResultTimer(Runnable runnable){

		Log.d(TAG, "startPriorityAppStartResultTimer");
		// A second start while one is pending is ignored, so the first runnable and its original
		// deadline stay in effect.
		if(timerTask != null){
			Log.d(TAG, "timer is already started.");
			return;
		}
		timerTask = new PriorityAppStartResultTimerTask(runnable);
		// 180000 ms is three minutes.
		handler.postDelayed(timerTask, WAIT_TIME_FOR_PRIORITY_APP_START);
	}

	/**
	 * 優先アプリ起動結果取得のタイマーを停止する。
	 */
	public void stopPriorityAppStartResultTimer(){

		Log.d(TAG, "stopPriorityAppStartResultTimer");
		// すでにタイマーを停止している場合には何もしない
		if(timerTask != null){
			// Removes only a pending task. Once the task has fired, the wrapper has already nulled
			// timerTask, so a later stop takes the else branch.
			handler.removeCallbacks(timerTask);
			timerTask = null;
		}else{
			Log.d(TAG, "timer does not started.");
		}
	}

	/**
	 * 優先アプリ取得要求を発行する。
	 * @param context コンテキスト
	 */
	public void getPriorityApp(Context context){

		Log.d(TAG, "getPriorityApp");
		// 優先アプリの情報を取得
		Intent intent = new Intent(ACTION_GET_PRIORITY_APP);
		// Unlike init, this is sent even when already initialized and touches neither the handler
		// nor the receiver. The result still overwrites the cached fields.
		context.sendOrderedBroadcast(intent, null, new GetAppSettingResultReceiver(), null, 0, null, null);
	}

	/**
	 * Wake up時のICカード受付状態、表示状態を設定する。
	 * @param needAuth 認証要否
	 * @param isLegacyApp 優先アプリがSDKJか否か
	 */
	private void setWakeUpState(boolean needAuth, boolean isLegacyApp){
		Log.d(TAG, "setWakeUpState needAuth["+needAuth+"] isLegacy["+isLegacyApp+"]");
		// Only changes are forwarded. The fields start as true and false, so a first report of
		// needAuth true for a non-legacy app sends nothing. The fields are updated even when no
		// manager is set, so a manager set later is not given the current state.
		if(needAuth != needAuthentication || isLegacyApp != this.isLegacyApp){
            if(mControllerIcCardStatusManager != null){
                mControllerIcCardStatusManager.setIcCardAcceptionStateForWakeUp(needAuth, isLegacyApp);
                mControllerIcCardStatusManager.setCustomUiDisplayStateForWakeup(needAuth);
            }
			needAuthentication = needAuth;
			this.isLegacyApp = isLegacyApp;
		}
	}

    /**
	 * コントローラのICカード受付状態管理を設定する
	 * @param controllerIcCardStatusManager コントローラのICカード受付状態管理オブジェクト
	 */
	public void setControllerIcCardStatusManager(ControllerIcCardStatusManager controllerIcCardStatusManager) {
		this.mControllerIcCardStatusManager = controllerIcCardStatusManager;
	}


	/**
	 * 起動前認証サービスを設定する。
	 * @param mAuthBeforeAppStartupManager 起動前認証サービス
	 */
	public void setAuthBeforeAppStartupManager(AuthBeforeAppStartupService mAuthBeforeAppStartupManager) {
		this.mAuthBeforeAppStartupManager = mAuthBeforeAppStartupManager;
	}

	/**
	 * 優先アプリの認証要否を取得する。
	 * @return true 優先アプリは認証が必要
	 */
	public boolean getNeedAuth(){
		return needAuthentication;
	}

	/**
	 * 優先アプリ情報取得要求の結果を受け取るレシーバ。
	 */
	private class GetAppSettingResultReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			// 優先アプリの情報を取得する。
			Bundle bundle = getResultExtras(true);
			String pName = bundle.getString(EXTRA_PACKAGE_NAME);
			int type = bundle.getInt(EXTRA_TYPE, -1);
			int iconCode = bundle.getInt(EXTRA_ICON_CODE, -1);

			Log.i(TAG, "onRcv[GET_PRIORITY_APP] pN["+pName+"] t["+type+"]");
			boolean needAuth = bundle.getBoolean(EXTRA_NEED_AUTHENTICATION, true);
			// Stored whether or not the auth service is enabled; a null name here leaves
			// isInitialized false.
			packageName = pName;
			priorityAppType = type;
			priorityIconCode = iconCode;

			Log.d(TAG, "onReceive packageName["+ pName + "] type["+ type +"] "
					+ "need_authentication[" + needAuth
					+ "] isLegacyApp[" + isPriorityAppLegacyApp() + "] + icon_code[" + iconCode + "]");

			if (isPriorityAppPrinter()) {
				// 優先アプリのアイコンコードがプリンタの場合は認証不要とする
				needAuth = false;
			}

			// 起動前認証が有効な場合のみWake up状態を設定する
			if(mAuthBeforeAppStartupManager != null
					&& mAuthBeforeAppStartupManager.isEnable()){
				setWakeUpState(needAuth, isPriorityAppLegacyApp());
			}


		}
	};

	class PriorityAppStartResultTimerTask implements Runnable{

		private Runnable task;

		public PriorityAppStartResultTimerTask(Runnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			task.run();
			// Cleared after the task runs so that startPriorityAppStartResultTimer can arm the
			// timer again.
			timerTask = null;
		}

	}
}
