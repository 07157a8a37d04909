/*
 * Records which packages have asked to block logout, received as ACTION_SET_SP_LOGOUT_ENABLE
 * broadcasts, and answers each request with a result broadcast. getInstance stores the context and
 * registers the receiver once. setAuthenticationServer must be called before any broadcast
 * arrives, because the handler calls isSpLogin on it. Logout counts as allowed only while the lock
 * set is empty, and a 60-second timer clears the whole set.
 */
package jp.co.velralio.advop.auth.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;

/**
 * SP(エクセレントアプリ)からのログアウト可否通知を管理するクラス
 *
 */
public class SpLogoutManager {
	private static final String TAG = "Auth:SpLogoutMan";

	// packageName
	public static final String EXTRA_SP_LOGOUT_PACKAGE_NAME = "package";
	// 要求の判定結果（true：SPログイン中で受付、false：受付不可）
	public static final String EXTRA_SP_LOGOUT_RESULT = "result";
	// SPからのログアウト可否通知(要求) false：不可、true：可
	public static final String EXTRA_SP_LOGOUT_ENABLE = "enable";

	/**
	 * SPからのログアウト可否受信（要求）<br>
	 * EXTRA_SP_LOGOUT_PACKAGE_NAME : SP packageName<br>
	 * EXTRA_SP_LOGOUT_ENABLE : ログアウト可否(要求)。false：不可，true：可
	 */
	public static final String ACTION_SET_SP_LOGOUT_ENABLE = "jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE";

	/**
	 * SPからのログアウト可否応答<br>
	 * EXTRA_SP_LOGOUT_PACKAGE_NAME : SP packageName<br>
	 * EXTRA_SP_LOGOUT_RESULT : 要求の判定結果(value=true 受付)<br>
	 * EXTRA_SP_LOGOUT_ENABLE : ログアウト可否(要求)。false：不可，true：可<br>
	 */
	public static final String ACTION_SET_SP_LOGOUT_ENABLE_RESULT = "jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE_RESULT";

	private AuthenticationServer mAuthenticationServer;

	/**
	 * Created eagerly; each getInstance call overwrites mContext, but the receiver stays
	 * registered on the context from the first call.
	 */
	private static SpLogoutManager sInstans = new SpLogoutManager();
	private HashSet<String> mSpLogoutLockSet = new HashSet<String>();

	private Runnable spLogoutLockTask = null;
	private Context mContext = null;

	private BroadcastReceiver mReceiver = null;
	private final Handler handler = new Handler();

	// ログアウト不可状態の解除タイマ（ミリ秒）
	private static final long WAIT_FOR_SET_SP_LOGOUT_LOCK = 60 * 1000;

	public static SpLogoutManager getInstance(Context context) {
		sInstans.mContext = context;
		sInstans.registerReceiver();

		return sInstans;
	}

	/**
	 * 認証サーバオブジェクトの参照を設定する
	 * @param authenticationServer
	 */
	public void setAuthenticationServer(AuthenticationServer authenticationServer){
		mAuthenticationServer = authenticationServer;
	}

	private void registerReceiver() {
		if (mReceiver == null) {
			mReceiver = new SpLogoutReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_SET_SP_LOGOUT_ENABLE);
			mContext.registerReceiver(mReceiver, filter);
		}
	}

	// SpLogoutReceiverからのインターフェース
	private void receiveSpLogoutEnable(Intent data){
		Log.d(TAG,"receiveSpLogoutEnable");
		if( spLogoutLockTask != null ){
			// Cancelling the pending timer means every new request restarts the 60-second period.
			handler.removeCallbacks(spLogoutLockTask);
			spLogoutLockTask = null;
		}

		// ログアウト可否（false：次ログアウト不可、true：次ログアウト可能)
		// [packageName] SP packageName

		String packageName = data.getStringExtra(EXTRA_SP_LOGOUT_PACKAGE_NAME);
		boolean enable = data.getBooleanExtra(EXTRA_SP_LOGOUT_ENABLE, false);

		// [result] SPログインユーザか否かの判定
		boolean result = false;
		// Only a request carrying a package name while an SP login is active is accepted; all
		// others get result false and change nothing.
		if( mAuthenticationServer.isSpLogin() && packageName != null )
		{
			result = true;
		}

		Intent resultIntent = new Intent(ACTION_SET_SP_LOGOUT_ENABLE_RESULT);
		resultIntent.putExtra(EXTRA_SP_LOGOUT_PACKAGE_NAME, packageName);
		resultIntent.putExtra(EXTRA_SP_LOGOUT_RESULT, result);
		resultIntent.putExtra(EXTRA_SP_LOGOUT_ENABLE, enable);
		// A reply is broadcast for every request, rejected ones included, and it echoes the
		// requested enable value.
		mContext.sendBroadcast(resultIntent);

		Log.i(TAG, "SpLogoutEnable [packageName]" + packageName + ",[result]" + result + ",[enable]" + enable);

		// HashSet ignores duplicate adds. Example: A disables, then B disables, so the size is 2;
		// A enables, so the size is 1, logout is still blocked and the timer is started again.
		if (result){
			if( enable ){
				mSpLogoutLockSet.remove(packageName);
			}else{
				mSpLogoutLockSet.add(packageName);
			}
			// ログアウト不可のSPがあれば一定時間後に解除する
			if (!isSpLogoutEnable()){
				spLogoutLockTask = new SpLogoutLockTask();
				handler.postDelayed(spLogoutLockTask, WAIT_FOR_SET_SP_LOGOUT_LOCK);
			}
		}
	}

	private class SpLogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onRcv[" + intent.getAction() + "]");
			receiveSpLogoutEnable( intent );
		}
	}

	/**
	 * ログアウト可否の判定
	 * @return true:どのSPアプリもログアウト可、false:ログアウト不可
	 */
	public boolean isSpLogoutEnable(){
		Log.d(TAG,"SpLogoutEnable:" +  (mSpLogoutLockSet.size() == 0) );
		return mSpLogoutLockSet.size() == 0;
	}

	/**
	 * ログアウト不可状態の解除タスク（タイムアウト）
	 */
	private class SpLogoutLockTask implements Runnable {
		public void run(){
			// Unlocks every package at once, whichever one asked last.
			mSpLogoutLockSet.clear();
		}
	}
}
