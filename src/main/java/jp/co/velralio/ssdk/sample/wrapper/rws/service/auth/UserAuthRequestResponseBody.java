/*
 * Exposes a decoded user authentication response map through getters only, with no setters. The
 * nested objects userAccount, restrictedFunc and userRole, and the restrictedExtApplication array,
 * are wrapped in typed element classes; a new wrapper is built on each call. Each of these getters
 * returns null when its key is absent rather than an empty wrapper. entryId and token are read as
 * plain strings.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.auth;

import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.ArrayElement;
import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

public class UserAuthRequestResponseBody extends Element implements ResponseBody {
    private static final String KEY_USER_ACCOUNT = "userAccount";
    private static final String KEY_RESTRICTED_FUNC = "restrictedFunc";
    private static final String KEY_USER_ROLE = "userRole";
    private static final String KEY_ENTRY_ID = "entryId";
    private static final String KEY_AUTH_TOKEN = "token";
    private static final String KEY_RESTRICTED_EXT_APPLICATION = "restrictedExtApplication";

    public UserAuthRequestResponseBody(Map<String, Object> values) {
        super(values);
    }

    /**
     * Returns null when the response has no userAccount object, so callers must check before
     * reading the user ID or name.
     */
    public UserAccount getUserAccount() {
        Map<String, Object> data = getObjectValue(KEY_USER_ACCOUNT);
        return data == null ? null : new UserAccount(data);
    }

    public RestrictedFunc getRestrictedFunc() {
        Map<String, Object> data = getObjectValue(KEY_RESTRICTED_FUNC);
        return data == null ? null : new RestrictedFunc(data);
    }

    public UserRole getUserRole() {
        Map<String, Object> data = getObjectValue(KEY_USER_ROLE);
        return data == null ? null : new UserRole(data);
    }

    /**
     * restrictedExtApplication is an array of objects, wrapped as a list whose entries become
     * RestrictedExtApplication through createElement. A missing key gives null, while an empty
     * array gives a non-null, empty wrapper.
     */
    public RestrictedExtApplicationList getRestrictedExtApplication() {
        List<Map<String, Object>> list = getArrayValue(KEY_RESTRICTED_EXT_APPLICATION);
        return list == null ? null : new RestrictedExtApplicationList(list);
    }

    public String getEntryId() {
        return getStringValue(KEY_ENTRY_ID);
    }

    /**
     * The value comes from the token key.
     */
    public String getAuthToken() {
        return getStringValue(KEY_AUTH_TOKEN);
    }

    public static class UserAccount extends Element {
        private static final String KEY_USER_ID = "userID";
        private static final String KEY_USER_NAME = "userName";

        public UserAccount(Map<String, Object> values) {
            super(values);
        }

        public String getUserID() {
            return getStringValue(KEY_USER_ID);
        }

        public String getUserName() {
            return getStringValue(KEY_USER_NAME);
        }
    }

    /**
     * Restriction values for copier, document server, fax, printer, scanner and browser. Each is
     * returned as the raw string from the response, with no parsing or defaulting here.
     */
    public static class RestrictedFunc extends Element {
        private static final String KEY_COPIER = "copier";
        private static final String KEY_DOCUMENTSERVER = "documentserver";
        private static final String KEY_FAX = "fax";
        private static final String KEY_PRINTER = "printer";
        private static final String KEY_SCANNER = "scanner";
        private static final String KEY_BROWSER = "browser";

        public RestrictedFunc(Map<String, Object> values) {
            super(values);
        }

        public String getCopier() {
            return getStringValue(KEY_COPIER);
        }

        public String getDocumentserver() {
            return getStringValue(KEY_DOCUMENTSERVER);
        }

        public String getFax() {
            return getStringValue(KEY_FAX);
        }

        public String getScanner() {
            return getStringValue(KEY_SCANNER);
        }

        public String getPrinter() {
            return getStringValue(KEY_PRINTER);
        }

        public String getBrowser() {
            return getStringValue(KEY_BROWSER);
        }
    }

    public static class UserRole extends Element {
        private static final String KEY_ROLE_TYPE = "roleType";

        public UserRole(Map<String, Object> values) {
            super(values);
        }

        /**
         * roleType is returned as the list stored under that key, not a copy built here.
         */
        public List<String> getRoleType() {
            return getArrayValue(KEY_ROLE_TYPE);
        }
    }

    public static class RestrictedExtApplicationList extends ArrayElement<RestrictedExtApplication> {
        public RestrictedExtApplicationList(List<Map<String, Object>> list) {
            super(list);
        }

        /**
         * Maps one raw array entry to its RestrictedExtApplication wrapper.
         */
        @Override
        protected RestrictedExtApplication createElement(Map<String, Object> element) {
            return new RestrictedExtApplication(element);
        }
    }

    /**
     * One restricted external application, given by its productId and restriction strings.
     */
    public static class RestrictedExtApplication extends Element {
        private static final String KEY_PRODUCT_ID = "productId";
        private static final String KEY_RESTRICTION = "restriction";

        public RestrictedExtApplication(Map<String, Object> values) {
            super(values);
        }

        public String getProductId() {
            return getStringValue(KEY_PRODUCT_ID);
        }

        public String getRestriction() {
            return getStringValue(KEY_RESTRICTION);
        }
    }

}
