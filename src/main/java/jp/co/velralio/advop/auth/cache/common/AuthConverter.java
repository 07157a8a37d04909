/*
 * Turns login and authority data into the message forms other components read: Intents with string
 * extras, an Intent URI string, Gson JSON, and monitor resource objects whose private fields are
 * filled by reflection. Every converter is a static method that reads its input once and builds a
 * new result, so calls can come in any order. The only shared state is two read-only maps that
 * turn copy and printer restriction enums into integer codes. Restriction strings are mapped in
 * two directions: a restricted function becomes an availability value such as "all" or "none", and
 * an enum becomes a flag or code.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.velralio.advop.auth.CCSAuthManager;
import jp.co.velralio.advop.auth.CharCodeType;
import jp.co.velralio.advop.auth.cache.webapi.resource.UserAuthorities;
import jp.co.velralio.advop.auth.cache.webapi.resource.authexevent.AuthExEvent;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;

/**
 * Stateless holder of static converters; nothing in it is kept between calls.
 */
public class AuthConverter {
    
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "Auth:CA_CNV";

    /**
     * Extra keys and extra values for the external-auth Intent built by
     * cnvUserAuthorityData2ResExternalAuth. Fields declared in an interface are implicitly static
     * and final, so every value here is a compile-time constant. The upper-case strings are keys;
     * the val* strings are the availability levels stored under them.
     */
    public interface RES_EXTERNAL_AUTH {
        public static final String originalEntryId = "ENTRY_ID";
        public static final String userId = "USER_ID";
        public static final String password = "PASSWORD";
        public static final String userName = "USER_NAME";
        public static final String displayName = "DISPLAY_NAME";
        public static final String serialId = "SERIAL_ID";
        public static final String email = "EMAIL";
        public static final String faxNumber = "FAX_NUMBER";

        public static final String valFullcolor = "fullcolor";
        public static final String valAutocolor = "autocolor";
        public static final String valTwocolor = "twocolor";
        public static final String valSinglecolor = "singlecolor";
        public static final String valMonochro = "monochro";
        public static final String valNone = "none";
        public static final String valAll = "all";
        public static final String isCopierAvail = "COPIER_PERMISSION";
        public static final String isFaxAvail = "FAX_PERMISSION";
        public static final String isScanAvail = "SCANNER_PERMISSION";
        public static final String isPrtAvail = "PRINTER_PERMISSION";
        public static final String isDocServerAvail = "DOCUMENT_SERVER_PERMISSION";
        public static final String isBrowserAvail = "BROWSER_PERMISSION";
        public static final String SdkjAppAvails = "SDKJ_APPLICATION_PERMISSIONS";
        public static final String machinAdmin = "MACHINE_ADMIN_PERMISSION";
        public static final String userAdmin = "USER_ADMIN_PERMISSION";
        public static final String docAdmin = "DOCUMENT_ADMIN_PERMISSION";
        public static final String netAdmin = "NETWORK_ADMIN_PERMISSION";
        public static final String cerUser = "CERTIFICATE_USER_PERMISSION";
        public static final String supervisor = "SUPERVISOR_PERMISSION";
    }

    /**
     * Role names compared with exact equals against getUserCustomizeRoleType() entries in
     * cnvEventLoginResult2LoginUserInfoResponse; these are snake_case, while the role checks in
     * cnvUserAuthorityData2ResExternalAuth look for camelCase names.
     */
    private static final String USER_ROLE_TYPE_MACHINE_ADMIN = "machine_administrator";
    private static final String USER_ROLE_TYPE_USER_ADMIN = "user_administrator";
    private static final String USER_ROLE_TYPE_DOCUMENT_ADMIN = "document_administrator";
    private static final String USER_ROLE_TYPE_NETWORK_ADMIN = "network_administrator";
    private static final String USER_ROLE_TYPE_SUPERVISOR = "supervisor";

    /**
     * Copy restriction enum to the integer written into limit_func_copy, for example FULL_COLOR
     * gives 0x110; an enum value with no entry yields null from get.
     */
    private static final Map<EventLoginResult.RestrictedFuncCopy, Integer> mConvExternalAuthResultRestrictedFuncCopy =
            new HashMap<EventLoginResult.RestrictedFuncCopy, Integer>() {
                // The double-brace initializer makes an anonymous HashMap subclass, and HashMap is
                // Serializable, so the subclass declares its own serialVersionUID.
                private static final long serialVersionUID = 1L;
                {
                    put(EventLoginResult.RestrictedFuncCopy.NONE, 0);
                    put(EventLoginResult.RestrictedFuncCopy.FULL_COLOR, 0x110);
                    put(EventLoginResult.RestrictedFuncCopy.AUTO_COLOR, 0x130);
                    put(EventLoginResult.RestrictedFuncCopy.TWO_COLOR, 0x138);
                    put(EventLoginResult.RestrictedFuncCopy.SINGLE_COLOR, 0x13C);
                    put(EventLoginResult.RestrictedFuncCopy.ALL, 0x1FF);
                }
            };

    /**
     * Printer restriction enum to the integer written into limit_func_printer, for example COLOR
     * gives 0x114 and ALL gives 0x1FF.
     */
    private static final Map<EventLoginResult.RestrictedFuncPrinter, Integer> mConvExternalAuthResultRestrictedFuncPrinter =
            new HashMap<EventLoginResult.RestrictedFuncPrinter, Integer>() {
                private static final long serialVersionUID = 1L;
                {
                    put(EventLoginResult.RestrictedFuncPrinter.NONE, 0);
                    put(EventLoginResult.RestrictedFuncPrinter.COLOR, 0x114);
                    put(EventLoginResult.RestrictedFuncPrinter.TWO_COLOR, 0x11C);
                    put(EventLoginResult.RestrictedFuncPrinter.ALL, 0x1FF);
                }
            };

    /**
     * Every converter is static, so instances are never needed; the constructor does nothing.
     */
    public AuthConverter() {
    }

    /**
     * Collects user authority data as Intent extras, then appends the Intent's URI form (toUri(0))
     * to buff; content already in buff is kept. It always returns true, and a null data throws
     * NullPointerException at the first field access. Each identity extra is added only when its
     * source is non-null, so absent data means an absent key, not an empty value.
     */
    public static boolean cnvUserAuthorityData2ResExternalAuth(UserAuthorities.UserAuthorityData data, StringBuffer buff) {
        Intent it = new Intent();

        if (data.entryId != null) {
            it.putExtra(AuthConverter.RES_EXTERNAL_AUTH.originalEntryId, data.entryId);
        }

        // userCodeInfo is checked separately in each condition, so a missing userCodeInfo skips
        // both the user ID and the password extra.
        if ((data.userCodeInfo != null) && (data.userCodeInfo.loginUserName != null)) {
            it.putExtra(AuthConverter.RES_EXTERNAL_AUTH.userId, data.userCodeInfo.loginUserName);
        }

        if ((data.userCodeInfo != null) && (data.userCodeInfo.loginPassword != null)) {
            it.putExtra(AuthConverter.RES_EXTERNAL_AUTH.password, data.userCodeInfo.loginPassword);
        }

        if (data.name != null) {
            it.putExtra(AuthConverter.RES_EXTERNAL_AUTH.userName, data.name);
        }

        if (data.displayName != null) {
            it.putExtra(AuthConverter.RES_EXTERNAL_AUTH.displayName, data.displayName);
        }

        if (data.serialId != null) {
            it.putExtra(AuthConverter.RES_EXTERNAL_AUTH.serialId, data.serialId);
        }

        // Without restrictedFunc, no per-function permission key is written at all.
        if (data.restrictedFunc != null) {
            // The copier value names what is restricted, and the extra names what is still
            // available, one level below it. Trace: copier "fullColor" puts
            // COPIER_PERMISSION=autocolor; "none" gives all and "all" gives none. Any other
            // string, including null, leaves COPIER_PERMISSION unset.
            if ("none".equals(data.restrictedFunc.copier)) {
                it.putExtra(RES_EXTERNAL_AUTH.isCopierAvail, RES_EXTERNAL_AUTH.valAll);
            } else if ("fullColor".equals(data.restrictedFunc.copier)) {
                it.putExtra(RES_EXTERNAL_AUTH.isCopierAvail, RES_EXTERNAL_AUTH.valAutocolor);
            } else if ("autoColor".equals(data.restrictedFunc.copier)) {
                it.putExtra(RES_EXTERNAL_AUTH.isCopierAvail, RES_EXTERNAL_AUTH.valTwocolor);
            } else if ("twoColor".equals(data.restrictedFunc.copier)) {
                it.putExtra(RES_EXTERNAL_AUTH.isCopierAvail, RES_EXTERNAL_AUTH.valSinglecolor);
            } else if ("singleColor".equals(data.restrictedFunc.copier)) {
                it.putExtra(RES_EXTERNAL_AUTH.isCopierAvail, RES_EXTERNAL_AUTH.valMonochro);
            } else if ("all".equals(data.restrictedFunc.copier)) {
                it.putExtra(RES_EXTERNAL_AUTH.isCopierAvail, RES_EXTERNAL_AUTH.valNone);
            }

            // For document server, fax, scanner and browser, only the exact string "none" yields
            // valAll. Any other value, null included, yields valNone, so these keys are always
            // written when restrictedFunc exists.
            it.putExtra(
                    RES_EXTERNAL_AUTH.isDocServerAvail,
                    "none".equals(data.restrictedFunc.documentserver)
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            it.putExtra(
                    RES_EXTERNAL_AUTH.isFaxAvail,
                    "none".equals(data.restrictedFunc.fax)
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            it.putExtra(
                    RES_EXTERNAL_AUTH.isScanAvail,
                    "none".equals(data.restrictedFunc.scanner)
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            // Printer follows the copier scheme with three cases: "color" restricted leaves only
            // monochro. Unknown values write no PRINTER_PERMISSION key.
            if ("none".equals(data.restrictedFunc.printer)) {
                it.putExtra(RES_EXTERNAL_AUTH.isPrtAvail, RES_EXTERNAL_AUTH.valAll);
            } else if ("color".equals(data.restrictedFunc.printer)) {
                it.putExtra(RES_EXTERNAL_AUTH.isPrtAvail, RES_EXTERNAL_AUTH.valMonochro);
            } else if ("all".equals(data.restrictedFunc.printer)) {
                it.putExtra(RES_EXTERNAL_AUTH.isPrtAvail, RES_EXTERNAL_AUTH.valNone);
            }

            it.putExtra(
                    RES_EXTERNAL_AUTH.isBrowserAvail,
                    "none".equals(data.restrictedFunc.browser)
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);
        }

        // Builds a productId-to-availability map for external applications; entries with a null
        // productId are skipped. A repeated productId keeps the last entry's value.
        if (data.restrictedExtApplication != null) {
            HashMap<String, String> sdkj = new HashMap<String, String>();

            for (final UserAuthorities.RestrictedExtApplicationObject app : data.restrictedExtApplication) {
                if (app.productId != null) {
                    sdkj.put(app.productId, "none".equals(app.restriction)
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);
                }
            }
            // The whole HashMap goes in as one Serializable extra under
            // SDKJ_APPLICATION_PERMISSIONS. An empty list still adds an empty map.
            it.putExtra(RES_EXTERNAL_AUTH.SdkjAppAvails, sdkj);
        }

        // Each admin key gets valAll when roleType contains the matching camelCase role name,
        // otherwise valNone; all six keys are written whenever roleType is non-null.
        if (data.roleType != null) {
            it.putExtra(
                    RES_EXTERNAL_AUTH.machinAdmin,
                    data.roleType.contains("machineAdministrator")
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            it.putExtra(
                    RES_EXTERNAL_AUTH.userAdmin,
                    data.roleType.contains("userAdministrator")
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            it.putExtra(
                    RES_EXTERNAL_AUTH.docAdmin,
                    data.roleType.contains("documentAdministrator")
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            it.putExtra(
                    RES_EXTERNAL_AUTH.netAdmin,
                    data.roleType.contains("networkAdministrator")
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            it.putExtra(
                    RES_EXTERNAL_AUTH.cerUser,
                    data.roleType.contains("user")
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);

            it.putExtra(
                    RES_EXTERNAL_AUTH.supervisor,
                    data.roleType.contains("supervisor")
                            ? RES_EXTERNAL_AUTH.valAll : RES_EXTERNAL_AUTH.valNone);
        }

        // Flag 0 asks toUri for the plain #Intent;...;end encoding rather than a scheme-specific
        // form.
        buff.append(it.toUri(0));

        Log.i(TAG, "cnvUserAuthorityData2ResExternalAuth cnv succeeded. entryId:" + data.entryId);
        return true;
    }

    /**
     * Builds a fixed-shape authServiceState event from the login result, serializes it with Gson,
     * and appends the JSON to buff; it always returns true. Only the request ID, user ID, user
     * name, billing code and label, and the six function restrictions come from the input. The
     * rest are fixed strings.
     */
    public static boolean cnvEventLoginResult2AuthServiceStateJson(EventLoginResult eventLoginResult, StringBuffer buff) {
        String requestId = eventLoginResult.getRequestID();
        EventLoginResult.Result.OK.equals(eventLoginResult.getResult());
        eventLoginResult.getError();
        String userID = eventLoginResult.getUserID();
        eventLoginResult.getPassword();
        String userName = eventLoginResult.getUserName();
        eventLoginResult.getDisplayName();
        eventLoginResult.getSerialID();
        eventLoginResult.getEmail();
        eventLoginResult.getFaxNumber();
        String billingCode = eventLoginResult.getBillingCode();
        String billingCodeLabel = eventLoginResult.getBillingCodeLabel();
        // Each CCSAuthManager map turns a restriction enum into its string form. A value with no
        // entry yields null, and Gson by default leaves null fields out of the JSON.
        String restrictedFuncCopier = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncCopier.get(eventLoginResult.getRestrictedFuncCopy());
        String restrictedFuncDocumentserver = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncDocumentserver.get(eventLoginResult.getRestrictedFuncDocumentServer());
        String restrictedFuncFax = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncFax.get(eventLoginResult.getRestrictedFuncFax());
        String restrictedFuncScanner = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncScanner.get(eventLoginResult.getRestrictedFuncScanner());
        String restrictedFuncPrinter = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncPrinter.get(eventLoginResult.getRestrictedFuncPrinter());
        String restrictedFuncBrowser = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncBrowser.get(eventLoginResult.getRestrictedFuncBrowser());
        eventLoginResult.getRestrictedExtApplication();
		
        AuthExEvent authExEvent = new AuthExEvent();
        // The request ID is prefixed with a colon; a null request ID becomes ":null".
        authExEvent.id = ":" + requestId;
        authExEvent.date = "2014-08-25T13:38:56.571Z";  //ISO8601
        authExEvent.event = "authServiceState";
        authExEvent.subscriptionId = "";
        // AuthService is an inner class, so it is created through the existing authExEvent
        // instance.
        authExEvent.data.authservice = authExEvent.new AuthService();
        authExEvent.data.authservice.authServiceState.state = "user_login";
        authExEvent.data.authservice.authServiceState.supplicant.term = "local";
        authExEvent.data.authservice.authServiceState.supplicant.requestApplication = "global";
        authExEvent.data.authservice.authServiceState.loginUser.userAccount.userID = userID;
        authExEvent.data.authservice.authServiceState.loginUser.userAccount.userName = userName;
        authExEvent.data.authservice.authServiceState.loginUser.userAccount.billingCode = billingCode;
        authExEvent.data.authservice.authServiceState.loginUser.userAccount.billingCodeLabel = billingCodeLabel;
        authExEvent.data.authservice.authServiceState.loginUser.restrictedFunc.copier = restrictedFuncCopier;
        authExEvent.data.authservice.authServiceState.loginUser.restrictedFunc.documentserver = restrictedFuncDocumentserver;
        authExEvent.data.authservice.authServiceState.loginUser.restrictedFunc.fax = restrictedFuncFax;
        authExEvent.data.authservice.authServiceState.loginUser.restrictedFunc.scanner = restrictedFuncScanner;
        authExEvent.data.authservice.authServiceState.loginUser.restrictedFunc.printer = restrictedFuncPrinter;
        authExEvent.data.authservice.authServiceState.loginUser.restrictedFunc.browser = restrictedFuncBrowser;
        // The role list always gets "user", whatever roles the input carries.
        authExEvent.data.authservice.authServiceState.loginUser.userRole.roleType.add("user");
        authExEvent.data.authservice.systemRestrict.lockstate = "unlock";
        // Both paths point at one LoginUser object, so Gson writes the same contents at
        // data.authservice.loginUser and inside authServiceState, and a later change to either is
        // seen by both.
        authExEvent.data.authservice.loginUser = authExEvent.data.authservice.authServiceState.loginUser;

        Gson gson = new Gson();
        String eventLoginResultJson = gson.toJson(authExEvent);

        buff.append(eventLoginResultJson);
        return true;
    }

    /**
     * Builds the AuthCerStateInfo broadcast Intent for a successful login. The fields are private,
     * so each is looked up by name and made accessible before setting. The Intent is returned even
     * if reflection fails; info then carries only the fields set before the failure.
     */
    public static Intent cnvEventLoginResult2AuthCerStateIntentUri(EventLoginResult eventLoginResult, long entryId) {

        String requestId = eventLoginResult.getRequestID();
        boolean result = EventLoginResult.Result.OK.equals(eventLoginResult.getResult());
        String error = eventLoginResult.getError();
        String userID = eventLoginResult.getUserID();
        String password = eventLoginResult.getPassword();
        String userName = eventLoginResult.getUserName();
        String displayName = eventLoginResult.getDisplayName();
        String serialID = eventLoginResult.getSerialID();
        String email = eventLoginResult.getEmail();
        String faxNumber = eventLoginResult.getFaxNumber();
        String billingCode = eventLoginResult.getBillingCode();
        String billingCodeLabel = eventLoginResult.getBillingCodeLabel();
        HashMap<String, String> restrictedExtApplication = eventLoginResult.getRestrictedExtApplication();
        
        // Receivers match on this action string, and the payload travels under RESOURCE_OBJECT.
        Intent it = new Intent("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo");

        //=== set member variables based on request and authentication results ===
        AuthCerStateInfo info = new AuthCerStateInfo();
        try {
            Class<?> infoClass = info.getClass();
            Field cer_kind = infoClass.getDeclaredField("cer_kind");
            Field cer_stat = infoClass.getDeclaredField("cer_stat");
            Field ng_reason = infoClass.getDeclaredField("ng_reason");
            Field char_code = infoClass.getDeclaredField("char_code");
            Field usr_name = infoClass.getDeclaredField("usr_name");
            Field ticket_exist = infoClass.getDeclaredField("ticket_exist");
            Field entry_id = infoClass.getDeclaredField("entry_id");
            Field usr_address = infoClass.getDeclaredField("usr_address");
            Field limit_func_sys = infoClass.getDeclaredField("limit_func_sys");
            Field limit_func_copy = infoClass.getDeclaredField("limit_func_copy");
            Field limit_func_fax = infoClass.getDeclaredField("limit_func_fax");
            Field limit_func_printer = infoClass.getDeclaredField("limit_func_printer");
            Field limit_func_scan = infoClass.getDeclaredField("limit_func_scan");
            Field limit_func_docbox = infoClass.getDeclaredField("limit_func_docbox");
            Field limit_func_browser = infoClass.getDeclaredField("limit_func_browser");
            Field limit_func_sdk1 = infoClass.getDeclaredField("limit_func_sdk1");
            Field limit_func_sdk2 = infoClass.getDeclaredField("limit_func_sdk2");
            Field limit_func_sdk3 = infoClass.getDeclaredField("limit_func_sdk3");
            Field limit_func_sdkj_list = infoClass.getDeclaredField("limit_func_sdkj_list");   // AuthCerStateInfo.SdkjList obj
            // SdkjList.array and the two SdkjInfo fields live on nested classes, so they are
            // looked up on those classes and set on their instances, not on info.
            Field limit_func_sdkj_list_array = AuthCerStateInfo.SdkjList.class.getDeclaredField("array");   // List<AuthCerStateInfo.SdkjInfo> arr
            Field sdkj_productid = AuthCerStateInfo.SdkjInfo.class.getDeclaredField("productid");
            Field sdkj_limit_func = AuthCerStateInfo.SdkjInfo.class.getDeclaredField("limit_func");
            
            // A single setAccessible call unlocks all twenty-two fields; a field left out of this
            // array would throw IllegalAccessException when set.
            AccessibleObject.setAccessible(new AccessibleObject[] {
                cer_kind, cer_stat, ng_reason, char_code, usr_name, ticket_exist, entry_id, usr_address,
                limit_func_sys, limit_func_copy, limit_func_fax, limit_func_printer, limit_func_scan,
                limit_func_docbox, limit_func_browser, limit_func_sdk1, limit_func_sdk2, limit_func_sdk3,
                limit_func_sdkj_list, limit_func_sdkj_list_array, sdkj_productid, sdkj_limit_func
            }, true);

            // These three are fixed values; nothing in eventLoginResult changes them.
            cer_kind.set(info, 0);
            cer_stat.set(info, 1);
            ng_reason.set(info, 0);
            
            // On Android, String.getBytes() encodes with the platform default charset, UTF-8,
            // which matches the char_code written here.
            char_code.set(info, CharCodeType.UTF_8.getCharCodeType());
            // The user name is stored one byte per UserNameByte, in an inner-class list tied to
            // info. For example, "ab" gives two entries, 0x61 and 0x62. A null name leaves an
            // empty list, and a multi-byte character takes several entries.
            AuthCerStateInfo.UserNameByteList str = Objects.requireNonNull(info).new UserNameByteList();
            List<AuthCerStateInfo.UserNameByte> list = new ArrayList<AuthCerStateInfo.UserNameByte>();
            if (userName != null) {
                byte[] uname = userName.getBytes();
                for (byte b : uname) {
                    AuthCerStateInfo.UserNameByte obj = Objects.requireNonNull(info).new UserNameByte();
                    obj.setByte(b);
                    list.add(obj);
                }
            }
            str.setArray(list);
            usr_name.set(info, str);
            ticket_exist.set(info, 1);
            // The long entry ID is widened to double; values above 2^53 lose their low digits.
            entry_id.set(info, (double)entryId);
            usr_address.set(info, "");

            // The system limit is the constant 0x06F for every login.
            Integer val_limit_func_sys = 0x06F;
            limit_func_sys.set(info, val_limit_func_sys);

            // The enum is looked up in the copy map and unboxed. An enum without an entry makes
            // get return null, and intValue then throws NullPointerException, which none of the
            // catch blocks handle, so it reaches the caller.
            limit_func_copy.set(info, mConvExternalAuthResultRestrictedFuncCopy.get(eventLoginResult.getRestrictedFuncCopy()).intValue() );

            // For fax, scanner, document server and browser the flag is 1 only for the ALL
            // restriction and 0 for anything else, including null.
            limit_func_fax.set(info, 
                    (eventLoginResult.getRestrictedFuncFax() == EventLoginResult.RestrictedFuncFax.ALL)
                            ? 1 : 0);

            // Same lookup as for copy, with the printer map; for example, TWO_COLOR writes 0x11C.
            limit_func_printer.set(info, mConvExternalAuthResultRestrictedFuncPrinter.get(eventLoginResult.getRestrictedFuncPrinter()).intValue() );

            limit_func_scan.set(info, eventLoginResult.getRestrictedFuncScanner() == EventLoginResult.RestrictedFuncScanner.ALL ? 1 : 0);
            
            limit_func_docbox.set(info, 
                    (eventLoginResult.getRestrictedFuncDocumentServer() == EventLoginResult.RestrictedFuncDocumentServer.ALL)
                            ? 1 : 0);
            
            limit_func_browser.set(info, 
                    (eventLoginResult.getRestrictedFuncBrowser() == EventLoginResult.RestrictedFuncBrowser.ALL)
                            ? 1 : 0);
            
            limit_func_sdk1.set(info, 0);
            limit_func_sdk2.set(info, 0);
            limit_func_sdk3.set(info, 0);

            // Each external application becomes one SdkjInfo. The key is parsed as a Long
            // productid, and limit_func is 1 only when the value is exactly "all". Trace:
            // {"1001":"all","1002":"none"} gives (1001,1) and (1002,0), in HashMap iteration
            // order.
            List<AuthCerStateInfo.SdkjInfo> arr = new ArrayList<AuthCerStateInfo.SdkjInfo>();
            if (restrictedExtApplication != null) {
                for (Map.Entry<String, String> e : restrictedExtApplication.entrySet()) {
                    // A non-numeric key throws NumberFormatException, a subclass of
                    // IllegalArgumentException. The catch below takes it, so limit_func_sdkj_list
                    // stays unset for the whole list.
                    Long productId = Long.valueOf(e.getKey());
                    int limit_func = "all".equals( e.getValue() ) ? 1 : 0;
                    
                    AuthCerStateInfo.SdkjInfo sdkj = info.new SdkjInfo();
                    sdkj_productid.set(sdkj, productId);
                    sdkj_limit_func.set(sdkj, limit_func);
                    arr.add(sdkj);
                }
            }
            // The list goes into the SdkjList before the SdkjList is stored on info. A null or
            // empty map still stores an SdkjList with an empty array.
            AuthCerStateInfo.SdkjList obj = Objects.requireNonNull(info).new SdkjList();
            limit_func_sdkj_list_array.set(obj, arr);
            limit_func_sdkj_list.set(info, obj);
            
        } catch (NoSuchFieldException e) {
            // Each failure is logged by type only; setting stops at the failing field, and the
            // partly filled info is still sent.
            Log.w(TAG, "cnvEventLoginResult2AuthCerStateIntentUri " + e.getClass().getSimpleName());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "cnvEventLoginResult2AuthCerStateIntentUri " + e.getClass().getSimpleName());
        } catch (IllegalAccessException e) {
            Log.w(TAG, "cnvEventLoginResult2AuthCerStateIntentUri " + e.getClass().getSimpleName());
        }

        //info members are set by reflection, pass info with Intent
        it.putExtra("RESOURCE_OBJECT", info);

        return it;
    }

    /**
     * Builds the login-user-info response. A null input gives just result=false. Otherwise the
     * Intent carries the user fields, the function restrictions as strings, and one permission
     * string per admin role. Receivers must read the keys exactly as spelled here, including the
     * "restrictedFucn" prefix.
     */
    public static Intent cnvEventLoginResult2LoginUserInfoResponse(EventLoginResult eventLoginResult) {

        Intent it = new Intent("jp.co.velralio.advop.auth.LOGIN_USER_INFO_RESPONSE");

        // Every role permission starts as "none" and turns to "all" only when a matching role
        // appears, so a null or empty role list leaves all five at "none".
        String machAdminPerm = "none";
        String userAdminPerm = "none";
        String docuAdminPerm = "none";
        String netwAdminPerm = "none";
        String roleSuperVisorPerm = "none";

        if (eventLoginResult != null) {
            String requestId = eventLoginResult.getRequestID();
            boolean result = EventLoginResult.Result.OK.equals(eventLoginResult.getResult());
            String error = eventLoginResult.getError();
            String userID = eventLoginResult.getUserID();
            String password = eventLoginResult.getPassword();
            String userName = eventLoginResult.getUserName();
            String displayName = eventLoginResult.getDisplayName();
            String serialID = eventLoginResult.getSerialID();
            String email = eventLoginResult.getEmail();
            String faxNumber = eventLoginResult.getFaxNumber();
            String billingCode = eventLoginResult.getBillingCode();
            String billingCodeLabel = eventLoginResult.getBillingCodeLabel();
            String restrictedFuncCopier = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncCopier.get(eventLoginResult.getRestrictedFuncCopy());
            String restrictedFuncDocumentserver = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncDocumentserver.get(eventLoginResult.getRestrictedFuncDocumentServer());
            String restrictedFuncFax = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncFax.get(eventLoginResult.getRestrictedFuncFax());
            String restrictedFuncScanner = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncScanner.get(eventLoginResult.getRestrictedFuncScanner());
            String restrictedFuncPrinter = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncPrinter.get(eventLoginResult.getRestrictedFuncPrinter());
            String restrictedFuncBrowser = CCSAuthManager.mConvAuth2CCSUserAuthResultRestrictedFuncBrowser.get(eventLoginResult.getRestrictedFuncBrowser());
            HashMap<String, String> restrictedExtApplication = eventLoginResult.getRestrictedExtApplication();

            ArrayList<String> userRoleType = eventLoginResult.getUserCustomizeRoleType();

            if (userRoleType != null) {
                // Roles are matched by exact equals, and each one is logged. An unknown role
                // changes nothing, and a repeated role only sets the same value again.
                for (String roleType : userRoleType) {
                    Log.i(TAG, "AuthConvert roleType: " + roleType);
                    if (USER_ROLE_TYPE_MACHINE_ADMIN.equals(roleType)) {
                        machAdminPerm = "all";
                    } else if (USER_ROLE_TYPE_USER_ADMIN.equals(roleType)) {
                        userAdminPerm = "all";
                    } else if (USER_ROLE_TYPE_DOCUMENT_ADMIN.equals(roleType)) {
                        docuAdminPerm = "all";
                    } else if (USER_ROLE_TYPE_NETWORK_ADMIN.equals(roleType)) {
                        netwAdminPerm = "all";
                    } else if (USER_ROLE_TYPE_SUPERVISOR.equals(roleType)) {
                        roleSuperVisorPerm = "all";
                    }
                }
            }

            // For a non-null input, result is true whatever getResult() says; getError() is passed
            // through as is.
            it.putExtra("result", true);
            it.putExtra("error", error);
            it.putExtra("userID", userID);
            it.putExtra("userName", userName);
            it.putExtra("restrictedFucnCopier", restrictedFuncCopier);
            it.putExtra("restrictedFucnDocumentServer", restrictedFuncDocumentserver);
            it.putExtra("restrictedFucnFax", restrictedFuncFax);
            it.putExtra("restrictedFucnPrinter", restrictedFuncPrinter);
            it.putExtra("restrictedFucnScanner", restrictedFuncScanner);
            it.putExtra("restrictedFucnBrowser", restrictedFuncBrowser);
            it.putExtra("machineAdminPermission", machAdminPerm);
            it.putExtra("userAdminPermission", userAdminPerm);
            it.putExtra("documentAdminPermission", docuAdminPerm);
            it.putExtra("networkAdminPermission", netwAdminPerm);
            // userPermission is "all" for every non-null input, unlike the role-based permissions
            // above.
            it.putExtra("userPermission", "all");
            it.putExtra("supervisorPermission", roleSuperVisorPerm);
            // The application restriction map goes in as one Serializable extra; a null map makes
            // a null extra.
            it.putExtra("restrictedExtApplication", restrictedExtApplication);
        } else {
            it.putExtra("result", false);
        }
        return it;
    }

    /**
     * Builds the RES_GET_AUTH_INFO reply from the login result; a null input throws
     * NullPointerException. user_name carries the user ID, not the display or user name.
     */
    public static Intent cnvEventLoginResult2ResGetAuthInfo(EventLoginResult eventLoginResult) {

        String userID = eventLoginResult.getUserID();
        String password = eventLoginResult.getPassword();
        String billingCode = eventLoginResult.getBillingCode();

        Intent it = new Intent();
        it.setAction("jp.co.velralio.advop.auth.RES_GET_AUTH_INFO");
        it.putExtra("result", true);
        it.putExtra("user_name", userID);
        it.putExtra("char_code_id_user_name", "");
        it.putExtra("password", password);
        it.putExtra("char_code_id_password", "");
        it.putExtra("driver_encryption", 0);
        // A null billing code is sent as an empty string, so billing_code is always a non-null
        // String.
        it.putExtra("billing_code", billingCode != null ? billingCode : "");

        return it;
    }

    /**
     * Builds the logout resource Intent: the private result field of AuthCerCondBreakResult is set
     * by reflection to 1 for a successful logout and 0 otherwise.
     */
    public static Intent cnvLogout2AuthCerCondBreakResult(boolean isLogoutOK) {
        Intent it = new Intent("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult");
        
        AuthCerCondBreakResult info = new AuthCerCondBreakResult();
        try {
            Class<?> infoClass = info.getClass();
            Field result = infoClass.getDeclaredField("result");

            AccessibleObject.setAccessible(new AccessibleObject[] {result}, true);
            
            //if logout result is NG, 0
            //if logout result is OK, 1
            result.set(info, (isLogoutOK ? 1 : 0) );
        } catch (NoSuchFieldException e) {
            // On a reflection failure the object is still sent, with result left at whatever the
            // constructor gave it.
            Log.w(TAG, "cnvLogout2AuthCerCondBreakResult " + e.getClass().getSimpleName());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "cnvLogout2AuthCerCondBreakResult " + e.getClass().getSimpleName());
        } catch (IllegalAccessException e) {
            Log.w(TAG, "cnvLogout2AuthCerCondBreakResult " + e.getClass().getSimpleName());
        }

        //info members are set by reflection, pass info with Intent
        it.putExtra("RESOURCE_OBJECT", info);

        return it;
    }

    /**
     * Copies the billing code and its label into the billing-code reply; either may be null and is
     * then passed as a null extra. A null input throws NullPointerException. result is always
     * true.
     */
    public static Intent cnvEventLoginResult2ResGetBillingCode(EventLoginResult eventLoginResult) {
    	Log.d(TAG, "cnvEventLoginResult2ResGetBillingCode");

        String billingCode = eventLoginResult.getBillingCode();
        String billingCodeLabel = eventLoginResult.getBillingCodeLabel();

        Intent it = new Intent("jp.co.velralio.advop.auth.SYS_RES_GET_BILLING_CODE");
        it.putExtra("result", true);
        it.putExtra("billingCode", billingCode);
        it.putExtra("billingCodeLabel", billingCodeLabel);

        return it;
    }
}
