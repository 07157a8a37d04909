/*
 * Stand-in for the device's CATS library (resources): the code of a failed login, which the login
 * fail screen shows. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthLoginFailCode implements Serializable {
    private final String code;

    public AuthLoginFailCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
