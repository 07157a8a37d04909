package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthStateIntentUtils;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.acl.AplAclManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;
import jp.co.velralio.ssdk.sample.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.ActiveBillingCodeResponseBody;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.AuthClient;

public class AuthService extends Service implements
		AuthenticationServer, ControllerStatusClient,
		AuthBeforeAppStartupClient {

	private AuthCerStateInfo authCerState;

	// ACL
	private AplAclManager mAplAclManager;

	// コントローラに設定されている認証情報の制限情報保持部分
	private String auth_state_user_name = "";
	private String auth_state_user_id = "";
	private int auth_state_limit_func_sys = 0;
	private int auth_state_limit_func_sys_sp = (1 << 7) | (1 << 8);
	private int auth_state_limit_func_copy = 0;
	private int auth_state_limit_func_fax = 0;
	private int auth_state_limit_func_printer = 0;
	private int auth_state_limit_func_scan = 0;
	private int auth_state_limit_func_docbox = 0;
	private int auth_state_limit_func_browser = 0;
	private int auth_state_limit_func_sdk1 = 0;
	private int auth_state_limit_func_sdk2 = 0;
	private int auth_state_limit_func_sdk3 = 0;
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
	private int ticket_info_exist = 0;
	private double ticket_info_entryid = 0.0;
	private String ticket_info_user_address = "";
	private int auth_state_limit_func_copy_color = 0;
	private int auth_state_limit_func_printer_color = 0;

	// ログアウトステージ用のアプリ制限
	private int auth_state_limit_func_sys_logout = 0;
	private int auth_state_limit_func_copy_logout = 0;
	private int auth_state_limit_func_fax_logout = 0;
	private int auth_state_limit_func_printer_logout = 0;
	private int auth_state_limit_func_scan_logout = 0;
	private int auth_state_limit_func_docbox_logout = 0;
	private int auth_state_limit_func_browser_logout = 0;
	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list_logout = new ArrayList<HashMap<String, Object>>();

	private boolean isDirectSpState;

	private Intent mAuthStateIntent;

	private SendCerStateTask mSendCerStateTask;

	private ConcurrentHashMap<String, String> mUserCustomizedPriorityAppIdMap;

	private final Handler handler;

	private class SendCerStateTask implements Runnable {
		@Override
		public void run() {
			Log.i("Auth:Serv_", "SendCerStateTask run");
			mSendCerStateTask = null;
			mAplAclManager.setRunTask();
			sendCerState(AuthCerState.Reason.LOGIN);
		}
	}

	private void sendCerState(AuthCerState.Reason reason) {
		Log.i("Auth:Serv_", "sendCerState reason[" + reason + "]");
		if (mSendCerStateTask != null && ticket_info_exist == 1) {

			// a retry is pending while a ticket exists: nothing is sent
		} else {

			if (mSendCerStateTask != null) {
				handler.removeCallbacks(mSendCerStateTask);
				mSendCerStateTask = null;
			}

			// CER_STATE
			Intent intentAll = new Intent();

			String userCustomizePriorityAppId = null;
			if (auth_state_user_id != null
					&& mUserCustomizedPriorityAppIdMap
							.containsKey(auth_state_user_id)) {
				userCustomizePriorityAppId = mUserCustomizedPriorityAppIdMap
						.get(auth_state_user_id);
			}

			int auth_state_limit_func_sys_all = auth_state_limit_func_sys
					| auth_state_limit_func_sys_sp;
			intentAll.setAction("jp.co.velralio.advop.auth.CER_STATE");
			intentAll.putExtra("limit_func_sys",
					auth_state_limit_func_sys_all);
			intentAll.putExtra("limit_func_copy",
					auth_state_limit_func_copy);
			intentAll.putExtra("limit_func_copy_color",
					auth_state_limit_func_copy_color);
			intentAll.putExtra("limit_func_fax",
					auth_state_limit_func_fax);
			intentAll.putExtra("limit_func_printer",
					auth_state_limit_func_printer);
			intentAll.putExtra("limit_func_printer_color",
					auth_state_limit_func_printer_color);
			intentAll.putExtra("limit_func_scan",
					auth_state_limit_func_scan);
			intentAll.putExtra("limit_func_docbox",
					auth_state_limit_func_docbox);
			intentAll.putExtra("limit_func_browser",
					auth_state_limit_func_browser);
			intentAll.putExtra("limit_func_sdk1",
					auth_state_limit_func_sdk1);
			intentAll.putExtra("limit_func_sdk2",
					auth_state_limit_func_sdk2);
			intentAll.putExtra("limit_func_sdk3",
					auth_state_limit_func_sdk3);
			intentAll.putExtra("ticket_info_exist", ticket_info_exist);
			intentAll.putExtra("user_address",
					ticket_info_user_address);
			intentAll.putExtra("ticket_info_entryid",
					ticket_info_entryid);
			intentAll.putExtra("limit_func_sdkj",
					auth_state_sdkj_list);
			intentAll.putExtra("is_remote_login", isDirectSpState);
			intentAll.putExtra("user_id", auth_state_user_id);
			intentAll.putExtra("user_name", auth_state_user_name);
			intentAll.putExtra("machine_admin",
					(auth_state_limit_func_sys_all
							& 1) == 0);
			intentAll.putExtra("user_admin",
					(auth_state_limit_func_sys_all
							& 2) == 0);
			intentAll.putExtra("doc_admin",
					(auth_state_limit_func_sys_all
							& 4) == 0);
			intentAll.putExtra("network_admin",
					(auth_state_limit_func_sys_all
							& 8) == 0);
			intentAll.putExtra("certificate_user",
					(auth_state_limit_func_sys_all
							& 0x10) == 0);
			intentAll.putExtra("super_visor",
					(auth_state_limit_func_sys_all
							& 0x20) == 0);
			intentAll.putExtra("service",
					(auth_state_limit_func_sys_all
							& 0x40) == 0);
			intentAll.putExtra("cheetah_service",
					(auth_state_limit_func_sys_all
							& 0x80) == 0);
			intentAll.putExtra("cheetah_designer",
					(auth_state_limit_func_sys_all
							& 0x100) == 0);
			intentAll.putExtra("priority_func_id",
					userCustomizePriorityAppId);
			intentAll.putExtra("reason", reason.toString());

			int auth_state_limit_func_sys_all_logout = auth_state_limit_func_sys_logout
					| auth_state_limit_func_sys_sp;
			intentAll
					.putExtra("limit_func_sys_logout",
							auth_state_limit_func_sys_all_logout);
			intentAll.putExtra("limit_func_copy_logout",
					auth_state_limit_func_copy_logout);
			intentAll.putExtra("limit_func_fax_logout",
					auth_state_limit_func_fax_logout);
			intentAll.putExtra("limit_func_printer_logout",
					auth_state_limit_func_printer_logout);
			intentAll.putExtra("limit_func_scan_logout",
					auth_state_limit_func_scan_logout);
			intentAll.putExtra("limit_func_docbox_logout",
					auth_state_limit_func_docbox_logout);
			intentAll.putExtra("limit_func_browser_logout",
					auth_state_limit_func_browser_logout);
			intentAll.putExtra("limit_func_sdkj_logout",
					auth_state_sdkj_list_logout);
			try {
				mAplAclManager.setDisableAppList(intentAll);
			} catch (IllegalStateException e) {
				Log.w("Auth:Serv_", "sendCerState. " + e.toString());
				mSendCerStateTask = new SendCerStateTask();
				// 30sec after.
				handler.postDelayed(mSendCerStateTask, 30 * 1000);
				return;
			}

			if (reason == AuthCerState.Reason.OTHER
					&& AuthStateIntentUtils.isEqual(intentAll, mAuthStateIntent)) {
				// the same intent is not sent again for reason OTHER
				Log.d("Auth:Serv_", "Intent does not send. CER_STATE");
				mAuthStateIntent = intentAll;
			} else {
				sendStickyBroadcast(intentAll);
				mAuthStateIntent = intentAll;

				// CER_STATE_SYS
				Intent intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SYS");
				intent.putExtra("limit_func_sys",
						auth_state_limit_func_sys_all);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("is_remote_login",
						isDirectSpState);
				intent.putExtra("user_id", auth_state_user_id);
				intent.putExtra("user_name", auth_state_user_name);
				intent.putExtra("machine_admin",
						(auth_state_limit_func_sys_all
								& 1) == 0);
				intent.putExtra("user_admin",
						(auth_state_limit_func_sys_all
								& 2) == 0);
				intent.putExtra("doc_admin",
						(auth_state_limit_func_sys_all
								& 4) == 0);
				intent.putExtra("network_admin",
						(auth_state_limit_func_sys_all
								& 8) == 0);
				intent.putExtra("certificate_user",
						(auth_state_limit_func_sys_all
								& 0x10) == 0);
				intent.putExtra("super_visor",
						(auth_state_limit_func_sys_all
								& 0x20) == 0);
				intent.putExtra("service",
						(auth_state_limit_func_sys_all
								& 0x40) == 0);
				intent.putExtra("cheetah_service",
						(auth_state_limit_func_sys_all
								& 0x80) == 0);
				intent.putExtra("cheetah_designer",
						(auth_state_limit_func_sys_all
								& 0x100) == 0);
				intent.putExtra("priority_func_id",
						userCustomizePriorityAppId);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_COPY
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_COPY");
				intent.putExtra("limit_func_copy",
						auth_state_limit_func_copy);
				intent.putExtra("limit_func_copy_color",
						auth_state_limit_func_copy_color);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_FAX
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_FAX");
				intent.putExtra("limit_func_fax",
						auth_state_limit_func_fax);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_PRINTER
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_PRINTER");
				intent.putExtra("limit_func_printer",
						auth_state_limit_func_printer);
				intent.putExtra("limit_func_printer_color",
						auth_state_limit_func_printer_color);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SCAN
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SCAN");
				intent.putExtra("limit_func_scan",
						auth_state_limit_func_scan);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("user_address",
						ticket_info_user_address);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_DOCBOX
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_DOCBOX");
				intent.putExtra("limit_func_docbox",
						auth_state_limit_func_docbox);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_BROWSER
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_BROWSER");
				intent.putExtra("limit_func_browser",
						auth_state_limit_func_browser);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDK1
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK1");
				intent.putExtra("limit_func_sdk1",
						auth_state_limit_func_sdk1);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDK2
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK2");
				intent.putExtra("limit_func_sdk2",
						auth_state_limit_func_sdk2);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDK3
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDK3");
				intent.putExtra("limit_func_sdk3",
						auth_state_limit_func_sdk3);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				// CER_STATE_SDKJ_LIST
				intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.CER_STATE_SDKJ_LIST");
				intent.putExtra("limit_func_sdkj",
						auth_state_sdkj_list);
				intent.putExtra("ticket_info_exist",
						ticket_info_exist);
				intent.putExtra("ticket_info_entryid",
						ticket_info_entryid);
				intent.putExtra("reason", reason.toString());
				sendBroadcast(intent);

				Log.i("Auth:Serv_",
						"sendCerState limit_func_sys_all:"
								+ auth_state_limit_func_sys_all
								+ " admin_machine:"
								+ (auth_state_limit_func_sys_all & 1)
								+ " admin_user:"
								+ (auth_state_limit_func_sys_all & 2)
								+ " admin_doc:"
								+ (auth_state_limit_func_sys_all & 4)
								+ " admin_net:"
								+ (auth_state_limit_func_sys_all & 8)
								+ " cer_user:"
								+ (auth_state_limit_func_sys_all & 0x10)
								+ " supervisor:"
								+ (auth_state_limit_func_sys_all & 0x20)
								+ " service:"
								+ (auth_state_limit_func_sys_all & 0x40)
								+ " cheetah_service:"
								+ (auth_state_limit_func_sys_all & 0x80)
								+ " cheetah_design:"
								+ (auth_state_limit_func_sys_all & 0x100)
								+ " copy:" + auth_state_limit_func_copy
								+ " copy color:"
								+ auth_state_limit_func_copy_color + " fax:"
								+ auth_state_limit_func_fax + " printer:"
								+ auth_state_limit_func_printer
								+ " printer color:"
								+ auth_state_limit_func_printer_color + " scan:"
								+ auth_state_limit_func_scan + " docbox:"
								+ auth_state_limit_func_docbox + " sdk1:"
								+ auth_state_limit_func_sdk1 + " sdk2:"
								+ auth_state_limit_func_sdk2 + " sdk3:"
								+ auth_state_limit_func_sdk3 + " browser:"
								+ auth_state_limit_func_browser
								+ " ticket_info_exist:" + ticket_info_exist
								+ " entryid:" + ticket_info_entryid
								+ " user_address:" + "****" + " isRemote:"
								+ isDirectSpState + " reason:" + reason.toString()
								+ " copy_logout:" + auth_state_limit_func_copy_logout
								+ " fax_logout:" + auth_state_limit_func_fax_logout
								+ " printer_logout:"
								+ auth_state_limit_func_printer_logout
								+ " scan_logout:" + auth_state_limit_func_scan_logout
								+ " docbox_logout:" + auth_state_limit_func_docbox_logout
								+ " browser_logout:" + auth_state_limit_func_browser_logout
								+ "sdkj_logout" + auth_state_sdkj_list_logout
								+ " priority_app_id[" + userCustomizePriorityAppId
								+ "]");

				// SDKアプリの生死状態を表示
				String sdkAlive = "";
				int item = 0;
				for (HashMap<String, Object> sdkUnit : auth_state_sdkj_list) {
					long productLong = (Long) sdkUnit.get("productid");
					int limitFunc = ((Integer) sdkUnit.get("enable")).intValue();
					if (productLong != 0) {
						sdkAlive += " [" + item + "] id=" + productLong
								+ ", limitFunc=" + limitFunc;
						item++;
					}
				}
				if (sdkAlive.length() != 0) {
					Log.i("Auth:Serv_", "sdk" + sdkAlive);
				}
			}
		}
	}

	private void receiveGetAuthInfo(final String moduleName, final boolean needBillingCode) {
		if (null == moduleName) {
			Log.e("Auth:Serv_", "moduleName is null.");
			sendAccountInfoRet(false, null, null, "", "");
		} else {
			new AsyncTask<Void, Void, Boolean>() {
				private AuthUserInfo userInfo = null;
				private String driverEncrypt = "";
				private String billingCode = "";

				@Override
				protected Boolean doInBackground(Void... params) {
					// 認証情報の取得
					if (authCerState != null) {
						billingCode = authCerState.getBilling_code();
					}

					CatsClient catsClient = new CatsClient();
					AuthClient authClient = new AuthClient();
					for(int cnt = 0 ; cnt < 3 ; ) {
						try {
							if (null == userInfo) {
								// 前回の認証でAuthUserInfoが取れてなかったらリトライする
								Log.i("Auth:Serv_", "receiveGetAuthInfo [CATS]getAuthUserInfo");
								userInfo = catsClient.getAuthUserInfo();
							}
							if (driverEncrypt.equals("")) {
								driverEncrypt = catsClient.getNotification().getSecurityEnhanceMode().getCipherSeed();
							}
							if (needBillingCode) {
								Response<ActiveBillingCodeResponseBody> response = authClient.activeBillingCode();
								ActiveBillingCodeResponseBody body = response.getBody();
								billingCode = body.getBillingCode();
							}
							break;
						} catch (IOException e) {
							// 通信コネクション エラー、通信タイムアウトはリトライする
							Log.d("Auth:Serv_", ":Connect Err");
							Log.w("Auth:Serv_", "receiveGetAuthInfo " + e.getClass().getSimpleName());
							cnt++;
						} catch (InvalidResponseException e) {
							e.printResponseInfo("activeBillingCode");
							// ServiceUnavailable が返ってきたら、1秒Sleep後にリトライする
							// それ以外のエラーの場合は、エラー処理
							int statusCode = e.getStatusCode();
							if (statusCode == 503) {
								try {
									Thread.sleep(1000);
									cnt++;
								} catch (InterruptedException e1) {
									Log.w("Auth:Serv_", "getBillingCode InterruptedException");
								}
							} else {
								break;
							}
						}
					}
					boolean result;
					if (null == userInfo) {
						Log.e("Auth:Serv_", "userInfo is null.");
						result = false;
					} else {
						if (userInfo.getResult().intValue() == 1) {
							result = true;
						} else {
							result = false;
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (billingCode == null) {
						billingCode = "";
					}
					sendAccountInfoRet(result, moduleName,
							userInfo, driverEncrypt, billingCode);
				}

			}.execute();

		}
	}
}
