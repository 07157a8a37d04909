/*
 * Base for overlay input tasks. It holds a lifecycle state that starts at INIT, which subclasses
 * advance through setState, and each change is logged under the subclass's simple name.
 */
package jp.co.velralio.advop.auth.common.screenoverlegacyui;

import android.util.Log;

public abstract class InputTask {

	protected enum State {
		INIT, WAIT_FOR_INPUT, SEND_INPUT_RESULT, END;
	}

	protected State mState = State.INIT;

	public abstract void start();

	public abstract void cancel();

	protected void setState(State state) {
		Log.d(this.getClass().getSimpleName(), "setState current[" + mState + "] next[" + state + "]");
		mState = state;
	}

}
