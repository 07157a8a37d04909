/*
 * Injects a synthetic down/up touch pair at screen point (0,0) through the input service, reached
 * by reflection, as the way lcdLightOn turns the display light on. Every failure, whether a
 * missing method, a refused call or anything else, ends as a single log line, so callers get no
 * sign of whether the events were delivered.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * LcdUtils
 */
public class LcdUtils {

    private static final String TAG = "Auth:LcdUti";

    /**
     * 液晶ライトを点灯
     * @param context コンテキスト
     */
    public static void lcdLightOn(Context context) {
        try {
            Log.d(TAG, "lcdLightOn start");

            // Both events use this one uptime value as their down time and event time, so the pair
            // reads as an instant tap with no movement.
            long when = SystemClock.uptimeMillis();
            final float SIZE = 1.0F;
            final int METAKEY = 0;
            final int DEVICEID = 0;
            final int EDGEFLAGS = 0;

            Class clazz = MotionEvent.class;
            MotionEvent evt_d = MotionEvent.obtain(when, when, MotionEvent.ACTION_DOWN, 0, 0, SIZE, SIZE, METAKEY, SIZE, SIZE, DEVICEID, EDGEFLAGS);
            MotionEvent evt_u = MotionEvent.obtain(when, when, MotionEvent.ACTION_UP, 0, 0, SIZE, SIZE, METAKEY, SIZE, SIZE, DEVICEID, EDGEFLAGS);

            // Reflection is needed because setSource and injectInputEvent are looked up by name at
            // run time. If lookup or invocation throws, the exception skips the remaining steps
            // and is only logged by the catch at the end.
            Method m = clazz.getDeclaredMethod("setSource", int.class);
            if (m != null) {
                final int SOURCE_REMOTE = 0x1002;
                // The source must be set on both events before injection, so that the down and the
                // up carry the same SOURCE_REMOTE value.
                m.invoke(evt_d, SOURCE_REMOTE);
                m.invoke(evt_u, SOURCE_REMOTE);

                Object obj = context.getSystemService(Context.INPUT_SERVICE);
                if (obj != null) {
                    // getDeclaredMethod searches only the runtime class of the returned service
                    // object, not its superclasses, for a method taking (InputEvent, int).
                    Method im = obj.getClass().getDeclaredMethod("injectInputEvent", InputEvent.class, int.class);
                    if (im != null) {
                        final int ASYNC_MODE = 0;
                        // The down event is injected before the up event; sending them in the
                        // other order would not form a press-and-release. ASYNC_MODE is passed as
                        // the mode argument for both.
                        im.invoke(obj, evt_d, ASYNC_MODE);
                        im.invoke(obj, evt_u, ASYNC_MODE);
                        Log.i(TAG, "lcdLightOn end");
                    } else {
                        Log.w(TAG, "lcdLightOn InputManager#injectInputEvent is null");
                    }
                } else {
                    Log.w(TAG, "lcdLightOn InputManager is null");
                }
            } else {
                Log.w(TAG, "lcdLightOn MotionEvent#setSource is null");
            }
        } catch (Exception e) {
            // Only the exception's simple class name is logged, not its message or stack trace.
            Log.e(TAG, "lcdLightOn " + e.getClass().getSimpleName());
        }
    }
}
