/*
 * Stand-in for the device's CATS library (resources): the auto logout setting, sent as a HashMap:
 * autoLogoutSetting 1.0 is on, autoLogoutTime in seconds. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.Map;

public class ParamSolPowerInfo implements Serializable {
    private final Double autoLogoutSetting;
    private final Double autoLogoutTime;

    public ParamSolPowerInfo(Map<String, ?> map) {
        autoLogoutSetting = MapValue.toDouble(map, "autoLogoutSetting");
        autoLogoutTime = MapValue.toDouble(map, "autoLogoutTime");
    }

    public Double getAutoLogoutSetting() {
        return autoLogoutSetting;
    }

    public Double getAutoLogoutTime() {
        return autoLogoutTime;
    }
}
