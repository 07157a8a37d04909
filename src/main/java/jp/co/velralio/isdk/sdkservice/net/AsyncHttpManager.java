/*
 * Holds one event-stream client, builds its request URL from query pairs and fixed headers,
 * filters incoming events by name, and keeps the stream alive. connect creates the client on first
 * use and runs its blocking connect on a separate executor, waiting at most connectTimeout
 * seconds. The first success schedules a monitor that reconnects the client every 10 seconds when
 * its stream has closed. isConnected is this object's own flag, while isAuthExClientConnected asks
 * the client. disconnect and shutdown both close the stream, but only shutdown stops the monitor.
 */
package jp.co.velralio.isdk.sdkservice.net;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpManager {

	private static final String TAG = "Auth:AsyMan";
	public static final int NONE = 0;
	public static final int INVALID = 1;
	public static final int TIMEOUT = 2;
	public static final int BUSY = 3;
	public static final int ILLEGAL_API_KEY = 4;
	/**
	 * Seconds, passed to waitConnect. The client's default loop makes up to 61 attempts, each with
	 * a 5 s connect timeout and a 1 s wait, about 366 s, so this bound sits just above the case
	 * where every attempt times out on connect.
	 */
	private static final long connectTimeout = 370L;

	/**
	 * Set only from connect's result and cleared by disconnect and shutdown. It is not updated
	 * when the stream drops or when the monitor reconnects the client.
	 */
	private boolean isConnected = false;
	/**
	 * Built with the private constructor, so mAsyncHttpEventReceiver stays null until
	 * setAcyncHttpEventReceiver is called; set it before connect, since accepted events are
	 * forwarded to it.
	 */
	private static AsyncHttpManager instance = new AsyncHttpManager();
	private static final Map<String, String> headers = new HashMap<String, String>();
	private AsyncHttpEventReceiver mAsyncHttpEventReceiver;

	/**
	 * Created once and reused by every later connect, so the request and receiver from the first
	 * connect stay in use. Query changes still apply, because that request reads mQuery each time
	 * it builds the URL.
	 */
	private AsyncHttpClient authExClient = null;
	private int mErrorCode = NONE;

	/**
	 * A HashMap, so the order of parameters in the URL is not fixed.
	 */
	private Map<String, String> mQuery = new HashMap<String, String>();

	private ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
	/**
	 * Runs on the single scheduler thread every 10 s. It calls the client's connect with its
	 * default retries, so one reconnect can occupy that thread for the whole retry span, and later
	 * runs wait behind it.
	 */
	private Runnable monitorRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "async connection monitoring...");
			if (authExClient != null) {
				if (!authExClient.isConnected()) {
					authExClient.connect();
					Log.d(TAG, "copyClient is disconnected,reconnect");
				}
			}
		}
	};
	private ScheduledFuture<?> monitorFuture = null;

	private AsyncHttpManager() {
	}

	static {
		// Filled once, when the class loads.
		headers.put("Host", AuthExListener.getHostPort());
		headers.put("X-SS-Authorization", "JExvY2FsU3lzdGVtATo=");
	}

	/**
	 * Creates a separate manager, not the one returned by getInstance.
	 */
	public AsyncHttpManager(AsyncHttpEventReceiver asyncHttpEventReceiver) {
		mAsyncHttpEventReceiver = asyncHttpEventReceiver;
	}

	/**
	 * The only value ever stored here is 4 (ILLEGAL_API_KEY), and nothing resets it.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	public void setAcyncHttpEventReceiver(AsyncHttpEventReceiver asyncHttpEventReceiver) {
		mAsyncHttpEventReceiver = asyncHttpEventReceiver;
	}

	/**
	 * Takes effect on the next connect attempt, including monitor reconnects, because getURL reads
	 * the map each time.
	 */
	public void addQuery(String key, String value) {
		mQuery.put(key, value);
	}

	public void removeQuery(String key) {
		mQuery.remove(key);
	}

	public static AsyncHttpManager getInstance() {
		return instance;
	}

	/** 非同期イベント接続 */
	public boolean connect() {
		Log.d(TAG, "isConnected = "+isConnected);
		// Trusts the flag and does not check whether the client's stream is still open.
		if (isConnected) {
			return true;
		}

		AsyncHttpRequest request = new AsyncHttpRequest() {
            public URL getURL() throws MalformedURLException {
                // With pairs a=1 and b=2 this yields EVENT_URL?a=1&b=2, in HashMap order, with the
                // trailing & removed. Keys and values are appended as given, without encoding.
                StringBuilder baseUrl = new StringBuilder(AuthExListener.EVENT_URL);
                if (!mQuery.isEmpty()) {
                    baseUrl.append("?");
                    Iterator<Entry<String, String>> it = mQuery.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry<String, String> e = it.next();
                        baseUrl.append(e.getKey() + "=" + e.getValue() + "&");
                    }
                    baseUrl.deleteCharAt(baseUrl.length() - 1);
                }
                return new URL(baseUrl.toString());
            }

			public Map<String, String> getHeaders() {
				// Returns a fresh copy on each call, so callers cannot change the shared static
				// headers.
				return new HashMap<String, String>(headers);
			}
		};

        AsyncHttpEventReceiver receiver = new AsyncHttpEventReceiver() {
            private static final String KEY_EVENT = "event";
            private static final String VALUE_EVENT_AUTH_DIALOG_REQUEST = "authDialogRequest";
            private static final String VALUE_EVENT_AUTH_SERVICE_STATE = "authServiceState";
            private static final String VALUE_EVENT_BUZZER_REQUEST = "buzzerRequest";
            private static final String VALUE_EVENT_JOB_TRACKING = "jobTracking";
            private static final String VALUE_EVENT_PRE_JOB_TRACKING = "preJobTracking";
            private static final String VALUE_EVENT_USER_AUTH_REQUEST = "userAuthRequest";

            @Override
            public void receive(String jsonEvent, boolean isAuthRequest) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonEvent);

                    if (!jsonObj.has(KEY_EVENT)) {
                        Log.d(TAG,"no event name in JSON");
                    } else if (CachedLogicCustomizeStatus.getInstance().receiveCcsJsonEvent(jsonEvent)) {
                        ; // do nothing
                    } else {
                        String event = jsonObj.getString(KEY_EVENT);
                        if (event == null) {
                            Log.d(TAG,"event value is null");
                        } else if (event.equals(VALUE_EVENT_AUTH_SERVICE_STATE)) {
                        	mAsyncHttpEventReceiver.receive( jsonEvent, isAuthRequest);
                        } else if(event.equals(VALUE_EVENT_USER_AUTH_REQUEST)){
                        	mAsyncHttpEventReceiver.receive( jsonEvent, isAuthRequest);
                        }else if (event.equals(VALUE_EVENT_AUTH_DIALOG_REQUEST)) {
                        	mAsyncHttpEventReceiver.receive( jsonEvent, isAuthRequest);
						} else if (event.equals(VALUE_EVENT_JOB_TRACKING)) {
                        	mAsyncHttpEventReceiver.receive( jsonEvent, isAuthRequest);
						} else if (event.equals(VALUE_EVENT_PRE_JOB_TRACKING)) {
	                    	mAsyncHttpEventReceiver.receive( jsonEvent, isAuthRequest);
						} else if (event.equals(VALUE_EVENT_BUZZER_REQUEST)) {
	                    	mAsyncHttpEventReceiver.receive( jsonEvent, isAuthRequest);
						} else {
							Log.d(TAG,"unknown event:"+event);
						}
                    }
                } catch (JSONException ex) {
                    Log.d(TAG,"event data JSONException");
                }
            }
        };

        // Only the first call creates the client; the request and receiver built above are
        // discarded on later calls.
        if (authExClient == null) {
            authExClient = new AsyncHttpClient(request, receiver);
        }

        // A timeout gives false even if the client's connect keeps running on the executor thread
        // and later opens the stream.
        isConnected = waitConnect(authExClient, connectTimeout);
        if (!isConnected &&
        		authExClient.getErrorCode() == AsyncHttpClient.ILLEGAL_API_KEY) {
        	mErrorCode = 4;
        	Log.d(TAG, "ILLEGAL_API_KEY");
        }

        return isConnected;
	}

	/**
	 * Submits the client's connect to a new single-thread executor and waits up to timeout
	 * seconds. The first success schedules the monitor with a 10 s delay and period. Interruption,
	 * a thrown task or cancellation all give false without a log.
	 */
	private boolean waitConnect(final AsyncHttpClient functionClient, long timeout ) {
		AsyncHttpClient client = functionClient;
		Callable<Boolean> task = new Callable<Boolean>() {
            @Override
            public Boolean call(){
            	boolean result = client.connect();
            	if (result && monitorFuture == null) {
            		try {
            			monitorFuture = ses.scheduleAtFixedRate(monitorRunnable, 10, 10, TimeUnit.SECONDS);
            		} catch (RejectedExecutionException e) {
            			Log.d(TAG, "monitorFuture cannot schedule");
            			monitorFuture = null;
            		}
            	}
            	return result;
            }
        };
        boolean connected = false;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> future = null;
        try {
            future = executor.submit(task);
            connected = future.get(timeout, TimeUnit.SECONDS);

        } catch (CancellationException ce) {
        } catch (InterruptedException de) {
        } catch (ExecutionException ee) {
        } catch (TimeoutException te) {
            Log.d(TAG, "future TIMEOUT");
            // Interrupts the task, which only shortens the client's retry waits and does not end
            // its loop.
            future.cancel(true);
        }
        return connected;
	}

	/** 切断 */
	public void disconnect() {
		// Does nothing unless the flag is true. The monitor stays scheduled, so within 10 s it
		// sees the closed stream and reconnects the client while this flag stays false.
		if (isConnected) {
			if (authExClient != null) {
				authExClient.disconnect();
			}
			isConnected = false;
		}
	}

	/** モニタ停止と切断 */
	public void shutdown() {
		Log.d(TAG, "shutdown");
		// Cancels the monitor first so it cannot reopen the stream after the disconnect below.
		// Clearing monitorFuture lets the next successful connect schedule it again.
		if (monitorFuture != null) {
			Log.d(TAG, "monitorFuture cancel start");
			monitorFuture.cancel(true);
			monitorFuture = null;
			Log.d(TAG, "monitorFuture cancel end");
		}
		if (authExClient != null) {
			Log.d(TAG, "authExClient disconnect start");
			authExClient.disconnect();
			Log.d(TAG, "authExClient disconnect end");
		}
		isConnected = false;
	}

	public void reconnect() {
		// Acts only on the flag, so nothing happens if the flag is true while the stream has
		// actually dropped.
		if (!isConnected) {
			connect();
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean isAuthExClientConnected() {
		// Checks the client's real stream state rather than the manager's flag.
		Log.i(TAG, "isConnected():" + (authExClient != null && authExClient.isConnected()));
		return authExClient != null && authExClient.isConnected();
	}
}
