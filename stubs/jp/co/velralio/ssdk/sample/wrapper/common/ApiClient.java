/*
 * Stand-in for the device SDK's REST wrapper (wrapper.common): the base of the REST API clients,
 * handed on to Apache HttpClient. The URL comes from the RestContext (scheme, host, port), the read
 * timeout from its "soTimeout" (ms, 0 = none); TLS accepts the device's self-signed certificate.
 * Every status comes back as a RestResponse; IOException is for transport failures. Not the
 * device's code.
 */
package jp.co.velralio.ssdk.sample.wrapper.common;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.client.BasicRestContext;
import jp.co.velralio.ssdk.sample.wrapper.client.RestContext;
import jp.co.velralio.ssdk.sample.wrapper.client.RestResponse;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public abstract class ApiClient {
    private static final String PARAM_SO_TIMEOUT = "soTimeout";

    private final RestContext context;

    public ApiClient() {
        this(new BasicRestContext());
    }

    public ApiClient(RestContext context) {
        this.context = context;
    }

    /**
     * @param method "GET", "POST" or "DELETE"
     * @param path e.g. "/rws/system/auth/activeUser"
     * @param request header, query (optional) and body (optional; never sent with a GET)
     */
    protected HttpUriRequest build(String method, String path, Request request) throws IOException {
        StringBuilder uri = new StringBuilder(context.getScheme() + "://" + context.getHost() + ":"
                + context.getPort() + path);
        if (request.getQuery() != null) {
            char separator = '?';
            for (Map.Entry<String, String> e : request.getQuery().entrySet()) {
                if (e.getValue() != null) {
                    uri.append(separator).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
        }
        RequestBuilder builder = RequestBuilder.create(method).setUri(uri.toString());
        if (request.getHeader() != null) {
            for (Map.Entry<String, String> e : request.getHeader().entrySet()) {
                builder.addHeader(e.getKey(), e.getValue());
            }
        }
        RequestBody body = request.getBody();
        if (body != null && !"GET".equals(method)) {
            builder.setEntity(new StringEntity(body.toEntityString(),
                    ContentType.parse(body.getContentType())));
        }
        return builder.build();
    }

    protected RestResponse execute(HttpUriRequest request) throws IOException {
        RequestConfig config = RequestConfig.custom()
                .setSocketTimeout(context.getIntParameter(PARAM_SO_TIMEOUT, 0)).build();
        try (CloseableHttpClient client = HttpClients.custom()
                .setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .setDefaultRequestConfig(config).build();
             CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            return new RestResponse(response.getStatusLine(),
                    entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
