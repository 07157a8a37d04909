/*
 * Drives the panel login service end to end under Robolectric. Each test boots the app through
 * DeviceHost or bootWith, then broadcasts the launcher's, banner's and other apps' intents. It
 * types into and clicks views found in the window manager's roots, then checks what the service
 * broadcast, the sticky state it holds, and what CatsDevice and DeviceUsers recorded. Every
 * broadcast or click is followed by DeviceHost.run so queued work is done before asserting, and
 * await also moves the main looper's clock for delayed tasks. All helpers share the app field, so
 * a boot must set it before any of them runs.
 */
package jp.co.velralio.advop.auth.cats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.velralio.advop.auth.DeviceHost.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import jp.co.velralio.advop.auth.R;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;
import stub.device.RestDevice;

/** The panel's jobs of cats/AuthService from the start, the CATS stand-in playing the device. */
@RunWith(DeviceRunner.class)
public class PanelLoginTest {

    /**
     * Prefix of the service's own action names; every action the tests send or check is built as
     * AUTH plus a suffix.
     */
    private static final String AUTH = "jp.co.velralio.advop.auth.";

    private Application app;

    /** Boots, then answers GET_DISP_INFO as the launcher does: home is shown. */
    private void boot() throws Exception {
        // DeviceHost.boot can return before the service has read its login setting, so ready must
        // run before anything is sent.
        app = DeviceHost.boot();
        ready();
        // A DISP_INFO with disp true says home is shown; loginWithNameAndPasswordFromTheBanner
        // shows the button going from AUTH_BUTTON_OFF before it to AUTH_BUTTON_LOGIN after it.
        send(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
    }

    /** Boots as DeviceHost.boot does, with the device's settings (name, JSON, ...) set first; home shown. */
    private void bootWith(String... settings) throws Exception {
        // Repeats DeviceHost.boot's steps so the given settings land after CatsDevice.reset and
        // before CatsDevice.start.
        app = RuntimeEnvironment.getApplication();
        CatsDevice.reset();
        try (InputStream in = new FileInputStream("stubs/device.properties")) {
            DeviceUsers.load(in);
        }
        // Settings come as name and value pairs, so ("AuthInfo", json) sets one value; an odd
        // count throws ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < settings.length; i += 2) {
            CatsDevice.set(settings[i], settings[i + 1]);
        }
        CatsDevice.start(app);
        RestDevice.start();
        // The service gets BOOT_COMPLETED before the device's values are published, and run lets
        // it handle both before ready polls.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CatsDevice.publishAll();
        DeviceHost.run();
        ready();
        send(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
    }

    /** Waits until the service has read the device's home screen login setting in the background: login is ready. */
    private void ready() throws Exception {
        // registerReceiver with a null receiver only returns the last sticky broadcast of that
        // action, or null, so this holds once the service has sent it.
        assertTrue(DeviceHost.await(() -> sticky(AUTH + "SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_SETTING") != null));
    }

    private void publish(String name, String json) {
        // The JSON is parsed under its name before publishing, and run lets the service react
        // before the caller asserts.
        CatsDevice.publish(name, CatsDevice.parse(name, json));
        DeviceHost.run();
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        DeviceHost.run();
    }

    /** Runs the host until the condition holds, letting the app's delayed tasks come due. */
    private void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Each poll advances the main looper by 200 ms, so timers the app posted come due while
        // DeviceHost.await keeps polling; assertTrue fails the test if it reports false.
        assertTrue(DeviceHost.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        }));
    }

    /** The shown view of that id in the app's windows, or null. */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // Searches every root view the shadow window manager holds and returns the first shown
        // match. A view that exists but is hidden counts as absent, so assertNull(find(id)) means
        // "not on screen".
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View window : views) {
            View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                return (T) view;
            }
        }
        return null;
    }

    /**
     * No run follows, since setText alone sends nothing; a view that is not shown makes this throw
     * NullPointerException.
     */
    private void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    private void click(int id) {
        // Clicks go through the view's own listener, and run lets the broadcasts it starts be
        // handled.
        find(id).performClick();
        DeviceHost.run();
    }


    private String button() {
        // Reads "value" of the AUTH_BUTTON broadcast that sent returns; the test at its first call
        // shows it follows the newest one, OFF before home is shown and LOGIN after.
        return sent(AUTH + "AUTH_BUTTON").getStringExtra("value");
    }

    private Intent sticky(String action) {
        return app.registerReceiver(null, new IntentFilter(action));
    }

    private void login(String name, String password) throws Exception {
        // Opens the login screen by the banner's action, fills both fields and presses OK; it does
        // not wait for the outcome, callers await CER_STATE or the fail screen.
        send(new Intent("jp.co.velralio.advop.banner.DISPLAY_LOGIN "));
        type(R.id.textArea_username, name);
        type(R.id.textArea_password, password);
        click(R.id.bt_ok);
    }

    private void loginAlice() throws Exception {
        boot();
        login("alice", "alice123");
        // CER_STATE's reason turns to LOGIN only once the login has finished.
        await(() -> "LOGIN".equals(sticky(AUTH + "CER_STATE").getStringExtra("reason")));
    }

    @Test
    public void loginWithNameAndPasswordFromTheBanner() throws Exception {
        // Boots by hand rather than through boot() so the button can be checked before home is
        // shown.
        app = DeviceHost.boot();
        ready();
        assertEquals(AUTH + "AUTH_BUTTON_OFF", button());
        send(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
        assertEquals(AUTH + "AUTH_BUTTON_LOGIN", button());
        login("alice", "alice123");
        await(() -> "LOGIN".equals(sticky(AUTH + "CER_STATE").getStringExtra("reason")));
        assertEquals("alice", DeviceUsers.loggedIn().name);
        Intent state = sticky(AUTH + "CER_STATE");
        assertEquals("alice", state.getStringExtra("user_name"));
        assertTrue(state.getBooleanExtra("certificate_user", false));
        // The default 0 makes a missing ticket_info_exist extra fail as well as a wrong value.
        assertEquals(1, sent(AUTH + "CER_STATE_COPY").getIntExtra("ticket_info_exist", 0));
        assertTrue(sticky(AUTH + "CER_SETTING_SYS").getBooleanExtra("user_admin", false));
        Intent result = sent(AUTH + "AUTH_LOGIN_RESULT");
        assertEquals(AUTH + "AUTH_LOGIN_SUCCESS", result.getStringExtra("result"));
        assertEquals("alice", result.getStringExtra("user"));
        assertEquals(AUTH + "AUTH_BUTTON_LOGOUT", button());
        // A successful login closes the login screen, so its name field is no longer found.
        assertNull(find(R.id.textArea_username));
    }

    @Test
    public void adminLogsInAsAnAdministratorAndTheBannerSaysSo() throws Exception {
        boot();
        login("admin", "password");
        await(() -> "LOGIN".equals(sticky(AUTH + "CER_STATE").getStringExtra("reason")));
        Intent state = sticky(AUTH + "CER_STATE");
        // The admin account is both machine and user admin but not a certificate user, and the
        // result's user is the app's admin label rather than the account name.
        assertTrue(state.getBooleanExtra("machine_admin", false) && state.getBooleanExtra("user_admin", false));
        assertFalse(state.getBooleanExtra("certificate_user", true));
        assertEquals(app.getString(R.string.auth_msg_admin_machine), sent(AUTH + "AUTH_LOGIN_RESULT").getStringExtra("user"));
    }

    @Test
    public void wrongPasswordEndsOnTheFailScreenAndItsOkReturnsToLogin() throws Exception {
        boot();
        login("bob", "wrong");
        // A wrong password ends on the fail screen showing FAIL_PASSWORD. Its OK button brings
        // back the login screen with the LOGIN button, and an empty name then fails with
        // FAIL_USER.
        await(() -> find(R.id.text_login_failcode) != null);
        assertEquals(CatsDevice.FAIL_PASSWORD, text(R.id.text_login_failcode));
        assertEquals(app.getString(R.string.auth_msg_loginfailed), text(R.id.text_exp1));
        assertNull(DeviceUsers.loggedIn());
        click(R.id.bt_fail_ok);
        assertTrue(find(R.id.textArea_username) != null);
        assertEquals(AUTH + "AUTH_BUTTON_LOGIN", button());
        login("", "");
        await(() -> find(R.id.text_login_failcode) != null);
        assertEquals(CatsDevice.FAIL_USER, text(R.id.text_login_failcode));
    }

    @Test
    public void requestLoginFromAnotherAppAnswersLoginResult() throws Exception {
        boot();
        // Another app's REQUEST_LOGIN is answered with LOGIN_RESULT instead of a screen.
        send(new Intent(AUTH + "REQUEST_LOGIN").putExtra("user_id", "admin").putExtra("password", "password"));
        await(() -> sent(AUTH + "LOGIN_RESULT") != null);
        assertTrue(sent(AUTH + "LOGIN_RESULT").getBooleanExtra("result", false));
        assertEquals("admin", sticky(AUTH + "CER_STATE").getStringExtra("user_name"));
        // A second request while admin is logged in is answered false and admin stays logged in.
        send(new Intent(AUTH + "REQUEST_LOGIN").putExtra("user_id", "bob").putExtra("password", "bob456"));
        await(() -> !sent(AUTH + "LOGIN_RESULT").getBooleanExtra("result", true));
        assertEquals("admin", DeviceUsers.loggedIn().name);
    }

    @Test
    public void logoutFromTheBannerAfterConfirmAndAppsAgreeing() throws Exception {
        loginAlice();
        send(new Intent("jp.co.velralio.advop.banner.REQUEST_LOGOUT "));
        click(R.id.bt_logout_comfirm_done);
        // Integer.valueOf(0).equals stays false while nothing was reported (null), so this waits
        // until CatsDevice records requestLogout with 0.
        assertTrue(DeviceHost.await(() -> Integer.valueOf(0).equals(CatsDevice.reported("requestLogout"))));
        await(() -> sent(AUTH + "LOGOUT_RESULT") != null);
        assertTrue(sent(AUTH + "LOGOUT_RESULT").getBooleanExtra("result", false));
        assertNull(DeviceUsers.loggedIn());
        assertEquals("LOGOUT", sticky(AUTH + "CER_STATE").getStringExtra("reason"));
        assertEquals(AUTH + "AUTH_LOGOUT_SUCCESS", sent(AUTH + "AUTH_LOGIN_RESULT").getStringExtra("result"));
        // A finished logout also asks the launcher for the workspace with reason 1.
        assertEquals(1, sent("com.android.launcher.action.DISPLAY_WORKSPACE").getIntExtra("reason", 0));
    }

    @Test
    public void logoutLockOfAnAppRefusesTheLogoutAndTheFailScreenNamesIt() throws Exception {
        loginAlice();
        // The package is installed first so the fail screen can show its label, "Scan Station".
        send(new Intent(AUTH + "LOCK_LOGOUT").putExtra("lock", true).putExtra("packageName", installScanApp()));
        logoutIsRefusedNamingTheScanApp();
        click(R.id.bt_fail_ok);
        assertNull(find(R.id.text_fail_app));
        assertEquals(AUTH + "AUTH_BUTTON_LOGOUT", button());
    }

    @Test
    public void anAppAnsweringLogoutAskNoRefusesTheLogout() throws Exception {
        loginAlice();
        String scan = installScanApp();
        // Answers LOGOUT_ASK through the ordered broadcast's result extras; getResultExtras(true)
        // creates the bundle when there is none yet.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putBoolean("result", false);
                getResultExtras(true).putString("packageName", scan);
            }
        }, new IntentFilter(AUTH + "LOGOUT_ASK"));
        logoutIsRefusedNamingTheScanApp();
    }

    /** Installs another app of that package and label; its package name. */
    private String install(String packageName, String label) throws Exception {
        // Builds the package by hand with a label and a real temporary dataDir;
        // loginResultsAreHeldWhileTheImportPostProcessRuns writes that package's shared
        // preferences through createPackageContext.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.dataDir = Files.createTempDirectory("app").toString();
        shadowOf(app.getPackageManager()).installPackage(info);
        return packageName;
    }

    private String installScanApp() throws Exception {
        return install("com.example.scan", "Scan Station");
    }

    private void logoutIsRefusedNamingTheScanApp() throws Exception {
        send(new Intent("jp.co.velralio.advop.banner.REQUEST_LOGOUT "));
        click(R.id.bt_logout_comfirm_done);
        await(() -> find(R.id.text_fail_app) != null);
        assertEquals("Scan Station", text(R.id.text_fail_app));
        assertEquals("alice", DeviceUsers.loggedIn().name);
        // The default true makes a missing result extra fail the check.
        assertTrue(!sent(AUTH + "LOGOUT_RESULT").getBooleanExtra("result", true));
    }

    @Test
    public void cancelOnTheLogoutWaitScreenKeepsTheUser() throws Exception {
        loginAlice();
        send(new Intent("jp.co.velralio.advop.banner.REQUEST_LOGOUT "));
        click(R.id.bt_logout_comfirm_done);
        // the device's clock stands while the cancel goes to CATS: the service's 1 s wait for the apps runs out only after it
        assertTrue(DeviceHost.await(() -> CatsDevice.logoutAsked && sent(AUTH + "LOGOUT_ASK") != null));
        click(R.id.bt_wait_logout_cancel);
        assertTrue(DeviceHost.await(() -> sent(AUTH + "LOGOUT_CANCEL_RESULT") != null));
        assertTrue(sent(AUTH + "LOGOUT_CANCEL_RESULT").getBooleanExtra("result", false));
        assertNull(find(R.id.bt_wait_logout_cancel));
        // Two seconds is past the service's 1 s wait, so a logout still pending after the cancel
        // would have come due; the user stays and no LOGOUT_RESULT was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("alice", DeviceUsers.loggedIn().name);
        assertNull(sent(AUTH + "LOGOUT_RESULT"));
    }

    @Test
    public void requestLogoutFromAnotherAppAnswersLogoutResultWithItsSerialNumber() throws Exception {
        loginAlice();
        send(new Intent(AUTH + "REQUEST_LOGOUT"));
        await(() -> DeviceUsers.loggedIn() == null && sent(AUTH + "LOGOUT_RESULT") != null);
        // Each LOGOUT_RESULT must carry the serial after the previous one, starting from
        // LOGOUT_ASK's. With an ask of 5 the results carry 6 and 7 and n ends at 7, so ask + 2
        // means exactly two results.
        long ask = sent(AUTH + "LOGOUT_ASK").getLongExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", -1);
        long n = ask;
        // The broadcast list is copied before looping.
        for (Intent intent : List.copyOf(shadowOf(app).getBroadcastIntents())) {
            if ((AUTH + "LOGOUT_RESULT").equals(intent.getAction())) {
                assertTrue(intent.getBooleanExtra("result", false));
                assertEquals(++n, intent.getLongExtra("SERIAL_NUMBER_OF_LOGOUT_RELATED_INTENT", -1));
            }
        }
        assertEquals(ask + 2, n);
    }

    @Test
    public void cancelOnTheLoginWaitScreenThenCloseTheLoginScreen() throws Exception {
        boot();
        // With holdLogins set, CatsDevice keeps the login pending, and the wait screen stays up
        // until the test acts; pendingLogin turns non-null once the request arrives.
        CatsDevice.holdLogins = true;
        login("alice", "alice123");
        await(() -> CatsDevice.pendingLogin != null);
        click(R.id.bt_login_wait_cancel);
        await(() -> find(R.id.textArea_username) != null);
        // The cancel withdrew the pending login, and CER_STATE reports the reason OTHER rather
        // than LOGIN or LOGOUT.
        assertNull(CatsDevice.pendingLogin);
        assertNull(DeviceUsers.loggedIn());
        assertEquals("OTHER", sticky(AUTH + "CER_STATE").getStringExtra("reason"));
        click(R.id.bt_cancel);
        assertNull(find(R.id.textArea_username));
        assertTrue(sent(AUTH + "NOTIFY_CANCEL_DISPLAY_LOGIN_SCREEN") != null);
        // Closing the login screen ends with CatsDevice recording normalAuthDisplay as 0; the
        // equals form again waits past null.
        await(() -> Integer.valueOf(0).equals(CatsDevice.reported("normalAuthDisplay")));
    }

    @Test
    public void icCardTouchAsksForThePinAndLogsIn() throws Exception {
        // auth_dev 1 in AuthInfo makes the login screen ask for an IC card instead of showing name
        // and password.
        bootWith("AuthInfo", "{\"admin\":19,\"auth_dev\":1}");
        send(new Intent("jp.co.velralio.advop.banner.DISPLAY_LOGIN "));
        assertEquals(app.getString(R.string.auth_text_touch_iccard_reader), text(R.id.text_exp));
        // Reader status 0 replaces the touch prompt with the reason1 failure text, and status 1
        // brings the prompt back.
        publish("AuthIccStatus", "{\"status\":0}");
        assertEquals(app.getString(R.string.auth_msg_loginfailed_reason1), text(R.id.text_exp));
        publish("AuthIccStatus", "{\"status\":1}");
        assertEquals(app.getString(R.string.auth_text_touch_iccard_reader), text(R.id.text_exp));
        // Reading a known card opens the PIN field; AuthIccReadStatus 0 closes it and shows the
        // card image again, so the card is read once more before the PIN is typed.
        CatsDevice.readCard("0102030405060708");
        DeviceHost.run();
        assertTrue(find(R.id.text_icc_pin) != null);
        publish("AuthIccReadStatus", "{\"status\":0}");
        assertNull(find(R.id.text_icc_pin));
        assertTrue(find(R.id.ic_card_image) != null);
        CatsDevice.readCard("0102030405060708");
        DeviceHost.run();
        type(R.id.text_icc_pin, "1234");
        click(R.id.bt_icc_pin_done);
        await(() -> "LOGIN".equals(sticky(AUTH + "CER_STATE").getStringExtra("reason")));
        assertEquals("alice", sticky(AUTH + "CER_STATE").getStringExtra("user_name"));
        assertNull(find(R.id.ic_card_image));
    }

    @Test
    public void icCardWrongPasswordFailsThenHandInputLogsIn() throws Exception {
        bootWith("AuthInfo", "{\"admin\":19,\"auth_dev\":1}");
        // This card asks for a password rather than a PIN.
        CatsDevice.readCard("1112131415161718");
        DeviceHost.run();
        type(R.id.text_icc_password, "wrong");
        click(R.id.bt_icc_password_done);
        await(() -> find(R.id.text_login_failcode) != null);
        assertEquals(CatsDevice.FAIL_PASSWORD, text(R.id.text_login_failcode));
        click(R.id.bt_fail_ok);
        // From the IC screen this button leads to name and password entry, which logs in by hand.
        click(R.id.bt_loginIC);
        type(R.id.textArea_username, "bob");
        type(R.id.textArea_password, "bob456");
        click(R.id.bt_ok);
        await(() -> "LOGIN".equals(sticky(AUTH + "CER_STATE").getStringExtra("reason")));
        assertEquals("bob", DeviceUsers.loggedIn().name);
    }

    /** An unknown card fails on the fail screen; while a login is held, a card or another app's login fails busy. */
    @Test
    public void unknownCardOrALoginWhileAnotherIsUnderWayFails() throws Exception {
        bootWith("AuthInfo", "{\"admin\":19,\"auth_dev\":1}");
        // An unknown card goes straight to the fail screen with FAIL_CARD.
        CatsDevice.readCard("9999999999999999");
        await(() -> find(R.id.text_login_failcode) != null);
        assertEquals(CatsDevice.FAIL_CARD, text(R.id.text_login_failcode));
        click(R.id.bt_fail_ok);
        click(R.id.bt_loginIC);
        // A hand login is held pending, so the card read next fails at once with the reason2 text,
        // and another app's REQUEST_LOGIN is answered false.
        CatsDevice.holdLogins = true;
        type(R.id.textArea_username, "bob");
        type(R.id.textArea_password, "bob456");
        click(R.id.bt_ok);
        await(() -> CatsDevice.pendingLogin != null);
        CatsDevice.readCard("0102030405060708");
        await(() -> find(R.id.text_login_failcode) != null);
        assertEquals(app.getString(R.string.auth_msg_loginfailed) + "\n" + app.getString(R.string.auth_msg_loginfailed_reason2),
                text(R.id.text_exp1));
        send(new Intent(AUTH + "REQUEST_LOGIN").putExtra("user_id", "admin").putExtra("password", "password"));
        await(() -> sent(AUTH + "LOGIN_RESULT") != null);
        assertFalse(sent(AUTH + "LOGIN_RESULT").getBooleanExtra("result", true));
    }

    @Test
    public void serviceModeLogsInWithTheDevicesKeyCodeAndOut() throws Exception {
        // The device's service mode key code list holds 3, 1, 4, 1, 5, 9.
        bootWith("Sysparam", "{\"spServiceInfo\":{\"keyCodeList\":{\"array\":[{\"keyCode\":3},{\"keyCode\":1},"
                + "{\"keyCode\":4},{\"keyCode\":1},{\"keyCode\":5},{\"keyCode\":9}]}}}");
        // The service's key set carries the configured codes 3, 1, 4, 1, 5, 9 in order between
        // fixed leading and trailing bytes.
        byte[] service = {12, 3, 1, 4, 1, 5, 9, 11, 11, 33};
        // At boot the service announces its key sets with init true.
        Intent changed = sent(AUTH + "SP_MODE_INFO_CHANGED");
        assertTrue(changed.getBooleanExtra("init", false));
        assertTrue(Arrays.equals(service, changed.getByteArrayExtra("keycode_set_service")));
        Bundle[] info = new Bundle[1];
        // GET_SP_MODE_INFO is ordered, so the final receiver reads the bundle the service filled;
        // the one-element array lets the inner class hand it out.
        app.sendOrderedBroadcast(new Intent(AUTH + "GET_SP_MODE_INFO"), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                info[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        DeviceHost.run();
        assertTrue(Arrays.equals(new byte[] {12, 0, 11, 3, 1, 4, 1, 5, 9, 33}, info[0].getByteArray("keycode_set_designer")));
        // A code not in the list is refused; the configured one logs in as "Service", turns on key
        // reject and makes the button LOGOUT.
        send(new Intent(AUTH + "SP_MODE_LOGIN").putExtra("key_code", new byte[] {12, 1, 9, 2, 2, 9, 6, 11, 11, 33}));
        assertTrue(!sent(AUTH + "SP_MODE_LOGIN_RESULT").getBooleanExtra("result", true));
        send(new Intent(AUTH + "SP_MODE_LOGIN").putExtra("key_code", service));
        assertTrue(sent(AUTH + "SP_MODE_LOGIN_RESULT").getBooleanExtra("result", false));
        assertEquals("Service", sent(AUTH + "AUTH_LOGIN_RESULT").getStringExtra("user"));
        assertTrue(sent("jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT").getBooleanExtra("enabled", false));
        assertEquals(AUTH + "AUTH_BUTTON_LOGOUT", button());
        // Service logout answers true at once, while CER_STATE reaches LOGOUT later, so that is
        // awaited before key reject is checked off.
        send(new Intent(AUTH + "SP_MODE_LOGOUT"));
        assertTrue(sent(AUTH + "SP_MODE_LOGOUT_RESULT").getBooleanExtra("result", false));
        await(() -> "LOGOUT".equals(sticky(AUTH + "CER_STATE").getStringExtra("reason")));
        assertTrue(!sent("jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT").getBooleanExtra("enabled", true));
        // CHANGE_SP_MODE_ACTION with kind 1 logs in as "Designer".
        send(new Intent("jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION").putExtra("kind", 1));
        assertEquals("Designer", sent(AUTH + "AUTH_LOGIN_RESULT").getStringExtra("user"));
    }

    @Test
    public void screensFollowTheLanguageOfThePanel() throws Exception {
        boot();
        // A locale change rebuilds the shown login screen, so the name field found afterwards is a
        // different view.
        View before = find(R.id.textArea_username);
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(find(R.id.textArea_username) != null && find(R.id.textArea_username) != before);
        // The language button asks the language switcher to open and closes the login screen.
        click(R.id.bt_login_languagechange);
        assertTrue(sent("jp.co.velralio.advop.langswitcher.OPEN_SELECT_WINDOW") != null);
        assertNull(find(R.id.textArea_username));
        login("alice", "alice123");
        await(() -> "LOGIN".equals(sticky(AUTH + "CER_STATE").getStringExtra("reason")));
        // Clearing first means the AUTH_LOGIN_RESULT read below must have been sent again for the
        // locale change, still naming the user.
        shadowOf(app).clearBroadcastIntents();
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals("alice", sent(AUTH + "AUTH_LOGIN_RESULT").getStringExtra("user"));
    }

    @Test
    public void passwordFieldFollowsThePasswordModeOfTheSettings() throws Exception {
        app = DeviceHost.boot();
        ready();
        // One-element array so the test can change what the receiver answers.
        boolean[] onlyAscii = {false};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putBoolean("IS_ONLY_ASCII", onlyAscii[0]);
            }
        }, new IntentFilter("jp.co.velralio.advop.settings2.GET_PASSWORD_MODE"));
        send(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
        type(R.id.textArea_password, "p\u00e41");
        assertEquals("p\u00e41", text(R.id.textArea_password));
        // The mode is asked when the screen opens, so it is closed and shown again after the
        // answer changes.
        click(R.id.bt_cancel);
        onlyAscii[0] = true;
        send(new Intent("jp.co.velralio.advop.banner.DISPLAY_LOGIN "));
        type(R.id.textArea_password, "p\u00e41");
        assertEquals("p1", text(R.id.textArea_password));
    }

    @Test
    public void loginResultsAreHeldWhileTheImportPostProcessRuns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The import_post_process flag is set in that package's preferences before boot, so the
        // service sends neither CER_STATE nor AUTH_BUTTON at first.
        String remoteControl = install("jp.co.velralio.advop.remotecontrolservice", null);
        app.createPackageContext(remoteControl, 0).getSharedPreferences("world_read_shared", Context.MODE_PRIVATE)
                .edit().putBoolean("import_post_process", true).commit();
        DeviceHost.boot();
        assertNull(sent(AUTH + "CER_STATE"));
        assertNull(sent(AUTH + "AUTH_BUTTON"));
        // Only after the reboot-info broadcast and the device's publication does CER_STATE appear
        // and home shows the LOGIN button.
        send(new Intent("jp.co.velralio.advop.monitorservice.NOTIFY_CONTROLLER_REBOOT_INFO").putExtra("ready", false));
        CatsDevice.publishAll();
        await(() -> sent(AUTH + "CER_STATE") != null);
        send(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
        assertEquals(AUTH + "AUTH_BUTTON_LOGIN", button());
    }
}
