/*
 * Stand-in for the device's CATS library (resources): the answer of getNotification; the app reads
 * only the cipher seed of its security enhance mode (the driver encryption seed). The app never
 * names these types. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class Notification implements Serializable {
    private SecurityEnhanceMode securityEnhanceMode = new SecurityEnhanceMode();

    public SecurityEnhanceMode getSecurityEnhanceMode() {
        return securityEnhanceMode;
    }

    public static class SecurityEnhanceMode implements Serializable {
        private String cipherSeed = "";

        public String getCipherSeed() {
            return cipherSeed;
        }
    }
}
