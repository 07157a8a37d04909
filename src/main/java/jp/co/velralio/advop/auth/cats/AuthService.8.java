package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.cats.screen.common.SoundGenerator;
import jp.co.velralio.advop.auth.common.AuthSettingIntentUtils;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.PrefsImportMode;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

public class AuthService extends Service implements AuthenticationServer,
	ControllerStatusClient, AuthBeforeAppStartupClient {

	private static String user_tool_disp_state = "off";

	private AplAclManager mAplAclManager;

	private long serialNumberOfLogoutRelatedIntent;

	private boolean isTimeOutOperate;

	private boolean isScanRet;

	private AuthInfo authInfo;

	private AuthCerStateInfo authCerState;

	private OneshotAuthManager oneshotAuthManager;
	private PrefsImportMode mPrefsImportMode;

	private AuthSettingManager authSettingManager;

	private ControllerIcCardStatusManager mControllerIcCardStatusManager;

	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;

	private final byte[] keycode_set_sp_common, keycode_set_service_header,
	keycode_set_service_footer, keycode_set_designer_header,
	keycode_set_designer_footer;

	private boolean isInitSpModeInfo;
	private int spModeProtect;

	private boolean isDispStopInfo;
	private int loginState;

	private LoginScreenControl loginScreen;

	private int auth_setting_limit_func_sys = 0;
	private int auth_setting_limit_func_sys_sp = 0x0180;
	private int auth_setting_limit_func_copy_tmp = 0;
	private int auth_setting_limit_func_copy_color_tmp = 0;
	private int auth_setting_limit_func_copy = 0;
	private int auth_setting_limit_func_docbox = 0;
	private int auth_setting_limit_func_fax = 0;
	private int auth_setting_limit_func_scanner = 0;
	private int auth_setting_limit_func_printer = 0;
	private int auth_setting_limit_func_browser = 0;
	private ArrayList<HashMap<String, Object>> auth_setting_limit_func_sdkj_list = new ArrayList<HashMap<String,Object>>();
	private List<SdkJInfo.Sdkj> sdkJList;

	private BroadcastReceiver receiver;

	private HashMap<String,Integer> mLimitList;

	private final Runnable condBreakTimeout;

	private final Handler handler;

	private Intent mAuthSettingIntent;

	private boolean mIsInitializeFinished;

	/**
	 * Broadcast the SP mode key codes and the service mode protect setting.
	 */
	private void sendSpModeInfoChanged(){
		Intent sp_mode_intent = new Intent();
		sp_mode_intent.setAction("jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED");
		sp_mode_intent.putExtra("setting", 1);
		sp_mode_intent.putExtra("keycode_set_service", getKeyCodeService());
		sp_mode_intent.putExtra("keycode_set_designer", getKeyCodeDesigner());
		sp_mode_intent.putExtra("service_mode_protect", spModeProtect);
		// The init flag goes out with the codes so receivers can tell whether the SP mode info has
		// been initialized.
		sp_mode_intent.putExtra("init", isInitSpModeInfo);
		sendBroadcast(sp_mode_intent);
		Log.i("Auth:Serv_", "sendBroadcast action:jp.co.velralio.advop.auth.SP_MODE_INFO_CHANGED");
	}

	/**
	 * get service key code
	 *
	 * @return service key code
	 */
	byte[] getKeyCodeService() {
		// The result is laid out as header, then common, then footer. Example: lengths 2, 4 and 1
		// give 7 bytes, with common at offset 2 and the footer at offset 6. A new array is built
		// on every call.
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

	/**
	 * get designer key code
	 *
	 * @return designer key code
	 */
	byte[] getKeyCodeDesigner() {
		// Same layout as the service code, but with the designer header and footer around the
		// shared common bytes.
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

	/**
	 * Answer a condition break request: refuse it while stop info is displayed,
	 * accept it when nobody is logged in, otherwise ask the applications for logout.
	 */
	private void receiveCerCondBreakAsk() {

		if (isDispStopInfo) {
			Log.i("Auth:Serv_", "condbreakask ng isDispStopInfo" + isDispStopInfo + " authinfo:"
			+ authCerState.getLimit_func_sys());

			// CatsClient is called off the main thread. An IOException is only logged; the answer
			// is not retried.
			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {

					Log.i("Auth:Serv_", "answerCerCondBreak : ans[ng]");
					CatsClient  client = new CatsClient();
					try {
						client.answerCerCondBreak("0");
					}catch(IOException e){
						Log.w("Auth:Serv_", "answerCerCondBreak "+ e.getClass().getSimpleName());
					}
					return null;
				}

			}.execute();
		} else if (!(((loginState == 0)
				|| (loginState == 3)
				|| (loginState == 5) ))) {
			Log.i("Auth:Serv_", "receiveCerCondBreakAsk state logout so send ok");
			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {

					Log.i("Auth:Serv_", "answerCerCondBreak : ans[ok]");
					CatsClient client = new CatsClient();
					try {
						client.answerCerCondBreak("1");
					} catch (IOException e) {
						Log.w("Auth:Serv_", "answerCerCondBreak " + e.getClass().getSimpleName());
					}
					return null;
				}

			}.execute();
		} else {
			// Marks this logout as operation-driven before the asks go out, so the
			// ordered-broadcast result handling sees the flag.
			isTimeOutOperate=true;
			isScanRet = false;

			Intent intent = new Intent();
			intent.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME");
			Log.d("Auth:Serv_", "receiveCerCondBreakAsk send LOGOUT_ASK_FOR_SCANTOME");
			sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);

			Intent intent_logout_ask = new Intent();
			intent_logout_ask.setAction("jp.co.velralio.advop.auth.LOGOUT_ASK");
			intent_logout_ask.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT",
					serialNumberOfLogoutRelatedIntent);
			Log.d("Auth:Serv_", "receiveCerCondBreakAsk send LOGOUT_ASK"
					+ ": serialNumberOfLogoutRelatedIntent["+ serialNumberOfLogoutRelatedIntent + "]");
			// The current serial goes into the intent before the increment, so each LOGOUT_ASK
			// carries a distinct value.
			serialNumberOfLogoutRelatedIntent++;
			sendOrderedBroadcast(intent_logout_ask, null, receiver, null, 0, null, null);

			// condBreakTimeout runs 1000 ms after both asks are sent, whether or not any receiver
			// has answered.
			handler.postDelayed(condBreakTimeout, 1000);
		}

	}

	private void answerCerCondBreak(final String ans){
		Log.i("Auth:Serv_", "answerCerCondBreak : ans["+ ans + "]");
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... arg0) {
				Log.i("Auth:Serv_", "answerCerCondBreak : ans["+ ans + "]");

				CatsClient catsClient = new CatsClient();
				try {
					catsClient.answerCerCondBreak(ans);
				}catch(IOException e){
					Log.w("Auth:Serv_", "answerCerCondBreak "+ e.getClass().getSimpleName());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Apply received authentication information and derive the function limits from it.
	 */
	private void receiveAuthInfo(AuthInfo authInf) {

		// After initialization has finished, incoming auth info is ignored entirely, as it also is
		// during a post-import process.
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv_", "receiveAuthInfo" + " initializeFinished[" + mIsInitializeFinished + "]");
			return;
		} else {
			Log.i("Auth:Serv_", "receiveAuthInfo" + " limit_func_sys[" + authInf.getAdmin() + "]");
		}

		if (mPrefsImportMode.isPostImportProcess()) {
			return;
		}

		// These are captured before setAuthInfo replaces authInfo, so they describe the previous
		// info. A null previous value marks the first receipt.
		final boolean isNeedPrecedenceAuthEfficiencyInfo = (authInfo == null);
		final AuthInfo prevAuthInfo = authInfo;
		final boolean isPrevAuthInfoNull = prevAuthInfo == null;
		final boolean prevUserAuthManagement = nowUserAuthManagement();

		setAuthInfo(authInf);

		mControllerIcCardStatusManager.setAuthInfo(authInfo);

		mAplAclManager.receiveAuthInfo(authInf);

		// Fires only when user auth management turns on after an earlier receipt, never on the
		// first one.
		if (!isPrevAuthInfoNull && !prevUserAuthManagement && nowUserAuthManagement()) {

			if ("off".equals(user_tool_disp_state)){
				AuthenticationServiceUtils.sendStartLauncher(this, "AUTH_SETTING_CHANGED");
			}

		}
		// Inverts the diff value, so a set bit there becomes a cleared limit bit here. 0xffffffff
		// is the int -1, so the mask keeps all 32 bits. Example: a diff of 0b1010 gives copy 1,
		// docbox 0, fax 1, scanner 0.
		int auth_setting_limit_func_legacy = ~(authInfo.getDiff_cert_apli_legacy().intValue()) & 0xffffffff;
		auth_setting_limit_func_copy_tmp = (auth_setting_limit_func_legacy >> 0)  & 1;
		if (auth_setting_limit_func_copy_tmp == 1) {
			// Copy is limited to the color value only when bit 0 is set; otherwise it is 0.
			auth_setting_limit_func_copy = auth_setting_limit_func_copy_color_tmp;
		} else {
			auth_setting_limit_func_copy = 0;
		}

		auth_setting_limit_func_docbox = (auth_setting_limit_func_legacy >> 1)  & 1;
		auth_setting_limit_func_fax = (auth_setting_limit_func_legacy >> 2)  & 1;
		auth_setting_limit_func_scanner = (auth_setting_limit_func_legacy >> 3)  & 1;
		auth_setting_limit_func_printer = (auth_setting_limit_func_legacy >> 4)  & 1;
		// Bits 5 to 7 of the legacy mask are not read.
		auth_setting_limit_func_browser = (auth_setting_limit_func_legacy >> 8)  & 1;
		int auth_setting_limit_func_sdkj = ~(authInfo.getDiff_cert_apli_sdkj().intValue()) & 0xffffffff;
		Log.i("Auth:Serv_", "auth_setting_limit_func_legacy[" + auth_setting_limit_func_legacy + "]"
				+ ",sdkj[" + auth_setting_limit_func_sdkj + "]");
		Log.i("Auth:Serv_", "auth_setting_limit_func_copy[" + auth_setting_limit_func_copy + "]"
				+ "auth_setting_limit_func_docbox[" + auth_setting_limit_func_docbox + "]"
				+ "auth_setting_limit_func_fax[" + auth_setting_limit_func_fax + "]"
				+ "auth_setting_limit_func_scanner[" + auth_setting_limit_func_scanner + "]"
				+ "auth_setting_limit_func_printer[" + auth_setting_limit_func_printer + "]"
				+ "auth_setting_limit_func_browser[" + auth_setting_limit_func_browser + "]");
		// bit_pos is the list index: entry n of sdkJList reads bit n of the sdkj mask. Entries
		// with product id 0 still get a map, so positions stay aligned and only the log skips
		// them. Java int shifts use the low five bits, so a 33rd entry would read bit 0 again.
		int bit_pos = 0;
		Iterator<SdkJInfo.Sdkj> it = sdkJList.iterator();
		// Rebuilt from scratch on each receipt, so the list always mirrors sdkJList in size and
		// order.
		auth_setting_limit_func_sdkj_list.clear();
		String str = "";
		while (it.hasNext()) {
			SdkJInfo.Sdkj sdkj = it.next();
			long product_id = sdkj.getProductId();
			int limit_func = (auth_setting_limit_func_sdkj >> bit_pos) & 1;
			if (product_id != 0) {
				str += " [" + bit_pos + "] productId=" + product_id + ", limit_func=" + limit_func;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("productid", product_id);
			map.put("enable", limit_func);
			auth_setting_limit_func_sdkj_list.add(map);
			bit_pos++;
		}
		if (str.length() != 0) Log.d("Auth:Serv_", "sdk limit func:" + str);

		loginScreen.setAuthDevice(authInfo.getAuth_dev());

		// This is the reverse transition: management was turned off while an
		// auth-before-app-startup request is pending.
		if ((!isPrevAuthInfoNull) && mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() && !nowUserAuthManagement()) {
			Log.i("Auth:Serv_", "receiveAuthInfo exitAuthBeforeAppStartup. uAM:true -> false");
			exitAuthBeforeAppStartup();
		}

		mAuthBeforeAppStartupManager.setAuthInfo(authInf);

		// In state 4, a true result from prepareLogicCustomize ends processing here. The display
		// update, the precedence request and authSettingManager are then skipped for this receipt.
		if (loginState == 4) {
			if (prepareLogicCustomize()) {
				return;
			}
			loginState = 2;
		}

		handleAuthInfoChanged();

		// The precedence efficiency is requested only on the first receipt.
		if (isNeedPrecedenceAuthEfficiencyInfo) {
			getPrecedenceAuthEfficiency();
		}

		authSettingManager.receiveAuthInfo(authInf);

	}

	/**
	 * setting a authentication information instance variable.
	 *
	 * @param authInfo
	 */
	private void setAuthInfo(AuthInfo authInfo) {
		this.authInfo = authInfo;
		oneshotAuthManager.setAuthInfo(authInfo);
		loginScreen.setAuthInfo(authInfo);
	}

	/**
	 * Apply the changed authentication information to the display state
	 * and send it to the applications.
	 */
	private void handleAuthInfoChanged() {

		if (isAuthInfoReady()) {
			// In state 7 the display is left alone, but buttons and the auth info are still sent
			// below.
			if (loginState == 7) {
				// display is left unchanged in this state
			} else if (!mAuthBeforeAppStartupManager.isEnable()){
				initialDisplay();
			} else {	// preAppStartup
				AuthBeforeAppStartupManager.putDebugLog("handleAuthInfoChanged"
								+ " enable["+ mAuthBeforeAppStartupManager.isEnable() + "]"
								+ " mNowAuthRequested[" + mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested() + "]");
				if (!mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()) {
					initialDisplay();
				} else {
					if (canLoginDispState()) {
						receiveDispLogin();
					} else {
						SoundGenerator.soundInvalidity();
					}
					notifyDisplayAuthScreenBeforeAuthAppStartup();
				}
			}
		}

		updateAuthButton();
		ScreenInfo.getInstance().setPasswordMode(authInfo.getPassword_mode());
		sendAuthInfoAndAuthCerState();

	}

	private void getPrecedenceAuthEfficiency() {
		Log.d("Auth:Serv_", "getPrecedenceAuthEfficiency");
		Intent intent = new Intent("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY");
		// The initial result code is -1 here, while the logout asks start at 0.
		sendOrderedBroadcast(intent, null, receiver, null, -1, null, null);
	}

	private void setNextGetPrecedenceAuthEfficiency() {
		// Handler() binds to the calling thread's Looper, so this must be called on a thread that
		// has one. The request is repeated after 1000 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getPrecedenceAuthEfficiency();
			}
		}, 1000);
	}

	/**
	 * Display the login screen, or close the display when login is not needed.
	 */
	private void initialDisplay() {
		if (isAuthInfoReady()) {
			// States 0, 3, 5 and 7 keep the current display. Any other state either shows login or
			// closes the display and moves to state 2.
			if (!((loginState == 0)
					|| (loginState == 3)
					|| (loginState == 5)
					|| (loginState == 7))) {
				if (nowUserAuthManagement() && canLoginDispState() && !mAuthBeforeAppStartupManager.isEnable()) {
					receiveDispLogin();
				} else {
					loginState = 2;
					loginScreen.closeDisplay();
				}
			}
		}
	}
	/**
	 * Return to the login screen before the operation.
	 */
	private void returnToLoginScreen(){
		Log.v("Auth:Serv_", "returnToLoginScreen limit_func_sys:"
						+ authInfo.getAdmin());
		if (isAuthInfoReady()) {
			if (nowUserAuthManagement() && canLoginDispState()) {
				receiveDispLogin();
			} else if (loginState == 2) {
				loginState = 2;
				loginScreen.closeDisplay();
			}
		}
	}

	/**
	 * Send the authentication information to the application.
	 */
	private void sendAuthInfo() {
		// With no auth info nothing is sent, and the last sent intent is left as it was.
		if (authInfo == null) {
			return;
		}

		Log.d("Auth:Serv_", "sendAuthInfo");

		boolean isExternalAuth = false;
		// Only an eq value of exactly 1 counts as external auth.
		if (authInfo.getEq().intValue() == 1) {
			isExternalAuth = true;
		}

		auth_setting_limit_func_sys = authInfo.getAdmin();
		// The fixed SP bits 0x0180 (0x80 and 0x100) are always ORed in. Example: admin 0x11 gives
		// 0x191.
		int auth_setting_limit_func_sys_all = (auth_setting_limit_func_sys | auth_setting_limit_func_sys_sp);

		Intent intent_all = new Intent();
		intent_all.setAction("jp.co.velralio.advop.auth.CER_SETTING");
		intent_all.putExtra("limit_func_sys", auth_setting_limit_func_sys_all);
		intent_all.putExtra("external_auth", isExternalAuth);

		{
			String name;
			int bit;
			boolean value;
			for (Map.Entry<String , Integer> e: mLimitList.entrySet()) {
				name = e.getKey();
				bit = e.getValue();
				// Each mLimitList value is a bit mask; the extra is true when any of its bits is
				// set in the combined value.
				value = (( auth_setting_limit_func_sys_all & bit) != 0 ) ? true : false;
				intent_all.putExtra( name, value);
			}
		}

		intent_all.putExtra("limit_func_copy", auth_setting_limit_func_copy);
		intent_all.putExtra("limit_func_docbox", auth_setting_limit_func_docbox);
		intent_all.putExtra("limit_func_fax", auth_setting_limit_func_fax);
		intent_all.putExtra("limit_func_scan", auth_setting_limit_func_scanner);
		intent_all.putExtra("limit_func_printer", auth_setting_limit_func_printer);
		intent_all.putExtra("limit_func_browser", auth_setting_limit_func_browser);
		intent_all.putExtra("limit_func_sdkj", auth_setting_limit_func_sdkj_list);

		// When the intent equals the last one sent, neither broadcast goes out, but the new intent
		// is still stored for the next comparison.
		if (AuthSettingIntentUtils.isEqual(intent_all, mAuthSettingIntent)) {
			Log.d("Auth:Serv_", "Intent does not send. CER_SETTING");
			mAuthSettingIntent = intent_all;
		} else {
			sendBroadcast(intent_all);
			mAuthSettingIntent = intent_all;

			Intent intent_sys = new Intent();
			intent_sys.setAction("jp.co.velralio.advop.auth.CER_SETTING_SYS");
			intent_sys.putExtra("limit_func_sys", auth_setting_limit_func_sys_all);
			intent_sys.putExtra("external_auth", isExternalAuth);

			{
				String name;
				int bit;
				boolean value;
				for (Map.Entry<String , Integer> e: mLimitList.entrySet()) {
					name = e.getKey();
					bit = e.getValue();
					value = (( auth_setting_limit_func_sys_all & bit) != 0 ) ? true : false;
					intent_sys.putExtra( name, value);
				}
			}

			// Sent sticky, so receivers registered later still get the last system setting.
			sendStickyBroadcast(intent_sys);

			Log.i("Auth:Serv_", "sendAuthInfo"
					+ " limit_func_sys_all:" + auth_setting_limit_func_sys_all
					+ " admin_machine:" + (auth_setting_limit_func_sys_all & 0x01)
					+ " admin_user:" + (auth_setting_limit_func_sys_all & 0x02)
					+ " admin_doc:" + (auth_setting_limit_func_sys_all & 0x04)
					+ " admin_net:" + (auth_setting_limit_func_sys_all & 0x08)
					+ " cer_user:" + (auth_setting_limit_func_sys_all & 0x10)
					+ " supervisor:" + (auth_setting_limit_func_sys_all & 0x20)
					+ " service:" + (auth_setting_limit_func_sys_all & 0x40)
					+ " cheetah_service:"
					+ (auth_setting_limit_func_sys_all & 0x80)
					+ " cheetah_design:"
					+ (auth_setting_limit_func_sys_all & 0x100));
			Log.i("Auth:Serv_", "sendAuthInfo"
					+ " isExternalAuth:" + isExternalAuth);
			Log.i("Auth:Serv_", "sendAuthInfo(All)"
					+ " limit_func_copy:" + auth_setting_limit_func_copy
					+ " limit_func_docbox:" + auth_setting_limit_func_docbox
					+ " limit_func_fax:" + auth_setting_limit_func_fax
					+ " limit_func_scanner:" + auth_setting_limit_func_scanner
					+ " limit_func_printer:" + auth_setting_limit_func_printer
					+ " limit_func_browser:" + auth_setting_limit_func_browser
					+ " limit_func_sdkj:" + auth_setting_limit_func_sdkj_list);

			{
				String name;
				int bit;
				boolean value;
				for (Map.Entry<String , Integer> e: mLimitList.entrySet()) {
					name = e.getKey();
					bit = e.getValue();
					value = (( auth_setting_limit_func_sys_all & bit) != 0 ) ? true : false;
					Log.i("Auth:Serv_", "    " + name + "[" + value + "]");
				}
			}

			Log.i("Auth:Serv_", "sendAuthInfo"
					+ " limit_func_sys_cer_user:" + (auth_setting_limit_func_sys_all & 0x10));
		}

	}

}
