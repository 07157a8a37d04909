/*
 * Keeps at most one repeating java.util.Timer alive. start cancels any existing timer before
 * scheduling a new one, stop cancels it, and reset restarts with the delay and period from the
 * last accepted start. Times are given in seconds and converted to milliseconds.
 */
package jp.co.velralio.advop.auth.common.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SingleTimer {

    private static final String TAG_LOCAL = ":SingleTimer";
    private String TAG = TAG_LOCAL;

    private Timer mTimer = null;
    private int mDelaySec = 0;
    private int mPeriodSec = 0;

    public SingleTimer(String logtag) {
        this.TAG = logtag + TAG_LOCAL;
    }

    public void start(TimerTask task, int delaySec, int periodSec) {
        Log.e(TAG, "Start Timer : delay[" + delaySec + "sec], period[" + periodSec + "sec]");
        deleteTimer();
        createTimer(task, delaySec, periodSec);
    }

    public void stop() {
        Log.e(TAG, "Stop Timer");
        deleteTimer();
    }

    /**
     * Uses the last accepted delay and period, which stay 0 until a start succeeds, so an earlier
     * reset is rejected. The task passed in must not have been scheduled before, because a Timer
     * refuses a TimerTask that was already scheduled or cancelled.
     */
    public void reset(TimerTask task) {
        Log.e(TAG, "Reset Timer");
        stop();
        start(task, mDelaySec, mPeriodSec);
    }

    private void createTimer(TimerTask task, int delaySec, int periodSec) {

        // A zero delay is allowed, but the period must be positive. For example, a delay of 5 and
        // a period of 10 fire first after 5000 ms and then every 10000 ms. If the parameters are
        // rejected, the previous timer is already gone and nothing runs.
        if (delaySec >= 0 && periodSec > 0) {
            mDelaySec = delaySec;
            mPeriodSec = periodSec;
            mTimer = new Timer();
            mTimer.schedule(task, mDelaySec * 1000, mPeriodSec * 1000);
        } else {
            Log.e(TAG, "Cant create Timer : Param is illegal delay[" + delaySec
                            + "], period[" + periodSec + "]");
        }
    }

    private void deleteTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
