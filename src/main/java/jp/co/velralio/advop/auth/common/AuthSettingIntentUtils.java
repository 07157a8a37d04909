/*
 * Compares the authentication-setting extras of two intents and reports whether they match.
 * isEqual checks nine extras in a fixed order, using one private helper for each. It logs the name
 * of the first mismatch and returns false, and it returns true only if every extra agrees. The
 * seven function-limit int extras and the external-auth boolean are read with defaults, so an
 * extra missing from both intents counts as equal. The SDK function list, by contrast, must be
 * present in both intents.
 */
package jp.co.velralio.advop.auth.common;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AuthSettingIntentUtils {
    private static final String EXTRA_LIMIT_FUNC_SYS = "limit_func_sys";
    private static final String EXTRA_LIMIT_FUNC_COPY = "limit_func_copy";
    private static final String EXTRA_LIMIT_FUNC_FAX = "limit_func_fax";
    private static final String EXTRA_LIMIT_FUNC_PRINTER = "limit_func_printer";
    private static final String EXTRA_LIMIT_FUNC_SCAN = "limit_func_scan";
    private static final String EXTRA_LIMIT_FUNC_DOCBOX = "limit_func_docbox";
    private static final String EXTRA_LIMIT_FUNC_BROWSER = "limit_func_browser";
    private static final String EXTRA_LIMIT_FUNC_SDKJ = "limit_func_sdkj";
    private static final String EXTRA_EXTERNAL_AUTH = "external_auth";

    private static final String EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID = "productid";
    private static final String EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE = "enable";

    private static final String TAG = "Auth:ASeIUtils";

    public static boolean isEqual(Intent from,Intent to) {
        // A null intent on either side gives false without any logging.
        if (from == null || to == null) return false;

        // The else-if chain stops at the first mismatch, so later extras are not compared and only
        // one name is logged.
        if (!isEqualLimitFuncSys(from, to)) {
            Log.d(TAG, "limit_func_sys is not equal.");
        }else if(!isEqualLimitFuncCopy(from, to)) {
            Log.d(TAG, "limit_func_copy is not equal.");
        }else if(!isEqualLimitFuncDocbox(from, to)) {
            Log.d(TAG, "limit_func_docbox is not equal.");
        }else if(!isEqualLimitFuncFax(from, to)) {
            Log.d(TAG, "limit_func_fax is not equal.");
        }else if(!isEqualLimitFuncScan(from, to)) {
            Log.d(TAG, "limit_func_scan is not equal.");
        }else if(!isEqualLimitFuncPrinter(from, to)) {
            Log.d(TAG, "limit_func_printer is not equal.");
        }else if(!isEqualLimitFuncBrowser(from, to)) {
            Log.d(TAG, "limit_func_browser is not equal.");
        }else if(!isEqualLimitFuncSdkj(from, to)) {
            Log.d(TAG, "limit_func_sdkj is not equal.");
        }else if(!isEqualExternalAuth(from, to)) {
            Log.d(TAG, "external_auth is not equal.");
        }else {
            return true;
        }
        return false;
    }

    private static boolean isEqualLimitFuncSys(Intent from , Intent to) {
        // -1 is the default for a missing extra. A missing extra on both sides therefore compares
        // equal, and a missing extra on one side equals an explicit -1 on the other.
        int fromExtraValue = from.getIntExtra(EXTRA_LIMIT_FUNC_SYS, -1);
        int toExtraValue = to.getIntExtra(EXTRA_LIMIT_FUNC_SYS, -1);
        if (fromExtraValue == toExtraValue) {
            return true;
        }
        return false;
    }

    private static boolean isEqualLimitFuncCopy(Intent from, Intent to) {
        int fromExtraValue = from.getIntExtra(EXTRA_LIMIT_FUNC_COPY, -1);
        int toExtraValue = to.getIntExtra(EXTRA_LIMIT_FUNC_COPY, -1);
        if (fromExtraValue == toExtraValue) {
            return true;
        }
        return false;
    }

    private static boolean isEqualLimitFuncFax(Intent from, Intent to) {
        int fromExtraValue = from.getIntExtra(EXTRA_LIMIT_FUNC_FAX, -1);
        int toExtraValue = to.getIntExtra(EXTRA_LIMIT_FUNC_FAX, -1);
        if (fromExtraValue == toExtraValue) {
            return true;
        }
        return false;
    }

    private static boolean isEqualLimitFuncPrinter(Intent from, Intent to) {
        int fromExtraValue = from.getIntExtra(EXTRA_LIMIT_FUNC_PRINTER, -1);
        int toExtraValue = to.getIntExtra(EXTRA_LIMIT_FUNC_PRINTER, -1);
        if (fromExtraValue == toExtraValue) {
            return true;
        }
        return false;
    }

    private static boolean isEqualLimitFuncScan(Intent from, Intent to) {
        int fromExtraValue = from.getIntExtra(EXTRA_LIMIT_FUNC_SCAN, -1);
        int toExtraValue = to.getIntExtra(EXTRA_LIMIT_FUNC_SCAN, -1);
        if (fromExtraValue == toExtraValue) {
            return true;
        }
        return false;
    }

    private static boolean isEqualLimitFuncDocbox(Intent from, Intent to) {
        int fromExtraValue = from.getIntExtra(EXTRA_LIMIT_FUNC_DOCBOX, -1);
        int toExtraValue = to.getIntExtra(EXTRA_LIMIT_FUNC_DOCBOX, -1);
        if (fromExtraValue == toExtraValue) {
            return true;
        }
        return false;
    }

    private static boolean isEqualLimitFuncBrowser(Intent from, Intent to) {
        int fromExtraValue = from.getIntExtra(EXTRA_LIMIT_FUNC_BROWSER, -1);
        int toExtraValue = to.getIntExtra(EXTRA_LIMIT_FUNC_BROWSER, -1);
        if (fromExtraValue == toExtraValue) {
            return true;
        }
        return false;
    }

    /**
     * Compares the limit_func_sdkj lists entry by entry at the same index, so the same entries in
     * a different order count as different.
     */
    private static boolean isEqualLimitFuncSdkj(Intent from, Intent to) {
        boolean isEqual = true;
        try {
            @SuppressWarnings({ "unchecked" })
            ArrayList<HashMap<String, Object>> fromExtraValueMap = (ArrayList<HashMap<String, Object>>) from.getSerializableExtra(EXTRA_LIMIT_FUNC_SDKJ);
            @SuppressWarnings({ "unchecked" })
            ArrayList<HashMap<String, Object>> toExtraValueMap = (ArrayList<HashMap<String, Object>>) to.getSerializableExtra(EXTRA_LIMIT_FUNC_SDKJ);

            // A missing list on either side, including on both sides, is a mismatch, unlike the
            // int extras.
            if (fromExtraValueMap == null || toExtraValueMap == null || fromExtraValueMap.size() != toExtraValueMap.size()) {
                return false;
            }
            for (int i = 0; i < fromExtraValueMap.size(); i++){
                HashMap<String, Object> fromFunc = fromExtraValueMap.get(i);
                HashMap<String, Object> toFunc = toExtraValueMap.get(i);

                // productid must be stored as a Long and enable as an Integer. An Integer
                // productid throws ClassCastException, which is caught below and reported as not
                // equal.
                Long fromProductid = (Long) fromFunc.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID);
                Integer fromEnable = (Integer) fromFunc.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE);

                Long toProductid = (Long) toFunc.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID);
                Integer toEnable = (Integer) toFunc.get(EXTRA_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE);

                // Example: {productid=5L, enable=1} against {productid=5L, enable=0} fails on
                // enable. A missing key on either side also fails.
                if (fromProductid == null || fromEnable == null || toProductid == null || toEnable == null ||
                        !fromProductid.equals(toProductid) || !fromEnable.equals(toEnable)) {
                    return false;
                }
            }
        }catch(ClassCastException e) {
            Log.w(TAG, "isEqualLimitFuncSdkj:" + e.getClass().getSimpleName(), e);
            isEqual = false;
        }
        return isEqual;
    }


    private static boolean isEqualExternalAuth(Intent from, Intent to) {
        // false is the default, so a missing external_auth equals an explicit false.
        boolean fromExtraValue = from.getBooleanExtra(EXTRA_EXTERNAL_AUTH, false);
        boolean toExtraValue = to.getBooleanExtra(EXTRA_EXTERNAL_AUTH, false);
        if (fromExtraValue == toExtraValue) {
            return true;
        }else {
            return false;
        }
    }

}
