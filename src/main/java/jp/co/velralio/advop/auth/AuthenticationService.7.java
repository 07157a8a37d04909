package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthSettingIntentUtils;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.PrefsImportMode;
import jp.co.velralio.advop.auth.common.UiCustomizeControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

public class AuthenticationService extends Service
		implements AbstractStateManager, AbstractAuthLogicClient, AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

	
	private AuthInfo mAuthInfo;
	private AuthCerStateInfo mAuthCerStateInfo;
	private AbstractAuthLogicServer mAuthLogicServer;
	private BroadcastReceiver mReceiver;
	private LoginScreenControl mLoginScreenControl;

	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
	
	// Limit Function JobSetting
	private int auth_setting_limit_func_sys;
	private int auth_setting_limit_func_sys_sp;
	private int auth_setting_limit_func_copy_color;
	private int auth_setting_limit_func_copy_tmp;
	private int auth_setting_limit_func_copy_color_tmp;
	private int auth_setting_limit_func_copy;
	private int auth_setting_limit_func_docbox;
	private int auth_setting_limit_func_fax;
	private int auth_setting_limit_func_scanner;
	private int auth_setting_limit_func_printer;
	private int auth_setting_limit_func_browser;

	private ArrayList<HashMap<String,Object>> auth_setting_limit_func_sdkj_list;

	// Authentication Result List
	private HashMap<String,Integer> mLimitList;
	
	private String auth_state_user_name;
	private String auth_state_user_id;
	
	// Limit Function State DISPLAY/PRINTER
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
	
	// Ticket Information
	private int    ticket_info_exist;
	private double ticket_info_entryid;
	private String ticket_info_user_address;
	private ArrayList<HashMap<String,Object>> auth_state_sdkj_list;
			
	
	private int auth_state_limit_func_copy_color;
	private int auth_state_limit_func_printer_color;
	
	// Logout
	private int auth_state_limit_func_sys_logout;
	private int auth_state_limit_func_copy_logout;
	private int auth_state_limit_func_fax_logout;
	private int auth_state_limit_func_printer_logout;
	private int auth_state_limit_func_scan_logout;
	private int auth_state_limit_func_docbox_logout;
	private int auth_state_limit_func_browser_logout;
	private ArrayList<HashMap<String,Object>> auth_state_sdkj_list_logout;

	private List<SdkJInfo.Sdkj> mSdkJList;
	
	// UI
	private String home_disp_state;
	private String user_tool_disp_state;
	private AuthScreenOverAppManager mLoginScreenOverAppManager;
	
	private AuthSettingManager authSettingManager;
	private OneshotAuthManager oneshotAuthManager;
	private AplAclManager mAplAclManager;
	private UiCustomizeControllerIcCardStatusManager mControllerIcCardStatusManager;

	
	private Intent mAuthSettingIntent;
	
	private boolean mIsInitializeFinished;
	private PrefsImportMode mPrefsImportMode;
	private List<GetAuthUserInfoTask> mCurrentRunningGetAuthUserInfoTasks;
	private NormalAuthDisplaySender mNormalAuthDisplaySender;

	

	private void receiveAuthInfo(AuthInfo authInf) {


		// Once initialization has finished, incoming info is only logged and is not applied.
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv", "receiveAuthInfo initializeFinished["+mIsInitializeFinished+"]");
		}else if (mPrefsImportMode.isPostImportProcess()) {
			// nothing to do while the imported preferences are being processed
		}else {
			
			if (equalsAuthState( EventNotifyState.AuthState.INITIAL_WAIT )) {
				// Without a logic server there is nothing to initialize, so the state moves
				// straight to LOGOUT.
				if (mAuthLogicServer == null){
					EventNotifyState notifyState = new EventNotifyState().setState( EventNotifyState.AuthState.LOGOUT );
					
					setNextAuthState(notifyState);
				}else {
					mAuthLogicServer.initialize(
							this
							,AuthCustomInfo.getInstance().getAuthCustomData()
							,this 
							);
				}
			} else {
				Log.d("Auth:Serv", "state is not initial");
			}


			Log.d("Auth:Serv", "receiveAuthInfo sendAuthInfo");
			mNormalAuthDisplaySender.sendNormalAuthDisplay();
			
			// These are captured before setAuthInfo replaces mAuthInfo, so they describe the
			// previous info.
			boolean isFirst = (mAuthInfo == null);
			AuthInfo prevAuthInfoTmp = mAuthInfo;
			boolean isPrevAuthInfoNullTmp = mAuthInfo == null;
			boolean prevUserAuthManagement = nowUserAuthManagement();
			setAuthInfo(authInf);
			
			mControllerIcCardStatusManager.setAuthInfo(authInf);
			
			mLoginScreenControl.setAuthDevice(authInf.getAuth_dev());
			mAplAclManager.receiveAuthInfo(authInf);
			
			// The launcher is restarted only when earlier info existed, user auth management
			// turned from off to on with this update, and the user tool display is "off".
			if (!isPrevAuthInfoNullTmp && !prevUserAuthManagement && nowUserAuthManagement() && "off".equals(user_tool_disp_state)) {
				AuthenticationServiceUtils.sendStartLauncher(this, "AUTH_SETTING_CHANGED");
			}
			
			
			
			

			// The legacy diff bits are inverted first, so a bit set in the diff yields 0 here. Bit
			// 0 is copy, 1 docbox, 2 fax, 3 scanner, 4 printer and 8 browser. Example: diff 0b10
			// gives docbox 0 and the other functions 1.
			int authLegacyCert        = ~authInf.getDiff_cert_apli_legacy();
			
			// Limit Function get from Authentication Server.
			auth_setting_limit_func_copy_tmp   = authLegacyCert >> 0  & 1;
			// Copy takes the stored color value when its bit is set, otherwise 0.
			if (auth_setting_limit_func_copy_tmp==1){
				auth_setting_limit_func_copy = auth_setting_limit_func_copy_color_tmp;
			}else{
				auth_setting_limit_func_copy = 0;
			}
			auth_setting_limit_func_docbox = authLegacyCert >> 1  & 1;
			auth_setting_limit_func_fax = authLegacyCert >> 2 & 1;
			auth_setting_limit_func_scanner = authLegacyCert >> 3 & 1;
			auth_setting_limit_func_printer = authLegacyCert >> 4 & 1;
			auth_setting_limit_func_browser = authLegacyCert >> 8 & 1;
			
			
			
			// Inverted like the legacy value: SDKJ entry i is enabled when bit i of the diff is
			// clear.
			int authSdkjCert        = ~authInf.getDiff_cert_apli_sdkj();
						
			String limit_func_info = "";
			limit_func_info += "auth_setting_limit_func legacy["+authLegacyCert+"]";
			limit_func_info += ",sdkj["+authSdkjCert+"]";
			limit_func_info += "copy["+auth_setting_limit_func_copy+"]";
			limit_func_info += "docbox["+auth_setting_limit_func_docbox+"]";
			limit_func_info += "fax["+auth_setting_limit_func_fax+"]";
			limit_func_info += "scanner["+auth_setting_limit_func_scanner+"]";
			limit_func_info += "printer["+auth_setting_limit_func_printer+"]";
			limit_func_info += "browser["+auth_setting_limit_func_browser+"]";
			Log.i("Auth:Serv",limit_func_info);			

			// SDKJ LIST
			List<SdkJInfo.Sdkj> sdjlist = mSdkJList;
			// The list is rebuilt from scratch with one map per SDKJ entry. Entries with product
			// id 0 are still added, keeping list positions aligned with bit positions; only the
			// log skips them.
			auth_setting_limit_func_sdkj_list.clear();
			String sdk_enable_log = "";
			int i=0;
			for(Iterator<SdkJInfo.Sdkj> it = sdjlist.iterator(); it.hasNext();)
			{
				SdkJInfo.Sdkj jlist = it.next();			  
				long product_id = jlist.getProductId();
				// The bit index follows the position in mSdkJList. Java masks int shift counts to
				// 5 bits, so entry 32 reads bit 0 again.
				int limit_func = (authSdkjCert>>i) & 1; 
				if (product_id == 0 ){
					// nop
				}
				else
				{
					sdk_enable_log += " ["+i+"] productId="+product_id+", limit_func="+limit_func;
				}  

				HashMap<String, Object> sdk_map = new HashMap<String, Object>();
				sdk_map.put("productid", product_id);
				sdk_map.put("enable", limit_func);
				auth_setting_limit_func_sdkj_list.add(sdk_map);
				i++;
			}
			if (sdk_enable_log.length()!=0){
				Log.i("Auth:Serv","sdk limit func:"+sdk_enable_log);
			}
			
			// Leaves the before-app-startup flow when user auth management is now off. This runs
			// before the manager receives the new info.
			if (prevAuthInfoTmp != null 
					&& mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()
					&& !nowUserAuthManagement() ){
				Log.i("Auth:Serv","receiveAuthInfo exitAuthBeforeAppStartup. uAM:true -> false");
				exitAuthBeforeAppStartup();
			}
			mAuthBeforeAppStartupManager.setAuthInfo(authInf);
			
			
			sendAuthInfoAndAuthCerState();
			updateAuthButton();
			
			// The precedence query is sent only for the first info received.
			if (isFirst)
				getPrecedenceAuthEfficiency();
			
			checkAndNotifyAuthScreenRestrictStatus(false);
			
			authSettingManager.receiveAuthInfo(authInf);
		}
	}

	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one. The query is repeated after 1000 ms.
	 */
	private void setNextGetPrecedenceAuthEfficiency() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
		    @Override
			public void run() {
		    	getPrecedenceAuthEfficiency();
		    }
		}, 1000L);
	}
	
	
	@Override
	public void receiveInitializeResult() {
		Log.d("Auth:Serv", "receiveInitializeResult");
	}
	
	/**
	 * Ready only after both auth info and the home display state have been received.
	 */
	private boolean isAuthReady(){
		Log.d("Auth:Serv",
				"isAuthReady" +
				" [" + (mAuthInfo != null) + "]" + 			
				" " + "home_disp_state [" + (home_disp_state != null) + "]" 
				);
		
		return mAuthInfo != null &&
				home_disp_state != null;
	}
	
	
	private void sendAuthInfo(){
		Log.d("Auth:Serv", "sendAuthInfo");
		
		if(mAuthInfo == null) {
			Log.e("Auth:Serv", "sendAuthInfo : authInfo is null");
		}else {
			
			//update before auth_setting broadcast
			auth_setting_limit_func_sys = mAuthInfo.getAdmin(); // auth admin is ad
			
			// Admin bits and the special bits are merged by OR. Each mLimitList value is a mask
			// tested against this result.
			int aslfsa = auth_setting_limit_func_sys | auth_setting_limit_func_sys_sp;
			
			boolean f = false;
			// external_auth is true only when eq is exactly 1.
			if (mAuthInfo.getEq() == 1)
				f = true;

			StringBuilder logStringBuilder = new StringBuilder();
			for (Iterator<Map.Entry<String, Integer>> it = mLimitList.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, Integer> entry = it.next();
				String name = entry.getKey();
				int flag = entry.getValue();
				boolean isSet = 0 != (aslfsa & flag);
				logStringBuilder.append(name+"["+isSet+"] ");
			}
			
            Log.i("Auth:Serv","sendAuthInfo aslfsa["+aslfsa+"] ad["+mAuthInfo.getAdmin()+"] iE["+f+"] aslfs["+auth_setting_limit_func_sys+"] aslfss["+auth_setting_limit_func_sys_sp+"]");
			Log.i("Auth:Serv","detail["+logStringBuilder.toString()+"]");

			Intent intent = new Intent();
			intent.putExtra("limit_func_sys", aslfsa);

			for (Iterator<Map.Entry<String, Integer>> it = mLimitList.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, Integer> entry = it.next();
				String name = entry.getKey();
				int flag = entry.getValue();
				boolean isSet = 0 != (aslfsa & flag);
				intent.putExtra(name, isSet);
			}

			intent.putExtra("external_auth", f);
			
			// Both copies share the common extras. Only iAll carries the per-function limits and
			// the SDKJ list.
			Intent iAll = (Intent)intent.clone();

			iAll.putExtra("limit_func_copy", auth_setting_limit_func_copy);
			iAll.putExtra("limit_func_docbox", auth_setting_limit_func_docbox);
			iAll.putExtra("limit_func_fax", auth_setting_limit_func_fax);
			iAll.putExtra("limit_func_scan", auth_setting_limit_func_scanner);
			iAll.putExtra("limit_func_printer", auth_setting_limit_func_printer);
			iAll.putExtra("limit_func_browser", auth_setting_limit_func_browser);
			iAll.putExtra("limit_func_sdkj", auth_setting_limit_func_sdkj_list);		
			
			//重複の場合は２重送信しない
			if (AuthSettingIntentUtils.isEqual(iAll, mAuthSettingIntent)){
				Log.d("Auth:Serv", "Intent does not send. CER_SETTING");
				mAuthSettingIntent = iAll;
				return;
			}
		
			iAll.setAction("jp.co.velralio.advop.auth.CER_SETTING");
			sendBroadcast(iAll);
			mAuthSettingIntent = iAll;
			Log.i("Auth:Serv","sendAuthInfo(All)aslfc["+auth_setting_limit_func_copy+"]d["+auth_setting_limit_func_docbox+"]f["+auth_setting_limit_func_fax+"]s["+auth_setting_limit_func_scanner+"]p["+auth_setting_limit_func_printer+"]b["+auth_setting_limit_func_browser+"]sl["+auth_setting_limit_func_sdkj_list+"]");
			
			Intent iSys = (Intent)intent.clone();
			iSys.setAction("jp.co.velralio.advop.auth.CER_SETTING_SYS");
			// Sticky, so receivers registered later still get the latest system limits.
			sendStickyBroadcast(iSys);
		}
	}


	private void sendAuthCerStateInfo(AuthCerState.Reason reason) {


		// Without cert state info no task is started or tracked.
		if(mAuthCerStateInfo == null) {
			Log.e("Auth:Serv", "authCerStateInfo is null");
		} else {

			GetAuthUserInfoTask task = new GetAuthUserInfoTask(reason);
			task.execute();
			// Each started task is kept in mCurrentRunningGetAuthUserInfoTasks.
			mCurrentRunningGetAuthUserInfoTasks.add(task);
		}
	}
	




	private void sendAuthCerStateInfoInitialDisp( AuthCerState.Reason reason)
	{
		if(mAuthInfo == null) {
			Log.e("Auth:Serv", "sendAuthCerStateInfoInitialDisp : authInfo is null");
		} else {
			
			Log.d("Auth:Serv","sendAuthCerStateInfoInitialDisp");
			
			// The initial display shows no user, and the ticket fields are reset to their empty
			// values.
			auth_state_user_id   = "";
			auth_state_user_name = "";

			auth_state_limit_func_sys = auth_setting_limit_func_sys;
			
			
			ticket_info_exist        = 0;
			ticket_info_entryid      = 0;
			ticket_info_user_address = null;
			
			// Keeps only bits 1 and 4 of admin (18 = 0b10010). The limited branch runs only when
			// both bits are set or eq is 1. Example: admin 0x12 is limited; admin 0x02 with eq 0
			// is not.
			int authUserAdminSp = mAuthInfo.getAdmin() & 18;
			Log.d("Auth:Serv","sendAuthCerStateInfoInitialDisp:authInfo["+authUserAdminSp+"], eq["+mAuthInfo.getEq()+"]");
	
			if(authUserAdminSp != 18 && mAuthInfo.getEq() != 1) {
	                Log.d("Auth:Serv","sendAuthCerStateInfoInitialDisp:notlimit");
				// notlimit
				auth_state_limit_func_copy      = 0;
				auth_state_limit_func_docbox    = 0;
				auth_state_limit_func_fax       = 0;
				auth_state_limit_func_scan      = 0;
				auth_state_limit_func_printer   = 0;
				auth_state_limit_func_sdk1      = 0;
				auth_state_limit_func_sdk2      = 0;
				auth_state_limit_func_sdk3      = 0;
				auth_state_limit_func_browser   = 0;
				auth_state_limit_func_copy_color   = 0;
				auth_state_limit_func_printer_color   = 0;

                                Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color
                                                + "auth state limit func printer color:" + auth_state_limit_func_printer_color);
				
	
				// In the not-limited branch every SDKJ entry is sent with enable 0.
				List<SdkJInfo.Sdkj> sdjlist = mSdkJList;
				auth_state_sdkj_list.clear();
					int i=0;
					for(Iterator<SdkJInfo.Sdkj> it = sdjlist.iterator(); it.hasNext();)
					{
						SdkJInfo.Sdkj jlist = it.next();			  
					long product_id = jlist.getProductId();
					int limit_func = 0;
					if (product_id == 0 ){
						// nop
					}
					else
					{
						Log.d("Auth:Serv","sdk limit func:index="+i+", productId="+product_id+", limit_func="+limit_func);
					}  
					HashMap<String, Object> sdk_map = new HashMap<String, Object>();
					sdk_map.put("productid", product_id);
					sdk_map.put("enable", limit_func);
					auth_state_sdkj_list.add(sdk_map);

					i++;
				}
	
			} else {
				
				int authLegacyCert        = ~mAuthInfo.getDiff_cert_apli_legacy();

				// Copy is 1 only when bit 0 of the inverted diff and bit 0 of
				// auth_setting_limit_func_copy_color are both set.
				auth_state_limit_func_copy      = (authLegacyCert >> 0) & 1 & auth_setting_limit_func_copy_color;
				auth_state_limit_func_docbox    = (authLegacyCert >> 1) & 1;
				auth_state_limit_func_fax       = (authLegacyCert >> 2) & 1;
				auth_state_limit_func_scan      = (authLegacyCert >> 3) & 1;
				auth_state_limit_func_printer   = (authLegacyCert >> 4) & 1;
				auth_state_limit_func_sdk1      = (authLegacyCert >> 5) & 1;
				auth_state_limit_func_sdk2      = (authLegacyCert >> 6) & 1;
				auth_state_limit_func_sdk3      = (authLegacyCert >> 7) & 1;
				auth_state_limit_func_browser   = (authLegacyCert >> 8) & 1;

				// Under user auth management the copy color mask comes from the setting. Otherwise
				// it is 0 when copy is off, or all five bits when copy is on.
				if(nowUserAuthManagement()){
					auth_state_limit_func_copy_color   = auth_setting_limit_func_copy;
				}else if(auth_state_limit_func_copy==0){
					auth_state_limit_func_copy_color   = 0;
				}else{
					auth_state_limit_func_copy_color   = 31; // binary:11111
				}

				
				if(auth_state_limit_func_printer==0){
					auth_state_limit_func_printer_color   = 0;
				}else{
					// 13 is 0b01101: bits 0, 2 and 3.
					auth_state_limit_func_printer_color   = 13;  // binary:01101 
				}

				// Unlike receiveAuthInfo, this value is not inverted. A clear bit means not
				// authenticated, which the loop below turns into limit_func 1.
				int authSdkjCert        = mAuthInfo.getDiff_cert_apli_sdkj();

		
				Log.d("Auth:Serv","auth_setting_limit_func_legacy["+authLegacyCert+"],copy_color["+auth_setting_limit_func_copy_color+"],sdkj["+authSdkjCert+"]");
                Log.d("Auth:Serv", "auth state limit func copy color:" + auth_state_limit_func_copy_color
                                + "auth state limit func printer color:" + auth_state_limit_func_printer_color);
		

			List <SdkJInfo.Sdkj> sdjlist = mSdkJList;
			auth_state_sdkj_list.clear();
			String limit_func_info = "";
			{
				int i=0;
				for(Iterator<SdkJInfo.Sdkj> it = sdjlist.iterator(); it.hasNext();)
				{
					SdkJInfo.Sdkj jlist = it.next();			  
				long product_id = jlist.getProductId();
				// Example: diff 0b01 gives entry 0 limit_func 0 and entry 1 limit_func 1.
				int authenticated = (authSdkjCert>>i) & 1;
				int limit_func = 0; 
				if (authenticated==0){ // limit on
					limit_func = 1;
				}  
				if (product_id == 0 ){
					// nop
				}
				else
				{
					limit_func_info += " ["+i+"] productId="+product_id+", limit_func="+limit_func;
				}  

				HashMap<String, Object> sdk_map = new HashMap<String, Object>();
				sdk_map.put("productid", product_id);
				sdk_map.put("enable", limit_func);
				auth_state_sdkj_list.add(sdk_map);

				i++;
			}	
			if (limit_func_info.length()!=0){
                Log.d("Auth:Serv", "sdk limit func:" + limit_func_info);
			}
			}
			}
			
			// The logout values are a snapshot of the state just computed. They are taken on both
			// the limited and the not-limited path.
			auth_state_limit_func_sys_logout = auth_state_limit_func_sys;
			auth_state_limit_func_copy_logout = auth_state_limit_func_copy;
			auth_state_limit_func_fax_logout = auth_state_limit_func_fax;
			auth_state_limit_func_printer_logout = auth_state_limit_func_printer;
			auth_state_limit_func_scan_logout = auth_state_limit_func_scan;
			auth_state_limit_func_docbox_logout = auth_state_limit_func_docbox;
			auth_state_limit_func_browser_logout = auth_state_limit_func_browser;

			// This shares the list object rather than copying it, so a later clear() of
			// auth_state_sdkj_list also empties this one.
			auth_state_sdkj_list_logout = auth_state_sdkj_list;
		
			
			sendCerState(reason);
		}
	}



	/**
	 * mAuthInfo and the dependent managers are updated together, so they always see the same info.
	 */
	private void setAuthInfo(AuthInfo authInfo) {
		mAuthInfo = authInfo;
		
		oneshotAuthManager.setAuthInfo(authInfo);
		
		mLoginScreenControl.setAuthInfo(authInfo);
		mLoginScreenOverAppManager.setAuthInfo(authInfo);
	}
	
	// Acquisition the priority of authentication
	private void getPrecedenceAuthEfficiency() {
		Log.d("Auth:Serv", "getPrecedenceAuthEfficiency");
		Intent getPrecedenceAuthIntent = new Intent("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY");
		// Ordered broadcast with mReceiver as the final result receiver and -1 as the initial
		// result code.
		sendOrderedBroadcast(getPrecedenceAuthIntent, null, mReceiver, null, -1, null, null);
	}

}
