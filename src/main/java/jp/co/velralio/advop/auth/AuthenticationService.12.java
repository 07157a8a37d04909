package jp.co.velralio.advop.auth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import java.util.HashMap;

import jp.co.velralio.advop.auth.cache.CachedLogicCustomizeStatus;
import jp.co.velralio.advop.auth.cats.LoginScreenControl;
import jp.co.velralio.advop.auth.common.AbstractAuthLogicClient;
import jp.co.velralio.advop.auth.common.AbstractDynamicBroadcastReceiver;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AbstractStateManager;
import jp.co.velralio.advop.auth.common.AuthenticationClient;
import jp.co.velralio.advop.auth.common.AuthenticationServer;
import jp.co.velralio.advop.auth.common.AuthenticationServiceUtils;
import jp.co.velralio.advop.auth.common.CheetahAppDisplayStateManager;
import jp.co.velralio.advop.auth.common.ControllerStatusClient;
import jp.co.velralio.advop.auth.common.PriorityAppSetting;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupClient;
import jp.co.velralio.advop.auth.common.beforeappstartup.AuthBeforeAppStartupService;
import jp.co.velralio.advop.auth.common.event.EventNotifyState;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthManager;
import jp.co.velralio.advop.auth.common.screenoverapp.AuthScreenOverAppManager;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthIccStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.ChangeExtLoginUserInfo;
import jp.co.velralio.advop.cats.resources.ParamSolPowerInfo;
import jp.co.velralio.advop.cats.resources.SdkJInfo;
import jp.co.velralio.advop.cats.resources.Sysparam;

public class AuthenticationService extends Service implements
		AbstractStateManager, AbstractAuthLogicClient, AuthenticationServer,
		ControllerStatusClient, AuthBeforeAppStartupClient {

	private AbstractLoginScreen mLoginScreen;

	private LoginScreenControl mLoginScreenControl;

	private AuthBeforeAppStartupService mAuthBeforeAppStartupManager;

	private boolean isLogoutOnUserTool;

	private EventNotifyState.AuthState mAuthState;

	// マスターデバイスでSPモードが制限されているか否かをあらわす。
	private int mSpModeProtect;

	// ホーム画面が表示されているか否か示す文字列。on/offのいずれか。
	private String home_disp_state;
	// ホーム画面の表示要因がFunctionキー押下か否かを示すフラグ。
	private boolean mIsHomeDispReasonPushFuncKey;

	private String user_tool_disp_state;

	private boolean mIsDispStopInfo;

	private boolean isPendingLoginResult;

	/**
	 * ログアウト通知に設定するシリアルナンバを示す
	 * ログアウト通知が行われる度に，{@link #serialNumberOfLogoutRelatedIntent}を加算する
	 * 数値溢れへの対策は行わない
	 */
	private long serialNumberOfLogoutRelatedIntent;

	private AuthScreenOverAppManager mLoginScreenOverAppManager;

	private OneshotAuthManager oneshotAuthManager;

	private int mAppOfflineMode;
	private int mAppOfflineModeDetail;

	private String mHomeDispReason;

	private PriorityAppSetting mPriorityAppSetting;

	private boolean mIsPanelWakeUp;

	// 各アプリの画面表示状態を管理するクラス。
	private CheetahAppDisplayStateManager mCheetahAppDisplayStateManager;

	// trueの間はRES_GET_CUSTOMIZE_LAUNCHER/TOP_MFPICON_REGISTEDによるホーム画面表示状態の更新を行わない。
	private boolean mIsActionHomeReceived;

	/**
	 * 初期化後に行われる処理が終了したか否かを保持する
	 */
	private boolean mIsInitializeFinished;

	/**
	 * 認証機能が受信するIntentを各処理に振り分けるレシーバ
	 *
	 */
	public class AuthEventReceiver extends AbstractDynamicBroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			final String actionName = intent
					.getAction();
			if (intent.getAction().equals("jp.co.velralio.advop.banner.DISPLAY_LOGIN ")) { // ログインボタンプレス

				receiveAuthButtonPressLogin();

			} else if (intent.getAction().equals("jp.co.velralio.advop.banner.REQUEST_LOGOUT ")) { // ログアウトボタンプレス

				receiveAuthButtonPressLogout();

			} else if ("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO".equals(intent.getAction())) { // STOPキー押下
				receiveDispStopInfo(intent);
			} else if ("jp.co.velralio.advop.settings2.GET_PASSWORD_MODE".equals(intent.getAction())) { // 文字種
				Bundle result = getResultExtras(false);
				if (result != null) {
					Log.i("Auth:AERcv", "onRcv[" + actionName + "], AS[" + mAuthState + "] iOA[" + result.getBoolean("IS_ONLY_ASCII", true)+"]");
					ScreenInfo.getInstance().setOnlyAsciiMode(result.getBoolean("IS_ONLY_ASCII", true));
				}
			} else if ("jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
				// Settings2 からの現在の優先アプリの状態の通知
				showAction("NOTIFY_PRECEDENCE_AUHT_EFFICIENCY");

				receiveNotifyPrecedenceAuthEfficiency(intent);

			} else if ("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY".equals(intent.getAction())) {
				showAction("GET_PRECEDENCE_AUHT_EFFICIENCY");

				receiveGetPrecedenceAuthEfficiency(intent);

			} else if(intent.getAction().equals("jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED")){
				// LUIのOnResume
				showAction("LUI_ONRESUME_CALLED");
				setLuiDispState(true);

			} else if(intent.getAction().equals("jp.co.velralio.advop.legacy.LUI_ONPAUSE_CALLED")){
				// LUIのOnPause
				showAction("LUI_ONPAUSE_CALLED");

				setLuiDispState(false);

			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGIN")) {
				// ログイン要求
				receiveStartLogin(intent);
			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.REQUEST_LOGOUT")){
				// ログアウト要求
				showAction("REQUEST_LOGOUT");
				requestLogout(RequestLogoutType.DIRECT_MODE, new AuthenticationClient() {
					@Override
					public void notifyLogoutResult(boolean result) {
						Intent intentLogoutResult = new Intent();
						intentLogoutResult.setAction("jp.co.velralio.advop.auth.LOGOUT_RESULT");
						intentLogoutResult.putExtra("result", result);
						intentLogoutResult.putExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT",
								serialNumberOfLogoutRelatedIntent);

						Log.d("Auth:AERcv",
								"notifyLogoutResult:" + result + ", serialNumberOfLogoutRelatedIntent["
										+ serialNumberOfLogoutRelatedIntent + "]");
						serialNumberOfLogoutRelatedIntent++;
						sendBroadcast(intentLogoutResult);
					}
				});
			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.CER_SETTING_ASK")){
				showAction("CER_SETTING_ASK");
				receiveCerSettingAsk(intent);

			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.CER_STATE_ASK")){
				showAction("CER_STATE_ASK");
				receiveCerStateAsk(intent);

			} else if(intent.getAction().equals("jp.co.velralio.advop.auth.GET_AUTH_INFO")){
				// 認証情報取得要求
				showAction("GET_AUTH_INFO");
				receiveGetAuthInfo(intent);

			} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthInfo".equals(intent.getAction())){
				// 認証情報パラメータ変更通知
				showAction("DID_CHANGE_RESOURCE.AuthInfo");

				receiveAuthInfo((AuthInfo) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo"
					.equals(intent.getAction())) {

				showAction("DID_CHANGE_RESOURCE.AuthCerStateInfo");

				if(!CachedLogicCustomizeStatus.getInstance().receiveAuthCerStateInfo(context, intent)){
					receiveLoginResult((AuthCerStateInfo) intent.getSerializableExtra("RESOURCE_OBJECT"));

				}

			} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam".equals(intent.getAction())){
				// 機器状態変更通知 Sysparam
				receiveSysparam((Sysparam)intent.getSerializableExtra("RESOURCE_OBJECT"));

			} else if("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakAsk".equals(intent.getAction())){
				showAction("DID_CHANGE_RESOURCE.AuthCerCondBreakAsk");

				receiveCerCondBreakAsk();
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerCondBreakResult"
					.equals(intent.getAction())) {
				AuthCerCondBreakResult breakResult = (AuthCerCondBreakResult) intent
						.getSerializableExtra("RESOURCE_OBJECT");

				receiveCerCondBreakResult(breakResult);

			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SdkJInfo".equals(intent.getAction())){
				// 機器構成変更通知 SdkJInfo

				showAction("DID_CHANGE_RESOURCE.SdkJInfo");


				receiveSdkjInfo((SdkJInfo) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ParamSolPowerInfo".equals(intent.getAction())) {
				showAction("DID_CHANGE_RESOURCE.ParamSolPowerInfo");

				ParamSolPowerInfo paramSolPowerInfo = new ParamSolPowerInfo((HashMap) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
				receiveParamSolPowerInfo(paramSolPowerInfo);

			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthIccStatus"
					.equals(intent.getAction())) {
				receiveIccStatus((AuthIccStatus) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthDeviceStatus".equals(intent.getAction())) {
				AuthDeviceStatus authDeviceStatus = new AuthDeviceStatus((HashMap) intent
						.getSerializableExtra("RESOURCE_OBJECT"));
				receiveAuthDeviceStatus(authDeviceStatus);
			} else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT")) {
				receiveAppliOfflineResult(intent);
			} else if (intent.getAction().equals("jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO")
					|| intent.getAction().equals("jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO")) {
				showAction("PANEL_WAKEUP_INFO");
				receivePanelWakeUp(intent);

			} else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_INFO")) {
				showAction("SUPPRESS_INFO");
				receiveSuppressInfo(intent);
			} else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK")) {
				receivePowerModeAsk(intent);
			} else if ("jp.co.velralio.advop.auth.LOGOUT_ASK_SCANTOME".equals(intent
					.getAction()) || "jp.co.velralio.advop.auth.LOGOUT_ASK"
					.equals(intent.getAction())) {
				showAction(actionName);
				receiveLogoutAsk();
			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.GET_SP_MODE_INFO")) {
				// SPモード要求
				showAction("GET_SP_MODE_INFO");
				receiveGetSpModeInfo(intent);
			} else if (intent.getAction().equals(
					"jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION")) {
				Log.i("Auth:AERcv", "onRcv[CHANGE_SP_MODE_ACTION] sMP[" + mSpModeProtect + "]");
				receiveChangeSpModeAction(intent, false);
			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGIN")) {
				// SP Mode Login
				Log.i("Auth:AERcv", "onRcv[SP_MODE_LOGIN] sMP[" + mSpModeProtect + "]");
				receiveChangeSpModeAction(intent, true);
			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.SP_MODE_LOGOUT")) {
				// SP Mode Logout
				showAction("SP_MODE_LOGOUT");
				receiveSpModeLogout();
			} else if (intent.getAction().equals("com.android.launcher")) {
				receiveHome(intent);

			} else if (intent.getAction().equals("jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO")) {
				// Userツール 表示/非表示情報を受け取る
				user_tool_disp_state = intent.getStringExtra("disp");

				Log.i("Auth:AERcv", "onRcv[DISP_USER_TOOL_INFO] utds["+user_tool_disp_state+"] isLOUT["+isLogoutOnUserTool+"]");

				if ("off".equals(user_tool_disp_state) && isLogoutOnUserTool == true) {
					// ホーム画面を表示する。
					dispHome();
					isLogoutOnUserTool = false;
				}
			} else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
				showAction("LOCALE_CHANGED");
				receiveLanguageChange();
			} else if ("jp.co.velralio.advop.auth.REQUEST_LOGIN_USER_INFO".equals(intent.getAction())) {
				receiveRequestLoginUserInfo(intent);
			} else if ("jp.co.velralio.advop.auth.GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS".equals(intent.getAction())) {
				Bundle result = this.getResultExtras(true);
				receiveGetCtlExternalAuthLoginStatus(result);
				this.abortBroadcast();
			} else if ("jp.co.velralio.advop.auth.REQUEST_CHANGE_SCREEN_VISIBILITY".equals(intent.getAction())) {
				// ログイン画面表示/非表示変更依頼Intent
				boolean visibility = intent.getBooleanExtra("visibility", true);
				Log.i("Auth:AERcv", "onRcv[REQUEST_CHANGE_SCREEN_VISIBILITY] v["+visibility+"]");

				if (visibility) {
					mLoginScreenControl.showScreen();
				} else {
					mLoginScreenControl.hideScreen();
				}
			} else if ("jp.co.velralio.advop.legacy.DISP_SP_INFO".equals(intent.getAction())) {
				showAction(actionName);
				String disp = intent.getStringExtra("disp");

				Log.i("Auth:AERcv", "onRcv[DISP_SP_INFO] d["+disp+"]");

				if("on".equals(disp)){
					setSpModeDispState(true);
				} else {
					setSpModeDispState(false);
				}

			} else if (intent.getAction().equals("jp.co.velralio.advop.auth.REQ_GET_BILLING_CODE")) {
				receiveReqGetBillingCode(intent);

			} else if ("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ChangeExtLoginUserInfo".equals(intent.getAction())) {
				ChangeExtLoginUserInfo changeExtLoginUserInfo =
						new ChangeExtLoginUserInfo((HashMap)
								intent.getSerializableExtra("RESOURCE_OBJECT"));
				receiveChangeExtLoginUserInfo(changeExtLoginUserInfo);
			} else if ("com.android.launcher.action.DISP_INFO".equals(intent.getAction())) {
				// ホーム画面の表示を受け取る
				boolean disp = intent.getBooleanExtra("disp", false);

				Log.i("Auth:AERcv", "onRcv[DISP_INFO] d["+disp+"]");

				if (disp) {
					// ホーム画面が表示された
					home_disp_state = "on";
				} else {
					// ホーム画面が非表示となった
					home_disp_state = "off";
					mHomeDispReason = null;
				}

				updateAuthButton();
				checkAndNotifyAuthScreenRestrictStatus(false);


			} else if ("jp.co.velralio.advop.legacyappmanager.action.DISP_FAIL_OWNER_CHANGE_DIALOG".equals(intent.getAction())) {

				boolean disp = intent.getBooleanExtra("disp", true);

				Log.i("Auth:AERcv", "onRcv[DISP_FAIL_OWNER_CHANGE_DIALOG] d[" + disp + "] hdrpf["+mIsHomeDispReasonPushFuncKey+"]");

				if (!disp && (mIsHomeDispReasonPushFuncKey || "STATE_INFO_PRE_CLOSE".equals(mHomeDispReason) || "LINK_START_ACTIVITY".equals(mHomeDispReason) )) {

				// ダイアログが非表示となった場合
					mIsHomeDispReasonPushFuncKey = false;
					// ホーム画面表示要因を消す
					mHomeDispReason = null;

					// ログインボタンを切替
					updateAuthButton();
					checkAndNotifyAuthScreenRestrictStatus(false);
				}
			} else if ("jp.co.velralio.advop.auth.custom.ui.NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN".equals(actionName)) {
				// 強制認証画面表示を解除する。
				cancelForceDispScreen();
			} else if ("com.android.launcher.action.RES_GET_CUSTOMIZE_LAUNCHER".equals(intent.getAction())) {
				// ホーム画面の表示を受け取る
				String currentCustomizeLauncherName = intent.getStringExtra("CURRENT_CUSTOMIZE_LAUNCHER_NAME");
				Log.i("Auth:AERcv", "RES_GET_CUSTOMIZE_LAUNCHER" +
						" current[" + currentCustomizeLauncherName  + "]" +
						"  mIsActionHomeReceived[" + mIsActionHomeReceived + "]");

				if (!"".equals(currentCustomizeLauncherName) && !mIsActionHomeReceived) {
					if (mCheetahAppDisplayStateManager.isTargetAppDisplayed(currentCustomizeLauncherName)) {
						// ホーム画面が表示された
						home_disp_state = "on";
					} else {
						// ホーム画面が非表示となった
						home_disp_state = "off";
						mHomeDispReason = null;
					}

					Log.d("Auth:AERcv", "hds[" + home_disp_state + "]");

					updateAuthButton();
					checkAndNotifyAuthScreenRestrictStatus(false);
				}
			} else if ("com.android.launcher.action.TOP_MFPICON_REGISTED".equals(intent.getAction())) {
				Log.i("Auth:AERcv", "TOP_MFPICON_REGISTED mIsActionHomeReceived[" + mIsActionHomeReceived  + "]");
				if (!mIsActionHomeReceived) {
					AuthenticationServiceUtils.sendReqGetCustomizeLauncher(context);
				}
			}
		}

		private void receivePanelWakeUp(Intent intent) {

			mAppOfflineMode = 1;
			mAppOfflineModeDetail = 0;
			mLoginScreen.setAppOfflineMode(mAppOfflineMode, mAppOfflineModeDetail);

			Log.d("Auth:AERcv", "receivePanelWakeUp : Change AppOfflineMode mode["
					+ mAppOfflineMode + "]" + " + detail[" + mAppOfflineModeDetail + "]");

			// 必ずfalseにする。
			Log.d("Auth:AERcv", "PANEL_WAKEUP isPendingLoginResult = false");
			isPendingLoginResult = false;

			if (mAuthBeforeAppStartupManager.isEnable() && mPriorityAppSetting.getNeedAuth()) {
				mIsPanelWakeUp = true;
			}

			mIsInitializeFinished = false;
		}

		private void receiveDispStopInfo(Intent intent) {

			String key = intent.getStringExtra("disp");
			Log.i("Auth:AERcv", "onRcv[DISP_STOP_INFO] d["+key+"]");

            // OneshotAuthをとりやめる
			oneshotAuthManager.forceCancel();

			mLoginScreenOverAppManager.cancel();

			if ("off".equals(key)) {
				mIsDispStopInfo = false;
			} else if ("on".equals(key)) {
				mIsDispStopInfo = true;

			}

			mLoginScreen.setDispStopInfo(mIsDispStopInfo);

			checkAndNotifyAuthScreenRestrictStatus(false);
		}
	}

}
