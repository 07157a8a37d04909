/*
 * Stand-in for the device's CATS library (resources): the answer of getHomeScreenLoginSetting,
 * result 0 when read, setting0 0 on and 1 off. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class HomeScreenLoginSettingResult implements Serializable {
    private int result;
    private int setting0;

    public int getResult() {
        return result;
    }

    public int getSetting0() {
        return setting0;
    }
}
