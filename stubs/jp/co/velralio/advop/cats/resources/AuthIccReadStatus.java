/*
 * Stand-in for the device's CATS library (resources): the IC card read state; status 0 aborts the
 * card login. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthIccReadStatus implements Serializable {
    private int status;

    public int getStatus() {
        return status;
    }
}
