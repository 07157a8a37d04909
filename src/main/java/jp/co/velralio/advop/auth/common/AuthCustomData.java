/*
 * Value holder that pairs the requesting app name with the set of customization kinds. It also
 * holds four independent flags that start false until their setters are called. AbstractFactory
 * reads the kind set to pick a factory and to decide on accounting.
 */
package jp.co.velralio.advop.auth.common;

import java.util.Set;

public class AuthCustomData {

	private String mRequestAppName;
	private Set<AuthCustomKind> mKindList;
	private boolean mNotifyAuthScreenDispState = false;

	private boolean mIsOneshotAuthScreeenCustomize = false;
	private boolean mIsColorModeAuthScreenCustomize = false;
	private boolean mIsNoWakeSilentLogin = false;

	/**
	 * The set is stored as given, so later changes the caller makes to it show through
	 * getKindList(). A null set would make isAuthCustomApplication throw.
	 */
	public AuthCustomData(String name, Set<AuthCustomKind> kind){
		mRequestAppName = name;
		mKindList = kind;
	}

	public String getRequestAppName() {
		return mRequestAppName;
	}

	public Set<AuthCustomKind> getKindList() {
		return mKindList;
	}

	@Override
	public String toString() {

		return "mRequestAppName[" + mRequestAppName + "]" +
				", mKindList[" + mKindList + "]";
	}

	/**
	 * True if either LOGIN_LOGIC or LOGIN_UI is present. A set holding only ACCOUNTING gives
	 * false.
	 */
	public boolean isAuthCustomApplication() {
		return mKindList.contains(AuthCustomKind.LOGIN_LOGIC) ||
				mKindList.contains(AuthCustomKind.LOGIN_UI);
	}

	/**
	 * Defaults to false; notifyAuthScreenDispState() just returns the stored value.
	 */
	public void setNotifyAuthScreenDispState(boolean _state) {
		mNotifyAuthScreenDispState = _state;
	}

	public boolean notifyAuthScreenDispState() {
		return mNotifyAuthScreenDispState;
	}

	public boolean isOneshotAuthScreeenCustomize() {
		return mIsOneshotAuthScreeenCustomize;
	}

	public void setIsOneshotAuthScreeenCustomize(boolean _isOneshotAuthScreeenCustomize) {
		this.mIsOneshotAuthScreeenCustomize = _isOneshotAuthScreeenCustomize;
	}

	public boolean isColorModeAuthScreenCustomize() {
		return mIsColorModeAuthScreenCustomize;
	}

	public void setIsColorModeAuthScreenCustomize(boolean _isColorModeAuthScreenCustomize) {
		this.mIsColorModeAuthScreenCustomize = _isColorModeAuthScreenCustomize;
	}

	public boolean isNoWakeSilentLogin() {
		return mIsNoWakeSilentLogin;
	}

	public void setIsNoWakeSilentLogin(boolean noWakeSilentLogin) {
		this.mIsNoWakeSilentLogin = noWakeSilentLogin;
	}
}
