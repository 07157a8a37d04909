/*
 * Stand-in for the device's CATS library (resources): the system parameters the authentication
 * reads (copy colour authentication, the SP mode key codes and protection); each part may be
 * absent. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class Sysparam implements Serializable {
    private ApliCerDetailInfo apliCerDetailInfo;
    private SpServiceInfo spServiceInfo;

    public ApliCerDetailInfo getApliCerDetailInfo() {
        return apliCerDetailInfo;
    }

    public SpServiceInfo getSpServiceInfo() {
        return spServiceInfo;
    }

    public static class ApliCerDetailInfo implements Serializable {
        private Integer copyColorCer;

        public Integer getCopyColorCer() {
            return copyColorCer;
        }
    }

    public static class SpServiceInfo implements Serializable {
        private SpKeyCode keyCodeList = new SpKeyCode();
        private int spModeProtect;

        public SpKeyCode getKeyCodeList() {
            return keyCodeList;
        }

        public int getSpModeProtect() {
            return spModeProtect;
        }
    }
}
