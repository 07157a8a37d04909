/*
 * Stand-in for the device's CATS library (resources): the result of a login cancel; result 1 is
 * cancelled. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthLoginCancelResult implements Serializable {
    private final int result;

    public AuthLoginCancelResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
