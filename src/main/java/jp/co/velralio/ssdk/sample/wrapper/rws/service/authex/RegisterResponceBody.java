/*
 * Read-only view over a registration response map that exposes the API key string; the constructor
 * is package-private, so only code in this package can create it.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class RegisterResponceBody extends Element implements ResponseBody {
    
    private static final String KEY_API_KEY = "apiKey";

    RegisterResponceBody(Map<String, Object> values) {
        super(values);
    }

    // APIキー
    public String getApiKey() {
        return getStringValue(KEY_API_KEY);
    }
    
}
