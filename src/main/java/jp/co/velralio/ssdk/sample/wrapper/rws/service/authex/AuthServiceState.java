/*
 * Provides a read-only view of a decoded authentication-service state event, built from the map
 * GenericJsonDecoder.decodeToMap produces and read by AuthExListener.receive. Each nested class
 * wraps one JSON object map, and each getter reads one key. Strings come back through
 * getStringValue, and nested objects are wrapped in a new view on every call, or returned as null
 * when getObjectValue yields null. The tree runs data, authservice, then systemRestrict,
 * authServiceState and loginUser, with loginUser holding userAccount, restrictedFunc, userRole and
 * the restrictedExtApplication array. The classes here add no fields beyond the constants they
 * declare.
 */
package jp.co.velralio.ssdk.sample.wrapper.rws.service.authex;

import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.sample.wrapper.common.ArrayElement;
import jp.co.velralio.ssdk.sample.wrapper.common.Element;
import jp.co.velralio.ssdk.sample.wrapper.common.ResponseBody;

/**
 * MFPの状態モデルクラス。
 * イベントリスナーからのMFP状態通知にてモデル生成する。
 */
public class AuthServiceState extends Element implements ResponseBody {

    /**
     * Top-level key read by getData(). When it is missing, getData() returns null and no deeper
     * getter can be reached.
     */
    private static final String KEY_DATA = "data";

    public AuthServiceState(Map<String, Object> value) {
        super(value);
    }

    /**
     * A new Data wrapper is created on every call with nothing cached, so a caller chaining many
     * getters, as AuthExListener does, builds a fresh wrapper at each step.
     */
    public Data getData() {
        Map<String, Object> value = getObjectValue(KEY_DATA);
        return (value == null) ? null : new Data(value);
    }

    public static class Data extends Element {
        /**
         * The key is all lower-case ("authservice"), unlike the camel-case keys deeper in the
         * tree, and must match the JSON exactly.
         */
        private static final String KEY_AUTH_SERVICE = "authservice";

        public Data(Map<String, Object> value) {
            super(value);
        }

        public AuthService getAuthService() {
            Map<String, Object> value = getObjectValue(KEY_AUTH_SERVICE);
            return (value == null) ? null : new AuthService(value);
        }
    }

    public static class AuthService extends Element {
        private static final String KEY_SYSTEM_RESTRICT = "systemRestrict";
        private static final String KEY_AUTH_SERVICE_STATE = "authServiceState";
        private static final String KEY_LOGIN_USER = "loginUser";

        public AuthService(Map<String, Object> value) {
            super(value);
        }

        public SystemRestrict getSystemRestrict() {
            Map<String, Object> value = getObjectValue(KEY_SYSTEM_RESTRICT);
            return (value == null) ? null : new SystemRestrict(value);
        }

        /**
         * Wraps the authServiceState object. It shares its key name with the outer class but is
         * the inner record holding state, errorCode, supplicant and its own loginUser.
         */
        public AuthServiceStateInner getAuthServiceState() {
            Map<String, Object> value = getObjectValue(KEY_AUTH_SERVICE_STATE);
            return (value == null) ? null : new AuthServiceStateInner(value);
        }

        public LoginUser getLoginUser() {
            Map<String, Object> value = getObjectValue(KEY_LOGIN_USER);
            return (value == null) ? null : new LoginUser(value);
        }
    }

    public static class SystemRestrict extends Element {
        private static final String KEY_LOCKSTATE = "lockstate";

        /**
         * Values the lockstate field is compared against. getLockstate itself returns the raw
         * string without checking it against these.
         */
        public static final String LOCKSTATE_LOCK = "lock";
        public static final String LOCKSTATE_UNLOCK = "unlock";

        public SystemRestrict(Map<String, Object> value) {
            super(value);
        }

        public String getLockstate() {
            // lock ... システムロック中
            // unlock ... 未ロック状態
            return getStringValue(KEY_LOCKSTATE);
        }
    }

    public static class AuthServiceStateInner extends Element {
        private static final String KEY_STATE = "state";
        private static final String KEY_LOGIN_USER = "loginUser";
        private static final String KEY_ERROR_CODE = "errorCode";
        private static final String KEY_SUPPLICANT = "supplicant";

        /**
         * String values of the state field. getState returns the raw string, so a value not listed
         * here is still passed on unchanged by AuthExListener as the "state" extra.
         */
        public static final String STATE_LOGIN_STARTED = "login_started"; // ログイン開始
        public static final String STATE_USER_LOGIN = "user_login"; // ログイン終了
        public static final String STATE_LOGIN_CANCELLED = "login_cancelled"; // ログインキャンセル
        public static final String STATE_LOGIN_FAILED = "login_failed"; // ログインエラー
        public static final String STATE_LOGOUT_STARTED = "logout_started";
        public static final String STATE_USER_LOGOUT = "user_logout";
        public static final String STATE_LOGOUT_FAILED = "logout_failed";
        public static final String STATE_SYSTEM_STARTED = "system_started"; // システム起動
        public static final String STATE_SYSTEM_SHUTDOWN = "system_shutdown"; // システム停止
        public static final String STATE_CONFIG_CHANGED = "config_changed"; // 設定変更
        public static final String STATE_RESTRICTED_APPL = "restricted_appl"; // 排他アプリケーション起動
        public static final String STATE_UNRESTRICTED_APPL = "unrestricted_appl"; // 排他アプリケーション停止

        public AuthServiceStateInner(Map<String, Object> value) {
            super(value);
        }

        public String getState() {
            return getStringValue(KEY_STATE);
        }

        /**
         * A loginUser can appear here as well as directly under AuthService; AuthExListener reads
         * the one under AuthService.
         */
        public LoginUser getLoginUser() {
            Map<String, Object> value = getObjectValue(KEY_LOGIN_USER);
            return (value == null) ? null : new LoginUser(value);
        }

        public String getErrorCode() {
            return getStringValue(KEY_ERROR_CODE);
        }

        public Supplicant getSupplicant() {
            Map<String, Object> value = getObjectValue(KEY_SUPPLICANT);
            return (value == null) ? null : new Supplicant(value);
        }
    }

    public static class LoginUser extends Element {
        private static final String KEY_USER_ACCOUNT = "userAccount";
        private static final String KEY_RESTRICTED_FUNC = "restrictedFunc";
        private static final String KEY_USER_ROLE = "userRole";
        private static final String KEY_RESTRICTED_EXT_APPLICATION = "restrictedExtApplication";

        public LoginUser(Map<String, Object> value) {
            super(value);
        }

        public UserAccount getUserAccount() {
            Map<String, Object> value = getObjectValue(KEY_USER_ACCOUNT);
            return (value == null) ? null : new UserAccount(value);
        }

        public RestrictedFunc getRestrictedFunc() {
            Map<String, Object> value = getObjectValue(KEY_RESTRICTED_FUNC);
            return (value == null) ? null : new RestrictedFunc(value);
        }

        public UserRole getUserRole() {
            Map<String, Object> value = getObjectValue(KEY_USER_ROLE);
            return (value == null) ? null : new UserRole(value);
        }

        /**
         * Unlike the object getters, this reads an array through getArrayValue and wraps the list
         * of entry maps. It returns null when getArrayValue does, which AuthExListener forwards as
         * a null extra.
         */
        public RestrictedExtApplicationList getRestrictedExtApplication() {
            List<Map<String, Object>> value = getArrayValue(KEY_RESTRICTED_EXT_APPLICATION);
            return (value == null) ? null:new RestrictedExtApplicationList(value);
        }
    }

    public static class UserAccount extends Element {
        private static final String KEY_USER_ID   = "userID";
        private static final String KEY_USER_NAME = "userName";

        public UserAccount(Map<String, Object> value) {
            super(value);
        }

        public String getUserID() {
            return getStringValue(KEY_USER_ID);
        }

        public String getUserName() {
            return getStringValue(KEY_USER_NAME);
        }
    }

    public static class UserRole extends Element {
        public static final String KEY_ROLE_TYPE = "roleType";

        public UserRole(Map<String, Object> value) {
            super(value);
        }

        /**
         * Returns the array of role name strings without wrapping. Entries such as "user" or
         * "supervisor" are the keys AuthExListener converts to boolean extras.
         */
        public List<String> getRoleType() {
            return getArrayValue(KEY_ROLE_TYPE);
        }
    }

    public static class RestrictedFunc extends Element {
        public static final String KEY_COPIER = "copier";
        /**
         * The JSON key is all lower-case ("documentserver"), unlike the method name
         * getDocumentServer.
         */
        public static final String KEY_DOCUMENT_SERVER = "documentserver";
        public static final String KEY_FAX = "fax";
        public static final String KEY_SCANNER = "scanner";
        public static final String KEY_PRINTER = "printer";
        public static final String KEY_BROWSER = "browser";

        /**
         * Restriction values a function field may carry. The getters below return the raw string
         * without checking it against these.
         */
        public static final String VALUE_ALL = "all";
        public static final String VALUE_NONE = "none";
        public static final String VALUE_FULL_COLOR = "fullcolor";
        public static final String VALUE_AUTO_COLOR = "autocolor";
        public static final String VALUE_TWO_COLOR = "twocolor";
        public static final String VALUE_SIGNLE_COLOR = "singlecolor";
        public static final String VALUE_COLOR = "color";

        public RestrictedFunc(Map<String, Object> value) {
            super(value);
        }

        public String getCopier() {
            return getStringValue(KEY_COPIER);
        }

        public String getDocumentServer() {
            return getStringValue(KEY_DOCUMENT_SERVER);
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

    public static class RestrictedExtApplication extends Element {

        public static final String KEY_PRODUCT_ID = "productId";
        public static final String KEY_RESTRICTION = "restriction";

        public RestrictedExtApplication(Map<String, Object> value) {
            super(value);
        }

        public String getProductId() {
            return getStringValue(KEY_PRODUCT_ID);
        }

        public String getRestriction() {
            return getStringValue(KEY_RESTRICTION);
        }
    }

    public static class RestrictedExtApplicationList extends ArrayElement<RestrictedExtApplication> {
        public RestrictedExtApplicationList(List<Map<String, Object>> value) {
            super(value);
        }

        /**
         * Turns one entry map of the array into a RestrictedExtApplication. AuthExListener reads
         * the entries through size() and get(i) and keys them by productId.
         */
        protected RestrictedExtApplication createElement(Map<String, Object> value) {
            return new RestrictedExtApplication(value);
        }

    }

    public static class Supplicant extends Element {
        public static final String KEY_TERM = "term";
        public static final String KEY_DEVICE = "device";
        public static final String KEY_REQUEST_APPLICATION = "requestApplication";

        /**
         * Values of the term field; getTerm returns the raw string, for example "remote" or
         * "local".
         */
        public static final String TERM_REMOTE = "remote";
        public static final String TERM_LOCAL = "local";

        public static final String GLOBAL = "global";
        /**
         * Value of the device field when an IC card was used, as getDevice's own comment states.
         */
        public static final String DEVICE_ICCARD = "iccard";

        public Supplicant(Map<String, Object> value) {
            super(value);
        }

        public String getTerm() {
            // remote or local
            return getStringValue(KEY_TERM);
        }

        public String getDevice() {
            // ICカードの場合"iccard"
            return getStringValue(KEY_DEVICE);
        }

        public String getRequestApplication() {
            return getStringValue(KEY_REQUEST_APPLICATION);
        }
    }
}
