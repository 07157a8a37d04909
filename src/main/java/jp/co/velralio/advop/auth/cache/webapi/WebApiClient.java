/*
 * Builds a fresh Apache HttpClient for each request to a fixed gateway host, over plain HTTP or
 * HTTPS depending on the scheme of the URIBuilder passed in. Subclasses start from
 * createBasicBuilder or createSslBuilder, add a path and query, then call one of the req*Request
 * methods. Those methods build a client, run the request through the caller's ResponseHandler and
 * always close the client afterwards. Every client carries the same default headers, so the
 * application id and the fixed authorization header need not be set per request. Helpers wrap
 * request bodies as UTF-8 JSON or plain-text entities and turn JSON responses and error payloads
 * into objects with Gson.
 */
package jp.co.velralio.advop.auth.cache.webapi;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.velralio.advop.auth.common.util.UriUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;

/**
 * Base for API clients: holds the product id that every built client sends, and a Gson instance
 * used for parsing error bodies.
 */
public class WebApiClient {
    private static final String TAG = "Auth:CA_WEBC";

    private static final String DEFAULT_HOST_NAME = "gw.machine.address";
    private static final int DEFAULT_HTTP_PORT = 54080;
    private static final String DEFAULT_SCHEME = "http";

    /**
     * The TLS settings use the same host name as the plain ones; only the scheme and port differ
     * (54443 here, 54080 for plain HTTP).
     */
    private static final String SSL_HOST_NAME = "gw.machine.address";
    private static final int SSL_HTTPS_PORT = 54443;
    private static final String SSL_SCHEME = "https";

    /**
     * Timeouts are in milliseconds. A connection must open within one second, while a read may
     * wait 20 seconds for data, so slow server work is tolerated but an unreachable gateway fails
     * fast.
     */
    private static final int CONNECTION_TIMEOUT = 1000; //(msec)
    private static final int SOCKET_TIMEOUT = 20 * 1000; //(msec)

    /**
     * Sent as X-Application-Id by every client that createHttpClient builds, unless it is null or
     * empty, in which case the header is omitted.
     */
    final String mProductId;
    CloseableHttpClient mClient;

    protected Gson mGson = new Gson();
    protected enum eAPIType {
        SMART_SDK,
        CATS
    }

    protected static final String CHARCODE_UTF8 = "UTF-8";
    protected static final String ACCEPT_APPLICATION_XML = "application/xml";
    protected static final String ACCEPT_APPLICATION_JSON = "application/json";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_PLAINTEXT = "text/plain";

    private static final String KEY_X_APPLICATION_ID = "X-Application-Id";
    private static final String KEY_ACCEPT = "Accept";
    private static final String KEY_HOST = "Host";
    private static final String KEY_AUTHORIZATION = "Authorization";
    private static final String KEY_X_SS_AUTHORIZATION = "X-SS-Authorization";
    private static final String KEY_X_SUBSCRIPTION_ID = "X-Subscription-Id";

    /**
     * Fixed value that createHttpClient adds as the X-SS-Authorization default header on every
     * request.
     */
    private static final String VAL_X_SS_AUTHORIZATION = "JExvY2FsU3lzdGVtATo=";

    protected WebApiClient(String productId) {
        mProductId = productId;
    }

    /**
     * Builds a new client whose defaults apply to every request it sends; the caller owns it and
     * must close it. The builder's scheme alone picks the branch: "https" gets an explicit TLS
     * connection manager, while any other scheme, including null, gets the library defaults. If
     * building the SSL context throws, the exception is only logged by class name and null is
     * returned.
     */
    private CloseableHttpClient createHttpClient(URIBuilder builder) {
        // With the stale-connection check enabled, the client tests a kept connection before
        // reusing it, rather than failing on a socket the server already closed.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .setStaleConnectionCheckEnabled(true)
                .build();
        List<Header> headers = new ArrayList<Header>();
        if (!TextUtils.isEmpty(mProductId)) {
            headers.add(new BasicHeader(KEY_X_APPLICATION_ID, mProductId));
        }
        // The Host header is always the default host name, even for the TLS builder; both host
        // constants hold the same value, so it matches either builder.
        headers.add(new BasicHeader(KEY_HOST, DEFAULT_HOST_NAME));
        headers.add(new BasicHeader(KEY_X_SS_AUTHORIZATION,
                VAL_X_SS_AUTHORIZATION));

        CloseableHttpClient httpClient = null;
        if (SSL_SCHEME.equals(builder.getScheme())) {
            try {
                // A null keystore means the platform's default trust store is the base. A strategy
                // that returns false leaves the decision to that store's normal checks.
                SSLContext sslContext = new SSLContextBuilder()
                        .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                        .loadTrustMaterial(null, new TrustStrategy() {
                            @Override
                            public boolean isTrusted(X509Certificate[] chain,
                                    String authType)
                                    throws CertificateException {
                                return false; //defer to default trust checks
                            }
                        })
                        .build();
                // Browser-compatible verification checks that the server certificate matches the
                // host name in the request URI.
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                        sslContext,
                        SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                // Both schemes are registered, so this client can still follow a plain http URI.
                Registry<ConnectionSocketFactory> socketFactoryRegistry =
                        RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("http",
                                PlainConnectionSocketFactory.getSocketFactory())
                        .register("https",
                                sslsf)
                        .build();

                // BasicHttpClientConnectionManager holds a single connection, which fits the
                // one-request-per-client use in the req*Request methods.
                BasicHttpClientConnectionManager clientConnectionManager =
                        new BasicHttpClientConnectionManager(
                                socketFactoryRegistry);

                httpClient = HttpClientBuilder.create()
                        .setDefaultRequestConfig(requestConfig)
                        .setDefaultHeaders(headers)
                        .setConnectionManager(clientConnectionManager)
                        .build();
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, "createHttpClient " + e.getClass().getSimpleName());
            } catch (KeyManagementException e) {
                Log.w(TAG, "createHttpClient " + e.getClass().getSimpleName());
            } catch (KeyStoreException e) {
                Log.w(TAG, "createHttpClient " + e.getClass().getSimpleName());
            }
        } else {
            // Plain HTTP needs no custom socket factories, so the builder's default connection
            // manager is used.
            httpClient = HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig)
                    .setDefaultHeaders(headers)
                    .build();
        }
        return httpClient;
    }

    /**
     * Returns a new builder on each call, so a caller can add paths and parameters without
     * affecting any other request. Example: adding the path /x gives http on port 54080 of the
     * default host with path /x.
     */
    protected URIBuilder createBasicBuilder() {
        final URIBuilder builder = new URIBuilder()
            .setScheme(DEFAULT_SCHEME)
            .setHost(DEFAULT_HOST_NAME)
            .setPort(DEFAULT_HTTP_PORT);
        return builder;
    }

    /**
     * Same as createBasicBuilder but with the https scheme and port 54443, which makes
     * createHttpClient take its TLS branch.
     */
    protected URIBuilder createSslBuilder() {
        final URIBuilder builder = new URIBuilder()
            .setScheme(SSL_SCHEME)
            .setHost(SSL_HOST_NAME)
            .setPort(SSL_HTTPS_PORT);
        return builder;
    }

    protected <T> T reqGetRequest(URIBuilder builder,
            ResponseHandler<T> responseHandler) throws IOException {

        // A new client for this request only; the finally block closes it, so no connection
        // outlives the call.
        CloseableHttpClient client = createHttpClient(builder);
        try {
            HttpGet request = new HttpGet(builder.build());
            // Only the URI without its parameters is logged, so query values do not appear in the
            // log.
            Log.i(TAG, "reqGetRequest "
                    + UriUtils.getUriStrWithoutParameter(request.getURI()));
            // Returns whatever responseHandler produces. I/O failures from execute propagate to
            // the caller as IOException, while a URI that cannot be built makes the method return
            // null instead.
            return client.execute(request, responseHandler);
        } catch (URISyntaxException e) {
            Log.w(TAG, "reqGetRequest " + e);
            return null;
        } finally {
            try {
                // Close failures are swallowed so they cannot replace the returned result or an
                // exception already in flight.
                client.close();
            } catch (IOException ex) {
                //do nothing
            }
        }
    }

    /**
     * Execute HTTP PUT Method
     */
    protected <T> T reqPutRequest(URIBuilder builder, HttpEntity entity,
            ResponseHandler<T> responseHandler) throws IOException {

        // Same lifecycle and null-on-bad-URI rule as reqGetRequest. The entity is attached as
        // given, so a null entity sends a PUT without a body.
        CloseableHttpClient client = createHttpClient(builder);
        try {
            HttpPut request = new HttpPut(builder.build());
            request.setEntity(entity);
            Log.i(TAG,
                    "reqPutRequest "
                            + UriUtils.getUriStrWithoutParameter(request
                                    .getURI()));
            return client.execute(request, responseHandler);
        } catch (URISyntaxException e) {
            Log.w(TAG, "reqPutRequest " + e);
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException ex) {
                //do nothing
            }
        }
    }

    /**
     * Execute HTTP POST Method
     */
    protected <T> T reqPostRequest(URIBuilder builder, HttpEntity entity,
            ResponseHandler<T> responseHandler) throws IOException {

        // Same lifecycle as reqGetRequest. Bodies usually come from createJsonEntity or
        // createPlainTextEntity, which set the Content-Type with its charset.
        CloseableHttpClient client = createHttpClient(builder);
        try {
            HttpPost request = new HttpPost(builder.build());
            request.setEntity(entity);
            Log.i(TAG,
                    "reqPostRequest "
                            + UriUtils.getUriStrWithoutParameter(request.getURI()));
            return client.execute(request, responseHandler);
        } catch (URISyntaxException e) {
            Log.w(TAG, "reqPostRequest " + e);
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException ex) {
                //do nothing
            }
        }
    }

    /**
     * Convert to Object from Json string
     *
     * @param strJson
     *             (Json string)
     */
    public static <T> T convertJsonToObject(Gson gson, String strJson,
            Class<T> classOfTarget) throws JsonSyntaxException {
        // A null class returns null without calling gson. A null string is replaced by an empty
        // one, which Gson parses to null, so both cases return null instead of throwing.
        return classOfTarget == null ? null
                : gson.fromJson(strJson == null ? "" : strJson, classOfTarget);
    }

    /**
     * Convert to Object from Json string, using the target class.
     *
     * @param strJson
     *             (Json string)
     */
    public static <T> T convertJsonToObjectMap(Gson gson, String strJson,
            Class<T> classOfTarget) throws JsonSyntaxException {
        // Behaves the same as convertJsonToObject; the explicit type argument does not change the
        // result.
        return classOfTarget == null ? null
                : gson.<T> fromJson(strJson == null ? "" : strJson,
                        classOfTarget);
    }

    /**
     * Parse the error object of a WebAPI response and log its message ids.
     * Never returns null.
     *
     * @param strJson
     *             strJson (Error in WebAPI)
     */
    protected Errors checkErrors(String strJson) {
        // Every failure path ends with an empty Errors holding an empty list, so callers can loop
        // over err.errors without null checks. Example:
        // {"errors":[{"message_id":"E1"},{"message_id":"E2"}]} logs "checkErrors err:E1 E2 " and
        // returns both entries.
        Errors err = null;
        if (strJson != null) {
            try {
                // Malformed JSON, or JSON whose shape does not fit Errors, is treated like a
                // missing body.
                err = convertJsonToObject(mGson, strJson, Errors.class);
            } catch (JsonSyntaxException e1) {
                // Json response error when schema type will not match
                err = null;
            }
        }
        if (err == null) {
            err = new Errors();
        }
        if (err.errors == null) {
            err.errors = new ArrayList<Errors.Error>();
        }

        // The line is logged even when the list is empty, in which case it is just the prefix.
        StringBuffer errbuf = new StringBuffer("checkErrors err:");
        for (Errors.Error e : err.errors) {
            errbuf.append(e.message_id).append(" ");
        }
        Log.w(TAG, new String(errbuf));

        return err;
    }

    /**
     * Register a scheme that trusts all SSL certificates
     */
    protected static void setupSSL(HttpClient client, String scheme,
            int defaultPort) {
        // Registers the scheme on the client's scheme registry, so requests using that scheme name
        // and default port go through AllTrustSSLSocketFactory. Any exception, including one from
        // the factory constructor, is logged by class name and registration is skipped.
        try {
            client.getConnectionManager().getSchemeRegistry()
                    .register(new Scheme(scheme, new AllTrustSSLSocketFactory(),
                            defaultPort));
        } catch (Exception e) {
            Log.w(TAG, "setupSSL " + e.getClass().getSimpleName());
        }
    }

    /**
     * Trust manager that accepts all SSL certificates
     */
    public static class AllAcceptX509TrustManager implements
            X509TrustManager {
        /**
         * A prebuilt one-element array, ready to pass to SSLContext.init.
         */
        public static final TrustManager[] TRUST_MANAGERS = new TrustManager[] {
                new AllAcceptX509TrustManager() };
        /**
         * A shared empty array; getAcceptedIssuers returns it, so this manager names no accepted
         * issuer.
         */
        private static final X509Certificate[] acceptedIssuers =
                new X509Certificate[] {};

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return acceptedIssuers;
        }

        public boolean isClientTrusted(X509Certificate[] cert) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            return true;
        }
    }

    /**
     * Adapts the SSLSocketFactory API to a private TLS context. Both overridden createSocket
     * methods use sslContext, not the context the superclass builds from its null keystore.
     */
    private static class AllTrustSSLSocketFactory extends SSLSocketFactory {
        /**
         * Field initializers run after super(...) and before the rest of the constructor body, so
         * the init call there sees a created but not yet initialized context.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public AllTrustSSLSocketFactory() throws KeyManagementException,
                NoSuchAlgorithmException, KeyStoreException,
                UnrecoverableKeyException {
            super((KeyStore) null);
            X509TrustManager tm = new AllAcceptX509TrustManager();
            this.sslContext.init(null, new TrustManager[] { tm }, null);
            setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
        }

        /**
         * Layered form: wraps an already-connected socket in TLS for the given host and port; with
         * autoClose set, closing the TLS socket also closes the underlying one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {
            return this.sslContext.getSocketFactory().createSocket(socket,
                    host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket; the connection layer connects it afterwards.
            return this.sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * create HttpEntity with json String
     */
    protected HttpEntity createJsonEntity(String strObject) {
        // The body is encoded as UTF-8 and labelled "application/json; charset=UTF-8". An
        // unsupported-charset error is rethrown as InvalidParameterException whose message carries
        // the body text.
        StringEntity jsonReqEntity = null;
        try {
            jsonReqEntity = new StringEntity(strObject, CHARCODE_UTF8);
            jsonReqEntity.setContentType(getContentTypeWithCharset(
                    CONTENT_TYPE_JSON));
        } catch (UnsupportedCharsetException e) {
            throw new InvalidParameterException("object: " + strObject);
        }
        return jsonReqEntity;
    }

    /**
     * create HttpEntity with plain string
     */
    protected HttpEntity createPlainTextEntity(String strObject) {
        // Same as createJsonEntity, but labelled "text/plain; charset=UTF-8".
        StringEntity planeReqEntity = null;
        try {
            planeReqEntity = new StringEntity(strObject, CHARCODE_UTF8);
            planeReqEntity.setContentType(getContentTypeWithCharset(
                    CONTENT_TYPE_PLAINTEXT));
        } catch (UnsupportedCharsetException e) {
            throw new InvalidParameterException("object: " + strObject);
        }
        return planeReqEntity;
    }

    /**
     * get content-type with charset
     */
    protected String getContentTypeWithCharset(String contentType) {
        // Appends the fixed UTF-8 charset; for example, "application/json" becomes
        // "application/json; charset=UTF-8".
        return new StringBuilder(contentType)
                .append("; charset=")
                .append(CHARCODE_UTF8)
                .toString();
    }
}
