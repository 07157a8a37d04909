package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.SpLogoutManager;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.cats.resources.AuthInfo;

public class AuthService extends Service implements AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {
	private static final String LOGOUT = "LOGOUT";

	//auth limit info
	private int auth_setting_limit_func_sys = 0000000000;
	private int auth_setting_limit_func_sys_sp = 0000000600;
	private int auth_setting_limit_func_copy = 0000000000;
	private int auth_setting_limit_func_docbox = 0000000000;
	private int auth_setting_limit_func_fax = 0000000000;
	private int auth_setting_limit_func_scanner = 0000000000;
	private int auth_setting_limit_func_printer = 0000000000;
	private int auth_setting_limit_func_browser = 0000000000;
	private ArrayList<HashMap<String, Object>> auth_setting_limit_func_sdkj_list = new ArrayList<HashMap<String, Object>>();

	//auth state info
	private String auth_state_user_name = "";
	private String auth_state_user_id = "";

	private int auth_state_limit_func_sys = 0000000000;
	private int auth_state_limit_func_sys_sp = 0000000600;
	private int auth_state_limit_func_copy = 0000000000;
	private int auth_state_limit_func_fax = 0000000000;
	private int auth_state_limit_func_printer = 0000000000;
	private int auth_state_limit_func_scan = 0000000000;
	private int auth_state_limit_func_docbox = 0000000000;
	private int auth_state_limit_func_browser = 0000000000;
	private int auth_state_limit_func_sdk1 = 0000000000;
	private int auth_state_limit_func_sdk2 = 0000000000;
	private int auth_state_limit_func_sdk3 = 0000000000;
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
	private int ticket_info_exist = 0000000000;
	private double ticket_info_entryid = 0;
	private String ticket_info_user_address = "";

	private int auth_state_limit_func_copy_color = 0000000000;
	private int auth_state_limit_func_printer_color = 0000000000;

	//service mode info
	private int spModeProtect;
	private boolean isInitSpModeInfo;

	//SP mode login flag
	private boolean isDirectSpState = false;
	private boolean isDispStopInfo;

	//ACL - Restrict DisplayApplications
	private AplAclManager mAplAclManager;

	//Priority Application for User Customization
	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;

	private AuthInfo authInfo;

	private OneshotAuthManager oneshotAuthManager;

	private static String user_tool_disp_state = "off";

	private SpLogoutManager mSpLogoutManager;

	private int loginState;

	private LoginScreenControl loginScreen;

	private boolean mIsActionHomeReceived;
	
	private HashMap<String, Integer> mLimitList;

	public class AuthEventReceiver extends BroadcastReceiver {

		private void receiveDispStopInfo(Intent intent) {
			String key = intent.getStringExtra("disp");

			Log.i("Auth:Serv_", "receiveDispStopInfo:" + key);
			if (key.equals("off")) {
				isDispStopInfo = false;
			} else if (key.equals("on")) {
				isDispStopInfo = true;
				oneshotAuthManager.forceCancel();
			}
		}

		private void receiveCerSettingAsk(Intent intent) {
			if(intent.getExtras() != null && intent.getExtras().getString("kind") != null) {
				String authAplKind = intent.getExtras().getString("kind");

				Bundle result = getResultExtras(false);
				if (result == null) {
					result = new Bundle();
				}
				result.putBoolean("result", true);

				int auth_setting_limit_func_sys_all = auth_setting_limit_func_sys | auth_setting_limit_func_sys_sp;

				boolean isExternalAuth = false;
				if(authInfo != null && authInfo.getEq().intValue() == 1) {
					isExternalAuth = true;
				}

				if (authAplKind.equals("all")) {
					result.putInt("limit_func_sys", auth_setting_limit_func_sys_all);
					result.putBoolean("external_auth", isExternalAuth);
				} else if (authAplKind.equals("sys")) {
					result.putInt("limit_func_sys", auth_setting_limit_func_sys_all);
					result.putBoolean("external_auth", isExternalAuth);
				}

				for (Map.Entry<String, Integer> e : mLimitList.entrySet()) {
					String name = e.getKey();
					int bit = e.getValue();
					result.putBoolean(name, (auth_setting_limit_func_sys_all & bit) != 0);
				}

				if (authAplKind.equals("all")) {
					result.putInt("limit_func_copy", auth_setting_limit_func_copy);
					result.putInt("limit_func_docbox", auth_setting_limit_func_docbox);
					result.putInt("limit_func_fax", auth_setting_limit_func_fax);
					result.putInt("limit_func_scan", auth_setting_limit_func_scanner);
					result.putInt("limit_func_printer", auth_setting_limit_func_printer);
					result.putInt("limit_func_browser", auth_setting_limit_func_browser);
					result.putSerializable("limit_func_sdkj", auth_setting_limit_func_sdkj_list);
				}

				setResultExtras(result);
			}else{
				Log.i("Auth:Serv_", "err receiveCerSettingAsk parameter null");
			}

		}

		private void receiveCerStateAsk(Intent intent) {
			if(intent.getExtras() != null && intent.getExtras().getString("kind") != null){

				String userCustomizePriorityAppId = null;
				if (auth_state_user_id != null && mUserCustomizedPriorityAppIdMap.containsKey(auth_state_user_id)) {
					userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap.get(auth_state_user_id);
				}
				String authAplKind = intent.getExtras().getString("kind");

				Bundle result = getResultExtras(false);
				if (result == null) {
					result = new Bundle();
				}
				result.putBoolean("result", true);

				int auth_state_limit_func_sys_all = auth_state_limit_func_sys | auth_state_limit_func_sys_sp;

				if (authAplKind.equals("all")) {
					result.putInt("limit_func_sys", auth_state_limit_func_sys_all);
					result.putInt("limit_func_copy", auth_state_limit_func_copy);
					result.putInt("limit_func_copy_color", auth_state_limit_func_copy_color);
					result.putInt("limit_func_fax", auth_state_limit_func_fax);
					result.putInt("limit_func_printer", auth_state_limit_func_printer);
					result.putInt("limit_func_printer_color", auth_state_limit_func_printer_color);
					result.putInt("limit_func_scan", auth_state_limit_func_scan);
					result.putInt("limit_func_docbox", auth_state_limit_func_docbox);
					result.putInt("limit_func_browser", auth_state_limit_func_browser);
					result.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
					result.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
					result.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
					result.putSerializable("limit_func_sdkj", auth_state_sdkj_list);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putString("user_address", ticket_info_user_address);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
					result.putBoolean("is_remote_login", isDirectSpState);
					result.putString("user_id", auth_state_user_id);
					result.putString("user_name", auth_state_user_name);
					result.putBoolean("machine_admin",(auth_state_limit_func_sys_all&0x00000001)==0 );
					result.putBoolean("user_admin",(auth_state_limit_func_sys_all&0x00000002)==0 );
					result.putBoolean("doc_admin",(auth_state_limit_func_sys_all&0x00000004)==0 );
					result.putBoolean("network_admin",(auth_state_limit_func_sys_all&0x00000008)==0 );
					result.putBoolean("certificate_user",(auth_state_limit_func_sys_all&0x00000010)==0 );
					result.putBoolean("super_visor",(auth_state_limit_func_sys_all&0x00000020)==0 );
					result.putBoolean("service",(auth_state_limit_func_sys_all&0x00000040)==0 );
					result.putBoolean("cheetah_service",(auth_state_limit_func_sys_all&0x00000080)==0 );
					result.putBoolean("cheetah_designer",(auth_state_limit_func_sys_all&0x00000100)==0x00000100 ? false : true);
					result.putString("priority_func_id", userCustomizePriorityAppId);
					mAplAclManager.setDisableAppListCerStateAsk(result);
				} else if (authAplKind.equals("sys")) {
					result.putInt("limit_func_sys", auth_state_limit_func_sys_all);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
					result.putBoolean("is_remote_login", isDirectSpState);
					result.putString("user_id", auth_state_user_id);
					result.putString("user_name", auth_state_user_name);
					result.putBoolean("machine_admin",(auth_state_limit_func_sys_all&0x00000001)==0 );
					result.putBoolean("user_admin",(auth_state_limit_func_sys_all&0x00000002)==0 );
					result.putBoolean("doc_admin",(auth_state_limit_func_sys_all&0x00000004)==0 );
					result.putBoolean("network_admin",(auth_state_limit_func_sys_all&0x00000008)==0 );
					result.putBoolean("certificate_user",(auth_state_limit_func_sys_all&0x00000010)==0 );
					result.putBoolean("super_visor",(auth_state_limit_func_sys_all&0x00000020)==0 );
					result.putBoolean("service",(auth_state_limit_func_sys_all&0x00000040)==0 );
					result.putBoolean("cheetah_service",(auth_state_limit_func_sys_all&0x00000080)==0 );
					result.putBoolean("cheetah_designer",(auth_state_limit_func_sys_all&0x00000100)==0x00000100 ? false : true);
					result.putString("priority_func_id", userCustomizePriorityAppId);
				} else if (authAplKind.equals("copy")) {
					result.putInt("limit_func_copy", auth_state_limit_func_copy);
					result.putInt("limit_func_copy_color", auth_state_limit_func_copy_color);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("fax")) {
					result.putInt("limit_func_fax", auth_state_limit_func_fax);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("printer")) {
					result.putInt("limit_func_printer", auth_state_limit_func_printer);
					result.putInt("limit_func_printer_color", auth_state_limit_func_printer_color);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("scan")) {
					result.putInt("limit_func_scan", auth_state_limit_func_scan);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putString("user_address", ticket_info_user_address);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("docbox")) {
					result.putInt("limit_func_docbox", auth_state_limit_func_docbox);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("browser")) {
					result.putInt("limit_func_browser", auth_state_limit_func_browser);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdk1")) {
					result.putInt("limit_func_sdk1", auth_state_limit_func_sdk1);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdk2")) {
					result.putInt("limit_func_sdk2", auth_state_limit_func_sdk2);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdk3")) {
					result.putInt("limit_func_sdk3", auth_state_limit_func_sdk3);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				} else if (authAplKind.equals("sdkj")) {
					result.putSerializable("limit_func_sdkj", auth_state_sdkj_list);
					result.putInt("ticket_info_exist", ticket_info_exist);
					result.putDouble("ticket_info_entryid", ticket_info_entryid);
				}

				setResultExtras(result);
			}else{
				Log.d("Auth:Serv_", "err receiveCerStateAsk parameter null");
			}
		}

		private void receiveGetSpModeInfo(Intent intent) {

			Bundle result = getResultExtras(false);
			if (result == null) {
				result = new Bundle();
			}

			result.putByteArray("keycode_set_service", getKeyCodeService());
			result.putByteArray("keycode_set_designer", getKeyCodeDesigner());
			result.putInt("service_mode_protect", spModeProtect);
			result.putBoolean("init", isInitSpModeInfo);

			setResultExtras(result);
		}

		private void receiveChangeSpModeAction(Intent intent , boolean isDirectMode) {
			boolean result = false;

			if (spModeProtect != 0 ||
					!"off".equals(AuthService.user_tool_disp_state) ||
					isDispStopInfo ) {
				if(isDirectMode == false){
					SoundGenerator.soundInvalidity();
				}
			}else{

				if(loginState == 2 || loginState == 4 ||
						loginScreen.getScreenState() == 1 ||
						loginScreen.getScreenState() == 6){

					if(isDirectMode){
						byte[] req_keycode_set = intent.getExtras().getByteArray("key_code");

						if (req_keycode_set != null && Arrays.equals(req_keycode_set, getKeyCodeService())) {
							isDirectSpState = true;
							spModeLogin(0);//service
							result = true;
						}
					}else{
						spModeLogin(intent.getExtras().getInt("kind"));
						result = true;
					}

				}
			}

			if(isDirectMode){
				Intent intentLoginResult = new Intent();
				intentLoginResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGIN_RESULT");
				intentLoginResult.putExtra("result", result);
				sendBroadcast(intentLoginResult);
			}
		}

		private void spModeLogin(int sp_kind) {
			sendEnableKeyReject(true);

			loginState = 7;

			auth_state_user_id = "";
			auth_state_user_name = "Service";

			if (sp_kind == 0) { // service
				auth_state_user_name = "Service";
				auth_state_limit_func_sys_sp = 0x00000100;
			} else if (sp_kind == 1) { //designer
				auth_state_user_name = "Designer";
				auth_state_limit_func_sys_sp = 0x00000080;
			}
			updateAuthButton();

			Intent banner_intent = new Intent();
			banner_intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
			banner_intent.putExtra("result", "jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS");
			banner_intent.putExtra("user", auth_state_user_name);
			sendBroadcast(banner_intent);

			sendCerState(AuthCerState.Reason.LOGIN);

		}

		private void receiveSpModeLogout() {
			boolean result = false;
			if(!mSpLogoutManager.isSpLogoutEnable()){
				SoundGenerator.soundInvalidity();
			}else{
				if(loginState == 7){
					loginState = 2;

					auth_state_user_id = "";
					auth_state_user_name = "";
					result = true;

					SoundGenerator.soundLogout();
					isDirectSpState = false;
					sendLogoutToBanner();
					auth_state_limit_func_sys_sp = 0000000600;
					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.LOGOUT);

					sendEnableKeyReject(false);

				}
			}

			Intent intentLogoutResult = new Intent();
			intentLogoutResult.setAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT_RESULT");
			intentLogoutResult.putExtra("result", result);
			sendBroadcast(intentLogoutResult);
		}

		private void receiveHome(Intent intent) {
			final String new_home_disp_state = intent.getStringExtra("ACTION_HOME");
			final String home_disp_reason = intent.getStringExtra("HOME_DISPLAY_REASON");
			if (new_home_disp_state != null) {
				mIsActionHomeReceived = true;
				receiveDispHome(new_home_disp_state, home_disp_reason);
			}
		}

	}
}
