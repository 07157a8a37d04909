/*
 * Stand-in for the device's CATS library (resources): why a logout failed: code names the legacy
 * application that blocked it. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthLogoutFailReason implements Serializable {
    private String code;

    public String getCode() {
        return code;
    }
}
