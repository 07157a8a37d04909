/*
 * Reacts to package added and removed broadcasts, keeping the stored list of auth customize apps
 * in step. On an add, it reads the package's data and stores it only for auth customize apps. On a
 * remove, it drops any stored entry and, unless the app is being replaced, informs AplAclManager.
 */
package jp.co.velralio.advop.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;

public class PackageReceiver extends BroadcastReceiver {
	private static final String TAG = "Auth:PRcv";

	/**
	 * Registers or unregisters auth customize applications when packages are
	 * added or removed.
	 *
	 * @param context
	 *            receiver context
	 * @param intent
	 *            package added / removed broadcast
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String packageName = getPackageName(intent);
		// EXTRA_REPLACING is true when a removal is part of an update, and in that case the ACL
		// notice below is skipped.
		boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

		Log.i(TAG, "onRcv[" + action + "] pN["+ packageName + "] rP["+ isReplacing + "]");

		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			Log.d(TAG, "ADDED start");
			AuthCustomData authCustomData =
					AuthCustomDataUtils.createAuthCustomDataFromManifest(context, packageName);
			// Only packages whose parsed data reports isAuthCustomApplication are stored and
			// flagged as installed; all others are only logged.
			if (authCustomData.isAuthCustomApplication()) {
				AuthCustomDataUtils.addPreference(context, authCustomData);
				AuthCustomDataUtils.setAuthCustomAppInstalled();
				Log.i(TAG, "auth customize application " + packageName + " is installed.");
			} else {
				Log.d(TAG, packageName + " is not auth customize application.");
			}
			Log.d(TAG, "ADDED end");
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			Log.d(TAG, "REMOVED start");
			if (packageName != null) {
				// The uninstalled flag is set only when a stored entry was actually removed.
				if (AuthCustomDataUtils.removePreference(context, packageName)) {
					AuthCustomDataUtils.setAuthCustomAppUninstalled();
					Log.i(TAG, "auth customize application " + packageName + " is uninstalled.");
				}

				if (!isReplacing) {
					AplAclManager.getInstance(context).notifyPackageRemoved(packageName);
				}
			}
			Log.d(TAG, "REMOVED end");
		}
	}
	
	public String getPackageName(Intent intent){
		String tempStr = intent.getDataString();
		String packageName = null;
		try{
			// A data string "package:a.b" loses its 8-character prefix and gives "a.b"; a shorter
			// string throws, which is logged, and null is returned.
			packageName = tempStr.substring("package:".length());
		}catch(IndexOutOfBoundsException e){
			Log.e(TAG, "getPackageName " +  e.getClass().getSimpleName());
		}
		return packageName;
	}

}
