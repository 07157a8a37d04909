/*
 * Keeps one long-lived HTTP GET stream open and turns its text lines into JSON event strings for a
 * receiver. connect opens a fresh connection for each attempt and sends the request's headers. It
 * retries connect failures, unreadable status codes and 503/404 up to the retry count, then wraps
 * the response body in a reader and starts a background thread that reads it line by line. A small
 * state machine groups lines into events, and each event goes first to the cached status check and
 * then to the receiver. The conn and reader fields are shared by connect, disconnect, isConnected
 * and the reading thread: disconnect closes them, which ends the read loop, and its flag stops a
 * running connect loop before its next attempt.
 */
package jp.co.velralio.isdk.sdkservice.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpClient {

	private static final String TAG = "Auth:AsyCli";
	public static final String PREFIX = "[" + AsyncHttpClient.class.getSimpleName() + "] ";

	//接続リトライ回数
	private static final int DEFAULT_RETRY = 60;
	//接続リトライ間隔（ミリ秒)
	private static final long DEFAULT_RETRY_INTERVAL = 1000;
	//接続タイムアウト時間（ミリ秒）
	private static final int DEFAULT_CONNECT_TIMEOUT = 5000;

	/**
	 * Values stored in errorCode, matching AsyncHttpManager's. NONE after a 200/202; INVALID for a
	 * bad URL, an open failure, 500, 400 or any other status; BUSY while retrying 503/404; TIMEOUT
	 * when retries run out; ILLEGAL_API_KEY when a 400 body names that message id.
	 */
	public static final int NONE = 0;
	public static final int INVALID = 1;
	public static final int TIMEOUT = 2;
	public static final int BUSY = 3;
	public static final int ILLEGAL_API_KEY = 4;

	private AsyncHttpRequest request = null;
	private HttpURLConnection conn = null;
	private BufferedReader reader = null;
	private Thread receiveTh = null;
	private AsyncHttpEventReceiver receiver = null;

	/**
	 * Guards the closing and clearing of reader and conn, so the reading thread and disconnect
	 * never close them at the same time.
	 */
	private Object lock = new Object();

	//切断処理中
	private volatile boolean disconnectingState = false;

	private boolean isDisconnectingState() {
		return disconnectingState;
	}

	/**
	 * The flag is volatile because disconnect sets it without holding the instance monitor.
	 * connect holds that monitor for its whole retry loop, sees the flag on its next pass and
	 * returns, which frees the monitor that disconnect is waiting for.
	 */
	private void setDisconnectingState(boolean isDisconnecting) {
		disconnectingState = isDisconnecting;
	}

	//エラーの情報を保持
	private int errorCode = NONE;
	/**
	 * Holds whatever the last connect set. It is not cleared when a new connect starts, so read it
	 * only after connect has returned.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	//イベント受信状態
	private String state = "IDLE";
	//イベントデータ(JSON文字列）
	private String jsonStr = "";

	public AsyncHttpClient(AsyncHttpRequest request,
			AsyncHttpEventReceiver receiver) {
		this.request = request;
		this.receiver = receiver;
	}


    private void noCheckValidateCertification(HttpURLConnection con) {
        if (con instanceof HttpsURLConnection) {
            HttpsURLConnection scon = (HttpsURLConnection) con;
            KeyManager[] km = null;
            TrustManager[] tm = { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
                }
                public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
                }
                public X509Certificate[] getAcceptedIssuers() { return null; }
            }};
            SSLContext sslcontext;
            try {
                sslcontext = SSLContext.getInstance("SSL");
                sslcontext.init(km, tm, new SecureRandom());
                scon.setSSLSocketFactory(sslcontext.getSocketFactory());
                scon.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            } catch (NoSuchAlgorithmException e) {
                Log.d(TAG, PREFIX + e.toString());
            } catch (KeyManagementException e) {
                Log.d(TAG, PREFIX + e.toString());
            }
        }
    }

	//接続を開く(接続ごとに新しく開く)
	private HttpURLConnection openConnection(URL url) throws IOException {
		// A new connection is made for each attempt because an HttpURLConnection cannot be
		// reconnected once it has been used or disconnected. Only a connect timeout is set, so
		// reads on the open stream block until data arrives or the connection is closed.
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");
		//タイムアウト
		con.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		noCheckValidateCertification(con);

		//ヘッダ設定
		Iterator<String> hNames = request.getHeaders().keySet().iterator();
		while (hNames.hasNext()) {
			String hName = hNames.next();
			String hValue = request.getHeaders().get(hName);
			con.setRequestProperty(hName, hValue);
		}
		return con;
	}

	//接続
	public boolean connect() {
		// With the defaults, up to 61 attempts (tryCnt 0 to 60) are made, 1000 ms apart, each of
		// which may also spend 5000 ms trying to connect.
		return connect(DEFAULT_RETRY, DEFAULT_RETRY_INTERVAL);
	}

	//接続
	public synchronized boolean connect(int RETRY, long RETRY_INTERVAL) {

		URL url;

		// getURL may build the URL from live query values. A malformed URL fails at once as
		// INVALID, without retry.
		try {
			url = request.getURL();
		} catch (MalformedURLException e) {
			Log.d(TAG, PREFIX + "connect error : get url failed.");
			Log.d(TAG, PREFIX + e.toString());
			errorCode = INVALID;
			return false;
		}

		if (url != null) {
			//リトライ接続
			int tryCnt = 0;
			// tryCnt counts failed attempts, so RETRY=2 allows attempts at 0, 1 and 2, and the
			// third failure makes tryCnt 3 > 2, giving TIMEOUT. Only connect failures, status-read
			// failures and 503/404 are retried; every other outcome leaves the loop at once.
			while (tryCnt <= RETRY) {

				//切断中は接続しない
				if (isDisconnectingState()) {
					Log.w(TAG, "connect stop(disconnect start)");
					return false;
				}

				try {
					conn = openConnection(url);
				} catch (IOException e) {
					Log.d(TAG, PREFIX + "connect error : open connection failed.");
					Log.d(TAG, PREFIX + e.toString());
					errorCode = INVALID;
					return false;
				}

				//接続
				try {
					Log.i(TAG, PREFIX + "connect...");
					conn.connect();
					Log.i(TAG, "connect end");
				} catch (IOException e) {
					Log.i(TAG, PREFIX + "connect error : connect failed.");
					Log.i(TAG, PREFIX + e.toString());
					//リトライ回数を越えたらエラー
					tryCnt++;
					if (tryCnt > RETRY) {
						Log.i(TAG, PREFIX + "give up the retry.");
						errorCode = TIMEOUT;
						return false;
					}
					//リトライ待機
					try {
						Log.i(TAG, PREFIX + "retry waiting... (" + RETRY_INTERVAL + " ms)");
						// An interrupt only cuts the wait short and the loop carries on, so only
						// the disconnecting flag or the retry count ends it.
						Thread.sleep(RETRY_INTERVAL);

					} catch (InterruptedException e1) {
						Log.i(TAG, PREFIX + e1.toString());
					}
					continue;
				}

				//ステータスチェック
				int responseCode;
				try {
					Log.i(TAG, "getResponceCode start");
					// Blocks until the server sends its status line. A failure here is retried
					// like a connect failure, after closing this attempt's connection.
					responseCode = conn.getResponseCode();
					Log.i(TAG, PREFIX + "responceCode=" + responseCode);
				} catch (IOException e) {
					Log.i(TAG, PREFIX + "connect error : get responseCode failed.");
					Log.i(TAG, PREFIX + e.toString());
					conn.disconnect();
					//リトライ回数を越えたらエラー
					tryCnt++;
					if (tryCnt > RETRY) {
						Log.i(TAG, PREFIX + "give up the retry.");
						errorCode = TIMEOUT;
						return false;
					}
					//リトライ待機
					try {
						Log.i(TAG, PREFIX + "retry waiting... (" + RETRY_INTERVAL + " ms)");
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e1) {
						Log.i(TAG, PREFIX + e1.toString());
					}
					continue;
				}

				//ステータスで処理を分岐
				//200/202の時は正常
				if (responseCode == 200 || responseCode == 202) {
					// Leaves the loop with conn still open so its body can be read as the event
					// stream below.
					errorCode = AsyncHttpClient.NONE;
					break;
				} else
				//500の時はリトライしない
				if (responseCode == 500) {
					// A 500 is final: no retry.
					errorCode = AsyncHttpClient.INVALID;
					conn.disconnect();
					return false;
				} else
				//503/404（ビジー）の時はリトライ
				if (responseCode == 503 || responseCode == 404) {
					// BUSY stays only while retries remain; on the last try it becomes TIMEOUT.
					// After the wait, control reaches the end of the loop body and the next
					// attempt starts.
					errorCode = AsyncHttpClient.BUSY;
					conn.disconnect();
					Log.i(TAG, PREFIX + "connect error : system is busy. (StatusCode: " + responseCode +")");
					//リトライ回数を越えたらエラー
					tryCnt++;
					if (tryCnt > RETRY) {
						Log.i(TAG, PREFIX + "give up the retry.");
						errorCode = AsyncHttpClient.TIMEOUT;
						return false;
					}
					//リトライ待機
					try {
						Log.i(TAG, PREFIX + "retry waiting... (" + RETRY_INTERVAL + " ms)");
						Thread.sleep(RETRY_INTERVAL);
					} catch (InterruptedException e) {
						Log.i(TAG, PREFIX + e.toString());
					}
				} else
				//400
				if (responseCode == 400) {
					// Stays INVALID unless the error body's "errors" array holds an entry whose
					// message_id is error.invalid_apikey. For example,
					// {"errors":[{"message_id":"error.invalid_apikey"}]} gives ILLEGAL_API_KEY. A
					// body that is not JSON, or that has no "errors" key, throws JSONException and
					// keeps INVALID.
					errorCode = AsyncHttpClient.INVALID;
					//エラーストリーム取得
					try {
						InputStream errInput = conn.getErrorStream();
						InputStreamReader errReader = new InputStreamReader(errInput);

						StringBuilder errData = new StringBuilder();
						// Reads the whole error body in 1024-char chunks until read returns -1.
						char[] buffer = new char[1024];
						while (true) {
							int rsz = errReader.read(buffer);
							if (rsz < 0) {
								break;
							}
							errData.append(buffer, 0, rsz);
						}

						JSONObject rootJsonObj = new JSONObject (errData.toString());
						JSONArray errors = rootJsonObj.getJSONArray("errors");
						if(errors != null) {
							int count = errors.length();
							for (int i = 0; i < count; i++) {
								JSONObject errorJSON = errors.getJSONObject(i);
								if ("error.invalid_apikey".equals(errorJSON.getString("message_id"))) {
									errorCode = AsyncHttpClient.ILLEGAL_API_KEY;
									Log.i(TAG, "error.invalid_apikey");
									break;
								}
							}
						}
					} catch (IOException ex) {
						Log.i(TAG, "error stream IOException");
					} catch (JSONException je) {
						Log.i(TAG, "error stream JSONException");
					}
					//切断
					conn.disconnect();
					Log.i(TAG, PREFIX + "connect error:StatusCode[" + responseCode +"]"+ ", errorCode[" + errorCode + "]");
					return false;
				} else {
					// Any other status, for example 401 or 302, fails as INVALID without retry.
					errorCode = AsyncHttpClient.INVALID;
					conn.disconnect();
					Log.i(TAG, PREFIX + "connect error : StatusCode: " + responseCode + ")");
					return false;
				}
			}

			//レスポンスストリーム取得
			try {
				// Reached only after a 200/202. If the stream cannot be opened, conn is cleared so
				// isConnected stays false.
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			} catch (IOException e) {
				conn.disconnect();
				Log.w(TAG, PREFIX + "connect error : get stream failed.");
				Log.w(TAG, PREFIX + e.toString());
				conn = null;
				return false;
			}

			//非同期イベント受信
			receiveTh = new Thread() {
				// Runs until the stream ends or a read throws, which is what happens when
				// disconnect closes the connection. It then closes and clears reader and conn
				// under lock, so isConnected turns false and AsyncHttpManager's monitor can
				// reconnect.
				public void run() {
					try {
						while (reader != null) {
							String line = reader.readLine();
							if (line == null) {
								break;
							}
							// Every line, blank ones included, goes to the parser; blank lines are
							// what end an event.
							readAsyncResponceLine(line);
						}

					} catch (IOException e) {
						Log.w(TAG, PREFIX + e.toString());
					}
					//終了
					synchronized (lock) {
						try {
							if (reader != null) {
								reader.close();
								reader = null;
							}
						} catch (IOException e) {
							Log.i(TAG, PREFIX + e.toString());
						}

						if (conn != null) {
							conn.disconnect();
							conn = null;
						}
					}
				}
			};

			// connect returns as soon as the stream is open. Events arrive later on this thread,
			// which owns state and jsonStr.
			receiveTh.start();
			return true;

		} else {
			Log.d(TAG, PREFIX + "connect error : url is null.");
			errorCode = INVALID;
			return false;
		}

	}

	//非同期イベント受信JSON解析処理(簡易実装)
	private void readAsyncResponceLine(String line) {
		//解析
		if (state.equals("BODY") && line.equals("")) {

			//リクエスト完了
			state = "IDLE";

			//イベント通知
			notifyEvent(jsonStr);

		} else if (state.equals("IDLE") && line.indexOf('{') >= 0) {

			//新しいイベント
			//かなり簡易的な処理なので、イベント終了を「空行」を目印にする
			//ヘッダとブランクラインまで"IDLE"状態で無視される
			//JSONは{}を1セットとみなす
			state = "BODY";
			// In IDLE, lines without '{' are skipped, and a line with '{' is kept whole and starts
			// an event. In BODY, lines are joined with no separator until a blank line delivers
			// the event. For example, the lines {"event":"x", then "a":1}, then an empty line,
			// deliver {"event":"x","a":1} and return to IDLE.
			jsonStr = line;

		} else if (state.equals("BODY")) {
			jsonStr += line;
		}
	}

	//イベント通知
	private void notifyEvent(String jsonEvent) {
		// The cached status check gets first look at every event; the receiver sees it, with
		// isAuthRequest false, only when that check returns false.
		if (!CachedLogicCustomizeStatus.getInstance().receiveCcsJsonEvent(jsonEvent)) {
			receiver.receive(jsonEvent, false);
		}
	}

	//切断（非同期接続の切断に利用)
	public void disconnect() {
		// The flag is set before the monitor is taken so that a running connect gives up and lets
		// this method in. Closing conn and reader makes the reading thread's blocked readLine
		// fail; that thread then clears both fields. The flag is reset afterwards so later
		// connects can proceed.
		Log.i(TAG, "disconnect start");

		//切断中フラグON フラグON-OFF間は接続しない
		setDisconnectingState(true);

		synchronized (this) {
			synchronized(lock) {
				if (this.conn != null) {
					this.conn.disconnect();
				}

				try {
					if (this.reader != null) {
						this.reader.close();
					}
				} catch (IOException e) {
					Log.w(TAG, PREFIX + e.toString());
				}
			}
		}

		setDisconnectingState(false);

		Log.i(TAG, "disconnect end");
	}

	//接続チェック
	public synchronized boolean isConnected() {
		// Both fields are non-null only between a successful connect and the reading thread's
		// cleanup.
		return (conn != null && reader != null);
	}

}
