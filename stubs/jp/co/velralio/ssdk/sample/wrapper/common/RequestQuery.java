/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): the request's query parameters (a
 * null value is left out of the URL). Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.util.HashMap;

public class RequestQuery extends HashMap<String, String> {
}
