/*
 * Stand-in for the device's CATS library (resources): the title and guide of the extra credential
 * input. Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthIccOptionSkb implements Serializable {
    private String title;
    private String guide;

    public String getTitle() {
        return title;
    }

    public String getGuide() {
        return guide;
    }
}
