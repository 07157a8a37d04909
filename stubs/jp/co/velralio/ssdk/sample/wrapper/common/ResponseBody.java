/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): a decoded response body. Not the
 * device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

public interface ResponseBody {
}
