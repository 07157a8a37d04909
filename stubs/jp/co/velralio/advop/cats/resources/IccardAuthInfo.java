/*
 * Stand-in for the device's CATS library (resources): the user ID and password of an IC card read
 * for a one-shot authentication, sent as a HashMap. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.Map;

public class IccardAuthInfo implements Serializable {
    private final String userID;
    private final String password;

    public IccardAuthInfo(Map<String, ?> map) {
        userID = MapValue.toStr(map, "userID");
        password = MapValue.toStr(map, "password");
    }

    public String getUserID() {
        return userID;
    }

    public String getPassword() {
        return password;
    }
}
