package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthCerStateInfoUtils;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

public class AuthenticationService extends Service implements AbstractStateManager,
AbstractAuthLogicClient, AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

	private AbstractLoginScreen mLoginScreen;
	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;

	// Login status
	private EventNotifyState.AuthState mAuthState;

	// The flag for IsDirectLoginProcessing
	private boolean mIsDirectLoginProcessing = false;

	private int auth_setting_limit_func_copy_color;
	private int auth_setting_limit_func_copy;
	private int auth_setting_limit_func_docbox;
	private int auth_setting_limit_func_fax;
	private int auth_setting_limit_func_scanner;
	private int auth_setting_limit_func_printer;
	private int auth_setting_limit_func_browser;

	// AuthCerStateInfo status
	private String auth_state_user_name;
	private String auth_state_user_id; 
	private int auth_state_limit_func_sys;
	private int auth_state_limit_func_copy;
	private int auth_state_limit_func_fax;
	private int auth_state_limit_func_printer;
	private int auth_state_limit_func_scan;
	private int auth_state_limit_func_docbox;
	private int auth_state_limit_func_browser;

	private int auth_state_limit_func_sdk1;
	private int auth_state_limit_func_sdk2;
	private int auth_state_limit_func_sdk3;

	private int ticket_info_exist;
	private double ticket_info_entryid;
	private String ticket_info_user_address;
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list;

	private int auth_state_limit_func_copy_color;
	private int auth_state_limit_func_printer_color;
	
	private AuthCerStateInfo mAuthCerStateInfo = null;
	private AuthInfo mAuthInfo;
	private List<SdkJInfo.Sdkj> mSdkJList;

	private boolean mIsPressLoginButton;
	
	private List<GetAuthUserInfoTask>mCurrentRunningGetAuthUserInfoTasks = new ArrayList<GetAuthUserInfoTask>();
	
	private class GetAuthUserInfoTask extends AsyncTask<Void, Void, String> {
		private boolean mIsLogoutOccurred;
		private AuthCerState.Reason mReason;
		
		public GetAuthUserInfoTask(AuthCerState.Reason reason) {
			mReason = reason;
		}
		public void setLogoutOccurred() {
			mIsLogoutOccurred = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			long entryId = -1;
			if (mAuthCerStateInfo != null) {
				entryId = (long)mAuthCerStateInfo.getEntry_id();
			}
			
			String result = CachedLogicCustomizeStatus.getInstance().getCachedLoginUserId(entryId);
			if (result == null) {
				CatsClient cats = new CatsClient();
				AuthUserInfo userInfo = null;
				int catsExceptionRetryCount = 0;
				int catsLimitRetry = 3;
				while (true) {
					try {
						Log.i("Auth:Serv", "Start Get userID from CATS");
						userInfo = cats.getAuthUserInfo();
						Log.i("Auth:Serv", "End   Get userID from CATS");
					} catch (IOException e) {
						Log.w("Auth:Serv", "GetAuthUserInfoTask getAuthUserInfo "
								+ e.getClass().getSimpleName() + " " + e.getMessage());
						catsExceptionRetryCount++;
						if (catsExceptionRetryCount < catsLimitRetry) {
							continue;
						}
					}
					if (userInfo == null) {
						Log.e("Auth:Serv", "userInfo is null.");
						return null;
					}
					if (userInfo.getResult() == 1) {
						result = userInfo.getUsrName();
					} else {
						Log.e("Auth:Serv", "getErr");
						return null;
					}
					break;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mCurrentRunningGetAuthUserInfoTasks.remove(this);
			super.onPostExecute(result);
			if (mIsLogoutOccurred) {
				Log.w("Auth:Serv", "Logout occurred during get AuthUserInfo ");
				return;
			}
			
			// 認証状態がある場合
			if (mAuthCerStateInfo != null) {
				auth_state_user_id = result;
				auth_state_user_name = getAuthCerStateUserName();

				/* 認証利用状態 */
				auth_state_limit_func_sys = mAuthCerStateInfo.getLimit_func_sys();

				if (nowUserAuthManagement() && AuthCerStateInfoUtils.isCertificatedUser(mAuthCerStateInfo) || (mAuthCerStateInfo.getCer_kind() == 1)) {
					auth_state_limit_func_copy = mAuthCerStateInfo.getLimit_func_copy()
							& auth_setting_limit_func_copy & auth_setting_limit_func_copy_color;
					auth_state_limit_func_fax = mAuthCerStateInfo.getLimit_func_fax()
							& auth_setting_limit_func_fax;
					auth_state_limit_func_printer = mAuthCerStateInfo.getLimit_func_printer()
							& auth_setting_limit_func_printer;
					auth_state_limit_func_scan = mAuthCerStateInfo.getLimit_func_scan()
							& auth_setting_limit_func_scanner;
					auth_state_limit_func_docbox = mAuthCerStateInfo.getLimit_func_docbox()
							& auth_setting_limit_func_docbox;

					auth_state_limit_func_browser = mAuthCerStateInfo.getLimit_func_browser()
							& auth_setting_limit_func_browser;

					if (nowUserAuthManagement()) {
						auth_state_limit_func_copy_color = mAuthCerStateInfo.getLimit_func_copy() >> 1
								& auth_setting_limit_func_copy;
					} else {
						auth_state_limit_func_copy_color = (mAuthCerStateInfo.getLimit_func_copy() >> 1 & 0x1F);
					}
					if (auth_setting_limit_func_printer == 0) {
						auth_state_limit_func_printer_color = 0;
					} else {
						auth_state_limit_func_printer_color = (mAuthCerStateInfo.getLimit_func_printer() >> 1 & 0x0D);
					}
					Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color + "auth state limit func printer color:" + auth_state_limit_func_printer_color);

					int sdkjFlgSetting = 0;
					if (mAuthInfo != null) {
						sdkjFlgSetting = mAuthInfo.getDiff_cert_apli_sdkj();
					}
					SdkJInfo.Sdkj sdkj;
					HashMap<String, Object> map;
					auth_state_sdkj_list.clear();
					if (mSdkJList != null) {
						for(int i=0;i<mSdkJList.size(); i++) {
							sdkj = mSdkJList.get(i);
							long pid = sdkj.getProductId();
							int enabled = 1;
							int flg = (sdkjFlgSetting >> i) & 1;
							if (flg == 1) {
								enabled = 0;
							} else {
								if (mAuthCerStateInfo.getSdkjList() != null
										&& mAuthCerStateInfo.getSdkjList().getArray() != null) {
									for (int j=0; j < mAuthCerStateInfo.getSdkjList().getArray().size(); j++) {
										if (mAuthCerStateInfo.getSdkjList().getArray().get(j).getProductId() == pid) {
											enabled = mAuthCerStateInfo.getSdkjList().getArray().get(j).getLimitFnc();
											break;
										}
									}
								}
							}
							map = new HashMap<String, Object>();
							map.put("productid", pid);
							map.put("enable", enabled);
							auth_state_sdkj_list.add(map);
						}
					}
				} else {
					auth_state_limit_func_copy = mAuthCerStateInfo.getLimit_func_copy();
					auth_state_limit_func_fax = mAuthCerStateInfo.getLimit_func_fax();
					auth_state_limit_func_printer = mAuthCerStateInfo.getLimit_func_printer();
					auth_state_limit_func_scan = mAuthCerStateInfo.getLimit_func_scan();
					auth_state_limit_func_docbox = mAuthCerStateInfo.getLimit_func_docbox();
					auth_state_limit_func_browser = mAuthCerStateInfo.getLimit_func_browser();

					auth_state_limit_func_copy_color = mAuthCerStateInfo.getLimit_func_copy() >> 1 & 0x1F;
					auth_state_limit_func_printer_color = mAuthCerStateInfo.getLimit_func_printer() >> 1 & 0x0D;
					Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color + "auth state limit func printer color:" + auth_state_limit_func_printer_color);

					SdkJInfo.Sdkj sdkj;
					HashMap<String, Object> map;
					auth_state_sdkj_list.clear();
					if (mSdkJList != null) {
						for(int i=0;i<mSdkJList.size(); i++) {
							sdkj = mSdkJList.get(i);
							long pid = sdkj.getProductId();
							int enabled = 1;
							if (mAuthCerStateInfo.getSdkjList() != null
									&& mAuthCerStateInfo.getSdkjList().getArray() != null) {
								for (int j=0; j < mAuthCerStateInfo.getSdkjList().getArray().size(); j++) {
									if (mAuthCerStateInfo.getSdkjList().getArray().get(j).getProductId() == pid) {
										enabled = mAuthCerStateInfo.getSdkjList().getArray().get(j).getLimitFnc();
										break;
									}
								}
							}
							map = new HashMap<String, Object>();
							map.put("productid", pid);
							map.put("enable", enabled);
							auth_state_sdkj_list.add(map);
						}
					}
				}


				auth_state_limit_func_sdk1 = mAuthCerStateInfo.getLimit_func_sdk1() & 0x1;
				auth_state_limit_func_sdk2 = mAuthCerStateInfo.getLimit_func_sdk2() & 0x1;
				auth_state_limit_func_sdk3 = mAuthCerStateInfo.getLimit_func_sdk3() & 0x1;

				ticket_info_exist = mAuthCerStateInfo.getTicket_exist();
				ticket_info_entryid = mAuthCerStateInfo.getEntry_id();
				ticket_info_user_address = mAuthCerStateInfo.getUsr_address();

				sendCerState(mReason);
				if(mReason == AuthCerState.Reason.LOGIN) {
					
					if (mIsDirectLoginProcessing) {
						sendDirectLoginResult(true);
					}
					
					if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
						AuthBeforeAppStartupManager.putDebugLog("sendAuthCerStateInfo isEnabled[true] isRequested[true]");
						exitAuthBeforeAppStartup();
					}
					
					if (mIsPressLoginButton) {
						((SdkAuthCustomUI) mLoginScreen)
							.notifyForceDispAuthScreen(false,
									EventNotifyState.ForceDispReason.BEFORE_APP_START_UP);

						mIsPressLoginButton = false;
						
						// 強制表示解除の判定
						checkAndNotifyAuthScreenRestrictStatus(false);
					}
				}
			}
		}
	}

	public class AuthEventReceiver extends AbstractDynamicBroadcastReceiver {
		private static final String TAG = "Auth:AERcv";

		@Override public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			String eventName;

			eventName = "jp.co.velralio.advop.banner.DISPLAY_LOGIN ";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.banner.REQUEST_LOGOUT ";
			filter.addAction(eventName);

			// From MonitorService
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.SUPPRESS_INFO";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.CER_STATE_ASK";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.GET_SP_MODE_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.FINISH_ICCARD_SCREEN";
			filter.addAction(eventName);
			eventName = "com.android.launcher";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO";
			filter.addAction(eventName);
			/// System Locale Changed Broadcast
			eventName = "android.intent.action.LOCALE_CHANGED";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.REQUEST_LOGIN";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.REQUEST_LOGOUT";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.SP_MODE_LOGIN";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.GET_AUTH_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
		    filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO";
		    filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS";
			filter.addAction(eventName);

            eventName = "jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED";
            filter.addAction(eventName);
            eventName = "jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED";
            filter.addAction(eventName);
            eventName = "jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY";
            filter.addAction(eventName);

			/// Get PanelWakeupInfo Broadcast
			eventName = "jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO";
			filter.addAction(eventName);
			eventName = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.legacy.DISP_SP_INFO";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE";
			filter.addAction(eventName);

			eventName = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo";
			filter.addAction(eventName);
			filter.addAction("com.android.launcher.action.DISP_INFO");
			filter.addAction("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG");

			filter.addAction("jp.co.velralio.advop.auth.custom.ui.NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN");

			eventName = "com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER";
			filter.addAction(eventName);
			eventName = "com.android.launcher.action.TOP_MFPICON_REGISTED";
			filter.addAction(eventName);
		
			return filter;
		}

		@Override
		public String getReceivePermission() {
			return null;
		}

		/**
		 * Output the Action.
		 * @param actionName Action
		 */
		public void showAction(String actionName) {
			Log.i(TAG, "onRcv[" + actionName
					+ "], AS[" + mAuthState + "]");
		}
	}
}
