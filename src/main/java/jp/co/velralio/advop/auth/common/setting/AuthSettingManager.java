/*
 * Keeps the process-wide authentication settings current by fetching them from the device in two
 * chained background requests and then notifying registered listeners. Each receiveAuthInfo call
 * cancels any running update and starts a new UpdateAuthSettingTask. Its first AsyncTask reads the
 * basic auth properties, saves them through AuthSettingPrefs and into the shared AuthSettingInfo,
 * then starts a second request for the extended properties. Listeners are told only when that
 * second step finishes and its task is still the current one, and each receives the same mutable
 * AuthSettingInfo. The getters read that in-memory object, so they return defaults until an update
 * has run.
 */
package jp.co.velralio.advop.auth.common.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.property.AuthExSettingResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.property.AuthSettingResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.property.PropertyClient;

/**
 * ユーザ認証画面用仕様の設定のみを管理するクラスです.
 *
 */
public class AuthSettingManager {
    private static final String TAG = "Auth:ASeMan";
    /**
     * Retry tuning for HTTP 503 responses: wait 500 ms between attempts and stop after 100 counted
     * retries. One request can therefore wait about 50 seconds before returning null.
     */
    private static final int RETRY_INTERVAL = 500;
    private static final int MAX_NUM_OF_RETRY = 100;

    /**
     * getAuthenticationTimeoutSec returns DEFAULT_TIMEOUT in place of a stored timeout equal to
     * DEFAULT_VALUE.
     */
    private static final int DEFAULT_TIMEOUT = 60;

    private static final int DEFAULT_VALUE = 0;

    /**
     * Maps the method string from the property response to the enum. The lookup is exact and
     * case-sensitive, and any other string, or null, maps to null, which is then stored as the
     * user auth setting.
     */
    private static final Map<String, UserAuthSetting> mConvCCSUserAuthMethod = new HashMap<String, UserAuthSetting>() {

        /**
         * serialVersionUID.
         */
        private static final long serialVersionUID = 1L;

        {
            put("off", UserAuthSetting.OFF);
            put("usercode", UserAuthSetting.USERCODE);
            put("basic", UserAuthSetting.BASIC);
            put("windows", UserAuthSetting.WINDOWS);
            put("ldap", UserAuthSetting.LDAP);
        }
    };

    /**
     * Single shared instance, created eagerly; getInstance only refreshes its context.
     */
    public static AuthSettingManager sInstance = new AuthSettingManager();

    private Context mContext = null;

    /**
     * Listeners are notified in registration order; addSettingChangeListener keeps out null and
     * duplicates.
     */
    private List<AuthSettingChangeListener> mAuthSettingChangeListeners = new ArrayList<AuthSettingChangeListener>();
    /**
     * The task allowed to notify listeners. It is replaced on every request and cleared in
     * updateCompleted.
     */
    private UpdateAuthSettingTask mCurrentUpdateTask = null;

    private AuthSettingInfo mAuthSettingInfo = new AuthSettingInfo();

    /**
     * コンストラクタ.
     */
    private AuthSettingManager() {
    }

    /**
     * Get instance.
     * @param context Context
     * @return AuthSettingManager
     */
    public static AuthSettingManager getInstance(Context context) {
        // Keeps the application context rather than the caller's, and each call replaces the
        // stored one. The update tasks pass this context to AuthSettingPrefs.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    /**
     * 認証設定変更リスナーの追加.
     *
     * @param listener 認証設定変更リスナー
     * @return true - 登録した false
     */
    public boolean addSettingChangeListener(AuthSettingChangeListener listener) {
        boolean isAdded = false;

        // Rejects null and any listener already registered (compared by equals) and returns false
        // for them, so each listener is notified at most once per update.
        if (listener != null && !mAuthSettingChangeListeners.contains(listener)) {
            isAdded = mAuthSettingChangeListeners.add(listener);
        }

        return isAdded;
    }

    /**
     * 認証設定変更リスナーの削除.
     *
     * @param listener 認証設定変更リスナー
     * @return true - 削除成功 false 削除失敗
     */
    public boolean removeSettingChangeListener(AuthSettingChangeListener listener) {
        return mAuthSettingChangeListeners.remove(listener);
    }

    /**
     * 新しい認証情報を受信する.
     *
     * @param authInfo 新しい認証情報
     */
    public void receiveAuthInfo(AuthInfo authInfo) {
        // The authInfo argument is not read; any call restarts the full two-step settings fetch.
        requestUpdateAuthSetting();
    }

    /**
     * 認証設定の変更通知要求を行う.
     */
    private void requestUpdateAuthSetting() {

        // Cancelling only sets a flag on the old task, and its in-flight request still runs. The
        // old task then stops before the second request, or, if it has already reached that step,
        // fails the identity check before notifying.
        if (mCurrentUpdateTask != null) {
            mCurrentUpdateTask.cancel();
        }

        mCurrentUpdateTask = new UpdateAuthSettingTask();
        mCurrentUpdateTask.start();
    }

    /**
     * 認証設定更新完了時の処理.
     */
    private void updateCompleted() {
        Log.d(TAG, "update completed:" + mAuthSettingInfo);
        // Cleared before notifying, so a listener that calls receiveAuthInfo finds no current task
        // and starts a fresh one.
        this.mCurrentUpdateTask = null;
        for (AuthSettingChangeListener listener : this.mAuthSettingChangeListeners) {
            listener.notifyAuthSettingChanged(this.mAuthSettingInfo);
        }
    }

    /**
     *
     * @return boolean true Setting is Enable
     */
    public boolean getBillingCodeFunc() {
        return this.mAuthSettingInfo.isBillingCodeEnable();
    }

    /**
     * @return ユーザ認証方法
     */
    public UserAuthSetting getUserAuthSetting() {
        return this.mAuthSettingInfo.getUserAuthSetting();
    }

    /**
     * @return カスタム認証が有効か
     */
    public boolean isCustomAuthEnabled() {
        return this.mAuthSettingInfo.isCustomAuthEnabled();
    }

    /**
     * LDAP認証のカスタム認証設定かを判定する.
     *
     * @return true - カスタム認証設定
     */
    public boolean isLogicCustomSetting() {
        boolean isLogicCustom = false;

        // Uses the in-memory values and, unlike AuthSettingPrefs.isSdkCustomAuthEnabled, does not
        // require administrator authentication.
        if (UserAuthSetting.LDAP == getUserAuthSetting() && isCustomAuthEnabled()) {
            isLogicCustom = true;
        }

        return isLogicCustom;
    }

    public int getAuthenticationTimeoutSec() {
        int timeoutSec = this.mAuthSettingInfo.getAuthenticationTimeoutValue();
        // Only 0 is replaced with 60 seconds; any other value, including the initial 255, is
        // returned unchanged.
        if (timeoutSec == DEFAULT_VALUE) {
            timeoutSec = DEFAULT_TIMEOUT;
        }
        return timeoutSec;
    }

    /**
     * 認証設定更新タスククラス.
     *
     */
    private class UpdateAuthSettingTask {

        /**
         * Set by cancel and read only once the first request has completed.
         */
        private boolean isCancelled = false;

        /**
         * AsyncTask開始.
         */
        public void start() {
            Log.d(TAG, "update start");
            getAuthSetting();
        }

        /**
         * キャンセルします.
         */
        public void cancel() {
            this.isCancelled = true;
        }

        /**
         * GET property/auth の実行(AsyncTask).
         */
        private void getAuthSetting() {
            Log.d(TAG, "getAuthSetting");

            new AsyncTask<Void, Void, Response<AuthSettingResponseBody>>() {

                @Override
                protected Response<AuthSettingResponseBody> doInBackground(Void... params) {

                    Response<AuthSettingResponseBody> response = null;
                    int retryCnt = 0;
                    PropertyClient propertyClient = new PropertyClient();
                    // The loop ends on success, or on an IOException or non-503 status with
                    // response still null, or after 100 counted 503 retries.
                    while (true) {
                        try {
                            response = propertyClient.authSetting();
                            break;
                        } catch (IOException e) {
                            Log.w(TAG, "getAuthSetting " + e.getClass().getSimpleName());
                            break;
                        } catch (InvalidResponseException e) {
                            Log.w(TAG, "getAuthSetting " + e.getClass().getSimpleName());
                            if (e.getStatusCode() == 503) {
                                try {
                                    Thread.sleep(RETRY_INTERVAL);
                                    // Only a sleep that completes counts toward MAX_NUM_OF_RETRY.
                                    retryCnt++;
                                } catch (InterruptedException ie) {
                                    Log.w(TAG, "getAuthSetting InterruptedException");
                                }
                            } else {
                                break;
                            }
                        }
                        if (retryCnt >= MAX_NUM_OF_RETRY) {
                            break;
                        }
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(Response<AuthSettingResponseBody> response) {
                    // A null response ends the update: nothing is stored, listeners are not
                    // notified, and mCurrentUpdateTask stays set until the next request replaces
                    // it.
                    if (response != null) {
                        String uAM = response.getBody().getSettings().getUserAuthenticationMethod();
                        boolean uAAM = response.getBody().getSettings().getUserAdministratorAuthenticationMethod();
                        Integer aTV = response.getBody().getSettings().getAuthenticationTimeoutValue();

                        Log.i(TAG, "getAuthSetting[property/auth] uAM:" + uAM + " uAAM:"
                                + uAAM + " aTV:" + aTV);

                        // The files are written before the in-memory object, and a cancelled task
                        // writes them too. This keeps the file-based checks in AuthSettingPrefs on
                        // the latest response.
                        AuthSettingPrefs.saveUserAuthMethod(mContext, uAM);
                        AuthSettingPrefs.saveUserAdminAuthSetting(mContext, uAAM);

                        mAuthSettingInfo.setUserAuthSetting(mConvCCSUserAuthMethod.get(uAM));
                        mAuthSettingInfo.setUserAdminAuthEnabled(uAAM);
                        mAuthSettingInfo.setAuthenticationTimeoutValue(aTV);

                        // Checked here so a superseded task does not issue the second request; the
                        // first-step values it just stored remain.
                        if (!isCancelled) {
                            getAuthExSetting();
                        }
                    }
                }
            }.execute();
        }

        /**
         * GET property/authex の実行(AsyncTask).
         */
        private void getAuthExSetting() {
            Log.d(TAG, "getAuthExSetting");

            new AsyncTask<Void, Void, Response<AuthExSettingResponseBody>>() {

                @Override
                protected Response<AuthExSettingResponseBody> doInBackground(Void... params) {

                    Response<AuthExSettingResponseBody> response = null;
                    int retryCnt = 0;
                    PropertyClient propertyClient = new PropertyClient();
                    while (true) {
                        try {
                            response = propertyClient.authExSetting();
                            break;
                        } catch (IOException e) {
                            Log.w(TAG, "getAuthExSetting " + e.getClass().getSimpleName());
                            break;
                        } catch (InvalidResponseException e) {
                            Log.w(TAG, "getAuthExSetting " + e.getClass().getSimpleName());
                            if (e.getStatusCode() == 503) {
                                try {
                                    Thread.sleep(RETRY_INTERVAL);
                                    retryCnt++;
                                } catch (InterruptedException ie) {
                                    Log.w(TAG, "getAuthExSetting InterruptedException");
                                }
                            } else {
                                break;
                            }
                        }
                        if (retryCnt >= MAX_NUM_OF_RETRY) {
                            break;
                        }
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(Response<AuthExSettingResponseBody> response) {
                    // onPostExecute runs on the main thread, so updateCompleted and every listener
                    // callback run there as well.
                    if (response != null) {
                        boolean cAM = response.getBody().getSettings().getCustomAuthenticationMethod();
                        boolean billingCodeSetting = response.getBody().getSettings().getBillingCodeFunc();
                        AuthSettingPrefs.saveCustomAuthSetting(mContext, cAM);

                        mAuthSettingInfo.setCustomAuthEnabled(cAM);
                        mAuthSettingInfo.setBillingCodeFunc(billingCodeSetting);

                        // Uses an identity check rather than isCancelled, so only the task that is
                        // still current may notify. An older task that finishes late, after a
                        // newer one has started, stays silent.
                        if (mCurrentUpdateTask == UpdateAuthSettingTask.this) {
                            updateCompleted();
                        }
                    }
                }
            }.execute();
        }
    }
}
