/*
 * Checks the service's rules for custom-auth logins by acting as the custom UI app over broadcasts
 * while RestDevice answers as the device. Each test first calls ready(), which boots the app and
 * waits for a device registration. It then sets the state with loggedOut(), which resends
 * system_started until a logout state is broadcast, and with home(), which shows or hides the
 * launcher's home screen. Replies are read from the broadcasts Robolectric has recorded: sent()
 * filters them by action, last() takes the newest, and login() waits for a new
 * INTERNAL_AUTH_RESULT by comparing counts. Refusals are judged by the reply's extras and by the
 * tones ShadowToneGenerator recorded.
 */
package jp.co.velralio.advop.auth.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToneGenerator;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import stub.device.DeviceUsers;
import stub.device.RestDevice;

/** The rules the custom-auth jobs rest on: the login gate, the device's states, the refusals. */
@RunWith(DeviceRunner.class)
public class CustomAuthRulesTest {

    /**
     * Prefix of the service's action names, joined to the short name as in A +
     * "INTERNAL_AUTH_RESULT"; STATE_CHANGED sits under a different prefix, so it is spelled out in
     * full.
     */
    private static final String A = "jp.co.velralio.advop.auth.";
    private static final String STATE_CHANGED = "jp.co.velralio.advop.authentication.AUTH_SERVICE_STATE_CHANGED";
    /**
     * Key that RestDevice.lastRequest takes: the method and path of the login request; a null from
     * it means the device never got a login.
     */
    private static final String SESSION = "POST /rws/system/authEx/userSession";
    /**
     * Tone type counted as a refusal buzz: assertRefused requires the last played tone to have it,
     * and invalidityTones counts them.
     */
    private static final int INVALIDITY = 108;

    /**
     * Set by ready() in every test; sent, last, home and login all read it, so ready must run
     * first.
     */
    private Application app;

    @Test
    public void gateRefusesLoginBeforeLogoutStateAndWhileTheScreenIsRestricted() throws Exception {
        ready("login_ui");
        // The screen is shown here so that only the missing device start can be the reason for the
        // first refusal.
        home("ACTION_HOME_DISPLAY");
        // still INITIAL_WAIT: the device has not reported its start
        assertRefused(login("alice", "alice123"));
        loggedOut();
        // LOGOUT, but the home screen is hidden: restricted (told a second later)
        home("ACTION_HOME_HIDE");
        // Moves the main looper's clock forward so the delayed restrict notice is delivered;
        // without this, last() finds no such broadcast and get(-1) throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Default false, so the check passes only on an explicit true; the default true further
        // down works the other way round.
        assertTrue(last(A + "AUTH_SCREEN_RESTRICT_STATUS_CHANGED").getBooleanExtra("restrict", false));
        assertRefused(login("alice", "alice123"));
        // No userSession request reached the device, so the refusal came from the gate in the
        // service and not from the device.
        assertNull(RestDevice.lastRequest(SESSION));
        home("ACTION_HOME_DISPLAY");
        assertFalse(last(A + "AUTH_SCREEN_RESTRICT_STATUS_CHANGED").getBooleanExtra("restrict", true));
        assertTrue(login("alice", "alice123").getBooleanExtra("result", false));
    }

    @Test
    public void gateWaitsForTheAppsScreenWhenTheAppReportsIt() throws Exception {
        // The second kind is the meta-data by which the app declares that it reports its own
        // screen; from then on a shown home screen is not enough to lift the gate.
        ready("login_ui", "ui.NOTIFY_AUTH_SCREEN_DISP_STATE");
        home("ACTION_HOME_DISPLAY");
        loggedOut();
        // Home is shown and the state is LOGOUT, yet the login is refused until the app reports
        // dispState true.
        assertRefused(login("alice", "alice123"));
        app.sendBroadcast(new Intent(A + "NOTIFY_AUTH_SCREEN_DISP_STATE").putExtra("dispState", true));
        assertTrue(login("alice", "alice123").getBooleanExtra("result", false));
    }

    @Test
    public void deviceStatesMapToTheStatesTheAppSees() throws Exception {
        ready("login_ui");
        loggedOut();
        // Each pair is a device state and the state the app must see; the device state itself
        // comes back as the trigger.
        String[][] steps = {{"login_started", "login_operating"}, {"login_failed", "logout"},
            {"login_started", "login_operating"}, {"login_cancelled", "logout"}, {"login_started", "login_operating"},
            {"user_login", "login"}, {"logout_started", "logout_operating"}, {"logout_failed", "login"},
            {"logout_started", "logout_operating"}, {"user_logout", "logout"}};
        // These two come before the loop: initial_wait, whose missing trigger prints as "null"
        // when joined, and the logout sent when loggedOut's system_started is handled.
        List<String> expected = new ArrayList<>(List.of("initial_wait null", "logout system_started"));
        for (String[] step : steps) {
            // The count taken before each event makes await wait for this step's own broadcast, so
            // the steps are sent and checked in order.
            int before = sent(STATE_CHANGED).size();
            RestDevice.sendEvent(CustomAuthTest.state(step[0], "alice", "unlock"));
            assertTrue(DeviceHost.await(() -> sent(STATE_CHANGED).size() > before));
            // For example {"login_failed", "logout"} adds "logout login_failed".
            expected.add(step[1] + " " + step[0]);
        }
        // a state the app does not know is dropped
        RestDevice.sendEvent(CustomAuthTest.state("user_vanished", "alice", "unlock"));
        // Waits for the raw ccs broadcast that carries user_vanished, so the event has surely been
        // handled before the list below shows that it added no STATE_CHANGED.
        assertTrue(DeviceHost.await(() -> sent(A + "ccs.AUTH_SERVICE_STATE").stream()
                .anyMatch(i -> "user_vanished".equals(i.getStringExtra("state")))));
        // The whole list is compared, so an unknown state that was passed on would show up as an
        // extra entry.
        assertEquals(expected, sent(STATE_CHANGED).stream()
                .map(i -> i.getStringExtra("state") + " " + i.getStringExtra("trigger")).collect(Collectors.toList()));
    }

    @Test
    public void cancelStopsTheLoginTheDeviceIsWaitingOn() throws Exception {
        // With login_logic the device asks the app through REQUEST_EXTERNAL_AUTH and holds the
        // panel's POST until it is answered.
        ready("login_ui", "login_logic");
        loggedOut();
        Thread panel = CustomAuthTest.panelLogin("bob", "secret");
        // Waits until the device has asked, so the cancel finds a login to stop.
        assertTrue(DeviceHost.await(() -> !sent(A + "REQUEST_EXTERNAL_AUTH").isEmpty()));
        app.sendBroadcast(new Intent(A + "CANCEL_REQUEST_INTERNAL_AUTH"));
        assertTrue(DeviceHost.await(() -> !sent(A + "CANCEL_REQUEST_INTERNAL_AUTH_RESULT").isEmpty()));
        assertTrue(last(A + "CANCEL_REQUEST_INTERNAL_AUTH_RESULT").getBooleanExtra("result", false));
        assertTrue(DeviceHost.await(() -> "login_cancelled".equals(last(STATE_CHANGED).getStringExtra("trigger"))));
        assertEquals("logout", last(STATE_CHANGED).getStringExtra("state"));
        // The panel's POST returns once the login is cancelled; the 10 s bound keeps a stuck
        // request from hanging the test.
        panel.join(10000);
        assertNull(DeviceUsers.loggedIn());
    }

    @Test
    public void refusedLoginsBuzzOnlyForErrorsTheDeviceDoesNotExpect() throws Exception {
        ready("login_ui");
        home("ACTION_HOME_DISPLAY");
        loggedOut();
        // Buzzes before any login; the checks below compare against this base and not against an
        // absolute count.
        int tones = invalidityTones();
        // 400 error.invalid_param_value / bad_user
        assertFalse(login("alice", "wrong").getBooleanExtra("result", true));
        // Waits until the logout state is seen again before the next login is sent.
        assertTrue(DeviceHost.await(() -> "logout".equals(last(STATE_CHANGED).getStringExtra("state"))));
        // 500 error.account_exist: someone is logged in at the device
        DeviceUsers.setLoggedIn(DeviceUsers.byName("bob"));
        assertFalse(login("alice", "alice123").getBooleanExtra("result", true));
        // Neither the wrong password nor the account_exist refusal added a buzz.
        assertEquals(tones, invalidityTones());
        DeviceUsers.setLoggedIn(null);
        // 400 error.invalid_apikey: the device has forgotten the app's key
        RestDevice.stop();
        RestDevice.start();
        assertFalse(login("alice", "alice123").getBooleanExtra("result", true));
        assertEquals(tones + 1, invalidityTones());
    }

    /**
     * A gate refusal: result explicitly false, an empty failReason, the user echoed back and a
     * refusal tone as the last one played; get throws if no tone was played at all.
     */
    private void assertRefused(Intent result) {
        assertFalse(result.getBooleanExtra("result", true));
        assertEquals("", result.getStringExtra("failReason"));
        assertEquals("alice", result.getStringExtra("userID"));
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(INVALIDITY, tones.get(tones.size() - 1).type());
    }

    /**
     * Counts every tone of that type that the shadow has recorded.
     */
    private static int invalidityTones() {
        return (int) ShadowToneGenerator.getPlayedTones().stream().filter(t -> t.type() == INVALIDITY).count();
    }

    /** Boots with the custom app of those kinds and meta-data, which says it is ready and is registered. */
    private void ready(String... kinds) throws Exception {
        app = DeviceHost.boot(kinds);
        app.sendBroadcast(new Intent(A + "NOTIFY_CUSTOM_AUTH_READY").putExtra("packageName", DeviceHost.CUSTOM_APP));
        // Waits until the app has registered with the device, which depends on the ready broadcast
        // above.
        assertTrue(DeviceHost.await(() -> !RestDevice.registrations().isEmpty()));
    }

    private void loggedOut() throws InterruptedException {
        // The event is sent inside the check, so every try of await sends it again; the first one
        // may go out before the app's event stream is open.
        assertTrue(DeviceHost.await(() -> {
            RestDevice.sendEvent(CustomAuthTest.state("system_started", "", "unlock"));
            return sent(STATE_CHANGED).stream().anyMatch(i -> "logout".equals(i.getStringExtra("state")));
        }));
    }

    /** The launcher shows (ACTION_HOME_DISPLAY) or hides (ACTION_HOME_HIDE) the home screen. */
    private void home(String display) {
        app.sendBroadcast(new Intent("com.android.launcher").putExtra("ACTION_HOME", display));
        // Runs the pending work so the screen state is in place before the caller's next step.
        DeviceHost.run();
    }

    /** REQUEST_INTERNAL_AUTH as the custom UI app sends it; its INTERNAL_AUTH_RESULT. */
    private Intent login(String user, String password) throws InterruptedException {
        // The count taken before the request lets the wait below pass only on a new result, not on
        // an earlier one.
        int before = sent(A + "INTERNAL_AUTH_RESULT").size();
        app.sendBroadcast(new Intent(A + "REQUEST_INTERNAL_AUTH").putExtra("userID", user)
                .putExtra("password", password));
        assertTrue(DeviceHost.await(() -> sent(A + "INTERNAL_AUTH_RESULT").size() > before));
        return last(A + "INTERNAL_AUTH_RESULT");
    }

    private List<Intent> sent(String action) {
        // copied as an array: the app's event threads send broadcasts while the host reads them
        return Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
                .filter(i -> i != null && action.equals(i.getAction())).collect(Collectors.toList());
    }

    private Intent last(String action) {
        List<Intent> all = sent(action);
        // Throws on an empty list, so callers first wait for the action to appear.
        return all.get(all.size() - 1);
    }
}
