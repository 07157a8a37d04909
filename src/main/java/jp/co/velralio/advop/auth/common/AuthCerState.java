/*
 * Holds a Reason enum whose toString returns a string identical to each constant's name, for
 * example "EXTERNAL_LOGIN".
 */
package jp.co.velralio.advop.auth.common;

public class AuthCerState {
    public enum Reason {
        LOGIN("LOGIN"),
        LOGOUT("LOGOUT"),
        EXTERNAL_LOGIN("EXTERNAL_LOGIN"),
        EXTERNAL_LOGOUT("EXTERNAL_LOGOUT"),
        OTHER("OTHER"),
        ;
        private String str = "";
        Reason(String _str) {
            this.str = _str;
        }
		@Override
		public String toString() {
			return this.str;
		}
    };
}
