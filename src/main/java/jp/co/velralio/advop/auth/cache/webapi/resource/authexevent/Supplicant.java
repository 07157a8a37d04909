/*
 * Describes where an authentication request came from: the terminal kind, the device that captured
 * the ID, and the requested function. Each is an empty string until set.
 */
package jp.co.velralio.advop.auth.cache.webapi.resource.authexevent;

public class Supplicant {

	//リクエストを発行した端末
	public String term = "";
	//　リクエストを発行した端末の種別
	public static final String TERM_LOCAL = "local";						//ローカル認証
	public static final String TERM_REMOTE = "remote";	//リモート認証
	
	
	//IDを取得したデバイス
	public String device = "";
	//　IDを取得したデバイスの種別
	public static final String DEVICE_MANUAL_INPUT = "manualInput";  //マニュアル入力
	public static final String DEVICE_ICCARD = "iccard";  //電子カード認証
	/**
	 * device is a free string; nothing here limits it to these three values.
	 */
	public static final String DEVICE_SOP_EXT_DEVICE = "sopExtDevice";  //SOP外部デバイス
	
	//希望機能
	public String requestApplication = "";
	//　希望機能の設定値
	public static final String REQUESTAPPLICATION_GLOBAL = "global";  //グローバル
}
