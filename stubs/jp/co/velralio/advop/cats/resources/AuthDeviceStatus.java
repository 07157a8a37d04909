/*
 * Stand-in for the device's CATS library (resources): the authentication device state, sent as a
 * HashMap: status "1" is usable; appAcl 1 allows application access control. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.Map;

public class AuthDeviceStatus implements Serializable {
    private final String status;
    private final int appAcl;

    public AuthDeviceStatus(Map<String, ?> map) {
        status = MapValue.toStr(map, "status");
        appAcl = MapValue.toInt(map, "appAcl");
    }

    public String getStatus() {
        return status;
    }

    public int getAppAcl() {
        return appAcl;
    }
}
