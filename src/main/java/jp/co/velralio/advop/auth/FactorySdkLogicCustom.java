/*
 * Builds and wires the SDK logic-custom authentication parts for an AuthenticationService. The
 * constructor creates a CCSAuthManager on the application context, an SdkAuthCustomLogic and an
 * AuthCustomReceiver, and links them together. It records all three in the inherited
 * mDynamicReceiverList. getAuthLogicServer then hands out the manager.
 */
package jp.co.velralio.advop.auth;

import jp.co.velralio.advop.auth.common.AbstractAuthLogicServer;
import jp.co.velralio.advop.auth.common.AbstractFactory;
import jp.co.velralio.advop.auth.common.AbstractLoginScreen;
import jp.co.velralio.advop.auth.custom.AuthCustomReceiver;
import jp.co.velralio.advop.auth.custom.SdkAuthCustomLogic;

/**
 * SDKロジックカスタム向け認証モジュールを生成するファクトリクラス.
 *
 */
public class FactorySdkLogicCustom extends AbstractFactory {

	/** mAbstractLoginScreen. */
	private AbstractLoginScreen mAbstractLoginScreen;

	/** mSdkAuthCustomLogic. */
	private SdkAuthCustomLogic mSdkAuthCustomLogic;

	/** mCCSAuthCustomManager. */
	private CCSAuthManager mCCSAuthCustomManager;

	/** mAuthReceiver. */
	private AuthCustomReceiver mAuthReceiver;

	/**
	 * コンストラクタ.
	 *
	 * @param authenticationService AuthenticationService
	 */
	public FactorySdkLogicCustom(AuthenticationService authenticationService) {

		mCCSAuthCustomManager =
			new CCSAuthManager(authenticationService.getApplicationContext());
		mSdkAuthCustomLogic = new SdkAuthCustomLogic();
		mAuthReceiver = new AuthCustomReceiver();
		// SdkAuthCustomLogic is registered with the receiver through addCustomAuthReadyNotifier
		// and also becomes the manager's logic server below, so both paths reach one instance.
		mAuthReceiver.addCustomAuthReadyNotifier(mSdkAuthCustomLogic);

		mCCSAuthCustomManager
			.setStateManager(authenticationService)
			.setAuthCustomLogicServer(mSdkAuthCustomLogic);

		// The service itself, not its application context, is passed here, while the manager above
		// was built with the application context.
		mSdkAuthCustomLogic.setContext(authenticationService);

		mDynamicReceiverList.add(mSdkAuthCustomLogic);
		mDynamicReceiverList.add(mCCSAuthCustomManager);
		mDynamicReceiverList.add(mAuthReceiver);
	}

	/* (非 Javadoc)
	 * @see jp.co.velralio.advop.auth.common.AbstractFactory#getLoginScreen()
	 */
	@Override
	public AbstractLoginScreen getLoginScreen() {
		return mAbstractLoginScreen;
	}

	/* (非 Javadoc)
	 * @see jp.co.velralio.advop.auth.common.AbstractFactory#getAuthLogicServer()
	 */
	@Override
	public AbstractAuthLogicServer getAuthLogicServer() {
		return mCCSAuthCustomManager;
	}
}
