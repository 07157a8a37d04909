/*
 * Reads a boolean post-import flag from the remote control service package's shared preferences
 * and caches it in a process-wide singleton. getInstance stores the application context and
 * registers a broadcast receiver once. readPostImportProcess depends on that context, so
 * getInstance must be called before it. isPostImportProcess returns the cached value, which stays
 * false until a read succeeds. The receiver can only clear the flag when a controller reboot
 * notice reports not ready, so only a later read can set it true again.
 */
package jp.co.velralio.advop.auth.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * <pre>
 * インポート後処理状態の管理クラス。
 * リモコンサービスが保持するインポート後処理状態を読み込み、保持する。
 * </pre>
 */
public class PrefsImportMode {
	// ログタグ
	private static final String TAG = "Auth:PrfImp";

	// インポート処理後処理状態権限付共有プリファレンス名
	private static final String SHARED_PREFS_NAME_WORLD_READ_SHARED = "world_read_shared";

	// インポート後処理状態管理鍵
	private static final String SHARED_PREFS_KEY_IMPORT_POST_PROCESS = "import_post_process";

	// インポート後処理状態管理鍵のデフォルト値
	private static final boolean DEFAULT_POST_IMPORT_PROCESS = false;

	// リモコンサービスパッケージ名
	private static final String REMOTE_CONTROLL_SERVICE_PACKAGE_NAME = "jp.co.velralio.advop.remotecontrolservice";

	// コントローラ再起動情報通知action
	private static final String ACTION_NOTIFY_CONTROLLER_REBOOT_INFO = "jp.co.velralio.advop.monitorservice.NOTIFY_CONTROLLER_REBOOT_INFO";

	// コントローラ再起動情報通知インテント拡張：準備完了
	private static final String EXTRA_READY = "ready";

	/**
	 * Created eagerly; each getInstance call overwrites its context with the caller's application
	 * context.
	 */
	private static PrefsImportMode mInstance = new PrefsImportMode();

	// アプリケーションコンテキスト
	private Context mContext = null;

	// インポート後処理状態管理
	private boolean mIsPostImportProcess = false;

	// コントローラ再起動情報通知ブロードキャスト受信レシーバ
	private BroadcastReceiver mReceiver = null;

	/**
	 * コンストラクタ。
	 */
	private PrefsImportMode() {

	}

	/**
	 * シングルトンクラス。
	 * アプリケーションコンテキストを設定し、レシーバ未登録時は登録する。
	 * @param context コンテキスト
	 * @return PrefsImportModeインスタンス。
	 */
	public static PrefsImportMode getInstance(Context context) {
		mInstance.mContext = context.getApplicationContext();
		// Registration happens only on the first call because mReceiver stays non-null afterwards.
		// It is never unregistered here, so it lives as long as the process.
		mInstance.registerReceiver();
		return mInstance;
	}

	/**
	 * 各ブロードキャスト受信レシーバの登録処理。
	 * 未登録時のみ行う。
	 */
	private void registerReceiver() {
		if(mReceiver == null){
			// コントローラ再起動情報通知ブロードキャスト受信レシーバ
			mReceiver = new ControllerRebootInfoReceiver();

			// インテントフィルタを設定
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_NOTIFY_CONTROLLER_REBOOT_INFO);

			// レシーバを登録
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * リモコンサービスで管理しているインポート後処理状態を読み込む。
	 */
	public void readPostImportProcess() {

		Log.d(TAG, "readPostImportProcess");
		try {
			// Opens the other package's context to reach its preference file. If that package is
			// not installed, NameNotFoundException is caught below.
			Context context = mContext.createPackageContext(REMOTE_CONTROLL_SERVICE_PACKAGE_NAME, Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME_WORLD_READ_SHARED, Context.MODE_WORLD_READABLE);

			// インポート後処理状態管理鍵を取得
			mIsPostImportProcess = prefs.getBoolean(SHARED_PREFS_KEY_IMPORT_POST_PROCESS, DEFAULT_POST_IMPORT_PROCESS);
		}catch (PackageManager.NameNotFoundException e) {
			// On either caught failure the field is not assigned, so it keeps its last value; a
			// true from an earlier read stays true.
			Log.w(TAG, "readPostImportProcess " + e.getClass().getSimpleName());
		}catch (SecurityException e) {
			Log.w(TAG, "readPostImportProcess " + e.getClass().getSimpleName());
		}

		Log.i(TAG, "readPostImportProcess["+mIsPostImportProcess+"]");

	}

	/**
	 * インポート後処理中か否かを返す。
	 */
	public boolean isPostImportProcess(){
		Log.i(TAG, "isPostImportProcess["+mIsPostImportProcess+"]");
		return mIsPostImportProcess;
	};

	/**
	 * コントローラ再起動情報通知ブロードキャスト受信レシーバクラス。
	 * コントローラ再起動情報の通知を受け取る。
	 */
	private class ControllerRebootInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// The default is true, so a broadcast without the extra counts as ready and leaves the
			// flag unchanged. The action itself is only logged, relying on the filter.
			boolean ready = intent.getBooleanExtra(EXTRA_READY, true);

			// 起動準備されていない（再起動待ち）の場合のみ状態を遷移させる.
			Log.i(TAG, "onRcv[" + action + "] ready[" + ready + "]");
			if(!ready){

				// インポート後処理状態を解除
				mIsPostImportProcess = false;
			}

		}

	}
}
