/*
 * Decides whether two Intents describe the same authentication state by comparing a fixed set of
 * extras one key at a time. isEqual is the only entry point: it calls one private comparator per
 * key in a fixed order, stops at the first mismatch and logs that key under TAG. Each comparator
 * reads the extra from both Intents with the same default, so a boolean, int or entry-id extra
 * missing from both sides still matches. The two list extras must be present on both sides to
 * match. The class keeps no state beyond its constant keys.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.velralio.advop.auth.common.util.StringUtils;

/**
 * 認証状態を表すIntentを比較するユーティリティ.
 */
public class AuthStateIntentUtils {

	/**
	 * Returns true only when both Intents are non-null and every comparator below agrees.
	 * Reordering the checks changes which key the debug log reports first and which comparators
	 * get to run before a mismatch.
	 */
	public static boolean isEqual(Intent intentOld, Intent intentNew) {
		if (intentOld != null && intentNew != null) {
			if (!isEqualIsRemoteLogin(intentOld, intentNew)) {
				Log.d(TAG, "is_remote_login is not equal.");
				return false;
			}

			// ticket_info_exist
			if (!isEqualTicketInfoExist(intentOld, intentNew)) {
				Log.d(TAG, "ticket_info_exist is not equal.");
				return false;
			}

			// ticket_info_entryid
			if (!isEqualTicketInfoEntryId(intentOld, intentNew)) {
				Log.d(TAG, "ticket_info_entryid is not equal.");
				return false;
			}

			// user_id
			if (!isEqualUserId(intentOld, intentNew)) {
				Log.d(TAG, "user_id is not equal.");
				return false;
			}

			// user_name
			if (!isEqualUserName(intentOld, intentNew)) {
				Log.d(TAG, "user_name is not equal.");
				return false;
			}

			// priority_func_id
			if (!isEqualPriorityFuncId(intentOld, intentNew)) {
				Log.d(TAG, "priority_func_id is not equal.");
				return false;
			}

			// limit_func_sys
			if (!isEqualLimitFuncSys(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_sys is not equal.");
				return false;
			}

			// limit_func_copy
			if (!isEqualLimitFuncCopy(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_copy is not equal.");
				return false;
			}

			// limit_func_copy_color
			if (!isEqualLimitFuncCopyColor(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_copy_color is not equal.");
				return false;
			}

			// limit_func_docbox
			if (!isEqualLimitFuncDocbox(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_docbox is not equal.");
				return false;
			}

			// limit_func_fax
			if (!isEqualLimitFuncFax(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_fax is not equal.");
				return false;
			}

			// limit_func_scan
			if (!isEqualLimitFuncScan(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_scan is not equal.");
				return false;
			}

			// user_address
			if (!isEqualUserAddress(intentOld, intentNew)) {
				Log.d(TAG, "user_address is not equal.");
				return false;
			}

			// limit_func_printer
			if (!isEqualLimitFuncPrinter(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_printer is not equal.");
				return false;
			}

			// limit_func_printer_color
			if (!isEqualLimitFuncPrinterColor(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_printer_color is not equal.");
				return false;
			}

			// limit_func_browser
			if (!isEqualLimitFuncBrowser(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_browser is not equal.");
				return false;
			}

			// limit_func_sdkj
			if (!isEqualLimitFuncSdkj(intentOld, intentNew)) {
				Log.d(TAG, "limit_func_sdkj is not equal.");
				return false;
			}

			if (!isEqualDisableAppList(intentOld, intentNew)) {
				Log.d(TAG, "disable app list is not equal.");
				return false;
			}

			return true;
		}

		// Reached when either Intent is null, so two null Intents also count as different.
		return false;
	}

	/**
	 * A missing flag reads as false, so an Intent without is_remote_login matches one that carries
	 * false explicitly.
	 */
	private static boolean isEqualIsRemoteLogin(Intent intentOld, Intent intentNew) {
		boolean isRemoteLoginOld = intentOld.getBooleanExtra(EXTRA_IS_REMOTE_LOGIN, false);
		boolean isRemoteLoginNew = intentNew.getBooleanExtra(EXTRA_IS_REMOTE_LOGIN, false);

		if (isRemoteLoginOld == isRemoteLoginNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualTicketInfoEntryId(Intent intentOld, Intent intentNew) {
		// The entry id is read as a double and truncated toward zero by the cast to long, so 12.9
		// and 12.0 both become 12 and compare equal. A missing extra gives -1 on that side.
		long ticketInfoEntryIdOld = (long) intentOld.getDoubleExtra(
				EXTRA_TICKET_INFO_ENTRYID, -1);
		long ticketInfoEntryIdNew = (long) intentNew
				.getDoubleExtra(EXTRA_TICKET_INFO_ENTRYID, -1);

		if (ticketInfoEntryIdOld == ticketInfoEntryIdNew) {
			return true;
		}

		return false;
	}

	/**
	 * This check and the user name, priority function id and address checks hand the two strings
	 * to StringUtils.isEquals, so their handling of null or missing extras is whatever that helper
	 * defines.
	 */
	private static boolean isEqualUserId(Intent intentOld, Intent intentNew) {
		String userIdOld = intentOld.getStringExtra(EXTRA_USER_ID);
		String userIdNew = intentNew.getStringExtra(EXTRA_USER_ID);

		return StringUtils.isEquals(userIdOld, userIdNew);
	}

	private static boolean isEqualUserName(Intent intentOld, Intent intentNew) {
		String userNameOld = intentOld.getStringExtra(EXTRA_USER_NAME);
		String userNameNew = intentNew.getStringExtra(EXTRA_USER_NAME);

		return StringUtils.isEquals(userNameOld, userNameNew);
	}

	private static boolean isEqualPriorityFuncId(Intent intentOld, Intent intentNew) {
		String priorityFuncIdOld = intentOld.getStringExtra(EXTRA_PRIORITY_FUNC_ID);
		String priorityFuncIdNew = intentNew.getStringExtra(EXTRA_PRIORITY_FUNC_ID);

		return StringUtils.isEquals(priorityFuncIdOld, priorityFuncIdNew);
	}

	private static boolean isEqualTicketInfoExist(Intent intentOld, Intent intentNew) {
		// A missing extra defaults to -1, so an absent key matches an absent key and also matches
		// an explicit -1. Every limit_func int check below uses the same default and behaves the
		// same way.
		int ticketInfoExistOld = intentOld.getIntExtra(EXTRA_TICKET_INFO_EXIST, -1);
		int ticketInfoExistNew = intentNew.getIntExtra(EXTRA_TICKET_INFO_EXIST, -1);

		if (ticketInfoExistOld == ticketInfoExistNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncSys(Intent intentOld, Intent intentNew) {
		int limitFuncSysOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_SYS, -1);
		int limitFuncSysNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_SYS, -1);

		if (limitFuncSysOld == limitFuncSysNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncCopy(Intent intentOld, Intent intentNew) {
		int limitFuncCopyOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_COPY, -1);
		int limitFuncCopyNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_COPY, -1);

		if (limitFuncCopyOld == limitFuncCopyNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncCopyColor(Intent intentOld, Intent intentNew) {
		int limitFuncCopyColorOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_COPY_COLOR, -1);
		int limitFuncCopyColorNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_COPY_COLOR, -1);

		if (limitFuncCopyColorOld == limitFuncCopyColorNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncFax(Intent intentOld, Intent intentNew) {
		int limitFuncFaxOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_FAX, -1);
		int limitFuncFaxNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_FAX, -1);

		if (limitFuncFaxOld == limitFuncFaxNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncPrinter(Intent intentOld, Intent intentNew) {
		int limitFuncPrinterOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_PRINTER, -1);
		int limitFuncPrinterNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_PRINTER, -1);

		if (limitFuncPrinterOld == limitFuncPrinterNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncPrinterColor(Intent intentOld, Intent intentNew) {
		int limitFuncPrinterColorOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_PRINTER_COLOR,
				-1);
		int limitFuncPrinterColorNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_PRINTER_COLOR,
				-1);

		if (limitFuncPrinterColorOld == limitFuncPrinterColorNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncScan(Intent intentOld, Intent intentNew) {
		int limitFuncScanOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_SCAN, -1);
		int limitFuncScanNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_SCAN, -1);

		if (limitFuncScanOld == limitFuncScanNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualUserAddress(Intent intentOld, Intent intentNew) {
		String userAddressOld = intentOld.getStringExtra(EXTRA_USER_ADDRESS);
		String userAddressNew = intentNew.getStringExtra(EXTRA_USER_ADDRESS);

		return StringUtils.isEquals(userAddressOld, userAddressNew);
	}

	private static boolean isEqualLimitFuncDocbox(Intent intentOld, Intent intentNew) {
		int limitFuncDocboxOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_DOCBOX, -1);
		int limitFuncDocboxNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_DOCBOX, -1);

		if (limitFuncDocboxOld == limitFuncDocboxNew) {
			return true;
		}

		return false;
	}

	private static boolean isEqualLimitFuncBrowser(Intent intentOld, Intent intentNew) {
		int limitFuncBrowserOld = intentOld.getIntExtra(EXTRA_LIMIT_FUNC_BROWSER, -1);
		int limitFuncBrowserNew = intentNew.getIntExtra(EXTRA_LIMIT_FUNC_BROWSER, -1);

		if (limitFuncBrowserOld == limitFuncBrowserNew) {
			return true;
		}

		return false;
	}

	/**
	 * Compares the limit_func_sdkj extra, a list of maps that each hold a Long under productid and
	 * an Integer under enable. Lists match only when both are present, have the same size and
	 * agree at every position. Two empty lists match, and a missing list on either side gives
	 * false.
	 */
	private static boolean isEqualLimitFuncSdkj(Intent intentOld, Intent intentNew) {
		boolean resultBool = false;
		// A ClassCastException from either list cast, or from a map value of another type, is
		// logged and leaves the result false.
		try {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> limitFuncSdkjOld =
					(ArrayList<HashMap<String, Object>>) intentOld
							.getSerializableExtra(EXTRA_LIMIT_FUNC_SDKJ);

			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> limitFuncSdkjNew =
					(ArrayList<HashMap<String, Object>>) intentNew
							.getSerializableExtra(EXTRA_LIMIT_FUNC_SDKJ);

			if (limitFuncSdkjOld != null && limitFuncSdkjNew != null) {
				// The comparison is positional: [{productid=5, enable=1}, {productid=6, enable=1}]
				// against the same two maps in reverse order returns false.
				if (limitFuncSdkjOld.size() == limitFuncSdkjNew.size()) {

					for (int i = 0; i < limitFuncSdkjOld.size(); i++) {
						HashMap<String, Object> itemMapOld = limitFuncSdkjOld.get(i);
						HashMap<String, Object> itemMapNew = limitFuncSdkjNew.get(i);
						Long productIdOld = (Long) itemMapOld
								.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID);
						Integer enableOld = (Integer) itemMapOld
								.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE);
						Long productIdNew = (Long) itemMapNew
								.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID);
						Integer enableNew = (Integer) itemMapNew
								.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE);

						// If either side lacks either key or the values differ, the method returns
						// false at once. The values are boxed, so they are compared with equals;
						// == would compare references.
						if (productIdOld == null || enableOld == null || productIdNew == null
								|| enableNew == null || !productIdOld.equals(productIdNew)
								|| !enableOld.equals(enableNew)) {
							return false;
						}
					}
					// Set only after every position has matched.
					resultBool = true;
				}
			}
		} catch (ClassCastException e) {
			Log.w(TAG, "isEqualLimitFuncSdkj:" + e.getClass().getSimpleName(), e);
		}

		return resultBool;
	}

	/**
	 * Compares the disable_app_list extra as an unordered list of strings: the sizes must be
	 * equal, and every entry of the old list must appear in the new one.
	 */
	private static boolean isEqualDisableAppList(Intent intentOld, Intent intentNew) {
		@SuppressWarnings("unchecked")
		ArrayList<String> disableAppListOld = (ArrayList<String>) intentOld
				.getSerializableExtra(EXTRA_DISABLE_APP_LIST);

		@SuppressWarnings("unchecked")
		ArrayList<String> disableAppListNew = (ArrayList<String>) intentNew
				.getSerializableExtra(EXTRA_DISABLE_APP_LIST);

		// A missing list on either side, including both, counts as a mismatch.
		if (disableAppListOld == null || disableAppListNew == null) {
			return false;
		}

		if (disableAppListOld.size() != disableAppListNew.size()) {
			Log.i(TAG, "isEqualDisableAppList false size");
			return false;
		}

		// Containment is checked only from old to new and occurrences are not counted, so with
		// equal sizes [a, a, b] against [a, b, b] returns true.
		for (String oldApp : disableAppListOld) {
			if (!disableAppListNew.contains(oldApp)) {
				Log.i(TAG, "isEqualDisableAppList false list:" + oldApp);
				return false;
			}
		}

		Log.i(TAG, "isEqualDisableAppList true");
		return true;
	}

	/**
	 * Log tag shared by every log call in this class.
	 */
	private static final String TAG = "Auth:AStIUtils";

	/**
	 * Keys of the Intent extras compared by isEqual; each is read by exactly one comparator above.
	 */
	private static final String EXTRA_IS_REMOTE_LOGIN = "is_remote_login";
	private static final String EXTRA_TICKET_INFO_ENTRYID = "ticket_info_entryid";
	private static final String EXTRA_USER_ID = "user_id";
	private static final String EXTRA_USER_NAME = "user_name";
	private static final String EXTRA_PRIORITY_FUNC_ID = "priority_func_id";
	private static final String EXTRA_TICKET_INFO_EXIST = "ticket_info_exist";
	private static final String EXTRA_LIMIT_FUNC_SYS = "limit_func_sys";
	private static final String EXTRA_LIMIT_FUNC_COPY = "limit_func_copy";
	private static final String EXTRA_LIMIT_FUNC_COPY_COLOR = "limit_func_copy_color";
	private static final String EXTRA_LIMIT_FUNC_FAX = "limit_func_fax";
	private static final String EXTRA_LIMIT_FUNC_PRINTER = "limit_func_printer";
	private static final String EXTRA_LIMIT_FUNC_PRINTER_COLOR = "limit_func_printer_color";
	private static final String EXTRA_LIMIT_FUNC_SCAN = "limit_func_scan";
	private static final String EXTRA_USER_ADDRESS = "user_address";
	private static final String EXTRA_LIMIT_FUNC_DOCBOX = "limit_func_docbox";
	private static final String EXTRA_LIMIT_FUNC_BROWSER = "limit_func_browser";
	private static final String EXTRA_LIMIT_FUNC_SDKJ = "limit_func_sdkj";
	/**
	 * Keys inside each map element of the limit_func_sdkj list, not Intent extras.
	 */
	private static final String EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID = "productid";
	private static final String EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE = "enable";
	private static final String EXTRA_DISABLE_APP_LIST = "disable_app_list";

	private static final String EXTRA_REASON = "reason";

}
