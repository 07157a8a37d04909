/*
 * Bridges a timer thread to a Handler: each time the timer fires, run logs and posts the Runnable
 * built by the subclass, so that work runs on the Handler's thread.
 */
package jp.co.velralio.advop.auth.common.util;

import android.os.Handler;
import android.util.Log;

import java.util.TimerTask;

public abstract class HandlerTimerTask extends TimerTask {

    private static final String TAG_LOCAL = ":HandlerTimerTask";
    private String TAG = TAG_LOCAL;

    private Handler mHandler = null;

    public HandlerTimerTask(String logtag, Handler handler) {
        this.TAG = logtag + TAG_LOCAL;
        this.mHandler = handler;
    }

    @Override
    public void run() {
        Log.d(TAG, "Time up");

        mHandler.post(createRunnable());
    }

    /**
     * Called on the timer thread every time the task fires, so a fresh Runnable is posted each
     * run.
     */
    public abstract Runnable createRunnable();

}
