/*
 * Callback that receives each complete JSON event string and whether it is an auth request.
 */
package jp.co.velralio.isdk.sdkservice.net;

public interface AsyncHttpEventReceiver {

	//非同期イベント受信
	public void receive(String jsonEvent, boolean isAuthRequest);
}
