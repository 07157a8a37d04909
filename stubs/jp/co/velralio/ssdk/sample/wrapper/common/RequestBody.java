/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): a request body. Not the device's
 * code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

public interface RequestBody {

    String getContentType();

    String toEntityString();
}
