/*
 * Stand-in for the device's CATS library (resources): the device's request for a panel input over
 * the legacy UI, sent as a HashMap. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.Map;

public class AuthDispModeInfo implements Serializable {
    private final int inputType;
    private final int guidanceType;

    public AuthDispModeInfo(Map<String, ?> map) {
        inputType = MapValue.toInt(map, "inputType");
        guidanceType = MapValue.toInt(map, "guidanceType");
    }

    public int getInputType() {
        return inputType;
    }

    public int getGuidanceType() {
        return guidanceType;
    }
}
