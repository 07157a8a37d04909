/*
 * Stand-in for the device's CATS library (resources): a change of the external login user, sent as
 * a HashMap (kind 0: the billing code changed). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.Map;

public class ChangeExtLoginUserInfo implements Serializable {
    private final String userid;
    private final int kind;

    public ChangeExtLoginUserInfo(Map<String, ?> map) {
        userid = MapValue.toStr(map, "userid");
        kind = MapValue.toInt(map, "kind");
    }

    public String getUserid() {
        return userid;
    }

    public int getKind() {
        return kind;
    }
}
