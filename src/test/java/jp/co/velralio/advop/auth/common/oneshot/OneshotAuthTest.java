/*
 * Tests one-shot authentication from the requesting app's side. A REQ_ONESHOT_AUTH broadcast opens
 * a login screen or card form, and the login goes to the REST userAuthRequest on the stub device.
 * The service then answers with SYS_RES_ONESHOT_AUTH, carrying either the user's rights or a
 * reason. The helpers share the booted Application in the app field: request sends an app's
 * request or cancel, setAuthInfo and authWindow change the device's state, customUi acts as the
 * custom UI app, and awaitSent, states and reasons read back what the service sent. Each send is
 * followed by DeviceHost.run, and work that finishes off the test thread is awaited.
 */
package jp.co.velralio.advop.auth.common.oneshot;

import static jp.co.velralio.advop.auth.DeviceHost.sent;
import static jp.co.velralio.advop.auth.DeviceHost.shown;
import static jp.co.velralio.advop.auth.DeviceHost.type;
import static jp.co.velralio.advop.auth.DeviceHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.custom.CustomAuthTest;
import jp.co.velralio.ssdk.sample.wrapper.common.GenericJsonDecoder;
import jp.co.velralio.ssdk.sample.wrapper.common.Response;
import jp.co.velralio.ssdk.sample.wrapper.rws.service.auth.UserAuthRequestResponseBody;
import stub.device.CatsDevice;
import stub.device.RestDevice;

/** One-shot authentication: an app's REQ_ONESHOT_AUTH, the one-shot screens, the REST userAuthRequest, the answer. */
@RunWith(DeviceRunner.class)
public class OneshotAuthTest {

    /**
     * Prefix of the service's actions; request and answer names are appended to it.
     */
    private static final String A = "jp.co.velralio.advop.auth.";
    /**
     * Set by each test's boot and used by every helper that sends or reads broadcasts.
     */
    private Application app;

    /** Name and password on the one-shot screen, answered with the user's entry id, token and rights. */
    @Test
    public void oneshotLoginAnswersTheUsersRights() throws Exception {
        app = DeviceHost.boot();
        request("REQ_ONESHOT_AUTH", "com.example.app");
        type(R.id.textArea_username, "alice");
        type(R.id.textArea_password, "alice123");
        view(R.id.bt_ok).performClick();
        // The answer is read with awaitSent because the REST login finishes off the test thread.
        Intent res = awaitSent(A + "SYS_RES_ONESHOT_AUTH");
        // The answer is addressed only to the requesting package.
        assertEquals("com.example.app", res.getPackage());
        assertTrue(res.getBooleanExtra("result", false));
        assertEquals("alice", res.getStringExtra("user_id"));
        // Alice's entry id is 2, the same entry the ACL tests use for her own settings.
        assertEquals(2L, res.getLongExtra("entry_id", 0));
        assertFalse(res.getStringExtra("auth_token").isEmpty());
        assertEquals("all", res.getStringExtra("copier_permission"));
        assertEquals("all", res.getStringExtra("certificate_user_permission"));
        assertEquals("none", res.getStringExtra("machine_admin_permission"));
    }

    /** The rights from the device's answer: each function's restriction, the roles, the SDK apps' restrictions. */
    @Test
    public void rightsFromTheRestAnswer() {
        // Numbers and restrictions arrive as strings, and the third SDK app has no restriction at
        // all.
        String json = "{\"entryId\":\"7\",\"token\":\"t\",\"userAccount\":{\"userID\":\"u\"},"
                + "\"restrictedFunc\":{\"copier\":\"singlecolor\",\"printer\":\"color\",\"fax\":\"all\","
                + "\"scanner\":\"none\"},\"userRole\":{\"roleType\":[\"machine_administrator\",\"supervisor\"]},"
                + "\"restrictedExtApplication\":[{\"productId\":\"p1\",\"restriction\":\"all\"},"
                + "{\"productId\":\"p2\",\"restriction\":\"none\"},{\"productId\":\"p3\"}]}";
        OneshotAuthResult r = OneshotAuthResultCreator.create("a", "b", new Response<>(null,
                new UserAuthRequestResponseBody(GenericJsonDecoder.decodeToMap(json))), "pw");
        // entryId arrives as the string "7" and is returned as a long.
        assertEquals(7L, r.getEntryId());
        assertEquals("t", r.getAuthToken());
        // Each restrictedFunc value is turned into a permission: singlecolor becomes monochro,
        // color becomes twocolor, all becomes none and none becomes all. The browser, which is
        // absent from the answer, comes out none.
        assertEquals("monochro", r.getCopierPermission());
        assertEquals("twocolor", r.getPrinterPermission());
        assertEquals("none", r.getFaxPermission());
        assertEquals("all", r.getScannerPermission());
        assertEquals("none", r.getBrowserPermission());
        // SDK apps are mapped the same way (all to none, none to all), and p3, which has no
        // restriction, is left out of the map.
        assertEquals(Map.of("p1", "none", "p2", "all"), r.getSdkjPermission());
        // Each role listed in roleType gives all for that role; the certificate user role is not
        // listed, so it gives none.
        assertEquals("all", r.getMachineAdminPermission());
        assertEquals("all", r.getSupervisorPermission());
        assertEquals("none", r.getCertificateUserPermission());
    }

    /** The IC card form: the device reads a card without a PIN and asks for its password (OneshotIcCardPasswordScreen). */
    @Test
    public void icCardFormTakesTheCardsPassword() throws Exception {
        app = DeviceHost.boot();
        // This AuthInfo brings up the IC card form, whose login button the next assertion checks.
        setAuthInfo("{\"admin\":19,\"auth_dev\":1}");
        request("REQ_ONESHOT_AUTH", "com.example.app");
        assertTrue(shown(R.id.bt_loginIC));
        // This card needs no PIN, so the service asks for its password, and the login then goes to
        // REST with device iccard.
        CatsDevice.readCard("1112131415161718");
        DeviceHost.run();
        type(R.id.text_icc_password, "bob456");
        view(R.id.bt_icc_password_done).performClick();
        Intent res = awaitSent(A + "SYS_RES_ONESHOT_AUTH");
        assertTrue(res.getBooleanExtra("result", false));
        assertEquals("bob", res.getStringExtra("user_id"));
        assertEquals("iccard", new JSONObject(RestDevice.lastRequest("POST /rws/system/auth/userAuthRequest")).getString("device"));
    }

    /** A refused login (400) shows the fail screen, not an answer; closing the login screen answers USER_CANCEL. */
    @Test
    public void refusedLoginShowsTheFailScreenThenTheUserCancels() throws Exception {
        app = DeviceHost.boot();
        request("REQ_ONESHOT_AUTH", "com.example.app");
        type(R.id.textArea_username, "alice");
        type(R.id.textArea_password, "wrong");
        view(R.id.bt_ok).performClick();
        // The refused login reaches the fail screen asynchronously, and nothing is sent to the
        // requester.
        assertTrue(DeviceHost.await(() -> shown(R.id.bt_fail_ok)));
        assertNull(sent(A + "SYS_RES_ONESHOT_AUTH"));
        // OK on the fail screen returns to the login screen; its cancel then ends the request with
        // USER_CANCEL and closes it.
        view(R.id.bt_fail_ok).performClick();
        DeviceHost.run();
        view(R.id.bt_cancel).performClick();
        DeviceHost.run();
        assertEquals("USER_CANCEL", sent(A + "SYS_RES_ONESHOT_AUTH").getStringExtra("reason"));
        assertFalse(shown(R.id.bt_ok));
    }

    /** The REST call fails (no device): SYSTEM_ERROR. */
    @Test
    public void unreachableDeviceAnswersSystemError() throws Exception {
        app = DeviceHost.boot();
        request("REQ_ONESHOT_AUTH", "com.example.app");
        // The REST stub is stopped after the screen is up, so only the login call itself fails.
        RestDevice.stop();
        type(R.id.textArea_username, "alice");
        type(R.id.textArea_password, "alice123");
        view(R.id.bt_ok).performClick();
        assertEquals("SYSTEM_ERROR", awaitSent(A + "SYS_RES_ONESHOT_AUTH").getStringExtra("reason"));
    }

    /** Busy: a second request while one runs, any request while no user authentication is on or the device's login screen is up. */
    @Test
    public void busyWhileRunningOrWithoutUserAuthentication() throws Exception {
        app = DeviceHost.boot();
        request("REQ_ONESHOT_AUTH", "com.example.app");
        // The second request, from another package, gets BUSY at once while the first keeps
        // running.
        request("REQ_ONESHOT_AUTH", "com.example.other");
        Intent res = sent(A + "SYS_RES_ONESHOT_AUTH");
        assertEquals("com.example.other", res.getPackage());
        assertEquals("BUSY", res.getStringExtra("reason"));
        // Cancelling the first request ends it with APP_CANCEL, so the next BUSY comes from the
        // AuthInfo setting and not from a running request.
        request("REQ_CANCEL_ONESHOT_AUTH", "com.example.app");
        setAuthInfo("{\"admin\":0}");
        request("REQ_ONESHOT_AUTH", "com.example.app");
        assertEquals("BUSY", sent(A + "SYS_RES_ONESHOT_AUTH").getStringExtra("reason"));
        // No one-shot screen opens for a refused request.
        assertFalse(shown(R.id.bt_ok));
        // the device's own login screen is up
        setAuthInfo("{\"admin\":19}");
        // The launcher's display info followed by the banner's login action brings up the device's
        // login screen, which the next assertion detects by its OK button.
        app.sendBroadcast(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
        DeviceHost.run();
        app.sendBroadcast(new Intent("jp.co.velralio.advop.banner.DISPLAY_LOGIN "));
        DeviceHost.run();
        assertTrue(shown(R.id.bt_ok));
        request("REQ_ONESHOT_AUTH", "com.example.app");
        // All answers in order: BUSY for the other package, APP_CANCEL for the cancelled request,
        // BUSY with admin 0, and BUSY while the login screen is up.
        assertEquals(List.of("BUSY", "APP_CANCEL", "BUSY", "BUSY"), reasons());
    }

    /** A wrong PIN for the card: the fail screen with the device's fail code, then back to the card form. */
    @Test
    public void icCardFormWithAWrongPinShowsTheFailCode() throws Exception {
        app = DeviceHost.boot();
        setAuthInfo("{\"admin\":19,\"auth_dev\":1}");
        request("REQ_ONESHOT_AUTH", "com.example.app");
        // This card needs a PIN, and 9999 is refused.
        CatsDevice.readCard("0102030405060708");
        DeviceHost.run();
        type(R.id.text_icc_pin, "9999");
        view(R.id.bt_icc_pin_done).performClick();
        assertTrue(DeviceHost.await(() -> shown(R.id.bt_fail_ok)));
        // The fail screen shows the device's fail code exactly as CatsDevice.FAIL_PIN.
        assertEquals(CatsDevice.FAIL_PIN, ((TextView) view(R.id.text_login_failcode)).getText().toString());
        view(R.id.bt_fail_ok).performClick();
        DeviceHost.run();
        // After OK the card form is back and no answer has been sent, so the user can try again.
        assertTrue(shown(R.id.bt_loginIC));
        assertNull(sent(A + "SYS_RES_ONESHOT_AUTH"));
    }

    /** The IC card form on AuthenticationService: the device asks the card's PIN by its dialog, a wrong one by its PIN-error dialog. */
    @Test
    public void icCardFormOnTheCustomAuthServiceTakesThePinByTheDevicesDialog() throws Exception {
        app = DeviceHost.boot("login_ui");
        // The custom auth stream is opened before the request, so the card's PIN is asked through
        // the device's dialog.
        CustomAuthTest.openStream(app);
        setAuthInfo("{\"admin\":19,\"auth_dev\":1}");
        request("REQ_ONESHOT_AUTH", "com.example.app");
        CatsDevice.readCard("0102030405060708");
        // The PIN field appears only after the device asks for the PIN, hence the wait.
        assertTrue(DeviceHost.await(() -> shown(R.id.text_icc_pin)));
        type(R.id.text_icc_pin, "9999");
        view(R.id.bt_icc_pin_done).performClick();
        assertTrue(DeviceHost.await(() -> shown(R.id.bt_fail_ok)));
        assertEquals(CatsDevice.FAIL_PIN, ((TextView) view(R.id.text_login_failcode)).getText().toString());
        view(R.id.bt_fail_ok).performClick();
        DeviceHost.run();
        // Reading the card again asks for the PIN again; this time 1234 is accepted and alice is
        // answered.
        CatsDevice.readCard("0102030405060708");
        assertTrue(DeviceHost.await(() -> shown(R.id.text_icc_pin)));
        type(R.id.text_icc_pin, "1234");
        view(R.id.bt_icc_pin_done).performClick();
        Intent res = awaitSent(A + "SYS_RES_ONESHOT_AUTH");
        assertTrue(res.getBooleanExtra("result", false));
        assertEquals("alice", res.getStringExtra("user_id"));
    }

    /** Cancel: true only for the requesting package's running request, which then ends with APP_CANCEL. */
    @Test
    public void cancelOnlyByTheRequesterOfTheRunningRequest() throws Exception {
        app = DeviceHost.boot();
        request("REQ_CANCEL_ONESHOT_AUTH", "com.example.app");
        // With no request running, cancel answers false.
        assertFalse(sent(A + "SYS_RES_CANCEL_ONESHOT_AUTH").getBooleanExtra("result", true));
        request("REQ_ONESHOT_AUTH", "com.example.app");
        request("REQ_CANCEL_ONESHOT_AUTH", "com.example.other");
        Intent other = sent(A + "SYS_RES_CANCEL_ONESHOT_AUTH");
        assertEquals("com.example.other", other.getPackage());
        // A cancel from another package answers false to that package, and the login screen stays
        // up.
        assertFalse(other.getBooleanExtra("result", true));
        assertTrue(shown(R.id.bt_ok));
        request("REQ_CANCEL_ONESHOT_AUTH", "com.example.app");
        assertTrue(sent(A + "SYS_RES_CANCEL_ONESHOT_AUTH").getBooleanExtra("result", false));
        assertEquals("APP_CANCEL", sent(A + "SYS_RES_ONESHOT_AUTH").getStringExtra("reason"));
        assertFalse(shown(R.id.bt_ok));
    }

    /** The device stops the display (DISP_STOP_INFO on): the running request ends with SYSTEM_CANCEL. */
    @Test
    public void displayStopCancelsWithSystemCancel() throws Exception {
        app = DeviceHost.boot();
        request("REQ_ONESHOT_AUTH", "com.example.app");
        app.sendBroadcast(new Intent("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO").putExtra("disp", "on"));
        DeviceHost.run();
        assertEquals("SYSTEM_CANCEL", sent(A + "SYS_RES_ONESHOT_AUTH").getStringExtra("reason"));
    }

    /** The custom UI app takes the one-shot login (custom.ui actions) in place of the built-in screens. */
    @Test
    public void customUiTakesTheOneshotLogin() throws Exception {
        // login_ui with ui.OneshotAuth hands the login to the custom UI. The custom UI drives the
        // login by custom.ui broadcasts and is told each step through state notices.
        app = DeviceHost.boot("login_ui", "ui.OneshotAuth");
        request("REQ_ONESHOT_AUTH", "com.example.app");
        assertEquals(List.of("oneshot_auth_start"), states());
        customUi("REQ_ONESHOT_AUTH_LOGIN", "alice", "wrong");
        // The result of this wait is not checked; the full sequence of states is asserted after
        // the answer.
        DeviceHost.await(() -> states().contains("login_failed"));
        customUi("REQ_ONESHOT_AUTH_LOGIN", "alice", "alice123");
        Intent res = awaitSent(A + "SYS_RES_ONESHOT_AUTH");
        assertTrue(res.getBooleanExtra("result", false));
        assertEquals("alice", res.getStringExtra("user_id"));
        // Each attempt reports login_operating, the wrong one is followed by login_failed, and
        // oneshot_auth_end comes with the answer.
        assertEquals(List.of("oneshot_auth_start", "login_operating", "login_failed", "login_operating",
                "oneshot_auth_end"), states());
        assertFalse(shown(R.id.bt_ok));
    }

    /**
     * The device's own one-shot window (AuthWindowInfo) with the custom UI typing the user into it: a wrong
     * password leaves the window up for another try, the right one ends it.
     */
    @Test
    public void customUiTypesIntoTheDevicesOneshotWindow() throws Exception {
        app = DeviceHost.boot("login_ui", "ui.OneshotAuth");
        // A window of kind 2 and stat 3 from the device starts the one-shot session without any
        // app request.
        authWindow(2, 3);
        assertEquals(List.of("oneshot_auth_start"), states());
        customUi("REQ_ONESHOT_AUTH_LOGIN", "alice", "wrong");
        // The typed name and password reach the device as loginUserInfo after the window's kind
        // and stat. The wait lasts until the wrong password has been reported.
        assertTrue(DeviceHost.await(() -> List.of(2, 3, 0, "alice", "wrong", 1).equals(CatsDevice.reported("loginUserInfo"))));
        DeviceHost.run();
        customUi("REQ_ONESHOT_AUTH_LOGIN", "alice", "alice123");
        assertTrue(DeviceHost.await(() -> states().contains("oneshot_auth_end")));
        assertEquals(List.of(2, 3, 0, "alice", "alice123", 1), CatsDevice.reported("loginUserInfo"));
        // Unlike the built-in screen path, no login_operating or login_failed state is sent here.
        assertEquals(List.of("oneshot_auth_start", "oneshot_auth_end"), states());
    }

    /**
     * Sends the AuthWindowInfo change as the device would, limited to receivers that hold
     * CUSTOM_AUTH_CMD_PERMISSION. The Map.of values are wrapped in a HashMap so the extra goes in
     * as a Serializable.
     */
    private void authWindow(int kind, int stat) {
        app.sendBroadcast(new Intent(CatsDevice.DID_CHANGE_RESOURCE + "AuthWindowInfo")
                .putExtra("RESOURCE_OBJECT", new HashMap<>(Map.of("kind", kind, "stat", stat))), A + "CUSTOM_AUTH_CMD_PERMISSION");
        DeviceHost.run();
    }

    /**
     * Sends a custom.ui command carrying the user and password, under the same permission, then
     * lets the service handle it.
     */
    private void customUi(String action, String user, String password) {
        app.sendBroadcast(new Intent(A + "custom.ui." + action).putExtra("user_id", user).putExtra("password", password),
                A + "CUSTOM_AUTH_CMD_PERMISSION");
        DeviceHost.run();
    }

    /**
     * Returns every state from the service's custom.ui state notices, oldest first. The record is
     * copied first so the stream runs over a fixed snapshot while the service may still be
     * sending.
     */
    private List<String> states() {
        return List.copyOf(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> (A + "custom.ui.SYS_NOTIFY_ONESHOT_AUTH_STATE_CHANGED").equals(i.getAction()))
                .map(i -> i.getStringExtra("state")).collect(Collectors.toList());
    }

    /**
     * Returns the reason of every one-shot answer sent so far, oldest first, with null for answers
     * that carry none.
     */
    private List<String> reasons() {
        return List.copyOf(shadowOf(app).getBroadcastIntents()).stream().filter(i -> (A + "SYS_RES_ONESHOT_AUTH").equals(i.getAction()))
                .map(i -> i.getStringExtra("reason")).collect(Collectors.toList());
    }

    /**
     * Stores the AuthInfo JSON on the stub and publishes the stored value, so a later read and the
     * service's listener see the same data.
     */
    private void setAuthInfo(String json) {
        CatsDevice.set("AuthInfo", json);
        CatsDevice.publish("AuthInfo", CatsDevice.get("AuthInfo"));
        DeviceHost.run();
    }

    /**
     * Sends a request or cancel as the given package would, then runs the service so that any
     * answer has already been sent.
     */
    private void request(String action, String pkg) {
        app.sendBroadcast(new Intent(A + action).putExtra("package_name", pkg));
        DeviceHost.run();
    }

    /**
     * Waits for the action to be sent, then reads it; if the wait runs out, the read may find
     * nothing.
     */
    private Intent awaitSent(String action) throws InterruptedException {
        DeviceHost.await(() -> sent(action) != null);
        return sent(action);
    }
}
