/*
 * Drives the service's access-list broadcasts on a booted test device and holds the helpers that
 * the ACL tests share. boot installs two launcher apps before starting the service. setAclList,
 * appAcl and topIconsRegistered each send one input and call DeviceHost.run, so the service has
 * handled it before the test reads anything back. Results are read from three places: the
 * broadcasts recorded for the app (last), the personalization provider's aclInfo rows (aclRows),
 * and the Acl_Setting shared preferences.
 */
package jp.co.velralio.advop.auth.common.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import stub.device.CatsDevice;
import stub.device.PersonalizationAclProvider;

/** The app access list jobs (common/acl), from the service as boot starts it. */
@RunWith(DeviceRunner.class)
public class AclTest {

    /**
     * Prefix of the service's own actions; each test appends the action name to it.
     */
    static final String A = "jp.co.velralio.advop.auth.";
    /**
     * Flattened package/class names, split by ComponentName.unflattenFromString in install and
     * used as keys in the ACL_INFO maps, the provider rows and the preference entries.
     */
    static final String SCAN = "com.example.scan/com.example.scan.ScanActivity";
    static final String COPY = "com.example.copy/com.example.copy.CopyActivity";
    /**
     * Key under which the legacy app started as "1" appears in GET_ACL_LIST results.
     */
    private static final String LEGACY_COPY = "jp.co.velralio.advop.legacyappmanager/1";

    /** Boots with two launcher apps (Scan, Copy) installed. */
    static Application boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(app, SCAN, "Scan");
        install(app, COPY, "Copy");
        // The apps are installed first, so they are already in the package manager when the
        // service starts.
        return DeviceHost.boot();
    }

    /**
     * Registers the package, its activity and a MAIN/LAUNCHER filter with Robolectric's package
     * manager, so the activity resolves as a launcher app. nonLocalizedLabel is what GET_ACL_LIST
     * reports as ACTIVITY_NAME, for example "Scan".
     */
    private static void install(Application app, String component, String label) {
        ComponentName name = ComponentName.unflattenFromString(component);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = name.getPackageName();
        activity.name = name.getClassName();
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = name.getPackageName();
        PackageInfo info = new PackageInfo();
        info.packageName = name.getPackageName();
        info.applicationInfo = activity.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** The settings app's SET_ACL_LIST: each app limited with that default usability, else unlimited. */
    static Intent setAclList(Application app, String... componentAndDefault) {
        HashMap<String, HashMap<String, String>> acl = new HashMap<>();
        // Arguments come in component/default pairs, and an odd count would read past the end of
        // the array. A null default makes the app unlimited: (SCAN, null) gives ACL_SETTING
        // unlimited with DEFAULT_USABLE null.
        for (int i = 0; i < componentAndDefault.length; i += 2) {
            HashMap<String, String> setting = new HashMap<>();
            setting.put("ACL_SETTING", componentAndDefault[i + 1] == null ? "unlimited" : "limited");
            setting.put("DEFAULT_USABLE", componentAndDefault[i + 1]);
            acl.put(componentAndDefault[i], setting);
        }
        // REQUEST_ID r2 is echoed back in the answer. The caller reads that answer from the last
        // SET_ACL_LIST_RESULT once run has let the service reply.
        app.sendBroadcast(new Intent(A + "SET_ACL_LIST").putExtra("REQUEST_ID", "r2").putExtra("ACL_INFO", acl));
        DeviceHost.run();
        return last(app, A + "SET_ACL_LIST_RESULT");
    }

    /** The device's AuthDeviceStatus with that appAcl (1 lets apps be limited). */
    static void appAcl(int value) {
        HashMap<String, Object> status = new HashMap<>();
        status.put("appAcl", (double) value);
        // Published as the AuthDeviceStatus resource, then run so the service has applied it
        // before the caller checks anything.
        CatsDevice.publish("AuthDeviceStatus", status);
        DeviceHost.run();
    }

    /** The launcher's TOP_MFPICON_REGISTED; the sticky NOTIFY_ACL_SETTING_ENABLE's ENABLE. */
    static boolean topIconsRegistered(Application app) {
        app.sendBroadcast(new Intent("com.android.launcher.action.TOP_MFPICON_REGISTED"));
        DeviceHost.run();
        // Reads the sticky NOTIFY_ACL_SETTING_ENABLE; ENABLE counts as false when the extra is
        // absent.
        return app.registerReceiver(null, new IntentFilter(A + "NOTIFY_ACL_SETTING_ENABLE")).getBooleanExtra("ENABLE", false);
    }

    /**
     * Searches the app's recorded broadcasts from newest to oldest and returns the latest one with
     * that action, or null when none was sent. The record holds the tests' own sends as well as
     * the service's.
     */
    static Intent last(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The provider's aclInfo rows as "entryId componentName aclInfo". */
    static List<String> aclRows(Application app) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(PersonalizationAclProvider.ACL_INFO,
                new String[] {"entryId", "componentName", "aclInfo"}, null, null, "componentName, entryId")) {
            while (c.moveToNext()) {
                // Each row becomes, for example, "-2
                // com.example.copy/com.example.copy.CopyActivity 1".
                rows.add(c.getLong(0) + " " + c.getString(1) + " " + c.getInt(2));
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> aclInfo(Intent intent) {
        return (Map<String, Map<String, String>>) intent.getSerializableExtra("ACL_INFO");
    }

    @Test
    public void getAclListReportsInstalledAndStartedLegacyApps() throws Exception {
        Application app = boot();
        // Marks legacy apps 1 and 3 as started before the list is requested.
        app.sendBroadcast(new Intent("jp.co.velralio.advop.legacyappmanager.action.BOOT_SHORTCUT")
                .putExtra("1", true).putExtra("3", true));
        app.sendBroadcast(new Intent(A + "GET_ACL_LIST").putExtra("REQUEST_ID", "r1").putExtra("LANGUAGE", "en")
                .putExtra("REQUEST_ACTIBITY_NAME", true));
        DeviceHost.run();
        Intent result = last(app, A + "GET_ACL_LIST_RESULT");
        assertEquals("r1", result.getStringExtra("REQUEST_ID"));
        Map<String, Map<String, String>> info = aclInfo(result);
        // the legacy printer (…/3) is never access-limited
        assertEquals(3, info.size());
        assertEquals("Scan", info.get(SCAN).get("ACTIVITY_NAME"));
        // Scan has no access list yet, so it is reported as unlimited.
        assertEquals("unlimited", info.get(SCAN).get("ACL_SETTING"));
        // Legacy app 1 takes its name from the service's legacy_copy string, not from a package
        // label.
        assertEquals(app.getString(jp.co.velralio.advop.auth.R.string.legacy_copy), info.get(LEGACY_COPY).get("ACTIVITY_NAME"));
    }

    @Test
    public void setAclListWritesProviderAndPrefs() throws Exception {
        Application app = boot();
        Intent result = setAclList(app, SCAN, "unusable", COPY, "usable");
        assertEquals(0, result.getIntExtra("RESULT", -1));
        assertEquals("r2", result.getStringExtra("REQUEST_ID"));
        assertEquals("unusable", aclInfo(result).get(SCAN).get("DEFAULT_USABLE"));
        assertEquals("usable", aclInfo(result).get(COPY).get("DEFAULT_USABLE"));
        // usable is stored as 1 and unusable as 0, both under entryId -2.
        assertEquals(List.of("-2 " + COPY + " 1", "-2 " + SCAN + " 0"), aclRows(app));
        // The Acl_Setting preference holds 1 for an app while it is limited.
        assertEquals(1, app.getSharedPreferences("Acl_Setting", 0).getInt(SCAN, 0));

        result = setAclList(app, SCAN, null);
        assertEquals("unlimited", aclInfo(result).get(SCAN).get("ACL_SETTING"));
        assertEquals(List.of("-2 " + COPY + " 1"), aclRows(app));
        // The value becomes 2 once the app is set unlimited, and its provider row is dropped while
        // Copy's row stays.
        assertEquals(2, app.getSharedPreferences("Acl_Setting", 0).getInt(SCAN, 0));
    }

    @Test
    public void deviceWithHddAndAppAclEnablesAcl() throws Exception {
        Application app = boot();
        appAcl(1);
        // With appAcl 1 and the booted device's configuration, the launcher's registration turns
        // ACL on.
        assertTrue(topIconsRegistered(app));
    }

    @Test
    public void appAclInfoGetSetsItOnTheDeviceAndReturnsHome() throws Exception {
        Application app = boot();
        // The service answers a null AppAclInfoGet asynchronously, so the test waits for the
        // return-home broadcast.
        CatsDevice.publish("AppAclInfoGet", null);
        String home = "jp.co.velralio.advop.legacyappmanager.INT_MODE_RETURN_HOME";
        assertTrue(DeviceHost.await(() -> last(app, home) != null));
        // setAppAclInfo was reported to the device exactly once.
        assertEquals(1, CatsDevice.reported("setAppAclInfo"));
        assertTrue(last(app, home).getBooleanExtra("return_home", false));
        assertEquals(app.getPackageName(), last(app, home).getStringExtra("package"));
    }

    @Test
    public void packageRemovalDropsItsAccessList() throws Exception {
        Application app = boot();
        setAclList(app, SCAN, "unusable", COPY, "usable");
        // Only the removed package's entries go: Scan's provider row and preference are removed
        // while Copy's row stays.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.scan")));
        DeviceHost.run();
        assertEquals(List.of("-2 " + COPY + " 1"), aclRows(app));
        assertFalse(app.getSharedPreferences("Acl_Setting", 0).contains(SCAN));
    }

    @Test
    public void dataEraseWipesAccessListsAndAnswers() throws Exception {
        Application app = boot();
        setAclList(app, SCAN, "unusable");
        app.sendBroadcast(new Intent("jp.co.velralio.initialize.action.REQ_INIT_AUTH_INFO").putExtra("isDataEraseExecReq", true));
        DeviceHost.run();
        // The erase answers RES_INIT_AUTH_INFO with result true and leaves both the provider rows
        // and the Acl_Setting preferences empty.
        assertTrue(last(app, "jp.co.velralio.initialize.action.RES_INIT_AUTH_INFO").getBooleanExtra("result", false));
        assertTrue(aclRows(app).isEmpty());
        assertTrue(app.getSharedPreferences("Acl_Setting", 0).getAll().isEmpty());
    }
}
