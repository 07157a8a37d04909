/*
 * Collects pending ACL changes per component and applies them in three batches. Each batch first
 * writes the database through AclUserInfoManager. Only when that call returns 0 does it save every
 * setting to AclSettingPrefs between initEditor and commit and update the limited and unlimited
 * maps shared with the caller. Limited and default-change entries move into the limited map, and
 * unlimited entries move into the unlimited map. A non-zero result is returned as is and leaves
 * prefs and maps untouched.
 */
package jp.co.velralio.advop.auth.common.acl;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velralio.advop.auth.common.acl.AplAclManager.AclSetting;

public class SetAclListOperation {

	private static final String TAG = SetAclListOperation.class.getSimpleName();

	/**
	 * Pending limited components, keyed by component name. Each is saved to prefs and put into the
	 * limited map after a successful insert.
	 */
	private HashMap<String, AclSetting> mInsertAclMap = new HashMap<String, AclSetting>();
	/**
	 * Column per component name with value 1 or 0. It is passed whole to insertAplInfoTable.
	 */
	private ContentValues mInsertContentValue = new ContentValues();

	private HashMap<String, AclSetting> mDeleteAclMap = new HashMap<String, AclSetting>();
	/**
	 * Receives names from both addLimitedApl and addUnlimitedApl, so doAddUnlimitedApl deletes
	 * rows for limited components too. Its prefs and map loop covers only mDeleteAclMap.
	 */
	private List<String> mDeleteComponentNameList = new ArrayList<String>();

	private HashMap<String, AclSetting> mUpdateAclMap = new HashMap<String, AclSetting>();
	private HashMap<String, Boolean> mUpdateAclList = new HashMap<String, Boolean>();

	private AclUserInfoManager mAclUserInfoManager = null;

	private AclSettingPrefs mAclSettingPrefs = null;
	private ConcurrentHashMap<String, AclSetting> mAclSettingLimitedMap = null;
	private HashMap<String, AclSetting> mAclSettingUnlimitedMap = null;

	public SetAclListOperation(AclUserInfoManager aclUserInfoManager,
			AclSettingPrefs aclSettingPrefs,
			ConcurrentHashMap<String, AclSetting> aclSettingLimitedMap,
			HashMap<String, AclSetting> aclSettingUnlimitedMap) {
		this.mAclUserInfoManager = aclUserInfoManager;
		this.mAclSettingPrefs = aclSettingPrefs;
		this.mAclSettingLimitedMap = aclSettingLimitedMap;
		this.mAclSettingUnlimitedMap = aclSettingUnlimitedMap;
	}

	public void addLimitedApl(String componentName, AclSetting setting) {
		// The stored value is 1 when the setting's default is true, else 0. For example, a
		// default-true component "a/b" adds a/b=1 to the ContentValues.
		int join = 0;
		if (setting.getDefaultValue()) {
			join = 1;
		}
		// Also queued for deletion, so its existing row can be removed by doAddUnlimitedApl.
		mDeleteComponentNameList.add(componentName);
		mInsertAclMap.put(componentName, setting);
		mInsertContentValue.put(componentName, join);
	}

	public void addUnlimitedApl(String componentName, AclSetting setting) {
		mDeleteAclMap.put(componentName, setting);
		mDeleteComponentNameList.add(componentName);
	}

	public void addDefaultAclChangeApl(String componentName, AclSetting setting) {
		mUpdateAclMap.put(componentName, setting);
		mUpdateAclList.put(componentName, setting.getDefaultValue());
	}

	public int doAddLimitedApl() {

		Log.i(TAG, "doAddLimitedApl count[" + mInsertAclMap.size() + "]");

		int ret = 0;
		// With nothing queued, no database call is made and 0 is returned.
		if (mInsertAclMap.size() > 0) {
			ret = mAclUserInfoManager.insertAplInfoTable(mInsertContentValue);
			if (ret == 0) {
				mAclSettingPrefs.initEditor();

				for (Entry<String, AclSetting> entry : mInsertAclMap
						.entrySet()) {
					String componentName = entry.getKey();
					AclSetting setting = entry.getValue();
					mAclSettingPrefs.saveAclSetting(componentName,
							setting.getAclSetting());
					mAclSettingLimitedMap.put(componentName, entry.getValue());
					// Removing it from the unlimited map keeps the component from being listed in
					// both maps after this batch.
					mAclSettingUnlimitedMap.remove(componentName);
				}
				mAclSettingPrefs.commit();
			}
		}

		return ret;
	}

	public int doAddUnlimitedApl(List<String> aclList, Set<String> unavailableLegacyAppComponentNames) {

		Log.i(TAG, "doAddUnlimitedApl deleteMapCount[" + mDeleteAclMap.size()
				+ "] deleteCount[" + mDeleteComponentNameList.size() + "]");

		int ret = 0;
		// Gated on the name list rather than mDeleteAclMap. Limited-only additions still trigger
		// the delete, followed by a commit with no saved settings.
		if (mDeleteComponentNameList.size() > 0) {
			ret = mAclUserInfoManager.deleteAplInfo(mDeleteComponentNameList);
			if (ret == 0) {
				mAclSettingPrefs.initEditor();

				for (Entry<String, AclSetting> entry : mDeleteAclMap.entrySet()) {
					String componentName = entry.getKey();
					AclSetting setting = entry.getValue();
					mAclSettingPrefs.saveAclSetting(componentName,
							setting.getAclSetting());
					mAclSettingUnlimitedMap.put(componentName, entry.getValue());
					mAclSettingLimitedMap.remove(componentName);

					// An unavailable component under the legacy app manager package is dropped
					// from the caller's aclList and from the unlimited map just after being put
					// there. Its prefs entry is still saved.
					if (componentName
							.startsWith("jp.co.velralio.advop.legacyappmanager/")
							&& unavailableLegacyAppComponentNames
									.contains(componentName)) {
						Log.i(TAG, "mAclList remove["
								+ componentName + "]");
						Log.d(TAG, "mAclList before:"
								+ aclList);
						aclList.remove(componentName);
						
						mAclSettingUnlimitedMap.remove(componentName);
						Log.d(TAG, "mAclList after:"
								+ aclList);
					}

				}
				mAclSettingPrefs.commit();
			}
		}

		return ret;
	}

	public int doAddDefaultAclChangeApl(long entryId) {

		Log.i(TAG, "doAddDefaultAclChangeApl count[" + mUpdateAclMap.size()
				+ "]");

		int ret = 0;
		if (mUpdateAclMap.size() > 0) {
			// Each component's default boolean is sent as its new value for entryId.
			ret = mAclUserInfoManager.updateAclInfoTable(entryId, mUpdateAclList);
			if (ret == 0) {
				mAclSettingPrefs.initEditor();

				for (Entry<String, AclSetting> entry : mUpdateAclMap
						.entrySet()) {
					String componentName = entry.getKey();
					AclSetting setting = entry.getValue();
					mAclSettingPrefs.saveAclSetting(componentName,
							setting.getAclSetting());
					mAclSettingLimitedMap.put(componentName, entry.getValue());
					mAclSettingUnlimitedMap.remove(componentName);
				}
				mAclSettingPrefs.commit();
			}
		}

		return ret;
	}
}
