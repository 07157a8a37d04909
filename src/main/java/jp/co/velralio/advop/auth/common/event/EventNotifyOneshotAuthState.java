/*
 * Holds a one-shot authentication state and an error code; the constructor sets both, and the
 * setters can replace either later.
 */
package jp.co.velralio.advop.auth.common.event;

public class EventNotifyOneshotAuthState {
	private State mState = null;
	private String mErrorCode = null;

	public enum State {
		/** ログイン開始 */
		ONESHOT_AUTH_START("oneshot_auth_start"),
		/** ログイン操作中 */
		LOGIN_OPERATING("login_operating"),
		/** ログイン失敗 */
		LOGIN_FAILED("login_failed"),
		/** 認証終了 */
		ONESHOT_AUTH_END("oneshot_auth_end");

		private String str = "";

		private State(String str) {
			this.str = str;
		}

		/**
		 * Returns the lowercase string given to the constant, so LOGIN_FAILED prints as
		 * "login_failed" rather than its constant name.
		 */
		public String toString() {
			return this.str;
		}
	}

	public EventNotifyOneshotAuthState(State state, String errorCode) {
		this.mState = state;
		this.mErrorCode = errorCode;
	}

	public State getState() {
		return this.mState;
	}

	public void setState(State state) {
		this.mState = state;
	}

	public String getErrorCode() {
		return this.mErrorCode;
	}

	public void setErrorCode(String errorCode) {
		this.mErrorCode = errorCode;
	}

	/**
	 * The state prints through that lowercase string, and a null field prints as "null".
	 */
	public String toString() {
		return "EventNotifyOneshotAuthState state[" + this.mState + "] errorCode[" + this.mErrorCode + "]";
	}
}
