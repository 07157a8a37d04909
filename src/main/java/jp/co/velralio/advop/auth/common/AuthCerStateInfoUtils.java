/*
 * Reads a certificated-user flag from the limit_func_sys bitmask of an AuthCerStateInfo.
 */
package jp.co.velralio.advop.auth.common;

import android.util.Log;

import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;

public class AuthCerStateInfoUtils {
    /**
     * When this bit is set, the user is not certificated.
     */
    private static final int BIT_LIMIT_FUNC_CERTIFICATE_USER = 0x0010;
    private static final String TAG = "Auth";


    /**
     * Example: a limit_func_sys of 0x0011 has bit 0x0010 set, which gives false, while 0x0001
     * gives true. The argument must be non-null.
     */
    public static boolean isCertificatedUser(AuthCerStateInfo _authCerState){
        boolean isCertificatedUser = true;
        int limitFuncSys = _authCerState.getLimit_func_sys();
        if((limitFuncSys & BIT_LIMIT_FUNC_CERTIFICATE_USER) == 0){
            isCertificatedUser = true;
        }else{
            isCertificatedUser = false;
        }
        Log.d(TAG,"isCertificatedUser["+isCertificatedUser+"]");
        return isCertificatedUser;
    }
}
