/*
 * Sends "ex_offline" requests through CatsClient once, then keeps "go_on" requests running on a
 * timer. Each network call runs in an AsyncTask, and its result is handled on the main thread.
 * Retries and repeats are posted to the Handler created in the constructor. The state field keeps
 * the whole sequence from starting more than once.
 */
package jp.co.velralio.advop.auth.common;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;

public class AppliOfflineController {
	private static final String TAG = "Auth:AOCont";

	/**
	 * Handler() binds to the Looper of the thread that runs the constructor, so construction must
	 * happen on a thread that has a Looper; every delayed retry runs there.
	 */
	private Handler mHandler = null;

	private static final String DO_APPLI_OFFLINE_MODE_EX_OFFLINE = "ex_offline";
	private static final String DO_APPLI_OFFLINE_MODE_GO_ON = "go_on";
	private static final String DO_APPLI_OFFLINE_SC_CONTROL_FALSE = "false";

	/**
	 * The state only moves forward: DO_NOT_REQUEST, then REQUESTING, then REQUEST_SUCCEEDED. None
	 * of the shown code resets it.
	 */
	private enum REQUEST_STATE {
		DO_NOT_REQUEST,
		REQUESTING,
		REQUEST_SUCCEEDED
	};
	private REQUEST_STATE state = REQUEST_STATE.DO_NOT_REQUEST;

	public AppliOfflineController() {
		mHandler = new Handler();
	}

	private void setState(REQUEST_STATE _state) {
		Log.d(TAG, "setState current[" + state + "] next[" + _state + "]");
		state = _state;
	}

	/**
	 * Only the first call in DO_NOT_REQUEST sends anything. While REQUESTING, or after success,
	 * later calls do nothing, even if retries have stopped on an error code that is not retried.
	 */
	public void requestAppliOffline() {
		Log.d(TAG, "requestAppliOffline state[" + state + "]");
		if (state == REQUEST_STATE.DO_NOT_REQUEST) {
			state = REQUEST_STATE.REQUESTING;

			sendRequestAppliOffline();
		}
	}

	/**
	 * Starts the go_on cycle 2 * 60 * 1000 = 120000 ms after ex_offline succeeds.
	 */
	private void entryRequestSucceeded() {
		mHandler.postDelayed(

				new Runnable() {
					public void run() {
						sendAppliOfflineGoOn();
					}
				},
				(2 * 60 * 1000)
		);
	}

	/**
	 * An IOException is logged and turned into a null response, which onPostExecute treats as a
	 * failure to retry.
	 */
	private void sendRequestAppliOffline() {
		new AsyncTask<Void, Void, AppliOfflineExecute>() {
			@Override
			protected AppliOfflineExecute doInBackground(Void... arg0) {
				AppliOfflineExecute response = null;
				CatsClient catsClient = new CatsClient(30000);

				try {
					Log.d(TAG, "request AppliOffline ex_offline");
					response = catsClient.doAplioffline(
							DO_APPLI_OFFLINE_MODE_EX_OFFLINE,
							DO_APPLI_OFFLINE_SC_CONTROL_FALSE);
				} catch (IOException e) {
					Log.w(TAG, "doAppliOffline ex_offline " + e.getClass().getSimpleName());
				}
				return response;
			}

			@Override
			protected void onPostExecute(AppliOfflineExecute result) {
				if (result != null) {
					// Result 0 means success. Codes -1, -2 and -4, or a null response, retry after
					// 1000 ms. Any other code, for example -3, stops the attempts and leaves the
					// state at REQUESTING.
					if (result.getResult().intValue() == 0) {
						setState(REQUEST_STATE.REQUEST_SUCCEEDED);
						entryRequestSucceeded();
					} else {
						Log.d(TAG, "request failed. result[" + result.getResult() + "]");
						if (result.getResult().intValue() == -1 ||
								result.getResult().intValue() == -2 ||
								result.getResult().intValue() == -4 ) {
							retrySendRequestAppliOffline(1000L);
						}
					}
				} else {
					Log.d(TAG, "request failed. result[null]");
					retrySendRequestAppliOffline(1000L);
				}
			}
		}.execute();
	}

	private void retrySendRequestAppliOffline(long _ms) {
		mHandler.postDelayed(

				new Runnable() {
					public void run() {
						sendRequestAppliOffline();
					}
				},
				_ms
		);
	}

	/**
	 * Each go_on that returns 0 schedules the next one in 120000 ms, so go_on repeats every two
	 * minutes with no end condition. Codes -1, -2 and -4 and null retry after 1000 ms, and any
	 * other code ends the loop.
	 */
	private void sendAppliOfflineGoOn() {
		new AsyncTask<Void, Void, AppliOfflineExecute>() {
			@Override
			protected AppliOfflineExecute doInBackground(Void... arg0) {
				AppliOfflineExecute response = null;
				CatsClient catsClient = new CatsClient(30000);

				try {
					Log.d(TAG, "request AppliOffline go_on");
					response = catsClient.doAplioffline(
							DO_APPLI_OFFLINE_MODE_GO_ON,
							DO_APPLI_OFFLINE_SC_CONTROL_FALSE);
				} catch (IOException e) {
					Log.w(TAG, "doAppliOffline go_on " + e.getClass().getSimpleName());
				}
				return response;
			}

			@Override
			protected void onPostExecute(AppliOfflineExecute result) {
				if (result != null) {
					if (result.getResult().intValue() == 0) {
						retrySendAppliOfflineGoOn(2 * 60 * 1000);
					} else {
						Log.d(TAG, "request failed. result[" + result.getResult() + "]");
						if (result.getResult().intValue() == -1 ||
								result.getResult().intValue() == -2 ||
								result.getResult().intValue() == -4 ) {
							retrySendAppliOfflineGoOn(1000L);
						}
					}
				} else {
					Log.d(TAG, "request failed. result[null]");
					retrySendAppliOfflineGoOn(1000L);
				}
			}
		}.execute();
	}

	private void retrySendAppliOfflineGoOn(long _ms) {
		mHandler.postDelayed(

				new Runnable() {
					public void run() {
						sendAppliOfflineGoOn();
					}
				},
				_ms
		);
	}


}
