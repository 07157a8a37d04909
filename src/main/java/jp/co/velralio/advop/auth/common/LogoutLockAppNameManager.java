/*
 * Tracks which packages currently hold a logout lock, based on LOCK_LOGOUT broadcasts, and picks
 * an application name to show the user. getInstance lazily registers one receiver, which passes
 * each broadcast to receiveLogoutLock; that method updates an insertion-ordered map and the lock
 * flag. getDisplayedAppInfo chooses the name in this order: an explicitly set ask-NG app first,
 * then the most recently locking package whose name resolves, then the legacy name. The legacy
 * name is set directly or through convertErrorCodeToAppName. All callers share one static
 * instance, and getInstance must run before any method that uses mContext.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.auth.R;

/**
 * Keeps track of applications that lock logout and resolves the application name to display.
 */
public class LogoutLockAppNameManager {
	private static final String TAG = "Auth:LLANMan";
	// =======================================================
    // Variable
    // =======================================================
	private static LogoutLockAppNameManager sInstance = new LogoutLockAppNameManager();

	/**
	 * Non-null exactly while registered, so registerReceiver registers at most once and a second
	 * unregistReceiver call does nothing.
	 */
	private AbstractDynamicBroadcastReceiver mReceiver = null;

	private Context mContext = null;

	/**
	 * Set by any lock broadcast and cleared only when an unlock leaves the map empty.
	 */
	private boolean mIsLock;
	
	/**
	 * Keeps insertion order; because a re-lock removes the key before putting it back, the
	 * re-locked package moves to the end and is checked first by getDisplayedAppInfo.
	 */
	private Map<String, LogoutLock> mLockAppMap = new LinkedHashMap<String, LogoutLockAppNameManager.LogoutLock>();
	
	private String mLegacyAppName = "";
	
	private AppInfo mLogoutAskNgAppName = null;
	
	private LogoutLockAppNameManager() {
    }
	
	/**
     * Gets instance.
     * 
     * @param context Context
     * @return LogoutLockAppNameManager
     */
	public static LogoutLockAppNameManager getInstance(Context context) {
		// Replaced on every call with the application context, so the instance never holds an
		// activity or service context.
		sInstance.mContext = context.getApplicationContext();
		sInstance.registerReceiver();
		return sInstance;
	}
	
	private void registerReceiver() {
		if(mReceiver == null) {
            Log.d(TAG, "registerReceiver");
            mReceiver = new LogoutLockReceiver();
            // Registered with the single-action filter built by createFilter.
            mContext.registerReceiver(mReceiver, mReceiver.createFilter());
        }
	}
	
	/**
     * Unregisters the receiver.
     */
	public void unregistReceiver() {
		if( mReceiver != null ) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	private static final String ACTION_LOCK_LOGOUT =
			"jp.co.velralio.advop.auth.LOCK_LOGOUT";
	private static final String EXTRA_LOCK =
			"lock";
	private static final String EXTRA_PACKAGE_NAME =
			"packageName";
	private static final String EXTRA_DISPLAY =
			"display";
	private static final String EXTRA_RESOURCE =
			"resource";
	
	/**
	 * Means no string resource was given; getDisplayedAppInfo and getAppName compare against a
	 * literal -1, so the two must stay equal.
	 */
	private static final int RESOURCE_DEFAULT_VALUE = -1;
	
	private class LogoutLockReceiver extends AbstractDynamicBroadcastReceiver {
		/**
		 * Gets Receive Permission.
		 */
		@Override
	    public String getReceivePermission() {
			return null;
		}
		
		/**
	     * Callback Receiver.
	     * @param context Context
	     * @param intent  Intent
	     */
		@Override
	    public void onReceive(Context context, Intent intent) {		
			String action = intent.getAction();

			Log.i(TAG, "onReceive action:" + action);

			if (ACTION_LOCK_LOGOUT.equals(action)) {
				receiveLogoutLock(intent);
			}
		}
		
		/**
	     * Create Intent Filter.
	     * @return IntentFilter
	     */
		@Override
		public IntentFilter createFilter() {
		    IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction(ACTION_LOCK_LOGOUT);
		    return intentFilter;
		}
	}
	
	private void receiveLogoutLock(Intent intent) {
		// A missing lock extra counts as an unlock, a missing display extra means show the name,
		// and a missing resource falls back to the package label.
		boolean lock = intent.getBooleanExtra(EXTRA_LOCK, false);
		String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
		boolean display = intent.getBooleanExtra(EXTRA_DISPLAY, true);
		int resource = intent.getIntExtra(EXTRA_RESOURCE, RESOURCE_DEFAULT_VALUE);
		
		Log.i(TAG,"receiveLogoutLock intent["
        		+ "lock:" + lock
				+ " packageName:" + packageName
				+ " display:" + display
				+ " resource:" + resource);
		
		if( lock ) {
			mIsLock = true;
			LogoutLock logoutLock = new LogoutLock(display, resource);
			// Removing first moves an already-locked package to the newest position; for example,
			// locks from A, then B, then A again give the order B, A.
			mLockAppMap.remove(packageName);
			mLockAppMap.put(packageName, logoutLock);
		} else {
			mLockAppMap.remove(packageName);
			// Unlocking a package that is not in the map changes nothing unless the map is already
			// empty, in which case the flag is cleared.
			if(mLockAppMap.isEmpty()){
				mIsLock = false;
			}
		}
		
		Log.i(TAG,"receiveLogoutLock result"
        		+ " mIslock:" + mIsLock
				+ " mLockAppMap size:" + mLockAppMap.size());
	}
	
	private String getAppNameFromResourceId(String packageName, int resourceId) {
		String appName = "";
		if (!TextUtils.isEmpty(packageName)) {
			try {
				// Resolves resourceId against the other package's resources rather than this
				// app's; an unknown package yields "", and only a missing ID falls back to the
				// package label.
				Context otherContext = mContext.createPackageContext(packageName, 0);
				Resources resources  = otherContext.getResources(); 
				appName = resources.getString(resourceId);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "there is no application with the given package name");
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "the given ID does not exist");
				appName = getAppNameFromPakageName(packageName);
			}
		}
		return appName;
	}
	
	private String getAppNameFromPakageName(String packageName) {
		String appName = "";
		if (!TextUtils.isEmpty(packageName)) {
			try {
				PackageManager pm = mContext.getPackageManager();
				ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
				appName = appInfo.loadLabel(pm).toString();
				// A label equal to the package name is treated as no name, so the caller moves on
				// to the next package.
				if (packageName.equals(appName)) {
					appName = "";
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "there is no application with the given package name");
			}
		}
		return appName;
	}
	
	/**
     * Get Whether Logout Lock or not.
     * @return boolean
     */
	public boolean isLogoutLock() {
		return mIsLock;
	}
	
	/**
     * Set Legacy Application Name
     * @param legacyAppName String
     */
	public void setLegacyAppName(String legacyAppName) {
		mLegacyAppName = legacyAppName;
	}
	
	/**
     * Set Logout Ask NG Application Name
     * @param packageName String
     * @param resource    int
     */
	public void setLogoutAskNgAppName(String packageName, int resource) {
		// A null package leaves the previous value in place; a name that fails to resolve is
		// stored as "" and still overrides the lock map.
		if (packageName != null) {
			String name = getAppName(packageName, resource);
			mLogoutAskNgAppName = new AppInfo(name, packageName, resource);
		}
	}
	
	/**
     * Get Displayed Application Info
     * @return AppInfo
     */
	public AppInfo getDisplayedAppInfo() {
		Log.i(TAG, "getDisplayedAppInfo"
				+ " mLogoutAskNgAppName is null:" + (mLogoutAskNgAppName == null)
				+ " mLegacyAppName:" + mLegacyAppName
				+ " mLockAppMap size:" + mLockAppMap.size());
		
		if (mLogoutAskNgAppName == null) {
			String packageName;
			String appName;
			List<String> lockPackage = new ArrayList<String>(mLockAppMap.keySet());
			// Walks from the newest lock to the oldest, returning the first package whose name
			// resolves to something non-empty.
			for (int i = lockPackage.size(); i > 0; i--) {
				packageName = lockPackage.get(i - 1);
				LogoutLock logoutLock = mLockAppMap.get(packageName);
				
				// A package that asked not to be displayed is skipped, so an older package or the
				// legacy name is shown instead.
				if (!logoutLock.mDisplay) {
					appName = "";
				} else if (logoutLock.mResource != -1) {
					appName = getAppNameFromResourceId(packageName, logoutLock.mResource);
				} else {
					appName = getAppNameFromPakageName(packageName);
				}
				if (!TextUtils.isEmpty(appName)) {
					return new AppInfo(appName, packageName, logoutLock.mResource);
				}
			}
			// A null package and resource -1 tell the caller that the legacy name was used.
			return new AppInfo(mLegacyAppName, null, -1);
		} else {
			return mLogoutAskNgAppName;
		}
	}
	
	/**
     * Initialize application name, which is Legacy & Logout Ask NG
     */
	public void initLockAppName() {
		// Only the name overrides are reset; the lock map and lock flag keep their state.
		mLegacyAppName = "";
		mLogoutAskNgAppName = null;
	}
	
	private static final Map<String, Integer> mConvErrorCodeAppName = 
			new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("1", R.string.auth_func_copy);
			put("2", R.string.auth_func_ls);
			put("3", R.string.auth_func_fax);
			put("4", R.string.auth_func_scanner);
			put("5", R.string.auth_func_printer);
			put("6", R.string.auth_func_browser);
			// "0" maps to null, so it behaves like an unknown code and leaves mLegacyAppName
			// unchanged.
			put("0", null);
		}
	};
	
	/**
     * Convert error code to Appname.
     */
	public void convertErrorCodeToAppName(String ERROR_CODE) {
		// Resolving the string needs the mContext stored by getInstance.
		Integer strRes = mConvErrorCodeAppName.get(ERROR_CODE);
		if (strRes != null)
			mLegacyAppName = mContext.getString(strRes.intValue());
		Log.i(TAG, "convertErrorCodeToAppName ERROR_CODE:"+ERROR_CODE + " mLegacyAppName:"+mLegacyAppName);
	}
	
	/**
     * Get Application Name.
     */
	public String getAppName(String packageName, int resource) {
	    String appName;
	    // Uses the same dispatch as the display loop, but without the display check and without
	    // fallback to the legacy name.
	    if(resource != -1) {
		    appName = getAppNameFromResourceId(packageName, resource);
	    } else {
	        appName = getAppNameFromPakageName(packageName);
	    }
	    return appName;
	}

	/**
	 * Result of a name lookup: the name, its source package, and the resource ID, which is -1 when
	 * no resource was used.
	 */
	public class AppInfo {
		private String mAppName;
		private String mPackageName;
		private int mResource;
		public AppInfo(String appName, String packageName, int resource) {
			mAppName = appName;
			mPackageName = packageName;
			mResource = resource;
		}
		public String getAppName() {
			return mAppName;
		}
		public String getPackageName() {
			return mPackageName;
		}
		public int getResource() {
			return mResource;
		}
	}
	
	/**
	 * Lock options exactly as received in the broadcast for one package.
	 */
	private static class LogoutLock {
		private boolean mDisplay;
		private int mResource;
		public LogoutLock(boolean display, int resource) {
			mDisplay = display;
			mResource = resource;
		}
	}
}
