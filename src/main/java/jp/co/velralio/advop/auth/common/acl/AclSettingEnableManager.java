/*
 * Combines four inputs that arrive separately into one decision on whether ACL settings may be
 * used. The inputs are the equipment state (HDD or microSD from Sysconfig), the admin auth setting
 * and the user management setting (both from AuthInfo), and the app ACL permission (from
 * AuthDeviceStatus). Each is held as STATE_UNKNOWN, STATE_ENABLE or STATE_DISABLE. After storing
 * an input, the receiving method runs checkAclSettingChanged, which does nothing until all four
 * are known. After that it records the overall result, may ask AclUserInfoManager to build the
 * disable-app list, and notifies AplAclManager whenever the result flips. The inputs may arrive in
 * any order.
 */
package jp.co.velralio.advop.auth.common.acl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.auth.common.AuthInfoUtils;
import jp.co.velralio.advop.cats.resources.AuthDeviceStatus;
import jp.co.velralio.advop.cats.resources.AuthInfo;
import jp.co.velralio.advop.cats.resources.Sysconfig;
import jp.co.velralio.advop.cats.utils.SysconfigExtInfoParser;

/**
 * 認証ACL機能利用可否を管理する
 */
public class AclSettingEnableManager  {
    /** タグ */
    private static final String TAG = "Auth:AclEnaMan";

    /** ACL設定可否：未設定 */
    public static final int STATE_UNKNOWN = 0;
    /** ACL設定可否：ACL設定可能 */
    public static final int STATE_ENABLE = 1;
    /** ACL設定可否：ACL設定不可能 */
    public static final int STATE_DISABLE = 2;

    /** RESOURCE_OBJECTパラメータID */
    private static final String EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

    /** 認証ACL機能利用可否通知 Intent Action Name */
    private static final String NOTIFY_ACL_SETTING_ENABLE
                                = "jp.co.velralio.advop.auth.NOTIFY_ACL_SETTING_ENABLE";
    /** Intent Key 利用可否 */
    private static final String ENABLE = "ENABLE";

    /** AplAclManager */
    private AplAclManager mAplAclManager = null;
    /** AclUserInfoManager */
    private AclUserInfoManager mAclUserInfoManager = null;
    /** ACL設定可否 */
    private int isEnableAclSetting = STATE_UNKNOWN;
    /** ACL設定可否：本体情報 */
    private int isEnableAclSettingByEquipment = STATE_UNKNOWN;
    /** ACL設定可否：管理者認証設定 */
    private int isEnableAclSettingByAdminAuthSetting = STATE_UNKNOWN;
    /** ACL設定可否：ユーザ認証設定  */
    private int isEnableAclSettingByUserAuthSetting = STATE_UNKNOWN;
    /** アプリケーション機能制限取得API実行結果 */
    private int mIsEnabledCtlAplAcl = STATE_UNKNOWN;

    /**
     * コンストラクタ
     * @param manager AplAclManager
     * @param userManager AclUserInfoManager
     */
    public AclSettingEnableManager(AplAclManager manager,
                                   AclUserInfoManager userManager) {
        mAplAclManager = manager;
        mAclUserInfoManager = userManager;
    }

    /**
     * ACL設定可否を返します。
     *
     * @return true:設定可 false:設定不可
     */
    public boolean isAclSettingEnabled() {
        // True only if equipment and app ACL permission are both ENABLE (through
        // isAppAclFunctionEnabled) and both auth settings are ENABLE. Any STATE_UNKNOWN input
        // gives false; for example, equipment ENABLE, app ACL ENABLE and user setting UNKNOWN
        // returns false.
        boolean enable = true;
        if (!isAppAclFunctionEnabled()
                || isEnableAclSettingByAdminAuthSetting != STATE_ENABLE
                || isEnableAclSettingByUserAuthSetting != STATE_ENABLE) {
            enable = false;
            Log.i(TAG, "isAclSettingEnabled:" + enable);
        } else {
            Log.i(TAG, "isAclSettingEnabled:" + enable);
        }
        return enable;
    }

    /**
     * ACL設定可否を返します。
     * この値は、ACL設定可否が確定するまで、STATE_UNKNOWNが格納されます。
     *
     * @return STATE_UNKNOWN:未設定 STATE_ENABLE:設定可能 STATE_DISABLE:設定不可
     */
    public int getAclSettingEnabled() {
        Log.i(TAG, "getAclSettingEnabled "
                +  "state(0:unknown, 1:enable, 2:disable):" + isEnableAclSetting);
        return isEnableAclSetting;
    }

    /**
     * ACL設定可否を登録します。
     * @param enable 設定可否
     */
    private void setAclSettingEnabled(int enable) {
        Log.i(TAG, "setAclSettingEnabled:" + enable);
        isEnableAclSetting = enable;
    }

    /**
     * 管理者認証設定状態による設定可否保持処理
     * @param authInfo 認証機能設定情報
     */
    private void setEnableAclSettingByAuthSetting(AuthInfo authInfo) {

        // Gives the admin input ENABLE or DISABLE, never UNKNOWN, so after the first setAuthInfo
        // call this input counts as known.
        if (AuthInfoUtils.isMachineAdminAuthEnabled(authInfo)) {
            isEnableAclSettingByAdminAuthSetting = STATE_ENABLE;
        } else {
            isEnableAclSettingByAdminAuthSetting = STATE_DISABLE;
        }

        Log.i(TAG, "setEnableAclSettingByAuthSetting:" + isEnableAclSettingByAdminAuthSetting);
    }

    /**
     * ユーザ認証設定状態による設定可否保持処理
     * @param authInfo 認証機能設定情報
     */
    private void setEnableAclSettingByUserAuthSetting(AuthInfo authInfo) {
        if (AuthInfoUtils.nowUserAuthManagement(authInfo)) {
            // ユーザ管理状態 ⇒ ON
            isEnableAclSettingByUserAuthSetting = STATE_ENABLE;
        } else {
            // ユーザ管理状態 ⇒ OFF
            isEnableAclSettingByUserAuthSetting = STATE_DISABLE;
        }

        Log.i(TAG, "setEnableAclSettingByUserAuthSetting "
                +  "isEnableAclSettingByUserAuthSetting:" + isEnableAclSettingByUserAuthSetting);
    }

    /**
     * リソース変改通知受信.
     * システムリソース「Sysconfig」変更通知処理
     *
     * @param context contexxt
     * @param intent Resourceコンテキスト
     */
    public void receiveChangeResourceSysconfig(Context context, Intent intent) {
        // システムリソース設定情報取得
        Sysconfig sysconfig = (Sysconfig) intent.getSerializableExtra(EXTRA_KEY_RESOURCE_OBJECT);

        // With no Sysconfig in the intent, the equipment state keeps its previous value and no
        // change check runs.
        if (sysconfig == null) {
            Log.e(TAG, "Sysconfig is empty.");
        } else {

            // HDD接続状態を取得
            boolean hddStatus = (sysconfig.getHddConnect().intValue() == 1);

            // uSD接続状態を取得
            // 本体情報取得APIにuSD情報がない場合、uSDなしとする
            boolean uSdStatus = false;

            // The microSD flag is read only when the ext info map is present; without the map it
            // stays false, which counts as no microSD.
            HashMap<String, Object> extInfo = sysconfig.getExtInfo();
            if (extInfo != null) {
                uSdStatus = (SysconfigExtInfoParser.microSdExist(sysconfig).intValue() == 1);
            }
            Log.i(TAG, "onRcv HDD:" + hddStatus + ", uSD:" + uSdStatus);

            // HDDまたはuSDが実装されている場合に設定可能とする
            boolean equipmentStatus = (hddStatus || uSdStatus);

            // 機器構成による設定可否保持
            setEnableAclSettingByEquipment(equipmentStatus);

        }
    }

    /**
     * 機器構成による設定可否保持
     * @param enable 設定可否
     */
    private void setEnableAclSettingByEquipment(boolean enable) {
        Log.i(TAG, "setEnableAclSettingByEquipment enable:" + enable);
        // Either storage device is enough. For example, HDD 0 with microSD 1 still gives
        // STATE_ENABLE.
        if (enable) {
            isEnableAclSettingByEquipment = STATE_ENABLE;
        } else {
            isEnableAclSettingByEquipment = STATE_DISABLE;
        }

        checkAclSettingChanged();
    }

    /**
     * 機器構成による設定可否取得
     * @return isEnableAclSettingByEquipment 設定可否
     */
    public int getEnableAclSettingByEquipment() {
        return isEnableAclSettingByEquipment;
    }

    /**
     * リソース変改通知受信.
     * アプリケーション機能制限取得APIによるアプリケーション制御変更許可設定を保持する。
     *
     * @param authDeviceStatus AuthDeviceStatusオブジェクト
     */
    public void receiveAuthDeviceStatus(AuthDeviceStatus authDeviceStatus) {
        Log.i(TAG, "onRcv[DID_CHANGE_RESOURCE.AuthDeviceStatus] [" + authDeviceStatus + "]");

        // A null status leaves the app ACL input unchanged, so it can stay STATE_UNKNOWN and block
        // the change check.
        if (authDeviceStatus == null) {
            Log.e(TAG, "AuthDeviceStatus is empty.");
        } else {
            // アプリケーション制御変更許可設定による設定可否保持
            if (1 == authDeviceStatus.getAppAcl()) {
                setIsEnabledCtlAplAcl(STATE_ENABLE);
            } else {
                // 値域チェックは不要とする
                setIsEnabledCtlAplAcl(STATE_DISABLE);
            }
        }
    }

    /**
     * アプリケーション制御変更許可設定状態による設定可否保持処理
     *
     * @param isEnabledCtlAplAcl 本体からの認証ACL機能利用可否
     */
    private void setIsEnabledCtlAplAcl(int isEnabledCtlAplAcl) {
        Log.d(TAG, "setIsEnabledCtlAplAcl[" + isEnabledCtlAplAcl + "] previous[" + mIsEnabledCtlAplAcl + "]");
        // Re-evaluates only on a real change, so repeated identical statuses trigger no recheck.
        if (mIsEnabledCtlAplAcl != isEnabledCtlAplAcl) {
            mIsEnabledCtlAplAcl = isEnabledCtlAplAcl;

            // 認証ACL機能の利用可否が確定したため、利用可否をユーザ認証関連で持ちなおす
            checkAclSettingChanged();
        }
    }

    /**
     * 認証ACL機能利用通知
     * @param context コンテキスト
     * @param intent 受信Intent
     */
    public void notifyAclFunctionEnabled(Context context, Intent intent) {
        Intent intentNotify = new Intent();
        intentNotify.setAction(NOTIFY_ACL_SETTING_ENABLE);

        // Broadcasts only the equipment and app ACL part. The auth settings used by
        // isAclSettingEnabled are not part of this value.
        boolean enable = isAppAclFunctionEnabled();

        intentNotify.putExtra(ENABLE, enable);

        Log.i(TAG, "send[NOTIFY_ACL_SETTING_ENABLE] enable[" + enable + "]");
        // A sticky broadcast keeps the last value, so receivers that register later still get the
        // current state.
        context.sendStickyBroadcast(intentNotify);
    }

    /**
     * アプリ単位アクセス制限機能の利用可否を取得する。
     * （本体情報、アプリケーション制御変更許可設定のいずれも利用可能な場合）
     *
     * @return true:利用可能 false:利用不可能
     */
    public boolean isAppAclFunctionEnabled() {
        Log.d(TAG, "isAppAclFunctionEnabled "
                   + "equipment[" + isEnableAclSettingByEquipment + "] "
                   + "ctlAplAcl[" + mIsEnabledCtlAplAcl + "]");

        // Returns false while either input is still STATE_UNKNOWN.
        return ((isEnableAclSettingByEquipment == STATE_ENABLE)
                && (mIsEnabledCtlAplAcl == STATE_ENABLE));
    }

    /**
     * 認証機能情報設定.
     *
     * @param info 認証機能設定情報
     */
    public void setAuthInfo(AuthInfo info) {
        // 認証機能設定状態による設定可否保持
        setEnableAclSettingByAuthSetting(info);

        // ユーザ認証設定状態による設定可否保持処理
        setEnableAclSettingByUserAuthSetting(info);

        // The two auth inputs are updated before this single check, so the change check sees both
        // new values together.
        checkAclSettingChanged();
    }

    /**
     * 「ACL設定状態の変化」を検知し、アプリが必要な処理を実施する
     *
     */
    private void checkAclSettingChanged() {
        // Returns early until every input has arrived, so no partial result is recorded or sent.
        if (isEnableAclSettingByEquipment == STATE_UNKNOWN
                || isEnableAclSettingByAdminAuthSetting == STATE_UNKNOWN
                || isEnableAclSettingByUserAuthSetting == STATE_UNKNOWN
                || mIsEnabledCtlAplAcl == STATE_UNKNOWN) {
            // 「ACL設定状態の変化」を検知しない
            return;
        }

        int preAclUserEnable = getAclSettingEnabled();
        boolean nowAclUserEnable = isAclSettingEnabled();

        // No change is detected only when the recorded state already matches the new result. From
        // STATE_UNKNOWN neither case matches, so the first full evaluation always records a result
        // and notifies AplAclManager.
        if ((preAclUserEnable == STATE_ENABLE && nowAclUserEnable)
                || (preAclUserEnable == STATE_DISABLE && !nowAclUserEnable)) {
            // 「ACL設定状態の変化」を検知しない
            return;
        }

        // Both branches end by calling notifyAclSettingEnableChanged on AplAclManager once a
        // transition has been detected.
        if (nowAclUserEnable) {
            setAclSettingEnabled(STATE_ENABLE);

            if (mAclUserInfoManager.getDataUpdateState() == 0) {
                // 現在「未取得TopMFPユーザ登録」状態であることを確認
                // 「ACL設定状態の変化」を検知した場合、その時点で「Enable App OFFリスト」を
                // 生成する（ユーザまで無効扱いとなるのため、Enable Appをクリアとする）
                mAclUserInfoManager.makeDisableAppList();
            }

        } else {

            setAclSettingEnabled(STATE_DISABLE);

            // Unlike the enable path, the disable path builds the list only if AplAclManager
            // reports that the TopMFP icon registration has been received.
            if ((mAclUserInfoManager.getDataUpdateState() == 0)
                    && mAplAclManager.isTopMfpIconRegisteredReceived()) {

                // 現在「未取得TopMFPユーザ登録」状態であることを確認
                // 「ACL設定状態の変化」を検知した場合、その時点で「Enable App OFFリスト」を
                // 生成する（ユーザまで無効扱いとなるのため、Enable Appをクリアとする）
                mAclUserInfoManager.makeDisableAppList();
            }
        }

        // 他アプリのアプリ単位アクセス制限機能利用可否に変化が生じたことを通知する
        mAplAclManager.notifyAclSettingEnableChanged();

    }
}
