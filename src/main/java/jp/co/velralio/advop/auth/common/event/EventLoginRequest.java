/*
 * Mutable login request event: each setter stores one field and returns this, so a request is
 * built in a single chain, and three nested enums restrict the terminal type, authentication
 * device and requesting application to fixed sets. toString prints the request ID, user ID, auth
 * device and the three enum fields, and leaves out the password, extension info and supplicant app
 * ID.
 */
package jp.co.velralio.advop.auth.common.event;

/**
 * LOGIN_REQUEST イベント情報のGET、SET用のデータ
 * CEMリクエスト内容。本クラスインスタンスは、LOGIN_REQUESTのパケットへ格納され、通知される。
 * 「サプリカント認証タイプが 4: IDカード」以外の場合、リクエストIDは、空データを使用する。
 */
public class EventLoginRequest {
    /**
     * リクエストID
     */
    private String mID;
    /**
     * ユーザーID
     */
    private String mUserID;
    /**
     * パスワード
     */
    private String mPassword;
    /**
     * 認証情報格納
     * サプリカント認証タイプが EXTENSION の場合などに値が格納される
     */
    private String mExtensionInfo;
    /**
     * 認証対象
     */
    private String mAuthDevice;
    /**
     * サプリカントアプリID
     */
    private String mSupplicantAppID;
    /**
     * サプリカント端末種別情報
     */
    private SupplicantTermType mSupplicantTermType;
    /**
     * サプリカント認証デバイス
     */
    private SupplicantDevice mSupplicantDevice;
    /**
     * リクエストアプリケーション
     */
    private SupplicantRequestApplication mSupplicantRequestApplication;

    /**
     * Returns the request ID as stored, which may be null or empty.
     */
    public String getID() {
        return mID;
    }
    public EventLoginRequest setID(String iD) {
        this.mID = iD;
        return this;
    }
    /**
     * Pairs with setUserID despite the different capitalisation of the suffix.
     */
    public String getUserId() {
        return mUserID;
    }
    public EventLoginRequest setUserID(String userID) {
        this.mUserID = userID;
        return this;
    }
    public String getPassword() {
        return mPassword;
    }
    /**
     * Stored as given; toString never includes it.
     */
    public EventLoginRequest setPassword(String password) {
        this.mPassword = password;
        return this;
    }
    public String getExtensionInfo() {
        return mExtensionInfo;
    }
    /**
     * Not included in toString output.
     */
    public EventLoginRequest setExtensionInfo(String extensionInfo) {
        this.mExtensionInfo = extensionInfo;
        return this;
    }
    public String getAuthDevice() {
        return mAuthDevice;
    }
    public EventLoginRequest setAuthDevice(String authDevice) {
        this.mAuthDevice = authDevice;
        return this;
    }
    public String getSupplicantAppID() {
        return mSupplicantAppID;
    }
    public EventLoginRequest setSupplicantAppID(String supplicantAppID) {
        this.mSupplicantAppID = supplicantAppID;
        return this;
    }
    public SupplicantTermType getSupplicantTermType() {
        return mSupplicantTermType;
    }
    /**
     * Only LOCAL or REMOTE, or null when unset; toString prints the constant name.
     */
    public EventLoginRequest setSupplicantTermType(SupplicantTermType supplicantTermType) {
        this.mSupplicantTermType = supplicantTermType;
        return this;
    }
    public SupplicantDevice getSupplicantDevice() {
        return mSupplicantDevice;
    }
    public EventLoginRequest setSupplicantDevice(SupplicantDevice supplicantDevice) {
        this.mSupplicantDevice = supplicantDevice;
        return this;
    }
    public SupplicantRequestApplication getSupplicantRequestApplication() {
        return mSupplicantRequestApplication;
    }
    public EventLoginRequest setSupplicantRequestApplication(SupplicantRequestApplication supplicantRequestApplication) {
        this.mSupplicantRequestApplication = supplicantRequestApplication;
        return this;
    }

    /**
     * 妥当性検証用のデバッグ用メソッド
     */
    @Override
    public String toString() {
        // For example, ID "", user "u1", auth device unset, LOCAL, ICCARD and PRINT give ID[],
        // UID[u1], AD[null], STT[LOCAL], SD[ICCARD], SRA[PRINT].
        return "EventLoginRequest["
                + "  ID[" + mID + "]"
                + ", UID[" + mUserID + "]"
                + ", AD[" + mAuthDevice + "]"
                + ", STT[" + mSupplicantTermType + "]"
                + ", SD[" + mSupplicantDevice + "]"
                + ", SRA[" + mSupplicantRequestApplication + "]"
                + "]";
    }

    /**
     * Declaration order fixes each constant's ordinal, so inserting a new value before OTHER
     * shifts OTHER's ordinal.
     */
    public enum SupplicantRequestApplication {
        GLOBAL,
        PRINT,
        WIM,
        OTHER;
    }

    /**
     * Two device kinds; null in mSupplicantDevice means none was set.
     */
    public enum SupplicantDevice {
        ICCARD,
        SOP_EXT_DEVICE;
    }

    public enum SupplicantTermType {
        LOCAL,
        REMOTE;
    }
}
