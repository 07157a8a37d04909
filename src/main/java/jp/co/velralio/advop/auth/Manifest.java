/*
 * Holds the app's custom permission names as string constants, so code can use them without
 * retyping the literals.
 */
package jp.co.velralio.advop.auth;

public final class Manifest {
	public static final class permission {
		public static final  String CUSTOM_AUTH_CMD_PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_CMD_PERMISSION";
		public static final  String CUSTOM_AUTH_EVENT_PERMISSION = "jp.co.velralio.advop.auth.CUSTOM_AUTH_EVENT_PERMISSION";
		public static final  String INTERNAL_PERMISSION = "jp.co.velralio.advop.auth.INTERNAL_PERMISSION";
	}
}
