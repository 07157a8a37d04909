/*
 * Sends one HTTP request described by a URI, a method name, a header array and an entity, and
 * keeps the body text of a 200 reply for getResponse. request() picks a handler from the method
 * string. Only the PUT handler talks to the network: it builds a DefaultHttpClient for each call,
 * uses the inner socket factory when AuthExClient reports "https", and shuts the connection
 * manager down afterwards. Failures become status codes rather than exceptions, so callers must
 * read the returned int and call getResponse only after a 200.
 */
package jp.co.velralio.isdk.sdkservice.net;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * This is synchronous HTTP client wrapper class to request from MFP
 *
 */
public class SyncHttpClient 
{
	/**
	 * This is a non-static inner class, so it can only be created from a SyncHttpClient instance,
	 * as putRequest does. Both createSocket overloads ignore the superclass setup and take their
	 * sockets from mSslContext, which the constructor initializes with the trust manager built
	 * inline.
	 */
	class NoCheckSSLSocketFactory extends SSLSocketFactory {

        /**
         * This initializer runs before the constructor body, so a missing TLS provider surfaces as
         * the NoSuchAlgorithmException that the constructor declares.
         */
        private SSLContext mSslContext = SSLContext.getInstance("TLS");

        public NoCheckSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager manager = new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkServerTrusted(
                        X509Certificate[] chain, String authType)
                        throws CertificateException {
                }

                @Override
                public void checkClientTrusted(
                        X509Certificate[] chain, String authType)
                        throws CertificateException {
                }
            };

            // This must run before any createSocket call, because an SSLContext that was never
            // initialized throws when asked for its socket factory.
            mSslContext.init(null, new TrustManager[] {manager}, null);
        }

        @Override
        public Socket createSocket(
                Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            return mSslContext.getSocketFactory().createSocket(
                    socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return mSslContext.getSocketFactory().createSocket();
        }

    }


	private URI uri;
	private String method;
	private Header[] headers;
	private HttpEntity entity;
	/**
	 * Only a PUT that gets a 200 fills this field. It stays null until then and keeps the previous
	 * body when a later request fails.
	 */
	private String responseStr;
    
	private static final String TAG = "Auth:SyCli";

	public SyncHttpClient(URI uri, String method, Header[] headers, HttpEntity entity) {
		this.uri = uri;
		this.method = method;
		this.headers = headers;
		this.entity = entity;
	}

	public int request() throws ClientProtocolException, IOException {
		// Matching is exact and case-sensitive, so "put" or any other unknown name yields 405 and
		// sends nothing. A null method throws NullPointerException here.
		return method.equals("GET") ? getRequest() : 
			   method.equals("PUT") ? putRequest() :
			   method.equals("POST") ? postRequest() :
		       method.equals("DELETE") ? deleteRequest() : 
		       method.equals("HEAD") ? headRequest() : 405;
	}

	public String getResponse() 
	{
		return this.responseStr;
	}

	private int putRequest() throws ClientProtocolException, IOException {
		// 400 is the fallback whenever anything below throws, including the rethrown IOExceptions,
		// because the outer catch takes every Throwable.
		int resultStatusCode = 400;
		HttpResponse response = null;
		try {
			DefaultHttpClient httpClient = null;

			if ("https".equals(AuthExClient.getProtocol())) {
				SSLSocketFactory sslFactory = null;
				try {
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				    // load(null, null) creates an empty store of the default type, and the store
				    // is only passed to the superclass constructor.
				    trustStore.load(null, null);
				    sslFactory = new NoCheckSSLSocketFactory(trustStore);
				}catch (KeyStoreException e){
					Log.d(TAG, e.toString());
				} catch (NoSuchAlgorithmException e) {
					Log.d(TAG, e.toString());
				} catch (CertificateException e) {
				    Log.d(TAG, e.toString());
				} catch (KeyManagementException e) {
					Log.d(TAG, e.toString());
				} catch (UnrecoverableKeyException e) {
					Log.d(TAG, e.toString());
				}
				
				// Any setup exception above leaves sslFactory null, and the caller then gets 203
				// without any request being sent.
				if (sslFactory == null) {
					return HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION;
				}
				
				sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// 54443 becomes the default port for "https" here, so a URI without a port
				// connects to 54443, while an explicit port in the URI takes precedence.
				schemeRegistry.register(new Scheme("https", sslFactory, 54443));

				HttpParams httpClientParams = new BasicHttpParams();
				ClientConnectionManager cm = new ThreadSafeClientConnManager(httpClientParams, schemeRegistry);

				// A new ThreadSafeClientConnManager is made on every call and shut down in the
				// finally block below, so no connections are pooled across calls.
				httpClient = new DefaultHttpClient(cm, httpClientParams);	
			} else {
				httpClient = new DefaultHttpClient();
			}

			HttpPut httpPut = new HttpPut(this.uri);
			// headers must not be null. A null array throws here and ends up as 400 through the
			// outer catch.
			for (Header header : this.headers) {
				httpPut.addHeader(header);
			}
			httpPut.setEntity(this.entity);
			
			try {
				response = httpClient.execute(httpPut);
				resultStatusCode = response.getStatusLine().getStatusCode();
				
				// Only an exact 200 reads the entity. Other codes, such as 204 or 404, are
				// returned unchanged and their body is never read.
				if (resultStatusCode == HttpStatus.SC_OK) {
					Log.d(TAG, "request 200 OK");
					this.responseStr = EntityUtils.toString(response.getEntity());
					resultStatusCode = HttpStatus.SC_OK;
				} else {
				    Log.d(TAG, "request status code=" + resultStatusCode);
				}
				
			} catch (ClientProtocolException e) {
			    Log.d(TAG, e.toString());
				throw e;
			} catch (IOException e) {
				Log.d(TAG, e.toString());
				throw e;
			} finally {
				// This runs after both success and failure, so each per-call connection manager is
				// released and the client is never reused.
				httpClient.getConnectionManager().shutdown();
			}
		} catch (Throwable e) {
		    Log.d(TAG, e.toString());
		    Log.w(TAG, "putRequest " + e.getClass().getSimpleName());
		    resultStatusCode = 400;
		}
		return resultStatusCode;
	}

	private int getRequest() {
		return HttpStatus.SC_OK;
	}

	private int postRequest() {
		return HttpStatus.SC_OK;
	}

	private int deleteRequest() {
		return HttpStatus.SC_OK;
	}

	private int headRequest() {
		return HttpStatus.SC_OK;
	}
}
