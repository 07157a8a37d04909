package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthStateIntentUtils;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.debug.DebugLogger;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.ActiveBillingCodeResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.AuthClient;

public class AuthenticationService extends Service
	implements AbstractStateManager, AbstractAuthLogicClient, AuthenticationServer
			 , ControllerStatusClient, AuthBeforeAppStartupClient {

    // 限界機能設定
    private int auth_state_limit_func_sys;
    private int auth_state_limit_func_sys_sp;
    private int auth_state_limit_func_copy;
    private int auth_state_limit_func_fax;
    private int auth_state_limit_func_printer;
    private int auth_state_limit_func_scan;
    private int auth_state_limit_func_docbox;
    private int auth_state_limit_func_browser;
    private ArrayList<HashMap<String, Object>> auth_state_sdkj_list;
    private int auth_state_limit_func_sdk1;
    private int auth_state_limit_func_sdk2;
    private int auth_state_limit_func_sdk3;

    // ログアウト時の限界機能設定
    private int auth_state_limit_func_sys_logout;
    private int auth_state_limit_func_copy_logout;
    private int auth_state_limit_func_fax_logout;
    private int auth_state_limit_func_printer_logout;
    private int auth_state_limit_func_scan_logout;
    private int auth_state_limit_func_docbox_logout;
    private int auth_state_limit_func_browser_logout;
    private ArrayList<HashMap<String, Object>> auth_state_sdkj_list_logout;

    private int auth_state_limit_func_copy_color;
    private int auth_state_limit_func_printer_color;

    // ユーザ情報関連
    private int ticket_info_exist;
    private String ticket_info_user_address;
    private double ticket_info_entryid;
    private String auth_state_user_id;
    private String auth_state_user_name;

    private SendCerStateTask mSendCerStateTask;
    private List<AuthenticationClient> mAuthenticationClientList;
    private boolean mIsDirectOrAutoLogoutProcessing;
    private boolean mIsDirectSpState;
    private AuthCerStateInfo mAuthCerStateInfo;
    private final Handler mHandler;
    private Intent mAuthStateIntent;
    private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;

    private class SendCerStateTask implements Runnable {
		@Override
		public void run() {
			Log.i("Auth:Serv", "SendCerStateTask run");
			mSendCerStateTask = null;
			mAplAclManager.setRunTask();
			sendCerState(AuthCerState.Reason.LOGIN);
		}
    }

	private  AplAclManager mAplAclManager;

	@SuppressWarnings("deprecation")
	private void sendCerState(AuthCerState.Reason reason) {
		Log.d("Auth:Serv", "sendCerState reason[" + reason + "]");

		// 再送タスク待機中かつticket_info_existが1の場合は送信しない
		if(mSendCerStateTask != null && ticket_info_exist == 1) {
			return;
		}
		if(mSendCerStateTask != null) {
			mHandler.removeCallbacks(mSendCerStateTask);
			mSendCerStateTask = null;
		}

		int auth_state_limit_func_sys_all = auth_state_limit_func_sys | auth_state_limit_func_sys_sp;

	    String userCustomizePriorityAppId = null;
	    if (auth_state_user_id != null && mUserCustomizedPriorityAppIdMap.containsKey(auth_state_user_id)) {
	    	userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap.get(auth_state_user_id);
	    }
		Log.i("Auth:Serv",       "sendCerState:"
				+        "TICKET_EXIST[" + ticket_info_exist +"]"
				+ ",ENTRYID[" + ticket_info_entryid +"]"
				+ ",userID[" + auth_state_user_id+"]"
				+ ",IS_REMOTE_LOGIN[" + mIsDirectSpState + "]"

				+ ",LIMIT_FUNC_SYS[" + auth_state_limit_func_sys_all +"]"
				+ ",C[" + auth_state_limit_func_copy +"]"
				+ ",CC[" + auth_state_limit_func_copy_color +"]"
				+ ",F[" + auth_state_limit_func_fax +"]"
				+ ",P[" + auth_state_limit_func_printer +"]"
				+ ",PC[" + auth_state_limit_func_printer_color +"]"
				+ ",S[" + auth_state_limit_func_scan +"]"
				+ ",D[" + auth_state_limit_func_docbox +"]"
				+ ",B[" + auth_state_limit_func_browser +"]"
				+ ",S1[" + auth_state_limit_func_sdk1 + "]"
				+ ",S2[" + auth_state_limit_func_sdk2 +"]"
				+ ",S3[" + auth_state_limit_func_sdk3 +"]"

				+ ",MA[" + (((auth_state_limit_func_sys_all & 0x1) == 0)? "true":"false") +"]"
				+ ",UA[" + (((auth_state_limit_func_sys_all & 0x2) == 0)? "true":"false") +"]"
				+ ",DA[" + (((auth_state_limit_func_sys_all & 0x4) == 0)? "true":"false") +"]"
				+ ",NA[" + (((auth_state_limit_func_sys_all & 0x8) == 0)? "true":"false") +"]"
				+ ",CU[" + (((auth_state_limit_func_sys_all & 0x10) == 0)? "true":"false") +"]"
				+ ",SV[" + (((auth_state_limit_func_sys_all & 0x20) == 0)? "true":"false") +"]"
				+ ",CTS[" + (((auth_state_limit_func_sys_all & 0x40) == 0) ? "true" : "false") + "]"
				+ ",CHS[" + (((auth_state_limit_func_sys_all & 0x80) == 0) ? "true" : "false") + "]"
				+ ",CHD[" + (((auth_state_limit_func_sys_all & 0x100) == 0) ? "true" : "false") + "]"

                + ",PRIORITY_APP_ID[" + userCustomizePriorityAppId + "]"

                + ",REASON[" + reason.toString() + "]"

                // ログアウト時の限界機能
                + "CLOUT["  + auth_state_limit_func_copy_logout +"]"
                + "FLOUT["  + auth_state_limit_func_fax_logout +"]"
                + "PLOUT["  + auth_state_limit_func_printer_logout +"]"
                + "SLOUT["  + auth_state_limit_func_scan_logout +"]"
                + "DLOUT["  + auth_state_limit_func_docbox_logout +"]"
                + "BLOUT["  + auth_state_limit_func_browser_logout +"]"
                + "SDKLOUT["  + auth_state_sdkj_list_logout +"]"
                );


		int cnt = 0;
		StringBuilder sdkListStr = new StringBuilder();
		for (HashMap<String, Object> sdkInfo : auth_state_sdkj_list) {
			long productid = (Long) sdkInfo.get("productid");
			int limitFunc = (Integer) sdkInfo.get("enable");

			// idが0(NULL)のものは除外
			if (productid != 0) {
				sdkListStr.append(" [" + cnt + "] id=" + productid + ", limitFunc=" + limitFunc);
				cnt++;
			}
		}
		if (sdkListStr.length() != 0) {
			Log.i("Auth:Serv", "sdk" + sdkListStr);
		} else {
			Log.d("Auth:Serv", "Sdk is not installed");
		}

		// 共通設定
		Intent intentCommon = new Intent();
		intentCommon.putExtra("ticket_info_exist",ticket_info_exist);   //(Integer)
		intentCommon.putExtra("ticket_info_entryid",ticket_info_entryid);   //(double)
		intentCommon.putExtra("user_id",auth_state_user_id);           //(String)
		intentCommon.putExtra("user_name",auth_state_user_name);         //(String)
		intentCommon.putExtra("reason", reason.toString());

		// CER_STATE送信
		boolean isSkip = false;
		Intent intentAll = (Intent)intentCommon.clone();
		intentAll.setAction("jp.co.velralio.advop.auth.CER_STATE");
		intentAll.putExtra("is_remote_login", mIsDirectSpState);

		intentAll.putExtra("limit_func_sys",    auth_state_limit_func_sys_all);     //(Integer)
		intentAll.putExtra("limit_func_copy",   auth_state_limit_func_copy);        //(Integer)
		intentAll.putExtra("limit_func_copy_color",   auth_state_limit_func_copy_color);        //(Integer)
		intentAll.putExtra("limit_func_fax",    auth_state_limit_func_fax);         //(Integer)
		intentAll.putExtra("limit_func_printer",auth_state_limit_func_printer);     //(Integer)
		intentAll.putExtra("limit_func_printer_color",auth_state_limit_func_printer_color);     //(Integer)
		intentAll.putExtra("limit_func_scan",   auth_state_limit_func_scan);        //(Integer)
		intentAll.putExtra("limit_func_docbox", auth_state_limit_func_docbox);      //(Integer)
		intentAll.putExtra("limit_func_browser",auth_state_limit_func_browser);     //(Integer)
        intentAll.putExtra("limit_func_sdk1",   auth_state_limit_func_sdk1);        //(Integer)
        intentAll.putExtra("limit_func_sdk2",   auth_state_limit_func_sdk2);        //(Integer)
        intentAll.putExtra("limit_func_sdk3",   auth_state_limit_func_sdk3);        //(Integer)

		intentAll.putExtra("user_address",      ticket_info_user_address);   //(String)

		intentAll.putExtra("limit_func_sdkj", auth_state_sdkj_list);
		intentAll.putExtra("machine_admin",     ((auth_state_limit_func_sys_all & 0x1) == 0) ? true : false );         //(Boolean)
		intentAll.putExtra("user_admin",        ((auth_state_limit_func_sys_all & 0x2) == 0) ? true : false );        //(Boolean)
		intentAll.putExtra("doc_admin",         ((auth_state_limit_func_sys_all & 0x4) == 0) ? true : false );      //(Boolean)
		intentAll.putExtra("network_admin",     ((auth_state_limit_func_sys_all & 0x8) == 0) ? true : false );      //(Boolean)
		intentAll.putExtra("certificate_user",  ((auth_state_limit_func_sys_all & 0x10) == 0) ? true : false );      //(Boolean)
		intentAll.putExtra("super_visor",       ((auth_state_limit_func_sys_all & 0x20) == 0) ? true : false );         //(Boolean)
		intentAll.putExtra("service",           ((auth_state_limit_func_sys_all & 0x40) == 0) ? true : false );  //(Boolean)
        intentAll.putExtra("cheetah_service",   ((auth_state_limit_func_sys_all & 0x80) == 0) ? true : false );  //(Boolean)
        intentAll.putExtra("cheetah_designer",  ((auth_state_limit_func_sys_all & 0x100) == 0) ? true : false );  //(Boolean)
        intentAll.putExtra("priority_func_id", userCustomizePriorityAppId);

        // ログアウト時の限界機能
        int auth_state_limit_func_sys_all_logout = auth_state_limit_func_sys_logout | auth_state_limit_func_sys_sp;
        intentAll.putExtra("limit_func_sys_logout",    auth_state_limit_func_sys_all_logout);     //(Integer)
        intentAll.putExtra("limit_func_copy_logout",   auth_state_limit_func_copy_logout);        //(Integer)
        intentAll.putExtra("limit_func_fax_logout",    auth_state_limit_func_fax_logout);         //(Integer)
        intentAll.putExtra("limit_func_printer_logout",auth_state_limit_func_printer_logout);     //(Integer)
        intentAll.putExtra("limit_func_scan_logout",   auth_state_limit_func_scan_logout);        //(Integer)
        intentAll.putExtra("limit_func_docbox_logout", auth_state_limit_func_docbox_logout);      //(Integer)
        intentAll.putExtra("limit_func_browser_logout",auth_state_limit_func_browser_logout);     //(Integer)
        intentAll.putExtra("limit_func_sdkj_logout", auth_state_sdkj_list_logout);

        try {
        	mAplAclManager.setDisableAppList(intentAll);
        } catch (IllegalStateException e) {
        	Log.w("Auth:Serv", "sendCerState. " + e.toString());
    		mSendCerStateTask = new SendCerStateTask();
    		mHandler.postDelayed(mSendCerStateTask, 30 * 1000);
    		return;
        }

		if (reason == AuthCerState.Reason.OTHER && AuthStateIntentUtils.isEqual(intentAll, mAuthStateIntent)) {
			Log.d("Auth:Serv", "Intent does not send. CER_STATE");
			isSkip = true;
		}

		mAuthStateIntent = intentAll;

		if (!isSkip) {
			sendStickyBroadcast(intentAll);

			// 各機能用のCER_STATEを送信
			// システム
			Intent intentSys = (Intent) intentCommon.clone();
			intentSys.setAction("jp.co.velralio.advop.auth.CER_STATE_SYS");
			intentSys.putExtra("limit_func_sys", auth_state_limit_func_sys_all); //(Integer)
			intentSys.putExtra("is_remote_login", mIsDirectSpState);

			intentSys.putExtra("machine_admin",
					((auth_state_limit_func_sys_all & 0x1) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("user_admin",
					((auth_state_limit_func_sys_all & 0x2) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("doc_admin",
					((auth_state_limit_func_sys_all & 0x4) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("network_admin",
					((auth_state_limit_func_sys_all & 0x8) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("certificate_user",
					((auth_state_limit_func_sys_all & 0x10) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("super_visor",
					((auth_state_limit_func_sys_all & 0x20) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("service",
					((auth_state_limit_func_sys_all & 0x40) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("cheetah_service",
					((auth_state_limit_func_sys_all & 0x80) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("cheetah_designer",
					((auth_state_limit_func_sys_all & 0x100) == 0) ? true : false); // (Boolean)
			intentSys.putExtra("priority_func_id", userCustomizePriorityAppId);

			sendBroadcast(intentSys);

			// コピー
			Intent intentCopy = (Intent) intentCommon.clone();
			intentCopy.setAction("jp.co.velralio.advop.auth.CER_STATE_COPY");
			intentCopy.putExtra("limit_func_copy", auth_state_limit_func_copy); // (Integer)
			intentCopy.putExtra("limit_func_copy_color", auth_state_limit_func_copy_color); // (Integer)
			sendBroadcast(intentCopy);

			// ファクス
			Intent intentFax = (Intent) intentCommon.clone();
			intentFax.setAction("jp.co.velralio.advop.auth.CER_STATE_FAX");
			intentFax.putExtra("limit_func_fax", auth_state_limit_func_fax); // (Integer)
			sendBroadcast(intentFax);

			// プリンター
			Intent intentPrinter = (Intent) intentCommon.clone();
			intentPrinter.setAction("jp.co.velralio.advop.auth.CER_STATE_PRINTER");
			intentPrinter.putExtra("limit_func_printer", auth_state_limit_func_printer); // (Integer)
			intentPrinter.putExtra("limit_func_printer_color", auth_state_limit_func_printer_color); // (Integer)
			sendBroadcast(intentPrinter);

			// スキャナ
			Intent intentScan = (Intent) intentCommon.clone();
			intentScan.setAction("jp.co.velralio.advop.auth.CER_STATE_SCAN");
			intentScan.putExtra("limit_func_scan", auth_state_limit_func_scan); // (Integer)
			intentScan.putExtra("user_address", ticket_info_user_address); // (String)
			sendBroadcast(intentScan);

			// 文書管理(DOCBOX)
			Intent intentDocBox = (Intent) intentCommon.clone();
			intentDocBox.setAction("jp.co.velralio.advop.auth.CER_STATE_DOCBOX");
			intentDocBox.putExtra("limit_func_docbox", auth_state_limit_func_docbox); // (Integer)
			sendBroadcast(intentDocBox);

			// ブラウザ
			Intent intentBrowser = (Intent) intentCommon.clone();
			intentBrowser.setAction("jp.co.velralio.advop.auth.CER_STATE_BROWSER");
			intentBrowser.putExtra("limit_func_browser", auth_state_limit_func_browser); // (Integer)
			sendBroadcast(intentBrowser);

			// SDK1
			Intent intentSdk1 = (Intent) intentCommon.clone();
			intentSdk1.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK1");
			intentSdk1.putExtra("limit_func_sdk1", auth_state_limit_func_sdk1); // (Integer)
			sendBroadcast(intentSdk1);

			//SDK2
			Intent intentSdk2 = (Intent) intentCommon.clone();
			intentSdk2.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK2");
			intentSdk2.putExtra("limit_func_sdk2", auth_state_limit_func_sdk2);  // (Integer)
			sendBroadcast(intentSdk2);

			// SDK3
			Intent intentSdk3 = (Intent) intentCommon.clone();
			intentSdk3.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK3");
			intentSdk3.putExtra("limit_func_sdk3", auth_state_limit_func_sdk3);  // (Integer)
			sendBroadcast(intentSdk3);

            // SDKJリスト
            Intent intentSdkj = (Intent) intentCommon.clone();
            intentSdkj.setAction("jp.co.velralio.advop.auth.CER_STATE_SDKJ_LIST");
            intentSdkj.putExtra("limit_func_sdkj", auth_state_sdkj_list);
            sendBroadcast(intentSdkj);
		}
	}
	private void receiveGetAuthInfo(final String moduleName, final boolean isStoreBillingcode) {

		if (moduleName == null) {
			Log.e("Auth:Serv", "moduleName is null.");
			sendAccountInfoRet(false, null, null, "", "");
			return;
		}

		Intent intent = CachedLogicCustomizeStatus.getInstance().receiveGetAuthInfo(moduleName);
		if (intent != null) {
			sendBroadcast(intent);
			return;
		}

		new AsyncTask<Void, Void, Boolean>() {
			private AuthUserInfo userInfo = null;
			private String driverEncrypt = "";
			private String billingCode = "";

			@Override
			protected Boolean doInBackground(Void... params) {

				if (mAuthCerStateInfo != null) {
					billingCode = mAuthCerStateInfo.getBilling_code();
				}

				int reTryCount = 0;
				CatsClient cc = new CatsClient();
				AuthClient authClient = new AuthClient();
				while(true) {
					try {
						if (userInfo == null) {
							Log.i("Auth:Serv", "receiveGetAuthInfo [CATS]getAuthUserInfo");
							userInfo = cc.getAuthUserInfo();
						}

						if (driverEncrypt.equals("")) {
							driverEncrypt = cc.getNotification().getSecurityEnhanceMode().getCipherSeed();
						}

						if (isStoreBillingcode) {
							Response<ActiveBillingCodeResponseBody> billingcode = authClient.activeBillingCode();
							billingCode = billingcode.getBody().getBillingCode();
						}

						break;

					} catch (IOException e) {
						Log.w("Auth:Serv", "receiveGetAuthInfo " + e.getClass().getSimpleName());
						reTryCount++;
					} catch (InvalidResponseException e) {
						e.printResponseInfo("activeBillingCode");
						if (e.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
							try {
								Thread.sleep(1 * 1000);
								reTryCount++;
							} catch (InterruptedException e1) {
								Log.w("Auth:Serv", "getBillingCode InterruptedException");
							}
						} else {
							break;
						}
					}

					if(reTryCount >= 3) {
						break;
					}
				}

				boolean result = false;
				if (userInfo == null) {
					Log.e("Auth:Serv", "userInfo is null.");
					result = false;
				} else {
					result = (userInfo.getResult().intValue() == 1) ? true : false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (billingCode == null) {
					billingCode = "";
				}
				sendAccountInfoRet(result, moduleName, userInfo, driverEncrypt, billingCode);
			}
		}.execute();
	}

	/**
	 * APLに通知を行う
	 * @param result 取得結果
	 * @param mdlName モジュール名
	 * @param userInfo ユーザ情報
	 * @param driverEnc 暗号化Seed値
	 * @param billingcode 課金コード
	 */
	private void sendAccountInfoRet(boolean result,String mdlName
			,AuthUserInfo userInfo,String driverEnc,String billingcode) {

		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.RES_GET_AUTH_INFO");
		intent.putExtra("result", result);
		if (result == false) {
			Log.d("Auth:Serv", "result is false");
			sendBroadcast(intent);
			return;
		}

		intent.putExtra("req_mod_name", mdlName);
		intent.putExtra("user_name", userInfo.getUsrName());
		intent.putExtra("char_code_id_user_name", userInfo.getUsrNameCharId());
		intent.putExtra("password", userInfo.getPass());
		intent.putExtra("char_code_id_password", userInfo.getPassCharId());
		intent.putExtra("driver_encryption", driverEnc);
		intent.putExtra("billing_code", billingcode);

		Log.i("Auth:Serv", "send ACTION_RES_GET_AUTH_INFO"
				+ " result:" + result
				+ " mdlName:" + mdlName
				+ " name_char:" +userInfo.getUsrNameCharId()
				+ " pass_char:" +userInfo.getPassCharId());

		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void receiveLogoutResult(EventLogoutResult logoutResult) {
		Log.d("Auth:Serv", "receiveLogoutResult result:" + logoutResult.getResult());
		boolean result = (logoutResult.getResult() == EventLogoutResult.Result.OK) ?
				true:false;

		DebugLogger.outputDebugLog("Auth:Serv", "result[" + result + "]");

		if(!result)
		{
			Iterator<AuthenticationClient> it = mAuthenticationClientList.iterator();
			while(it.hasNext()) {
				AuthenticationClient client = it.next();
				client.notifyLogoutResult(result);
			}
			mAuthenticationClientList.clear();
		}
		if (!mIsDirectOrAutoLogoutProcessing) {
			Log.i("Auth:Serv", "receiveLoginResult : mIsDirectLoginProcessing is false");
		} else {
			sendDirectLogoutResult((EventLogoutResult.Result.OK.equals(logoutResult.getResult())) ? true : false);
		}
	}
}
