/*
 * Holds the authentication screen's shared state in one process-wide object: pass-skip and
 * soft-keyboard options, login and logout failure details, IC card state, password mode and the
 * ASCII-only flag. Callers get the object through getInstance and read or write each field through
 * its getter and setter, so one screen's values stay visible to the next. updateOnlyAsciiMode is
 * the only method that does work beyond storing a value: it broadcasts a request for the password
 * mode and leaves the answer to the caller's receiver.
 */
package jp.co.velralio.advop.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;

/**
 * Every field starts at its initial value when the instance is first created, and nothing here
 * resets it, so values carry over between logins until a setter overwrites them.
 */
public class ScreenInfo {

	/**
	 * Intent action that updateOnlyAsciiMode broadcasts to ask for the password mode.
	 */
	public static final String GET_PASSWORD_MODE = "jp.co.velralio.advop.settings2.GET_PASSWORD_MODE";
	/**
	 * Created lazily by the first getInstance call, with no locking around the null check.
	 */
	private static ScreenInfo instance = null;

	public static final String IS_ONLY_ASCII = "IS_ONLY_ASCII";
	private boolean isPassSkip = false;
	private boolean isOptionSkb = false;
	private String optionSkbTitle = "";
	private String optionSkbGuide = "";
	private boolean isPinAlph = false;
	private String loginFailCode = "";
	private int loginNgReason = 0;
	private int apliAuth = 0;
	private boolean isHandLogin = false;
	private boolean isAuthDeviceStatus = false;
	private AuthService.IccState iccState = AuthService.IccState.PREPARE;
	private String logoutFailReason = "";
	private LogoutLockAppNameManager.AppInfo mAppInfo = null;
	/**
	 * Defaults to 1 until setPasswordMode stores another value.
	 */
	private int password_mode = 1;
	private boolean isOnlyAsciiMode = true;
	/**
	 * The first context passed to updateOnlyAsciiMode is kept here and used for every later
	 * broadcast.
	 */
	private Context useContext = null;
	/**
	 * Starts true, so logout cancel is reported as available until a caller sets it false.
	 */
	private boolean mAvailableOfLogoutCancel = true;

	private ScreenInfo() {
		// DO NOTHING
	}

	/**
	 * Returns the same object on every call after the first, which builds it.
	 */
	public static ScreenInfo getInstance() {
		if (instance == null) {
			instance = new ScreenInfo();
		}
		return instance;
	}

	public boolean isPassSkip() {
		return isPassSkip;
	}

	public void setPassSkip(boolean isPassSkip) {
		this.isPassSkip = isPassSkip;
	}

	public boolean isOptionSkb() {
		return isOptionSkb;
	}

	public void setOptionSkb(boolean isOptionSkb) {
		this.isOptionSkb = isOptionSkb;
	}

	public String getOptionSkbTitle() {
		return optionSkbTitle;
	}

	public void setOptionSkbTitle(String optionSkbTitle) {
		this.optionSkbTitle = optionSkbTitle;
	}

	public String getOptionSkbGuide() {
		return optionSkbGuide;
	}

	public void setOptionSkbGuide(String optionSkbGuide) {
		this.optionSkbGuide = optionSkbGuide;
	}

	public boolean isPinAlph() {
		return isPinAlph;
	}

	public void setPinAlph(boolean isPinAlph) {
		this.isPinAlph = isPinAlph;
	}

	public String getLoginFailCode() {
		return loginFailCode;
	}

	public void setLoginFailCode(String failCode) {
		this.loginFailCode = failCode;
	}

	public int getLoginNgReason() {
		return loginNgReason;
	}

	public void setLoginNgReason(int ngReason) {
		this.loginNgReason = ngReason;
	}

	public int getApliAuth() {
		return apliAuth;
	}

	public void setApliAuth(int apliAuth) {
		this.apliAuth = apliAuth;
	}

	public boolean isHandLogin() {
		return isHandLogin;
	}

	public void setHandLogin(boolean isHandLogin) {
		this.isHandLogin = isHandLogin;
	}

	public boolean isAuthDeviceStatus() {
		return isAuthDeviceStatus;
	}

	public void setAuthDeviceStatus(boolean isAuthDeviceStatus) {
		this.isAuthDeviceStatus = isAuthDeviceStatus;
	}

	public AuthService.IccState getIccState() {
		return iccState;
	}

	public void setIccState(AuthService.IccState iccState) {
		this.iccState = iccState;
	}

	public String getLogoutFailReason() {
		return logoutFailReason;
	}

	public void setLogoutFailReason(String loginFailReason) {
		this.logoutFailReason = loginFailReason;
	}

	public LogoutLockAppNameManager.AppInfo getLogoutFailAppInfo() {
		return mAppInfo;
	}

	public void setLogoutFailAppInfo(LogoutLockAppNameManager.AppInfo appInfo) {
		mAppInfo = appInfo;

	}

	/**
	 * Setter for password allowed mode
	 */
	public void setPasswordMode(int password_mode) {
		this.password_mode = password_mode;
	}

	/**
	 * Getter for password allowed mode
	 */
	public int getPasswordMode() {
		return this.password_mode;
	}

	public boolean isOnlyAsciiMode() {
		return isOnlyAsciiMode;
	}

	public void setOnlyAsciiMode(boolean isOnlyAsciiMode) {
		this.isOnlyAsciiMode = isOnlyAsciiMode;
	}

	/**
	 * Sends an ordered broadcast to get the password mode; the result
	 * is delivered to the given receiver.
	 */
	public void updateOnlyAsciiMode(Context useContext,
			BroadcastReceiver receiver) {

		// Only the first non-null context is stored, so a different context passed later is
		// ignored for sending.
		if (this.useContext == null) {
			this.useContext = useContext;
		}
		Intent intent = new Intent();
		intent.setAction(GET_PASSWORD_MODE);
		// The broadcast is ordered with no required permission, initial result code 0 and no
		// initial data or extras; the given receiver runs after the other receivers, so it sees
		// the result they set.
		this.useContext.sendOrderedBroadcast(intent, null, receiver, null, 0,
				null, null);
	}

	public boolean getAvailableOfLogoutCancel() {
		return this.mAvailableOfLogoutCancel;
	}

	public void setAvailableOfLogoutCancel(boolean availableOfLogoutCancel) {
		this.mAvailableOfLogoutCancel = availableOfLogoutCancel;
	}
}
