package jp.co.velralio.advop.auth.cats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import java.io.Serializable;

import jp.co.velralio.advop.auth.AuthCustomInfo;
import jp.co.velralio.advop.auth.CCSAuthManager;
import jp.co.velralio.advop.auth.ScreenInfo;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthCustomData;
import jp.co.velralio.advop.auth.common.AuthCustomKind;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.event.EventLoginCancelResult;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.auth.common.event.EventLogoutResult;
import jp.co.velralio.advop.auth.custom.AuthCustomReceiver;
import jp.co.velralio.advop.auth.custom.SdkAccounting;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomLogic;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.Sysparam;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;

/**
 * Service that handles the login and logout flow of the device.
 */
public class AuthService extends Service implements AuthenticationServer, ControllerStatusClient,
AuthBeforeAppStartupClient {

	private boolean isAuthDeviceStatus;

	/** True once logic customizing initialization has been started */
	private boolean logicCustomizeInitialized;

	/** True once logic customizing initialization has completed */
	private boolean isLogicCustomizeInitializeFinished;
	
	/** Instance of class controlling action on Login screen*/
	private LoginScreenControl loginScreen;

	private int loginState;

	private IccState iccState;

	private String optionSkbTitle;

	private String optionSkbGuide;

	private boolean mIsEnableDynamicReceiver;

	private final Context context;

	private CCSAuthManager mCCSAuthCustomManager;
	private AbstractDynamicBroadcastReceiver mCCSAuthCustomManagerSystemReceiver;
	private SdkAuthCustomLogic mSdkAuthCustomLogic;
	private SdkAccounting mSdkAccounting;
	private AbstractAuthLogicClient mAuthLogicClient;
	private AbstractStateManager mStateManager;
	private AuthCustomReceiver mAuthCustomReceiver;

	private class AuthLogicClient implements AbstractAuthLogicClient {

		@Override
		public void receiveLoginResult(EventLoginResult loginResult) {
			// do nothing
		}

		@Override
		public void receiveLoginCancelResult(EventLoginCancelResult loginCancelResult) {
			// do nothing
		}

		@Override
		public void receiveLogoutResult(EventLogoutResult logoutResult) {
			// do nothing
		}

		@Override
		public void receiveInitializeResult() {
			isLogicCustomizeInitializeFinished = true;
			loginState = 2;

			handleAuthInfoChanged();
		}
	}

	/**
	 * Create logic related instances to use in logic customizing.
	 */
	private void createLogicCustomizeInstances() {
		if (mCCSAuthCustomManager == null) {
			Log.d("Auth:Serv_", "createLogicCustomizeInstances");
			mCCSAuthCustomManager = new CCSAuthManager(getApplicationContext());
			mSdkAuthCustomLogic = new SdkAuthCustomLogic();

			mStateManager = new StateManager();
			mAuthLogicClient = new AuthLogicClient();
			mAuthCustomReceiver = new AuthCustomReceiver();

			mCCSAuthCustomManager.setStateManager(mStateManager).setAuthCustomLogicServer(mSdkAuthCustomLogic).setAuthExListener(new AuthExListener(getApplicationContext()));

			mCCSAuthCustomManagerSystemReceiver = mCCSAuthCustomManager.new SystemBroadcastReceiver();

			AuthCustomData authCustomData = AuthCustomInfo.getInstance().getAuthCustomData();
			if (authCustomData.getKindList().contains(AuthCustomKind.ACCOUNTING)) {

				mSdkAccounting = new SdkAccounting();
				mSdkAccounting.setContext(context);
				mCCSAuthCustomManager.setAccountingServer(mSdkAccounting);
			}

			mSdkAuthCustomLogic.setContext(this);

			mAuthCustomReceiver.addCustomAuthReadyNotifier(mSdkAuthCustomLogic);

			registerReceiver(mSdkAuthCustomLogic, mSdkAuthCustomLogic.createFilter(),mSdkAuthCustomLogic.getReceivePermission(), null);
			registerReceiver(mCCSAuthCustomManager, mCCSAuthCustomManager.createFilter(),mCCSAuthCustomManager.getReceivePermission(), null);
			registerReceiver(mAuthCustomReceiver, mAuthCustomReceiver.createFilter(),mAuthCustomReceiver.getReceivePermission(), null);
			registerReceiver(mCCSAuthCustomManagerSystemReceiver, mCCSAuthCustomManagerSystemReceiver.createFilter(),mCCSAuthCustomManagerSystemReceiver.getReceivePermission(), null);
			
		}
	}
	
	/**
	 * Check whether logic customize preparation finished. 
	 * @return true while preparation is still in progress, false otherwise
	 */
	private boolean prepareLogicCustomize() {
		boolean needPrepare = false;
		Log.d("Auth:Serv_", "prepareLogicCustomize");
		AuthCustomData authCustomData = AuthCustomInfo.getInstance().getAuthCustomData();
		if (AuthCustomInfo.getInstance().isLogicCustomize()) {
			if (logicCustomizeInitialized) {
				if (isLogicCustomizeInitializeFinished) {
					Log.d("Auth:Serv_", "start LogicCustomize.");
				} else {
					Log.d("Auth:Serv_", "LogicCustomize is preparing.");
					needPrepare = true;
				}
			} else {
				mCCSAuthCustomManager.initialize(mAuthLogicClient, authCustomData, this);
				logicCustomizeInitialized = true;
				needPrepare = true;
			}
		} else {
			Log.d("Auth:Serv_", "need not prepare");
		}
		return needPrepare;
	}

	private BroadcastReceiver receiver;

	private AuthInfo authInfo;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {

			String action = intent.getAction();
			Serializable obj = intent.getSerializableExtra("RESOURCE_OBJECT");

			if (!mIsEnableDynamicReceiver) {
				mIsEnableDynamicReceiver = true;

				if (!"jp.co.velralio.cheetah.action.RUN_SERVICE_AUTH"
						.equals(action))
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");

				if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo".equals(action)) {
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");
					receiveAuthInfo((AuthInfo) obj);

				} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo"
						.equals(action)) {
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");
					receiveLoginResult((AuthCerStateInfo) obj);
				
				} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam".equals(action)) {
					Log.i("Auth:Serv_", "onStart:action[" + action + "]");
					receiveSysparam((Sysparam) obj);
				}
			}
		}
	}

	/** Registers the broadcast actions handled by the receiver */
	private void registReceiveAction() {
	
		IntentFilter filer = new IntentFilter();

		filer.addAction("jp.co.velralio.advop.banner.DISPLAY_LOGIN ");
		filer.addAction("jp.co.velralio.advop.banner.REQUEST_LOGOUT ");
		filer.addAction("jp.co.velralio.advop.auth.START_LOGIN ");

		filer.addAction("jp.co.velralio.advop.auth.CANCEL_LOGIN");
		filer.addAction("jp.co.velralio.advop.auth.CANCEL_LOGOUT");
		filer.addAction("jp.co.velralio.advop.auth.CLOSE_CONFED_SCREEN ");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginCancelResult");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutCancelResult");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPinRequest");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInputPassRequest");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginFailCode");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLogoutFailReason");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccOptionSkb");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPinFail");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccPassFail");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccReadStatus");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthLoginExec");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SkbTimerClose");

		filer.addAction("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo");
		filer.addAction("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT");
		filer.addAction("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK");

		filer.addAction("jp.co.velralio.advop.auth.CANCEL_BUTTON_PUSH");

		filer.addAction("jp.co.velralio.advop.auth.DISPLAY_LOGIN_INSIDE");

		filer.addAction("jp.co.velralio.advop.auth.CER_SETTING_ASK");
		filer.addAction("jp.co.velralio.advop.auth.CER_STATE_ASK");
		filer.addAction("jp.co.velralio.advop.auth.ICC_INPUT_PASSWORD");
		filer.addAction("jp.co.velralio.advop.auth.ICC_INPUT_PIN");
		filer.addAction("jp.co.velralio.advop.auth.ICC_PIN_BACK");
		filer.addAction("jp.co.velralio.advop.auth.ICC_PIN_PASS_BACK");
		filer.addAction("jp.co.velralio.advop.auth.LOGOUT_COMFIRM");
		filer.addAction("jp.co.velralio.advop.auth.LOGOUT_COMFIRM_CANCEL");
		filer.addAction("jp.co.velralio.advop.auth.GET_SP_MODE_INFO");
		filer.addAction("jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION");
		filer.addAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT");

		filer.addAction("jp.co.velralio.advop.auth.CREATED_ICCARD_SCREEN");
		filer.addAction("jp.co.velralio.advop.auth.FINISH_ICCARD_SCREEN");

		filer.addAction("com.android.launcher");
		filer.addAction("jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO");

		filer.addAction("jp.co.velralio.advop.auth.SELECTED_LANGUAGE_CHANGE");
		filer.addAction("android.intent.action.LOCALE_CHANGED");

		filer.addAction("jp.co.velralio.advop.auth.REQUEST_LOGIN");
		filer.addAction("jp.co.velralio.advop.auth.REQUEST_LOGOUT");

		filer.addAction("jp.co.velralio.advop.auth.SP_MODE_LOGIN");
		filer.addAction("jp.co.velralio.advop.auth.SP_MODE_LOGOUT");

		filer.addAction("jp.co.velralio.advop.auth.GET_AUTH_INFO");

		filer.addAction("jp.co.velralio.advop.auth.LOGIN_SCREEN_ALWAYS_DISP");

		filer.addAction("jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM");
		filer.addAction("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK");
		filer.addAction("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO");
		filer.addAction("jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY");
		filer.addAction("jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO");
		filer.addAction("com.android.launcher.action.PRIORITY_APP_START_RESULT");
		filer.addAction("com.android.launcher.action.PRIORITY_APP_START_RESULT_WHEN_LOGIN");

		filer.addAction("jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS");

		filer.addAction("jp.co.velralio.advop.auth.DISPLAY_LOGIN_SCREEN");
		filer.addAction("jp.co.velralio.advop.auth.CANCEL_DISPLAY_LOGIN_SCREEN");

		filer.addAction("jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT");
		filer.addAction("jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY");

		filer.addAction("com.android.launcher.action.DISP_INFO_WHEN_LOGIN");

		filer.addAction("jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE");

		filer.addAction("com.android.launcher.action.DISP_INFO");

		filer.addAction("jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED");
		filer.addAction("jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED");

		filer.addAction("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG");

		filer.addAction("com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER");
		filer.addAction("com.android.launcher.action.TOP_MFPICON_REGISTED");

		filer.addAction("jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO");
		
		filer.addAction("jp.co.velralio.advop.monitorservice.NOTIFY_UNIT_BOOT");

		registerReceiver(receiver, filer);
	}

	private void receiveDispLogin() {
		if (loginState == 2) {
			if (!isAuthInfoReady()) { 
			}
			else {

				loginState = 1;
				ScreenInfo.getInstance().updateOnlyAsciiMode(this, receiver);
				
				loginScreen.displayLoginScreen(authInfo, isAuthDeviceStatus, iccState, optionSkbTitle, optionSkbGuide);
			}
		} else if (loginState == 1) {
			loginScreen.screenRefresh();
		} else {
			Log.w("Auth:Serv_", "receiveDispLogin can't happen loginState:" + loginState);
		}
	}

	private void receiveLoginScreenInside() {
		if (loginState == 1) {
			loginScreen.displayLoginScreenIc();
		} else {
			Log.w("Auth:Serv_", "receiveLoginScreenInside can't happen loginState:" + loginState);
		}
	}


	@Override
	public void requestLogout(AuthenticationServer.RequestLogoutType type, AuthenticationClient client) {
		Log.d("Auth:Serv_", "Requested Logout by " + type);
		receiveReqLogout(type, client);
	}
}
