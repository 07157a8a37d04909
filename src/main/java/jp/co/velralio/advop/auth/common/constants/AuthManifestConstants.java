/*
 * Holds the names of AndroidManifest meta-data entries for the authentication module. These are
 * the keys a custom authentication application declares for its login UI, login logic and
 * accounting, keys for custom UI options, and one key for OEM information. Each string has to
 * equal the android:name in the manifest exactly for a lookup to match.
 */
package jp.co.velralio.advop.auth.common.constants;

/**
 * The definitions of the key for manifest meta-data.
 */
public class AuthManifestConstants {

    /**
     * The keys for meta-data of the custom authentication application.
     */
    public static final String METADATA_CUSTOM_LOGIN_UI =
            "jp.co.velralio.isdk.sdkservice.auth.custom.login_ui";

    /**
     * Belongs to the same custom authentication group as METADATA_CUSTOM_LOGIN_UI.
     */
    public static final String METADATA_CUSTOM_LOGIN_LOGIC =
            "jp.co.velralio.isdk.sdkservice.auth.custom.login_logic";

    public static final String METADATA_CUSTOM_ACCOUNTING =
            "jp.co.velralio.isdk.sdkservice.auth.custom.accounting";

    /**
     * The keys for meta-data of the custom ui for UC application.
     */
    public static final String METADATA_CUSTOM_UI_ONESHOT_AUTH =
            "jp.co.velralio.isdk.sdkservice.auth.custom.ui.OneshotAuth";

    public static final String METADATA_CUSTOM_UI_COLOR_MODE_AUTH =
            "jp.co.velralio.isdk.sdkservice.auth.custom.ui.ColorModeAuth";

    public static final String METADATA_CUSTOM_UI_NO_WAKE_SILENT_LOGIN =
            "jp.co.velralio.isdk.sdkservice.auth.custom.ui.noWakeSilentLogin";

    public static final String METADATA_CUSTOM_UI_NOTIFY_AUTH_SCREEN_DISP_STATE =
            "jp.co.velralio.isdk.sdkservice.auth.custom.ui.NOTIFY_AUTH_SCREEN_DISP_STATE";

    /**
     * Metadata name for OEM information.
     */
    public static final String METADATA_OEM_INFO =
            "jp.co.velralio.advop.metadata.OemInfo";
}
