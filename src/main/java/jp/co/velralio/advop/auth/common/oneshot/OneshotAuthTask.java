/*
 * Runs one one-shot login session from start to finish. request() claims the task, registers a
 * broadcast receiver and a login-screen display listener, and shows the one-shot login screen.
 * From then on, broadcasts drive the session: credential entry, IC card PIN and password dialogs,
 * failure screens, cancels and resource-change notifications. Credentials are sent through
 * AuthClient on a worker thread, and the result is posted back through mHandler, where it is
 * checked against the current request id before anything is reported. The status moves INIT to
 * PROCESSING to END only once. Every exit reports through the result notifier and then calls
 * taskfinish(), so a finished instance cannot be reused.
 */
package jp.co.velralio.advop.auth.common.oneshot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.cats.LoginScreenDisplayStatusListener;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIClient;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomUIServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventDisplayCustomAuthDialog;
import jp.co.velralio.advop.auth.common.util.StringUtils;
import jp.co.velralio.advop.auth.custom.DefaultAuthUiServerLogic;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthIccReadStatus;
import jp.co.velralio.advop.cats.resources.AuthLoginFailCode;
import jp.co.velralio.advop.cats.resources.IccardAuthInfo;
import jp.co.velralio.ssdk.sample.wrapper.common.ErrorResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.AuthClient;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.UserAuthRequestResponseBody;

/**
 * Implements AbstractAuthCustomUIServer, so that dialog events from a customized UI reach this
 * task through requestDisplayCustomAuthDialog and are answered through mUiServerLogic.
 */
public class OneshotAuthTask implements AbstractAuthCustomUIServer {

    private static final String TAG = "Auth:OAuT";
    /**
     * OneshotAuthTaskReceiver handles these actions only while the status is PROCESSING, and every
     * one of them must also be added in createFilter() or it is never delivered.
     */
    public static final String ACTION_REQUEST_ONESHOT_LOGIN = "jp.co.velralio.advop.auth.REQUEST_ONESHOT_LOGIN";
    public static final String ACTION_CLOSE_ONESHOT_LOGIN_SCREEN = "jp.co.velralio.advop.auth.CLOSE_ONESHOT_LOGIN_SCREEN";
    public static final String ACTION_REQUEST_CANCEL_ONESHOT_LOGIN = "jp.co.velralio.advop.auth.REQUEST_CANCEL_ONESHOT_LOGIN";
    public static final String ACTION_CLOSE_ONESHOT_LOGIN_FAIL_SCREEN = "jp.co.velralio.advop.auth.CLOSE_ONESHOT_LOGIN_FAIL_SCREEN";
    public static final String ACTION_REQUEST_DISPLAY_ICCARD_HAND_SCREEN = "jp.co.velralio.advop.auth.REQUEST_DISPLAY_ICCARD_HAND_SCREEN";

    /**
     * Resource-change actions; the IC card info, read status and login fail code variants carry
     * their payload in the "RESOURCE_OBJECT" extra, which onReceive casts to the expected type.
     */
    public static final String ACTION_DID_CHANGE_RESOURCE_IC_CARD_AUTH_INFO =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.IccardAuthInfo";
    public static final String ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PIN_REQUEST =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPinRequest";
    public static final String ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_PIN_FAIL =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPinFail";
    public static final String ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PASS_REQUEST =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPassRequest";
    public static final String ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_READ_STATUS =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccReadStatus";

    public static final String ACTION_DID_CHANGE_RESOURCE_AUTH_LOGIN_FAIL_CODE =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginFailCode";

    /**
     * The PIN and password actions carry the entered value in the "pin" or "password" extra; the
     * BACK actions carry nothing and cancel the pending input.
     */
    public static final String ACTION_ONESHOT_ICC_INPUT_PIN = "jp.co.velralio.advop.auth.ONESHOT_ICC_INPUT_PIN";
    public static final String ACTION_ONESHOT_ICC_PIN_BACK = "jp.co.velralio.advop.auth.ONESHOT_ICC_PIN_BACK";

    public static final String ACTION_ONESHOT_ICC_INPUT_PASSWORD = "jp.co.velralio.advop.auth.ONESHOT_ICC_INPUT_PASSWORD";
    public static final String ACTION_ONESHOT_ICC_PASS_BACK = "jp.co.velralio.advop.auth.ONESHOT_ICC_PASS_BACK";

    /**
     * Created in the constructor with no Looper argument, so it binds to the constructing thread's
     * Looper; worker results are posted through it so that they are handled on that thread.
     */
    private Handler mHandler = null;
    protected String mPackageName = null;
    protected String mResultPackageName = null;
    protected OneshotAuthResultNotifier mResultNotifier = null;
    /**
     * Generation counter for credential requests. Each RequestUserAuthThread captures the value at
     * start, and cancel, pause and device-change paths increment it so that older results are
     * dropped. For example, an auth started with id 3 whose screen is cancelled (id becomes 4) is
     * logged and ignored when it returns.
     */
    protected int mUserAuthRequestId = 0;
    /**
     * Mirrors the last value sent through oneshotAuthDisplay, so setIcCardLoginStatus only sends
     * on a real change.
     */
    private boolean mIcCardLoginStatus = false;
    /**
     * Set by receiveLoginFailCode and consumed by receivePinFail, which resets it to "" after use;
     * it stays null until the first fail code arrives.
     */
    private String mLoginFailCode = null;
    private Context mContext = null;
    private LoginScreenControl mLoginScreenControl = null;
    /**
     * Null whenever no receiver is registered; registerReceiver and unregisterReceiver both rely
     * on this to avoid registering twice or unregistering twice.
     */
    private AbstractDynamicBroadcastReceiver mOneshotAuthTaskReceiver = null;
    private LoginScreenDisplayStatusListener mDisplayStatusListener = new LoginScreenDisplayStatusListenrImpl();
    private SingleCatsClient mSingleCatsClient = null;
    private DefaultAuthUiServerLogic mUiServerLogic = null;

    private Status mStatus = Status.INIT;
    private enum Status {
        INIT,
        PROCESSING,
        END
    }

    /**
     * Values passed to SingleCatsClient.oneshotAuthDisplay by setIcCardLoginStatus.
     */
    private static final int ONESHOT_AUTH_DISPLAY_STATE_HIDDEN = 0;
    private static final int ONESHOT_AUTH_DISPLAY_STATE_DISPLAY = 1;



    /**
     * Must be constructed on a thread that has a Looper, because the no-argument Handler binds to
     * the current thread's Looper.
     */
    public OneshotAuthTask(Context context,
            LoginScreenControl loginScreenControl, SingleCatsClient singleCatsClient) {
        mHandler = new Handler();
        mLoginScreenControl = loginScreenControl;
        mContext = context;
        mSingleCatsClient = singleCatsClient;

        mUiServerLogic = new DefaultAuthUiServerLogic(this);

    }

    /**
     * Acts only in INIT. A second call on the same instance, whether it is still processing or
     * already ended, is only logged and gets no notification. The receiver and the display
     * listener are registered before the screen check so that the busy branch's taskfinish() has
     * something to undo.
     */
    public void request(String packageName, String resultPackageName, OneshotAuthResultNotifier resultNotifier) {
        Log.d(TAG, "request packageName[" + packageName + "] resultPackageName[" + resultPackageName
                + "] mStatus[" + mStatus + "]");

        if (mStatus == Status.INIT) {
            mStatus = Status.PROCESSING;
            mPackageName = packageName;
            mResultPackageName = resultPackageName;
            mResultNotifier = resultNotifier;

            registerReceiver();
            mLoginScreenControl.addDisplayStatusListener(mDisplayStatusListener);
            // Any screen state other than 0 ends the task at once with a busy failure, without
            // showing the one-shot screen.
            if (mLoginScreenControl.getScreenState() == 0) {
                displayLoginScreen();
            } else {
                OneshotAuthResult oneshotAuthResult = OneshotAuthResultCreator.createFailResultByBusy(
                        mPackageName, mResultPackageName);
                notifyResult(oneshotAuthResult);
                taskfinish();
            }
        }
    }

    /**
     * Switches to the waiting screen before starting the request. A null password becomes "" so
     * that the auth request always receives one. user_id, skb_string and auth_device are passed as
     * they are and may be null.
     */
    private void receiveRequestLogin(Intent intent) {
        mLoginScreenControl.displayOneshotLoginWaiting();
        String userID = intent.getStringExtra("user_id");
        String password = intent.getStringExtra("password");
        String extCredential = intent.getStringExtra("skb_string");
        String authDevice = intent.getStringExtra("auth_device");

        if (password == null) {
            password = "";
        }
        requestUserAuth(userID, password, extCredential, authDevice);
    }

    /**
     * The current mUserAuthRequestId is captured here, at start time, and travels with the result
     * so that ReceiveUserAuthResultTask can tell whether the request was superseded.
     */
    protected void requestUserAuth(String userID, String password, String extCredential, String authDevice) {
        new RequestUserAuthThread(mUserAuthRequestId, userID, password, extCredential, authDevice).start();
    }

    /**
     * Performs the blocking auth call off the handler thread and turns every outcome, success or
     * failure, into a single OneshotAuthResult that is always posted back.
     */
    private class RequestUserAuthThread extends Thread {

        private int mUserAuthRequestId = 0;
        private String mUserID = null;
        private String mPassword = null;
        private String mExtCredential = null;
        private String mAuthDevice = null;

        public RequestUserAuthThread(int userAuthRequestId, String userID, String password, String extCredential, String authDevice) {
            mUserAuthRequestId = userAuthRequestId;
            mUserID = userID;
            mPassword = password;
            mExtCredential = extCredential;
            mAuthDevice = authDevice;
        }

        @Override
        public void run() {
            Log.d(TAG, "userAuthRequest start");
            OneshotAuthResult oneshotAuthResult = null;
            try {
                AuthClient authClient = new AuthClient();
                // Blocking network call; it runs only on this worker thread.
                Response<UserAuthRequestResponseBody> response = authClient.userAuthRequest(mUserID, mPassword, mExtCredential, mAuthDevice);
                oneshotAuthResult = OneshotAuthResultCreator.create(mPackageName, mResultPackageName, response, mPassword);
            } catch (InvalidResponseException e) {
                Log.d(TAG, "statusCode[" + e.getStatusCode() + "] message[" + e.getMessage() + "]");
                String errorCode = getErrorCodeFromResponse(e);
                oneshotAuthResult = OneshotAuthResultCreator.createFailResultByLoginFailed(mPackageName, mResultPackageName, errorCode, 0);

                // Only the first error entry is inspected. On 500, error.account_max gives reason
                // 256 and error.account_exist gives 512. On 503 with error.system_busy, the
                // message user_login_busy or unavailable gives 64 and lockout_account gives 1024.
                // Any other combination keeps reason 0.
                if (e.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    ErrorResponseBody.ErrorsArray errorArray = e.getBody().getErrors();
                    if (errorArray.size() > 0) {
                        String messageId = errorArray.get(0).getMessageId();
                        if (messageId.equals("error.account_max")) {
                            oneshotAuthResult = OneshotAuthResultCreator.createFailResultByLoginFailed(mPackageName, mResultPackageName, errorCode, 256);
                        } else if (messageId.equals("error.account_exist")) {
                            oneshotAuthResult = OneshotAuthResultCreator.createFailResultByLoginFailed(mPackageName, mResultPackageName, errorCode, 512);
                        }
                    }
                } else if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                    ErrorResponseBody.ErrorsArray errorArray = e.getBody().getErrors();
                    if (errorArray.size() > 0) {
                        String messageId = errorArray.get(0).getMessageId();
                        String message = errorArray.get(0).getMessage();
                        if (messageId.equals("error.system_busy")) {
                            if ("user_login_busy".equals(message) || "unavailable".equals(message)) {
                                oneshotAuthResult = OneshotAuthResultCreator.createFailResultByLoginFailed(mPackageName, mResultPackageName, errorCode, 64);
                            } else if ("lockout_account".equals(message)) {
                                oneshotAuthResult = OneshotAuthResultCreator.createFailResultByLoginFailed(mPackageName, mResultPackageName, errorCode, 1024);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // The exception's class name is logged rather than its message. The result is a
                // system error, not LOGIN_FAILED, so the handler side reports it and finishes the
                // task.
                Log.e(TAG, "userAuthRequest " + e.getClass().getSimpleName());
                oneshotAuthResult = OneshotAuthResultCreator.createFailResultBySystemError(mPackageName, mResultPackageName);
            }
            // Every branch above assigns a result, so a non-null result is always posted, even
            // after a cancel; staleness is checked on the handler thread.
            mHandler.post(new ReceiveUserAuthResultTask(mUserAuthRequestId, oneshotAuthResult));
        }

        /**
         * Returns the text StringUtils.subString extracts between '(' and ')' in the first error's
         * message, or "" when there is no exception or no error entries.
         */
        private String getErrorCodeFromResponse(InvalidResponseException response) {
            String errorCode = "";
            if (response != null) {
                ErrorResponseBody.ErrorsArray errorArray = response.getBody().getErrors();
                if (errorArray != null && 0 < errorArray.size()) {
                    String errorMessage = errorArray.get(0).getMessage();
                    errorCode = StringUtils.subString(errorMessage, '(', ')');
                }
            }
            return errorCode;
        }
    }

    /**
     * With no notifier set, the result is only logged and dropped; callers still go on to finish
     * the task.
     */
    protected void notifyResult(OneshotAuthResult oneshotAuthResult) {
        if (mResultNotifier == null) {
            Log.d(TAG, "mResultNotifier is null.");
        } else {
            mResultNotifier.notifyResult(oneshotAuthResult);
        }
    }

    /**
     * Runs on the handler thread and decides whether a worker result still applies to the current
     * screen.
     */
    private class ReceiveUserAuthResultTask implements Runnable {

        private int mUserAuthRequestId = 0;
        private OneshotAuthResult mOneshotAuthResult = null;

        public ReceiveUserAuthResultTask(int userAuthRequestId, OneshotAuthResult oneshotAuthResult) {
            mUserAuthRequestId = userAuthRequestId;
            mOneshotAuthResult = oneshotAuthResult;
        }

        @Override
        public void run() {
            // The order matters: the status is checked first so that nothing happens after END,
            // and the captured id is compared next so that results from cancelled or paused
            // attempts are ignored and the current screen is left as it is.
            if (!nowLoginProcessing()) {
                Log.d(TAG, "This task status is not processing. [" + mStatus + "]");
            } else if (mUserAuthRequestId != OneshotAuthTask.this.mUserAuthRequestId) {
                Log.d(TAG, "This result is canceled. currentId[" + OneshotAuthTask.this.mUserAuthRequestId + "] resultId[" + mUserAuthRequestId + "]");
            } else if ("LOGIN_FAILED".equals(mOneshotAuthResult.getReason())) {
                displayLoginFail(mOneshotAuthResult.getErrorCode(), mOneshotAuthResult.getLoginFailReason());
            } else {
                notifyResult(mOneshotAuthResult);
                taskfinish();
            }
        }
    }

    protected boolean nowLoginProcessing() {
        return mStatus == Status.PROCESSING;
    }

    /**
     * The user closed the one-shot screen: the requester gets a user-cancel failure and the task
     * ends.
     */
    private void receiveCloseLoginScreen() {
        OneshotAuthResult oneshotAuthResult = OneshotAuthResultCreator.createFailResultByUserCancel(
                mPackageName, mResultPackageName);
        notifyResult(oneshotAuthResult);
        taskfinish();
    }

    /**
     * Returns to the login screen and increments the request id, so that an auth still running is
     * ignored when it completes; the task stays PROCESSING.
     */
    private void receiveRequestCancelLogin() {
        displayLoginScreen();
        mUserAuthRequestId++;
    }

    /**
     * Fails with a cancel result of false when the task is not processing, or when both package
     * names are non-null and differ; a null on either side skips the package check. On success,
     * the requester is first notified of an app cancel, the canceller then gets true, and the task
     * finishes.
     */
    public void cancel(String packageName, String resultPackageName, OneshotAuthCancelResultNotifier cancelResultNotifier) {
        Log.d(TAG, "cancel packageName[" + packageName + "] resultPackageName[" + resultPackageName + "] mStatus[" + mStatus + "]");
        if (!canCancel()) {
            Log.d(TAG, "Cancel request is failed. This task is not processing. [" + mStatus + "]");
            OneshotAuthCancelResult cancelResult = OneshotAuthCancelResultCreator.create(false, packageName, resultPackageName);
            notifyCancelResult(cancelResultNotifier, cancelResult);
        } else {
            if (packageName != null && mPackageName != null && !packageName.equals(mPackageName)) {
                Log.d(TAG, "Cancel request is failed. request[" + mPackageName + "] cancel[" + packageName + "]");
                OneshotAuthCancelResult cancelResult = OneshotAuthCancelResultCreator.create(false, packageName, resultPackageName);
                notifyCancelResult(cancelResultNotifier, cancelResult);
                return;
            }
            OneshotAuthResult result = OneshotAuthResultCreator.createFailResultByAppCancel(
                    mPackageName, mResultPackageName);
            notifyResult(result);
            OneshotAuthCancelResult cancelResult = OneshotAuthCancelResultCreator.create(true, packageName, resultPackageName);
            notifyCancelResult(cancelResultNotifier, cancelResult);
            taskfinish();
        }
    }

    protected boolean canCancel() {
        return mStatus == Status.PROCESSING;
    }

    /**
     * Unlike cancel, this does not check the package name; it reports a system cancel to the
     * requester whenever the task is processing.
     */
    public void forceCancel(OneshotAuthCancelResultNotifier cancelResultNotifier) {
        if (!canCancel()) {
            Log.d(TAG, "Cancel request is failed. This task is not processing. [" + mStatus + "]");
        } else {
            OneshotAuthResult oneshotAuthResult = OneshotAuthResultCreator.createFailResultBySystemCancel(mPackageName, mResultPackageName);
            notifyResult(oneshotAuthResult);
            taskfinish();
        }
    }

    /**
     * The status is set to END first, so broadcasts and posted results that arrive later are
     * ignored. inputCancel runs before closeOneshotDisplay because it decides by the current
     * one-shot screen state. setIcCardLoginStatus(false) sends HIDDEN only if the display had been
     * announced.
     */
    protected void taskfinish() {
        mStatus = Status.END;
        unregisterReceiver();
        inputCancel();
        setIcCardLoginStatus(false);
        mLoginScreenControl.closeOneshotDisplay();
        mLoginScreenControl.removeDisplayStatusListener(mDisplayStatusListener);
    }

    /**
     * Cancels a PIN or password dialog that is still open. mUiServerLogic is given the cancel
     * first, for customized dialogs, and SingleCatsClient is told only when mUiServerLogic returns
     * false. In other screen states nothing is sent.
     */
    private void inputCancel() {
        if (mLoginScreenControl.getOnehsotScreenState() == OneshotLoginScreenControl.ScreenState.LOGIN_ICCARD_PASSWORD) {
            if(!mUiServerLogic.inputDialogCancelFromWebAPI()) {
                //Input cancel notification
                LoginScreenControl.getSingleCatsClient().inputPassCancel();
            }
        } else if (mLoginScreenControl.getOnehsotScreenState() == OneshotLoginScreenControl.ScreenState.LOGIN_ICCARD_PIN) {
            if(!mUiServerLogic.inputDialogCancelFromWebAPI()) {
                LoginScreenControl.getSingleCatsClient().inputPinCancel();
            }
        } else if (mLoginScreenControl.getOnehsotScreenState() == OneshotLoginScreenControl.ScreenState.LOGIN_FAILED) {
            if(!mUiServerLogic.inputDialogCancelFromWebAPI()) {
            }
        }
    }

    /**
     * The null guard keeps a repeated call from registering a second receiver instance.
     */
    private void registerReceiver() {
        if (mOneshotAuthTaskReceiver == null) {
            mOneshotAuthTaskReceiver = new OneshotAuthTaskReceiver();
            mContext.registerReceiver(mOneshotAuthTaskReceiver, mOneshotAuthTaskReceiver.createFilter());
        }
    }

    /**
     * Clearing the field after unregistering lets taskfinish run this safely even when no receiver
     * is registered.
     */
    private void unregisterReceiver() {
        if (mOneshotAuthTaskReceiver != null) {
            mContext.unregisterReceiver(mOneshotAuthTaskReceiver);
            mOneshotAuthTaskReceiver = null;
        }
    }

    class OneshotAuthTaskReceiver extends AbstractDynamicBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onRcv[" + intent.getAction() + "] s[" + mStatus + "]");
            // Actions that arrive when the status is not PROCESSING are only logged, so broadcasts
            // before request() or after END change nothing.
            if (mStatus == Status.PROCESSING) {
                if (ACTION_REQUEST_ONESHOT_LOGIN.equals(intent.getAction())) {
                    receiveRequestLogin(intent);
                } else if (ACTION_CLOSE_ONESHOT_LOGIN_SCREEN.equals(intent.getAction())) {
                    receiveCloseLoginScreen();
                } else if (ACTION_REQUEST_CANCEL_ONESHOT_LOGIN.equals(intent.getAction())) {
                    receiveRequestCancelLogin();
                } else if (ACTION_CLOSE_ONESHOT_LOGIN_FAIL_SCREEN.equals(intent.getAction())) {
                    receiveCloseLoginFailScreen();
                } else if (ACTION_REQUEST_DISPLAY_ICCARD_HAND_SCREEN.equals(intent.getAction())) {
                    receiveRequestIccardHandScreen();
                } else if (ACTION_DID_CHANGE_RESOURCE_IC_CARD_AUTH_INFO.equals(intent.getAction())) {
                    // The payload is cast unchecked to a HashMap of strings and wrapped in
                    // IccardAuthInfo.
                    IccardAuthInfo icCardAuthInfo = new IccardAuthInfo((HashMap<String,String>)intent.getSerializableExtra("RESOURCE_OBJECT"));
                    receiveIcCardAuthInfo(icCardAuthInfo);
                } else if (ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PIN_REQUEST.equals(intent.getAction())) {
                    // When isHandleWebAPIEvent() is true, these monitor-service notifications are
                    // skipped, because the same dialogs are then raised through
                    // requestDisplayCustomAuthDialog.
                    if(!isHandleWebAPIEvent()){
                        receiveInputPinReq();
                    }
                } else if (ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PASS_REQUEST.equals(intent.getAction())) {
                    if(!isHandleWebAPIEvent()){
                        receiveInputPassReq();
                    }
                } else if (ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_PIN_FAIL.equals(intent.getAction())) {
                    if(!isHandleWebAPIEvent()){
                        receivePinFail();
                    }
                } else if (ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_READ_STATUS.equals(intent.getAction())) {
                    AuthIccReadStatus readStatus = (AuthIccReadStatus)intent.getSerializableExtra("RESOURCE_OBJECT");
                    receiveAuthIccReadStatus(readStatus);
                } else if (ACTION_DID_CHANGE_RESOURCE_AUTH_LOGIN_FAIL_CODE.equals(intent.getAction())) {
                    AuthLoginFailCode authLoginFailCode = (AuthLoginFailCode)intent.getSerializableExtra("RESOURCE_OBJECT");
                    receiveLoginFailCode(authLoginFailCode);
                } else if (ACTION_ONESHOT_ICC_INPUT_PIN.equals(intent.getAction())){
                    receiveIccInputPin(intent);
                } else if(ACTION_ONESHOT_ICC_PIN_BACK.equals(intent.getAction())){
                    receiveIccPinBack();
                } else if (ACTION_ONESHOT_ICC_INPUT_PASSWORD.equals(intent.getAction())){
                    receiveIccInputPass(intent);
                } else if(ACTION_ONESHOT_ICC_PASS_BACK.equals(intent.getAction())){
                    receiveIccPassBack();
                }
            }
        }

        @Override
        public String getReceivePermission() {
            return null;
        }

        @Override
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_REQUEST_ONESHOT_LOGIN);
            filter.addAction(ACTION_CLOSE_ONESHOT_LOGIN_SCREEN);
            filter.addAction(ACTION_REQUEST_CANCEL_ONESHOT_LOGIN);
            filter.addAction(ACTION_CLOSE_ONESHOT_LOGIN_FAIL_SCREEN);
            filter.addAction(ACTION_REQUEST_DISPLAY_ICCARD_HAND_SCREEN);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_IC_CARD_AUTH_INFO);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PIN_REQUEST);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_PIN_FAIL);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_AUTH_INPUT_PASS_REQUEST);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_AUTH_ICC_READ_STATUS);
            filter.addAction(ACTION_DID_CHANGE_RESOURCE_AUTH_LOGIN_FAIL_CODE);
            filter.addAction(ACTION_ONESHOT_ICC_INPUT_PIN);
            filter.addAction(ACTION_ONESHOT_ICC_PIN_BACK);
            filter.addAction(ACTION_ONESHOT_ICC_INPUT_PASSWORD);
            filter.addAction(ACTION_ONESHOT_ICC_PASS_BACK);
            return filter;
        }
    }


    protected void notifyCancelResult(OneshotAuthCancelResultNotifier cancelResultNotifier, OneshotAuthCancelResult cancelResult) {
        if (cancelResultNotifier != null) {
            cancelResultNotifier.notifyCancelResult(cancelResult);
        }
    }

    /**
     * Cancels any input dialog still open before returning from the failure screen to the login
     * screen.
     */
    private void receiveCloseLoginFailScreen() {
        inputCancel();
        displayLoginScreen();
    }

    /**
     * Clears the IC card display flag, sending HIDDEN if it was set, before the IC card hand
     * screen is shown.
     */
    private void receiveRequestIccardHandScreen() {
        setIcCardLoginStatus(false);
        mLoginScreenControl.displayOneshotLoginScreenIc();
    }

    /**
     * Clears the IC card display state and shows the waiting screen. It then authenticates with
     * the user ID and password read from the card, with no extra credential and the auth device
     * "iccard".
     */
    private void receiveIcCardAuthInfo(IccardAuthInfo icCardAuthInfo) {
        setIcCardLoginStatus(false);
        mLoginScreenControl.displayOneshotLoginWaiting();
        String userID = icCardAuthInfo.getUserID();
        String password = icCardAuthInfo.getPassword();
        String authDevice = "iccard";
        requestUserAuth(userID, password, null, authDevice);
    }

    /**
     * This path is reached both from the monitor-service broadcast and from
     * requestDisplayCustomAuthDialog.
     */
    private void receiveInputPinReq() {
        mLoginScreenControl.displayOneshotInputPinScreen();
    }

    /**
     * Uses the code from the most recent AuthLoginFailCode broadcast, with reason 0. Because the
     * field is reset to "" afterwards, a second PIN failure with no new code in between shows an
     * empty code.
     */
    private void receivePinFail() {
        Log.d(TAG, "receivePinFail code[" + mLoginFailCode + "]");
        displayLoginFail(mLoginFailCode, 0);
        mLoginFailCode = "";
    }

    private void receiveInputPassReq() {
        mLoginScreenControl.displayOneshotInputPassScreen();
    }

    /**
     * Read status 0 while a PIN or password dialog is showing cancels that dialog and returns to
     * the login screen; in any other state, or with any other status, nothing happens.
     */
    private void receiveAuthIccReadStatus(AuthIccReadStatus readStatus){
        if(((mLoginScreenControl.getOnehsotScreenState() == OneshotLoginScreenControl.ScreenState.LOGIN_ICCARD_PIN) 
                || (mLoginScreenControl.getOnehsotScreenState() == OneshotLoginScreenControl.ScreenState.LOGIN_ICCARD_PASSWORD))
                && readStatus.getStatus() == 0){
            inputCancel();
            displayLoginScreen();
        }
    }

    /**
     * Shows the waiting screen first. The PIN then goes to mUiServerLogic, and only when that
     * returns false is it sent through a new CatsClient on an AsyncTask background thread. An
     * IOException there is only logged, so the screen stays on waiting.
     */
    private void receiveIccInputPin(Intent intent){
        mLoginScreenControl.displayOneshotLoginWaiting();
        final String pin = intent.getStringExtra("pin");

        if (!mUiServerLogic.inputPinFromWebAPI(pin)) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    // Only a masked placeholder is logged, never the PIN itself.
                    Log.v(TAG, "receiveIccInputPin call inputPin pin:***");
                    CatsClient catsClient = new CatsClient();

                    try {
                        catsClient.inputPin(pin);
                    } catch (IOException e) {
                        Log.e(TAG, "receiveIccInputPin error " + e.getClass().getSimpleName());
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The PIN input is cancelled before the screen changes. The login screen is shown again only
     * while the task is still PROCESSING.
     */
    private void receiveIccPinBack() {
        if(!mUiServerLogic.inputDialogCancelFromWebAPI()){
            LoginScreenControl.getSingleCatsClient().inputPinCancel();
        }
        if (mStatus == Status.PROCESSING) {
            displayLoginScreen();
        }
    }

    /**
     * Same flow as receiveIccInputPin. The password is read again from the captured intent inside
     * the background task rather than being passed in.
     */
    private void receiveIccInputPass(Intent intent) {
        mLoginScreenControl.displayOneshotLoginWaiting();
        if (!mUiServerLogic.inputPasswordFromWebAPI(intent.getStringExtra("password"))) {

            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    Log.d(TAG, "receiveIccInputPass");
                    CatsClient catsClient = new CatsClient();
                    String password = intent.getStringExtra("password");

                    try {
                        catsClient.inputPass(password);
                    } catch (IOException e) {
                        Log.e(TAG, "receiveIccInputPass error " + e.getClass().getSimpleName());
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The password input is cancelled before the screen changes. The login screen is shown again
     * only while the task is still PROCESSING.
     */
    private void receiveIccPassBack() {
        if (!mUiServerLogic.inputDialogCancelFromWebAPI()) {
            LoginScreenControl.getSingleCatsClient().inputPassCancel();
        }
        if (mStatus == Status.PROCESSING) {
            displayLoginScreen();
        }
    }

    /**
     * Invalidates any in-flight auth by incrementing the id, then closes and reopens the one-shot
     * display so the login screen reflects the new device status.
     */
    public void receiveChangedAuthDeviceStatus() {
        mUserAuthRequestId++;
        mLoginScreenControl.closeOneshotDisplay();
        displayLoginScreen();
    }

    /**
     * Only stores the code; it is shown later by receivePinFail.
     */
    private void receiveLoginFailCode(AuthLoginFailCode code) {
        Log.d(TAG, "receiveLoginFailCode code[" + code.getCode() + "]");
        mLoginFailCode = code.getCode();
    }

    /**
     * Called when another login screen reports that it is displayed. It hides the IC card state,
     * cancels open dialogs, drops in-flight results by incrementing the id, and closes the
     * one-shot display. The status stays PROCESSING so that restart() can bring the screen back.
     */
    public void pause() {
        Log.d(TAG, "pause");
        if (mIcCardLoginStatus) {
            setIcCardLoginStatus(false);
        }

        inputCancel();
        mUserAuthRequestId++;

        mLoginScreenControl.closeOneshotDisplay();
    }

    /**
     * Display true pauses this task, and display false restarts it by showing the login screen
     * again.
     */
    private class LoginScreenDisplayStatusListenrImpl implements
            LoginScreenDisplayStatusListener {

        @Override
        public void notifyDisplayStatus(boolean display) {
            if (display) {
                OneshotAuthTask.this.pause();
            } else {
                OneshotAuthTask.this.restart();
            }
        }
    }

    public void restart() {
        Log.d(TAG, "restart");
        displayLoginScreen();
    }

    /**
     * After the screen is shown, the IC card display is announced only when the resulting one-shot
     * state is LOGIN_ICCARD; otherwise the flag is left unchanged.
     */
    private void displayLoginScreen() {
        mLoginScreenControl.displayOneshotLoginScreen();
        if (mLoginScreenControl.getOnehsotScreenState() == OneshotLoginScreenControl.ScreenState.LOGIN_ICCARD) {
            setIcCardLoginStatus(true);
        }
    }

    /**
     * The IC card display flag is cleared before the failure screen is shown, so that HIDDEN is
     * sent only if it had been set.
     */
    protected void displayLoginFail(String failCode, int ngReason) {
        if (mIcCardLoginStatus) {
            setIcCardLoginStatus(false);
        }

        mLoginScreenControl.displayOneshotLoginFail(failCode, ngReason);
    }

    /**
     * Sends only on a transition. false to true sends DISPLAY (1), true to false sends HIDDEN (0),
     * and a repeated value sends nothing. The field is updated afterwards so the next comparison
     * uses the new value.
     */
    protected void setIcCardLoginStatus(boolean icCardLoginStatus) {
        Log.d(TAG, "setIcCardLoginStatus pre[" + mIcCardLoginStatus + "] current[" + icCardLoginStatus + "]");
        if (mIcCardLoginStatus != icCardLoginStatus) {
            int disp = ONESHOT_AUTH_DISPLAY_STATE_HIDDEN;
            if (icCardLoginStatus) {
                disp = ONESHOT_AUTH_DISPLAY_STATE_DISPLAY;
            }
            sendOneshotAuthDisplay(disp);
        }
        mIcCardLoginStatus = icCardLoginStatus;
    }

    private void sendOneshotAuthDisplay(int disp) {
        mSingleCatsClient.oneshotAuthDisplay(disp);
    }

    /**
     * True when UI customization is on but the one-shot auth screen itself is not customized; in
     * that case custom dialog events drive the PIN and password screens.
     */
    private boolean isHandleWebAPIEvent() {
        return AuthCustomInfo.getInstance().isUiCustomize() && !AuthCustomInfo.getInstance().getAuthCustomData().isOneshotAuthScreeenCustomize();
    }

    /**
     * The client and event are stored in mUiServerLogic before the screen is shown, so that later
     * input and back actions are routed through its WebAPI methods. Events with display false, or
     * with other dialog types, are ignored.
     */
    @Override
    public void requestDisplayCustomAuthDialog(AbstractAuthCustomUIClient authCustomUIClient, EventDisplayCustomAuthDialog eventDisplayDialog) {
        Log.d(TAG, "requestDisplayCustomAuthDialog");
        if (eventDisplayDialog.getDialogType() == EventDisplayCustomAuthDialog.DialogType.PASSWORD && eventDisplayDialog.getDisplay()) {
            mUiServerLogic.set(authCustomUIClient, eventDisplayDialog);
            receiveInputPassReq();
        } else if (eventDisplayDialog.getDialogType() == EventDisplayCustomAuthDialog.DialogType.PIN && eventDisplayDialog.getDisplay()) {
            mUiServerLogic.set(authCustomUIClient, eventDisplayDialog);
            receiveInputPinReq();
        } else if (eventDisplayDialog.getDialogType() == EventDisplayCustomAuthDialog.DialogType.PIN_ERROR && eventDisplayDialog.getDisplay()) {
            mUiServerLogic.set(authCustomUIClient, eventDisplayDialog);
            receivePinFail();
        }
    }

    @Override
    public void notifyReturnAuthInputDataFromCustomDialog(EventCcsResponse eventCcsResponse) {
    }
}
