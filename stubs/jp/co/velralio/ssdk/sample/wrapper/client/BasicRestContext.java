/*
 * Stand-in for the device SDK's REST wrapper (wrapper.client): the default context, the device's
 * REST server at gw.machine.address, over http on 54080 or https on 54443 (the ports the app's
 * other clients use: AuthExListener, cache/webapi/WebApiClient). Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.client;

import java.util.HashMap;
import java.util.Map;

public class BasicRestContext implements RestContext {
    private static final String HOST = "gw.machine.address";
    private static final int HTTP_PORT = 54080;
    private static final int HTTPS_PORT = 54443;

    private String scheme = "http";
    private final Map<String, Integer> intParameters = new HashMap<String, Integer>();

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setIntParameter(String name, int value) {
        intParameters.put(name, value);
    }

    @Override
    public String getScheme() {
        return scheme;
    }

    @Override
    public String getHost() {
        return HOST;
    }

    @Override
    public int getPort() {
        return "https".equals(scheme) ? HTTPS_PORT : HTTP_PORT;
    }

    @Override
    public int getIntParameter(String name, int defaultValue) {
        Integer value = intParameters.get(name);
        return value == null ? defaultValue : value;
    }
}
