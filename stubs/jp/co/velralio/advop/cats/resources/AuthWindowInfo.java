/*
 * Stand-in for the device's CATS library (resources): the state of the device's own login window,
 * sent as a HashMap. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.Map;

public class AuthWindowInfo implements Serializable {
    private final int stat;
    private final int kind;

    public AuthWindowInfo(Map<String, ?> map) {
        stat = MapValue.toInt(map, "stat");
        kind = MapValue.toInt(map, "kind");
    }

    public int getStat() {
        return stat;
    }

    public int getKind() {
        return kind;
    }
}
