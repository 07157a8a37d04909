package jp.co.velralio.advop.auth.common.event;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * イベント Login実行結果を表すクラス
 *
 */
public class EventLoginResult {

	// 直接ログイン時のリクエスト ID
	public static final String REQUEST_ID_DIRECT = "-1";

	/**
	 * Only OK or NG. mResult stays null until setResult runs, so readers must handle null as a
	 * third case; toString then prints "null".
	 */
	public static enum Result {
		/** OK */
		OK,
		/** NG */
		NG
	}

	/** Login 結果（必須） */
	private Result mResult;

	/** 結果コード */
	private String mError;

	/** Login 前エラー 理由 */
	private String mFailReason;

	/** リクエスト ID */
	private String mRequestID;

	/** ユーザID */
	private String mUserID;

	/** パスワード */
	private String mPassword;

	/** パスワード変更OK/NG フラグ */
	private boolean mPasswordWrite;

	/** ユーザ名 */
	private String mUserName;

	/** ユーザ名 変更OK/NG フラグ */
	private boolean mUserNameWrite;

	/** 表示名 */
	private String mDisplayName;

	/** 表示名 変更OK/NG フラグ */
	private boolean mDisplayNameWrite;

	/** シリアルID */
	private String mSerialID;

	/** シリアルID 変更OK/NG フラグ */
	private boolean mSerialIDWrite;

	/** 送信先 Eメールアドレス */
	private String mEmail;

	/** 送信先 Eメールアドレス 変更OK/NG フラグ */
	private boolean mEmailWrite;

	/** 送信先 FAX番号 */
	private String mFaxNumber;

	/** 送信先 FAX番号 変更OK/NG フラグ */
	private boolean mFaxNumberWrite;

	/** 課金コード */
	private String mBillingCode;

	/** 課金コードラベル */
	private String mBillingCodeLabel;

	/** 送信先ファイル保存先フォルダ */
	private String mSmbFolderPath;

	/** 送信先ファイル保存先フォルダ 変更OK/NG フラグ */
	private boolean mSmbFolderPathWrite;

	/** ファイルアップロード先ID */
	private String mFolderPathId;

	/** ファイルアップロード先ID 変更OK/NG フラグ */
	private boolean mFolderPathIdWrite;

	/** ファイルアップロード先パスワード */
	private String mFolderPathPassword;

	/** ファイルアップロード先パスワード 変更OK/NG フラグ */
	private boolean mFolderPathPasswordWrite;

	/** コピー機能制限種別（コピーの制限を表す） */
	private RestrictedFuncCopy mRestrictedFuncCopy;

	/** ドキュメントサーバ機能制限種別（ドキュメントサーバの制限を表す） */
	private RestrictedFuncDocumentServer mRestrictedFuncDocumentServer;

	/** FAX機能制限種別（FAXの制限を表す） */
	private RestrictedFuncFax mRestrictedFuncFax;

	/** スキャナ機能制限種別（スキャナの制限を表す） */
	private RestrictedFuncScanner mRestrictedFuncScanner;

	/** プリンタ機能制限種別（プリンタの制限を表す） */
	private RestrictedFuncPrinter mRestrictedFuncPrinter;

	/** ブラウザ機能制限種別（ブラウザの制限を表す） */
	private RestrictedFuncBrowser mRestrictedFuncBrowser;

	/** アプリケーションの機能制限 */
	private HashMap<String, String> mRestrictedExtApplication;

	/** 認証成功時に次画面に遷移するアプリ */
	private String mUserCustomizePriorityAppId;

	/** ロール */
	private ArrayList<String> mRoleTypeArray;

	/** コピー機能制限種別 */
	public static enum RestrictedFuncCopy {
		/** 制限なし */
		NONE,
		/** モノクロ機能制限 */
		SINGLE_COLOR,
		/** 2色カラー機能制限 */
		TWO_COLOR,
		/** 自動カラー機能制限 */
		AUTO_COLOR,
		/** フルカラー機能制限 */
		FULL_COLOR,
		/** コピー禁止 */
		ALL
	}

	/** ドキュメントサーバ機能制限種別 */
	public static enum RestrictedFuncDocumentServer {
		/** 制限なし */
		NONE,
		/** 全機能制限 */
		ALL
	}

	/** FAX機能制限種別 */
	public static enum RestrictedFuncFax {
		/** 制限なし */
		NONE,
		/** FAX禁止 */
		ALL
	}

	/** スキャナ機能制限種別 */
	public static enum RestrictedFuncScanner {
		/** 制限なし */
		NONE,
		/** スキャン禁止 */
		ALL
	}

	/** プリンタ機能制限種別 */
	public static enum RestrictedFuncPrinter {
		/** 制限なし */
		NONE,
		/** 2色カラー機能制限 */
		TWO_COLOR,
		/** フルカラー機能制限 */
		COLOR,
		/** プリント禁止 */
		ALL
	}

	/** ブラウザ機能制限種別 */
	public static enum RestrictedFuncBrowser {
		/** 制限なし */
		NONE,
		/** ブラウザ禁止 */
		ALL
	}

	/**
	 * リクエスト IDを取得します。
	 *
	 * @return resuestID リクエスト ID
	 */
	public String getRequestID() {
		// REQUEST_ID_DIRECT ("-1") marks a direct login instead of a reply to a request. Compare
		// with equals, since both are Strings.
		return mRequestID;
	}

	/**
	 * 認証要求のリクエスト IDを設定します。
	 *
	 * @param authRequestID
	 *            リクエスト ID
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRequestID(String authRequestID) {
		// Stored as given, null or empty included. Like every setter in this class it returns
		// this, so calls can be chained in one expression.
		this.mRequestID = authRequestID;
		return this;
	}

	/**
	 * Login 結果を取得します。
	 *
	 * @return result Login 結果
	 */
	public Result getResult() {
		return mResult;
	}

	/**
	 * Login結果を設定します。（必須）
	 *
	 * @param result
	 *            Login 結果
	 * @return イベントログイン結果
	 */
	public EventLoginResult setResult(Result result) {
		// Marked required, but this class does not check it. Whoever builds the event must call
		// this before passing it on.
		this.mResult = result;
		return this;
	}

	/**
	 * 結果コードを取得します。
	 *
	 * @return error 結果コード
	 */
	public String getError() {
		return mError;
	}

	/**
	 * 結果コードを設定します。
	 *
	 * @param error
	 *            結果コード
	 * @return イベントログイン結果
	 */
	public EventLoginResult setError(String error) {
		// A result code, kept apart from mFailReason, which is set through setFailReason. toString
		// prints this one but not the fail reason.
		this.mError = error;
		return this;
	}

	/**
	 * ユーザ IDを取得します。
	 *
	 * @return userID ユーザ ID
	 */
	public String getUserID() {
		return mUserID;
	}

	/**
	 * 入力されたユーザ IDを設定します。（必須）
	 *
	 * @param userID
	 *            ユーザ ID
	 * @return イベントログイン結果
	 */
	public EventLoginResult setUserID(String userID) {
		// Printed in clear by toString, unlike the password.
		this.mUserID = userID;
		return this;
	}

	/**
	 * パスワードを取得します。
	 *
	 * @return password パスワード
	 */
	public String getPassword() {
		// Returns the stored text itself; only toString masks it.
		return mPassword;
	}

	/**
	 * 入力されたパスワードを設定します。（必須）
	 *
	 * @param password
	 *            パスワード
	 * @return イベントログイン結果
	 */
	public EventLoginResult setPassword(String password) {
		this.mPassword = password;
		return this;
	}

	/**
	 * パスワード変更OK/NG フラグを取得します。
	 *
	 * @return passwordWrite パスワード変更OK/NG フラグ
	 */
	public boolean getPasswordWrite() {
		// Each *Write flag is a primitive boolean, so a flag never set reads false, the same as an
		// explicit NG. A reader cannot tell the two apart.
		return mPasswordWrite;
	}

	/**
	 * パスワード変更OK/NG フラグを設定します。（必須）
	 *
	 * @param passwordWrite
	 *            パスワード変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setPasswordWrite(boolean passwordWrite) {
		// Passing false gives the same state as never calling this.
		this.mPasswordWrite = passwordWrite;
		return this;
	}

	/**
	 * ユーザ名を取得します。
	 *
	 * @return userName ユーザ名
	 */
	public String getUserName() {
		return mUserName;
	}

	/**
	 * ユーザ名を設定します。（必須）
	 *
	 * @param userName
	 *            ユーザ名
	 * @return イベントログイン結果
	 */
	public EventLoginResult setUserName(String userName) {
		this.mUserName = userName;
		return this;
	}

	/**
	 * ユーザ名変更OK/NG フラグを取得します。
	 *
	 * @return userNameWrite ユーザ名変更OK/NG フラグ
	 */
	public boolean getUserNameWrite() {
		return mUserNameWrite;
	}

	/**
	 * ユーザ名変更OK/NG フラグを設定します。（必須）
	 *
	 * @param userNameWrite
	 *            ユーザ名変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setUserNameWrite(boolean userNameWrite) {
		this.mUserNameWrite = userNameWrite;
		return this;
	}

	/**
	 * 表示名を取得します。
	 *
	 * @return displayName 表示名
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * 表示名を設定します。（必須）
	 *
	 * @param displayName
	 *            表示名
	 * @return イベントログイン結果
	 */
	public EventLoginResult setDisplayName(String displayName) {
		this.mDisplayName = displayName;
		return this;
	}

	/**
	 * 表示名変更OK/NG フラグを取得します。
	 *
	 * @return displayNameWrite 表示名変更OK/NG フラグ
	 */
	public boolean getDisplayNameWrite() {
		return mDisplayNameWrite;
	}

	/**
	 * 表示名変更OK/NG フラグを設定します。（必須）
	 *
	 * @param displayNameWrite
	 *            表示名変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setDisplayNameWrite(boolean displayNameWrite) {
		this.mDisplayNameWrite = displayNameWrite;
		return this;
	}

	/**
	 * シリアルIDを取得します。
	 *
	 * @return serialID シリアルID
	 */
	public String getSerialID() {
		return mSerialID;
	}

	/**
	 * シリアルIDを設定します。（必須）
	 *
	 * @param serialID
	 *            シリアルID
	 * @return イベントログイン結果
	 */
	public EventLoginResult setSerialID(String serialID) {
		this.mSerialID = serialID;
		return this;
	}

	/**
	 * シリアルID変更OK/NG フラグを取得します。
	 *
	 * @return serialIDWrite シリアルID変更OK/NG フラグ
	 */
	public boolean getSerialIDWrite() {
		return mSerialIDWrite;
	}

	/**
	 * シリアルID変更OK/NG フラグを設定します。（必須）
	 *
	 * @param serialIDWrite
	 *            シリアルID変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setSerialIDWrite(boolean serialIDWrite) {
		this.mSerialIDWrite = serialIDWrite;
		return this;
	}

	/**
	 * 送信先 Eメールアドレスを取得します。
	 *
	 * @return email 送信先 Eメールアドレス
	 */
	public String getEmail() {
		return mEmail;
	}

	/**
	 * 送信先 Eメールアドレスを設定します。（必須）
	 *
	 * @param email
	 *            送信先 Eメールアドレス
	 * @return イベントログイン結果
	 */
	public EventLoginResult setEmail(String email) {
		this.mEmail = email;
		return this;
	}

	/**
	 * 送信先 Eメールアドレス変更OK/NG フラグを取得します。
	 *
	 * @return emailWrite 送信先 Eメールアドレス変更OK/NG フラグ
	 */
	public boolean getEmailWrite() {
		return mEmailWrite;
	}

	/**
	 * 送信先 Eメールアドレス変更OK/NG フラグを設定します。（必須）
	 *
	 * @param emailWrite
	 *            送信先 Eメールアドレス変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setEmailWrite(boolean emailWrite) {
		this.mEmailWrite = emailWrite;
		return this;
	}

	/**
	 * 送信先 FAX番号を取得します。
	 *
	 * @return faxNumber 送信先 FAX番号
	 */
	public String getFaxNumber() {
		return mFaxNumber;
	}

	/**
	 * 送信先 FAX番号を設定します。（必須）
	 *
	 * @param faxNumber
	 *            送信先 FAX番号
	 * @return イベントログイン結果
	 */
	public EventLoginResult setFaxNumber(String faxNumber) {
		this.mFaxNumber = faxNumber;
		return this;
	}

	/**
	 * 送信先 FAX番号変更OK/NG フラグを取得します。
	 *
	 * @return faxNumberWrite 送信先 FAX番号変更OK/NG フラグ
	 */
	public boolean getFaxNumberWrite() {
		return mFaxNumberWrite;
	}

	/**
	 * 送信先 FAX番号変更OK/NG フラグを設定します。（必須）
	 *
	 * @param faxNumberWrite
	 *            送信先 FAX番号変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setFaxNumberWrite(boolean faxNumberWrite) {
		this.mFaxNumberWrite = faxNumberWrite;
		return this;
	}

	/**
	 * 送信先 課金コードを取得します。
	 *
	 * @return billingCode 送信先 課金コード
	 */
	public String getBillingCode() {
		// Optional, unlike most fields above, so null is a normal value here. toString prints it
		// in clear.
		return mBillingCode;
	}

	/**
	 * 送信先 課金コードを設定します。
	 *
	 * @param billingCode
	 *            送信先 課金コード
	 * @return イベントログイン結果
	 */
	public EventLoginResult setBillingCode(String billingCode) {
		this.mBillingCode = billingCode;
		return this;
	}

	/**
	 * 課金コードラベルを取得します。
	 *
	 * @return billingCodeLabel 課金コードラベル
	 */
	public String getBillingCodeLabel() {
		return mBillingCodeLabel;
	}

	/**
	 * 課金コードラベルを設定します。
	 *
	 * @param billingCodeLabel
	 *            課金コードラベル
	 * @return イベントログイン結果
	 */
	public EventLoginResult setBillingCodeLabel(String billingCodeLabel) {
		this.mBillingCodeLabel = billingCodeLabel;
		return this;
	}

	/**
	 * 送信先ファイル保存先フォルダを取得します。
	 *
	 * @return smbFolderPath 送信先ファイル保存先フォルダ
	 */
	public String getSmbFolderPath() {
		// toString prints neither this path nor its write flag.
		return mSmbFolderPath;
	}

	/**
	 * 送信先ファイル保存先フォルダを設定します。
	 *
	 * @param smbFolderPath
	 *            送信先ファイル保存先フォルダ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setSmbFolderPath(String smbFolderPath) {
		this.mSmbFolderPath = smbFolderPath;
		return this;
	}

	/**
	 * 送信先ファイル保存先フォルダ変更OK/NG フラグを取得します。
	 *
	 * @return smbFolderPathWrite 送信先ファイル保存先フォルダ変更OK/NG フラグ
	 */
	public boolean getSmbFolderPathWrite() {
		return mSmbFolderPathWrite;
	}

	/**
	 * 送信先ファイル保存先フォルダ変更OK/NG フラグを設定します。（必須）
	 *
	 * @param smbFolderPathWrite
	 *            送信先ファイル保存先フォルダ変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setSmbFolderPathWrite(boolean smbFolderPathWrite) {
		this.mSmbFolderPathWrite = smbFolderPathWrite;
		return this;
	}

	/**
	 * ファイルアップロード先IDを取得します。
	 *
	 * @return folderPathId ファイルアップロード先ID
	 */
	public String getFolderPathId() {
		// The folder ID, its password and both of their write flags are all left out of toString.
		return mFolderPathId;
	}

	/**
	 * ファイルアップロード先IDを設定します。（必須）
	 *
	 * @param folderPathId
	 *            ファイルアップロード先ID
	 * @return イベントログイン結果
	 */
	public EventLoginResult setFolderPathId(String folderPathId) {
		this.mFolderPathId = folderPathId;
		return this;
	}

	/**
	 * ファイルアップロード先ID変更OK/NG フラグを取得します。
	 *
	 * @return folderPathIdWrite ファイルアップロード先ID変更OK/NG フラグ
	 */
	public boolean getFolderPathIdWrite() {
		return mFolderPathIdWrite;
	}

	/**
	 * ファイルアップロード先ID変更OK/NG フラグを設定します。（必須）
	 *
	 * @param folderPathIdWrite
	 *            ファイルアップロード先ID変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setFolderPathIdWrite(boolean folderPathIdWrite) {
		this.mFolderPathIdWrite = folderPathIdWrite;
		return this;
	}

	/**
	 * ファイルアップロード先パスワードを取得します。
	 *
	 * @return folderPathPassword ファイルアップロード先パスワード
	 */
	public String getFolderPathPassword() {
		// A second secret besides mPassword. toString leaves it out completely, neither masked nor
		// in clear.
		return mFolderPathPassword;
	}

	/**
	 * ファイルアップロード先パスワードを設定します。（必須）
	 *
	 * @param folderPathPassword
	 *            ファイルアップロード先パスワード
	 * @return イベントログイン結果
	 */
	public EventLoginResult setFolderPathPassword(String folderPathPassword) {
		this.mFolderPathPassword = folderPathPassword;
		return this;
	}

	/**
	 * ファイルアップロード先パスワード変更OK/NG フラグを取得します。
	 *
	 * @return folderPathPasswordWrite ファイルアップロード先パスワード変更OK/NG フラグ
	 */
	public boolean getFolderPathPasswordWrite() {
		return mFolderPathPasswordWrite;
	}

	/**
	 * ファイルアップロード先パスワード変更OK/NG フラグを設定します。（必須）
	 *
	 * @param folderPathPasswordWrite
	 *            ファイルアップロード先パスワード変更OK/NG フラグ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setFolderPathPasswordWrite(
			boolean folderPathPasswordWrite) {
		this.mFolderPathPasswordWrite = folderPathPasswordWrite;
		return this;
	}

	/**
	 * コピー機能制限種別を取得します。
	 *
	 * @return restrictedFuncCopy コピー機能制限種別
	 */
	public RestrictedFuncCopy getRestrictedFuncCopy() {
		// EventNotifyState declares its own RestrictedFuncCopy with the same constants in the same
		// order, but the two are distinct types. Moving a value across needs a mapping such as
		// valueOf(name()), which throws IllegalArgumentException for a name missing on the other
		// side.
		return mRestrictedFuncCopy;
	}

	/**
	 * コピー機能制限種別を設定します。
	 *
	 * @param restrictedFuncCopy
	 *            コピー機能制限種別
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRestrictedFuncCopy(
			RestrictedFuncCopy restrictedFuncCopy) {
		// null is a separate state from NONE; nothing here turns one into the other.
		this.mRestrictedFuncCopy = restrictedFuncCopy;
		return this;
	}

	/**
	 * ドキュメントサーバ機能制限種別を取得します。
	 *
	 * @return restrictedFuncDocumentServer ドキュメントサーバ機能制限種別
	 */
	public RestrictedFuncDocumentServer getRestrictedFuncDocumentServer() {
		return mRestrictedFuncDocumentServer;
	}

	/**
	 * ドキュメントサーバ機能制限種別を設定します。
	 *
	 * @param restrictedFuncDocumentServer
	 *            ドキュメントサーバ機能制限種別
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRestrictedFuncDocumentServer(
			RestrictedFuncDocumentServer restrictedFuncDocumentServer) {
		this.mRestrictedFuncDocumentServer = restrictedFuncDocumentServer;
		return this;
	}

	/**
	 * FAX機能制限種別を取得します。
	 *
	 * @return restrictedFuncFax FAX機能制限種別
	 */
	public RestrictedFuncFax getRestrictedFuncFax() {
		return mRestrictedFuncFax;
	}

	/**
	 * FAX機能制限種別を設定します。
	 *
	 * @param restrictedFuncFax
	 *            FAX機能制限種別
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRestrictedFuncFax(
			RestrictedFuncFax restrictedFuncFax) {
		this.mRestrictedFuncFax = restrictedFuncFax;
		return this;
	}

	/**
	 * スキャナ機能制限種別を取得します。
	 *
	 * @return restrictedFuncScanner スキャナ機能制限種別
	 */
	public RestrictedFuncScanner getRestrictedFuncScanner() {
		return mRestrictedFuncScanner;
	}

	/**
	 * スキャナ機能制限種別を設定します。
	 *
	 * @param restrictedFuncScanner
	 *            スキャナ機能制限種別
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRestrictedFuncScanner(
			RestrictedFuncScanner restrictedFuncScanner) {
		this.mRestrictedFuncScanner = restrictedFuncScanner;
		return this;
	}

	/**
	 * プリンタ機能制限種別を取得します。
	 *
	 * @return restrictedFuncPrinter プリンタ機能制限種別
	 */
	public RestrictedFuncPrinter getRestrictedFuncPrinter() {
		// This enum has COLOR where RestrictedFuncCopy has FULL_COLOR, and it has no SINGLE_COLOR
		// or AUTO_COLOR. Copy and printer values therefore cannot share one mapping by name.
		return mRestrictedFuncPrinter;
	}

	/**
	 * プリンタ機能制限種別を設定します。
	 *
	 * @param restrictedFuncPrinter
	 *            プリンタ機能制限種別
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRestrictedFuncPrinter(
			RestrictedFuncPrinter restrictedFuncPrinter) {
		this.mRestrictedFuncPrinter = restrictedFuncPrinter;
		return this;
	}

	/**
	 * ブラウザ機能制限種別を取得します。
	 *
	 * @return restrictedFuncBrowser ブラウザ機能制限種別
	 */
	public RestrictedFuncBrowser getRestrictedFuncBrowser() {
		return mRestrictedFuncBrowser;
	}

	/**
	 * ブラウザ機能制限種別を設定します。
	 *
	 * @param restrictedFuncBrowser
	 *            ブラウザ機能制限種別
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRestrictedFuncBrowser(
			RestrictedFuncBrowser restrictedFuncBrowser) {
		this.mRestrictedFuncBrowser = restrictedFuncBrowser;
		return this;
	}

	/**
	 * Login前エラー 理由を設定します。
	 *
	 * @param failReason
	 *            Login前エラー 理由
	 * @return イベントログイン結果
	 */
	public EventLoginResult setFailReason(String failReason) {
		this.mFailReason = failReason;
		return this;
	}

	/**
	 * Login前エラー 理由を取得します。
	 *
	 */
	public String getFailReason() {
		// Separate from mError and never printed by toString, so it is seen only through this
		// getter.
		return mFailReason;
	}

	/**
	 * アプリケーションの機能制限を取得します。
	 *
	 * @return restrictedExtApplication アプリケーションの機能制限
	 */
	public HashMap<String, String> getRestrictedExtApplication() {
		// Returns the stored map itself, not a copy. Changes made through it change this result.
		return mRestrictedExtApplication;
	}

	/**
	 * アプリケーションの機能制限を設定します。
	 *
	 * @param restrictedExtApplication
	 *            アプリケーションの機能制限
	 * @return イベントログイン結果
	 */
	public EventLoginResult setRestrictedExtApplication(
			HashMap<String, String> restrictedExtApplication) {
		// Keeps the caller's map by reference, so later changes by the caller show through here.
		// null is accepted and printed as null.
		this.mRestrictedExtApplication = restrictedExtApplication;
		return this;
	}

	/**
	 * 認証成功時に次画面に遷移するアプリ設定を設定します。
	 *
	 * @param userCustomizePriorityAppId
	 *            認証成功時に次画面に遷移するアプリ
	 * @return イベントログイン結果
	 */
	public EventLoginResult setUserCustomizePriorityAppId(
			String userCustomizePriorityAppId) {
		this.mUserCustomizePriorityAppId = userCustomizePriorityAppId;
		return this;
	}

	/**
	 * 認証成功時に次画面に遷移するアプリ設定を取得します。
	 *
	 */
	public String getUserCustomizePriorityAppId() {
		return mUserCustomizePriorityAppId;
	}

	/**
	 * ロールを設定します。
	 *
	 * @param roleTypeArray
	 *            ロールのリスト
	 * @return イベントログイン結果
	 */
	public EventLoginResult setUserCustomizeRoleType(
			ArrayList<String> roleTypeArray) {
		// Stores the list itself in mRoleTypeArray. Order and duplicates stay as the caller gave
		// them, and later changes to the list show through.
		this.mRoleTypeArray = roleTypeArray;
		return this;
	}

	/**
	 * ロールを取得します。
	 *
	 */
	public ArrayList<String> getUserCustomizeRoleType() {
		// Returns the same list instance that was set, or null if the setter never ran.
		return mRoleTypeArray;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// One-line form for logs. Only the fields appended below appear; the fail reason, every
		// *Write flag, and the folder path, ID and password are not printed.
		StringBuilder ret = new StringBuilder();
		ret.append("EventLoginResult[");
		ret.append("mRequestID[" + mRequestID + "], ");
		ret.append("mResult[" + mResult + "], ");
		ret.append("mError[" + mError + "], ");
		ret.append("mUserID[" + mUserID + "], ");
		// The fixed "**" hides the content, the length and even whether the password is null.
		ret.append("mPassword[**], "); // パスワードは * でマスクする
		ret.append("mUserName[" + mUserName + "], ");
		ret.append("mDisplayName[" + mDisplayName + "], ");
		ret.append("mSerialID[" + mSerialID + "], ");
		ret.append("mEmail[" + mEmail + "], ");
		ret.append("mFaxNumber[" + mFaxNumber + "], ");
		ret.append("mBillingCode[" + mBillingCode + "], ");
		ret.append("mBillingCodeLabel[" + mBillingCodeLabel + "], ");
		ret.append("mRestrictedFuncCopy[" + mRestrictedFuncCopy + "], ");
		ret.append("mRestrictedFuncDocumentServer["
				+ mRestrictedFuncDocumentServer + "], ");
		ret.append("mRestrictedFuncFax[" + mRestrictedFuncFax + "], ");
		ret.append("mRestrictedFuncScanner[" + mRestrictedFuncScanner + "], ");
		ret.append("mRestrictedFuncPrinter[" + mRestrictedFuncPrinter + "], ");
		ret.append("mRestrictedFuncBrowser[" + mRestrictedFuncBrowser + "], ");
		// HashMap.toString gives {key=value, ...} in no fixed order, or null when unset.
		ret.append("mRestrictedExtApplication[" + mRestrictedExtApplication + "], ");
		ret.append("mUserCustomizePriorityAppId[" + mUserCustomizePriorityAppId + "], ");
		// The "]]" closes both this field and the EventLoginResult[ opened at the start.
		ret.append("mRoleTypeArray[" + mRoleTypeArray + "]]");
		return ret.toString();
	}
}
