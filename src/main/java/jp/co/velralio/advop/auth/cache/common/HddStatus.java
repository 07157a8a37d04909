/*
 * Holds the last known HDD mount, shutdown, offline, power and panel state and answers whether the
 * HDD can be used. HddStatReceiver writes this state through the notify methods, and each write
 * posts notifyUpdateHddStatus to every registered listener on the main thread. isHddReady answers
 * from the stored state at once, while waitHddStatusReady also sends a fresh mount request and
 * polls until the receiver answers or the timeout passes.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class HddStatus {
	private static final String TAG = "Auth:CA_HDDS";
	private static HddStatus mInstance = new HddStatus();
	private Handler mHandler;
	/**
	 * volatile because waitHddStatusReady polls it on its own thread while the receiver writes it
	 * on the main thread.
	 */
	private volatile eMountStat mMountStat = eMountStat.UNKNOWN; // mount stat
	private eBootStat mBootStat = eBootStat.NORMAL;	// boot stat
	private boolean mIsGoingToShutdown = false;		// is going to shutdown(between SUPPRESS_ASK and ADVOP_SHUTDOWN_READY)
	private eOfflineMode mOfflineMode = eOfflineMode.ONLINE;
	private ePowerMode mPowerMode = ePowerMode.NORMAL;
	private boolean mIsGoingToSleep = false;
	private ePanelState mPanelState = ePanelState.NORMAL;
	private boolean mIsPanelGoingToSleep = false;

	// listeners
	private CopyOnWriteArrayList<IHddEventListener> mListenerList;

	private HddStatus() {
		mHandler = new Handler(Looper.getMainLooper());
		mListenerList = new CopyOnWriteArrayList<IHddEventListener>();
	}
	
	public static HddStatus getInstance() {
		return mInstance;
	}

	// state
	public enum eMountStat {
		MOUNTED,
		UNMOUNTED,
		UNKNOWN,
	};
	public enum eBootStat {
		NORMAL,
		SHUTDOWN,
	};
	public enum eOfflineMode {
		ONLINE,
		OFFLINE,
		OFFLINE_REBOOT,
	};
	public enum ePowerMode {
		NORMAL,
		SLEEP,
	};
	public enum ePanelState {
		NORMAL,
		SLEEP,
	};
	public enum eIsHddReady {
		READY,
		NOT_READY,
		UNKNOWN,
	};

	/**
	 * Blocks the caller, so it must not run on the main thread: the reply reaches HddStatReceiver
	 * on the main looper, and blocking that looper holds the answer back until the timeout.
	 * timeout is in milliseconds and checked every 50 ms, so 1000 allows about 21 polls.
	 */
	public eIsHddReady waitHddStatusReady(Context context, long timeout) {
		final long time_start = System.currentTimeMillis();
		eIsHddReady is_ready = eIsHddReady.NOT_READY;
		try {
			if (mBootStat == eBootStat.SHUTDOWN) return is_ready; // is shutdowned(no responce ever)
			if (mIsGoingToShutdown) return is_ready;		// is going to shutdown
			if (mOfflineMode == eOfflineMode.OFFLINE_REBOOT) return is_ready;	// during the mainte. (reboot) / Not respond..
			// Power sleep blocks only on SDK 10 or lower and panel sleep only above 10, and the
			// panel check runs only when power is not sleeping: on SDK 19 with power SLEEP and
			// panel SLEEP nothing returns here and the mount check decides.
			if (mPowerMode == ePowerMode.SLEEP || mIsGoingToSleep) {
				// power sleep: no responce up to api10
				if (Build.VERSION.SDK_INT <= 10) return is_ready; // not responce.
			} else if ((mPanelState == ePanelState.SLEEP) || mIsPanelGoingToSleep) {
				// panel sleep: no responce over api10
				if (Build.VERSION.SDK_INT > 10) {
					return is_ready; // not responce.
				} // end if
			} // end if
			
			// A stored MOUNTED is trusted without a request; UNMOUNTED or UNKNOWN triggers a new
			// query, which first resets the state to UNKNOWN so the loop waits for a fresh answer.
			if (mMountStat != eMountStat.MOUNTED) {
				// send request
				sendRequestHddMountStat(context);
				Log.i(TAG, "waitHddStatusReady: waiting....");
				
				// wait
				while (mMountStat == eMountStat.UNKNOWN) {
					if (System.currentTimeMillis() - time_start > timeout) break;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// ignore and keep waiting
					} // end try
				} // end while
			} // end if
			
			if (mMountStat == eMountStat.MOUNTED) {
				is_ready = eIsHddReady.READY;
			} // end if
		} finally {
			// Runs on the early returns too, so every call logs its time and state.
			final long time_end = System.currentTimeMillis();
			Log.i(TAG, "waitHddStatusReady end(" + (time_end-time_start)  + "msec) "
					   + "ready?:" + is_ready + " (mount:" + mMountStat + " offline:" + mOfflineMode + " boot:" + mBootStat 
					   + " going_shutdown:" + mIsGoingToShutdown + " power:" + mPowerMode + " going_sleep:" + mIsGoingToSleep 
					   + " panel:" + mPanelState + " panel_going_sleep:" + mIsPanelGoingToSleep + ")");
		} // end finally

		return is_ready; 
	} // end waitHddStatusReady

	/**
	 * Same gates as waitHddStatusReady but never sends a request or waits, so an UNKNOWN mount
	 * state answers NOT_READY.
	 */
	public eIsHddReady isHddReady() {
		if (mBootStat == eBootStat.SHUTDOWN) return eIsHddReady.NOT_READY; // is shutdowned(no responce ever)
		if (mIsGoingToShutdown) return eIsHddReady.NOT_READY;		// is going to shutdown
		if (mOfflineMode == eOfflineMode.OFFLINE_REBOOT) return eIsHddReady.NOT_READY;	// during the mainte. (reboot) / Not respond..
		if (mPowerMode == ePowerMode.SLEEP || mIsGoingToSleep) {
			// power sleep: no responce up to api10
			if (Build.VERSION.SDK_INT <= 10) return eIsHddReady.NOT_READY; // not responce.
		} else if ((mPanelState == ePanelState.SLEEP) || mIsPanelGoingToSleep) {
			// panel sleep: no responce over api10
			if (Build.VERSION.SDK_INT > 10) {
				return eIsHddReady.NOT_READY; // not responce.
			} // end if
		} // end if
		if (mMountStat != eMountStat.MOUNTED) {
			return eIsHddReady.NOT_READY;
		} // end if
		
		return eIsHddReady.READY; 
	} // end isHddReady
	
	public eOfflineMode getOfflineMode() {
		return mOfflineMode;
	} // end getOfflineMode
	
	// notify(same thread as receiver thread)
	public void notifyUpdateHddMountStat(eMountStat new_stat) {
		// Logs only on change, but listeners are notified on every call.
		if (mMountStat != new_stat) {
			Log.i(TAG, "notifyUpdateHddMountStat: " + mMountStat + " => " + new_stat);
		}
		mMountStat = new_stat;
		actNotifyUpdateHddStatus();
	} // end notifyUpdateHddMountStat

	public void notifyIsShutDown(boolean isShutdownReady) {
		// shutdown when true only
		if (isShutdownReady) {
			// No method of this class sets mBootStat back to NORMAL, so after one true answer both
			// readiness checks return NOT_READY for the rest of the process.
			mBootStat = isShutdownReady ? eBootStat.SHUTDOWN : eBootStat.NORMAL;
		} // end if
		mIsGoingToShutdown = false;
		actNotifyUpdateHddStatus();
	} // end notifyIsShutDown
	
	public void notifySuppressGoingToShutdown() {
		mIsGoingToShutdown = true;
		actNotifyUpdateHddStatus();
	} // end notifySuppressGoingToShutdown
	
	public void notifyUpdateOnline(eOfflineMode mode) {
		mOfflineMode = mode;
		actNotifyUpdateHddStatus();
	} // end notifyUpdateOnline

	public void notifyUpdatePowerMode(ePowerMode next_mode, boolean is_success) {
		// A failed change keeps the old mode, but the pending flag is cleared either way.
		if (is_success) mPowerMode = next_mode;
		mIsGoingToSleep = false;
		actNotifyUpdateHddStatus();
	} // end notifyUpdatePowerMode

	public void notifyPowerModeGoingToSleep() {
		mIsGoingToSleep = true;
		actNotifyUpdateHddStatus();
	} // end notifyPowerModeGoingToSleep

	public void notifyUpdatePanelState(ePanelState next_mode) {
		mPanelState = next_mode;
		mIsPanelGoingToSleep = false;
		actNotifyUpdateHddStatus();
	} // end notifyUpdatePanelState

	public void notifyPanelStateGoingToSleep() {
		mIsPanelGoingToSleep = true;
		actNotifyUpdateHddStatus();
	} // end notifyPanelStateGoingToSleep

	
	
	// listener interface
	private void actNotifyUpdateHddStatus() {
		// Posting defers callbacks until the current receiver returns and keeps them on the main
		// thread; the list iterates over a snapshot, so a callback may add or remove listeners
		// without error, and one added then is not called in that pass.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// notify listener
				for (IHddEventListener listener: mListenerList) {
					// callback
					listener.notifyUpdateHddStatus();
				} // end for
			} // end run
		}); // end mHandler
	} // end actNotifyUpdateHddStatus

	public interface IHddEventListener {
		public void notifyUpdateHddStatus();
	}; // end interface

	public void addListener(final IHddEventListener listener) {
		// A listener already in the list, judged by equals, is ignored; a new one gets one posted
		// callback so it reads the current state without waiting for a change.
		if (!mListenerList.contains(listener)) {
			Log.i(TAG, "addListener:" + listener.getClass().getSimpleName());
			mListenerList.add(listener);
			// force callback
			mHandler.post(new Runnable() {
				public void run() {
					listener.notifyUpdateHddStatus(); 
				} // end run
			}); // end mHandler
		} // end if
	} // end addListener

	public void removeListener(final IHddEventListener listener) {
		Log.i(TAG, "removeListener:" + listener.getClass().getSimpleName());
		mListenerList.remove(listener);
	} // end removeListener

	public void sendRequestHddMountStat(Context context) {
		// The new HddStatReceiver is the ordered broadcast's final receiver, with initial code -1
		// and no initial extras, so its onReceive sees result extras only if some receiver on the
		// way set them.
		mMountStat = eMountStat.UNKNOWN;
		// request mount stat (result is received asynchronously)
    	Intent sendintent = new Intent(HddStatReceiver.GET_CTL_HDD_AVAILABILITY); // "jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY"
    	context.sendOrderedBroadcast(sendintent, null, new HddStatReceiver(), null, -1, null, null);
	} // end sendRequestHddMountStat
} // end class
