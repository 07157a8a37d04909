/*
 * Checks, on a booted test device, which launcher apps the service puts in the disable list of its
 * sticky CER_STATE broadcast, and when ACL is turned on at all. Each test boots and sets the
 * device's appAcl and the access list through the AclTest helpers. It then changes a user's own
 * settings or the device state and reads the newest CER_STATE until it holds the expected list.
 * logIn and cerState are the shared reading path: logIn makes a user the logged-in one, and
 * cerState reads whichever CER_STATE was sent last.
 */
package jp.co.velralio.advop.auth.common.acl;

import static jp.co.velralio.advop.auth.common.acl.AclTest.COPY;
import static jp.co.velralio.advop.auth.common.acl.AclTest.SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;
import stub.device.PersonalizationAclProvider;

/** The rules the access list jobs rest on: the disable list for a user, and when ACL is enabled. */
@RunWith(DeviceRunner.class)
public class AclRulesTest {

    /** The device logs the user in; the disable list of the CER_STATE sent for it. */
    private static List<?> logIn(Application app, String name) throws Exception {
        DeviceUsers.setLoggedIn(DeviceUsers.byName(name));
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
        // Waits for a CER_STATE that names this user, so that a list left over from a previous
        // user or from the logged-out state is never taken as the answer.
        assertTrue(DeviceHost.await(() -> name.equals(cerState(app).getStringExtra("user_name"))));
        return (List<?>) cerState(app).getSerializableExtra("disable_app_list");
    }

    /**
     * Registering a null receiver returns the current sticky intent that matches the filter, here
     * the last CER_STATE sent, or null if none has been sent yet. It does not keep listening.
     */
    private static Intent cerState(Application app) {
        return app.registerReceiver(null, new IntentFilter(AclTest.A + "CER_STATE"));
    }

    @Test
    public void disableListIsAllLimitedAppsLoggedOutAndTheUsersOwnLoggedIn() throws Exception {
        Application app = AclTest.boot();
        AclTest.appAcl(1);
        // Scan's default is usable and Copy's is unusable, so the defaults alone would disable
        // only Copy.
        AclTest.setAclList(app, SCAN, "usable", COPY, "unusable");
        // the personalization app keeps alice's own (entry 2) settings
        ContentValues alice = new ContentValues();
        // Alice's own settings reverse the defaults: 0 marks Scan unusable and 1 marks Copy
        // usable, the same codes setAclList writes for unusable and usable.
        alice.put(SCAN, 0);
        alice.put(COPY, 1);
        app.getContentResolver().update(PersonalizationAclProvider.ACL_INFO.buildUpon()
                .appendQueryParameter("entryId", "2").build(), alice, null, null);
        // With nobody logged in, both limited apps are disabled, whatever their default usability.
        assertTrue(DeviceHost.await(() -> ((List<?>) cerState(app).getSerializableExtra("disable_app_list")).size() == 2));
        // Once alice is logged in, only her own entry counts, so Scan (set to 0) is the one app
        // disabled.
        assertEquals(List.of(SCAN), logIn(app, "alice"));
    }

    @Test
    public void noAppIsDisabledUntilTheDeviceAllowsAppAclThenTheDefaultUsersList() throws Exception {
        Application app = AclTest.boot();
        AclTest.setAclList(app, SCAN, "unusable", COPY, "usable");
        // While appAcl has not been set, even Scan, limited and unusable by default, is not
        // disabled.
        assertEquals(List.of(), logIn(app, "alice"));
        // the change is told at once: CER_STATE is sent again for her, with the default user's list
        // (she has no settings of her own)
        AclTest.appAcl(1);
        assertTrue(DeviceHost.await(() -> List.of(SCAN).equals(cerState(app).getSerializableExtra("disable_app_list"))));
    }

    @Test
    public void afterADataEraseNoAppIsDisabledForAUserWithoutOwnSettings() throws Exception {
        Application app = AclTest.boot();
        AclTest.appAcl(1);
        AclTest.setAclList(app, SCAN, "unusable");
        assertTrue(DeviceHost.await(() -> List.of(SCAN).equals(cerState(app).getSerializableExtra("disable_app_list"))));
        // The erase also clears the access lists, so Scan is no longer limited and bob's list
        // comes back empty.
        app.sendBroadcast(new Intent("jp.co.velralio.initialize.action.REQ_INIT_AUTH_INFO").putExtra("isDataEraseExecReq", true));
        DeviceHost.run();
        assertEquals(List.of(), logIn(app, "bob"));
    }

    @Test
    public void aclNeedsHddOrMicroSd() throws Exception {
        Application app = AclTest.boot();
        AclTest.appAcl(1);
        // appAcl is 1, but neither an HDD nor a microSD card is reported, so the launcher's icon
        // registration leaves ACL disabled.
        CatsDevice.publish("Sysconfig", CatsDevice.parse("Sysconfig", "{\"hddConnect\":0}"));
        DeviceHost.run();
        assertFalse(AclTest.topIconsRegistered(app));
        // A microSD card alone, with hddConnect still 0, is enough to enable it.
        CatsDevice.publish("Sysconfig", CatsDevice.parse("Sysconfig", "{\"hddConnect\":0,\"extInfo\":{\"microSdExist\":1}}"));
        DeviceHost.run();
        assertTrue(AclTest.topIconsRegistered(app));
    }
}
