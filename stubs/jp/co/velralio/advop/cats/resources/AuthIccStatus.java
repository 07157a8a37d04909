/*
 * Stand-in for the device's CATS library (resources): the IC card reader state (0 not connected, 1
 * connected, 2 preparing). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthIccStatus implements Serializable {
    private int status;

    public int getStatus() {
        return status;
    }
}
