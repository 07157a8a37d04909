/*
 * Tracks whether the logged-in user is authenticated, as a single process-wide instance fed by
 * authentication settings and authentication states. onReceiveAuthCerSetting stores the setting.
 * onReceiveAuthCerState then works out, from that setting and the state's bits, whether the user
 * is authenticated. When the entry id changes, it queues a background task on mExecutor that polls
 * CatsClient once a second for the user name and password. Every change is posted to the
 * registered listeners on the main thread. A state that arrives with no stored setting resets the
 * user info.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;

public class LoginUserStatus {
    /**
     * Single-bit masks that can be OR-ed together and tested with isFlagOn; LIMIT_AUTH_U (0x0010)
     * is the only one the code here tests.
     */
    public static final int LIMIT_ADMIN_M = 0x0001;
    public static final int LIMIT_ADMIN_U = 0x0002;
    public static final int LIMIT_ADMIN_D = 0x0004;
    public static final int LIMIT_ADMIN_N = 0x0008;
    public static final int LIMIT_AUTH_U = 0x0010;
    public static final int LIMIT_SUPER = 0x0020;
    public static final int LIMIT_SERVICE = 0x0040;
    public static final int LIMIT_C_SERVICE = 0x0080;
    public static final int LIMIT_C_DESIGNER = 0x0100;

    private static final String TAG = "Auth:CA_LGIN";

    private static LoginUserStatus mInstance = new LoginUserStatus();

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread raised
     * the change.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private AuthInfo mAuthInfo = null;
    private AuthCerStateInfo mAuthCerStateInfo = null;
    /**
     * Volatile because the executor thread reads it while broadcast handlers replace it with a
     * fresh LoginUserInfo; a fresh object has isAuthUser false, which also ends any running poll
     * loop.
     */
    private volatile LoginUserInfo mLoginUserInfo = new LoginUserInfo();
    private CopyOnWriteArrayList<ILoginUserStatusListener> mListenerList = new CopyOnWriteArrayList<ILoginUserStatusListener>();
    final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    final CatsClient mCatsClient = new CatsClient(1000, 20000);

    public interface ILoginUserStatusListener {
        void notifyLoginUserStatChanged();
    }

    public static class LoginUserInfo {
        public boolean isAuthUser = false;
        public String userId = "";
        public String password = "";
        /**
         * -1 means no entry yet, so the first authenticated state with any other id starts a
         * fetch.
         */
        public long entryId = -1;
    }

    private LoginUserStatus() {
    }

    public static LoginUserStatus getInstance() {
        return mInstance;
    }

    /**
     * 認証ユーザ情報が利用可能か否か
     * @return ユーザ情報が利用可能なら true、それ以外は false
     */
    public boolean isUserInfoReady() {
        // userId is filled only after the background fetch succeeds, so this stays false between
        // the state marking the user authenticated and the fetch completing.
        return (mAuthInfo != null && mAuthCerStateInfo != null && isAuthUser() && !TextUtils.isEmpty(mLoginUserInfo.userId));
    }

    /**
     * 認証結果によるユーザ区分・アクセス制限を元に、ログインユーザ権限設定が使用可能か否かを判定する
     * @return ログインユーザ権限設定が使用可能なら true、それ以外は false
     */
    public boolean isUserAuthAvailable() {
        boolean ret = false;
        if (mAuthInfo != null) {
            int eqFlag = 0;
            if (mAuthInfo.getEq() == 1) {
                eqFlag = LIMIT_AUTH_U;
            }
            // Only the LIMIT_AUTH_U bit is tested, so the result is true when getEq() is 1 or
            // getAdmin() already has 0x0010. For example, admin 0x0001 with eq 0 gives 0x0181 and
            // false, while eq 1 gives 0x0191 and true.
            int limit_func_sys = (mAuthInfo.getAdmin() | eqFlag | LIMIT_C_DESIGNER | LIMIT_C_SERVICE);
            ret = isFlagOn(limit_func_sys, LIMIT_AUTH_U);
        }

        return ret;
    }

    /**
     * ログインユーザ情報を取得する
     * @return ログインユーザ情報
     */
    public LoginUserInfo getLoginUserInfo() {
        return mLoginUserInfo;
    }

    /**
     * 認証済みユーザか否か
     * @return 認証済みユーザなら true、それ以外は false
     */
    public boolean isAuthUser() {
        return mLoginUserInfo.isAuthUser;
    }

    /**
     * 数値を確認する
     * @param state 確認する数値
     * @param flg   チェックする値
     * @return （１）が立っていれば true
     */
    public boolean isFlagOn(int state, int flg) {
        return ((state & flg) != 0);
    }

    /**
     * 認証済みユーザ情報を取得する
     */
    public void tryToUpdateCurrentAuthUserInfo() {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Clears the old credentials first, so isUserInfoReady reports false until the new
                // user has been fetched.
                mLoginUserInfo.userId = "";
                mLoginUserInfo.password = "";

                // Rechecked on every pass: the loop ends on a successful fetch, when the user
                // stops being authenticated, or on interruption. A null result, a result other
                // than 1, or an IOException waits one second and tries again.
                while (isAuthUser()) {
                    try {
                        Log.i(TAG, "tryToUpdateCurrentAuthUserInfo [CATS]getAuthUserInfo");
                        final AuthUserInfo authInfo = mCatsClient.getAuthUserInfo();
                        if ((authInfo != null) && (authInfo.getResult() == 1)) {
                            mLoginUserInfo.userId = authInfo.getUsrName();
                            mLoginUserInfo.password = (authInfo.getPass() != null) ? authInfo.getPass() : "";
                            notifyLoginUserStatChanged();
                            break;
                        }
                        // 情報が取得できなかった場合、1秒後再取得
                    } catch (IOException e) {
                        Log.i(TAG, "tryToUpdateCurrentAuthUserInfo [CATS]getAuthUserInfo");
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * 認証設定を受け取った時の処理
     * @param cerSetting 認証設定
     */
    public void onReceiveAuthCerSetting(AuthInfo cerSetting) {
        mAuthInfo = cerSetting;
        Log.i(TAG, "onReceiveAuthCerSetting AuthInfo " + "isUserAuthAvailable:" + isUserAuthAvailable());
        notifyLoginUserStatChanged();
    }

    /**
     * 認証状態を受け取った時の処理
     * @param cerState 認証状態
     */
    public void onReceiveAuthCerState(AuthCerStateInfo cerState) {
        mAuthCerStateInfo = cerState;
        // Needs a stored setting that allows user authentication and a cer_stat of 1; otherwise
        // the user info goes back to its defaults.
        if (mAuthInfo != null && mAuthCerStateInfo != null && isUserAuthAvailable()
                && mAuthCerStateInfo.getCer_stat() == 1) {
            int limit_func_sys = mAuthCerStateInfo.getLimit_func_sys();
            // The user counts as authenticated when LIMIT_AUTH_U is clear in the state's limits:
            // 0x0001 gives true and 0x0010 gives false.
            mLoginUserInfo.isAuthUser = !isFlagOn(limit_func_sys, LIMIT_AUTH_U);
            Log.i(TAG, "onReceiveAuthCerState isAuthUser:" + mLoginUserInfo.isAuthUser
                    + " entryId:" + mAuthCerStateInfo.getEntry_id());
            if (mLoginUserInfo.isAuthUser) {
                // Fetches only when the entry id changes, so repeated states for the same entry
                // keep the stored credentials.
                if (mLoginUserInfo.entryId != (long) mAuthCerStateInfo.getEntry_id()) {
                    mLoginUserInfo.entryId = (long) mAuthCerStateInfo.getEntry_id();
                    tryToUpdateCurrentAuthUserInfo();
                }
            } else {
                mLoginUserInfo = new LoginUserInfo();
            }
        } else {
            Log.i(TAG, "onReceiveAuthCerState AuthCerStateInfo.");
            mLoginUserInfo = new LoginUserInfo();
        }
        notifyLoginUserStatChanged();
    }

    private void notifyLoginUserStatChanged() {
        // Listeners are called after the current code returns; the copy-on-write list is walked
        // over a snapshot, so listeners added or removed meanwhile don't disturb the loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ILoginUserStatusListener listener : mListenerList) {
                    listener.notifyLoginUserStatChanged();
                }
            }
        });
    }

    public void addListener(final ILoginUserStatusListener listener) {
        final CopyOnWriteArrayList<ILoginUserStatusListener> list = mListenerList;
        // Duplicates are ignored; a new listener gets one posted callback so it can read the
        // current state without waiting for the next change.
        if (!list.contains(listener)) {
            Log.i(TAG, "addListener:" + listener.getClass().getSimpleName());
            list.add(listener);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.notifyLoginUserStatChanged();
                }
            });
        }
    }

    public void removeListener(final ILoginUserStatusListener listener) {
        Log.i(TAG, "removeListener:" + listener.getClass().getSimpleName());
        mListenerList.remove(listener);
    }
}
