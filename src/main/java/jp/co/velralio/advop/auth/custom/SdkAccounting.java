package jp.co.velralio.advop.auth.custom;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.common.AbstractAccountingServer;
import jp.co.velralio.advop.auth.common.AuthCustomData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the client class of an accounting information notification
 * request
 *
 */
public class SdkAccounting implements AbstractAccountingServer {

    /** TAG */
    private static final String TAG = "Auth:SdkAco";

    /** Authentication custom app for broadcast Event permission */
    private static final String CUSTOM_AUTH_EVENT_PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_EVENT_PERMISSION";

    /** Broadcast Action */
    public static final String ACTION_SYS_NOTIFY_TRACKING_APP_EXIST = "jp.co.velralio.advop.auth.SYS_NOTIFY_TRACKING_APP_EXIST";

    /** Broadcast Action */
    private static final String ACTION_SYS_NOTIFY_JOB_TRACKING_EVENT = "jp.co.velralio.advop.auth.SYS_NOTIFY_JOB_TRACKING_EVENT";

    /** Broadcast Action */
    private static final String ACTION_SYS_NOTIFY_PRE_JOB_TRACKING_EVENT = "jp.co.velralio.advop.auth.SYS_NOTIFY_PRE_JOB_TRACKING_EVENT";

    /** Broadcast package_name */
    public static final String EXTRA_SYS_NOTIFY_TRACKING_APP_EXIST_PACKAGE_NAME = "package_name";

    /** Broadcast data */
    private static final String EXTRA_DATA = "data";

    /** JSON data */
    private static final String JSON_KEY_DATA = "data";

    /** Context */
    private Context mContext;

    /**
     * set context
     *
     * @param context
     * @return this accounting server
     */
    public AbstractAccountingServer setContext(Context context) {
        // Returns this so the call can be chained. Until a context is set, every notification
        // below is built but never sent.
        mContext = context;
        return this;
    }

    /**
     * Notify the completion of initialization
     */
    @Override
    public void notifyInitializeFinished() {
        Log.i(TAG, "notifyInitializeFinished");

        // acquire value if need
        AuthCustomData authCustomData = AuthCustomInfo.getInstance()
                .getAuthCustomData();
        // Without auth custom data there is no package name to report, so nothing is broadcast.
        if (authCustomData == null) {
            Log.w(TAG, "authCustomData[null]");
        } else {
            // get package name
            String packageName = authCustomData.getRequestAppName();
            // send broadcast
            Intent intent = new Intent(ACTION_SYS_NOTIFY_TRACKING_APP_EXIST);
            intent.putExtra(EXTRA_SYS_NOTIFY_TRACKING_APP_EXIST_PACKAGE_NAME,
                    packageName);
            if (null != mContext) {
                // Only receivers holding this permission get the broadcast.
                mContext.sendBroadcast(intent, CUSTOM_AUTH_EVENT_PERMISSION);
            }
        }
    }

    /**
     * Notify job end
     *
     * @param jsonData
     *            JSON data
     */
    @Override
    public void notifyJobTrackingEvent(String jsonData) {
        Log.i(TAG, "notifyJobTrackingEvent");
        // acquire tracking info
        String trackingInfo;
        try {
            // Throws JSONException when jsonData is not a JSON object or has no "data" key, and
            // the catch then skips the broadcast. A non-string value is sent as its text:
            // {"data":{"job":1}} sends {"job":1}.
            trackingInfo = new JSONObject(jsonData).getString(JSON_KEY_DATA);
            // send broadcast
            Intent intent = new Intent(ACTION_SYS_NOTIFY_JOB_TRACKING_EVENT);
            intent.putExtra(EXTRA_DATA, trackingInfo);
            if (null != mContext) {
                mContext.sendBroadcast(intent, CUSTOM_AUTH_EVENT_PERMISSION);
            }
        } catch (JSONException e) {
            // Only the exception class name is logged, never the JSON content.
            Log.e(TAG, "notifyJobTrackingEvent " + e.getClass().getSimpleName());
        }
    }

    /**
     * Notify job start
     *
     * @param jsonData
     *            JSON data
     */
    @Override
    public void notifyPreJobTrackingEvent(String jsonData) {
        Log.i(TAG, "notifyPreJobTrackingEvent");
        // acquire tracking info
        String trackingInfo;
        try {
            // Same parsing and failure rule as the job-end notification. Only the broadcast action
            // differs.
            trackingInfo = new JSONObject(jsonData).getString(JSON_KEY_DATA);
            // send broadcast
            Intent intent = new Intent(ACTION_SYS_NOTIFY_PRE_JOB_TRACKING_EVENT);
            intent.putExtra(EXTRA_DATA, trackingInfo);
            if (null != mContext) {
                mContext.sendBroadcast(intent, CUSTOM_AUTH_EVENT_PERMISSION);
            }
        } catch (JSONException e) {
            Log.e(TAG, "notifyPreJobTrackingEvent " + e.getClass().getSimpleName());
        }
    }
}
