/*
 * Builds and cross-links the authentication objects for an app that customizes both login logic
 * and UI. The constructor creates a CCSAuthManager, UI and logic objects, an AuthCustomReceiver
 * and a PanelStateManager, then wires the manager and the UI to each other and to the given
 * service. Accounting is attached only when it is requested or configured. All of these objects go
 * into the inherited mDynamicReceiverList, and the getters return the same UI object and manager
 * built here.
 */
package jp.co.velralio.advop.auth;

import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractFactory;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.custom.AuthCustomReceiver;
import jp.co.velralio.advop.auth.custom.SdkAccounting;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomLogic;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;

/*===* SDKアプリ用Factory(ロジック/UIカスタマイズ) *===*/
public class FactorySdkLogicUICustom extends AbstractFactory {

	private CCSAuthManager mCCSAuthManager;
	private SdkAuthCustomUI mSdkAuthCustomUI;
	private SdkAuthCustomLogic mSdkAuthCustomLogic;
	private AuthCustomReceiver mAuthReceiver;

	private PanelStateManager mPanelStateManager; // LoginアプリのPanelState管理用

	public FactorySdkLogicUICustom(AuthenticationService authenticationService, boolean isAccouting) {
		mCCSAuthManager = new CCSAuthManager(authenticationService.getApplicationContext());
		mSdkAuthCustomUI = new SdkAuthCustomUI();
		mSdkAuthCustomLogic  = new SdkAuthCustomLogic();
		mAuthReceiver = new AuthCustomReceiver();

		// Built from the service's package name and given the service as both server and context;
		// the same instance is then stored on the service, so the service and this factory share
		// it.
		mPanelStateManager = new PanelStateManager(authenticationService.getPackageName());
		mPanelStateManager.setAuthenticationServer(authenticationService);
		mPanelStateManager.setContext(authenticationService);
		authenticationService.setPanelStateManager(mPanelStateManager);

		// The manager receives the service as its state manager, the UI and logic objects built
		// above, and a new AuthExListener bound to the service.
		mCCSAuthManager
			.setStateManager(authenticationService)
			.setAuthCustomUIServer(mSdkAuthCustomUI)
			.setAuthCustomLogicServer(mSdkAuthCustomLogic)
			.setAuthExListener(new AuthExListener(authenticationService));

		//SdkAccounting.jarインクルード時／AppメタデータにjarのPorfile名を指定のときに課金ライブラリを有効化
		if(isAccouting || 0 < AuthCustomDataUtils.getAccountingAppDataList(authenticationService).size()){
			// Runs when isAccouting is true or the list is non-empty; e.g. false with one entry
			// gives 0 < 1 and attaches accounting, while false with zero entries sets no
			// accounting server.
			final SdkAccounting sdkAccounting = new SdkAccounting();
			sdkAccounting.setContext(authenticationService);
			mCCSAuthManager.setAccountingServer(sdkAccounting);
		}

		// The manager fills two roles for the UI: logic server and custom UI client.
		mSdkAuthCustomUI
			.setContext(authenticationService)
			.setAuthLogicServer(mCCSAuthManager)
			.setAuthCustomUIClient(mCCSAuthManager)
			.setAuthenticationService(authenticationService);

		mSdkAuthCustomLogic
			.setContext(authenticationService);
		
		// 認証カスタマイズReceiver はUI と Logic に認可通知
		mAuthReceiver.addCustomAuthReadyNotifier(mSdkAuthCustomLogic);
		mAuthReceiver.addCustomAuthReadyNotifier(mSdkAuthCustomUI);

		mDynamicReceiverList.add(mSdkAuthCustomUI);
		mDynamicReceiverList.add(mSdkAuthCustomLogic);
		mDynamicReceiverList.add(mCCSAuthManager);
		mDynamicReceiverList.add(mAuthReceiver);
		mDynamicReceiverList.add(mPanelStateManager); // LoginアプリのPanelState管理
		mDynamicReceiverList.add(mCCSAuthManager.new SystemBroadcastReceiver());
	}

	@Override
	public AbstractLoginScreen getLoginScreen() {
		return mSdkAuthCustomUI;
	}
	
	@Override
	public AbstractAuthLogicServer getAuthLogicServer() {
		return mCCSAuthManager;
	}
}
