package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.co.velralio.advop.auth.CCSAuthManager;
import jp.co.velralio.advop.auth.CharCodeType;
import jp.co.velralio.advop.auth.PrecedenceAuthEfficiency;
import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AuthCerState;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.ControllerIcCardStatusManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.ControllerStatusManager;
import jp.co.velralio.advop.auth.common.LogoutLockAppNameManager;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.SingleCatsClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverlegacyui.AuthScreenOverLegacyUiManager;
import jp.co.velralio.advop.auth.custom.AuthCustomReceiver;
import jp.co.velralio.advop.auth.custom.CustomAuthSettingManager;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomLogic;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthIccOptionSkb;
import jp.co.velralio.advop.cats.resources.AuthIccReadStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.AuthLoginCancelResult;
import jp.co.velralio.advop.cats.resources.AuthLogoutCancelResult;
import jp.co.velralio.advop.cats.resources.SdkJInfo;
import jp.co.velralio.advop.cats.resources.SpKeyCode;
import jp.co.velralio.advop.cats.resources.Sysparam;

public class AuthService extends Service implements AuthenticationServer, ControllerStatusClient, AuthBeforeAppStartupClient {

	public enum IccState {
	    INCONNECT(0),
	    CONNECT(1),
	    PREPARE(2);

	    private int mState;
	    IccState(int state) {
	    	mState = state;
	    }
	    public int getStateRaw() {
	        return mState;
	    }
		/**
		 * Throws IllegalArgumentException for any raw value other than 0, 1 or 2.
		 */
		public static IccState convRaw2Enum(int stateRaw) {
	        for (IccState state : values()) {
	            if (state.getStateRaw() == stateRaw) {
	                return state;
	            }
	        }
	        throw new IllegalArgumentException();
	    }
	}

	/**
	 * This is static, so it is shared by every instance of the service. initState resets it to
	 * "off".
	 */
	private static String user_tool_disp_state = "off";

	private AuthCerStateInfo authCerState;
	private boolean isInitSpModeInfo;
	private boolean isScanRet;
	private AbstractDynamicBroadcastReceiver mCCSAuthCustomManagerSystemReceiver;
	private String optionSkbGuide;
	private String optionSkbTitle;
	private BroadcastReceiver receiver;
	private int spModeProtect;
	private int auth_setting_limit_func_sys = 0;
	/**
	 * 384 is 0x180, the same value initState restores.
	 */
	private int auth_setting_limit_func_sys_sp = 384;
	private int auth_setting_limit_func_copy_color = 1;
	private int auth_setting_limit_func_copy_tmp = 0;
	private int auth_setting_limit_func_copy_color_tmp = 0;
	private int auth_setting_limit_func_copy = 0;
	private String auth_state_user_id = "";
	private int auth_state_limit_func_sys = 0;
	private int auth_state_limit_func_sys_sp = 384;
	private int auth_state_limit_func_copy = 0;
	private int auth_state_limit_func_fax = 0;
	private int auth_state_limit_func_printer = 0;
	private int auth_state_limit_func_scan = 0;
	private int auth_state_limit_func_docbox = 0;
	private int auth_state_limit_func_browser = 0;
	private int auth_state_limit_func_sdk1 = 0;
	private int auth_state_limit_func_sdk2 = 0;
	private int auth_state_limit_func_sdk3 = 0;
	private int ticket_info_exist = 0;
	private double ticket_info_entryid = 0.0;
	private String ticket_info_user_address = "";
	private final byte[] keycode_set_sp_common;
	private List<AuthenticationClient> mAuthenticationClientList;

	private PrecedenceAuthEfficiency precedenceAuthEfficiency;

	private int loginState;

	private ArrayList<HashMap<String, Object>> auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
	private AuthInfo authInfo;
	private String loginFailCode;
	private boolean isDirectLoginProcessing;
	private boolean isDirectOrAutoLogoutProcessing;
	private boolean isDirectSpState;
	private String auth_state_user_name = "";
	private PriorityAppSetting priorityAppSetting;
	private CCSAuthManager mCCSAuthCustomManager;
    /**
     * Mutex Object
     */
    private Object MutexObj;
    private boolean isTimeOutOperate;
	private LoginScreenControl loginScreen;
	private int auth_state_limit_func_copy_color = 0;
	private int auth_state_limit_func_printer_color = 0;
	private EventNotifyState.EqAuthState mEqState;

    private AuthCustomReceiver mAuthCustomReceiver;
    private SdkAuthCustomLogic mSdkAuthCustomLogic;
	private List<SdkJInfo.Sdkj> sdkJList;
	private OneshotAuthManager oneshotAuthManager;
	private AuthScreenOverLegacyUiManager authScreenOverLegacyUiManager;
	private ControllerIcCardStatusManager mControllerIcCardStatusManager;
	private AuthCerStateInfo authCerStateInfoNormal;
	private AuthCerStateInfo authCerStateInfoEq;
	private SingleCatsClient mSingleCatsClient;
    private CustomAuthSettingManager mCustomAuthSettingManager;
	private PanelStateManager mPanelStateManager;

    private static String home_disp_state = null;
	private String mHomeDispReason;

    private boolean mIsReceiveSysparam;
	private boolean mIsReceiveSdkjInfo;
    private boolean isLogoutOnUserTool;
    private ControllerStatusManager mControllerStatusManager;

    LogoutLockAppNameManager mLogoutLockAppNameMan;
    private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;
    private boolean mIsInitializeFinished;
    private boolean mIsLogoutModeForIllegalLogin;
	private boolean mIsNowLoginOperating;
	private boolean isDispStopInfo;

	private void sendLoginResultForBanner() {
		Log.d("Auth:Serv_", "sendLoginResultForBanner EqState[" + mEqState + "]");
		if (authCerState == null) {
			Log.d("Auth:Serv_", "sendLoginResultForBanner authcerstate is null");
		} else {
			updateAuthButton();
			// No login result broadcast is sent while the EQ state is EQ_LOGIN, although the auth
			// button is still updated.
			if (mEqState != EventNotifyState.EqAuthState.EQ_LOGIN) {
				Intent intent = new Intent();
				intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_RESULT");
				intent.putExtra("result", "jp.co.velralio.advop.auth.AUTH_LOGIN_SUCCESS");
				String user_name = getAuthCerStateUserName();
				// a cleared bit in limit_func_sys marks an administrator role
				if ((authCerState.getLimit_func_sys() & 1) == 0) {
					user_name = getString(R.string.auth_msg_admin_machine);
				} else if ((authCerState.getLimit_func_sys() & 8) == 0) {
					user_name = getString(R.string.auth_msg_admin_network);
				} else if ((authCerState.getLimit_func_sys() & 2) == 0) {
					user_name = getString(R.string.auth_msg_admin_user);
				} else if ((authCerState.getLimit_func_sys() & 4) == 0) {
					user_name = getString(R.string.auth_msg_admin_document);
				} else if ((authCerState.getLimit_func_sys() & 0x20) == 0) {
					user_name = getString(R.string.auth_msg_supervisor);
				} else if ((authCerState.getLimit_func_sys() & 0x40) == 0) {
					user_name = getString(R.string.auth_msg_service);
				}
				// The user name is masked in this log, and only the limit bits are printed.
				Log.i("Auth:Serv_", "sendLoginResultForBanner user_name=****limit_func=" + authCerState.getLimit_func_sys());
				intent.putExtra("user", user_name);
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Returns "no name" when there is no cert state or user name, or when the charset is
	 * unsupported. Name bytes are copied in list order.
	 */
	String getAuthCerStateUserName() {
		String user_name = "no name";
		if (authCerState != null && authCerState.getUsr_name() != null) {
			try {
				int codeId = authCerState.getChar_code();
				String charsetName = CharCodeType.convCharCodeToEnum(codeId).getCharsetName();
				List<AuthCerStateInfo.UserNameByte> userNameByteList = authCerState.getUsr_name().getArray();
				byte[] userNameBytes = new byte[userNameByteList.size()];
				int i = 0;
				for (AuthCerStateInfo.UserNameByte userNameByte : userNameByteList) {
					userNameBytes[i] = userNameByte.getByte();
					i++;
				}
				user_name = CharCodeType.changeCharCode(userNameBytes, charsetName);
			} catch (UnsupportedEncodingException e) {
				Log.w("Auth:Serv_", "getAuthCerStateUserName " + e.getClass().getSimpleName());
			}
		}
		return user_name;
	}

	private void receiveCloseScreen() {
		// States 1 and 6 go back to the login screen as state 2. States 3 and 5 confirm the logout
		// and move to state 0. Any other state is only logged.
		if (loginState == 1 || loginState == 6) {
			loginState = 2;
			mSingleCatsClient.loginNotExe();
			returnToLoginScreen();
			sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
		} else if (loginState == 3 || loginState == 5) {
			loginState = 0;
			mSingleCatsClient.logoutConfirm();
			loginScreen.closeDisplay();
		} else {
			Log.d("Auth:Serv_", "receiveCloseScreen can't happen loginState:" + loginState);
		}
	}

	@Override
	public void initialize() {
		Log.d("Auth:Serv_", "initialize");

		// Any pending one-shot auth is cancelled before the state is reset. mIsInitializeFinished
		// is set only after the initialize broadcast is sent.
		oneshotAuthManager.forceCancel();
		initState();

		Intent intent = new Intent();
		intent.setAction("jp.co.velralio.advop.auth.AUTH_LOGIN_INITIALIZE");
		sendBroadcast(intent);
		mIsInitializeFinished = true;
	}

	private void initState() {
		user_tool_disp_state = "off";

        auth_setting_limit_func_sys = 0;
        auth_setting_limit_func_sys_sp = 0x180;
		auth_state_user_id = "";

		auth_state_user_name = "";
		auth_state_limit_func_sys = 0;
		auth_state_limit_func_sys_sp = 0x180;
		auth_state_limit_func_copy = 0;
		auth_state_limit_func_copy_color = 0;
		auth_state_limit_func_fax = 0;
		auth_state_limit_func_printer = 0;
		auth_state_limit_func_printer_color = 0;
		auth_state_limit_func_scan = 0;
		auth_state_limit_func_docbox = 0;
		auth_state_limit_func_browser = 0;
		auth_state_limit_func_sdk1 = 0;
		auth_state_limit_func_sdk2 = 0;
		auth_state_limit_func_sdk3 = 0;
		if (auth_state_sdkj_list == null) {
			auth_state_sdkj_list = new ArrayList<HashMap<String, Object>>();
		} else {
			auth_state_sdkj_list.clear();
		}
		ticket_info_exist = 0;
		ticket_info_entryid = 0;
		ticket_info_user_address = "";
		home_disp_state = "off";
		mHomeDispReason = null;
		loginState = 4;
		setEqAuthState(EventNotifyState.EqAuthState.EQ_LOGOUT);
		isDirectLoginProcessing = false;
		isDirectOrAutoLogoutProcessing = false;
		isDirectSpState = false;
		// loginScreen must exist before setOptionSkbInfo and closeDisplay below use it. Existing
		// objects and lists are reused, not replaced.
		loginScreen = (loginScreen == null) ? new LoginScreenControl() : loginScreen;
		receiver = (receiver == null) ? new AuthEventReceiver() : receiver;
		setAuthInfo(null);
		authCerState = null;
		spModeProtect = 0;
		isInitSpModeInfo = false;
		loginFailCode = "";
		mLogoutLockAppNameMan.initLockAppName();

		setIccStatus(IccState.CONNECT);
		setAuthDeviceStatus(true);
		setOptionSkbInfo("", "");
		isTimeOutOperate = false;
		isScanRet = false;
		MutexObj = (MutexObj == null) ? new Object() : MutexObj;
		if (sdkJList == null) {
			sdkJList = new ArrayList<SdkJInfo.Sdkj>();
		} else {
			sdkJList.clear();
		}
		precedenceAuthEfficiency = null;
		mAuthenticationClientList.clear();
		loginScreen.closeDisplay();
		priorityAppSetting.stopPriorityAppStartResultTimer();
		authCerStateInfoNormal = null;
		authCerStateInfoEq = null;
		mIsNowLoginOperating = false;
		// The illegal-login logout is finished only if that mode was active when the state was
		// reset.
		if (mIsLogoutModeForIllegalLogin) {
			finishLogoutForIllegalLogin();
		}

		mIsReceiveSysparam = false;
		mIsReceiveSdkjInfo = false;
        isLogoutOnUserTool = false;
		isDispStopInfo = false;
	}

	@Override
	public void onDestroy() {
		Log.i("Auth:Serv_", "onDestroy");
		super.onDestroy();
		if (mCCSAuthCustomManager != null) {
			mCCSAuthCustomManager.shutdown(this);
		}
		// mCCSAuthCustomManager must be shut down before this call, because unregisterReceivers
		// sets it to null. Each receiver is set to null after it is unregistered, so a second call
		// skips it.
		unregisterReceivers();
		oneshotAuthManager.unregisterReceiver();

		authScreenOverLegacyUiManager.shutdown();

		mCustomAuthSettingManager.shutdown();
		mSingleCatsClient.shutdown();
		mControllerStatusManager.unregisterClient(this);
		mControllerIcCardStatusManager.shutdown();

		mAuthBeforeAppStartupManager.setClient(null);
		mLogoutLockAppNameMan.unregistReceiver();
	}

	private void unregisterReceivers() {
		if ( receiver != null ) {
            unregisterReceiver(receiver);
            receiver = null;
        }
		if ( mAuthCustomReceiver != null ) {
            unregisterReceiver(mAuthCustomReceiver);
            mAuthCustomReceiver = null;
        }
		if ( mSdkAuthCustomLogic != null ) {
            unregisterReceiver(mSdkAuthCustomLogic);
            mSdkAuthCustomLogic = null;
        }
		if ( mCCSAuthCustomManager != null ) {
            unregisterReceiver(mCCSAuthCustomManager);
            mCCSAuthCustomManager = null;
        }
		if ( mPanelStateManager != null ) {
            unregisterReceiver(mPanelStateManager);
            mPanelStateManager = null;
        }
        if ( mCCSAuthCustomManagerSystemReceiver != null ) {
            unregisterReceiver(mCCSAuthCustomManagerSystemReceiver);
            mCCSAuthCustomManagerSystemReceiver = null;
        }
	}

	private void receiveLogoutCancelResult(AuthLogoutCancelResult logoutcancelResult) {
		if (logoutcancelResult == null) {
			Log.w("Auth:Serv_", "receiveLogoutCancelResult can't happen");
		} else {
			Log.i("Auth:Serv_", "receiveLogoutCancelResult r[" + logoutcancelResult.getResult() + "] ls[" + loginState + "]");
			// A logout cancel is applied only in state 5 with result 1. Other results leave the
			// state unchanged.
			if (loginState == 5) {
				// ログアウトキャンセルの成否判定
				if (logoutcancelResult.getResult() == 1) {
					loginState = 0;
					//ログイン画面をクローズ
					loginScreen.closeDisplay();
					AuthenticationServiceUtils.sendLogoutCancelResult(AuthService.this, true);
				}
			}
		}
	}

	private void receiveLoginCancelResult(AuthLoginCancelResult loginCancelResult) {
		if (loginCancelResult == null) {
			Log.w("Auth:Serv_", "receiveLoginCancelResult can't happen");
		} else {
			Log.i("Auth:Serv_", "receiveLoginCancelResult r[" + loginCancelResult.getResult() + "] loginState[" + loginState + "]");
			// In state 6 a successful cancel redisplays the login screen. In state 1 it is
			// accepted only while screen state is 0, and the screen is left as it is.
			if (loginState == 6) {
				if (loginCancelResult.getResult() == 1) {
					loginState = 2;
					returnToLoginScreen();
					sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
					mIsNowLoginOperating = false;
				}
			} else if (loginState == 1) {
				if (loginScreen.getScreenState() == 0) {
					if (loginCancelResult.getResult() == 1) {
						loginState = 2;
						mIsNowLoginOperating = false;
					}
				}
			}
		}
	}

	private void receiveInputPinReq() {
		// The login display may be opened first. The PIN screen is then shown only if the state is
		// 1, and authInfo must be non-null at that point.
		if ( isAvailableDispLogin() ) {
			receiveDispLogin();
		}
		if (loginState == 1) {
			// A non-zero pin_alph selects alphanumeric PIN entry.
			boolean isAlpha = (authInfo.getPin_alph() == 0) ? false : true;
			loginScreen.displayInputPinScreen(isAlpha);
		}
	}

	private void receiveInputPassReq() {
		if ( isAvailableDispLogin() ) {
			receiveDispLogin();
		}
		if (loginState == 1) {
			loginScreen.displayInputPassScreen();
		}
	}

    private void receiveOptionSkb(AuthIccOptionSkb optionSkb) {
        setOptionSkbInfo(optionSkb.getTitle(), optionSkb.getGuide());
    }

    private void setOptionSkbInfo(String skbTitle, String skbGuide) {
    	// The title and guide are kept in step across this service, oneshotAuthManager and
    	// loginScreen. initState clears them with empty strings.
    	optionSkbTitle = skbTitle;
    	optionSkbGuide = skbGuide;

    	oneshotAuthManager.setSkbTitle(skbTitle);
    	oneshotAuthManager.setSkbGuide(skbGuide);

    	loginScreen.setSkbTitle(skbTitle);
    	loginScreen.setSkbGuide(skbGuide);
    }

	private void receivePinFail() {
		if (loginState == 1
				|| loginState == 6) {
			loginScreen.displayLoginFail(loginFailCode, 0, 0);
		}
	}

	private void receivePassFail() {
		if (loginState == 1
				|| loginState == 6) {
			loginScreen.displayLoginFail(loginFailCode, 0, 0);
		}
	}

	//ICカード状態通知
	private void receiveIccReadStatus(AuthIccReadStatus readStatus) {
		// The IC card status is acted on only in state 1 while screen state is 8 or 9. On screen 9
		// the password input is cancelled before returning to the login screen.
		if (loginState == 1 && (
				loginScreen.getScreenState() == 8
				|| loginScreen.getScreenState() == 9
				)) {
			//ICカード読み取り結果通知受信後の遷移
			if (readStatus.getStatus() == 0) {
				loginState = 2;
				if (loginScreen.getScreenState() == 9) {
					mSingleCatsClient.inputPassCancel();
				}
				returnToLoginScreen();
				sendAuthCerStateInfoInitialDisp(AuthCerState.Reason.OTHER);
			}
		}
	}

	private void receiveSysparam(Sysparam sysparam) {
		// After initialize() has finished, a later sysparam is only logged and not applied.
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv_", "receiveSysparam initializeFinished[" + mIsInitializeFinished + "]");
		} else {
			// This flag is set before any field is checked, so it records receipt even when every
			// part of the sysparam is null.
			mIsReceiveSysparam = true;
			Log.i("Auth:Serv_", "receiveSysparam:sysparam[" + sysparam + "]");

			if (sysparam.getApliCerDetailInfo() != null) {
				if (sysparam.getApliCerDetailInfo().getCopyColorCer() != null) {
					// The colour copy limit is 1 only when the setting is exactly 0; any other
					// value gives 0.
					auth_setting_limit_func_copy_color = (sysparam.getApliCerDetailInfo().getCopyColorCer() == 0) ? 1 : 0;
					Log.i("Auth:Serv_", "auth_setting_limit_func_copy_color[" + auth_setting_limit_func_copy_color + "]");

					// Inverts the five low bits of the copy colour setting, so 0 gives 0x1F (31)
					// and 0x1F gives 0; bits above 0x1F are dropped.
					auth_setting_limit_func_copy_color_tmp = (~sysparam.getApliCerDetailInfo().getCopyColorCer()) & 0x1F;
					Log.i("Auth:Serv_", "auth_setting_limit_func_copy_color_tmp[" + auth_setting_limit_func_copy_color_tmp + "]");

					// The copy limit takes the inverted colour mask only while
					// auth_setting_limit_func_copy_tmp is 1; any other value clears it to 0.
					if (auth_setting_limit_func_copy_tmp == 1) {
						auth_setting_limit_func_copy = auth_setting_limit_func_copy_color_tmp;
					} else {
						auth_setting_limit_func_copy = 0;
					}
					Log.i("Auth:Serv_", "auth_setting_limit_func_copy[" + auth_setting_limit_func_copy + "]");
				}
			}

			if ( sysparam.getSpServiceInfo() != null ) {
				isInitSpModeInfo = true;
				String param = "";
				for (int i = 0; i < sysparam.getSpServiceInfo().getKeyCodeList().getArray().size(); i++) {
					// Key codes are written by list position into the fixed-size final array, so a
					// list longer than that array throws ArrayIndexOutOfBoundsException. Each code
					// is cut to its low 8 bits.
					keycode_set_sp_common[i] = (byte) ((SpKeyCode.KeyCode) sysparam.getSpServiceInfo().getKeyCodeList().getArray().get(i)).getKeyCode();
					param += " [" + i + "]" + (int) (byte) ((SpKeyCode.KeyCode) sysparam.getSpServiceInfo().getKeyCodeList().getArray().get(i)).getKeyCode();
				}

				spModeProtect = sysparam.getSpServiceInfo().getSpModeProtect();
				sendSpModeInfoChanged();
			}

			sendAuthInfoAndAuthCerState();

			// The priority app is requested only in login states 4, 2 and 1, and only when the
			// before-app-startup manager is enabled.
			if (loginState == 4 ||
					loginState == 2 ||
					loginState == 1) {
				if (mAuthBeforeAppStartupManager.isEnable()) {
					priorityAppSetting.getPriorityApp(this);
				}
			}
			mAuthBeforeAppStartupManager.notifySysParam();
		}
	}

	private void receiveSdkjInfo(SdkJInfo sdkJInfo) {
		if (mIsInitializeFinished) {
			Log.i("Auth:Serv_", "receiveSdkjInfo initializeFinished[" + mIsInitializeFinished + "]");
		} else {
			mIsReceiveSdkjInfo = true;
			Log.d("Auth:Serv_", "receiveSdkjInfo");
			int index = 0;
			if (sdkJInfo.getArray() != null) {
				// The received array replaces the list outright, and initState later clears this
				// same list object.
				sdkJList = sdkJInfo.getArray();
				String list = "";
				for (SdkJInfo.Sdkj s : sdkJList) {
					if (s.getProductId().longValue() != 0L) {
						list += " [" + (index) + "]" + s.toString();
					}
					// The index counts every entry, so logged indexes match list positions even
					// when entries with product id 0 are left out.
					index++;
				}
				if (list.length() != 0) {
					Log.d("Auth:Serv_", list);
				}
			}
			sendAuthInfoAndAuthCerState();
		}
	}

}
