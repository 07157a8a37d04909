/*
 * Stand-in for the device's CATS library (resources): the SP mode key codes (at most six). Not the
 * device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SpKeyCode implements Serializable {
    private List<KeyCode> array = new ArrayList<>();

    public List<KeyCode> getArray() {
        return array;
    }

    public static class KeyCode implements Serializable {
        private int keyCode;

        public int getKeyCode() {
            return keyCode;
        }
    }
}
