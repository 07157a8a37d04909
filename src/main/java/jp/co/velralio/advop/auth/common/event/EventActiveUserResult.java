/*
 * Mutable carrier for a user-authentication reply: a success flag, error text, user identity, a
 * restriction string for each of copier, document server, scanner, fax, printer and browser, a
 * role list, six separate role flags, and a map of per-application restrictions. Each setter
 * stores its argument unchanged and returns this, so a responder can build the whole reply in one
 * chain, and readers pull fields back with the matching getters. Nothing ties fields together: the
 * role list and the role flags are set independently, and no value is checked against the allowed
 * strings.
 */
package jp.co.velralio.advop.auth.common.event;

import java.util.HashMap;
import java.util.List;

/**
 * ACTIVE_USER_RESULT イベント情報のGET、SET用のデータ
 * CEM応答内容。本クラスインスタンスは、ACTIVE_USER_RESPONSEのパケットへ格納され、通知される。
 */
public class EventActiveUserResult {

    /**
     * [必須] 応答結果
     * true : 成功、false : 失敗
     */
    private boolean result = false;

    /**
     * [任意] エラーステータス
     */
    private String errorMessage = null;

    /**
     * [必須] 利用者ID
     */
    private String userID = null;

    /**
     * [任意] 利用者名
     */
    private String userName = null;

    /**
     * [任意] コピー機能制限
     * "ALLOW"：使用可、"HALF"：一部制限、"DENY"：使用不可
     */
    private String restrictedFuncCopier = null;
    /**
     * [任意] ドキュメントサーバー機能制限
     * "ALLOW"：使用可、"HALF"：一部制限、"DENY"：使用不可
     */
    private String restrictedFuncDocumentServer = null;
    /**
     * [任意] スキャナー機能制限
     * "ALLOW"：使用可、"HALF"：一部制限、"DENY"：使用不可
     */
    private String restrictedFuncScanner = null;

    /**
     * [任意] ファクス機能制限
     * "ALLOW"：使用可、"HALF"：一部制限、"DENY"：使用不可
     */
    private String restrictedFuncFax = null;
    /**
     * [任意] プリンター機能制限
     * "ALLOW"：使用可、"HALF"：一部制限、"DENY"：使用不可
     */
    private String restrictedFuncPrinter = null;
    /**
     * [任意] ブラウザー機能制限
     * "ALLOW"：使用可、"HALF"：一部制限、"DENY"：使用不可
     */
    private String restrictedFuncBrowser = null;

    /**
     * [任意] 利用者権限(配列)
     */
    private List<String> userRole = null;

    /**
     * [任意] 利用者権限 機械管理者
     */
    private boolean userRoleMachineAdmin = false;
    /**
     * [任意] 利用者権限 ユーザ管理者
     */
    private boolean userRoleUserAdmin = false;
    /**
     * [任意] 利用者権限 文書管理者
     */
    private boolean userRoleDocumentAdmin = false;
    /**
     * [任意] 利用者権限 ネットワーク管理者
     */
    private boolean userRoleNetworkAdmin = false;
    /**
     * [任意] 利用者権限 管理者
     */
    private boolean userRoleSupervisor = false;
    /**
     * [任意] 利用者権限 一般利用者
     */
    private boolean userRoleUser = false;

    /**
     * [任意] 外部アプリケーションの制限
     * keyとvalueのセット
     * キーは外部アプリケーション製品ID
     * "ALLOW"：使用可、"HALF"：一部制限、"DENY"：使用不可
     */
    private HashMap<String, String> restrictedExtApplication = null;


    /**
     * エラーメッセージ([ERR]以降の文字列)の定義。
     * ユーザ認証レスポンスのerrorMessageパラメータにおいて、予め定義されている文字列は
     * こちらの定数を使用する。
     */
    public static final String VALUE_ERROR_OTHER = "other";

    /**
     * Defaults to false, so an object left unset reads as a failure.
     */
    public boolean isResult() {
        return result;
    }

    /**
     * Returns this so further setters can be chained.
     */
    public EventActiveUserResult setResult(boolean result) {
        this.result = result;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Stored as given; VALUE_ERROR_OTHER is the predefined value for this field, and null means
     * none was set.
     */
    public EventActiveUserResult setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * There is no check for null or empty input; the field stays null until this is called.
     */
    public EventActiveUserResult setUserID(String userID) {
        this.userID = userID;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public EventActiveUserResult setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getRestrictedFuncCopier() {
        return restrictedFuncCopier;
    }

    /**
     * Any string is accepted here and in the other restriction setters; the ALLOW, HALF and DENY
     * values are not enforced, and an unset restriction reads back as null.
     */
    public EventActiveUserResult setRestrictedFuncCopier(String restrictedFuncCopier) {
        this.restrictedFuncCopier = restrictedFuncCopier;
        return this;
    }

    public String getRestrictedFuncDocumentServer() {
        return restrictedFuncDocumentServer;
    }

    public EventActiveUserResult setRestrictedFuncDocumentServer(String restrictedFuncDocumentServer) {
        this.restrictedFuncDocumentServer = restrictedFuncDocumentServer;
        return this;
    }

    public String getRestrictedFuncScanner() {
        return restrictedFuncScanner;
    }

    public EventActiveUserResult setRestrictedFuncScanner(String restrictedFuncScanner) {
        this.restrictedFuncScanner = restrictedFuncScanner;
        return this;
    }

    public String getRestrictedFuncFax() {
        return restrictedFuncFax;
    }

    public EventActiveUserResult setRestrictedFuncFax(String restrictedFuncFax) {
        this.restrictedFuncFax = restrictedFuncFax;
        return this;
    }

    public String getRestrictedFuncPrinter() {
        return restrictedFuncPrinter;
    }

    public EventActiveUserResult setRestrictedFuncPrinter(String restrictedFuncPrinter) {
        this.restrictedFuncPrinter = restrictedFuncPrinter;
        return this;
    }

    public String getRestrictedFuncBrowser() {
        return restrictedFuncBrowser;
    }

    public EventActiveUserResult setRestrictedFuncBrowser(String restrictedFuncBrowser) {
        this.restrictedFuncBrowser = restrictedFuncBrowser;
        return this;
    }

    /**
     * Each role flag defaults to false and is independent of the others and of the userRole list,
     * so a reader sees only what the responder set explicitly.
     */
    public boolean isUserRoleMachineAdmin() {
        return userRoleMachineAdmin;
    }

    public EventActiveUserResult setUserRoleMachineAdmin(boolean userRoleMachineAdmin) {
        this.userRoleMachineAdmin = userRoleMachineAdmin;
        return this;
    }

    public boolean isUserRoleUserAdmin() {
        return userRoleUserAdmin;
    }

    public EventActiveUserResult setUserRoleUserAdmin(boolean userRoleUserAdmin) {
        this.userRoleUserAdmin = userRoleUserAdmin;
        return this;
    }

    public boolean isUserRoleDocumentAdmin() {
        return userRoleDocumentAdmin;
    }

    public EventActiveUserResult setUserRoleDocumentAdmin(boolean userRoleDocumentAdmin) {
        this.userRoleDocumentAdmin = userRoleDocumentAdmin;
        return this;
    }

    public boolean isUserRoleNetworkAdmin() {
        return userRoleNetworkAdmin;
    }

    public EventActiveUserResult setUserRoleNetworkAdmin(boolean userRoleNetworkAdmin) {
        this.userRoleNetworkAdmin = userRoleNetworkAdmin;
        return this;
    }

    public boolean isUserRoleSupervisor() {
        return userRoleSupervisor;
    }

    public EventActiveUserResult setUserRoleSupervisor(boolean userRoleSupervisor) {
        this.userRoleSupervisor = userRoleSupervisor;
        return this;
    }

    public boolean isUserRoleUser() {
        return userRoleUser;
    }

    public EventActiveUserResult setUserRoleUser(boolean userRoleUser) {
        this.userRoleUser = userRoleUser;
        return this;
    }

    /**
     * Returns the same list reference that was passed to setUserRole, or null if none was, so
     * changes made through it are seen through this object.
     */
    public List<String> getUserRole() {
        return userRole;
    }

    /**
     * Keeps the caller's list by reference rather than copying it.
     */
    public EventActiveUserResult setUserRole(List<String> userRole) {
        this.userRole = userRole;
        return this;
    }

    /**
     * Returns the stored map itself, or null when setRestrictedExtApplication was never called.
     */
    public HashMap<String, String> getRestrictedExtApplication() {
        return restrictedExtApplication;
    }

    /**
     * Stores the caller's map by reference, so later edits to that map change this result too.
     */
    public EventActiveUserResult setRestrictedExtApplication(HashMap<String, String> restrictedExtApplication) {
        this.restrictedExtApplication = restrictedExtApplication;
        return this;
    }
}
