/*
 * Sends authentication-related broadcasts. Each public static helper builds an Intent for a fixed
 * action, optionally adds one extra, and hands it to sendIntent, which logs the action, dumps the
 * Intent through DebugLogger and broadcasts it. The external-auth login and logout helpers each
 * send two Intents, one per action name, in a fixed order. The public action and extra constants
 * are available to code outside this class, and the class keeps no state.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.auth.common.debug.DebugLogger;

/**
 * Systemアプリケーションと通信とするためのクラス。</br>
 * Intentを送信する。
 */
public class AuthenticationServiceUtils {

	/**
	 * Log tag used by sendIntent and sendLogoutCancelResult. It is public, so other classes can
	 * share it.
	 */
	public static final String TAG = "Auth";

	/**
	 * VISIBILITYを通知するためのAction.
	 */
	public static final String INTENT_ACTION_REQUEST_CHANGE_SCREEN_VISIBILITY = "jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY";
	public static final String INTENT_ACTION_TOP_MFPICON_REGISTED = "com.android.launcher.action.TOP_MFPICON_REGISTED";

	/**
	 * VISIBILITYを通知するときのExtra Keyの文字列
	 */
	public static final String INTENT_EXTRA_KEY_VISIBILITY = "visibility";
	public static final String INTENT_EXTRA_KEY_DISP = "disp";

	public static final String INTENT_ACTION_RES_GET_CUSTOMIZE_LAUNCHER = "com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER";
	public static final String INTENT_EXTRA_KEY_CURRENT_CUSTOMIZE_LAUNCHER_NAME = "CURRENT_CUSTOMIZE_LAUNCHER_NAME";
	/**
	 * Extra key under which sendLogoutCancelResult puts its boolean outcome.
	 */
	private static final String INTENT_EXTRA_RESULT = "result";
	public static final String INTENT_EXTRA_VALUE_CURRENT_CUSTOMIZE_LAUNCHER_NAME_DEFAULT = "";

	private static final String INTENT_ACTION_NOTIFY_LOGOUT_START = "jp.co.velralio.advop.auth.NOTIFY_LOGOUT_START";
	private static final String INTENT_ACTION_LOGOUT_CANCEL_RESULT = "jp.co.velralio.advop.auth.LOGOUT_CANCEL_RESULT";

	private static final String INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGIN = "jp.co.velralio.isdk.sdkservice.auth.NOTIFY_CTL_EXTERNAL_AUTH_LOGIN";
	private static final String INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGOUT = "jp.co.velralio.isdk.sdkservice.auth.NOTIFY_CTL_EXTERNAL_AUTH_LOGOUT";
	private static final String INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGIN_FOR_LUI_LEGACYAPPLMANAGER = "jp.co.velralio.advop.auth.NOTIFY_CTL_EXTERNAL_AUTH_LOGIN";
	private static final String INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGOUT_FOR_LUI_LEGACYAPPLMANAGER = "jp.co.velralio.advop.auth.NOTIFY_CTL_EXTERNAL_AUTH_LOGOUT";

	public static final String INTENT_ACTION_GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS = "jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS";
	public static final String INTENT_EXTRA_LOGIN_STATUS = "login_status";

	private static final String INTENT_ACTION_REQ_GET_CUSTOMIZE_LAUNCHER = "com.android.launcher.action.REQ_GET_CUSTOMIZE_LAUNCHER";

	private static final String INTENT_ACTION_START_LAUNCHER = "com.android.launcher.action.START_LAUNCHER";
	/**
	 * The launcher start request carries its reason under this key; the two public values below
	 * are the reasons this class defines.
	 */
	private static final String INTENT_EXTRA_KEY_HOME_DISPLAY_REASON = "HOME_DISPLAY_REASON";
	public static final String INTENT_ACTION_DISP_FAIL_OWNER_CHANGE_DIALOG = "jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG";

	public static final String INTENT_EXTRA_VALUE_HOME_DISPLAY_REASON_LOGOUT = "LOGOUT";
	public static final String INTENT_EXTRA_VALUE_HOME_DISPLAY_REASON_AUTH_SETTING_CHANGED = "AUTH_SETTING_CHANGED";

	public static void sendNotifyLogoutStart(Context context) {
		Intent intent = new Intent(INTENT_ACTION_NOTIFY_LOGOUT_START);
		sendIntent(context, intent);
	}

	public static void sendLogoutCancelResult(Context context, boolean result) {
		Log.i(TAG, "send[LOGOUT_CANCEL_RESULT] r[" + result + "]");
		Intent intent = new Intent(INTENT_ACTION_LOGOUT_CANCEL_RESULT);
		intent.putExtra(INTENT_EXTRA_RESULT, result);
		sendIntent(context, intent);
	}

	/** sendNotifyCtlExternalAuthLogin */
	public static void sendNotifyCtlExternalAuthLogin(Context context) {
		// Two broadcasts whose actions share the same suffix under different prefixes go out one
		// after the other, so a receiver registered on either name is notified.
		Intent intent = new Intent(INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGIN);
		sendIntent(context, intent);
		// send for LUI/LegacyAppManager
		Intent intent_for_lui_legacyapplmanager = new Intent(
				INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGIN_FOR_LUI_LEGACYAPPLMANAGER);
		sendIntent(context, intent_for_lui_legacyapplmanager);
	}

	/** sendNotifyCtlExternalAuthLogout */
	public static void sendNotifyCtlExternalAuthLogout(Context context) {
		Intent intent = new Intent(INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGOUT);
		sendIntent(context, intent);
		// send for LUI/LegacyAppManager
		Intent intent_for_lui_legacyapplmanager = new Intent(
				INTENT_ACTION_NOTIFY_CTL_EXTERNAL_AUTH_LOGOUT_FOR_LUI_LEGACYAPPLMANAGER);
		sendIntent(context, intent_for_lui_legacyapplmanager);
	}

	/**
	 * sendStartLauncher 
	 * 
	 * @param reason
	 *            home display reason
	 */
	public static void sendStartLauncher(Context context, String reason) {
		// The reason is put as given, without checking it against the defined values; a null
		// reason is stored as a null extra.
		Intent intent = new Intent(INTENT_ACTION_START_LAUNCHER);
		intent.putExtra(INTENT_EXTRA_KEY_HOME_DISPLAY_REASON, reason);
		sendIntent(context, intent);
	}

	/** sendReqGetCustomizeLauncher */
	public static void sendReqGetCustomizeLauncher(Context context) {
		// Carries no extras; only the action identifies the request.
		Intent intent = new Intent(INTENT_ACTION_REQ_GET_CUSTOMIZE_LAUNCHER);
		sendIntent(context, intent);
	}

	/**
	 * Does nothing when context or intent is null, so a caller passing a null context gets no
	 * error and nothing is sent. The broadcast names no target package or receiver permission, so
	 * every receiver registered for the action can get it.
	 */
	private static void sendIntent(Context context, Intent intent) {
		if (context != null && intent != null) {
			Log.i(TAG, "send[" + intent.getAction() + "]");
			DebugLogger.dumpIntent(TAG, intent);
			context.sendBroadcast(intent);
		}
	}

}
