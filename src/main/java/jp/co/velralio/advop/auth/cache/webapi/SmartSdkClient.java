/*
 * Calls REST paths for address-book status, user authorities and one-shot login, on top of
 * WebApiClient. Each method starts from createSslBuilder, sets the path and parameters, and sends
 * a GET or POST through the inherited request helpers with an inline response handler. The handler
 * returns the UTF-8 body only for a 200 response that has an entity; anything else becomes an
 * HttpResponseException. The method logs that exception and rethrows it. For the two
 * user-credential calls, it first passes the error body to checkErrors.
 */
package jp.co.velralio.advop.auth.cache.webapi;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;

import jp.co.velralio.advop.auth.cache.webapi.resource.authexevent.UserAuthRequest;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;

public class SmartSdkClient extends WebApiClient {
    private static final String TAG = "Auth:CA_SDKC";

    /**
     * Path and query parameter names for the user-authorities lookup, either by entry ids or by
     * user name and password.
     */
    public interface ADDRESSBOOK_USERAUTHORITIES {
        String path = "/rws/addressbook/userAuthorities";

        String queryEntryIds = "entryIds";

        String queryUserId = "userName";

        String queryPassword = "userPassword";

    }

    public interface ADDRESSBOOK_STATUS {
        String path = "/rws/addressbook/status";
    }

    public interface AUTH_USERAUTHREQUEST {
        String path = "/rws/system/auth/userAuthRequest";
    }

    public SmartSdkClient(final String packageId) {
        super(packageId);
    }

    /**
     * アドレス帳の更新状態をチェックする
     * @return アドレス帳チェック結果JSON
     * @throws IOException エントリの取得でエラー
     */
    public String getAddressBookStatus() throws IOException {
        String ret = null;
        URIBuilder builder = this.createSslBuilder();
        builder.setPath(ADDRESSBOOK_STATUS.path);
        try {
            // builder.build() here is what can throw URISyntaxException, which is rethrown below
            // as InvalidParameterException.
            Log.w(TAG, "getAddressBookStatus URI:" + builder.build());
            ret = reqGetRequest(builder, new ResponseHandler<String>() {
                @Override
                public String handleResponse(final HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int status = response.getStatusLine().getStatusCode();
                    // A 200 response with no entity falls through to the throw, so it surfaces as
                    // an HttpResponseException with code 200 and no message.
                    if (status == HttpStatus.SC_OK) {
                        if (response.getEntity() != null) {
                            return EntityUtils.toString(response.getEntity(), "UTF-8");
                        }
                    }
                    // それ以外は例外を送出する
                    throw new HttpResponseException(status, null);
                }
            });
            Log.w(TAG, "getAddressBookStatus result:" + ret);
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "getAddressBookStatus err. path:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            // Transport failures pass through unchanged; only HttpResponseException is logged
            // first.
            throw e;
        } catch (URISyntaxException e) {
            // InvalidParameterException is unchecked, so callers that catch only IOException will
            // not see it.
            throw new InvalidParameterException("URISyntaxException");
        }
        return ret;
    }

    /**
     * アドレス帳のユーザ認証状態を問い合わせる
     * @param entryIds 確認するエントリID
     * @return 認証状態JSON
     * @throws IOException エントリの取得でエラー
     */
    public String getUserAuthoritiesFromEntryIds(final Long[] entryIds) throws IOException {
        String ret = null;
        // Rejects a null or empty array before any request is built, with an unchecked exception
        // rather than IOException.
        if (entryIds == null || entryIds.length < 1) {
            throw new InvalidParameterException("set valid entryId");
        }
        URIBuilder builder = this.createSslBuilder();
        builder.setPath(ADDRESSBOOK_USERAUTHORITIES.path);
        // Each id is added as its own entryIds parameter, so {3, 7} gives entryIds=3&entryIds=7 in
        // the query.
        for (Long id: entryIds) {
            builder.addParameter(ADDRESSBOOK_USERAUTHORITIES.queryEntryIds, String.valueOf(id.longValue()));
        }
        try {
            Log.w(TAG, "getUserAuthoritiesFromEntryIds URI:" + builder.build());
            ret = reqGetRequest(builder, new ResponseHandler<String>() {
                @Override
                public String handleResponse(final HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        if (response.getEntity() != null) {
                            return EntityUtils.toString(response.getEntity(), "UTF-8");
                        }
                    }
                    // それ以外は例外を送出する
                    throw new HttpResponseException(status, null);
                }
            });
            Log.i(TAG, "getUserAuthoritiesFromEntryIds succeeded.");
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "getUserAuthorities err. path:" + builder.getPath() + " code:" + statusCode + " msg:" + e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (URISyntaxException e) {
            throw new InvalidParameterException("URISyntaxException");
        }
        return ret;
    }

    /**
     * アドレス帳のユーザ認証状態を問い合わせる
     * @param userId ユーザID
     * @param password パスワード
     * @return 認証状態JSON
     * @throws IOException エントリの取得でエラー
     */
    public String getUserAuthoritiesFromIDPassword(final String userId, final String password) throws IOException {
        String ret = null;
        // A null or empty user id is rejected before a request is built.
        if (TextUtils.isEmpty(userId)) {
            throw new InvalidParameterException("set valid userId");
        }
        URIBuilder builder = this.createSslBuilder();
        builder.setPath(ADDRESSBOOK_USERAUTHORITIES.path);
        builder.addParameter(ADDRESSBOOK_USERAUTHORITIES.queryUserId, userId);
        // The password parameter is sent only when non-empty, so a null or empty password queries
        // by user name alone.
        if (!TextUtils.isEmpty(password)) {
            builder.addParameter(ADDRESSBOOK_USERAUTHORITIES.queryPassword, password);
        }
        try {
            Log.w(TAG, "getUserAuthoritiesFromIDPassword userId:" + userId);
            ret = reqGetRequest(builder, new ResponseHandler<String>() {
                @Override
                public String handleResponse(final HttpResponse response)
                        throws ClientProtocolException, IOException {
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        if (response.getEntity() != null) {
                            return EntityUtils.toString(response.getEntity(), "UTF-8");
                        }
                    }
                    // それ以外は例外を送出する
                    String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
                    throw new HttpResponseException(status, body);
                }
            });
            Log.w(TAG, "getUserAuthoritiesFromIDPassword end");
            DebugLogger.outputDebugLog(TAG, "result:" + ret);
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "getUserAuthorities err. path:" + builder.getPath() + " code:" + statusCode);
            // checkErrors gets the error body, or null if there was none, before the exception
            // goes back to the caller.
            checkErrors(e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return ret;
    }

    /**
     * ワンショットログインを行う
     * @param userId ユーザID
     * @param password パスワード
     * @return ワンショットログイン結果JSON
     * @throws IOException 通信エラー
     */
    public String requestOneShotLogin(final String userId, final String password) throws IOException {
        String ret = null;
        if (TextUtils.isEmpty(userId)) {
            throw new InvalidParameterException("set valid userId");
        }
        // Null and empty passwords are both sent as "", so UserAuthRequest never receives null.
        String pass = TextUtils.isEmpty(password) ? "" : password;
        URIBuilder builder = this.createSslBuilder();
        builder.setPath(AUTH_USERAUTHREQUEST.path);
        // Here the credentials go in a JSON body posted to the userAuthRequest path, not in the
        // query string as in getUserAuthoritiesFromIDPassword.
        UserAuthRequest req = new UserAuthRequest(userId, pass);
        String json = mGson.toJson(req);
        try {
            ret = reqPostRequest(builder, createJsonEntity(json), new ResponseHandler<String>() {
                @Override
                public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        if (response.getEntity() != null) {
                            return EntityUtils.toString(response.getEntity(), "UTF-8");
                        }
                    }
                    // それ以外は例外を送出する
                    String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
                    // As in getUserAuthoritiesFromIDPassword, the error body becomes the message
                    // that checkErrors reads below.
                    throw new HttpResponseException(status, body);
                }
            });
            Log.w(TAG, "requestOneShotLogin result:" + ret);
        } catch (HttpResponseException e) {
            int code = e.getStatusCode();
            Log.w(TAG, "requestOneShotLogin err. path:" + builder.getPath() + " code:" + code);
            checkErrors(e.getMessage());
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return ret;
    }
}
