package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;
import jp.co.velralio.advop.cats.resources.SpKeyCode;
import jp.co.velralio.advop.cats.resources.Sysparam;

public class AuthenticationService extends Service implements
		AbstractStateManager, AbstractAuthLogicClient, AuthenticationServer,
		ControllerStatusClient, AuthBeforeAppStartupClient {
	private static final String LOGOUT = "LOGOUT";

	private AuthCerStateInfo mAuthCerStateInfo;
	private boolean isInitSpModeInfo;
	private BroadcastReceiver mReceiver;

	private EventNotifyState.AuthState mAuthState;
	private boolean mIsDirectOrAutoLogoutProcessing;

	private int auth_setting_limit_func_copy_color;
	private int auth_setting_limit_func_copy_tmp;
	private int auth_setting_limit_func_copy_color_tmp;
	private int auth_setting_limit_func_copy;
	private int auth_state_limit_func_sys;

	private int mSpModeProtect;
	private final byte[] keycode_set_sp_common;
	private final byte[] keycode_set_service_header;
	private final byte[] keycode_set_service_footer;
	private final byte[] keycode_set_designer_header;
	private final byte[] keycode_set_designer_footer;
	private List<SdkJInfo.Sdkj> mSdkJList;

	private String home_disp_state;
	private String user_tool_disp_state;
	private boolean isLogoutOnUserTool;

	private boolean mIsDispStopInfo;
	private boolean mIsTimeOutOperate;
	private Object mMutexObj;
	private final Handler mHandler;
	private boolean isPendingLoginResult;
	private List<AuthenticationClient> mAuthenticationClientList;
	private long serialNumberOfLogoutRelatedIntent;

	private ControllerStatusManager mControllerStatusManager;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
	private PriorityAppSetting mPriorityAppSetting;

	private boolean mIsInvisibleScreen;

	LogoutLockAppNameManager mLogoutLockAppNameMan;
	private List<GetAuthUserInfoTask> mCurrentRunningGetAuthUserInfoTasks;

	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;
	private boolean mIsInitializeFinished;

	private boolean mIsReceiveSysparam;
	private boolean mIsReceiveSdkjInfo;
	
	private final Runnable condBreakTimeout;

	private void receiveSysparam(Sysparam sp) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv", "receiveSysparam initializeFinished["+mIsInitializeFinished+"]");
			return;
		}
		Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.Sysparam] sp[" + sp + "]");

		mIsReceiveSysparam = true;
		
		if (sp.getApliCerDetailInfo() != null) {
			if (sp.getApliCerDetailInfo().getCopyColorCer() != null) {
				auth_setting_limit_func_copy_color = 
						(sp.getApliCerDetailInfo().getCopyColorCer() == 0) ? 1
								: 0;
				Log.i("Auth:Serv", "auth_setting_limit_func_copy_color["
						+ auth_setting_limit_func_copy_color + "]");

				auth_setting_limit_func_copy_color_tmp = (~sp
						.getApliCerDetailInfo().getCopyColorCer() & 31);
				Log.i("Auth:Serv", "auth_setting_limit_func_copy_color_tmp["
						+ auth_setting_limit_func_copy_color_tmp + "]");

				if (auth_setting_limit_func_copy_tmp == 1) {
					auth_setting_limit_func_copy = 
							auth_setting_limit_func_copy_color_tmp;
				} else {
					auth_setting_limit_func_copy = 0;
				}
				Log.i("Auth:Serv", "auth_setting_limit_func_copy["
						+ auth_setting_limit_func_copy + "]");
			}
		}
		if (sp.getSpServiceInfo() != null) {
			isInitSpModeInfo = true;
			String keycode_set_sp_common_s = "";
			for (int i = 0; i < sp.getSpServiceInfo().getKeyCodeList()
					.getArray().size(); i++) {
				keycode_set_sp_common[i] = (byte) ((SpKeyCode.KeyCode) sp.getSpServiceInfo()
						.getKeyCodeList().getArray().get(i)).getKeyCode();
				keycode_set_sp_common_s += " [" + i + "]"
						+ (int) (byte) ((SpKeyCode.KeyCode) sp.getSpServiceInfo().getKeyCodeList()
								.getArray().get(i)).getKeyCode();
			}
			Log.i("Auth:Serv", "keycode_set_sp_common = ***" + ",spModeProtect = "
					+ sp.getSpServiceInfo().getSpModeProtect());
			mSpModeProtect = sp.getSpServiceInfo().getSpModeProtect();
			sendSpModeInfoChanged();
		}
		sendAuthInfoAndAuthCerState();

		if (mAuthBeforeAppStartupManager.isEnable()) {
			mPriorityAppSetting.getPriorityApp(this);
		}
		mAuthBeforeAppStartupManager.notifySysParam();

		checkAndNotifyAuthScreenRestrictStatus(false);
	}

	private void receiveSdkjInfo(SdkJInfo info) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv", "receiveSdkjInfo initializeFinished["+mIsInitializeFinished+"]");
			return;
		}
		mIsReceiveSdkjInfo = true;

		if (info.getArray() != null) {
			mSdkJList = info.getArray();
			int idx_sdkj = 0;
			StringBuilder sb = new StringBuilder();
			for (SdkJInfo.Sdkj s : mSdkJList) {
				if (s.getProductId() != 0) {
					sb.append(idx_sdkj + "[" + s.toString() + "], ");
				}
				idx_sdkj++;
			}
			if (sb.length() != 0) {
				Log.i("Auth:Serv", sb.toString());
			} else {
				Log.i("Auth:Serv", "SDK is not installed");
			}
		}
		sendAuthInfoAndAuthCerState();
	}

	private void receiveCerCondBreakResult(AuthCerCondBreakResult cbr) {
		Log.i("Auth:Serv", "onRcv[DID_CHANGE_RESOURCE.AuthCerCondBreakResult] r["
				+ cbr.getResult() + "] AuthState[" + mAuthState + "]");

		switch (mAuthState) {
		case INITIAL_WAIT:
		case SP_LOGIN:
			Log.w("Auth:Serv", "Event Ignore");
			break;
		case LOGIN:
		case LOGOUT:
		case LOGIN_OPERATING:
		case LOGIN_CANCEL:
		case LOGOUT_OPERATING:
		case LOGOUT_CANCEL:
			receiveCerCondBreakResultDoLogout(cbr);
			break;
		default:
			Log.e("Auth:Serv", "unknown state");
			break;
		}
	}

	private void receiveCerCondBreakResultDoLogout(AuthCerCondBreakResult cbr) {
		EventNotifyState ens;
		if (cbr.getResult() == 1) {
			doLogout();

			if (mIsDirectOrAutoLogoutProcessing) {
				mIsDirectOrAutoLogoutProcessing = false;
			}

			for (AuthenticationClient client : mAuthenticationClientList) {
				client.notifyLogoutResult(true);
			}
			mAuthenticationClientList.clear();
		} else {
			if (equalsAuthState(EventNotifyState.AuthState.LOGOUT_OPERATING) == true
					|| equalsAuthState(EventNotifyState.AuthState.LOGOUT_CANCEL) == true) {
				if (mIsDirectOrAutoLogoutProcessing) {
					mIsDirectOrAutoLogoutProcessing = false;

					// Logout was refused, so go back to the login state
					ens = new EventNotifyState().setState(EventNotifyState.AuthState.LOGIN);
					ens.setTrigger("logout_failed");
					setNextAuthState(ens);
				}

				for (AuthenticationClient client : mAuthenticationClientList) {
					client.notifyLogoutResult(false);
				}
				mAuthenticationClientList.clear();
			}
		}
		Intent intent_logout_result = new Intent();
		intent_logout_result.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
		intent_logout_result.putExtra("result", (cbr.getResult() == 1));
		intent_logout_result.putExtra(
				"SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT",
				serialNumberOfLogoutRelatedIntent);

		Log.d("Auth:Serv", "receiveCerCondBreakResultDoLogout:"
				+ (cbr.getResult() == 1) + "," 
				+ " serialNumberOfLogoutRelatedIntent["+ serialNumberOfLogoutRelatedIntent + "]");
		serialNumberOfLogoutRelatedIntent++;

		sendBroadcast(intent_logout_result);
	}

	private void receiveLogoutAsk() {
		Log.d("Auth:Serv", "receiveLogoutAsk start");
		Bundle b = mReceiver.getResultExtras(false);
		if (b == null) {
			Log.d("Auth:Serv", "receiveLogoutAsk result is null");
		} else {
			synchronized (mMutexObj) {
				boolean ans = b.getBoolean("result");
				String packageName = b.getString("packageName");
				boolean display = b.getBoolean("display", true);
				int resource = b.getInt("resource", -1);

				if (display) {
					mLogoutLockAppNameMan.setLogoutAskNgAppName(packageName,
							resource);
				}
				Log.i("Auth:Serv", "receiveLogoutAsk ans["
								+ ans
								+ "] timeout["
								+ mIsTimeOutOperate
								+ "] packageName["
								+ packageName
								+ "] display["
								+ display
								+ "] resource[" + resource + "]");
				if (!ans) {
					if (mIsTimeOutOperate) {
						Log.d("Auth:Serv", "receiveLogoutAsk breakans ng");
						answerCerCondBreak("0");
						mIsTimeOutOperate = false;
					}
				}
			}
		}
	}

	private void receiveLanguageChange() {
		Log.d("Auth:Serv", "receiveLanguageChange");

		if (equalsAuthState(EventNotifyState.AuthState.LOGIN)) {
			sendLoginResultForBanner();
		}
	}

	private boolean isRunningGetAuthUserInfo() {
		return 0 != mCurrentRunningGetAuthUserInfoTasks.size();
	}

	private void doLogout() {
		Log.i("Auth:Serv", "doLogout mAuthState[" + mAuthState
				+ "] AuthBeforeAppStartupManager isEnable["
				+ mAuthBeforeAppStartupManager.isEnable() 
				+ "] home_disp_state[" + home_disp_state + "]");
		isPendingLoginResult = false;

		if (mAuthBeforeAppStartupManager.isEnable()) {
			if (mAuthState == EventNotifyState.AuthState.LOGIN) {
				if (mPriorityAppSetting.getNeedAuth() == false) {
					if ("on".equals(home_disp_state)) {
						mIsInvisibleScreen = true;
					}
				}
			}
		}

		sendLogoutToBanner();

		if (isRunningGetAuthUserInfo()) {
			for (GetAuthUserInfoTask task : mCurrentRunningGetAuthUserInfoTasks) {
				if (task != null) {
					task.setLogoutOccurred();
				}
			}
		}

		boolean isLogoutFromSpMode = ((auth_state_limit_func_sys & 64) != 64);

		Log.i("Auth:Serv", "doLogout isLogoutFromSpMode:" + isLogoutFromSpMode + " user_tool_disp_state:" + user_tool_disp_state + " auth_state_limit_func_sys:" + auth_state_limit_func_sys );

		sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);

		mUserCustomizedPriorityAppIdMap.clear();
		if ("off".equals(user_tool_disp_state) == true) {
			if (isLogoutFromSpMode == false) {
				if (mControllerStatusManager.isInterruptProcessing() == false) {
					dispHome();
				}
			} else {
				Log.d("Auth:Serv","service login non disp Home");
			}
		} else {
			DebugLogger.outputDebugLog("Auth:Serv", "logout on UserTool.");
			isLogoutOnUserTool = true;
		}
	}

	private void dispHome() {
		Log.d("Auth:Serv", "dispHome home_disp_state:" + home_disp_state);
		if ("off".equals(home_disp_state)) {
			AuthenticationServiceUtils.sendStartLauncher(this, LOGOUT);
		} else if ("on".equals(home_disp_state)) {
			Intent intent = new Intent("com.android.launcher.action.DISPLAY_WORKSPACE");
			intent.putExtra("reason", 1);
			sendBroadcast(intent);
		}
		updateAuthButton();
	}

	private void sendLoginToBanner(String userName) {
		updateAuthButton();
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
		intent.putExtra("result",
				"jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS");
		intent.putExtra("user", userName);
		sendBroadcast(intent);
	}

	private void sendLogoutToBanner() {
		updateAuthButton();
		Intent intent_banner = new Intent();
		intent_banner.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
		intent_banner.putExtra("result",
				"jp.co.velralio.advop.auth.AUTH_LOGOUT_SUCCESS");
		sendBroadcast(intent_banner);
	}

	private void sendSpModeInfoChanged() {
		Intent sp_mode_intent = new Intent();
		sp_mode_intent.setAction("jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED");
		sp_mode_intent.putExtra("setting", 1);
		sp_mode_intent.putExtra("keycode_set_service", getKeyCodeService());
		sp_mode_intent.putExtra("keycode_set_designer", getKeyCodeDesigner());
		sp_mode_intent.putExtra("service_mode_protect", mSpModeProtect);
		sp_mode_intent.putExtra("init", isInitSpModeInfo);
		sendBroadcast(sp_mode_intent);
		Log.i("Auth:Serv", "sendBroadcast action:" + sp_mode_intent.getAction()); 
	}

	// Service mode key sequence: header + common SP key codes + footer
	byte[] getKeyCodeService() {
		int length_keycode_set_service = keycode_set_service_header.length
				+ keycode_set_sp_common.length
				+ keycode_set_service_footer.length;
		byte[] keycode_set_service = new byte[length_keycode_set_service];
		System.arraycopy(keycode_set_service_header, 0, keycode_set_service, 0,
				keycode_set_service_header.length);
		System.arraycopy(keycode_set_sp_common, 0, keycode_set_service,
				keycode_set_service_header.length,
				keycode_set_sp_common.length);
		System.arraycopy(keycode_set_service_footer, 0, keycode_set_service,
				keycode_set_service_header.length
						+ keycode_set_sp_common.length,
				keycode_set_service_footer.length);
		return keycode_set_service;
	}

	// Designer mode key sequence: header + common SP key codes + footer
	byte[] getKeyCodeDesigner() {
		int length_keycode_set_designer = keycode_set_designer_header.length
				+ keycode_set_sp_common.length
				+ keycode_set_designer_footer.length;
		byte[] keycode_set_designer = new byte[length_keycode_set_designer];
		System.arraycopy(keycode_set_designer_header, 0, keycode_set_designer,
				0, keycode_set_designer_header.length);
		System.arraycopy(keycode_set_sp_common, 0, keycode_set_designer,
				keycode_set_designer_header.length,
				keycode_set_sp_common.length);
		System.arraycopy(keycode_set_designer_footer, 0, keycode_set_designer,
				keycode_set_designer_header.length
						+ keycode_set_sp_common.length,
				keycode_set_designer_footer.length);
		return keycode_set_designer;
	}

	private void receiveCerCondBreakAsk() {
		if ((mIsDispStopInfo)) {
			Log.d("Auth:Serv", "condbreakask ng isDispStopInfo" + mIsDispStopInfo
					+ " authinfo:" + mAuthCerStateInfo.getLimit_func_sys());
			answerCerCondBreak("0");
		} else {
			switch (mAuthState) {
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN_OPERATING:
			case LOGIN_CANCEL:
			case SP_LOGIN:
				answerCerCondBreak("1");
				break;
			case LOGIN:
			case LOGOUT_OPERATING:
			case LOGOUT_CANCEL:
				receiveCerCondBreakAskNeedAsk();
				break;
			default:
				Log.e("Auth:Serv", "unknown state");
				break;
			}
		}
	}

	private void receiveCerCondBreakAskNeedAsk() {
		mIsTimeOutOperate = true;
		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME");
		Log.d("Auth:Serv", "receiveCerCondBreakAsk send LOGOUT_ASK_FOR_SCANTOME");
		sendOrderedBroadcast(intent, null, mReceiver, null, 0, null, null);

		Intent intent_logout_ask = new Intent();
		intent_logout_ask.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK");
		intent_logout_ask.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", serialNumberOfLogoutRelatedIntent);
		Log.d("Auth:Serv", "receiveCerCondBreakAsk " 
			+ "send LOGOUT_ASK: serialNumberOfLogoutRelatedIntent["
			+ serialNumberOfLogoutRelatedIntent + "]");
		serialNumberOfLogoutRelatedIntent++;
		
		sendOrderedBroadcast(intent_logout_ask, null, mReceiver, null, 0, null, null);
		mHandler.postDelayed(condBreakTimeout, 1000);
	}

	private void answerCerCondBreak(final String ans) {
		(new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... arg0) {
				Log.i("Auth:Serv", "answerCerCondBreak : ans[" + ans + "]");
				CatsClient c = new CatsClient();
				try {
					c.answerCerCondBreak(ans);
				} catch (IOException e) {
					Log.w("Auth:Serv", "answerCerCondBreak IOException");
				}
				return null;
			}
		}).execute();
	}
}
