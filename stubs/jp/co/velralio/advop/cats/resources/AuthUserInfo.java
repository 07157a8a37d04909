/*
 * Stand-in for the device's CATS library (resources): the answer of getAuthUserInfo, result 1 with the
 * logged-in user's name and password. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthUserInfo implements Serializable {
    private final Integer result;
    private final String usrName;
    private final String pass;

    public AuthUserInfo(Integer result, String usrName, String pass) {
        this.result = result;
        this.usrName = usrName;
        this.pass = pass;
    }

    public Integer getResult() {
        return result;
    }

    public String getUsrName() {
        return usrName;
    }

    public String getPass() {
        return pass;
    }

    /** The name and password are handed over as Java strings here, so no char code id goes with them. */
    public String getUsrNameCharId() {
        return "";
    }

    public String getPassCharId() {
        return "";
    }
}
