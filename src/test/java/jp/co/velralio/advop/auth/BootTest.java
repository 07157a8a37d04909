/*
 * Checks three boots through DeviceHost: the default boot, a boot with a login_ui custom-auth app
 * installed first, and a second BOOT_COMPLETED after the keep-alive alarm has fired. Each test
 * starts with DeviceHost.boot, which clears the services map and the device stubs, so no test sees
 * another's services or users.
 */
package jp.co.velralio.advop.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.velralio.advop.auth.cats.AuthService;
import stub.device.RestDevice;

/** The start: boot reaches the running service, its receivers registered and the login ready. */
@RunWith(DeviceRunner.class)
public class BootTest {

    @Test
    public void bootRunsAuthServiceReadyToLogIn() throws Exception {
        Application app = DeviceHost.boot();
        // DeviceHost only counts services that its run loop created, so exactly one entry means
        // boot started a single service.
        assertEquals(1, DeviceHost.services().size());
        assertNotNull(DeviceHost.service(AuthService.class));
        // A non-empty receiver list means a receiver for the login trigger action, written exactly
        // as the app uses it, is registered at that point.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("jp.co.velralio.advop.banner.DISPLAY_LOGIN ")).isEmpty());
        // getBroadcastIntents holds every broadcast the app sent since the test began, so one
        // CER_STATE among them shows the service announced its state during boot.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "jp.co.velralio.advop.auth.CER_STATE".equals(i.getAction())));
    }

    @Test
    public void bootWithCustomAuthAppRunsAuthenticationServiceRegisteredOnTheDevice() throws Exception {
        DeviceHost.boot("login_ui");
        assertEquals(1, DeviceHost.services().size());
        assertNotNull(DeviceHost.service(AuthenticationService.class));
        // The registration reaches RestDevice from the app's background threads, so a single run
        // would not be enough; await keeps running the host for up to 10 s until it shows.
        assertTrue(DeviceHost.await(() -> RestDevice.registrations().values().stream()
                .anyMatch(types -> types.contains("login_ui"))));
    }

    @Test
    public void bootAfterTheKeepAliveAlarmFiredKeepsOneAlarm() throws Exception {
        Application app = DeviceHost.boot();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // fireAlarm delivers the next scheduled alarm's intent, and the following run lets any
        // service it starts handle it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        DeviceHost.run();
        // The second BOOT_COMPLETED is sent directly rather than through boot(), so the stubs and
        // the services map are kept and the same service gets a second start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        DeviceHost.run();
        // One scheduled alarm after two boots and a fired alarm shows the alarm is replaced each
        // time, not added.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
