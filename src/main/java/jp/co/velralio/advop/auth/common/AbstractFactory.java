/*
 * Chooses the concrete factory for an authentication service from the customization kinds in
 * AuthCustomData, and passes the choice of accounting support along as a flag. Subclasses provide
 * the auth logic server and the login screen. They also fill the two receiver sets, which callers
 * read through the getters.
 */
package jp.co.velralio.advop.auth.common;

import android.content.BroadcastReceiver;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import jp.co.velralio.advop.auth.AuthenticationService;
import jp.co.velralio.advop.auth.FactorySdkLogicUICustom;
import jp.co.velralio.advop.auth.FactorySdkUICustom;

public abstract class AbstractFactory {
	private static final String TAG = "Auth:AFct";

	/**
	 * Receivers to register statically; the getter returns this live set, not a copy.
	 */
	protected Set<BroadcastReceiver> mStaticReceiverList = new HashSet<BroadcastReceiver>();
	/**
	 * Receivers that carry their own filter and permission for runtime registration; also returned
	 * live by the getter.
	 */
	protected Set<AbstractDynamicBroadcastReceiver> mDynamicReceiverList = new HashSet<AbstractDynamicBroadcastReceiver>();
	protected AbstractAccountingServer accoutingServer;

	/**
	 * authCustomData must be non-null, since getKindList() is called on it before any null check.
	 * With both LOGIN_UI and LOGIN_LOGIC you get FactorySdkLogicUICustom, and with LOGIN_UI alone
	 * you get FactorySdkUICustom. With LOGIN_LOGIC alone, or neither kind, it only logs and
	 * returns null, so callers must handle null. Example: {LOGIN_UI, ACCOUNTING} gives
	 * FactorySdkUICustom with the accounting flag true.
	 */
	public static AbstractFactory craeteFactory(AuthenticationService authenticationService,
			AuthCustomData authCustomData) {
		Log.d(TAG, "craeteFactory : authCustomData["
				+ authCustomData + "]");

		AbstractFactory factory = null;
		if (authCustomData.getKindList().contains(AuthCustomKind.LOGIN_UI) &&
				authCustomData.getKindList().contains(AuthCustomKind.LOGIN_LOGIC)) {
			Log.i(TAG, "craeteFactory : LOGIN_UI & LOGIN_LOGIC");
			factory = new FactorySdkLogicUICustom(authenticationService, isAccouting(authCustomData));
		} else {
			if (authCustomData.getKindList().contains(AuthCustomKind.LOGIN_UI)) {
				Log.i(TAG, "craeteFactory : LOGIN_UI");
				factory = new FactorySdkUICustom(authenticationService, isAccouting(authCustomData));
			} else if (authCustomData.getKindList().contains(AuthCustomKind.LOGIN_LOGIC)) {
				Log.e(TAG, "craeteFactory : Cant Happen(LOGIN_LOGIC)");
			} else {
				Log.e(TAG, "craeteFactory : Cant Happen(Not AuthCustom)");
			}
		}

		return factory;
	}

	public abstract AbstractAuthLogicServer getAuthLogicServer();

	public abstract AbstractLoginScreen getLoginScreen();

	public Set<BroadcastReceiver> getStaticReceiver() {
		return mStaticReceiverList;
	}

	public Set<AbstractDynamicBroadcastReceiver> getDynamicReceiver() {
		return mDynamicReceiverList;
	}

	/**
	 * True only when the kinds include ACCOUNTING; a null argument gives false instead of
	 * throwing.
	 */
	private static boolean isAccouting(AuthCustomData authCustomData) {
		boolean result = false;
		if (authCustomData == null) {
			Log.d(TAG, "authCustomData[null]");
			result = false;
		} else if (authCustomData.getKindList().contains(AuthCustomKind.ACCOUNTING)) {
			Log.d(TAG, "create SdkAccounting");
			result = true;
		} else {
			Log.d(TAG, "not create SdkAccounting");
			result = false;
		}
		Log.i(TAG, "isAccouting result[" + result + "]");

		return result;
	}
}
