/*
 * Turns broadcasts from the monitor service into calls on the HddStatus singleton, which stores
 * the state and tells its listeners. It serves two roles: as the final result receiver of the
 * ordered GET_CTL_HDD_AVAILABILITY broadcast sent by HddStatus.sendRequestHddMountStat, where the
 * answer sits in result extras, and as a plain receiver of the other actions, whose data sit in
 * intent extras. Every branch reads its extras with a default, so a missing extra never throws but
 * picks a fixed fallback.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class HddStatReceiver extends BroadcastReceiver {
	private static final String TAG = "Auth:CA_HDDR";

	// HDD availability
	public static final String GET_CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY";
    public static final String CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.CTL_HDD_AVAILABILITY";
    
    // shutdown suppress
    public static final String SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
	/**
	 * ID values in SUPPRESS_ASK that mark a coming shutdown; any other ID, including the -1
	 * default, is ignored.
	 */
	private int SUPPRESS_REBOOT = 1;
	private int SUPPRESS_STOP = 4;

	// power ready
	public static final String ADVOP_SHUTDOWN_READY = "jp.co.velralio.advop.monitorservice.ADVOP_SHUTDOWN_READY";
	// panel state
    public static final String PANEL_WAKEUP = "jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO";
    public static final String PANEL_WAKEUP_G2 = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
    public static final String PANEL_STATE_ASK = "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
    public static final String PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
    // power mode
    public static final String POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
    public static final String POWER_MODE_RESULT = "jp.co.velralio.advop.monitorservice.POWER_MODE_RESULT";
	// offline mode
    public static final String APPLI_OFFLINE_ASK = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK";
    public static final String APPLI_OFFLINE_RESULT = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";

    public static final String RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";

    // Panel
    public static final int PANEL_STATE_ON = 0;
    public static final int PANEL_STATE_OFF = 1;
    public static final int PANEL_STATE_SLEEP = 2;

    // Power Mode
    public static final int POWER_READY = 0;
	public static final int POWER_ENGINE_OFF = 4;
    public static final int POWER_CTL_STR = 5;

    // Offline Mode
    public static final int OFFLINE_MODE_ONLINE 				= 0;
    public static final int OFFLINE_MODE_OFFLINE 				= 1;
    public static final int OFFLINE_MODE_OFFLINE_LIMITED 		= 2;
    public static final int OFFLINE_MODE_OFFLINE_REBOOT 		= 3;

    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		HddStatus.eMountStat mount_stat;
		boolean is_available;
		if (GET_CTL_HDD_AVAILABILITY.equals(action)) {
			mount_stat = HddStatus.eMountStat.UNMOUNTED;
			// getResultExtras(false) returns null when no receiver in the ordered chain set result
			// extras, so an unanswered request ends as UNMOUNTED rather than staying UNKNOWN; that
			// change is what releases the wait loop in HddStatus.waitHddStatusReady before its
			// timeout.
			Bundle res = getResultExtras(false); // Have multi responce?
	    	if (res != null) {
	    		is_available = res.getBoolean("is_available", false);
	    		Log.i(TAG, "onRcv " + action + " is_available:" + is_available);
	    		mount_stat = (is_available) ? HddStatus.eMountStat.MOUNTED : HddStatus.eMountStat.UNMOUNTED;
	    	} else {
	    		// not supported
	    		Log.i(TAG, "GET_CTL_HDD_AVAILABILITY not supported...");
	    	}
			HddStatus.getInstance().notifyUpdateHddMountStat(mount_stat);

		} else if (CTL_HDD_AVAILABILITY.equals(action)) {
			mount_stat = HddStatus.eMountStat.UNMOUNTED;
	    	Bundle ext = intent.getExtras(); // Have multi responce?
	    	if (ext != null) {
	    		is_available = ext.getBoolean("is_available", false);
	    		Log.i(TAG, "onRcv " + action + " is_available:" + is_available);
	    		mount_stat = (is_available) ? HddStatus.eMountStat.MOUNTED : HddStatus.eMountStat.UNMOUNTED;
	    	} else {
	    		// not supported
	    		Log.i(TAG, "CTL_HDD_AVAILABILITY not supported...");
	    	}
			HddStatus.getInstance().notifyUpdateHddMountStat(mount_stat);

		} else if (SUPPRESS_ASK.equals(action)) {
			int id = intent.getIntExtra("ID", -1);
			Log.i(TAG, "onRcv " + action + " id:" + id);
			if (id == SUPPRESS_REBOOT || id == SUPPRESS_STOP) {
				HddStatus.getInstance().notifySuppressGoingToShutdown();
			} // end if
			
		} else if (ADVOP_SHUTDOWN_READY.equals(action)) {
			boolean res = intent.getBooleanExtra("ANS", false);
			Log.i(TAG, "onRcv " + action + " isShutdownReady:" + res);
			// Only a true ANS marks the device shut down; false just clears the going-to-shutdown
			// flag set by SUPPRESS_ASK.
			HddStatus.getInstance().notifyIsShutDown(res);
			
		} else if (PANEL_WAKEUP.equals(action) || PANEL_WAKEUP_G2.equals(action)) {
			Log.i(TAG, "onRcv " + action);
			// A panel wake-up cancels any pending shutdown and forces the online state, even if an
			// earlier APPLI_OFFLINE_RESULT reported OFFLINE_REBOOT.
			HddStatus.getInstance().notifyIsShutDown(false);
			HddStatus.getInstance().notifyUpdateOnline(HddStatus.eOfflineMode.ONLINE);
			
		} else if (POWER_MODE_ASK.equals(action)) {
			int power = intent.getIntExtra("POWER_MODE", -1); 
			Log.i(TAG, "onRcv " + action + " power:" + power);
			// Only engine-off and POWER_CTL_STR announce sleep; other modes leave the
			// going-to-sleep flag as it is.
			if (power == POWER_ENGINE_OFF || power == POWER_CTL_STR) {
				HddStatus.getInstance().notifyPowerModeGoingToSleep();
			}
			
		} else if (POWER_MODE_RESULT.equals(action)) {
			int power = intent.getIntExtra("POWER_MODE", -1); 
			boolean result = intent.getBooleanExtra("RESULT", false);
			Log.i(TAG, "onRcv " + action + " power:" + power + " res:" + result);
			// Maps the requested mode, with RESULT deciding whether it is applied: power 5 with
			// RESULT true commits SLEEP, with RESULT false HddStatus keeps its old mode but still
			// clears the going-to-sleep flag; a missing POWER_MODE (-1) maps to NORMAL.
			HddStatus.ePowerMode next_state = (power == POWER_ENGINE_OFF || power == POWER_CTL_STR) ? HddStatus.ePowerMode.SLEEP : HddStatus.ePowerMode.NORMAL;
			HddStatus.getInstance().notifyUpdatePowerMode(next_state, result);
			
		} else if (PANEL_STATE_ASK.equals(action)) {
			int state = intent.getIntExtra("PANEL_STATE", -1); 
			Log.i(TAG, "onRcv " + action + " state:" + state);
			if (state == PANEL_STATE_SLEEP) {
				HddStatus.getInstance().notifyPanelStateGoingToSleep();
			}
			
		} else if (PANEL_STATE_RESULT.equals(action)) {
			int state = intent.getIntExtra("PANEL_STATE", -1); 
			Log.i(TAG, "onRcv " + action + " power:" + state);
			// Only PANEL_STATE_SLEEP counts as sleep; PANEL_STATE_OFF and a missing extra both map
			// to NORMAL.
			HddStatus.ePanelState panel_mode = (state == PANEL_STATE_SLEEP) ? HddStatus.ePanelState.SLEEP : HddStatus.ePanelState.NORMAL;
			HddStatus.getInstance().notifyUpdatePanelState(panel_mode);
			
		} else if (APPLI_OFFLINE_ASK.equals(action)) {
			// Logged only; the mode takes effect on APPLI_OFFLINE_RESULT.
			int mode = intent.getIntExtra("MODE", OFFLINE_MODE_ONLINE); 
			Log.i(TAG, "onRcv " + action + " mode:" + mode);
			// nothing
			
		} else if (APPLI_OFFLINE_RESULT.equals(action)) {
			int mode = intent.getIntExtra("MODE", OFFLINE_MODE_ONLINE); 
			Log.i(TAG, "onRcv APPLI_OFFLINE_RESULT:" + mode);

			// 0 becomes ONLINE and 3 becomes OFFLINE_REBOOT; 1, 2 and any unknown value fall to
			// OFFLINE, and a missing MODE extra counts as online.
			HddStatus.eOfflineMode next_mode = HddStatus.eOfflineMode.OFFLINE;
			if (mode == OFFLINE_MODE_ONLINE) {
				next_mode = HddStatus.eOfflineMode.ONLINE;
			} else if (mode == OFFLINE_MODE_OFFLINE_REBOOT) {
				next_mode = HddStatus.eOfflineMode.OFFLINE_REBOOT;
			}
			HddStatus.getInstance().notifyUpdateOnline(next_mode);
		} // end if
	} // end onReceive
}
