/*
 * Caches the CER_STATE and CER_SETTING bundles plus the latest one-shot authentication reply, and
 * answers permission questions from them. Bundles arrive through CerStateReceiver, either pushed
 * or as replies to sendRequestCerState and sendRequestCerSetting. Once both bundles exist, each
 * update posts notifyUpdateCerInfo to every registered listener. Most queries read the
 * limit_func_sys integer as a bit mask in which a cleared bit grants a privilege. They compare the
 * state mask with the setting mask to tell guests from authenticated users.
 */
package jp.co.velralio.advop.auth.cache.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager for Authentication status received from Authentication Center service.
 */
public class CertificationStatus {
	private static final String TAG = "Auth:CA_CERS";

    /**
     * Callbacks run on mHandler's thread: notifyUpdateCerInfo after a state or setting update once
     * both bundles are present, and notifyUpdateOneShotInfo after every one-shot reply.
     */
    public static interface ICerEventListener {
        public void notifyUpdateCerInfo();
        public void notifyUpdateOneShotInfo();
    }

    /**
     * Bundle keys; in the state bundle most limit_func_* entries hold int flags where 0 means
     * permitted, sdkj holds a list, and sys holds the manager bit mask tested below.
     */
    public static final String AUTH_LIMIT_FUNC_SYS     = "limit_func_sys";
    public static final String AUTH_LIMIT_FUNC_COPY    = "limit_func_copy";
    public static final String AUTH_LIMIT_FUNC_SCAN    = "limit_func_scan";
    public static final String AUTH_LIMIT_FUNC_FAX     = "limit_func_fax";
    public static final String AUTH_LIMIT_FUNC_PRINTER = "limit_func_printer";
    public static final String AUTH_LIMIT_FUNC_DOCBOX  = "limit_func_docbox";
    public static final String AUTH_LIMIT_FUNC_BROWSER = "limit_func_browser";
    public static final String AUTH_LIMIT_FUNC_SDK1    = "limit_func_sdk1";
    public static final String AUTH_LIMIT_FUNC_SDK2    = "limit_func_sdk2";
    public static final String AUTH_LIMIT_FUNC_SDK3    = "limit_func_sdk3";
    public static final String AUTH_LIMIT_FUNC_SDKJ    = "limit_func_sdkj";
	public static final String ACC_RESULT = "result";
	public static final String ACC_REQ_MOD_NAME = "req_mod_name";
	public static final String ACC_USER = "user_name";
	public static final String ACC_PASS = "password";
	public static final String ACC_DRIVER_ENCRYPT = "driver_encryption";
	public static final String ACC_USER_CHARID = "char_code_id_user_name";
	public static final String ACC_PASS_CHARID = "char_code_id_password";

	public static final String AUTH_TICKET_INFO_EXIST    = "ticket_info_exist";
	public static final String AUTH_TICKET_INFO_ENTRYID  = "ticket_info_entryid";
	public static final String AUTH_TICKET_INFO_USER_ADDRESS  = "user_address";


	public static final String AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID    = "productid";
	public static final String AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE    = "enable";

	public static final String REQUIRED_FUNC = "jp.co.velralio.advop.metadata.RequiredFunction";

    public static final String AUTH_APL_ALL     = "all";
    public static final String AUTH_APL_COPY    = "copy";
    public static final String AUTH_APL_SCAN    = "scan";
    public static final String AUTH_APL_FAX     = "fax";
    public static final String AUTH_APL_PRINTER = "printer";
    public static final String AUTH_APL_DOCBOX  = "docbox";
    public static final String AUTH_APL_BROWSER = "browser";
    public static final String AUTH_APL_SDK1    = "sdk1";
    public static final String AUTH_APL_SDK2    = "sdk2";
    public static final String AUTH_APL_SDK3    = "sdk3";
    public static final String AUTH_APLI_SDKJ   = "sdkj";
    public static final String AUTH_APL_SYS     = "sys";

    /**
     * Bits of the limit_func_sys mask; LIMIT_AUTH_U is bit 4 and LIMIT_SUPER bit 5, so the list is
     * not in bit order. In the state mask a set admin bit withholds that privilege, and in the
     * setting mask a set LIMIT_AUTH_U marks authentication as enabled.
     */
    public static final int LIMIT_ADMIN_M   = 0x1 << 0;
    public static final int LIMIT_ADMIN_U   = 0x1 << 1;
    public static final int LIMIT_ADMIN_D   = 0x1 << 2;
    public static final int LIMIT_ADMIN_N   = 0x1 << 3;
    public static final int LIMIT_SUPER     = 0x1 << 5;
    public static final int LIMIT_AUTH_U    = 0x1 << 4;
    public static final int LIMIT_SERVICE      = 0x1 << 6;
    public static final int LIMIT_C_SERVICE    = 0x1 << 7;
    public static final int LIMIT_C_DESIGNER   = 0x1 << 8;

	/**
	 * canMachineManage tests bits 0 through 8, which covers every manager bit above up to
	 * LIMIT_C_DESIGNER.
	 */
	private static final int MANAGER_MAX = 9;

    private static final int LIMIT_NONE            = 0x0;
    private static final int LIMIT_ALL             = 0x1;
    private static final int LIMIT_MONOCRO_COLR    = 0x1 <<1;
    private static final int LIMIT_SINGLE_COLOR    = 0x1 <<2;
    private static final int LIMIT_TWO_COLOR       = 0x1 <<3;
    private static final int LIMIT_FULL_COLOR      = 0x1 <<4;
    private static final int LIMIT_AUTO_COLOR      = 0x1 <<5;
    private static final int LIMIT_ONE_SIDE        = 0x1 <<6;
    private static final int LIMIT_STAPLE          = 0x1 <<7;
    private static final int LIMIT_EX_JAVASCRIPT   = 0x1 <<8;
    public static final int LIMIT_FUNC_COPY_NONE        = LIMIT_NONE;
    public static final int LIMIT_FUNC_COPY_ALL         = 511;
    public static final int LIMIT_FUNC_COPY_TWO_COLOR   = 312;
    public static final int LIMIT_FUNC_COPY_SINGLE_COLOR= 316;
    public static final int LIMIT_FUNC_COPY_FULL_COLOR = 272;
    public static final int LIMIT_FUNC_COPY_AUTO_COLOR = 304;
    public static final int LIMIT_FUNC_PRINTER_NONE         = LIMIT_NONE;
    public static final int LIMIT_FUNC_PRINTER_ALL          = 511;
    public static final int LIMIT_FUNC_PRINTER_COLOR        = 276;
    public static final int LIMIT_FUNC_PRINTER_TWO_COLOR    = 284;

    // Result of CER_STATE
    private Bundle mCerStateBundle = null;
    // Result of CER_SETTING
    private Bundle mCerSettingBundle = null;
    // Result of SYS_RES_ONESHOT_AUTH
    private volatile OneShotState mOneShotState;

    /**
     * Built eagerly when the class initializes, so the thread that first references
     * CertificationStatus runs the constructor and the field initializers below.
     */
    private static CertificationStatus mInstance = new CertificationStatus();
    public static CertificationStatus getInstance() {
        return mInstance;
    }
    private CertificationStatus(){}

    /**
     * Handler() binds to that thread's Looper and throws if it has none; every listener callback
     * is posted to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Copy-on-write lets a listener add or remove listeners inside its own callback without
     * disturbing the loop that is calling it.
     */
    private CopyOnWriteArrayList<ICerEventListener> mListenerList
        = new CopyOnWriteArrayList<ICerEventListener>();

    /**
     * Both bundles are required because the guest and admin checks compare the state mask against
     * the setting mask.
     */
    public boolean isStatusReady() {
        return (mCerStateBundle != null && mCerSettingBundle != null);
    }
    /**
     * Returns at once if both bundles are cached. Otherwise it sends both requests and polls every
     * 50 ms until they arrive or timeout milliseconds pass; for example, a timeout of 3000 gives
     * up after about 60 polls. The replies are delivered to CerStateReceiver on the main thread,
     * so calling this on the main thread blocks their delivery and ends in a timeout.
     */
    public boolean waitCerStatusReady(Context ctx, long timeout) {
        boolean ready = true;
        if (!isStatusReady()) {
            // to request latest
            sendRequestCerSetting(ctx);
            sendRequestCerState(ctx);
            long time_start = System.currentTimeMillis();
            Log.i(TAG, "waitCerStatusReady: waiting....");
            while(!isStatusReady()) {
                long timep = System.currentTimeMillis() - time_start;
                // Strictly greater, so one extra 50 ms sleep can run past the timeout before the
                // loop gives up.
                if (timep > timeout) {
                    ready = false;
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    ready = false;
                }
            }
            long time_end = System.currentTimeMillis();
            Log.i(TAG, "waitCerStatusReady end(" + (time_end - time_start) + "msec) . ready?:" + ready);
        }
        return ready;
    }

    /**
     * Confirm whether the current certification status has required function.
     * @param reqfunc required function name. For example, CertificationStatus.AUTH_LIMIT_FUNC_COPY
     * @param productId product id
     */
    @SuppressWarnings("unchecked")
    public boolean hasPermission(String reqfunc, long productId) {
        // Dispatches on the request string. A sys request carries a binary manager mask after a
        // comma, and an sdkj request looks the product up in a list. Any other key is read as an
        // int where 0 grants access.
        logging();
        boolean ret = false;
        // contains matches the key anywhere in the string, which is what lets the mask follow the
        // comma.
        if (reqfunc.contains(AUTH_LIMIT_FUNC_SYS)) {
	        // reqfunc must have the form "limit_func_sys,<binary digits>". For example,
	        // "limit_func_sys,101" parses to 5, which is LIMIT_ADMIN_M plus LIMIT_ADMIN_D, and
	        // access is granted if either is held. Without a comma, or with non-binary digits,
	        // this line throws.
	        int reqmanager = Integer.parseInt(reqfunc.split(",")[1], 2);
	        Log.i(TAG, "hasPermission reqmanager:"+ Integer.toBinaryString(reqmanager));
	        ret = canMachineManage(reqmanager);
        }
        else if (reqfunc.contains(AUTH_LIMIT_FUNC_SDKJ)) {
            // judge from limit_func_sdkj
            Log.d(TAG, "input product id = " + productId);
     	   	// The sdkj entry is a serialized list of maps, each with a Long "productid" and an
     	   	// Integer "enable"; a missing bundle or list falls through with ret false.
     	   	ArrayList<HashMap<String, Object>> list = (mCerStateBundle != null) ? (ArrayList<HashMap<String, Object>>)mCerStateBundle.getSerializable(AUTH_LIMIT_FUNC_SDKJ) : null;
     	   	if (list!=null)
     	   	{
     	   		Log.d(TAG, "get SDKJ list");

         	   	for(HashMap<String, Object> sdkj: list)
         		{
         	   		Long id = (Long)sdkj.get(AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_PRODUCTID);
         	   		Log.d(TAG, "sdkj: productID = "+id);
         		   	// id is unboxed and compared by value with productId. The first matching entry
         		   	// decides, and enable 0 grants access. This return, and the no-match return
         		   	// below, skip the final log line.
         		   	if(productId == id)
         		   	{
         		   		Integer enable = (Integer)sdkj.get(AUTH_LIMIT_FUNC_SDKJ_MAP_KEY_ENABLE);
         		   		Log.d(TAG, "sdkj: enable = "+enable);
         		   		if(enable == 0)
         		   			ret = true;
         		   		else
         		   			ret = false;
         		   		return ret;
         		   	}
         	   	}
         	   	return false;
     	   	}
        } else {
            if (mCerStateBundle != null) {
                // A missing key reads as -1, so unknown functions are denied and only 0 grants;
                // with no state bundle yet the result stays false.
                int parm = mCerStateBundle.getInt(reqfunc, -1);
                if(parm == 0){
                    ret = true;
                }else{
                    ret = false;
                }
            }
        }
        Log.i(TAG, "hasPermission reqfunc:"+ reqfunc + " ret:"+ ret);
        return ret;
    }
    /**
     * Judge if a user has a certain administrator priviledge
     */
    public boolean canMachineManage(int req_manager) {
        // Returns true when at least one bit of req_manager is clear in the effective limit mask;
        // it returns false while either bundle is missing or the user is a guest.
        boolean rlt = false;
        if  (mCerStateBundle != null && mCerSettingBundle != null) {
            int cer_state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            int cer_setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            if (isGuest()) {
                // guest
                rlt = false;
            } else {
                int limit;
                // An authenticated user's masks are ANDed, so a bit cleared in either mask is
                // granted; for example, state 0x1 with setting 0x0 gives limit 0, and a
                // LIMIT_ADMIN_M request succeeds. For other users with LIMIT_C_SERVICE or
                // LIMIT_C_DESIGNER clear, every other bit is forced on; for example, state 0x100
                // leaves only 0x80 clear, so only a LIMIT_C_SERVICE request passes.
                if (isAuthUser()) {
                    // auth user
                    limit = cer_state_val & cer_setting_val;
                } else if ((cer_state_val & (LIMIT_C_SERVICE | LIMIT_C_DESIGNER)) < (LIMIT_C_SERVICE | LIMIT_C_DESIGNER)) {
                    // only the customer service / designer bits are kept
                    limit = cer_state_val | ~(LIMIT_C_SERVICE | LIMIT_C_DESIGNER);
                } else {
                    // Reached only when both LIMIT_C_SERVICE and LIMIT_C_DESIGNER are set in the
                    // state mask, so the raw state mask is used unchanged.
                    limit = cer_state_val;
                }
                // Scans the nine manager bits and stops at the first requested bit that is clear
                // in limit.
                for (int i=0; i< MANAGER_MAX; i++) {
                    int cbit = 0x1 << i;
                    // a cleared limit bit means the privilege is granted
                    if ((cbit & req_manager) != 0 && (limit & cbit) == 0) {
                        rlt = true;
                        break;
                    }
                }
            }
        }
        return rlt;
    }

    /**
     * Judge if the current user has machine administrator priviledge
     */
    public boolean isMachineAdmin() {
        // Admin only if the user is not a guest and LIMIT_ADMIN_M is clear in the state mask; the
        // setting mask matters only through the guest test.
        boolean ret = false;
        if (mCerSettingBundle != null && mCerStateBundle != null) {
            int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            if (isGuest()) {
                ret = false;
            } else {
                ret = !isFlagOn(state_val, CertificationStatus.LIMIT_ADMIN_M);
            }
        }
        return ret;
    }

    /**
     * Reads the setting bundle directly, so it throws if called before CER_SETTING arrives; true
     * means LIMIT_ADMIN_M is set in the setting mask.
     */
    public boolean isMachinAdminSettingEnable() {
        return isFlagOn(mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS), CertificationStatus.LIMIT_ADMIN_M);
    }

    /**
     * Judge if the current user has document administrator priviledge
     */
    public boolean isDocAdmin() {
        // Same rule as isMachineAdmin, applied to LIMIT_ADMIN_D.
        boolean ret = false;
        if (mCerSettingBundle != null && mCerStateBundle != null) {
            int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            if (isGuest()) {
                ret = false;
            } else {
                ret = !isFlagOn(state_val, CertificationStatus.LIMIT_ADMIN_D);
            }
        }
        return ret;
    }

    /**
     * Judge if the current user is guest
     */
    public boolean isGuest() {
        // Defaults to guest until both bundles arrive. A guest needs authentication enabled in the
        // setting, a state mask equal to the setting mask, and no ticket. For example, setting
        // 0x1F, state 0x1F and ticket 0 is a guest, while state 0x0F with a ticket is not.
        boolean result = true;
        if (mCerSettingBundle != null && mCerStateBundle != null) {
            int setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            int ticket = mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST,0);
            result = (setting_val == state_val)       /* limit_func_sys */
                        && isFlagOn(setting_val, CertificationStatus.LIMIT_AUTH_U) /*Auth:User*/
                        && (ticket == 0); /* ticket_info_exist */
        }
        return result;
    }
    /**
     * Judge if the current user is auth user
     */
    public boolean isAuthUser() {
        // An auth user needs LIMIT_AUTH_U set in the setting, LIMIT_AUTH_U cleared in the state,
        // and a ticket present; for example, setting 0x10, state 0x00 and ticket 1 qualifies.
        boolean result = true;
        if (mCerSettingBundle != null && mCerStateBundle != null) {
            int setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            int state_val = mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            int ticket = mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST,0);
            result = isFlagOn(setting_val, CertificationStatus.LIMIT_AUTH_U) /*Auth:User*/
                    && !isFlagOn(state_val, CertificationStatus.LIMIT_AUTH_U) /*Auth:User*/
                    && (ticket != 0); /* ticket_info_exist */
        }
        return result;
    }
    /**
     * Judge if authentication is available or not.
     */
    public boolean isAuthAvailable() {
        // Looks only at LIMIT_AUTH_U in the setting mask, and stays false until both bundles are
        // cached.
        boolean ret = false;
        if (mCerSettingBundle != null && mCerStateBundle != null) {
            int setting_val = mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS);
            // Auth:User
            ret = isFlagOn(setting_val, CertificationStatus.LIMIT_AUTH_U);
        }
        return ret;
    }
    /*
     * Judge if the target flag is on in the authentication flags.
     */
    public boolean isFlagOn(int state, int flg) {
        // True if any bit of flg is set in state, so a multi-bit flg acts as an any-of test.
        return ((state & flg) != 0);
    }

    /**
     * The comparison only decides whether to log a login or logout, and the new bundle always
     * replaces the old one. cer_state is dereferenced whenever a state is already cached, so it
     * must not be null.
     */
    public void notifyUpdateCerState(final Context context, Bundle cer_state) {
        if (mCerStateBundle == null
                || mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS) !=
                   cer_state.getInt(AUTH_LIMIT_FUNC_SYS)) {
            Log.i(TAG, "notifyUpdateCerState Login/Logout occurred");
        }
        mCerStateBundle = cer_state;
        logging();
        // Listeners hear nothing until the setting has also arrived. The first of the two bundles
        // to land updates silently, and notifyUpdateCerSetting covers the other arrival order.
        if(mCerStateBundle != null && mCerSettingBundle != null) {
            // Posted so callbacks run on the Handler's thread regardless of which thread delivered
            // the bundle.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(ICerEventListener listener : mListenerList) {
                        listener.notifyUpdateCerInfo();
                    }
                }
            });
        }
    }
    /**
     * Replaces the setting bundle without any change check, then notifies listeners exactly as
     * notifyUpdateCerState does.
     */
    public void notifyUpdateCerSetting(final Context context, Bundle cer_setting) {
        mCerSettingBundle = cer_setting;
        logging();
        if(mCerStateBundle != null && mCerSettingBundle != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(ICerEventListener listener : mListenerList) {
                        listener.notifyUpdateCerInfo();
                    }
                }
            });
        }
    }
    //debug
    public void logging() {
        // Skips whichever bundle is still missing; missing keys print as 0 because getInt defaults
        // to 0.
        if (mCerSettingBundle != null) {
            Log.i(TAG, "CER_SETTING: sys:" + Integer.toBinaryString(
                    (mCerSettingBundle.getInt(AUTH_LIMIT_FUNC_SYS))));
        }
        if (mCerStateBundle != null) {
            Log.i(TAG, "CER_STATE  : entryId:" + getEntryId()
                    + " sys:"     + Integer.toBinaryString( mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SYS))
                    + " cpy:"     + Integer.toBinaryString( mCerStateBundle.getInt(AUTH_LIMIT_FUNC_COPY))
                    + " scn:"     + Integer.toBinaryString( mCerStateBundle.getInt(AUTH_LIMIT_FUNC_SCAN))
                    + " fax:"     + Integer.toBinaryString( mCerStateBundle.getInt(AUTH_LIMIT_FUNC_FAX))
                    + " prn:"     + Integer.toBinaryString( mCerStateBundle.getInt(AUTH_LIMIT_FUNC_PRINTER)));
        }
    }
    /**
     * Get the last One shot Auth Permision
     */
    public OneShotState getOneShotState() {
        // Null until a one-shot reply arrives, and null again after requestOneShotAuth or
        // clearOneShotState.
        return mOneShotState;
    }
    /**
     * Get the information of One shot Auth Permision
     */
    public static class OneShotState {
        /** result            */
        public boolean result;
        /** reason            */
        public String reason;
        /** entry_id          */
        public long entry_id;
        /** user_id           */
        public String user_id;
        /** password          */
        public String password;
        /** copier_permission */
        public String copier_permission;
        /** document_server_permission */
        public String document_server_permission;
        /** fax_permission     */
        public String fax_permission;
        /** printer_permission */
        public String printer_permission;
        /** scanner_permission */
        public String scanner_permission;
        /** browser_permission */
        public String browser_permission;
        /** sdkj_permission    */
        public String sdkj_permission;
        /** machine_admin_permission */
        public String machine_admin_permission;
        /** user_admin_permission     */
        public String user_admin_permission;
        /** document_admin_permission */
        public String document_admin_permission;
        /** network_admin_permission  */
        public String network_admin_permission;
        /** supervisor_permission     */
        public String supervisor_permission;
        /** certifcate_user_permission */
        public String certifcate_user_permission;

        /**
         * Masks the password, so the log line in notifyUpdateOneShotState never prints it.
         */
        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("OneShotState result:" + result
                    + " reason:" + reason
                    + " entry_id:" + entry_id
                    + " user_id:" + user_id
                    + " password:" + "****"
                    + " copier_permission:" + copier_permission
                    + " document_server_permission:" + document_server_permission
                    + " fax_permission:" + fax_permission
                    + " printer_permission:" + printer_permission
                    + " scanner_permission:" + scanner_permission
                    + " browser_permission:" + browser_permission
                    + " sdkj_permission:" + sdkj_permission
                    + " machine_admin_permission:" + machine_admin_permission
                    + " user_admin_permission:" + user_admin_permission
                    + " document_admin_permission:" + document_admin_permission
                    + " network_admin_permission:" + network_admin_permission
                    + " supervisor_permission:" + supervisor_permission
                    + " certifcate_user_permission:" + certifcate_user_permission);
            return buf.toString();
        }
    }
    /**
     * To notify One shot Auth information
     */
    public synchronized void notifyUpdateOneShotState(final Context context, Bundle bundle) {
        // Each missing string becomes "", so no string field is ever null; result defaults to
        // false and entry_id to -1.
        mOneShotState = new OneShotState();
        mOneShotState.result = bundle.getBoolean("result", false);
        mOneShotState.reason = (bundle.getString("reason")!=null)? bundle.getString("reason"):"";
        mOneShotState.entry_id = bundle.getLong("entry_id", -1);
        mOneShotState.user_id = (bundle.getString("user_id")!=null)? bundle.getString("user_id"):"";
        mOneShotState.password = (bundle.getString("password")!=null)? bundle.getString("password"):"";
        mOneShotState.copier_permission = (bundle.getString("copier_permission")!=null)? bundle.getString("copier_permission") : "";
        mOneShotState.document_server_permission = (bundle.getString("document_server_permission")!=null)? bundle.getString("document_server_permission") : "";
        mOneShotState.fax_permission = (bundle.getString("fax_permission")!=null)? bundle.getString("fax_permission") : "";
        mOneShotState.printer_permission = (bundle.getString("printer_permission")!=null)? bundle.getString("printer_permission") : "";
        mOneShotState.scanner_permission = (bundle.getString("scanner_permission")!=null)? bundle.getString("scanner_permission") : "";
        mOneShotState.browser_permission = (bundle.getString("browser_permission")!=null)? bundle.getString("browser_permission") : "";
        // The bundle key is "sdkj_permissions", plural, unlike the field name.
        mOneShotState.sdkj_permission = (bundle.getString("sdkj_permissions")!=null)? bundle.getString("sdkj_permissions") : "";
        mOneShotState.machine_admin_permission = (bundle.getString("machine_admin_permission")!=null)? bundle.getString("machine_admin_permission") : "";
        mOneShotState.user_admin_permission = (bundle.getString("user_admin_permission")!=null)? bundle.getString("user_admin_permission") : "";
        mOneShotState.document_admin_permission = (bundle.getString("document_admin_permission")!=null)? bundle.getString("document_admin_permission") : "";
        mOneShotState.network_admin_permission = (bundle.getString("network_admin_permission")!=null)? bundle.getString("network_admin_permission") : "";
        mOneShotState.supervisor_permission = (bundle.getString("supervisor_permission")!=null)? bundle.getString("supervisor_permission") : "";
        // The bundle key is spelled "certificate_user_permission", while the field is named
        // certifcate_user_permission.
        mOneShotState.certifcate_user_permission = (bundle.getString("certificate_user_permission")!=null)? bundle.getString("certificate_user_permission") : "";
        Log.i(TAG, "notifyUpdateOneShotState " + mOneShotState.toString());

        // Notifyed
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for(ICerEventListener listener : mListenerList) {
                    listener.notifyUpdateOneShotInfo();
                }
            }
        });
    }
    /**
     * Only logs the reply. The cached one-shot state stays until clearOneShotState or the next
     * requestOneShotAuth.
     */
    public synchronized void notifyCancelOneShotState(final Context context, Bundle bundle) {
        boolean result = bundle.getBoolean("result", false);
        Log.i(TAG, "notifyCancelOneShotState " + result);
    }
    /**
     * Clear One shot Auth information
     */
    public synchronized void clearOneShotState() {
        mOneShotState = null;
    }
    /**
     * To Request One shog Auth
     */
    public void requestOneShotAuth(Context context) {
        Log.i(TAG, "requestOneShotAuth ");
        // Cleared first, so a non-null getOneShotState afterwards means a reply has arrived since
        // this request.
        mOneShotState = null;
        // Sent as a plain broadcast; the answer comes back as SYS_RES_ONESHOT_AUTH through
        // CerStateReceiver.
        Intent sendintent = new Intent(CerStateReceiver.ACTION_REQ_ONESHOT_AUTH);
        sendintent.putExtra("kind", AUTH_APL_ALL);
        context.sendBroadcast(sendintent);
    }
    /**
     * To Cancel One shog Auth
     */
    public void cancelOneShotAuth(Context context) {
        Log.i(TAG, "cancelOneShotAuth ");
        // Sent as a plain broadcast; the answer arrives as SYS_RES_CANCEL_ONESHOT_AUTH and is only
        // logged.
        Intent sendintent = new Intent(CerStateReceiver.ACTION_REQ_CANCEL_ONESHOT_AUTH);
        sendintent.putExtra("kind", AUTH_APL_ALL);
        context.sendBroadcast(sendintent);
    }



    public long getEntryId() {
        long entryId = -1;
        // An id is read only when ticket_info_exist is positive, otherwise the result is -1. The
        // value is stored as a double and truncated to long, so 42.0 gives 42.
        if (mCerStateBundle != null && (mCerStateBundle.getInt(AUTH_TICKET_INFO_EXIST,0)>0)) {
            entryId = (long)mCerStateBundle.getDouble(AUTH_TICKET_INFO_ENTRYID, -1);
        }
        return entryId;
    }

    /**
     * Duplicates are ignored. A listener added after both bundles are cached gets one posted
     * notifyUpdateCerInfo straight away instead of waiting for the next update, and earlier
     * listeners are not notified again.
     */
    public void addListener(final ICerEventListener listener) {
        if (mListenerList.contains(listener) == false) {
            Log.i(TAG, "addListener:" + listener.getClass().getSimpleName());
            mListenerList.add(listener);

            //already notified.
            if (isStatusReady()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.notifyUpdateCerInfo();
                    }
                });
            }
        }
    }
    /**
     * Removing a listener that is not registered changes nothing apart from the log line.
     */
    public void removeListener(ICerEventListener listener) {
        Log.i(TAG, "removeListener:" + listener.getClass().getSimpleName());
        mListenerList.remove(listener);
    }

    /**
     * Ordered broadcast with a fresh CerStateReceiver as the final receiver and an empty Bundle as
     * the initial extras. Responders fill those extras, and the final receiver reads them through
     * getResultExtras. A null scheduler means that receiver runs on the main thread.
     */
    public void sendRequestCerState(Context context) {
        Intent intent = new Intent(CerStateReceiver.ACTION_CER_STATE_ASK);
        intent.putExtra("kind", AUTH_APL_ALL);
        context.sendOrderedBroadcast(intent, null
                                        ,new CerStateReceiver()
                                        , null
                                        ,0
                                        ,null
                                        ,new Bundle());
    }
    /**
     * Same ordered-broadcast pattern for the setting; the two requests are independent and may
     * complete in either order.
     */
    public void sendRequestCerSetting(Context context) {
        Intent intent = new Intent(CerStateReceiver.ACTION_CER_SETTING_ASK);
        intent.putExtra("kind", AUTH_APL_ALL);
        context.sendOrderedBroadcast(intent, null
                                        ,new CerStateReceiver()
                                        , null
                                        ,0
                                        ,null
                                        ,new Bundle());
    }

}
