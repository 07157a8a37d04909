/*
 * Stand-in for the device's CATS library (resources): the close of the device's soft keyboard on
 * its timer, sent as a HashMap (status 1: closed). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.Map;

public class SkbTimerClose implements Serializable {
    private final int status;

    public SkbTimerClose(Map<String, ?> map) {
        status = MapValue.toInt(map, "status");
    }

    public int getStatus() {
        return status;
    }
}
