/*
 * Stand-in for the device SDK's REST wrapper (wrapper.json): a value that could not be encoded as
 * JSON. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.json;

public class EncodedException extends Exception {

    public EncodedException(Throwable cause) {
        super(cause);
    }
}
