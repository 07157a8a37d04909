/*
 * Stand-in for the device's CATS library (resources): the result of a logout (condition break);
 * result 1 is logged out. The app also fills the private field result by reflection
 * (AuthConverter). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthCerCondBreakResult implements Serializable {
    private int result;

    public AuthCerCondBreakResult() {
    }

    public AuthCerCondBreakResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
