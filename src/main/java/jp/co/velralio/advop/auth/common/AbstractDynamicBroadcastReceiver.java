/*
 * Base for receivers that supply their own IntentFilter and permission string, so they can be
 * registered at runtime.
 */
package jp.co.velralio.advop.auth.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class AbstractDynamicBroadcastReceiver extends BroadcastReceiver {

	public abstract IntentFilter createFilter();
	public abstract String getReceivePermission();
}
