/*
 * Stand-in for the device's CATS library (resources): the answer of doAplioffline, result 0 when done.
 * Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AppliOfflineExecute implements Serializable {
    private final Integer result;

    public AppliOfflineExecute(Integer result) {
        this.result = result;
    }

    public Integer getResult() {
        return result;
    }
}
