/*
 * Decides whether apps may be started before user authentication and relays start requests between
 * broadcasts and a registered client. The enabled state comes from the auth info given to
 * setAuthInfo and a home screen login setting. That setting is read from preferences and refreshed
 * from the server by one background task at a time. Each change of the enabled state is published
 * as a sticky broadcast and passed to the client. A start-request broadcast reaches the client
 * only while enabled; otherwise it is answered at once with the end broadcast. getInstance
 * supplies the Context that every broadcast and preference access uses, so it has to run first.
 */
package jp.co.velralio.advop.auth.common.beforeappstartup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.common.AuthInfoUtils;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.HomeScreenLoginSettingResult;

public class AuthBeforeAppStartupManager implements AuthBeforeAppStartupService{
    
    private final static String TAG = "Auth:AuBASMan";
    
    /**
     * Static, so the request class can log under the same tag.
     */
    static public void putDebugLog(String str)
    {
        DebugLogger.outputDebugLog(TAG, str);
    }
    
    static public void dumpIntent(String tag, Intent intent)
    {
        DebugLogger.dumpIntent(tag, intent);
    }
    
    /** シングルトンインスタンス */
    public static AuthBeforeAppStartupManager instance=new AuthBeforeAppStartupManager();

    /** コンストラクタ */
    private AuthBeforeAppStartupManager(){
    }

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static AuthBeforeAppStartupManager getInstance(Context context){
        putDebugLog("getInstance isUiCustomize["+AuthCustomInfo.getInstance().isUiCustomize()+"] isColorModeAuthScreenCustomize["+AuthCustomInfo.getInstance().getAuthCustomData().isColorModeAuthScreenCustomize()+"]");
        // Only the application context is kept, so the singleton holds no caller Activity. Every
        // call overwrites it.
        instance.mContext=context.getApplicationContext();
        instance.registerReceiver();
        // Under UI customization without color-mode auth screen customization, the feature is
        // forced off here. This also sets mIsEnable, so isIntializeEnd reports true without
        // waiting for auth info.
        if(AuthCustomInfo.getInstance().isUiCustomize() && AuthCustomInfo.getInstance().getAuthCustomData().isColorModeAuthScreenCustomize() == false)
        {
            instance.setIsEnable(false);
        }
        return instance;
    }

    /**
     * 認証前アプリ起動機能が有効か確認する
     * @return ture:有効、false:無効
     */
    @Override
    public boolean isEnable()
    {
        // The customization check repeats the one in getInstance, so the feature stays off
        // whatever setting is fetched later.
        if(AuthCustomInfo.getInstance().isUiCustomize() && AuthCustomInfo.getInstance().getAuthCustomData().isColorModeAuthScreenCustomize() == false)
        {
            return false;
        }
        else
        {
            // Only OFF enables the feature; UNKNOWN, ON and CAN_NOT_GET all give false.
            return AuthInfoUtils.nowUserAuthManagement(mAuthInfo) && mHomeScreenLoginSetting == HomeScreenLoginSetting.OFF;
        }
    }
    
    private void updateHomeLoginScreenSetting()
    {
        Log.d(TAG, "updateHomeLoginScreenSetting mCurrentTask[" + (mCurrentUpdateTask != null) + "] ");
        // Only one fetch runs at a time. Any number of requests arriving meanwhile only set the
        // flag, so onPostExecute starts exactly one more fetch.
        if (mCurrentUpdateTask != null)
        {
            updateSettingRequested = true;
            return;
        }
        mCurrentUpdateTask = new  AsyncTask<Void, Void, HomeScreenLoginSetting>(){
                // There are up to five attempts, with a five-second pause after each failed one
                // including the last. A fetch that never succeeds therefore spends 25 seconds
                // sleeping, on top of any read timeouts.
                private final int MAX_RETRY_COUNT = 5;
                private final int RETRY_INTERVAL = 5 * 1000;
                @Override
                protected HomeScreenLoginSetting doInBackground(Void... params)
                {
                    HomeScreenLoginSettingResult result = null;
                    // The client is built with the 60-second read timeout.
                    CatsClient cats = new CatsClient(CATS_READ_TIMEOUT);
                    for(int retryCount = 0; retryCount<MAX_RETRY_COUNT; ++retryCount)
                    {
                        try
                        {
                            Log.i(TAG, "getHomeScreenLoginSetting count[" + retryCount + "]");
                            result = cats.getHomeScreenLoginSetting();
                        }
                        catch (FileNotFoundException e)
                        {
                            // A FileNotFoundException ends the retries at once with CAN_NOT_GET,
                            // which disables the feature. Other IOExceptions fall through to the
                            // pause and another attempt.
                            Log.w(TAG, "getHomeScreenLoginSetting" + e.getClass().getSimpleName());
                            return HomeScreenLoginSetting.CAN_NOT_GET;
                        }
                        catch (IOException e)
                        {
                            Log.w(TAG, "getHomeScreenLoginSetting "+ e.getClass().getSimpleName());
                        }
                        // A response whose result code is not 0 counts as a failed attempt and is
                        // retried.
                        if (result != null)
                        {
                            Log.i(TAG, "result [" + result + "]");
                            if (result.getResult() == 0)
                            {
                                // Setting value 0 maps to ON and every other value to OFF. For
                                // example, both 1 and 7 give OFF, which enables the feature.
                                return result.getSetting0() == 0 ? HomeScreenLoginSetting.ON :
                                    result.getSetting0() == 1 ? HomeScreenLoginSetting.OFF :
                                    HomeScreenLoginSetting.OFF;
                            }
                        }
                        try
                        {
                            Thread.sleep(RETRY_INTERVAL);
                        }
                        catch (InterruptedException e){}
                    }
                    // When all attempts fail, the setting falls back to OFF, so the feature
                    // becomes enabled if user auth management is on.
                    return HomeScreenLoginSetting.OFF;
                }
                @Override
                protected void onPostExecute(HomeScreenLoginSetting result)
                {
                    Log.d(TAG, "getHomeScreenLoginSetting [" + result + "] updateRequested[" + updateSettingRequested + "]");
                    // Cleared before the re-run below, so that call starts a new task instead of
                    // only setting the flag again.
                    mCurrentUpdateTask = null;
                    if (result != null)
                    {
                        // The fetched value, including CAN_NOT_GET, is applied and cached in
                        // prefs. setAuthInfo can then use it without waiting for a fetch.
                        mHomeScreenLoginSetting = result;
                        onSettingChanged();
                        HomeScreenLoginSettingPrefs.savePrefs(mContext, mHomeScreenLoginSetting);
                    }
                    if (updateSettingRequested)
                    {
                        updateSettingRequested = false;
                        updateHomeLoginScreenSetting();
                    }
                }
        }.execute();
    }

    /**
     * 認証情報設定
     */
    public void setAuthInfo(AuthInfo authInfo)
    {
        Log.d(TAG, "setAuthInfo[" + authInfo + "] mIsEnable[" + mIsEnable + "] mHomeScreenLoginSetting[" + mHomeScreenLoginSetting + "]");
        AuthInfo preAuthInfo = mAuthInfo;
        mAuthInfo = authInfo;
        // With user auth management on, a cached setting is applied at once and refreshed from the
        // server only for the first auth info received. When the cache reads UNKNOWN, the enabled
        // state stays unchanged until the fetch completes.
        if (AuthInfoUtils.nowUserAuthManagement(mAuthInfo))
        {
            mHomeScreenLoginSetting = HomeScreenLoginSettingPrefs.readPrefs(mContext);
            if (mHomeScreenLoginSetting == HomeScreenLoginSetting.UNKNOWN)
            {
                updateHomeLoginScreenSetting();
            }
            else
            {
                onSettingChanged();
                if (preAuthInfo == null)
                {
                    updateHomeLoginScreenSetting();
                }
            }
        }
        else
        {
            // Without user auth management isEnable returns false, so this publishes the disabled
            // state.
            onSettingChanged();
        }
    }

    public void notifySysParam()
    {
        Log.d(TAG, "notifySysParam mAuthInfo[" + mAuthInfo + "]");
        // A refresh is requested only while user auth management is on. Otherwise the cached
        // setting is left as it is.
        if (mAuthInfo != null && AuthInfoUtils.nowUserAuthManagement(mAuthInfo))
        {
            updateHomeLoginScreenSetting();
        }
    }

    private void onSettingChanged()
    {
        setIsEnable(isEnable());
    }
    
    private void setIsEnable(boolean next)
    {
        putDebugLog("setIsEnable current["+mIsEnable+"] next["+next+"]");
        // A null mIsEnable means nothing has been published yet, so the first value is always
        // broadcast and passed to the client. Later calls do so only when the value changes.
        if(mIsEnable != null)
        {
            if(mIsEnable != next)
            {
                Log.d(TAG, "setIsEnable current["+mIsEnable+"] next["+next+"]");
                mIsEnable = next;
                sendSysNotifyAuthBeforeAppStartupSetting();
                if(mIsEnable != null && mClient != null)
                {
                    mClient.notifyEnableChanged(mIsEnable);
                }
            }
        }
        else
        {
            Log.d(TAG, "setIsEnable next["+next+"]");
            mIsEnable = next;
            sendSysNotifyAuthBeforeAppStartupSetting();
            if(mIsEnable != null && mClient != null)
            {
                mClient.notifyEnableChanged(mIsEnable);
            }
        }
    }
    
    private void sendSysNotifyAuthBeforeAppStartupSetting()
    {
        Log.i(TAG, "sendSysNotifyAuthBeforeAppStartupSetting mIsEnable["+mIsEnable+"]");

        Intent intent = new Intent(INTENT_ACTION_SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_SETTING);
        intent.putExtra(EXTRA_KEY_SETTING, mIsEnable);
        dumpIntent(TAG, intent);
        // Sent sticky, so receivers registered later still get the latest value.
        mContext.sendStickyBroadcast(intent);
    }

    private void registerReceiver() {
        // Guarded so that repeated getInstance calls register the receiver only once.
        if (mReceiver == null) {
            Log.d(TAG, "registerReceiver");
            mReceiver = new AuthBeforeAppStartupReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_REQ_START_AUTH_BEFORE_APP_STARTUP);
            mContext.registerReceiver(mReceiver, intentFilter);
        }
    }
    

    private class AuthBeforeAppStartupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onRcv["+intent.getAction()+"] mAuthInfo["+mAuthInfo+"] mIsEnable["+mIsEnable+"] mClient["+(mClient != null)+"]");
            // mIsEnable is still null until initialization has finished
            if(Boolean.TRUE.equals(mIsEnable) && mClient != null)
            {
                // The priority flag defaults to false when the broadcast omits it. It stays in
                // mCurrentRequest until notifyAuthEnd clears it.
                boolean isPriorityAppStartup = intent.getBooleanExtra( 
                                                EXTRA_KEY_IS_PRIORITY_APP_STARTUP,
                                                false );
                mCurrentRequest=new AuthBeforeAppStartupRequest(isPriorityAppStartup);
                mClient.requestAuthBeforeAppStartup();
            }
            else
            {
                // When the feature is disabled, not yet initialized or has no client, the request
                // is answered immediately with the end broadcast instead of reaching the client.
                notifyAuthEnd();
            }
        }
    }
    
    private void sendSysNotifyAuthBeforeAppStartupEnd()
    {
        Log.i(TAG, "sendSysNotifyAuthBeforeAppStartupEnd");

        final Intent intent = new Intent(INTENT_ACTION_SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_END);
        dumpIntent(TAG, intent);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * クライアントを設定する。
     * @param client クライアント
     */
    public void setClient(AuthBeforeAppStartupClient client) {
        // The log shows the previous client, because it runs before the assignment.
        Log.d(TAG, "setClient client[" + mClient + "] mIsEnable["+mIsEnable+"]");
        mClient = client;
        // In the forced-off customization case, the state is recomputed to false before the new
        // client is told.
        if(AuthCustomInfo.getInstance().isUiCustomize() && AuthCustomInfo.getInstance().getAuthCustomData().isColorModeAuthScreenCustomize() == false)
        {
            onSettingChanged();
        }
        // A client set after initialization gets the current state at once. One set earlier gets
        // it from the first setIsEnable call.
        if(mIsEnable != null && mClient != null)
        {
            mClient.notifyEnableChanged(mIsEnable);
        }
    }
    
    /**
     * 認証画面が閉じた事を通知する
     */
    public void notifyAuthEnd() {
        // Clearing the request makes both request queries return false until the next request
        // broadcast.
        mCurrentRequest=null;
        sendSysNotifyAuthBeforeAppStartupEnd();
    }

    /**
     * 全ての状態が初期化されたかどうかを確認する。
     * 
     * @return true:初期化終了 false:初期化未終了
     */
    public boolean isIntializeEnd(){
        boolean ret = false;
        ret = (mIsEnable != null);
        Log.d(TAG, "isInitializedEnd ["+ret+"]");
        return ret;
    }
    
    /**
     * 認証前アプリ起動が要求されたかどうか
     * @return true:要求された false:要求されていない
     */
    public boolean nowAuthBeforeAppStartupRequested()
    {
        boolean result=mCurrentRequest!=null;
        putDebugLog("nowAuthBeforeAppStartupRequested result["+result+"]");
        return result;
    }
    
    /**
     * 利用者認証時に優先的にアプリ起動要求が出ていたか
     * @return true:優先された false:優先されていない
     */
    public boolean isPriorityAppStartupRequested()
    {
        boolean result=false;
        if(mCurrentRequest!=null){
            result=mCurrentRequest.isPriorityAppStartup();
        }
        return result;
    }
    
    /**
     * 認証画面を表示しているかどうかを通知する
     */
    public void notifyDisplayAuthScreen(final boolean display) {
        Log.i(TAG, "notifyDisplayAuthScreen display["+display+"]");
        // Handler() binds to the calling thread's Looper, so callers need a thread that has one.
        // The broadcast goes out 300 ms later with the display value captured at call time.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                Intent intent = new Intent(INTENT_ACTION_SYS_NOTIFY_DISPLAY_AUTH_SCREEN_BEFORE_APP_STARTUP);
                intent.putExtra(EXTRA_KEY_DISPLAY, display);
                dumpIntent(TAG, intent);
                mContext.sendBroadcast(intent);
            }
        },300);
    }
    
    /** AuthBeforeAppStartupClient */
    private AuthBeforeAppStartupClient mClient = null;

    /** Context */
    private Context mContext = null;

    /** 認証前アプリ起動機能が有効かどうか */
    private Boolean mIsEnable = null;

    /** ホーム画面ログイン設定 */
    private HomeScreenLoginSetting mHomeScreenLoginSetting = HomeScreenLoginSetting.UNKNOWN;
    
    /** システム管理画面 ユーザー認証管理 */
    private AuthInfo mAuthInfo = null;

    /** BroadcastReceiver */
    private BroadcastReceiver mReceiver = null;
    
    /** CATS設定読み出しタイムアウト */
    private static final int CATS_READ_TIMEOUT = 60 * 1000;

    /** 現在の要求 */
    public AuthBeforeAppStartupRequest mCurrentRequest = null;

    /**
     * Non-null while a fetch is running; onPostExecute clears it.
     */
    private AsyncTask<Void, Void, HomeScreenLoginSetting> mCurrentUpdateTask = null;
    /**
     * Set when a fetch is requested while one is running; makes onPostExecute start one more.
     */
    private boolean updateSettingRequested = false;

    /** Intent Action：認証前アプリ起動設定変更通知 */
    private static final String INTENT_ACTION_SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_SETTING = "jp.co.velralio.advop.auth.SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_SETTING";

    /** Intent Action：認証前アプリ起動 */
    private static final String INTENT_ACTION_REQ_START_AUTH_BEFORE_APP_STARTUP = "jp.co.velralio.advop.auth.REQ_START_AUTH_BEFORE_APP_STARTUP";

    /** Intent Action：認証前アプリ起動終了通知 */
    private static final String INTENT_ACTION_SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_END = "jp.co.velralio.advop.auth.SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_END";

    
    /** Intent Action：認証画面表示通知 */
    private final static String INTENT_ACTION_SYS_NOTIFY_DISPLAY_AUTH_SCREEN_BEFORE_APP_STARTUP = "jp.co.velralio.advop.auth.SYS_NOTIFY_DISPLAY_AUTH_SCREEN_BEFORE_APP_STARTUP";

    /** Intent Extra Key：設定値 */
    private static final String EXTRA_KEY_SETTING = "setting";

    /** Intent Extra Key：アプリ起動が優先するかどうか */
    private static final String EXTRA_KEY_IS_PRIORITY_APP_STARTUP = "is_priority_app_startup";
    
    /** Intent Extra Key：認証画面を表示しているかどうか */
    private static final String EXTRA_KEY_DISPLAY = "display";
    
    /**
     * setAuthInfo treats UNKNOWN from prefs as nothing cached and fetches. CAN_NOT_GET records a
     * fetch that ended with FileNotFoundException.
     */
    enum HomeScreenLoginSetting
    {
        UNKNOWN,
        OFF,
        ON,
        CAN_NOT_GET;
    }
}
