/*
 * Builds and cross-links the authentication objects for an app that customizes only the login UI.
 * The wiring follows the logic-and-UI factory, except that no SdkAuthCustomLogic is created, so
 * the manager gets no custom logic server. The PanelStateManager is shared with the service, and
 * accounting is attached only when requested or configured. The created objects and a
 * SystemBroadcastReceiver inner instance are appended to mDynamicReceiverList.
 */
package jp.co.velralio.advop.auth;

import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractFactory;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.common.AuthCustomDataUtils;
import jp.co.velralio.advop.auth.common.PanelStateManager;
import jp.co.velralio.advop.auth.custom.AuthCustomReceiver;
import jp.co.velralio.advop.auth.custom.SdkAccounting;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomUI;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.authex.AuthExListener;

/*===* SDKアプリ用Factory(UIカスタマイズ) *===*/
public class FactorySdkUICustom extends AbstractFactory {

	private CCSAuthManager mCCSAuthManager;
	private SdkAuthCustomUI mSdkAuthCustomUI;
	private AuthCustomReceiver mAuthCustomReceiver ;

	private PanelStateManager mPanelStateManager; // LoginアプリのPanelState管理用


	public FactorySdkUICustom(AuthenticationService authenticationService, boolean isAccouting) {
		mCCSAuthManager = new CCSAuthManager(authenticationService.getApplicationContext());
		mSdkAuthCustomUI = new SdkAuthCustomUI();
		mAuthCustomReceiver = new AuthCustomReceiver();

		mPanelStateManager = new PanelStateManager(authenticationService.getPackageName());
		mPanelStateManager.setAuthenticationServer(authenticationService);
		mPanelStateManager.setContext(authenticationService);
		authenticationService.setPanelStateManager(mPanelStateManager);

		// No setAuthCustomLogicServer call here; the manager only receives the service, the UI
		// object and a new AuthExListener.
		mCCSAuthManager
			.setStateManager(authenticationService)
			.setAuthCustomUIServer(mSdkAuthCustomUI)
			.setAuthExListener(new AuthExListener(authenticationService));

		//SdkAccounting.jarインクルード時／AppメタデータにjarのPorfile名を指定のときに課金ライブラリを有効化
		if(isAccouting || 0 < AuthCustomDataUtils.getAccountingAppDataList(authenticationService).size()){
			// Same rule as the other factory: attached if isAccouting is true or at least one
			// accounting entry exists.
			final SdkAccounting sdkAccounting = new SdkAccounting();
			sdkAccounting.setContext(authenticationService);
			mCCSAuthManager.setAccountingServer(sdkAccounting);
		}

		mSdkAuthCustomUI
			.setContext(authenticationService)
			.setAuthCustomUIClient(mCCSAuthManager)
			.setAuthLogicServer(mCCSAuthManager)
			.setAuthenticationService(authenticationService);

		// Only the UI object is registered for auth-ready notices, because this factory has no
		// logic object.
		mAuthCustomReceiver.addCustomAuthReadyNotifier(mSdkAuthCustomUI);

		mDynamicReceiverList.add(mSdkAuthCustomUI);
		mDynamicReceiverList.add(mCCSAuthManager);
		mDynamicReceiverList.add(mAuthCustomReceiver);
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
