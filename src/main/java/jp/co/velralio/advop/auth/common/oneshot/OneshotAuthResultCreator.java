/*
 * Builds OneshotAuthResult objects for a one-shot authentication request. The failure factories
 * set the result to false and store the two package names and a reason string; the login-failed
 * variant also stores the fail code and NG reason. create fills a successful result from the
 * authentication response body: user ID, entry ID, token, one permission per device function
 * converted through PermissionUtils, a map of external application restrictions, and an "all"
 * permission for each recognised role.
 */
package jp.co.velralio.advop.auth.common.oneshot;

import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.auth.common.PermissionUtils;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.UserAuthRequestResponseBody;

public class OneshotAuthResultCreator {

    /**
     * Role strings are compared with a case-sensitive equals against each entry of the response's
     * role type list in setUserRole.
     */
    private static final String VALUE_CCS_USER_MACHINE_ADMIN = "machine_administrator";
    private static final String VALUE_CCS_USER_USER_ADMIN = "user_administrator";
    private static final String VALUE_CCS_USER_DOCUMENT_ADMIN = "document_administrator";
    private static final String VALUE_CCS_USER_NETWORK_ADMIN = "network_administrator";
    private static final String VALUE_CCS_SUPERVISOR = "supervisor";
    private static final String VALUE_CCS_USER = "user";

    static public OneshotAuthResult createFailResultByAppCancel(String packageName,String resultPackageName) {
        return createFailResult(packageName,resultPackageName,"APP_CANCEL");
    }

    static public OneshotAuthResult createFailResultByUserCancel(String packageName,String resultPackageName) {
        return createFailResult(packageName,resultPackageName,"USER_CANCEL");
    }

    static public OneshotAuthResult createFailResultBySystemCancel(String packageName,String resultPackageName) {
        return createFailResult(packageName,resultPackageName,"SYSTEM_CANCEL");
    }

    static public OneshotAuthResult createFailResultBySystemError(String packageName,String resultPackageName){
        return createFailResult(packageName,resultPackageName,"SYSTEM_ERROR");
    }

    /**
     * Does not go through createFailResult because it also records loginFailCode as the error code
     * and loginNgReason as the login fail reason, alongside the reason "LOGIN_FAILED".
     */
    static public OneshotAuthResult createFailResultByLoginFailed(String packageName,String resultPackageName, String  loginFailCode,int loginNgReason) {
        OneshotAuthResult result = new OneshotAuthResult();
        result.setPackageName(packageName);
        result.setResultPackageName(resultPackageName);
        result.setResult(false);
        result.setReason("LOGIN_FAILED");
        result.setLoginFailReason(loginNgReason);
        result.setErrorCode(loginFailCode);

        return result;
    }

    static public OneshotAuthResult createFailResultByBusy(String packageName,String resultPackageName) {
        return createFailResult(packageName,resultPackageName,"BUSY");
    }

    /**
     * Shared by the cancel, error and busy factories, which differ only in the reason; for example
     * createFailResultByBusy yields result false with reason "BUSY".
     */
    static private OneshotAuthResult createFailResult(String packageName,String resultPackage,String reason) {

        OneshotAuthResult result = new OneshotAuthResult();

        result.setPackageName(packageName);
        result.setResultPackageName(resultPackage);
        result.setResult(false);
        result.setReason(reason);
        result.setResultPackageName(resultPackage);

        return  result;
    }


    /**
     * Expects the response body and its user account, restricted function, external application
     * list and user role objects to be present, since each is dereferenced directly.
     */
    static public OneshotAuthResult create(String packageName,String resultPackageName,Response<UserAuthRequestResponseBody> response,String  password) {
        OneshotAuthResult result;
        result = new OneshotAuthResult();
        result.setPackageName(packageName);
        result.setResultPackageName(resultPackageName);
        result.setResult(true);
        result.setUserID(response.getBody().getUserAccount().getUserID());
        // The entry ID arrives as a string and is parsed to a long, so "42" becomes 42L; a
        // non-numeric value throws NumberFormatException.
        result.setEntryId(Long.parseLong(response.getBody().getEntryId()));
        result.setAuthToken(response.getBody().getAuthToken());

        // Copier and printer have their own converters; document server, fax, scanner and browser
        // share the generic one.
        result.setCopierPermission(PermissionUtils.convertCopierRestrictedFucnToPermission(response.getBody().getRestrictedFunc().getCopier()));
        result.setDocumentServerPermission(PermissionUtils.convertRestrictedFucnToPermission(response.getBody().getRestrictedFunc().getDocumentserver()));
        result.setFaxPermission(PermissionUtils.convertRestrictedFucnToPermission(response.getBody().getRestrictedFunc().getFax()));
        result.setPrinterPermission(PermissionUtils.convertPrinterRestrictedFucnToPermission(response.getBody().getRestrictedFunc().getPrinter()));
        result.setScannerPermission(PermissionUtils.convertRestrictedFucnToPermission(response.getBody().getRestrictedFunc().getScanner()));
        result.setBrowserPermission(PermissionUtils.convertRestrictedFucnToPermission(response.getBody().getRestrictedFunc().getBrowser()));

        UserAuthRequestResponseBody.RestrictedExtApplicationList restrictedExtApplicationList = response.getBody().getRestrictedExtApplication();
        // Collects product ID to restriction pairs. Null entries and entries missing either field
        // are skipped, and when a product ID repeats, the later entry replaces the earlier one in
        // the map.
        HashMap<String, String> restrictedExtApplicationMap = new HashMap<>();
        for (UserAuthRequestResponseBody.RestrictedExtApplication restrictedExtApplication : restrictedExtApplicationList) {
            if (restrictedExtApplication != null) {
                String productId = restrictedExtApplication.getProductId();
                String restriction = restrictedExtApplication.getRestriction();
                if (productId != null && restriction != null) {
                    restrictedExtApplicationMap.put(productId, restriction);
                }
            }
        }
        result.setSdkjPermission(PermissionUtils.convertSdkjRestrictionToPermission(restrictedExtApplicationMap));

        List<String> roleArray = response.getBody().getUserRole().getRoleType();
        // A null role list leaves every role permission unset. Unknown roles are ignored, so
        // ["supervisor", "user"] sets only the supervisor and certificate user permissions to
        // "all".
        if(roleArray != null)
        {
            for (int i = 0; i < roleArray.size(); i++) {
                setUserRole(roleArray.get(i),result);
            }
        }

        return result;
    }

    /**
     * Maps one role string to its permission setter; role must be non-null because equals is
     * called on it.
     */
    private static void setUserRole(String role,OneshotAuthResult result){

        if (role.equals(VALUE_CCS_USER_MACHINE_ADMIN)) {
            result.setMachineAdminPermission("all");
        } else if (role.equals(VALUE_CCS_USER_USER_ADMIN)) {
            result.setUserAdminPermission("all");
        } else if (role.equals(VALUE_CCS_USER_DOCUMENT_ADMIN)) {
            result.setDocumentAdminPermission("all");
        } else if (role.equals(VALUE_CCS_USER_NETWORK_ADMIN)) {
            result.setNetworkAdminPermission("all");
        } else if (role.equals(VALUE_CCS_SUPERVISOR)) {
            result.setSupervisorPermission("all");
        } else if (role.equals(VALUE_CCS_USER)) {
            result.setCertificateUserPermission("all");
        }
    }
}
