/*
 * Relays login requests between this module and an external custom-authentication app over
 * permission-guarded broadcasts. A request passed to requestExternalAuth has its enum fields
 * turned into fixed strings and is broadcast, or is queued until notifyCustomAuthReady replays it.
 * The app's reply arrives through onReceive, is parsed into an EventLoginResult and handed to the
 * client stored by the most recent request; its disabled-app list then goes to AplAclManager.
 * notifyRequestExternalAuthResult sends a follow-up response back to the app. setContext must run
 * before any broadcast is sent or any result is handled, because both paths dereference the stored
 * Context.
 */
package jp.co.velralio.advop.auth.custom;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.auth.common.AbstractAuthCustomLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthCustomLogicServer;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventCcsResponse;
import jp.co.velralio.advop.auth.common.event.EventLoginRequest;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;

/**
 * Acts as both the receiver for the app's results and the server-side endpoint that login logic
 * calls into, so one instance holds the client, readiness flag and queue that every path shares.
 */
public class SdkAuthCustomLogic extends AbstractDynamicBroadcastReceiver
        implements
            AbstractAuthCustomLogicServer, CustomAuthReadyNotifier {
    private static final String TAG = "Auth:SdkCLo";

    /**
     * Stays null until setContext is called; sendBroadcastRequiredPermission and the AplAclManager
     * lookup both use it, so a request sent while ready, or any result received, before setContext
     * would fail on a null context.
     */
    private Context mContext = null;

    /**
     * Action of the outgoing login request; the extras keyed by the constants below are the fields
     * the external app reads from it.
     */
    private static final String ACTION_REQUEST_EXTERNAL_AUTH = "jp.co.velralio.advop.auth.REQUEST_EXTERNAL_AUTH";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_REQUEST_ID = "requestID";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_USER_ID = "userID";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_PASSWORD = "password";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_SUPPLICANT_TERM_TYPE = "supplicantTermType";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_SUPPLICANT_DEVICE = "supplicantDevice";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_SUPPLICANT_REQUEST_APPLICATION = "supplicantRequestApplication";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_EXTENSION_INFO = "extensionInfo";
    /**
     * Translates the request's term type into the string placed in the outgoing intent. An enum
     * value missing from this map gives null, and the extra is then sent with a null string
     * instead of being left out.
     */
    private static final Map<EventLoginRequest.SupplicantTermType, String> mConvRequestExternalAuthSupplicantTermType = new HashMap<EventLoginRequest.SupplicantTermType, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(EventLoginRequest.SupplicantTermType.LOCAL, "local");
            put(EventLoginRequest.SupplicantTermType.REMOTE, "remote");
        }
    };
    /**
     * Same translation for the supplicant device; only the two listed values produce a non-null
     * string.
     */
    private static final Map<EventLoginRequest.SupplicantDevice, String> mConvRequestExternalAuthSupplicantDevice = new HashMap<EventLoginRequest.SupplicantDevice, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(EventLoginRequest.SupplicantDevice.ICCARD, "iccard");
            put(EventLoginRequest.SupplicantDevice.SOP_EXT_DEVICE, "sopExtDevice");
        }
    };
    /**
     * Same translation for the requesting application; any other enum value is sent as a null
     * string.
     */
    private static final Map<EventLoginRequest.SupplicantRequestApplication, String> mConvRequestExternalAuthSupplicantRequestApplication = new HashMap<EventLoginRequest.SupplicantRequestApplication, String>() {
        private static final long serialVersionUID = 1L;

        {
            put(EventLoginRequest.SupplicantRequestApplication.GLOBAL, "global");
            put(EventLoginRequest.SupplicantRequestApplication.PRINT, "print");
            put(EventLoginRequest.SupplicantRequestApplication.WIM, "wim");
            put(EventLoginRequest.SupplicantRequestApplication.OTHER, "other");
        }
    };

    /**
     * Action of the broadcast built by notifyRequestExternalAuthResult, carrying a boolean result
     * and a fail-reason string.
     */
    private static final String ACTION_REQUEST_EXTERNAL_AUTH_RESULT_RESPONSE = "jp.co.velralio.advop.auth.EXTERNAL_AUTH_RESULT_RESPONSE";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_RESULT_RESPONSE_RESULT = "result";
    private static final String EXTRA_KEY_REQUEST_EXTERNAL_AUTH_RESULT_RESPONSE_FAIL_REASON = "failReason";

    /**
     * The only action createFilter registers, so it is the only intent onReceive acts on.
     */
    private static final String ACTION_EXTERNAL_AUTH_RESULT = "jp.co.velralio.advop.auth.EXTERNAL_AUTH_RESULT";
    /**
     * Returned by getReceivePermission, so only senders holding this permission can deliver
     * results to this receiver.
     */
    private static final String AUTH_CUSTOM_CMD_PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";
    /**
     * Passed to sendBroadcast, so only receivers holding this permission get the requests and
     * responses this class sends.
     */
    private static final String AUTH_CUSTOM_EVENT_PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_EVENT_PERMISSION";

    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_REQUEST_ID = "requestID";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESULT = "result";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_ERROR = "error";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_USER_ID = "userID";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_PASSWORD = "password";
    private static final String EXTEA_KEY_EXTERNAL_AUTH_RESULT_EMAIL_WRITE = "emailWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_PASSWORD_WRITE = "passwordWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_USER_NAME = "userName";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_USER_NAME_WRITE = "userNameWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_DISPLAY_NAME = "displayName";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_DISPLAY_NAME_WRITE = "displayNameWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_SERIAL_ID = "serialID";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_SERIAL_ID_WRITE = "serialIDWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_EMAIL = "email";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_FAX_NUMBER = "faxNumber";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_FAX_NUMBER_WRITE = "faxNumberWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_BILLING_CODE = "billingCode";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_BILLING_CODE_LABEL = "billingCodeLabel";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_SMB_FOLDER_PATH = "smbFolderPath";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_SMB_FOLDER_PATH_WRITE = "smbFolderPathWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_ID = "folderPathId";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_ID_WRITE = "folderPathIdWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_PASSWORD = "folderPathPassword";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_PASSWORD_WRITE = "folderPathPasswordWrite";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_ROLE_TYPE = "roleType";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_COPY = "restrictedFuncCopy";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_DOCUMENT_SERVER = "restrictedFuncDocumentServer";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_FAX = "restrictedFuncFax";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_SCANNER = "restrictedFuncScanner";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_PRINTER = "restrictedFuncPrinter";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_BROWSER = "restrictedFuncBrowser";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_SDKJ_APPLICATION = "restrictedSdkjApplication";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_PRIORITY_FUNCTION_ID = "priorityFunctionId";
    private static final String EXTRA_KEY_EXTERNAL_AUTH_RESULT_DISABLE_APP_LIST = "disable_app_list";

    /**
     * Maps the primitive result flag to the event result. Because resultRaw is always true or
     * false after defaulting, the lookup always yields OK or NG, never null.
     */
    private static final Map<Boolean, EventLoginResult.Result> mConvExternalAuthResultResult = new HashMap<Boolean, EventLoginResult.Result>() {
        private static final long serialVersionUID = 1L;

        {
            put(true, EventLoginResult.Result.OK);
            put(false, EventLoginResult.Result.NG);
        }
    };
    /**
     * Maps the app's copy-restriction string to an enum value. Lookup is exact and case-sensitive:
     * "fullcolor" gives FULL_COLOR, while "FullColor", an unknown word or a missing extra gives
     * null.
     */
    private static final Map<String, EventLoginResult.RestrictedFuncCopy> mConvExternalAuthResultRestrictedFuncCopy = new HashMap<String, EventLoginResult.RestrictedFuncCopy>() {
        private static final long serialVersionUID = 1L;

        {
            put("none",         EventLoginResult.RestrictedFuncCopy.NONE);
            put("singlecolor",  EventLoginResult.RestrictedFuncCopy.SINGLE_COLOR);
            put("twocolor",     EventLoginResult.RestrictedFuncCopy.TWO_COLOR);
            put("autocolor",    EventLoginResult.RestrictedFuncCopy.AUTO_COLOR);
            put("fullcolor",    EventLoginResult.RestrictedFuncCopy.FULL_COLOR);
            put("all",          EventLoginResult.RestrictedFuncCopy.ALL);
        }
    };
    /**
     * Only "none" and "all" are recognised for the document server; anything else becomes null.
     */
    private static final Map<String, EventLoginResult.RestrictedFuncDocumentServer> mConvExternalAuthResultRestrictedFuncDocumentServer = new HashMap<String, EventLoginResult.RestrictedFuncDocumentServer>() {
        private static final long serialVersionUID = 1L;

        {
            put("none",         EventLoginResult.RestrictedFuncDocumentServer.NONE);
            put("all",          EventLoginResult.RestrictedFuncDocumentServer.ALL);
        }
    };
    /**
     * Only "none" and "all" are recognised for fax; anything else becomes null.
     */
    private static final Map<String, EventLoginResult.RestrictedFuncFax> mConvExternalAuthResultRestrictedFuncFax = new HashMap<String, EventLoginResult.RestrictedFuncFax>() {
        private static final long serialVersionUID = 1L;

        {
            put("none",         EventLoginResult.RestrictedFuncFax.NONE);
            put("all",          EventLoginResult.RestrictedFuncFax.ALL);
        }
    };
    /**
     * Only "none" and "all" are recognised for the scanner; anything else becomes null.
     */
    private static final Map<String, EventLoginResult.RestrictedFuncScanner> mConvExternalAuthResultRestrictedFuncScanner = new HashMap<String, EventLoginResult.RestrictedFuncScanner>() {
        private static final long serialVersionUID = 1L;

        {
            put("none",         EventLoginResult.RestrictedFuncScanner.NONE);
            put("all",          EventLoginResult.RestrictedFuncScanner.ALL);
        }
    };
    /**
     * Printer restriction has four levels; an unlisted string such as "fullcolor" gives null here,
     * unlike the copy map.
     */
    private static final Map<String, EventLoginResult.RestrictedFuncPrinter> mConvExternalAuthResultRestrictedFuncPrinter = new HashMap<String, EventLoginResult.RestrictedFuncPrinter>() {
        private static final long serialVersionUID = 1L;

        {
            put("none",         EventLoginResult.RestrictedFuncPrinter.NONE);
            put("twocolor",     EventLoginResult.RestrictedFuncPrinter.TWO_COLOR);
            put("color",        EventLoginResult.RestrictedFuncPrinter.COLOR);
            put("all",          EventLoginResult.RestrictedFuncPrinter.ALL);
        }
    };
    /**
     * Only "none" and "all" are recognised for the browser; anything else becomes null.
     */
    private static final Map<String, EventLoginResult.RestrictedFuncBrowser> mConvExternalAuthResultRestrictedFuncBrowser = new HashMap<String, EventLoginResult.RestrictedFuncBrowser>() {
        private static final long serialVersionUID = 1L;

        {
            put("none",         EventLoginResult.RestrictedFuncBrowser.NONE);
            put("all",          EventLoginResult.RestrictedFuncBrowser.ALL);
        }
    };

    /**
     * Overwritten by every requestExternalAuth call, including queued ones, so each result goes to
     * whichever client called last, not necessarily the one that issued that request ID.
     */
    private AbstractAuthCustomLogicClient mAuthCustomLogicClient;
    /**
     * Set to true by notifyCustomAuthReady and never set back to false here, so once ready every
     * later request is broadcast at once.
     */
    private boolean isCustomAuthReady = false;

    /**
     * Holds requests that arrived before readiness, in arrival order; emptied only by
     * notifyCustomAuthReady.
     */
    private List<EventLoginRequest> pendingEventLoginRequests = new ArrayList<EventLoginRequest>();

    /**
     * Returns this so it can be chained with construction; it must come before any broadcast or
     * result handling.
     */
    public SdkAuthCustomLogic setContext(Context c) {
        mContext = c;
        return this;
    }

    /**
     * Builds the filter used when the receiver is registered dynamically; only the result action
     * is listed.
     */
    @Override
    public IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_EXTERNAL_AUTH_RESULT);
        return filter;
    }

    /**
     * Supplies the permission a sender must hold for this receiver to get its broadcasts.
     */
    @Override
    public String getReceivePermission() {
        return AUTH_CUSTOM_CMD_PERMISSION;
    }

    /**
     * Dispatches on the action; any other action, or a null action, is ignored because the
     * constant is the receiver of equals.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();
        if (ACTION_EXTERNAL_AUTH_RESULT.equals(actionName)) {
            receiveExternalAuthResult(intent);
        }
    }

    @Override
    public void requestExternalAuth(AbstractAuthCustomLogicClient client, EventLoginRequest eventLoginRequest) {
        // The client is stored before the readiness check so that requests replayed later by
        // notifyCustomAuthReady still have a client to report to.
        mAuthCustomLogicClient = client;

        // Until the app signals readiness, the request is kept rather than sent, since a broadcast
        // sent now could go unanswered.
        if(!isCustomAuthReady) {
            pendingEventLoginRequests.add(eventLoginRequest);
        } else {
            String actionName = ACTION_REQUEST_EXTERNAL_AUTH;

            String requestID = eventLoginRequest.getID();
            String userID = eventLoginRequest.getUserId();
            String password = eventLoginRequest.getPassword();
            // Example: a LOCAL term type becomes "local" and REMOTE becomes "remote"; any other
            // value becomes null.
            String supplicantTermType = mConvRequestExternalAuthSupplicantTermType.get(eventLoginRequest.getSupplicantTermType());
            String supplicantDevice = mConvRequestExternalAuthSupplicantDevice.get(eventLoginRequest.getSupplicantDevice());
            String supplicantRequestApplication = mConvRequestExternalAuthSupplicantRequestApplication.get(eventLoginRequest.getSupplicantRequestApplication());
            String extensionInfo = eventLoginRequest.getExtensionInfo();
            // Password and extension info are read but left out of this log line.
            Log.i(TAG, "requestExternalAuth : "
                    + "action[" + actionName + "]"
                    + ", rID[" + requestID + "]"
                    + ", uID[" + userID + "]"
                    + ", sTT[" + supplicantTermType + "]"
                    + ", sD[" + supplicantDevice + "]"
                    + ", sRA[" + supplicantRequestApplication + "]");

            // Sends the request with the event permission so only permitted receivers see the
            // credentials in it.
            sendBroadcastRequiredPermission(new Intent(actionName)
                    .putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_REQUEST_ID, requestID)
                    .putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_USER_ID, userID)
                    .putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_PASSWORD, password)
                    .putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_SUPPLICANT_TERM_TYPE, supplicantTermType)
                    .putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_SUPPLICANT_DEVICE, supplicantDevice)
                    .putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_SUPPLICANT_REQUEST_APPLICATION, supplicantRequestApplication)
                    .putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_EXTENSION_INFO, extensionInfo));
        }
    }

    /**
     * The unchecked warning comes from casting the Serializable extras to generic collections
     * below.
     */
    @SuppressWarnings("unchecked")
    private void receiveExternalAuthResult(Intent eventLoginResultIntent) {
        String requestID = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_REQUEST_ID);
        // A missing result extra defaults to false, which maps to NG, so a malformed reply counts
        // as a failed login.
        boolean resultRaw = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESULT, false);
        String error = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_ERROR);
        String userID = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_USER_ID);
        String password = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_PASSWORD);
        // Each write flag defaults to true when its extra is absent, so a reply that leaves out a
        // flag is treated as permitting the write.
        boolean passwordWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_PASSWORD_WRITE, true);
        String userName = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_USER_NAME);
        boolean userNameWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_USER_NAME_WRITE, true);
        String displayName = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_DISPLAY_NAME);
        boolean displayNameWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_DISPLAY_NAME_WRITE, true);
        String serialID = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_SERIAL_ID);
        boolean serialIDWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_SERIAL_ID_WRITE, true);
        String email = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_EMAIL);
        boolean emailWrite = eventLoginResultIntent.getBooleanExtra(EXTEA_KEY_EXTERNAL_AUTH_RESULT_EMAIL_WRITE, true);
        String faxNumber = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_FAX_NUMBER);
        boolean faxNumberWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_FAX_NUMBER_WRITE, true);
        String billingCode = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_BILLING_CODE);
        String billingCodeLabel = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_BILLING_CODE_LABEL);
        String smbFolderPath = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_SMB_FOLDER_PATH);
        boolean smbFolderPathWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_SMB_FOLDER_PATH_WRITE, true);
        String folderPathId = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_ID);
        boolean folderPathIdWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_ID_WRITE, true);
        String folderPathPassword = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_PASSWORD);
        boolean folderPathPasswordWrite = eventLoginResultIntent.getBooleanExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_FOLDER_PATH_PASSWORD_WRITE, true);
        String restrictedFuncCopyRaw = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_COPY);
        String restrictedFuncDocumentServerRaw = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_DOCUMENT_SERVER);
        String restrictedFuncFaxRaw = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_FAX);
        String restrictedFuncScannerRaw = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_SCANNER);
        String restrictedFuncPrinterRaw = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_PRINTER);
        String restrictedFuncBrowserRaw = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_FUNC_BROWSER);
        // The priority function ID is passed through as-is, with no lookup or check.
        final String userCustomizePriorityAppId = eventLoginResultIntent.getStringExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_PRIORITY_FUNCTION_ID);

        // These stay null when their extra is absent or of the wrong type, and null is what is
        // passed on in that case.
        HashMap<String, String> restrictedExtApplication = null;
        ArrayList<String> disableAppList = null;
        ArrayList<String> roleTypeArray = null;
        try {
            // Only the outer type is checked at runtime; a HashMap whose entries are not strings
            // passes the cast, while any other Serializable type throws and is logged.
            restrictedExtApplication = (HashMap<String, String>) eventLoginResultIntent.getSerializableExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_RESTRICTED_SDKJ_APPLICATION);
        } catch (ClassCastException e) {
            Log.w(TAG, "receiveExternalAuthResult " + e.getClass().getSimpleName());
        }
        try {
            // Same guard for the disabled-app list, which is not put in the event but sent to the
            // ACL manager below.
            disableAppList = (ArrayList<String>) eventLoginResultIntent.getSerializableExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_DISABLE_APP_LIST);
        } catch (ClassCastException e) {
            Log.w(TAG, "receiveExternalAuthResult " + e.getClass().getSimpleName());
        }
        try {
            // Role types are logged one by one for tracing; an absent list is logged as null and
            // passed on as null.
            roleTypeArray = eventLoginResultIntent.getStringArrayListExtra(EXTRA_KEY_EXTERNAL_AUTH_RESULT_ROLE_TYPE);
            if (roleTypeArray == null) {
                Log.i(TAG, "receiveExternalAuthResult roleType null");
            } else {
                for (String role : roleTypeArray) {
                    Log.i(TAG, "receiveExternalAuthResult roleType: " + role);
                }
            }
        } catch (ClassCastException e) {
            Log.w(TAG, "receiveExternalAuthResult " + e.getClass().getSimpleName());
        }

        // Dumps every extra through the debug logger before the summary line below.
        DebugLogger.dumpIntent(TAG, eventLoginResultIntent);
        Log.i(TAG, "onRcv[EXTERNAL_AUTH_RESULT]"
                + ", rID[" + requestID + "]"
                + ", result[" + resultRaw + "]"
                + ", error[" + error + "]"
                + ", pW" + passwordWrite + "]"
                + ", uID[" + userID + "]"
                + ", sID[" + serialID + "]"
                + ", rFC[" + restrictedFuncCopyRaw + "]"
                + ", rFDS[" + restrictedFuncDocumentServerRaw + "]"
                + ", rFF[" + restrictedFuncFaxRaw + "]"
                + ", rFS[" + restrictedFuncScannerRaw + "]"
                + ", rFP[" + restrictedFuncPrinterRaw + "]"
                + ", rFB[" + restrictedFuncBrowserRaw + "]"
                + ", rEA[" + restrictedExtApplication + "]"
                + ", PriorityAppId[" + userCustomizePriorityAppId + "]");
        // Example: result true, "fullcolor" and "color" give OK, FULL_COLOR and COLOR; a copy
        // value of "Full" would give a null copy restriction with no error.
        EventLoginResult.Result result = mConvExternalAuthResultResult.get(resultRaw);
        EventLoginResult.RestrictedFuncCopy restrictedFuncCopy = mConvExternalAuthResultRestrictedFuncCopy.get(restrictedFuncCopyRaw);
        EventLoginResult.RestrictedFuncDocumentServer restrictedFuncDocumentServer = mConvExternalAuthResultRestrictedFuncDocumentServer.get(restrictedFuncDocumentServerRaw);
        EventLoginResult.RestrictedFuncFax restrictedFuncFax = mConvExternalAuthResultRestrictedFuncFax.get(restrictedFuncFaxRaw);
        EventLoginResult.RestrictedFuncScanner restrictedFuncScanner = mConvExternalAuthResultRestrictedFuncScanner.get(restrictedFuncScannerRaw);
        EventLoginResult.RestrictedFuncPrinter restrictedFuncPrinter = mConvExternalAuthResultRestrictedFuncPrinter.get(restrictedFuncPrinterRaw);
        EventLoginResult.RestrictedFuncBrowser restrictedFuncBrowser = mConvExternalAuthResultRestrictedFuncBrowser.get(restrictedFuncBrowserRaw);

        // All fields, including null restrictions and default-true write flags, go into one event;
        // no field is checked against the request that started it.
        EventLoginResult eventLoginResult = new EventLoginResult()
                .setRequestID(requestID)
                .setResult(result)
                .setError(error)
                .setUserID(userID)
                .setPassword(password)
                .setPasswordWrite(passwordWrite)
                .setUserName(userName)
                .setUserNameWrite(userNameWrite)
                .setDisplayName(displayName)
                .setDisplayNameWrite(displayNameWrite)
                .setSerialID(serialID)
                .setSerialIDWrite(serialIDWrite)
                .setEmail(email)
                .setEmailWrite(emailWrite)
                .setFaxNumber(faxNumber)
                .setFaxNumberWrite(faxNumberWrite)
                .setBillingCode(billingCode)
                .setBillingCodeLabel(billingCodeLabel)
                .setSmbFolderPath(smbFolderPath)
                .setSmbFolderPathWrite(smbFolderPathWrite)
                .setFolderPathId(folderPathId)
                .setFolderPathIdWrite(folderPathIdWrite)
                .setFolderPathPassword(folderPathPassword)
                .setFolderPathPasswordWrite(folderPathPasswordWrite)
                .setRestrictedFuncCopy(restrictedFuncCopy)
                .setRestrictedFuncDocumentServer(restrictedFuncDocumentServer)
                .setRestrictedFuncFax(restrictedFuncFax)
                .setRestrictedFuncScanner(restrictedFuncScanner)
                .setRestrictedFuncPrinter(restrictedFuncPrinter)
                .setRestrictedFuncBrowser(restrictedFuncBrowser)
                .setRestrictedExtApplication(restrictedExtApplication)
                .setUserCustomizePriorityAppId(userCustomizePriorityAppId)
                .setUserCustomizeRoleType(roleTypeArray);

        // If a result arrives before any request has stored a client, it is only logged and
        // dropped, and the ACL manager is not told about the disabled apps either.
        if (mAuthCustomLogicClient == null) {
            Log.e(TAG, "receiveExternalAuthResult : mAuthCustomLogicClient is null");
        } else {
            // The client hears the login result before the ACL manager gets the disabled-app list
            // for that user ID.
            mAuthCustomLogicClient.receiveExternalAuthResult(this, eventLoginResult);

            // Uses mContext, so a result arriving before setContext fails here after the client
            // has already been notified.
            AplAclManager aclManager = AplAclManager.getInstance(mContext);
            aclManager.notifyDisableAppListExternalAuthResult(userID, disableAppList);
        }
    }

    /**
     * Forwards the response event to the external app as a broadcast with a boolean result and a
     * fail reason, which may be null.
     */
    @Override
    public void notifyRequestExternalAuthResult(EventCcsResponse eventCcsResponse) {
        String actionCcsResponse = ACTION_REQUEST_EXTERNAL_AUTH_RESULT_RESPONSE;

        // The result is a primitive boolean, so it is always present in the intent, while a null
        // fail reason is put as a null string.
        boolean result = eventCcsResponse.getResult();
        String failReason = eventCcsResponse.getFailReason();

        Intent intent = new Intent(actionCcsResponse);
        intent.putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_RESULT_RESPONSE_RESULT, result);
        intent.putExtra(EXTRA_KEY_REQUEST_EXTERNAL_AUTH_RESULT_RESPONSE_FAIL_REASON, failReason);
        sendBroadcastRequiredPermission(intent);

        Log.i(TAG, "Broadcastaction : "
                + "action[" + actionCcsResponse + "]"
                + ", result[" + result + "]"
                + ", failReason[" + failReason + "]");
    }

    /**
     * Central send point so every outgoing broadcast carries the event permission; it depends on
     * setContext having been called.
     */
    private void sendBroadcastRequiredPermission(Intent intent) {
        mContext.sendBroadcast(intent, AUTH_CUSTOM_EVENT_PERMISSION);
    }

    /**
     * Marks the app as ready and replays the queue in arrival order through requestExternalAuth,
     * each with the latest stored client.
     */
    @Override
    public void notifyCustomAuthReady() {
        Log.d(TAG, "notifyCustomAuthReady");
        // Must be set before the loop: with the flag still false, each replayed request would be
        // added back into the list being iterated, which would throw
        // ConcurrentModificationException.
        isCustomAuthReady = true;
        for (EventLoginRequest eventLoginRequest : pendingEventLoginRequests) {
            Log.d(TAG, "Notify pending request.");
            // The request of the pending request has a delay from it actually needed.
            requestExternalAuth(mAuthCustomLogicClient, eventLoginRequest);
        }
        // Emptied only after every queued request has been sent, so no request is replayed twice.
        pendingEventLoginRequests.clear();
    }
}
