/*
 * Stand-in for the device's CATS library (resources): the result of a logout cancel; result 1 is
 * cancelled (still logged in). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthLogoutCancelResult implements Serializable {
    private final int result;

    public AuthLogoutCancelResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
