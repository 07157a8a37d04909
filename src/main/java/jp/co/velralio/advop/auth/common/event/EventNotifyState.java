package jp.co.velralio.advop.auth.common.event;

import java.util.HashMap;

/**
 * イベント 認証開始/終了通知を表すクラス
 *
 */
public class EventNotifyState {

	/** 認証開始/終了状態種別 */
	public static enum AuthState {
		/** 起動時認証準備完了 */
		BOOT_READY,
		/** 初期状態 */
		INITIAL_WAIT,
		/** ログアウト */
		LOGOUT,
		/** ログイン操作中 */
		LOGIN_OPERATING,
		/** ログイン */
		LOGIN,
		/** ログイン操作キャンセル */
		LOGIN_CANCEL,
		/** ログアウト操作中 */
		LOGOUT_OPERATING,
		/** ログアウト操作キャンセル */
		LOGOUT_CANCEL,
		/** SP モード認証 */
		SP_LOGIN
	}

	/** 機器認証状態 */
	public static enum EqAuthState {
		/** ログイン */
		EQ_LOGIN,
		/** ログアウト */
		EQ_LOGOUT
	}

	/*** 機能制限種別 ***/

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

	/** 認証強制実行理由 */
	public static enum ForceDispReason {
		/** カラーモード */
		COLOR_MODE,
		/** アプリケーション起動前処理 */
		BEFORE_APP_START_UP
	}


	/** 認証状態 通知情報（必須） */
	private AuthState mState;

	/** 通知情報の補足データ */
	private String mData;

	/** ユーザ ID */
	private String mUserID;

	/** 認証開始／認証終了 トリガ種別 */
	private String mTrigger;

	/** 認証開始／認証終了 認証ユーザ名 */
	private String mUserName;

	/** エラー理由 */
	private String mError;

	/** ロール( 制限ユーザ ）*/
	private boolean userRoleUser;
	/** ロール( スーパーバイザー ） */
	private boolean userRoleSupervisor;
	/** ロール( ネットワーク管理者 ） */
	private boolean userRoleNetworkAdmin;
	/** ロール( ドキュメント管理者 ） */
	private boolean userRoleDocumentAdmin;
	/** ロール( ユーザ管理者 ） */
	private boolean userRoleUserAdmin;
	/** ロール( 機械管理者 ） */
	private boolean userRoleMachineAdmin;

	/** コピー機能制限種別 */
	private RestrictedFuncCopy mRestrictedFuncCopy;

	/** ドキュメントサーバ機能制限種別 */
	private RestrictedFuncDocumentServer mRestrictedFuncDocumentServer;

	/** FAX機能制限種別 */
	private RestrictedFuncFax mRestrictedFuncFax;

	/** スキャナ機能制限種別 */
	private RestrictedFuncScanner mRestrictedFuncScanner;

	/** プリンタ機能制限種別 */
	private RestrictedFuncPrinter mRestrictedFuncPrinter;

	/** ブラウザ機能制限種別 */
	private RestrictedFuncBrowser mRestrictedFuncBrowser;

	/** アプリケーション機能制限 */
	private HashMap<String, String> mRestrictedExtApplication;

	/** カード認証 種別 */
	public static enum SupplicantTermType {
		/** LOCAL */
		LOCAL,
		/** REMOTE */
		REMOTE
	}

	/** カード認証 デバイス種別 */
	public static enum SupplicantDevice {
		/** IC-CARD */
		ICCARD
	}

	/** カード認証 要求アプリケーション */
	public static enum SupplicantRequestApplication {
		/** GLOBAL */
		GLOBAL
	}

	/**
	 * Card authentication fields, null until their setters run. SupplicantDevice and
	 * SupplicantRequestApplication each have one constant, so those two fields hold either null or
	 * that constant.
	 */
	private SupplicantTermType mSupplicantTermType;
	private SupplicantDevice mSupplicantDevice;
	private SupplicantRequestApplication mSupplicantRequestApplication;

	/**
	 * 認証状態 通知情報を設定します。（必須）
	 *
	 * @param state
	 *            認証状態 通知情報
	 * @return イベント 認証開始/終了通知
	 */
	public EventNotifyState setState(AuthState state) {
		// Required, but not checked here. getState and getmState both return the value stored by
		// this call.
		this.mState = state;
		return this;
	}

	/**
	 * 認証状態 通知情報を取得します。
	 *
	 * @return state 認証状態 通知情報
	 */
	public AuthState getState() {
		return mState;
	}

	/**
	 * 補足データを設定します。(必須)
	 *
	 * @param data
	 *            補足データ
	 * @return EventNotifyState 認証開始/終了通知
	 */
	public EventNotifyState setData(String data) {
		// Marked required, yet null is stored as is, and toString prints it as null.
		this.mData = data;
		return this;
	}

	/**
	 * 補足データを取得します。
	 *
	 * @return 補足データ
	 */
	public String getData() {
		return mData;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints only mState and mData. User ID, trigger, user name, error, roles, restrictions
		// and card fields never reach the log.
		StringBuilder ret = new StringBuilder();
		ret.append("EventNotifyState[");
		ret.append("mState[" + mState + "], ");
		ret.append("mData[" + mData + "]");
		ret.append("]");
		return ret.toString();
	}

	/** 認証開始／終了通知理由 */
	public static final class Trigger {

		/**
		 * Same text as EventNotifyOneshotAuthState.State.LOGIN_FAILED.toString(), but the two are
		 * separate literals, so changing one does not change the other. setTrigger takes any
		 * String, so compare with equals.
		 */
		public static final String LOGIN_FAILED = "login_failed";
	}

	/** 認証状態 通知情報 */
	public AuthState getmState() {
		// Same field as getState; both return null before setState runs.
		return mState;
	}

	/** 補足データ */
	public String getmData() {
		return mData;
	}

	/** ユーザ ID */
	public String getmUserID() {
		// The only getter for mUserID; its setter is setUserID.
		return mUserID;
	}

	/**
	 * ユーザ IDを設定します。
	 *
	 * @param userID
	 *            ユーザ ID
	 * @return イベント認証開始通知
	 */
	public EventNotifyState setUserID(String userID) {
		this.mUserID = userID;
		return this;
	}

	/**
	 * 認証開始/終了トリガーを取得します。
	 *
	 * @return トリガー
	 */
	public String getTrigger() {
		return mTrigger;
	}

	/**
	 * 認証開始/終了トリガーを設定します。
	 *
	 * @param trigger
	 *            トリガー
	 * @return イベント認証開始通知
	 */
	public EventNotifyState setTrigger(String trigger) {
		// Accepts any String, not only Trigger constants, and stores null as is.
		this.mTrigger = trigger;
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
	 * ユーザ名を設定します。
	 *
	 * @param userName
	 *            ユーザ名
	 * @return イベント認証開始通知
	 */
	public EventNotifyState setUserName(String userName) {
		this.mUserName = userName;
		return this;
	}

	/**
	 * エラー理由を設定します。
	 *
	 * @param error
	 *            エラー理由
	 * @return イベント認証開始通知
	 */
	public EventNotifyState setError(String error) {
		// Stored unchecked; toString does not print it.
		this.mError = error;
		return this;
	}

	/**
	 * エラー理由を取得します。
	 *
	 * @return error エラー理由
	 */
	public String getError() {
		return this.mError;
	}

	/**
	 * コピー機能制限種別を取得します。
	 *
	 * @return restrictedFuncCopy コピー機能制限種別
	 */
	public RestrictedFuncCopy getRestrictedFuncCopy() {
		return mRestrictedFuncCopy;
	}

	/**
	 * コピー機能制限種別を設定します。
	 *
	 * @param restrictedFuncCopy
	 *            コピー機能制限種別
	 * @return 認証開始通知
	 */
	public EventNotifyState setRestrictedFuncCopy(RestrictedFuncCopy restrictedFuncCopy) {
		// This RestrictedFuncCopy is distinct from EventLoginResult.RestrictedFuncCopy even though
		// the constants match. A value taken from a login result must be mapped by name before it
		// is set here. null stays a separate state from NONE.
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
	 * @return 認証開始通知
	 */
	public EventNotifyState setRestrictedFuncDocumentServer(RestrictedFuncDocumentServer restrictedFuncDocumentServer) {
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
	 * @return 認証開始通知
	 */
	public EventNotifyState setRestrictedFuncFax(RestrictedFuncFax restrictedFuncFax) {
		this.mRestrictedFuncFax = restrictedFuncFax;
		return this;
	}

	/**
	 * プリンタ機能制限種別を取得します。
	 *
	 * @return restrictedFuncPrinter プリンタ機能制限種別
	 */
	public RestrictedFuncPrinter getRestrictedFuncPrinter() {
		return mRestrictedFuncPrinter;
	}

	/**
	 * プリンタ機能制限種別を設定します。
	 *
	 * @param restrictedFuncPrinter
	 *            プリンタ機能制限種別
	 * @return 認証開始通知
	 */
	public EventNotifyState setRestrictedFuncPrinter(RestrictedFuncPrinter restrictedFuncPrinter) {
		// Printer restrictions offer COLOR rather than the FULL_COLOR of the copy enum, and have
		// no SINGLE_COLOR or AUTO_COLOR.
		this.mRestrictedFuncPrinter = restrictedFuncPrinter;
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
	 * @return 認証開始通知
	 */
	public EventNotifyState setRestrictedFuncScanner(RestrictedFuncScanner restrictedFuncScanner) {
		this.mRestrictedFuncScanner = restrictedFuncScanner;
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
	 * @return 認証開始通知
	 */
	public EventNotifyState setRestrictedFuncBrowser(RestrictedFuncBrowser restrictedFuncBrowser) {
		this.mRestrictedFuncBrowser = restrictedFuncBrowser;
		return this;
	}

	/**
	 * 機械管理者ロールの有無を取得します。
	 *
	 * @return userRoleMachineAdmin 機械管理者ロールの有無
	 */
	public boolean getUserRoleMachineAdmin() {
		// Role flags are independent primitive booleans. Several may be true at once, and a flag
		// never set reads false, the same as not holding the role.
		return userRoleMachineAdmin;
	}

	/**
	 * 機械管理者ロールの有無を設定します。
	 *
	 * @param userRoleMachineAdmin
	 *            機械管理者ロールの有無
	 * @return 認証開始通知
	 */
	public EventNotifyState setUserRoleMachineAdmin(boolean userRoleMachineAdmin) {
		this.userRoleMachineAdmin = userRoleMachineAdmin;
		return this;
	}

	/**
	 * ユーザ管理者ロールの有無を取得します。
	 *
	 * @return userRoleUserAdmin ユーザ管理者ロールの有無
	 */
	public boolean getUserRoleUserAdmin() {
		return userRoleUserAdmin;
	}

	/**
	 * ユーザ管理者ロールの有無を設定します。
	 *
	 * @param userRoleUserAdmin
	 *            ユーザ管理者ロールの有無
	 * @return 認証開始通知
	 */
	public EventNotifyState setUserRoleUserAdmin(boolean userRoleUserAdmin) {
		this.userRoleUserAdmin = userRoleUserAdmin;
		return this;
	}

	/**
	 * ドキュメント管理者ロールの有無を取得します。
	 *
	 * @return userRoleDocumentAdmin ドキュメント管理者ロールの有無
	 */
	public boolean getUserRoleDocumentAdmin() {
		return userRoleDocumentAdmin;
	}

	/**
	 * ドキュメント管理者ロールの有無を設定します。
	 *
	 * @param userRoleDocumentAdmin
	 *            ドキュメント管理者ロールの有無
	 * @return 認証開始通知
	 */
	public EventNotifyState setUserRoleDocumentAdmin(boolean userRoleDocumentAdmin) {
		this.userRoleDocumentAdmin = userRoleDocumentAdmin;
		return this;
	}

	/**
	 * ネットワーク管理者ロールの有無を取得します。
	 *
	 * @return userRoleNetworkAdmin ネットワーク管理者ロールの有無
	 */
	public boolean getUserRoleNetworkAdmin() {
		return userRoleNetworkAdmin;
	}

	/**
	 * ネットワーク管理者ロールの有無を設定します。
	 *
	 * @param userRoleNetworkAdmin
	 *            ネットワーク管理者ロールの有無
	 * @return 認証開始通知
	 */
	public EventNotifyState setUserRoleNetworkAdmin(boolean userRoleNetworkAdmin) {
		this.userRoleNetworkAdmin = userRoleNetworkAdmin;
		return this;
	}

	/**
	 * スーパーバイザーロールの有無を取得します。
	 *
	 * @return userRoleSupervisor スーパーバイザーロールの有無
	 */
	public boolean getUserRoleSupervisor() {
		return userRoleSupervisor;
	}

	/**
	 * スーパーバイザーロールの有無を設定します。
	 *
	 * @param userRoleSupervisor
	 *            スーパーバイザーロールの有無
	 * @return 認証開始通知
	 */
	public EventNotifyState setUserRoleSupervisor(boolean userRoleSupervisor) {
		this.userRoleSupervisor = userRoleSupervisor;
		return this;
	}

	/**
	 * 制限ユーザロールの有無を取得します。
	 *
	 * @return userRoleUser 制限ユーザロールの有無
	 */
	public boolean getUserRoleUser() {
		return userRoleUser;
	}

	/**
	 * 制限ユーザロールの有無を設定します。
	 *
	 * @param userRoleUser
	 *            制限ユーザロールの有無
	 * @return 認証開始通知
	 */
	public EventNotifyState setUserRoleUser(boolean userRoleUser) {
		// Stored apart from the admin flags; setting it true does not clear any of them.
		this.userRoleUser = userRoleUser;
		return this;
	}

	/**
	 * カード認証の実行タイプを取得します。
	 *
	 * @return SupplicantTermType タイプ
	 */
	public SupplicantTermType getSupplicantTermType() {
		return this.mSupplicantTermType;
	}

	/**
	 * カード認証の実行タイプを設定します。
	 *
	 * @param supplicantTermType
	 *            タイプ
	 * @return 認証開始通知
	 */
	public EventNotifyState setSupplicantTermType(
			SupplicantTermType supplicantTermType) {
		// LOCAL or REMOTE, or null if this is never called.
		this.mSupplicantTermType = supplicantTermType;
		return this;
	}

	/**
	 * カード認証のデバイスを取得します。
	 *
	 * @return SupplicantDevice デバイス
	 */
	public SupplicantDevice getSupplicantDevice() {
		return mSupplicantDevice;
	}

	/**
	 * カード認証のデバイスを設定します。
	 *
	 * @param supplicantDevice
	 *            デバイス
	 * @return 認証開始通知
	 */
	public EventNotifyState setSupplicantDevice(
			SupplicantDevice supplicantDevice) {
		this.mSupplicantDevice = supplicantDevice;
		return this;
	}

	/**
	 * カード認証の要求アプリケーションを取得します。
	 *
	 * @return SupplicantRequestApplication 要求アプリケーション
	 */
	public SupplicantRequestApplication getSupplicantRequestApplication() {
		return mSupplicantRequestApplication;
	}

	/**
	 * カード認証の要求アプリケーションを設定します。
	 *
	 * @param supplicantRequestApplication
	 *            要求アプリケーション
	 * @return 認証開始通知
	 */
	public EventNotifyState setSupplicantRequestApplication(
			SupplicantRequestApplication supplicantRequestApplication) {
		this.mSupplicantRequestApplication = supplicantRequestApplication;
		return this;
	}

	/**
	 * アプリケーションの機能制限を取得します。
	 *
	 * @return restrictedExtApplication アプリケーションの機能制限
	 */
	public HashMap<String, String> getRestrictedExtApplication() {
		// Returns the stored map itself, not a copy, so changes made through it change this event.
		return mRestrictedExtApplication;
	}

	/**
	 * アプリケーションの機能制限を設定します。
	 *
	 * @param restrictedExtApplication
	 *            アプリケーションの機能制限
	 * @return イベント認証開始通知
	 */
	public EventNotifyState setRestrictedExtApplication(HashMap<String, String> restrictedExtApplication) {
		// Keeps the caller's map by reference, so later changes by the caller show through. null
		// is accepted.
		this.mRestrictedExtApplication = restrictedExtApplication;
		return this;
	}

}
