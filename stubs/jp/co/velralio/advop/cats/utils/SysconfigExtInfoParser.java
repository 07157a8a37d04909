/*
 * Stand-in for the device's CATS library (utils): reads Sysconfig's extended info. The app does not
 * show the key, so this stand-in names it "microSdExist" (as stub.device.CatsDevice's settings do).
 * Not the device's code.
 */
package jp.co.velralio.advop.cats.utils;

import jp.co.velralio.advop.cats.resources.Sysconfig;

public class SysconfigExtInfoParser {

    /** 1 when a microSD card is fitted, else 0. */
    public static Integer microSdExist(Sysconfig sysconfig) {
        Object v = sysconfig.getExtInfo() == null ? null : sysconfig.getExtInfo().get("microSdExist");
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }
}
