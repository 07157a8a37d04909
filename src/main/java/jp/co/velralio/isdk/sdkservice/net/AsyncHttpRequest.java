/*
 * Gives an HTTP request's target URL, which getURL builds and which may fail with
 * MalformedURLException, together with its header map.
 */
package jp.co.velralio.isdk.sdkservice.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public interface AsyncHttpRequest {

	//接続先URL取得
	public URL getURL() throws MalformedURLException;

	//リクエストヘッダ取得
	public Map<String, String> getHeaders();
}
