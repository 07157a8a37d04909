/*
 * Shadow of BroadcastReceiver that changes how delivery results are handled. setPendingResult is
 * called when a delivery is set up, and onReceive(context, intent, abort) when it runs. Ordered
 * results wait in a FIFO queue and the plain one in a single field, so each run takes the result
 * that was set up for it and finishes only that one.
 */
package jp.co.velralio.advop.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: Robolectric hands a receiver the result of an ordered broadcast when it posts the delivery,
 * and that of a plain one when it runs it, then finishes whatever result the receiver holds after
 * onReceive. The services' receivers get both kinds and send ordered asks from onReceive with themselves
 * as result receiver, so they would finish another delivery's result. Here each delivery finishes its own.
 * Robolectric also drops the sender's result receiver once a receiver aborts; here it gets the result.
 * Robolectric hands every receiver the sender's own Intent; here, as on a device, each gets its own copy.
 */
@Implements(BroadcastReceiver.class)
public class ShadowOrderedReceiver extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver real;
    /**
     * Ordered results are queued in the order they were posted, so deliveries that run in that
     * same order each take their own result.
     */
    private final Deque<BroadcastReceiver.PendingResult> ordered = new ArrayDeque<>();
    /**
     * At most one plain result is held, since a plain result is set just before its delivery runs.
     */
    private BroadcastReceiver.PendingResult plain;

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) {
        // The mOrderedHint field of PendingResult tells ordered from plain; a null result is
        // stored as plain.
        if (result != null && (boolean) ReflectionHelpers.getField(result, "mOrderedHint")) {
            ordered.add(result);
        } else {
            plain = result;
        }
        // The result is still placed on the real receiver, so getResultExtras and similar calls
        // work in the meantime.
        ReflectionHelpers.setField(real, "mPendingResult", result);
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // A pending plain result belongs to the delivery now running, so it is taken first;
        // otherwise the oldest ordered result is used. plain is then cleared so it is never used
        // twice.
        BroadcastReceiver.PendingResult result = plain != null ? plain : ordered.poll();
        plain = null;
        ReflectionHelpers.setField(real, "mPendingResult", result);
        // The inherited abort field gets this delivery's flag, so an abortBroadcast during
        // onReceive marks this delivery.
        ReflectionHelpers.setField(this, "abort", abort);
        // an aborted ordered broadcast still reaches its sender's result receiver, as on Android
        if (!abort.get() || !Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent).contains(real)) {
            // Each receiver gets a new Intent, so extras one receiver changes never reach the
            // next.
            real.onReceive(context, new Intent(intent));
        }
        // The result is finished even when onReceive was skipped, so an ordered chain still moves
        // on.
        if (result != null) {
            result.finish();
        }
    }
}
