package jp.co.velralio.advop.auth.common;

/**
 * The Enum of Kind which an Auth Custom Application supports.
 *
 */
public enum AuthCustomKind {

    /**
     * This kind is not in the conversion maps, so it never comes back from preferences.
     */
    CUSTOM_NONE("custom_none"),
    // If add type, add constant field here and add to convert Map
    // mConvertStringToAuthCustomKind and mConvertAuthCustomKindToString

    /**
     * Custom Login UI.
     */
    LOGIN_UI("login_ui"),

    /**
     * Custom Login Logic.
     */
    LOGIN_LOGIC("login_logic"),

    /**
     * Custom Accounting.
     */
    ACCOUNTING("accounting");

    private String mName;

    /**
     * For the other three kinds, the name matches the preference string, but conversion uses the
     * maps, not getName.
     */
    AuthCustomKind(String name) {
        mName = name;
    }

    /**
     * Get name of the enum value.
     * @return name of the kind
     */
    public String getName() {
        return mName;
    }

}
