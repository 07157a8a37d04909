/*
 * Converts restriction values from settings into permission levels, where a restriction on a
 * colour mode permits the level just below it. Three string converters cover the generic case, the
 * copier and the printer, and each maps null or an unknown value to "none". The map converter
 * applies the generic rule to every product id entry.
 */
package jp.co.velralio.advop.auth.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PermissionUtils {
	private static final String TAG = "Auth:PrmUti";

	/** 制限値 */
	public static final String VALUE_RESTRICTED_FUNC_ALL = "all";
	/** 制限値 */
	public static final String VALUE_RESTRICTED_FUNC_NONE = "none";
	/** 制限値 */
	public static final String VALUE_RESTRICTED_FUNC_SINGLE_COLOR = "singlecolor";
	/** 制限値 */
	public static final String VALUE_RESTRICTED_FUNC_TWO_COLOR = "twocolor";
	/** 制限値 */
	public static final String VALUE_RESTRICTED_FUNC_AUTO_COLOR = "autocolor";
	/** 制限値 */
	public static final String VALUE_RESTRICTED_FUNC_FULL_COLOR = "fullcolor";
	/** 制限値 */
	public static final String VALUE_RESTRICTED_FUNC_COLOR = "color";

	/** 許可情報 [すべてを許可] */
	public static final String VALUE_PERMISSION_ALL = "all";
	/** 許可情報 [すべてを許可しない] */
	public static final String VALUE_PERMISSION_NONE = "none";
	/** 許可情報 [ブラックのみ] */
	public static final String VALUE_PERMISSION_MONOCHRO = "monochro";
	/** 許可情報 [2値カラーまで] */
	public static final String VALUE_PERMISSION_SINGLE_COLOR = "singlecolor";
	/** 許可情報 [3値カラーまで] */
	public static final String VALUE_PERMISSION_TWO_COLOR = "twocolor";
	/** 許可情報 [自動カラーまで] */
	public static final String VALUE_PERMISSION_AUTO_COLOR = "autocolor";

	/**
	 * 制限情報を許可情報に変換する
	 * @param restrictedFunc 制限情報<br>"none","all"
	 * @return 各制限情報に対応した許可情報<br>"none","all"
	 */
	public static String convertRestrictedFucnToPermission(String restrictedFunc){
		// Only "none" grants "all"; "all", null and any other value give "none", e.g. "color"
		// yields "none".
		if(restrictedFunc == null)return VALUE_PERMISSION_NONE;
		return (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_NONE))?VALUE_PERMISSION_ALL:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_ALL))?VALUE_PERMISSION_NONE:VALUE_PERMISSION_NONE;
	}

	/**
	 * 制限情報を許可情報に変換する<BR>
	 * <strong>COPIERの機能に適用</strong>
	 * @param restrictedFunc 制限情報<br>"all","singlecolor","twocolor","autocolor","fullcolor","none"
	 * @return 各制限情報に対応した許可情報<br>"none","monochro","singlecolor","twocolor","autocolor","all"
	 */
	public static String convertCopierRestrictedFucnToPermission(String restrictedFunc){
		// Each colour restriction drops one level: "singlecolor" gives "monochro", "twocolor"
		// gives "singlecolor", "autocolor" gives "twocolor" and "fullcolor" gives "autocolor".
		// "none" gives "all", while "all", "color" and unknown values give "none".
		if(restrictedFunc == null)return VALUE_PERMISSION_NONE;
		return (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_ALL))?VALUE_PERMISSION_NONE:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_SINGLE_COLOR))?VALUE_PERMISSION_MONOCHRO:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_TWO_COLOR))?VALUE_PERMISSION_SINGLE_COLOR:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_AUTO_COLOR))?VALUE_PERMISSION_TWO_COLOR:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_FULL_COLOR))?VALUE_PERMISSION_AUTO_COLOR:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_NONE))?VALUE_PERMISSION_ALL:VALUE_PERMISSION_NONE;
	}

	/**
	 * 制限情報を許可情報に変換する<BR>
	 * <strong>PRINTERの機能に適用</strong>
	 * @param restrictedFunc 制限情報<br>"none","color","twocolor","all"
	 * @return 各制限情報に対応した許可情報<br>"none","twocolor","monochro","all"
	 */
	public static String convertPrinterRestrictedFucnToPermission(String restrictedFunc){
		// "none" gives "all", "color" gives "twocolor" and "twocolor" gives "monochro"; "all",
		// "singlecolor" and anything else give "none".
		if(restrictedFunc == null)return VALUE_PERMISSION_NONE;
		return (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_NONE))?VALUE_PERMISSION_ALL:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_COLOR))?VALUE_PERMISSION_TWO_COLOR:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_TWO_COLOR))?VALUE_PERMISSION_MONOCHRO:
			   (restrictedFunc.equals(VALUE_RESTRICTED_FUNC_ALL))?VALUE_PERMISSION_NONE:VALUE_PERMISSION_NONE;
	}

	/**
	 * SDKJ制限情報を許可情報に変換する
	 * @param restrictedSdkjApplication SDKJ制限情報
	 * @return 各制限情報に対応した許可情報(KEY=productId , VALUE=permission)
	 */
	public static HashMap<String, String> convertSdkjRestrictionToPermission(HashMap<String, String> restrictedSdkjApplication) {
		// Builds a new map with the same keys and the generic conversion of each value, leaving
		// the input map unchanged. A null input returns null rather than an empty map, while an
		// empty input returns an empty map.
		if (restrictedSdkjApplication != null) {
			HashMap<String, String> hash = new HashMap<String, String>();
			for (Map.Entry<String, String> listData : restrictedSdkjApplication.entrySet()) {
				String productId = listData.getKey();
				String permission = convertRestrictedFucnToPermission(listData.getValue());
				hash.put(productId, permission);
				Log.d(TAG, "productId["+productId+"] permission["+permission+"]");
			}
				return hash;
		} else {
			Log.d(TAG, "restrictedSdkjApplication is null");
			return null;
		}
	}
}
