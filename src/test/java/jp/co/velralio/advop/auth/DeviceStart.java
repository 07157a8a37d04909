/*
 * Used as a launcher, not a check: it boots the app through DeviceHost in the form chosen by the
 * system property form, then prints the running services, the windows added and every broadcast
 * sent. Nothing is asserted, so it passes whenever boot does not throw.
 */
package jp.co.velralio.advop.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stub.device.RestDevice;

/**
 * The start: boots the app under Robolectric as the device does (DeviceHost) and prints what it then
 * does. `mvn test -Dtest=DeviceStart` boots the default service; with -Dform=custom a login-UI
 * custom-auth app is installed first, so that boot picks AuthenticationService.
 */
@RunWith(DeviceRunner.class)
public class DeviceStart {

    @Test
    public void start() throws Exception {
        boolean custom = "custom".equals(System.getProperty("form"));
        Application app = custom ? DeviceHost.boot("login_ui") : DeviceHost.boot();
        if (custom) {
            // The result of await is ignored: after at most 10 s, whatever registrations exist are
            // printed, even if there are none.
            DeviceHost.await(() -> !RestDevice.registrations().isEmpty());
            System.out.println("registered on the REST device: " + RestDevice.registrations());
        }
        System.out.println("services running: " + DeviceHost.services().keySet());
        WindowManagerImpl wm = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // A window root without an id is named by its first child's id instead, which assumes
            // the root is a ViewGroup with at least one child.
            System.out.println("window: " + app.getResources().getResourceEntryName(view.getId() == View.NO_ID
                    ? ((android.view.ViewGroup) view).getChildAt(0).getId() : view.getId()));
        }
        // All broadcasts since the test began are printed in send order, with their extras.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
    }
}
