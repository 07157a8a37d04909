/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): the request's HTTP headers. Not the
 * device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.HashMap;

public class RequestHeader extends HashMap<String, String> {
}
