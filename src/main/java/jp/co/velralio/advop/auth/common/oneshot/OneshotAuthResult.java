/*
 * Carries one oneshot auth outcome from a task to OneshotAuthManager, which turns it into a reply
 * broadcast. result decides which fields matter. On failure, reason holds one of the Reason codes.
 * On success, the user identity, token and permission fields are read and sent. Admin permissions
 * default to NONE, while the other permissions default to null.
 */
package jp.co.velralio.advop.auth.common.oneshot;

import java.util.HashMap;

public class OneshotAuthResult {

	/**
	 * These are values for the permission fields; the admin permissions start at NONE.
	 */
	static final String NONE = "none";
	static final String ALL = "all";

	// 認証失敗理由定義。
	public static class Reason {
		/**
		 * Reason codes are plain strings, so the manager puts them into the reply's reason extra
		 * unchanged.
		 */
		public static final String LOGIN_FAILED	= "LOGIN_FAILED";	// ログイン失敗。
		public static final String SYSTEM_ERROR = "SYSTEM_ERROR";	// システムエラー。
		public static final String USER_CANCEL = "USER_CANCEL";		// ユーザ操作による中断。
		public static final String APP_CANCEL = "APP_CANCEL";		// アプリケーションからの中断指示による中断。
		public static final String SYSTEM_CANCEL = "SYSTEM_CANCEL";	// システムによる中断。
		public static final String BUSY = "BUSY";					// 処理中。
	}

	private String packageName = null;			// ワンショット認証要求送信パッケージ名。
	private String resultPackageName = null;	// ワンショット認証結果受取パッケージ名。
	/**
	 * Defaults to false, so a result whose outcome is never set counts as a failure.
	 */
	private boolean result = false;		// ワンショット認証成否結果。
	private String  reason = null;		// 失敗時の理由コード。
	/**
	 * loginFailReason defaults to 0 and errorCode to an empty string; neither is included in the
	 * reply broadcast.
	 */
	private int loginFailReason = 0;	//ログイン失敗のさいの理由コード
	private String errorCode = "";	//エラーコード

	// 以下、認証成功した場合に格納される情報。
	private String userID = null;							// ユーザID。
	/**
	 * Stays 0 until set; it is sent as a long extra on success.
	 */
	private long entryId = 0;									// エントリID。
	/**
	 * Sent in the reply, but masked in the manager's debug log.
	 */
	private String authToken = null;						// 認証トークン。
	private String copierPermission = null;					// コピー権限。
	private String printerPermission = null;				// プリンタ権限。
	private String scannerPermission = null;				// スキャナ権限。
	private String documentServerPermission = null;			// 文書蓄積権限。
	private String faxPermission = null;					// Fax権限。
	private String browserPermission = null;
	/**
	 * Null until set. It is sent as a Serializable extra, because HashMap implements Serializable.
	 */
	private HashMap<String, String> sdkjPermission = null;
	/**
	 * Admin permissions start at NONE rather than null, so a successful result that never sets
	 * them still broadcasts "none".
	 */
	private String machineAdminPermission = NONE;	// マシン管理者権限。
	private String userAdminPermission = NONE;		// ユーザ管理者権限。
	private String documentAdminPermission = NONE;	// 文書管理管理者権限。
	private String networkAdminPermission = NONE;	// ネットワーク管理者権限。
	private String supervisorPermission = NONE;		// スーパーバイザー権限。
	private String certificateUserPermission = NONE;		// 証明書発行権限。

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getResultPackageName() {
		return resultPackageName;
	}

	public void setResultPackageName(String resultPackageName) {
		this.resultPackageName = resultPackageName;
	}

	/**
	 * The manager reads this both for the result extra and to choose between the success extras
	 * and the failure extras.
	 */
	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public int getLoginFailReason() {
		return this.loginFailReason;
	}

	public void setLoginFailReason(int loginFailReason) {
		this.loginFailReason = loginFailReason;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public long getEntryId() {
		return entryId;
	}

	public void setEntryId(long entryId) {
		this.entryId = entryId;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getCopierPermission() {
		return copierPermission;
	}

	public void setCopierPermission(String copierPermission) {
		this.copierPermission = copierPermission;
	}

	public String getPrinterPermission() {
		return printerPermission;
	}

	public void setPrinterPermission(String printerPermission) {
		this.printerPermission = printerPermission;
	}

	public String getScannerPermission() {
		return scannerPermission;
	}

	public void setScannerPermission(String scannerPermission) {
		this.scannerPermission = scannerPermission;
	}

	public String getDocumentServerPermission() {
		return documentServerPermission;
	}

	public void setDocumentServerPermission(String documentServerPermission) {
		this.documentServerPermission = documentServerPermission;
	}

	public String getFaxPermission() {
		return faxPermission;
	}

	public void setFaxPermission(String faxPermission) {
		this.faxPermission = faxPermission;
	}

	public String getBrowserPermission() {
		return browserPermission;
	}

	public void setBrowserPermission(String browserPermission) {
		this.browserPermission = browserPermission;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller show up in this result.
	 */
	public HashMap<String, String> getSdkjPermission() {
		return sdkjPermission;
	}

	/**
	 * Stores the caller's map by reference without copying it.
	 */
	public void setSdkjPermission(HashMap<String, String> sdkjPermission) {
		this.sdkjPermission = sdkjPermission;
	}

	public String getMachineAdminPermission() {
		return machineAdminPermission;
	}

	public void setMachineAdminPermission(String machineAdminPermission) {
		this.machineAdminPermission = machineAdminPermission;
	}

	public String getUserAdminPermission() {
		return userAdminPermission;
	}

	public void setUserAdminPermission(String userAdminPermission) {
		this.userAdminPermission = userAdminPermission;
	}

	public String getDocumentAdminPermission() {
		return documentAdminPermission;
	}

	public void setDocumentAdminPermission(String documentAdminPermission) {
		this.documentAdminPermission = documentAdminPermission;
	}

	public String getNetworkAdminPermission() {
		return networkAdminPermission;
	}

	public void setNetworkAdminPermission(String networkAdminPermission) {
		this.networkAdminPermission = networkAdminPermission;
	}

	public String getSupervisorPermission() {
		return supervisorPermission;
	}

	public void setSupervisorPermission(String supervisorPermission) {
		this.supervisorPermission = supervisorPermission;
	}

	public String getCertificateUserPermission() {
		return certificateUserPermission;
	}

	public void setCertificateUserPermission(String certificateUserPermission) {
		this.certificateUserPermission = certificateUserPermission;
	}


}
