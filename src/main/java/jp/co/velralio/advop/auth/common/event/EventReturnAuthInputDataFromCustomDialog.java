package jp.co.velralio.advop.auth.common.event;

/**
 * イベント 入力済みデータを取得する
 *
 */
public class EventReturnAuthInputDataFromCustomDialog {

	// ##### enum定義 #####
	public static enum DialogType {
		// ユーザコード認証・ログインID/パスワード認証
		USERPASS,
		// パスワード(ユーザー名 or ログインIDを使用)
		PASSWORD,
		// PIN
		PIN,
		// ユーザコード認証のみ
		USERCODE,
		// 外部ユーザ認証
		EXTENSION,
		// PIN入力時のエラーダイアログ
		PIN_ERROR
	}

	/**
	 * EXECUTE or CANCEL. The field stays null until setmDialogCammand runs, so a check for EXECUTE
	 * must also handle null.
	 */
	public static enum DialogCommand {
		EXECUTE, CANCEL
	}

	// ##### 変数定義 #####
	/** リクエスト ID(必須) */
	private String mRequestID;

	/** ダイアログタイプ(必須) */
	private DialogType mDialogType;
	/** ダイアログコマンド(必須) */
	private DialogCommand mDialogCammand;
	/** 入力された認証ユーザ ID(必須) */
	private String mInputUserID;
	/** 入力された認証パスワード */
	private String mInputPassword;
	/** 入力されたPIN */
	private String mInputPIN;
	/** 入力された拡張認証用データ */
	private String mInputExtension;

	/**
	 * リクエスト IDを取得します。
	 *
	 * @return resuestID リクエスト ID
	 */
	public String getRequestID() {
		return mRequestID;
	}

	/**
	 * 認証要求のリクエスト IDを設定します。
	 *
	 * @param requestID
	 *            リクエスト ID
	 * @return イベント認証カスタムダイアログ表示結果
	 */
	public EventReturnAuthInputDataFromCustomDialog setRequestID(String requestID) {
		this.mRequestID = requestID;
		return this;
	}

	/**
	 * ダイアログタイプを取得します。
	 *
	 * @return mDialogType
	 */
	public DialogType getDialogType() {
		return mDialogType;
	}

	/**
	 * ダイアログタイプを設定します。
	 *
	 * @param dialogType
	 *            ダイアログタイプ
	 * @return イベント認証カスタムダイアログ表示結果
	 */
	public EventReturnAuthInputDataFromCustomDialog setDialogType(DialogType dialogType) {
		this.mDialogType = dialogType;
		return this;
	}

	/**
	 * ダイアログコマンドを取得します。
	 *
	 * @return ダイアログコマンド
	 */
	public DialogCommand getDialogCammand() {
		return mDialogCammand;
	}

	/**
	 * ダイアログコマンドを設定します。
	 *
	 * @param dialogCammand
	 *            ダイアログコマンド
	 * @return イベント認証カスタムダイアログ表示結果
	 */
	public EventReturnAuthInputDataFromCustomDialog setmDialogCammand(DialogCommand dialogCammand) {
		// Setter for the field read by getDialogCammand. Like the other setters, it returns this
		// for chaining.
		this.mDialogCammand = dialogCammand;
		return this;
	}

	/**
	 * 入力されたユーザ IDを取得します。
	 *
	 * @return inputUserID 入力されたユーザ ID
	 */
	public String getInputUserID() {
		return mInputUserID;
	}

	/**
	 * ユーザ IDを設定します。
	 *
	 * @param inputUserID
	 *            入力されたユーザ ID
	 * @return イベント認証カスタムダイアログ表示結果
	 */
	public EventReturnAuthInputDataFromCustomDialog setInputUserID(String inputUserID) {
		this.mInputUserID = inputUserID;
		return this;
	}

	/**
	 * 入力されたパスワードを取得します。
	 *
	 * @return inputPassword 入力されたパスワード
	 */
	public String getInputPassword() {
		// Returns the stored text itself; only toString masks it.
		return mInputPassword;
	}

	/**
	 * 入力されたパスワードを設定します。
	 *
	 * @param inputPassword
	 *            入力されたパスワード
	 * @return イベント認証カスタムダイアログ結果
	 */
	public EventReturnAuthInputDataFromCustomDialog setInputPassword(String inputPassword) {
		this.mInputPassword = inputPassword;
		return this;
	}

	/**
	 * 入力されたPINを取得します。
	 *
	 * @return mInputPIN 入力されたPIN
	 */
	public String getInputPIN() {
		// Like the password, the PIN is returned as entered and masked only in toString.
		return mInputPIN;
	}

	/**
	 * 入力されたPINを設定します。
	 *
	 * @param inputPIN
	 *            入力されたPIN
	 * @return イベント認証カスタムダイアログ結果
	 */
	public EventReturnAuthInputDataFromCustomDialog setInputPIN(String inputPIN) {
		this.mInputPIN = inputPIN;
		return this;
	}

	/**
	 * 入力された拡張認証用データを取得します。
	 *
	 * @return 入力された拡張認証用データ
	 */
	public String getInputExtension() {
		return mInputExtension;
	}

	/**
	 * 入力された拡張認証用データを設定します。
	 *
	 * @param inputExtension
	 *            入力された拡張認証用データ
	 * @return イベント認証カスタムダイアログ表示結果
	 */
	public EventReturnAuthInputDataFromCustomDialog setInputExtension(String inputExtension) {
		this.mInputExtension = inputExtension;
		return this;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		// Logs show the label EventAuthCustomDialogDispResult, not this class name.
		ret.append("EventAuthCustomDialogDispResult[");
		// The two leading spaces are part of the printed text.
		ret.append("  mRequestID[" + mRequestID + "], ");
		ret.append("mDialogType[" + mDialogType + "], ");
		ret.append("mDialogCammand[" + mDialogCammand + "], ");
		ret.append("mInputUserID[" + mInputUserID + "], ");
		// The fixed "**" reveals neither the password, its length, nor whether it is null.
		ret.append("mInputPassword[**], ");
		ret.append("mInputPIN[**], "); // PIN もパスワード同様マスクする
		// Printed as entered, unlike the password and PIN.
		ret.append("mInputExtension[" + mInputExtension + "]");
		ret.append("]");
		return ret.toString();
	}
}
