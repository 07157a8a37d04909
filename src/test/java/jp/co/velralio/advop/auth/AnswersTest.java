/*
 * Robolectric tests that boot the app through DeviceHost, drive it with broadcasts and with device
 * events from CatsDevice and RestDevice, and check the replies. Questions go out as ordered
 * broadcasts through ask, and the answer is in the result extras. Other replies are read back from
 * the app's sent broadcasts with sent and count, and sticky ones with sticky. Work on the
 * service's threads is finished by DeviceHost.run or awaited through DeviceHost.await. Time moves
 * only through idle, which advances the main looper's clock.
 */
package jp.co.velralio.advop.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.custom.CustomAuthTest;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;
import stub.device.RestDevice;

/** Jobs that answer other apps and follow the device's state, through the services as boot starts them. */
@RunWith(DeviceRunner.class)
public class AnswersTest {

    /**
     * The common prefix of the app's broadcast actions; each test appends the action name.
     */
    static final String AUTH = "jp.co.velralio.advop.auth.";

    @Test
    public void cerAsksAnsweredInResultExtras() throws Exception {
        Application app = DeviceHost.boot();
        logIn(app, "alice");
        Bundle state = ask(app, cerStateAsk("all"), null);
        assertEquals("alice", state.getString("user_id"));
        // The entry id comes back as a double and is compared with delta 0, so it must be exactly
        // 2.0.
        assertEquals(2.0, state.getDouble("ticket_info_entryid"), 0);
        assertTrue(state.getBoolean("certificate_user"));
        assertFalse(state.getBoolean("machine_admin"));
        Bundle setting = ask(app, new Intent(AUTH + "CER_SETTING_ASK").putExtra("kind", "all"), null);
        // 0x13 | 0x180 is 0x193, which is 19 + 384 = 403, since the bits do not overlap.
        assertEquals(0x13 | 0x180, setting.getInt("limit_func_sys"));
        assertTrue(setting.getBoolean("machine_admin"));
        assertFalse(setting.getBoolean("external_auth"));
        Intent status = new Intent(AUTH + "GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS");
        // The external login status is false until the device publishes a certificate state with
        // cer_kind 1.
        assertFalse(ask(app, status, null).getBoolean("login_status"));
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.parse("AuthCerStateInfo",
                "{\"cer_kind\":1,\"cer_stat\":1,\"entry_id\":2,\"limit_func_sys\":111}"));
        // The answer changes only after the service takes in the event, so the check goes through
        // DeviceHost.await instead of being made once.
        assertTrue(DeviceHost.await(() -> ask(app, status, null).getBoolean("login_status")));
    }

    @Test
    public void authenticationServiceAnswersTheExternalLogin() throws Exception {
        Application app = DeviceHost.boot("login_ui");
        Intent status = new Intent(AUTH + "GET_CTL_EXTERNAL_AUTH_LOGIN_STATUS");
        assertFalse(ask(app, status, null).getBoolean("login_status"));
        // Same order as logIn: the device user is set first, then the certificate state event is
        // published.
        DeviceUsers.setLoggedIn(DeviceUsers.byName("bob"));
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.parse("AuthCerStateInfo",
                "{\"cer_kind\":1,\"cer_stat\":1,\"entry_id\":3,\"limit_func_sys\":111}"));
        // Both answers are awaited together, because the status and the user may change at
        // different times.
        assertTrue(DeviceHost.await(() -> ask(app, status, null).getBoolean("login_status")
                && "bob".equals(ask(app, cerStateAsk("sys"), null).getString("user_id"))));
        assertTrue(ask(app, cerStateAsk("sys"), null).getBoolean("certificate_user"));
        // Three separate requests; their answers are all checked once the login change event below
        // has been published.
        app.sendBroadcast(new Intent(AUTH + "GET_AUTH_INFO").putExtra("req_mod_name", "scanner"));
        app.sendBroadcast(new Intent(AUTH + "REQUEST_LOGIN_USER_INFO").putExtra("packageName", "com.example.app"));
        app.sendBroadcast(new Intent(AUTH + "REQ_GET_BILLING_CODE").putExtra("packageName", "com.example.app"));
        HashMap<String, Object> change = new HashMap<>();
        change.put("userid", "bob");
        change.put("kind", 0);
        // The change event names the user who is already logged in, with kind 0.
        CatsDevice.publish("ChangeExtLoginUserInfo", change);
        assertTrue(DeviceHost.await(() -> sent(app, AUTH + "RES_GET_AUTH_INFO") != null
                && sent(app, AUTH + "LOGIN_USER_INFO_RESPONSE") != null
                && sent(app, AUTH + "SYS_RES_GET_BILLING_CODE") != null));
        assertNotNull(sent(app, AUTH + "NOTIFY_BILLING_CODE_CHANGED"));
        assertTrue(sent(app, AUTH + "SYS_RES_GET_BILLING_CODE").getBooleanExtra("result", false));
        // The password is the one DeviceUsers keeps for that user.
        assertEquals("bob456", sent(app, AUTH + "RES_GET_AUTH_INFO").getStringExtra("password"));
        assertEquals("bob", sent(app, AUTH + "LOGIN_USER_INFO_RESPONSE").getStringExtra("userID"));
    }

    @Test
    public void whoIsLoggedInAnsweredToApps() throws Exception {
        Application app = DeviceHost.boot();
        logIn(app, "alice");
        app.sendBroadcast(new Intent(AUTH + "GET_AUTH_INFO").putExtra("req_mod_name", "printer"));
        app.sendBroadcast(new Intent(AUTH + "REQUEST_LOGIN_USER_INFO").putExtra("packageName", "com.example.app"));
        app.sendBroadcast(new Intent(AUTH + "REQ_GET_BILLING_CODE").putExtra("packageName", "com.example.app"));
        HashMap<String, Object> change = new HashMap<>();
        change.put("userid", "alice");
        change.put("kind", 0);
        CatsDevice.publish("ChangeExtLoginUserInfo", change);
        assertTrue(DeviceHost.await(() -> sent(app, AUTH + "RES_GET_AUTH_INFO") != null
                && sent(app, AUTH + "LOGIN_USER_INFO_RESPONSE") != null
                && sent(app, AUTH + "SYS_RES_GET_BILLING_CODE") != null));
        Intent info = sent(app, AUTH + "RES_GET_AUTH_INFO");
        assertTrue(info.getBooleanExtra("result", false));
        // The answers echo the requesting module and package names, so a caller can match each
        // answer to its request.
        assertEquals("printer", info.getStringExtra("req_mod_name"));
        assertEquals("alice", info.getStringExtra("user_name"));
        assertEquals("alice123", info.getStringExtra("password"));
        Intent user = sent(app, AUTH + "LOGIN_USER_INFO_RESPONSE");
        assertEquals("alice", user.getStringExtra("userID"));
        assertEquals("com.example.app", user.getStringExtra("packageName"));
        Intent billing = sent(app, AUTH + "SYS_RES_GET_BILLING_CODE");
        assertTrue(billing.getBooleanExtra("result", false));
        assertEquals("com.example.app", billing.getStringExtra("packageName"));
        assertNotNull(sent(app, AUTH + "NOTIFY_BILLING_CODE_CHANGED"));
    }

    @Test
    public void keepAliveAlarmRestartsTheSameService() throws Exception {
        Application app = DeviceHost.boot();
        // Kept so it can be compared with the instance found after the alarm.
        AuthService service = DeviceHost.service(AuthService.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The keep-alive alarm repeats every 5000 ms and carries the RUN_SERVICE_AUTH action.
        assertEquals(5000, alarm.getIntervalMs());
        assertEquals(AlarmRegistReceiver.RUN_SERVICE_AUTH, shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);
        // Idling the main looper lets the fired alarm's work run, so the start request checked
        // below gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(AlarmRegistReceiver.RUN_SERVICE_AUTH, start.getAction());
        assertEquals(AuthService.class.getName(), start.getComponent().getClassName());
        DeviceHost.run();
        // The start reaches the running instance, and no second AuthService is created.
        assertSame(service, DeviceHost.service(AuthService.class));
        // The restart does not send the boot-complete broadcast again.
        assertEquals(1, count(app, AUTH + "AUTHENTICATE_BOOT_COMP"));
    }

    @Test
    public void precedenceWindowFromSettingsRefusesSleepAndAutoLogoutFollowsThePanel() throws Exception {
        Application app = DeviceHost.boot();
        // the settings app answers the service's retried ask
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With ENABLE true and HOUR set to the current hour at minute 0, the window begins
                // at the start of this hour.
                setResultCode(0);
                Bundle b = getResultExtras(true);
                b.putBoolean("ENABLE", true);
                b.putInt("HOUR", java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY));
                b.putInt("MINUTE", 0);
                b.putInt("TERM", 2);
            }
        }, new IntentFilter("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY"), Context.RECEIVER_EXPORTED);
        Intent sleep = new Intent("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK").putExtra("POWER_MODE", 4);
        // Before the settings answer has been taken in, the sleep ask gets no responder name.
        assertNull(ask(app, sleep, null).getString("RESPONCE_APPLI_NAME"));
        idle(1);
        // One second later the app names itself as the responder to POWER_MODE 4.
        assertEquals(app.getPackageName(), ask(app, sleep, null).getString("RESPONCE_APPLI_NAME"));

        logIn(app, "alice");
        HashMap<String, Object> power = new HashMap<>();
        power.put("autoLogoutSetting", 1.0);
        power.put("autoLogoutTime", 1.0);
        // The auto logout settings are published before the panel management and panel state
        // broadcasts.
        CatsDevice.publish("ParamSolPowerInfo", power);
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.ORIGINAL_PANEL_MANAGEMENT").putExtra("ENABLE", true));
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT").putExtra("ID", 1).putExtra("PANEL_STATE", 0));
        DeviceHost.run();
        // The logout runs only after the device's ask has been answered, so requestLogout is
        // counted once and the user is gone.
        answerLogoutAsk();
        assertEquals(1, CatsDevice.reported("requestLogout"));
        assertTrue(DeviceHost.await(() -> DeviceUsers.loggedIn() == null));
    }

    @Test
    public void appsHoldTheLogout() throws Exception {
        Application app = DeviceHost.boot();
        // User tool display off and SP mode kind 0 set the state in which the SP logout requests
        // below run.
        app.sendBroadcast(new Intent("jp.co.velralio.advop.legacy.DISP_USER_TOOL_INFO").putExtra("disp", "off"));
        app.sendBroadcast(new Intent("jp.co.velralio.advop.legacy.CHANGE_SP_MODE_ACTION").putExtra("kind", 0));
        DeviceHost.run();
        app.sendBroadcast(new Intent(AUTH + "SET_SP_LOGOUT_ENABLE").putExtra("package", "com.example.sp").putExtra("enable", false));
        DeviceHost.run();
        // The hold is accepted; the default of false makes a missing extra fail the check.
        assertTrue(sent(app, AUTH + "SET_SP_LOGOUT_ENABLE_RESULT").getBooleanExtra("result", false));
        app.sendBroadcast(new Intent(AUTH + "SP_MODE_LOGOUT"));
        DeviceHost.run();
        // While the hold is in place SP_MODE_LOGOUT is refused; the default of true makes a
        // missing extra fail.
        assertFalse(sent(app, AUTH + "SP_MODE_LOGOUT_RESULT").getBooleanExtra("result", true));
        // After 60 seconds the hold no longer blocks the logout.
        idle(60);
        app.sendBroadcast(new Intent(AUTH + "SP_MODE_LOGOUT"));
        DeviceHost.run();
        assertTrue(sent(app, AUTH + "SP_MODE_LOGOUT_RESULT").getBooleanExtra("result", false));

        logIn(app, "alice");
        // An app's logout lock makes REQUEST_LOGOUT fail, even though the device asked and was
        // answered.
        app.sendBroadcast(new Intent(AUTH + "LOCK_LOGOUT").putExtra("lock", true).putExtra("packageName", "com.example.app"));
        app.sendBroadcast(new Intent(AUTH + "REQUEST_LOGOUT"));
        answerLogoutAsk();
        assertTrue(DeviceHost.await(() -> sent(app, AUTH + "LOGOUT_RESULT") != null));
        assertFalse(sent(app, AUTH + "LOGOUT_RESULT").getBooleanExtra("result", true));
        assertNotNull(DeviceUsers.loggedIn());
    }

    @Test
    public void loginBeforeAnAppStarts() throws Exception {
        Application app = DeviceHost.boot();
        String setting = AUTH + "SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_SETTING";
        assertTrue(DeviceHost.await(() -> sticky(app, setting) != null));
        // The sticky setting starts false, and a start request is then ended at once, giving one
        // END broadcast.
        assertFalse(sticky(app, setting).getBooleanExtra("setting", true));
        app.sendBroadcast(new Intent(AUTH + "REQ_START_AUTH_BEFORE_APP_STARTUP"));
        DeviceHost.run();
        assertEquals(1, count(app, AUTH + "SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_END"));

        // the home screen login setting turns off: the device's Sysparam change makes the service read it again
        CatsDevice.set("HomeScreenLoginSettingResult", "{\"result\":0,\"setting0\":1}");
        CatsDevice.publish("Sysparam", CatsDevice.get("Sysparam"));
        assertTrue(DeviceHost.await(() -> sticky(app, setting).getBooleanExtra("setting", false)));
        // With the launcher showing and the setting on, the start request shows the login screen
        // instead of ending it: END stays at 1 and normalAuthDisplay becomes 1.
        app.sendBroadcast(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
        app.sendBroadcast(new Intent(AUTH + "REQ_START_AUTH_BEFORE_APP_STARTUP"));
        DeviceHost.run();
        idle(1);
        assertEquals(1, count(app, AUTH + "SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_END"));
        assertTrue(sent(app, AUTH + "SYS_NOTIFY_DISPLAY_AUTH_SCREEN_BEFORE_APP_STARTUP").getBooleanExtra("display", false));
        assertTrue(DeviceHost.await(() -> Integer.valueOf(1).equals(CatsDevice.reported("normalAuthDisplay"))));

        // home shown again within 300 ms keeps the login; home hidden closes it and ends the request
        Intent home = new Intent("com.android.launcher");
        app.sendBroadcast(new Intent(home).putExtra("ACTION_HOME", "ACTION_HOME_HIDE"));
        app.sendBroadcast(new Intent(home).putExtra("ACTION_HOME", "ACTION_HOME_DISPLAY"));
        idle(1);
        assertEquals(1, CatsDevice.reported("normalAuthDisplay"));
        app.sendBroadcast(new Intent(home).putExtra("ACTION_HOME", "ACTION_HOME_HIDE"));
        idle(1);
        // A hide on its own ends the request, giving a second END broadcast and normalAuthDisplay
        // 0.
        assertEquals(2, count(app, AUTH + "SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_END"));
        assertTrue(DeviceHost.await(() -> Integer.valueOf(0).equals(CatsDevice.reported("normalAuthDisplay"))));
    }

    @Test
    public void shutdownOfflineAndDisconnectStartTheServiceAnew() throws Exception {
        Application app = DeviceHost.boot();
        String[] actions = {"SUPPRESS_ASK", "APPLI_OFFLINE_RESULT", "NETWORK_DISCONNECT_CONFIRM"};
        for (int i = 0; i < actions.length; i++) {
            logIn(app, "alice");
            // Each of the three monitor service actions with MODE 3 resets the login once, so
            // after round i the count is i + 1; the action name serves as the failure message.
            app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice." + actions[i]).putExtra("MODE", 3));
            DeviceHost.run();
            assertEquals(actions[i], i + 1, count(app, AUTH + "AUTH_LOGIN_INITIALIZE"));
            // After the reset, the certificate state answer has an empty user name.
            assertEquals("", ask(app, cerStateAsk("sys"), null).getString("user_name"));
            // after the reset the device's login state is ignored until the panel wakes up again
            CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
            DeviceHost.run();
            assertEquals("", ask(app, cerStateAsk("sys"), null).getString("user_name"));
            app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO"));
            DeviceHost.run();
            CatsDevice.publishAll();
        }
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT").putExtra("MODE", 1));
        DeviceHost.run();
        // APPLI_OFFLINE_RESULT with MODE 1 causes no reset in this boot, so the count stays at 3.
        assertEquals(3, count(app, AUTH + "AUTH_LOGIN_INITIALIZE"));
    }

    @Test
    public void authenticationServiceStartsAnewOnShutdownAndOffline() throws Exception {
        Application app = DeviceHost.boot("login_ui");
        CustomAuthTest.openStream(app);
        // one more event, taken in: then none is on its way and the stream is idle
        long taken = count(app, AUTH + "ccs.AUTH_SERVICE_STATE");
        RestDevice.sendEvent(CustomAuthTest.state("system_started", "", "unlock"));
        assertTrue(DeviceHost.await(() -> count(app, AUTH + "ccs.AUTH_SERVICE_STATE") > taken));
        long before = count(app, AUTH + "AUTH_LOGIN_INITIALIZE");
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.SUPPRESS_INFO"));
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT").putExtra("MODE", 1));
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT").putExtra("MODE", 3));
        DeviceHost.run();
        // Of the three broadcasts in the login_ui boot, exactly two reset the login.
        assertEquals(before + 2, count(app, AUTH + "AUTH_LOGIN_INITIALIZE"));
    }

    @Test
    public void icCardAndCustomUiStatesReportedToTheDevice() throws Exception {
        Application app = DeviceHost.boot("login_ui");
        String iccard = "POST /rws/system/authEx/iccardLoginEventAcceptionState";
        // Both REST reports are awaited before their bodies are checked.
        assertTrue(DeviceHost.await(() -> RestDevice.lastRequest(iccard) != null
                && RestDevice.lastRequest("POST /rws/system/authEx/customUiDisplayState") != null));
        // The bodies are checked with contains, so only the presence of false or true in them is
        // tested.
        assertTrue(RestDevice.lastRequest(iccard).contains("false"));
        assertTrue(RestDevice.lastRequest("POST /rws/system/authEx/customUiDisplayState").contains("true"));
        assertTrue(DeviceHost.await(() -> Integer.valueOf(0).equals(CatsDevice.reported("inputDispCheetah"))));
        // LUI_ONRESUME_CALLED turns the IC card acceptance report to true.
        app.sendBroadcast(new Intent("jp.co.velralio.advop.legacy.LUI_ONRESUME_CALLED"));
        assertTrue(DeviceHost.await(() -> RestDevice.lastRequest(iccard).contains("true")));
    }

    static Intent sticky(Application app, String action) {
        // With a null receiver, registerReceiver registers nothing and returns the current sticky
        // intent for the action, or null if there is none.
        return app.registerReceiver(null, new IntentFilter(action), Context.RECEIVER_EXPORTED);
    }

    /** The device logs the user in (the monitor service's login state) and the service takes it up. */
    static void logIn(Context app, String name) throws InterruptedException {
        DeviceUsers.setLoggedIn(DeviceUsers.byName(name));
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
        // Waits until the service itself reports the user name, not only the device.
        assertTrue(DeviceHost.await(() -> name.equals(ask(app, cerStateAsk("sys"), null).getString("user_name"))));
    }

    /** The device's time goes on by that many seconds, and what fell due then runs. */
    static void idle(int seconds) {
        // Advances the main looper's clock and runs its due tasks, then DeviceHost.run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        DeviceHost.run();
    }

    /** The device asked whether it may log out; the service answers once its second of waiting is over. */
    static void answerLogoutAsk() throws InterruptedException {
        assertTrue(DeviceHost.await(() -> CatsDevice.logoutAsked));
        // One second of idle lets the service's answer go out.
        idle(1);
    }

    static Intent cerStateAsk(String kind) {
        return new Intent(AUTH + "CER_STATE_ASK").putExtra("kind", kind);
    }

    /** The last broadcast the app sent with that action, or null. */
    static Intent sent(Application app, String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Walks from the end so that the latest matching broadcast is the one returned.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (action.equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        return null;
    }

    /** How many broadcasts of that action the app sent (counted in a copy: the app's threads add to the list). */
    static long count(Application app, String action) {
        return List.copyOf(shadowOf(app).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** Sends the ordered ask as an app does and gives back the result extras that reach its result receiver. */
    static Bundle ask(Context app, Intent intent, Bundle initial) {
        // A one-element array serves as a holder the anonymous receiver can write to, because
        // captured locals must be effectively final.
        Bundle[] out = new Bundle[1];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // getResultExtras(true) creates an empty Bundle when there are no extras, so a
                // null return from ask means the result receiver did not run.
                out[0] = getResultExtras(true);
            }
        }, null, 0, null, initial);
        DeviceHost.run();
        return out[0];
    }
}
