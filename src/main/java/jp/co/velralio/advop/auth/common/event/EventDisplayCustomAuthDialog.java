/*
 * Mutable event for showing a login dialog: chained setters fill in the request ID, a display
 * flag, the dialog type and an extension message, and toString prints all four for checking.
 */
package jp.co.velralio.advop.auth.common.event;

/**
 * DISPLAY_CUSTOM_AUTH_DIALOG イベント情報のGET、SET用のデータ
 * ログインダイアログ表示イベントに使用する。
 */
public class EventDisplayCustomAuthDialog {

    /**
     * サプリカント端末から渡されるリクエストID
     */
    private String mRequestID;

    /**
     * ログインダイアログを表示する場合は、true
     */
    private Boolean mDisplay;

    /**
     * 表示するダイアログタイプ
     */
    private DialogType mDialogType;

    /**
     * 認証タイプの値が、"EXTENSION"の場合、認証用情報を格納する。
     * 表示案内メッセージとして使用されるので注意。
     */
    private String mExtensionMessage;

    public String getRequestID() {
        return mRequestID;
    }

    public EventDisplayCustomAuthDialog setRequestID(String requestID) {
        this.mRequestID = requestID;
        return this;
    }

    /**
     * mDisplay is a Boolean object and stays null until setDisplay is called; unboxing a null
     * value to boolean throws NullPointerException.
     */
    public Boolean getDisplay() {
        return mDisplay;
    }

    public EventDisplayCustomAuthDialog setDisplay(Boolean display) {
        this.mDisplay = display;
        return this;
    }

    public DialogType getDialogType() {
        return mDialogType;
    }

    public EventDisplayCustomAuthDialog setDialogType(DialogType dialogType) {
        this.mDialogType = dialogType;
        return this;
    }

    public String getExtensionMessage() {
        return mExtensionMessage;
    }


    /**
     * Any string is stored; the text is meant for the EXTENSION dialog type, but nothing here
     * checks the type.
     */
    public EventDisplayCustomAuthDialog setExtensionMessage(String extensionMessage) {
        this.mExtensionMessage = extensionMessage;
        return this;
    }

    /**
     * 妥当性検証用のデバッグ用メソッド
     */
    @Override
    public String toString() {
        // Null fields print as "null" and the enum prints its constant name; for example, request
        // ID "42" with type PIN gives mRequestID[42] and mDialogType[PIN].
        return "EventDisplayCustomAuthDialog["
                + "  mRequestID[" + mRequestID + "]"
                + ", mDisplay[" + mDisplay + "]"
                + ", mDialogType[" + mDialogType + "]"
                + ", mExtensionMessage[" + mExtensionMessage + "]"
                + "]";
    }

    /**
     * Only these six values, or null, can be stored in mDialogType.
     */
    public enum DialogType {
        /**
         * USERPASS 認証
         */
        USERPASS,
        /**
         * PASSWORD 認証
         */
        PASSWORD,
        /**
         * PIN認証
         */
        PIN,
        /**
         * USERCODE認証
         */
        USERCODE,
        /**
         * Extension認証
         * ダイアログはあくまで認証要求とIDを渡すためのもので、IDカード
         * などの外部デバイスのアクセスは別途行われる
         */
        EXTENSION,
        /**
         * PIN認証のエラー時
         * PIN認証強制ロック中や、PIN認証失敗後、連続したエラー時にこのタイプを指定する
         */
        PIN_ERROR;
    }
}
