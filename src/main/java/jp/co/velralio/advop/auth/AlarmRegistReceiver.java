/*
 * On any broadcast it receives, schedules a repeating elapsed-time alarm that sends
 * RUN_SERVICE_AUTH every ALARM_INTERVAL milliseconds, replacing any such alarm already set.
 */
package jp.co.velralio.advop.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * AlarmManagerへの登録を行うブロードキャストレシーバー.
 *
 */
public class AlarmRegistReceiver extends BroadcastReceiver {

	/** RUN_SERVICE_AUTH. */
    public static final String RUN_SERVICE_AUTH =
            "jp.co.velralio.cheetah.action.RUN_SERVICE_AUTH";

    /** intervalTime. */
    //interval time (msec)
    long ALARM_INTERVAL = 5000;

	/* (非 Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long intervalTime = ALARM_INTERVAL;

        Intent sodIntent = new Intent(RUN_SERVICE_AUTH);
        // Request code 0 with the same action gives a PendingIntent that matches earlier ones, so
        // the cancel below removes the previous schedule instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(),
                0,
                sodIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pi);
        // With 5000 ms the first broadcast fires 5 s from now and then every 5 s; ELAPSED_REALTIME
        // does not wake a sleeping device.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + intervalTime,
                intervalTime, pi);
    }

}
