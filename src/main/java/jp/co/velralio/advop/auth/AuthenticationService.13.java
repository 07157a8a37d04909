package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.SpLogoutManager;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.cats.resources.AuthInfo;

public class AuthenticationService extends Service implements
		AbstractStateManager, AbstractAuthLogicClient, AuthenticationServer,
		ControllerStatusClient, AuthBeforeAppStartupClient {
	private static final String LOGOUT = "LOGOUT";

	private boolean isInitSpModeInfo;
	private int auth_setting_limit_func_sys_sp;

	private AuthInfo mAuthInfo;
	private HashMap<String, Integer> mLimitList;

	private AplAclManager mAplAclManager;

	private EventNotifyState.AuthState mAuthState;
	private boolean mIsDirectSpState;

	private int auth_setting_limit_func_sys;
	private int auth_setting_limit_func_copy;
	private int auth_setting_limit_func_docbox;
	private int auth_setting_limit_func_fax;
	private int auth_setting_limit_func_scanner;
	private int auth_setting_limit_func_printer;
	private int auth_setting_limit_func_browser;
	private ArrayList<HashMap<String, Object>> auth_setting_limit_func_sdkj_list;

	private String auth_state_user_name;
	private String auth_state_user_id;
	private int auth_state_limit_func_sys;
	private int auth_state_limit_func_sys_sp;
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

	private int mSpModeProtect;
	private String user_tool_disp_state;
	private boolean mIsDispStopInfo;
	private boolean mIsActionHomeReceived;

	private SpLogoutManager mSpLogoutManager;

	private ConcurrentHashMap<String,String> mUserCustomizedPriorityAppIdMap;

	public class AuthEventReceiver extends AbstractDynamicBroadcastReceiver {



		private void receiveCerSettingAsk(Intent intent) {
			boolean ret = true;

			if (intent.getExtras() == null) {
				Log.d("Auth:AERcv", "err receiveCerSettingAsk parameter null");
				return;
			}
			String authAplKind = intent.getExtras().getString("kind");

			if (authAplKind == null) {
				Log.d("Auth:AERcv", "err receiveCerSettingAsk parameter null");
				return;
			}

			Bundle res = getResultExtras(false);
			if (res == null) {
				res = new Bundle();
			}

			res.putBoolean("result", ret);

			int auth_setting_limit_func_sys_all = auth_setting_limit_func_sys
					| auth_setting_limit_func_sys_sp;

			if (authAplKind.equals("all")) {
				res.putInt("limit_func_sys", auth_setting_limit_func_sys_all);

			} else if (authAplKind.equals("sys")) {
				res.putInt("limit_func_sys", auth_setting_limit_func_sys_all);

			}

			Iterator<Entry<String, Integer>> it = mLimitList.entrySet()
					.iterator();
			while(it.hasNext()) {
				Entry<String, Integer> e = it.next();

				String key = e.getKey();
				int auth_setting_limit_flg = e.getValue();

				boolean isLimit = (auth_setting_limit_func_sys_all & auth_setting_limit_flg) != 0;

				res.putBoolean(key, isLimit);

			}



			boolean isExtAuth = false;
            if ((mAuthInfo != null) && (mAuthInfo.getEq().intValue() == 1)) {
              isExtAuth = true;
            }

			res.putBoolean("external_auth", isExtAuth);

			if (authAplKind.equals("all")) {
				res.putInt("limit_func_copy", auth_setting_limit_func_copy);
				res.putInt("limit_func_docbox", auth_setting_limit_func_docbox);
				res.putInt("limit_func_fax", auth_setting_limit_func_fax);
				res.putInt("limit_func_scan", auth_setting_limit_func_scanner);
				res.putInt("limit_func_printer",
						auth_setting_limit_func_printer);
				res.putInt("limit_func_browser",
						auth_setting_limit_func_browser);
				res.putSerializable("limit_func_sdkj", auth_setting_limit_func_sdkj_list);
			}

			setResultExtras(res);
		}

		private void receiveCerStateAsk(Intent intent) {
			boolean ret = true;

			if (intent.getExtras() == null) {
				Log.d("Auth:AERcv", "err receiveCerStateAsk parameter null");
				return;
			}
			String authAplKind = intent.getExtras().getString("kind");

			if (authAplKind == null) {
				Log.d("Auth:AERcv", "err receiveCerStateAsk parameter null");
				return;
			}

			Bundle res = getResultExtras(false);
			if(res == null) {
				res = new Bundle();
			}

			res.putBoolean("result", ret);
			int auth_state_limit_func_sys_all = auth_state_limit_func_sys
					| auth_state_limit_func_sys_sp;

			res.putInt("ticket_info_exist", ticket_info_exist);
			res.putDouble("ticket_info_entryid", ticket_info_entryid);
			res.putString("user_id", auth_state_user_id);
			res.putString("user_name", auth_state_user_name);
            String userCustomizePriorityAppId = null;
            if(auth_state_user_id != null && mUserCustomizedPriorityAppIdMap.containsKey(auth_state_user_id)) {
              userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap.get(auth_state_user_id);
            }

			if (authAplKind.equals("all")) {
				res.putInt("limit_func_sys", auth_state_limit_func_sys_all);
				res.putInt("limit_func_copy", auth_state_limit_func_copy);
				res.putInt("limit_func_copy_color",
						auth_state_limit_func_copy_color);
				res.putInt("limit_func_fax", auth_state_limit_func_fax);
				res.putInt("limit_func_printer", auth_state_limit_func_printer);
				res.putInt("limit_func_printer_color",
						auth_state_limit_func_printer_color);
				res.putInt("limit_func_scan", auth_state_limit_func_scan);
				res.putInt("limit_func_docbox", auth_state_limit_func_docbox);
				res.putInt("limit_func_browser", auth_state_limit_func_browser);
				res.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
				res.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
				res.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
				res.putSerializable("limit_func_sdkj", auth_state_sdkj_list);

				res.putString("user_address", ticket_info_user_address);
				res.putBoolean("is_remote_login", mIsDirectSpState);
				res.putBoolean("machine_admin", ((auth_state_limit_func_sys_all & 1) == 0));
				res.putBoolean("user_admin", ((auth_state_limit_func_sys_all & 1 << 1) == 0));
				res.putBoolean("doc_admin", ((auth_state_limit_func_sys_all & 1 << 2) == 0));
				res.putBoolean("network_admin", ((auth_state_limit_func_sys_all & 1 << 3) == 0));
				res.putBoolean("certificate_user", ((auth_state_limit_func_sys_all & 1 << 4) == 0));
				res.putBoolean("super_visor", ((auth_state_limit_func_sys_all & 1 << 5) == 0));
				res.putBoolean("service", ((auth_state_limit_func_sys_all & 1 << 6) == 0));
				res.putBoolean("cheetah_service", ((auth_state_limit_func_sys_all & 1 << 7) == 0));
				res.putBoolean("cheetah_designer", ((auth_state_limit_func_sys_all & 1 << 8) == 0));
                res.putString("priority_func_id",userCustomizePriorityAppId);

				mAplAclManager.setDisableAppListCerStateAsk(res);

			} else if (authAplKind.equals("sys")) {
				res.putInt("limit_func_sys", auth_state_limit_func_sys_all);

				res.putBoolean("is_remote_login", mIsDirectSpState);
				res.putBoolean("machine_admin", ((auth_state_limit_func_sys_all & 1) == 0));
				res.putBoolean("user_admin", ((auth_state_limit_func_sys_all & 1 << 1) == 0));
				res.putBoolean("doc_admin", ((auth_state_limit_func_sys_all & 1 << 2) == 0));
				res.putBoolean("network_admin", ((auth_state_limit_func_sys_all & 1 << 3) == 0));
				res.putBoolean("certificate_user", ((auth_state_limit_func_sys_all & 1 << 4) == 0));
				res.putBoolean("super_visor", ((auth_state_limit_func_sys_all & 1 << 5) == 0));
				res.putBoolean("service", ((auth_state_limit_func_sys_all & 1 << 6) == 0));
				res.putBoolean("cheetah_service", ((auth_state_limit_func_sys_all & 1 << 7) == 0));
				res.putBoolean("cheetah_designer", ((auth_state_limit_func_sys_all & 1 << 8) == 0));
                res.putString("priority_func_id",userCustomizePriorityAppId);
			} else if (authAplKind.equals("copy")) {
				res.putInt("limit_func_copy", auth_state_limit_func_copy);
				res.putInt("limit_func_copy_color",
						auth_state_limit_func_copy_color);
			} else if (authAplKind.equals("fax")) {
				res.putInt("limit_func_fax", auth_state_limit_func_fax);
			} else if (authAplKind.equals("printer")) {
				res.putInt("limit_func_printer", auth_state_limit_func_printer);
				res.putInt("limit_func_printer_color",
						auth_state_limit_func_printer_color);
			} else if (authAplKind.equals("scan")) {
				res.putInt("limit_func_scan", auth_state_limit_func_scan);
				res.putString("user_address", ticket_info_user_address);
			} else if (authAplKind.equals("docbox")) {
				res.putInt("limit_func_docbox", auth_state_limit_func_docbox);
			} else if (authAplKind.equals("browser")) {
				res.putInt("limit_func_browser", auth_state_limit_func_browser);
			} else if (authAplKind.equals("sdk1")) {
				res.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
			} else if (authAplKind.equals("sdk2")) {
				res.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
			} else if (authAplKind.equals("sdk3")) {
				res.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
			}else if (authAplKind.equals("sdkj")) {
				res.putSerializable("limit_func_sdkj", auth_state_sdkj_list);
			}

			setResultExtras(res);
		}



		private void receiveGetAuthInfo(Intent intent) {
			String moduleName = intent.getStringExtra("req_mod_name");
			boolean needBillingCode = intent.getBooleanExtra("need_billing_code", true);


			Log.d("Auth:AERcv", "receiveGetAuthInfo : moduleName[" + moduleName
					+ "] needBillingCode[" + needBillingCode + "]");

			AuthenticationService.this.receiveGetAuthInfo(moduleName, needBillingCode);

		}


		private void receiveGetSpModeInfo(Intent intent) {
			Bundle res = getResultExtras(false);
			if (res == null) {
				res = new Bundle();
			}
			res.putByteArray("keycode_set_service", getKeyCodeService());
			res.putByteArray("keycode_set_designer", getKeyCodeDesigner());
			res.putInt("service_mode_protect", mSpModeProtect);
			res.putBoolean("init", isInitSpModeInfo);

			setResultExtras(res);
		}

		private void receiveChangeSpModeAction(Intent intent, boolean isDirectMode) {
			boolean resultDirectLogin = false;

			if ((mSpModeProtect != 0) || !("off".equals(user_tool_disp_state)) || mIsDispStopInfo) {
				if (!isDirectMode) {
					SoundGenerator.soundInvalidity();
				}
			} else {
				switch (mAuthState) {
				case INITIAL_WAIT:
				case LOGOUT:

					if (isDirectMode) {
						byte[] req_keycode_set = intent.getExtras().getByteArray("key_code");
						if (req_keycode_set != null) {
							if (Arrays.equals(req_keycode_set, getKeyCodeService())) {
								mIsDirectSpState = true;
								spModeLogin(0);
								resultDirectLogin = true;
							}
						}
					} else {
						spModeLogin(intent.getExtras().getInt("kind"));
					}
					break;

				case LOGIN_OPERATING:
				case LOGIN_CANCEL:
				case SP_LOGIN:
				case LOGIN:
				case LOGOUT_OPERATING:
				case LOGOUT_CANCEL:
					Log.w("Auth:AERcv", "Event Ignore");
					break;

				default:
					Log.e("Auth:AERcv", "unknown state");
					break;
				}
			}

			if (isDirectMode) {
				Intent intentLoginResult = new Intent();
				intentLoginResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGIN_RESULT");
				intentLoginResult.putExtra("result", resultDirectLogin);
				sendBroadcast(intentLoginResult);
			}
		}

		private void spModeLogin(int sp_kind) {
			sendEnableKeyReject(true);

			EventNotifyState notifyState =
			new EventNotifyState().setState(EventNotifyState.AuthState.SP_LOGIN);
			setNextAuthState(notifyState);

			auth_state_user_id = "";
			auth_state_user_name = "Service";

			// a set bit restricts the function: 0x100 = designer, 0x80 = service
			if (sp_kind == 0) {
				auth_state_user_name = "Service";
				auth_state_limit_func_sys_sp = 256;
			} else if (sp_kind == 1) {
				auth_state_user_name = "Designer";
				auth_state_limit_func_sys_sp = 128;
			}

			sendLoginToBanner(auth_state_user_name);

			sendCerState(AuthCerState.Reason.LOGIN);
		}

		private void receiveSpModeLogout() {
			boolean result = false;

			switch (mAuthState) {
			case INITIAL_WAIT:
			case LOGOUT:
			case LOGIN_OPERATING:
			case LOGIN_CANCEL:
			case LOGIN:
			case LOGOUT_OPERATING:
			case LOGOUT_CANCEL:
				Log.w("Auth:AERcv", "Event Ignore");
				break;
			case SP_LOGIN:


                if (!mSpLogoutManager.isSpLogoutEnable()) {
                    SoundGenerator.soundInvalidity();
                    break;
                }

                EventNotifyState notifyState =
                new EventNotifyState().setState(EventNotifyState.AuthState.LOGOUT);
                setNextAuthState(notifyState);

				auth_state_user_id = "";
				auth_state_user_name = "";

				result = true;

				mIsDirectSpState = false;

				sendLogoutToBanner();

				// restrict both service (0x80) and designer (0x100)
				auth_state_limit_func_sys_sp = 384;

				sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);

				sendEnableKeyReject(false);
				break;
			default:
				Log.e("Auth:AERcv", "unknown state");
				break;
			}

			Intent intentLogoutResult = new Intent();
			intentLogoutResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT_RESULT");
			intentLogoutResult.putExtra("result", result);
			sendBroadcast(intentLogoutResult);

		}

		private void receiveHome(Intent intent) {
			String new_home_disp_state = intent.getStringExtra("ACTION_HOME");
			String homeDispReason = intent.getStringExtra("HOME_DISPLAY_REASON");
			if (new_home_disp_state != null) {
				mIsActionHomeReceived = true;
				receiveDispHome(new_home_disp_state, homeDispReason);
			}
		}

	}
}
