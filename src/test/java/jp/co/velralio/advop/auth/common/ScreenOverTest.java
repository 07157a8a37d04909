/*
 * Tests login screens shown over other apps and keyboard input the device asks for over its legacy
 * UI. Each test boots through DeviceHost and drives the service with broadcasts, CatsDevice
 * publications and RestDevice events. It then checks what DeviceHost.shown reports, what
 * CatsDevice recorded and which REST requests were made. Helpers share the app field and follow
 * each broadcast or publication with DeviceHost.run.
 */
package jp.co.velralio.advop.auth.common;

import static jp.co.velralio.advop.auth.DeviceHost.sent;
import static jp.co.velralio.advop.auth.DeviceHost.shown;
import static jp.co.velralio.advop.auth.DeviceHost.type;
import static jp.co.velralio.advop.auth.DeviceHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import jp.co.velralio.advop.auth.R;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;
import stub.device.RestDevice;

/** Login screens over an SDK app (AuthScreenOverAppManager) and keyboard input over the legacy UI (AuthScreenOverLegacyUiManager). */
@RunWith(DeviceRunner.class)
public class ScreenOverTest {

    private static final String A = "jp.co.velralio.advop.auth.";
    /**
     * The broadcast loggedOut waits for, with state "logout", to know the service has seen the
     * device's auth service started with nobody logged in.
     */
    private static final String STATE_CHANGED = "jp.co.velralio.advop.authentication.AUTH_SERVICE_STATE_CHANGED";
    private Application app;

    /** An app asks for the login screen; the user's login on it logs in on the device and closes it. */
    @Test
    public void loginScreenOverAnAppLogsIn() throws Exception {
        bootLoggedOut();
        send(A + "DISPLAY_LOGIN_SCREEN");
        assertTrue(DeviceHost.await(() -> shown(R.id.textArea_username)));
        type(R.id.textArea_username, "alice");
        type(R.id.textArea_password, "alice123");
        view(R.id.bt_ok).performClick();
        assertTrue(DeviceHost.await(() -> DeviceUsers.loggedIn() != null && !shown(R.id.textArea_username)));
        assertEquals("alice", DeviceUsers.loggedIn().name);
    }

    /** Shown only once the device's auth service is logged out; CANCEL_DISPLAY_LOGIN_SCREEN closes it and says so. */
    @Test
    public void screenOverAnAppOnlyWhileLoggedOutAndClosedOnCancel() throws Exception {
        bootReady();
        send(A + "DISPLAY_LOGIN_SCREEN");
        // Before the device has reported its auth service as logged out the same request shows
        // nothing; only after loggedOut does it open the screen.
        assertFalse(shown(R.id.bt_ok));
        loggedOut();
        send(A + "DISPLAY_LOGIN_SCREEN");
        assertTrue(shown(R.id.bt_ok));
        send(A + "CANCEL_DISPLAY_LOGIN_SCREEN");
        assertFalse(shown(R.id.bt_ok));
        assertNotNull(sent(A + "NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN"));
    }

    /** The device asks for the IC card's PIN (authDialogRequest): the PIN screen over the app answers it. */
    @Test
    public void icCardPinOverAnAppAnswersTheDevicesDialog() throws Exception {
        bootLoggedOut();
        CatsDevice.set("AuthInfo", "{\"admin\":19,\"auth_dev\":1}");
        // The new AuthInfo is published while running, so the service switches to IC card login
        // without a reboot, as the IC button shows.
        CatsDevice.publish("AuthInfo", CatsDevice.get("AuthInfo"));
        DeviceHost.run();
        send(A + "DISPLAY_LOGIN_SCREEN");
        assertTrue(shown(R.id.bt_loginIC));
        // A REST authDialogRequest event with requestID d1 and dialog_pin opens the PIN field; the
        // answer is posted to authDialogInputParameter carrying the PIN and that request id.
        RestDevice.sendEvent("{\"id\":\":2\",\"subscriptionId\":\"\",\"event\":\"authDialogRequest\",\"date\":\"2026-01-01T00:00:00Z\","
                + "\"data\":{\"authDialogRequest\":{\"requestID\":\"d1\",\"display\":true,\"dialogType\":\"dialog_pin\"}}}");
        assertTrue(DeviceHost.await(() -> shown(R.id.text_icc_pin)));
        type(R.id.text_icc_pin, "1234");
        view(R.id.bt_icc_pin_done).performClick();
        assertTrue(DeviceHost.await(() -> RestDevice.lastRequest("POST /rws/system/authEx/authDialogInputParameter") != null));
        String answer = RestDevice.lastRequest("POST /rws/system/authEx/authDialogInputParameter");
        assertTrue(answer, answer.contains("1234") && answer.contains("d1"));
    }

    /** With the color-mode custom UI the app's request forces the custom UI's screen; its cancel closes it. */
    @Test
    public void colorModeCustomUiIsForcedAndCancelledByIt() throws Exception {
        // With the extra ui.ColorModeAuth kind the built-in screen stays closed. The request
        // instead forces the custom UI with disp true, and the custom UI's cancel sends disp false
        // and the cancel notice.
        bootLoggedOut("ui.ColorModeAuth");
        send(A + "DISPLAY_LOGIN_SCREEN");
        assertFalse(shown(R.id.bt_ok));
        assertTrue(sent(A + "custom.ui.SYS_NOTIFY_FORCE_DISP_AUTH_SCREEN").getBooleanExtra("disp", false));
        send(A + "custom.ui.NOTIFY_CANCEL_FORCE_DISP_AUTH_SCREEN");
        assertFalse(sent(A + "custom.ui.SYS_NOTIFY_FORCE_DISP_AUTH_SCREEN").getBooleanExtra("disp", true));
        assertNotNull(sent(A + "NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN"));
    }

    /** The device asks for a password over its legacy UI; Done sends the typed text to CATS. */
    @Test
    public void passwordTypedOverTheLegacyUiGoesToCats() throws Exception {
        app = DeviceHost.boot();
        // inputType 2 shows the password field over the legacy UI; Done reports (0, "secret", 0)
        // and closes it.
        dispMode(2);
        type(R.id.text_lui_password, "secret");
        view(R.id.bt_lui_password_done).performClick();
        assertTrue(awaitKeyboardInput(0, "secret", 0));
        assertTrue(DeviceHost.await(() -> !shown(R.id.text_lui_password)));
    }

    /**
     * Cancel answers (1, "", 0); the LCD going off answers (1, "", 1); the device's SkbTimerClose closes with no
     * answer; over another auth screen nothing is shown and (1, "", 1) answers.
     */
    @Test
    public void legacyUiInputEndsByCancelLcdOffOrTheDevicesTimer() throws Exception {
        app = DeviceHost.boot();
        // inputType 1 shows the user ID field, 3 the PIN field and 0 the software keyboard field.
        dispMode(1);
        view(R.id.bt_lui_userid_cancel).performClick();
        assertTrue(awaitKeyboardInput(1, "", 0));
        assertTrue(DeviceHost.await(() -> !shown(R.id.text_lui_userid)));
        dispMode(3);
        assertTrue(shown(R.id.text_icc_pin));
        Intent lcdOff = new Intent("jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT").putExtra("ID", 1).putExtra("PANEL_STATE", 1);
        // Sent ordered, with ID 1 and PANEL_STATE 1 marking the LCD as off.
        app.sendOrderedBroadcast(lcdOff, null);
        DeviceHost.run();
        assertTrue(awaitKeyboardInput(1, "", 1));
        assertTrue(DeviceHost.await(() -> !shown(R.id.text_icc_pin)));
        // The reported value is reset to an empty list so the check after SkbTimerClose proves no
        // answer was sent.
        CatsDevice.report("keyboardInputInfo", List.of());
        dispMode(0);
        assertTrue(shown(R.id.textArea_skb));
        CatsDevice.publish("SkbTimerClose", new HashMap<>(Map.of("status", 1)));
        DeviceHost.run();
        assertFalse(shown(R.id.textArea_skb));
        assertEquals(List.of(), CatsDevice.reported("keyboardInputInfo"));
        // with the one-shot login screen up, the device's request is refused at once
        app.sendBroadcast(new Intent(A + "REQ_ONESHOT_AUTH").putExtra("package_name", "com.example.app"));
        dispMode(2);
        assertTrue(awaitKeyboardInput(1, "", 1));
        assertFalse(shown(R.id.text_lui_password));
    }

    private void dispMode(int inputType) {
        // The published inputType picks which field the service shows.
        CatsDevice.publish("AuthDispModeInfo", new HashMap<>(Map.of("inputType", inputType, "guidanceType", 0)));
        DeviceHost.run();
    }

    private boolean awaitKeyboardInput(int result, String text, int reason) throws InterruptedException {
        // The answer is compared as the list (result, text, reason), so all three must match.
        return DeviceHost.await(() -> List.of(result, text, reason).equals(CatsDevice.reported("keyboardInputInfo")));
    }

    /** Boots with a custom UI app (with those more kinds), ready, and the device's auth service started with nobody logged in. */
    private void bootLoggedOut(String... kinds) throws Exception {
        bootReady(kinds);
        loggedOut();
    }

    private void bootReady(String... kinds) throws Exception {
        // "login_ui" always comes first and the given kinds follow, so ("ui.ColorModeAuth") gives
        // ["login_ui", "ui.ColorModeAuth"].
        String[] all = new String[kinds.length + 1];
        all[0] = "login_ui";
        System.arraycopy(kinds, 0, all, 1, kinds.length);
        app = DeviceHost.boot(all);
        // The custom UI app says it is ready, naming DeviceHost.CUSTOM_APP as its package.
        app.sendBroadcast(new Intent(A + "NOTIFY_CUSTOM_AUTH_READY").putExtra("packageName", DeviceHost.CUSTOM_APP));
    }

    private void loggedOut() throws Exception {
        assertTrue(DeviceHost.await(() -> {
            // The event is sent again on each poll until the service answers; it reports
            // system_started with an empty login user.
            RestDevice.sendEvent("{\"id\":\":1\",\"subscriptionId\":\"\",\"event\":\"authServiceState\",\"date\":\"2026-01-01T00:00:00Z\","
                    + "\"data\":{\"authservice\":{\"systemRestrict\":{\"lockstate\":\"unlock\"},\"authServiceState\":"
                    + "{\"state\":\"system_started\",\"errorCode\":\"\",\"supplicant\":{\"term\":\"local\",\"device\":\"\","
                    + "\"requestApplication\":\"global\"}},\"loginUser\":{\"userAccount\":{\"userID\":\"\",\"userName\":\"\"},"
                    + "\"restrictedFunc\":{},\"userRole\":{\"roleType\":[]},\"restrictedExtApplication\":[]}}}}");
            // The broadcast list is copied before it is searched for a logout state change.
            return List.copyOf(shadowOf(app).getBroadcastIntents()).stream().anyMatch(i -> STATE_CHANGED.equals(i.getAction())
                    && "logout".equals(i.getStringExtra("state")));
        }));
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        DeviceHost.run();
    }
}
