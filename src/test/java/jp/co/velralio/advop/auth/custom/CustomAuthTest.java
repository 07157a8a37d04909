/*
 * Drives the custom-auth jobs of the service from boot. The test sends the broadcasts a
 * custom-auth app would send and reads those the service sends back, while RestDevice and
 * CatsDevice answer as the device. Most tests begin with start(), which boots, announces the app
 * ready and resends system_started until a logout state is broadcast; the app-setting tests boot
 * directly instead. Replies are found by polling the recorded broadcasts through await, sent and
 * last, and settings-app calls go through ordered() as ordered broadcasts whose result extras are
 * read back. The static builders event(), state(), panelLogin() and openStream() are also used by
 * CustomAuthRulesTest.
 */
package jp.co.velralio.advop.auth.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import jp.co.velralio.advop.auth.common.setting.AuthSettingManager;
import jp.co.velralio.advop.auth.common.setting.AuthSettingPrefs;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;
import stub.device.RestDevice;

/**
 * The custom-auth jobs of AuthenticationService, from the start with a custom-auth app installed: the test
 * plays that app (its broadcasts and what it receives), RestDevice plays the device.
 */
@RunWith(DeviceRunner.class)
public class CustomAuthTest {

    /**
     * Prefix joined to the short action names; STATE_CHANGED is under another prefix and is
     * written out in full.
     */
    private static final String A = "jp.co.velralio.advop.auth.";
    private static final String STATE_CHANGED = "jp.co.velralio.advop.authentication.AUTH_SERVICE_STATE_CHANGED";

    /**
     * Set by start() or DeviceHost.boot in each test; every helper reads it.
     */
    private Application app;

    @Test
    public void deviceStateReachesTheCustomUiAppAndALockIsAnswered() throws Exception {
        start("login_ui");
        // registrations() maps each key to the kinds registered under it; one entry must be
        // exactly [login_ui].
        assertTrue(RestDevice.registrations().values().stream().anyMatch(t -> t.equals(List.of("login_ui"))));
        // The lock state "lock" goes into systemRestrict.lockstate and must come back to the
        // device as a locked restriction state.
        RestDevice.sendEvent(state("user_login", "alice", "lock"));
        assertTrue(await(STATE_CHANGED, i -> "login".equals(i.getStringExtra("state"))));
        Intent login = last(STATE_CHANGED);
        assertEquals("user_login", login.getStringExtra("trigger"));
        assertEquals("alice", login.getStringExtra("userID"));
        // "none" is copied from restrictedFunc.copier, which state() always sets.
        assertEquals("none", login.getStringExtra("restrictedFuncCopy"));
        // The restriction POST is sent apart from the broadcast, so it is awaited before its body
        // is read.
        assertTrue(DeviceHost.await(() -> RestDevice.lastRequest("POST /rws/system/authEx/systemRestrictionState") != null));
        assertTrue(RestDevice.lastRequest("POST /rws/system/authEx/systemRestrictionState").contains("locked"));
        // A reject buzzer request must play a tone of type 108, the type CustomAuthRulesTest
        // counts as INVALIDITY.
        RestDevice.sendEvent(event("buzzerRequest", "{\"buzzerData\":{\"buzzerKind\":\"reject\"}}"));
        assertTrue(DeviceHost.await(() -> ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == 108)));
        // the device forgets its keys (restart): after the monitor's disconnect and reconnect, the app registers again
        RestDevice.stop();
        RestDevice.start();
        // After the restart the registrations are empty, so a non-empty map after the disconnect
        // and connect broadcasts proves a new registration.
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM"));
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.CATS_CONNECTED"));
        assertTrue(DeviceHost.await(() -> !RestDevice.registrations().isEmpty()));
    }

    @Test
    public void customUiAppLogsInLogsOutAndCancels() throws Exception {
        start("login_ui");
        // Without a shown home screen the login would be refused by the gate.
        home();
        requestLogin("alice", "alice123");
        // Any result ends the wait; its value is checked on the next line.
        assertTrue(await(A + "INTERNAL_AUTH_RESULT", i -> true));
        assertTrue(last(A + "INTERNAL_AUTH_RESULT").getBooleanExtra("result", false));
        assertTrue(await(STATE_CHANGED, i -> "login".equals(i.getStringExtra("state"))));
        assertEquals("alice", last(STATE_CHANGED).getStringExtra("userID"));

        app.sendBroadcast(new Intent(A + "REQUEST_INTERNAL_AUTH_LOGOUT"));
        assertTrue(await(A + "INTERNAL_LOGOUT_RESULT", i -> true));
        assertTrue(last(A + "INTERNAL_LOGOUT_RESULT").getBooleanExtra("result", false));
        // Waits on the trigger and not on the state, because the state was already logout before
        // the login and only the trigger marks the new one.
        assertTrue(await(STATE_CHANGED, i -> "user_logout".equals(i.getStringExtra("trigger"))));
        assertEquals("logout", last(STATE_CHANGED).getStringExtra("state"));

        // nothing to cancel: the device refuses the DELETE (500 logout_failed), quietly
        app.sendBroadcast(new Intent(A + "CANCEL_REQUEST_INTERNAL_AUTH"));
        assertTrue(await(A + "CANCEL_REQUEST_INTERNAL_AUTH_RESULT", i -> true));
        // Default true, so only an explicit false passes.
        assertFalse(last(A + "CANCEL_REQUEST_INTERNAL_AUTH_RESULT").getBooleanExtra("result", true));
    }

    @Test
    public void loginAndLogoutOverRestReachTheCerStateWithTheUsersLimits() throws Exception {
        start("login_ui");
        home();
        requestLogin("bob", "bob456");
        // registerReceiver with a null receiver returns the current sticky CER_STATE broadcast, so
        // each poll sees the newest state.
        assertTrue(DeviceHost.await(() -> "bob".equals(cerState().getStringExtra("user_name"))));
        // The fax limit comes from this user's entry on the device side; default 0 makes a missing
        // extra fail.
        assertEquals(1, cerState().getIntExtra("limit_func_fax", 0));
        app.sendBroadcast(new Intent(A + "REQUEST_INTERNAL_AUTH_LOGOUT"));
        // After logout the user name is an empty string, not a missing extra.
        assertTrue(DeviceHost.await(() -> "".equals(cerState().getStringExtra("user_name"))));
    }

    @Test
    public void customLogicAppDecidesTheDevicesLogin() throws Exception {
        start("login_ui", "login_logic");
        // a login at the device's own panel: the device asks the login_logic app
        Thread panel = panelLogin("bob", "secret");
        // The device turns the panel's POST into a request to the logic app; its requestID must be
        // echoed in the answer.
        assertTrue(await(A + "REQUEST_EXTERNAL_AUTH", i -> true));
        Intent request = last(A + "REQUEST_EXTERNAL_AUTH");
        assertEquals("bob", request.getStringExtra("userID"));
        assertEquals("secret", request.getStringExtra("password"));
        app.sendBroadcast(new Intent(A + "EXTERNAL_AUTH_RESULT").putExtra("requestID", request.getStringExtra("requestID"))
                .putExtra("result", true).putExtra("userID", "bob").putExtra("userName", "Bob"));
        assertTrue(await(A + "EXTERNAL_AUTH_RESULT_RESPONSE", i -> true));
        assertTrue(await(STATE_CHANGED, i -> "login".equals(i.getStringExtra("state"))));
        assertEquals("bob", last(STATE_CHANGED).getStringExtra("userID"));
        panel.join(10000);
        // Runs the work still pending, so a second EXTERNAL_AUTH_RESULT_RESPONSE would be counted
        // by the check below.
        DeviceHost.run();
        assertEquals(1, sent(A + "EXTERNAL_AUTH_RESULT_RESPONSE").size());
        assertTrue(last(A + "EXTERNAL_AUTH_RESULT_RESPONSE").getBooleanExtra("result", false));
        // The logic app's answer reaches the device as loginPermission true in the userAuthResult
        // body.
        assertTrue(RestDevice.lastRequest("POST /rws/system/authEx/userAuthResult").contains("\"loginPermission\":true"));
    }

    @Test
    public void customLogicAppDecidesTheUiAppsLogin() throws Exception {
        start("login_ui", "login_logic");
        home();
        // the device holds the UI app's login until the logic app's answer, which goes to it meanwhile
        requestLogin("bob", "secret");
        assertTrue(await(A + "REQUEST_EXTERNAL_AUTH", i -> true));
        app.sendBroadcast(new Intent(A + "EXTERNAL_AUTH_RESULT").putExtra("requestID",
                last(A + "REQUEST_EXTERNAL_AUTH").getStringExtra("requestID")).putExtra("result", true).putExtra("userID", "bob"));
        // Waits for a result that is true, and then the device itself must have bob logged in.
        assertTrue(await(A + "INTERNAL_AUTH_RESULT", i -> i.getBooleanExtra("result", false)));
        assertEquals("bob", DeviceUsers.loggedIn().name);
    }

    @Test
    public void authDialogIsHeldWhileRestrictedAndItsAnswerGoesToTheDevice() throws Exception {
        start("login_ui");
        // The device's request reaches the service as a ccs.AUTH_DIALOG_REQUEST broadcast.
        CatsDevice.readCard("0102030405060708"); // alice's card: the device asks its PIN by a dialog
        assertTrue(await(A + "ccs.AUTH_DIALOG_REQUEST", i -> true));
        // Runs the pending work so that a display broadcast, if one were sent, would already be
        // recorded.
        DeviceHost.run();
        // the home screen is not shown: the auth screen is restricted and the dialog waits
        assertTrue(sent(A + "DISPLAY_CUSTOM_AUTH_DIALOG").isEmpty());
        home();
        // Showing home lifts the restriction, and the held dialog is then sent.
        assertTrue(await(A + "DISPLAY_CUSTOM_AUTH_DIALOG", i -> true));
        Intent dialog = last(A + "DISPLAY_CUSTOM_AUTH_DIALOG");
        // The requestID must be echoed back so the device can match the input to its dialog.
        String id = dialog.getStringExtra("requestID");
        assertEquals("dialog_pin", dialog.getStringExtra("dialogType"));
        app.sendBroadcast(new Intent(A + "RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG").putExtra("requestID", id)
                .putExtra("dialogType", "dialog_pin").putExtra("dialogCommand", "execute").putExtra("inputPIN", "1234"));
        assertTrue(await(A + "RETURN_AUTH_INPUT_DATA_FROM_CUSTOM_DIALOG_RESPONSE", i -> i.getBooleanExtra("result", false)));
        String input = RestDevice.lastRequest("POST /rws/system/authEx/authDialogInputParameter");
        // The body is given as the assertion's message, so a failure shows what was sent.
        assertTrue(input, input.contains("\"requestID\":\"" + id + "\"") && input.contains("\"dialogType\":\"dialog_pin\"")
                && input.contains("\"dialogCommand\":\"execute\"") && input.contains("1234"));
    }

    @Test
    public void billingCodeIsChangedAndItsSupportIsProbedOnce() throws Exception {
        start("login_ui");
        home();
        // A logged-in user is set up first, ahead of the billing-code change.
        requestLogin("alice", "alice123");
        assertTrue(await(STATE_CHANGED, i -> "login".equals(i.getStringExtra("state"))));
        app.sendBroadcast(new Intent(A + "REQ_CHANGE_BILLING_CODE").putExtra("billingCode", "B-7")
                .putExtra("billingCodeLabel", "Dept 7"));
        assertTrue(await(A + "SYS_RES_CHANGE_BILLING_CODE", i -> i.getBooleanExtra("result", false)));
        assertTrue(RestDevice.lastRequest("POST /rws/system/authEx/billingCode").contains("B-7"));

        // the body-less probe is refused with 400: supported; the answer is kept
        app.sendBroadcast(new Intent(A + "REQ_GET_BILLING_CODE_SUPPORT").putExtra("packageName", "com.example.billing"));
        assertTrue(await(A + "SYS_RES_GET_BILLING_CODE_SUPPORT", i -> true));
        // Support is turned off after the first probe: the second answer must still report every
        // feature, which shows it came from the kept result and not from a new probe.
        RestDevice.billingCodeSupported = false;
        app.sendBroadcast(new Intent(A + "REQ_GET_BILLING_CODE_SUPPORT").putExtra("packageName", "com.example.other"));
        // Matched by packageName, so the wait ends on the second answer and not on the first.
        assertTrue(await(A + "SYS_RES_GET_BILLING_CODE_SUPPORT",
                i -> "com.example.other".equals(i.getStringExtra("packageName"))));
        for (Intent answer : sent(A + "SYS_RES_GET_BILLING_CODE_SUPPORT")) {
            assertTrue(answer.getBooleanExtra("result", false));
            // The support map travels as a Serializable extra and is compared by value with
            // Map.of.
            assertEquals(Map.of("SET_BILLING_CODE", true, "GET_BILLING_CODE", true, "CHANGE_BILLING_CODE", true,
                    "NOTIFY_BILLING_CODE_CHANGED", true, "DETECTION_EVENT", true), answer.getSerializableExtra("support"));
        }
    }

    @Test
    public void accountingAppGetsTheDevicesJobTracking() throws Exception {
        start("login_ui", "accounting");
        // Not awaited: the notice naming the tracking app is already sent once start() returns.
        assertEquals(DeviceHost.CUSTOM_APP, last(A + "SYS_NOTIFY_TRACKING_APP_EXIST").getStringExtra("package_name"));
        RestDevice.sendEvent(event("preJobTracking", "{\"jobId\":\"7\"}"));
        RestDevice.sendEvent(event("jobTracking", "{\"jobId\":\"7\",\"pages\":2}"));
        // Only the later event is awaited; the pre-event, sent first, is then read with last().
        assertTrue(await(A + "SYS_NOTIFY_JOB_TRACKING_EVENT", i -> true));
        assertEquals("{\"jobId\":\"7\"}", last(A + "SYS_NOTIFY_PRE_JOB_TRACKING_EVENT").getStringExtra("data"));
        // The event's data reaches the app as its JSON text, unchanged.
        assertEquals("{\"jobId\":\"7\",\"pages\":2}", last(A + "SYS_NOTIFY_JOB_TRACKING_EVENT").getStringExtra("data"));
    }

    @Test
    public void customAuthAppsAreAskedRecordedSelectedAndDropped() throws Exception {
        // Booted without start(), so the app has not said it is ready and the service has to ask.
        app = DeviceHost.boot("login_ui");
        Intent ask = last(A + "START_ASK_CUSTOM_AUTH_APPLICATION_EXISTENCE");
        assertEquals(DeviceHost.CUSTOM_APP, ask.getStringExtra("package_name"));
        // the apps answer which kinds they are
        app.sendBroadcast(new Intent(A + "CUSTOM_AUTH_APPLICATION_EXISTENCE")
                .putExtra(DeviceHost.CUSTOM_APP, new HashMap<>(Map.of("login_ui", true)))
                .putExtra("com.example.logic", new HashMap<>(Map.of("login_logic", true))));
        DeviceHost.run();
        SharedPreferences apps = app.getSharedPreferences("AuthCustomAppData", Context.MODE_PRIVATE);
        // The answers are kept in shared preferences as package to kind.
        assertEquals(Map.of(DeviceHost.CUSTOM_APP, "login_ui", "com.example.logic", "login_logic"), apps.getAll());

        // request_id is echoed back in the result extras.
        Bundle setting = ordered(new Intent(A + "REQUEST_GET_CUSTOM_AUTH_APP_SETTING").putExtra("request_id", "r1"));
        assertEquals(DeviceHost.CUSTOM_APP, setting.getString("package_name"));
        assertEquals(DeviceHost.CUSTOM_APP, setting.getString("next_package_name"));
        assertEquals("r1", setting.getString("request_id"));
        // A package that is not recorded is refused with error_code 2.
        Bundle refused = ordered(new Intent(A + "UPDATE_CUSTOM_AUTH_APP_SETTING").putExtra("is_simple_auth", false)
                .putExtra("package_name", "com.example.none"));
        assertFalse(refused.getBoolean("result"));
        assertEquals(2, refused.getInt("error_code"));

        // the custom app is uninstalled: it is dropped and the setting falls back to none
        shadowOf(app.getPackageManager()).deletePackage(DeviceHost.CUSTOM_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + DeviceHost.CUSTOM_APP)));
        DeviceHost.run();
        assertEquals(Map.of("com.example.logic", "login_logic"), apps.getAll());
        // With no login_ui app left, the setting is announced as an empty package name.
        assertEquals("", last(A + "NOTIFY_CUSTOM_AUTH_APP_SETTING").getStringExtra("package_name"));
        assertEquals("", ordered(new Intent(A + "REQUEST_GET_CUSTOM_AUTH_APP_SETTING")).getString("next_package_name"));
    }

    @Test
    public void removingTheNextAppOfSeveralFallsBackToTheOneLeft() throws Exception {
        app = DeviceHost.boot("login_ui");
        // A second app of the same kind, so after the removal there is one app left to fall back
        // to.
        DeviceHost.installCustomAuthApp("com.example.other", "login_ui");
        shadowOf(app.getPackageManager()).deletePackage(DeviceHost.CUSTOM_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + DeviceHost.CUSTOM_APP)));
        DeviceHost.run();
        assertEquals("com.example.other", last(A + "NOTIFY_CUSTOM_AUTH_APP_SETTING").getStringExtra("package_name"));
        assertEquals("com.example.other",
                ordered(new Intent(A + "REQUEST_GET_CUSTOM_AUTH_APP_SETTING")).getString("next_package_name"));
    }

    @Test
    public void simpleAuthSettingAsksForRebootAndTakesTheAppsOffline() throws Exception {
        app = DeviceHost.boot("login_ui");
        home();
        // Simple auth is accepted with error_code 0 even though that package is not a recorded
        // custom app.
        Bundle set = ordered(new Intent(A + "UPDATE_CUSTOM_AUTH_APP_SETTING").putExtra("is_simple_auth", true)
                .putExtra("package_name", "jp.co.velralio.advop.simpleauth").putExtra("request_id", "r2"));
        assertTrue(set.getBoolean("result"));
        assertEquals(0, set.getInt("error_code"));
        assertEquals("jp.co.velralio.advop.simpleauth",
                last(A + "NOTIFY_CUSTOM_AUTH_APP_SETTING").getStringExtra("package_name"));
        // The reboot request shows two views in the window manager.
        assertEquals(2, windows().size());
        // Taking the apps offline reaches the device as doAplioffline; CatsClient records only the
        // modes it knows.
        assertTrue(DeviceHost.await(() -> CatsDevice.reported("doAplioffline") != null));
        // SUPPRESS_INFO removes the reboot views.
        app.sendBroadcast(new Intent("jp.co.velralio.advop.legacy.SUPPRESS_INFO"));
        DeviceHost.run();
        assertTrue(windows().isEmpty());
        // the debug receiver shows and removes the same dialog
        app.sendBroadcast(new Intent(A + "DEBUG_SHOW_REBOOT_DIALOG").putExtra("show", true));
        DeviceHost.run();
        assertEquals(2, windows().size());
        // Without the show extra the debug receiver removes the views.
        app.sendBroadcast(new Intent(A + "DEBUG_SHOW_REBOOT_DIALOG"));
        DeviceHost.run();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void deviceAuthSettingsAreReadOnAuthInfo() throws Exception {
        // Set before boot, so they are the values the device gives when the service reads its auth
        // info.
        RestDevice.userAuthenticationMethod = "ldap";
        RestDevice.customAuthenticationMethod = true;
        RestDevice.authenticationTimeoutValue = 30;
        app = DeviceHost.boot("login_ui");
        AuthSettingManager settings = AuthSettingManager.getInstance(app);
        assertTrue(DeviceHost.await(() -> settings.isLogicCustomSetting()));
        // The timeout is read as given by the device.
        assertEquals(30, settings.getAuthenticationTimeoutSec());
        assertFalse(settings.getBillingCodeFunc());
        // The custom and LDAP settings also reach the shared preferences, which are updated apart
        // from the manager, so they are awaited too.
        assertTrue(DeviceHost.await(() -> AuthSettingPrefs.isCustomAuthSetting(app) && AuthSettingPrefs.isUserAuthLdap(app)));
        assertTrue(AuthSettingPrefs.isUserAdminAuthSetting(app));
    }

    private List<View> windows() {
        // The views the window manager holds, read through the Robolectric shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * An ordered broadcast as the settings app sends it; the result extras it gets back (Robolectric skips
     * the onReceive of the result receiver once a receiver aborts, so they are read from its pending result).
     */
    private Bundle ordered(Intent intent) {
        // Left empty: the result is read from the receiver's pending result, as the method's
        // comment says.
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
            }
        };
        app.sendOrderedBroadcast(intent, null, result, null, 0, null, null);
        DeviceHost.run();
        // With false no empty Bundle is made, so a broadcast that set no result extras gives null.
        return result.getResultExtras(false);
    }

    /** POST userSession as the device's panel does, in the background (the device waits for the logic app). */
    static Thread panelLogin(String user, String password) {
        // The first registration's key; this throws if nothing has registered yet, so callers wait
        // for a registration first.
        String key = RestDevice.registrations().keySet().iterator().next();
        Thread t = new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:54080/rws/system/authEx/userSession?key="
                        + key).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.getOutputStream().write(("{\"credential\":{\"userID\":\"" + user + "\",\"password\":\"" + password
                        + "\"}}").getBytes(StandardCharsets.UTF_8));
                // Blocks this thread until the device answers, which for a held login is only
                // after the logic app's answer or a cancel.
                c.getResponseCode();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        return t;
    }

    private Intent cerState() {
        // A null receiver returns the current sticky broadcast, or null if none has been sent.
        return app.registerReceiver(null, new IntentFilter(A + "CER_STATE"));
    }

    /** REQUEST_INTERNAL_AUTH as the custom UI app sends it. */
    private void requestLogin(String user, String password) {
        // Unlike login() in CustomAuthRulesTest, this does not wait for the result.
        app.sendBroadcast(new Intent(A + "REQUEST_INTERNAL_AUTH").putExtra("userID", user).putExtra("password", password));
    }

    /** The launcher shows the home screen: the auth screen is no longer restricted. */
    private void home() {
        app.sendBroadcast(new Intent("com.android.launcher").putExtra("ACTION_HOME", "ACTION_HOME_DISPLAY"));
        DeviceHost.run();
    }

    /** Boots with the custom app of those kinds, which says it is ready; the device reports its start. */
    private void start(String... kinds) throws Exception {
        // The same steps as ready() and loggedOut() in CustomAuthRulesTest, with no wait for a
        // registration in between.
        app = DeviceHost.boot(kinds);
        app.sendBroadcast(new Intent(A + "NOTIFY_CUSTOM_AUTH_READY").putExtra("packageName", DeviceHost.CUSTOM_APP));
        assertTrue(DeviceHost.await(() -> {
            RestDevice.sendEvent(state("system_started", "", "unlock"));
            return sent(STATE_CHANGED).stream().anyMatch(i -> "logout".equals(i.getStringExtra("state")));
        }));
    }

    /** An event of the device's stream: its envelope around that data. */
    static String event(String name, String data) {
        // data is inserted raw, so it must already be JSON; the rest of the envelope is fixed.
        return "{\"id\":\":1\",\"subscriptionId\":\"\",\"event\":\"" + name + "\",\"date\":\"2026-01-01T00:00:00Z\","
                + "\"data\":" + data + "}";
    }

    /** The custom app says it is ready; back once its event stream is open (the device's events reach the app). */
    public static void openStream(Application app) throws InterruptedException {
        app.sendBroadcast(new Intent(A + "NOTIFY_CUSTOM_AUTH_READY").putExtra("packageName", DeviceHost.CUSTOM_APP));
        assertTrue(DeviceHost.await(() -> {
            RestDevice.sendEvent(state("system_started", "", "unlock"));
            // DeviceHost.sent, unlike this class's sent, is checked for null here.
            return DeviceHost.sent(A + "ccs.AUTH_SERVICE_STATE") != null;
        }));
    }

    /** An authServiceState event as the device sends it, for one user (or none) with the lock state. */
    public static String state(String state, String user, String lock) {
        // The user fills both userID and userName, and an empty user gives empty strings; every
        // function limit is "none" and the role is "user". The arguments are inserted as they are,
        // so they must not contain quotes.
        return event("authServiceState", "{\"authservice\":{\"systemRestrict\":{\"lockstate\":\"" + lock + "\"},"
                + "\"authServiceState\":{\"state\":\"" + state + "\",\"errorCode\":\"\",\"supplicant\":{\"term\":\"local\","
                + "\"device\":\"\",\"requestApplication\":\"global\"}},\"loginUser\":{\"userAccount\":{\"userID\":\"" + user
                + "\",\"userName\":\"" + user + "\"},\"restrictedFunc\":{\"copier\":\"none\",\"documentserver\":\"none\","
                + "\"fax\":\"none\",\"scanner\":\"none\",\"printer\":\"none\",\"browser\":\"none\"},"
                + "\"userRole\":{\"roleType\":[\"user\"]},\"restrictedExtApplication\":[]}}}");
    }

    private List<Intent> sent(String action) {
        // copied as an array: the app's event threads send broadcasts while the host reads them
        return Arrays.stream(shadowOf(app).getBroadcastIntents().toArray(new Intent[0]))
                .filter(i -> i != null && action.equals(i.getAction())).collect(Collectors.toList());
    }

    private Intent last(String action) {
        List<Intent> all = sent(action);
        // Throws on an empty list, so callers wait with await first.
        return all.get(all.size() - 1);
    }

    private boolean await(String action, Predicate<Intent> which) throws InterruptedException {
        // True as soon as any recorded broadcast of that action matches, including those sent
        // before the call.
        return DeviceHost.await(() -> sent(action).stream().anyMatch(which));
    }
}
