package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthCerStateInfoUtils;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupManager;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;

public class AuthService extends Service implements AuthenticationServer,
		ControllerStatusClient, AuthBeforeAppStartupClient {

	private AuthCerStateInfo authCerState;
	private AuthInfo authInfo;

	private List<SdkJInfo.Sdkj> sdkJList;

	/**
	 * TRUE : Color Mode Auth Reqested.<br>
	 * FALSE: Color Mode Auth isn't Reqested
	 */
	private boolean mIsColorModeAuthRequested = false;

	/**
	 * ユーザ認証設定 機能制限情報
	 */
	private int auth_setting_limit_func_sys = 0;
	/**
	 * Masked into the copy limit, so setting it to 0 removes copy from every computed state.
	 */
	private int auth_setting_limit_func_copy_color = 1;
	private int auth_setting_limit_func_copy = 0;
	private int auth_setting_limit_func_docbox = 0;
	private int auth_setting_limit_func_fax = 0;
	private int auth_setting_limit_func_scanner = 0;
	private int auth_setting_limit_func_printer = 0;
	private int auth_setting_limit_func_browser = 0;

	/**
	 * 認証後状態
	 */
	private String auth_state_user_name = "";
	private String auth_state_user_id = "";
	private int auth_state_limit_func_sys = 0;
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
	private double ticket_info_entryid = 0;
	private String ticket_info_user_address = "";

	private int auth_state_limit_func_copy_color = 0;
	private int auth_state_limit_func_printer_color = 0;

	private int auth_state_limit_func_sys_logout = 0;
	private int auth_state_limit_func_copy_logout = 0;
	private int auth_state_limit_func_fax_logout = 0;
	private int auth_state_limit_func_printer_logout = 0;
	private int auth_state_limit_func_scan_logout = 0;
	private int auth_state_limit_func_docbox_logout = 0;
	private int auth_state_limit_func_browser_logout = 0;

	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list_logout = new ArrayList<HashMap<String, Object>>();

	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
	private boolean isDirectLoginProcessing;
	private boolean mIsUnitBoot;

	/**
	 * Reads the user name from CATS in the background. It then rebuilds the per-function limits
	 * from authCerState, masked by the auth settings, and sends them with the given reason. On
	 * LOGIN it also ends pending direct-login and before-startup requests.
	 */
	private void sendAuthCerStateInfo(final AuthCerState.Reason reason) {
		if (authCerState == null) {
			Log.e("Auth:Serv_", "authCerStateInfo is null");
			return;
		}
		// The CATS read runs on a worker thread. Every field is written in onPostExecute, which
		// runs on the main thread.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... paramClass) {
				AuthUserInfo userInfo = null;
				String usrName = null;
				CatsClient catsClient = new CatsClient();
				int cnt = 0;
				// Up to 3 attempts to read the user info from CATS
				while (true) {
					try {
						Log.i("Auth:Serv_", "Start Get userID from CATS");
						userInfo = catsClient.getAuthUserInfo();
						Log.i("Auth:Serv_", "End   Get userID from CATS");
						break;
					} catch (IOException e) {
						Log.w("Auth:Serv_", "GetAuthUserInfoTask getAuthUserInfo "
								+ e.getClass().getSimpleName() + " "
								+ e.getMessage());
						cnt++;
						if (cnt >= 3) {
							break;
						}
					}
				}
				if (userInfo == null) {
					Log.e("Auth:Serv_", "userInfo is null.");
				} else {
					if (userInfo.getResult().intValue() == 1) { // Normal
						usrName = userInfo.getUsrName();
					} else {
						Log.e("Auth:Serv_", "getErr");
					}
				}
				return usrName;

			}

			@Override
			protected void onPostExecute(String user_id) {
				super.onPostExecute(user_id);

				// Checked again because authCerState is read when the task finishes, not when it
				// starts.
				if (authCerState != null) {

					// This is null when the CATS read failed or its result was not 1.
					auth_state_user_id = user_id;
					auth_state_user_name = getAuthCerStateUserName();

					auth_state_limit_func_sys = authCerState
							.getLimit_func_sys();

					// Java binds && tighter than ||, so cer_kind 1 alone takes this branch
					// whatever the management and certification checks return.
					if ((nowUserAuthManagement()) && (AuthCerStateInfoUtils.isCertificatedUser(authCerState)) || (authCerState.getCer_kind().intValue() == 1)) {
						auth_state_limit_func_copy = authCerState.getLimit_func_copy() & auth_setting_limit_func_copy & auth_setting_limit_func_copy_color;
						auth_state_limit_func_fax = authCerState.getLimit_func_fax() & auth_setting_limit_func_fax;
						auth_state_limit_func_printer = authCerState.getLimit_func_printer() & auth_setting_limit_func_printer;
						auth_state_limit_func_scan = authCerState.getLimit_func_scan() & auth_setting_limit_func_scanner;
						auth_state_limit_func_docbox = authCerState.getLimit_func_docbox() & auth_setting_limit_func_docbox;
						auth_state_limit_func_browser = authCerState.getLimit_func_browser() & auth_setting_limit_func_browser;

						String tmp = "";
						if (nowUserAuthManagement()) {
							// Bit 0 of the copy limit is shifted out and the remaining bits become
							// the colour field. With getLimit_func_copy() 0x3F, the shift gives
							// 0x1F before the mask.
							auth_state_limit_func_copy_color = ((authCerState.getLimit_func_copy() >> 1) & auth_setting_limit_func_copy);
						} else {
							auth_state_limit_func_copy_color = ((authCerState.getLimit_func_copy() >> 1) & 0x1F);
						}
						//Printer Color Mode
						if (auth_setting_limit_func_printer == 0) {
							auth_state_limit_func_printer_color = 0;
						} else {
							// With getLimit_func_printer() 0x1F, the shift gives 0x0F and the 0x0D
							// mask gives 0x0D, which drops bit 1.
							auth_state_limit_func_printer_color = ((authCerState.getLimit_func_printer() >> 1) & 0x0D);
						}
						tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
								"auth state limit func printer color:" + auth_state_limit_func_printer_color;
						Log.i("Auth:Serv_", tmp);
						int diff_cert_apli_sdkj = 0;
						int index = 0;
						int limit_func = 0;
						long product_id = 0;
						if (authInfo != null) {
							// sdkj info
							diff_cert_apli_sdkj = authInfo.getDiff_cert_apli_sdkj();
						}

						auth_state_sdkj_list.clear();
						if (sdkJList != null) {
							for (SdkJInfo.Sdkj sdkj : sdkJList) {
								product_id = sdkj.getProductId();

								// Bit "index" of diff_cert_apli_sdkj matches the entry at that
								// position in sdkJList. With diff 0b101, entries 0 and 2 get 0 and
								// entry 1 is looked up. Java takes int shift distances mod 32, so
								// entry 32 reads bit 0 again.
								if (((diff_cert_apli_sdkj >> index) & 0x01) == 1) {
									limit_func = 0;
								} else {
									// An SDK/J product that is missing from the certificate list
									// stays enabled (1).
									limit_func = 1;
									if (authCerState.getSdkjList() != null && authCerState.getSdkjList().getArray() != null) {
										for (int i = 0; i < authCerState.getSdkjList().getArray().size(); i++) {
											if (authCerState.getSdkjList().getArray().get(i).getProductId() == product_id) {
												limit_func = authCerState.getSdkjList().getArray().get(i).getLimitFnc();
												break;
											}
										}
									}
								}

								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("productid", product_id);
								map.put("enable", limit_func);
								auth_state_sdkj_list.add(map);

								index++;
							}
						}
					} else {
						// Here the certificate limits are taken unmasked by the settings.
						auth_state_limit_func_copy = authCerState.getLimit_func_copy();
						auth_state_limit_func_fax = authCerState.getLimit_func_fax();
						auth_state_limit_func_printer = authCerState.getLimit_func_printer();
						auth_state_limit_func_scan = authCerState.getLimit_func_scan();
						auth_state_limit_func_docbox = authCerState.getLimit_func_docbox();
						auth_state_limit_func_browser = authCerState.getLimit_func_browser();

						String tmp = "";
						auth_state_limit_func_copy_color = ((authCerState.getLimit_func_copy() >> 1) & 0x1F);
						auth_state_limit_func_printer_color = ((authCerState.getLimit_func_printer() >> 1) & 0x0D);
						tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
								"auth state limit func printer color:" + auth_state_limit_func_printer_color;
						Log.i("Auth:Serv_", tmp);
						int limit_func = 0;
						long product_id = 0;

						auth_state_sdkj_list.clear();
						if (sdkJList != null) {
							for (SdkJInfo.Sdkj sdkj : sdkJList) {
								product_id = sdkj.getProductId();
								// As above, 1 is the default when the certificate list has no
								// entry for the product.
								limit_func = 1;
								if (authCerState.getSdkjList() != null && authCerState.getSdkjList().getArray() != null) {
									for (int i = 0; i < authCerState.getSdkjList().getArray().size(); i++) {
										if (authCerState.getSdkjList().getArray().get(i).getProductId() == product_id) {
											limit_func = authCerState.getSdkjList().getArray().get(i).getLimitFnc();
											break;
										}
									}
								}

								HashMap<String, Object> inner_map = new HashMap<String, Object>();
								inner_map.put("productid", product_id);
								inner_map.put("enable", limit_func);
								auth_state_sdkj_list.add(inner_map);
							}
						}
					}

					// Only bit 0 of each SDK limit is kept.
					auth_state_limit_func_sdk1 = authCerState.getLimit_func_sdk1() & 0x01;
					auth_state_limit_func_sdk2 = authCerState.getLimit_func_sdk2() & 0x01;
					auth_state_limit_func_sdk3 = authCerState.getLimit_func_sdk3() & 0x01;

					ticket_info_exist = authCerState.getTicket_exist();
					ticket_info_entryid = authCerState.getEntry_id();
					ticket_info_user_address = authCerState.getUsr_address();

					sendCerState(reason);
					// The state is sent before the direct login result, so receivers of
					// LOGIN_RESULT see the new state first.
					if (reason == AuthCerState.Reason.LOGIN) {

						if(isDirectLoginProcessing) {
							// The flag is cleared before the broadcast, so one direct login
							// produces one result.
							isDirectLoginProcessing = false;
							sendLoginResultDirect(true);
						}
						// Color Mode Auth Reqest is cleared by Standard Login and
						// Color Mode Auth
						mIsColorModeAuthRequested = false;
						if (mAuthBeforeAppStartupManager.nowAuthBeforeAppStartupRequested()){
							AuthBeforeAppStartupManager.putDebugLog("sendAuthCerStateInfo isEnabled[true] isRequested[true]");
							exitAuthBeforeAppStartup();
						}
					}
				}
			}

		};

		task.execute();

	}

	/**
	 * Broadcasts LOGIN_RESULT with a boolean "result" extra.
	 */
	private void sendLoginResultDirect(boolean result) {
		Log.i("Auth:Serv_", "sendLoginResultDirect result[" + result + "]");
		Intent intentLoginResult = new Intent();
		intentLoginResult.setAction("jp.co.velralio.advop.auth.LOGIN_RESULT");
		intentLoginResult.putExtra("result", result);
		sendBroadcast(intentLoginResult);
	}

	/**
	 * Builds the logged-out state from authInfo alone, with no user or ticket, and sends it. Does
	 * nothing when authInfo is null and this is not a unit boot.
	 */
	private void sendAuthCerStateInfoInitialDisp(AuthCerState.Reason reason) {
		// 現状の設定
		if (authInfo != null) {
			auth_state_limit_func_sys = auth_setting_limit_func_sys;
			auth_state_user_id = "";
			auth_state_user_name = "";

			int auth_setting_limit_func_legacy = 0;
			int diff_cert_apli_sdkj = 0;
			int index = 0;
			String tmp = "";
			int limit_func = 0;
			long product_id = 0;
			int check_bit = 18;

			Log.d("Auth:Serv_", "sendAuthCerStateInfoInitialDisp:authInfo["
					+ (authInfo.getAdmin() & check_bit) + "], eq["
					+ authInfo.getEq() + "]");

			// 18 is 0x12, so bits 1 and 4 of getAdmin() must both be set. When either is clear and
			// eq is not 1, every limit is forced to 0.
			if ((authInfo.getAdmin() & check_bit) != check_bit
					&& authInfo.getEq() != 1) {

				Log.d("Auth:Serv_", "sendAuthCerStateInfoInitialDisp:notlimit");

				auth_state_limit_func_copy = 0;
				auth_state_limit_func_docbox = 0;
				auth_state_limit_func_fax = 0;
				auth_state_limit_func_scan = 0;
				auth_state_limit_func_printer = 0;
				auth_state_limit_func_sdk1 = 0;
				auth_state_limit_func_sdk2 = 0;
				auth_state_limit_func_sdk3 = 0;
				auth_state_limit_func_browser = 0;
				auth_state_limit_func_copy_color = 0;
				auth_state_limit_func_printer_color = 0;
				tmp = "";
				tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
						"auth state limit func printer color:" + auth_state_limit_func_printer_color;
				Log.d("Auth:Serv_", tmp);

				index = 0;
				limit_func = 0;
				product_id = 0;

				Iterator<SdkJInfo.Sdkj> it = sdkJList.iterator();
				SdkJInfo.Sdkj sdkj;
				auth_state_sdkj_list.clear();
				while (it.hasNext()) {
					sdkj = it.next();
					product_id = sdkj.getProductId();

					limit_func = 0;
					// Entries with product id 0 are still added to the list, but they are not
					// logged.
					if (product_id != 0) {
						tmp = "sdk limit func:"
								+ "index=" + index + ", "
								+ "productId=" + product_id + ", "
								+ "limit_func=" + limit_func;
						Log.d("Auth:Serv_", tmp);
					}
					HashMap<String, Object> map;
					map = new HashMap<String, Object>();
					map.put("productid", product_id);
					map.put("enable", limit_func);
					auth_state_sdkj_list.add(map);

					++index;
				}

			} else {

				// legacy info
				auth_setting_limit_func_legacy = (~authInfo
						.getDiff_cert_apli_legacy());

				auth_state_limit_func_copy = (0x01 & (auth_setting_limit_func_legacy >> 0) & auth_setting_limit_func_copy_color);


				auth_state_limit_func_docbox = (0x01 & (auth_setting_limit_func_legacy >> 1));
				auth_state_limit_func_fax = (0x01 & (auth_setting_limit_func_legacy >> 2));
				auth_state_limit_func_scan = (0x01 & (auth_setting_limit_func_legacy >> 3));
				auth_state_limit_func_printer = (0x01 & (auth_setting_limit_func_legacy >> 4));
				auth_state_limit_func_sdk1 = (0x01 & (auth_setting_limit_func_legacy >> 5));
				auth_state_limit_func_sdk2 = (0x01 & (auth_setting_limit_func_legacy >> 6));
				auth_state_limit_func_sdk3 = (0x01 & (auth_setting_limit_func_legacy >> 7));
				auth_state_limit_func_browser = (0x01 & (auth_setting_limit_func_legacy >> 8));

				//Copy Color Mode
				if (nowUserAuthManagement()) {
					auth_state_limit_func_copy_color = auth_setting_limit_func_copy;
				} else {
					// Outside user auth management, copy colour is all or nothing: 0x1F or 0.
					auth_state_limit_func_copy_color = (auth_state_limit_func_copy == 0) ? 0 : 0x1F;
				}
				//Printer Color Mode
				auth_state_limit_func_printer_color = (auth_state_limit_func_printer == 0) ? 0 : 0x0D;

				// sdkj info
				diff_cert_apli_sdkj = authInfo.getDiff_cert_apli_sdkj();

				tmp = "";
				tmp += "auth_setting_limit_func_legacy[" + auth_setting_limit_func_legacy + "]"
						+ ",copy_color[" + auth_setting_limit_func_copy_color + "]"
						+ ",sdkj[" + diff_cert_apli_sdkj + "]";
				Log.i("Auth:Serv_", tmp);

				tmp = "";
				tmp += "auth state limit func copy color:" + auth_state_limit_func_copy_color +
						"auth state limit func printer color:" + auth_state_limit_func_printer_color;
				Log.i("Auth:Serv_", tmp);

				index = 0;
				limit_func = 0;
				product_id = 0;

				Iterator<SdkJInfo.Sdkj> it = sdkJList.iterator();
				SdkJInfo.Sdkj sdkj;
				auth_state_sdkj_list.clear();
				String sdklist = "";
				while (it.hasNext()) {
					sdkj = it.next();
					product_id = sdkj.getProductId();

					if (((diff_cert_apli_sdkj >> index) & 0x01) == 0) {
						limit_func = 1;
					} else {
						limit_func = 0;
					}

					// As above, entries with product id 0 are listed but left out of the log.
					if (product_id != 0) {
						sdklist += " [" + index + "]"
								+ " productId=" + product_id + ""
								+ ", limit_func=" + limit_func;
					}

					HashMap<String, Object> map;
					map = new HashMap<String, Object>();
					map.put("productid", product_id);
					map.put("enable", limit_func);
					auth_state_sdkj_list.add(map);

					++index;
				}

				if(sdklist.length() != 0) {
					Log.d("Auth:Serv_", "sdk limit func:" + sdklist);
				}
			}

			// The initial display carries no ticket.
			ticket_info_exist = 0;
			ticket_info_entryid = 0.0;
			ticket_info_user_address = null;

			// The initial display limits are stored as the logout state.
			auth_state_limit_func_sys_logout = auth_state_limit_func_sys;
			auth_state_limit_func_copy_logout = auth_state_limit_func_copy;
			auth_state_limit_func_fax_logout = auth_state_limit_func_fax;
			auth_state_limit_func_printer_logout = auth_state_limit_func_printer;
			auth_state_limit_func_scan_logout = auth_state_limit_func_scan;
			auth_state_limit_func_docbox_logout = auth_state_limit_func_docbox;
			auth_state_limit_func_browser_logout = auth_state_limit_func_browser;

			auth_state_sdkj_list_logout = auth_state_sdkj_list;

			sendCerState(reason);
		} else if (mIsUnitBoot) {
			Log.d("Auth:Serv_", "sendAuthCerStateInfoInitialDisp:unitBoot");
			auth_state_user_id = "";
			auth_state_user_name = "";

			sendCerState(reason);
		}
	}

}
