/*
 * Stand-in for the device SDK's REST wrapper (wrapper.client): where a REST API client sends its
 * requests. Not the device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.client;

/**
 * 接続先(scheme, host, port)と接続パラメータ。
 */
public interface RestContext {

    String getScheme();

    String getHost();

    int getPort();

    /**
     * @return the parameter, or defaultValue when it was never set
     */
    int getIntParameter(String name, int defaultValue);
}
