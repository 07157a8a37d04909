/*
 * Checks the answers the auth services give to asks from the monitor and settings apps, on an app
 * booted fresh in each test. It covers the extras for each CER_STATE_ASK kind, the precedence
 * window that refuses sleep power modes, refusal of a power mode while Job Stop is shown, panel
 * state asks and results, and auto logout. Answers are read as the Bundle returned by the shared
 * ask helper; refused, panelResult, precedence and answerPrecedence wrap the matching broadcasts.
 */
package jp.co.velralio.advop.auth;

import static jp.co.velralio.advop.auth.AnswersTest.AUTH;
import static jp.co.velralio.advop.auth.AnswersTest.answerLogoutAsk;
import static jp.co.velralio.advop.auth.AnswersTest.ask;
import static jp.co.velralio.advop.auth.AnswersTest.cerStateAsk;
import static jp.co.velralio.advop.auth.AnswersTest.count;
import static jp.co.velralio.advop.auth.AnswersTest.idle;
import static jp.co.velralio.advop.auth.AnswersTest.logIn;
import static jp.co.velralio.advop.auth.AnswersTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;

import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;

/** The rules the answers and state changes rest on: cer-state kinds, the precedence window, power mode, panel states. */
@RunWith(DeviceRunner.class)
public class StateRulesTest {

    private static final String MON = "jp.co.velralio.advop.monitorservice.";
    /**
     * ROLES and TICKET are space-separated key lists that keys() turns into sets. TICKET ends with
     * a space so that further names can be appended directly.
     */
    private static final String ROLES = "machine_admin user_admin doc_admin network_admin certificate_user super_visor"
            + " service cheetah_service cheetah_designer";
    private static final String TICKET = "result ticket_info_exist ticket_info_entryid ";

    @Test
    public void cerStateKindsCarryTheirOwnExtras() throws Exception {
        Application app = DeviceHost.boot();
        // a machine administrator alone: only the machine administrator's bit is cleared
        DeviceUsers.setLoggedIn(DeviceUsers.byName("admin"));
        CatsDevice.publish("AuthCerStateInfo", new AuthCerStateInfo(1, 0, 1, "admin", 0x7E));
        // The published resource reaches the service asynchronously, so the test waits until the
        // sys answer carries the user before it checks the other kinds.
        DeviceHost.await(() -> "admin".equals(ask(app, cerStateAsk("sys"), null).getString("user_name")));
        // Each row pairs a kind with the exact set of extras its answer carries. Sets are compared
        // for equality, so both a missing key and an extra key fail.
        String[][] kinds = {
            {"sys", TICKET + "limit_func_sys is_remote_login user_id user_name priority_func_id " + ROLES},
            {"copy", TICKET + "limit_func_copy limit_func_copy_color"},
            {"fax", TICKET + "limit_func_fax"},
            {"printer", TICKET + "limit_func_printer limit_func_printer_color"},
            {"scan", TICKET + "limit_func_scan user_address"},
            {"docbox", TICKET + "limit_func_docbox"},
            {"browser", TICKET + "limit_func_browser"},
            {"sdk1", TICKET + "limit_func_sdk1"},
            {"sdk2", TICKET + "limit_func_sdk2"},
            {"sdk3", TICKET + "limit_func_sdk3"},
            {"sdkj", TICKET + "limit_func_sdkj"},
            {"other", "result"},
        };
        for (String[] kind : kinds) {
            // The kind is the assertion message, so a failure names the kind that failed.
            assertEquals(kind[0], keys(kind[1]), ask(app, cerStateAsk(kind[0]), null).keySet());
        }
        Bundle all = ask(app, cerStateAsk("all"), null);
        // For "all" only a superset is checked: the sys keys plus samples from copy, sdkj and
        // scan.
        assertTrue(all.keySet().containsAll(keys(kinds[0][1] + " limit_func_copy limit_func_sdkj user_address")));
        assertTrue(all.getBoolean("machine_admin"));
        assertFalse(all.getBoolean("user_admin") || all.getBoolean("certificate_user"));
        // The entry id is read as a double, the type the answer stores it in.
        assertEquals(1.0, all.getDouble("ticket_info_entryid"), 0);
        // an ask without a kind is not answered
        assertTrue(ask(app, new Intent(AUTH + "CER_STATE_ASK"), null).isEmpty());

        Bundle setting = ask(app, new Intent(AUTH + "CER_SETTING_ASK").putExtra("kind", "copy"), null);
        // A setting ask for copy carries only result and the roles, unlike the state ask for the
        // same kind.
        assertEquals(keys("result " + ROLES), setting.keySet());
        assertEquals(keys("result limit_func_sys external_auth " + ROLES),
                ask(app, new Intent(AUTH + "CER_SETTING_ASK").putExtra("kind", "sys"), null).keySet());
    }

    @Test
    public void authenticationServiceAnswersEveryKindWithTheUser() throws Exception {
        Application app = DeviceHost.boot("login_ui");
        // AuthenticationService adds user_id and user_name to every kind, so each expected set
        // starts from this base.
        String base = TICKET + "user_id user_name ";
        assertEquals(keys(base + "limit_func_copy limit_func_copy_color"), ask(app, cerStateAsk("copy"), null).keySet());
        assertEquals(keys(base + "limit_func_sdkj"), ask(app, cerStateAsk("sdkj"), null).keySet());
        assertEquals(keys(base + "limit_func_sys is_remote_login priority_func_id " + ROLES),
                ask(app, cerStateAsk("sys"), null).keySet());
        // Its setting answer carries external_auth even for copy, where the default service's does
        // not.
        assertEquals(keys("result external_auth " + ROLES),
                ask(app, new Intent(AUTH + "CER_SETTING_ASK").putExtra("kind", "copy"), null).keySet());
    }

    @Test
    public void precedenceWindowRefusesSleepOnlyWhileItRuns() throws Exception {
        // precedence(app, true, -1, 2) sends a window that began an hour ago and lasts two hours,
        // so it is running now: modes 4 and 5 are refused and mode 3 is not.
        Application app = DeviceHost.boot();
        precedence(app, true, -1, 2);
        assertTrue(refused(app, 4));
        assertTrue(refused(app, 5));
        assertFalse(refused(app, 3));
        // values out of range leave the window as it was
        app.sendBroadcast(precedenceIntent(true, -1, 2).putExtra("HOUR", 24));
        app.sendBroadcast(precedenceIntent(true, -1, 2).putExtra("MINUTE", 60));
        app.sendBroadcast(precedenceIntent(true, 5, 2).putExtra("TERM", 11));
        app.sendBroadcast(precedenceIntent(true, 5, 0));
        DeviceHost.run();
        assertTrue(refused(app, 4));
        // a window that ended an hour ago
        precedence(app, true, -3, 2);
        assertFalse(refused(app, 4));
        // one that starts later today began yesterday and has ended
        precedence(app, true, 1, 1);
        assertFalse(refused(app, 4));
        // a window of ten hours that began twenty-three hours ago runs no more; one from an hour ago does
        precedence(app, true, -23, 10);
        assertFalse(refused(app, 5));
        precedence(app, true, -1, 10);
        assertTrue(refused(app, 5));
        // A disabled notice lifts the refusal even though its times would cover now.
        precedence(app, false, -1, 10);
        assertFalse(refused(app, 5));
    }

    @Test
    public void authenticationServiceRefusesSleepOnlyWhileTheWindowRuns() throws Exception {
        // Same window rules under AuthenticationService, the service booted with a login_ui app.
        Application app = DeviceHost.boot("login_ui");
        precedence(app, true, -1, 2);
        assertTrue(refused(app, 5));
        assertFalse(refused(app, 2));
        precedence(app, true, 1, 1);
        assertFalse(refused(app, 5));
    }

    @Test
    public void precedenceAskRetriedUntilTheAnswerIsComplete() throws Exception {
        Application app = DeviceHost.boot();
        String get = "jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY";
        // The count before the test's own answers is the baseline, so asks sent during boot do not
        // matter.
        long asked = count(app, get);
        idle(1);
        // With no answer, one more GET ask is sent during idle(1), i.e. the service asks again.
        assertEquals(asked + 1, count(app, get));
        // an enabled answer without its TERM is no answer
        Bundle partial = new Bundle();
        partial.putBoolean("ENABLE", true);
        partial.putInt("HOUR", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        partial.putInt("MINUTE", 0);
        // ENABLE with HOUR set to this hour and MINUTE 0 but no TERM: the window does not start
        // and the service keeps asking.
        answerPrecedence(app, partial);
        idle(1);
        assertFalse(refused(app, 4));
        assertEquals(asked + 2, count(app, get));
        // The same Bundle now has TERM 2, so a two-hour window from the top of this hour runs and
        // mode 4 is refused. The service asks once more even after this complete answer.
        partial.putInt("TERM", 2);
        answerPrecedence(app, partial);
        idle(1);
        assertTrue(refused(app, 4));
        idle(1);
        assertEquals(asked + 3, count(app, get));
    }

    @Test
    public void powerModeRefusedWhileLoggedInWithJobStopShown() throws Exception {
        Application app = DeviceHost.boot();
        Intent stop = new Intent("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO");
        // The same Intent is reused; putExtra replaces disp each time.
        app.sendBroadcast(stop.putExtra("disp", "on"));
        DeviceHost.run();
        // Job Stop shown with nobody logged in is not enough: mode 1 is refused only once a user
        // logs in.
        assertFalse(refused(app, 1));
        logIn(app, "alice");
        assertTrue(refused(app, 1));
        app.sendBroadcast(stop.putExtra("disp", "off"));
        DeviceHost.run();
        assertFalse(refused(app, 1));
    }

    @Test
    public void jobStopShownRefusesTheDevicesLogoutAskAlsoBeforeAnyLoginState() throws Exception {
        Application app = DeviceHost.boot();
        // offline mode 3 starts the service anew: no login state until the device sends one
        app.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_RESULT").putExtra("MODE", 3));
        app.sendBroadcast(new Intent("jp.co.velralio.advop.legacyappmanager.DISP_STOP_INFO").putExtra("disp", "on"));
        CatsDevice.askLogout();
        DeviceHost.run();
        // The wait ends once the stub no longer holds the logout ask as pending. No user is logged
        // in afterwards, which shows the ask was refused rather than carried out.
        assertTrue(DeviceHost.await(() -> !CatsDevice.logoutAsked));
        assertNull(DeviceUsers.loggedIn());
    }

    @Test
    public void panelOffLogsOutAndIsReadyAfterIt() throws Exception {
        Application app = DeviceHost.boot();
        // With nobody logged in, panel off adds no app name, sends one
        // SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF and asks the device for no logout.
        Bundle offered = panelResult(app, 1);
        assertTrue(offered.getStringArrayList("RESPONCE_APPLI_NAME_LIST").isEmpty());
        assertEquals(1, count(app, AUTH + "SCREEN_OVER_LUI_CANCEL_FOR_LCD_OFF"));
        assertNull(CatsDevice.reported("requestLogout"));
        // Panel back on before the logged-in case.
        panelResult(app, 0);

        logIn(app, "alice");
        offered = panelResult(app, 1);
        // Logged in, the app adds its own package name to the list, refusing panel off for now.
        assertEquals(Arrays.asList(app.getPackageName()), offered.getStringArrayList("RESPONCE_APPLI_NAME_LIST"));
        answerLogoutAsk();
        // reported returns 0 here, compared with null before login, which shows the logout was
        // asked.
        assertEquals(0, CatsDevice.reported("requestLogout"));
        assertTrue(DeviceHost.await(() -> sent(app, MON + "PANEL_STATE_READY") != null));
        Intent ready = sent(app, MON + "PANEL_STATE_READY");
        // The READY notice carries the ID of the PANEL_STATE_RESULT it follows, 7 as set in
        // panelResult.
        assertEquals(7, ready.getIntExtra("ID", -1));
        assertTrue(ready.getBooleanExtra("READY", false));
        assertNull(DeviceUsers.loggedIn());
    }

    @Test
    public void panelMayNotGoOffWhileALoginRuns() throws Exception {
        Application app = DeviceHost.boot();
        Intent off = new Intent(MON + "PANEL_STATE_ASK").putExtra("PANEL_STATE", 1);
        // Before any login the panel-off ask is answered with no app name, i.e. allowed.
        assertNull(ask(app, off, null).getString("RESPONCE_APPLI_NAME"));
        // the login screen opens once the service has read the home screen login setting in the background
        assertTrue(DeviceHost.await(() -> AnswersTest.sticky(app, AUTH + "SYS_NOTIFY_AUTH_BEFORE_APP_STARTUP_SETTING") != null));
        app.sendBroadcast(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
        app.sendBroadcast(new Intent("jp.co.velralio.advop.banner.DISPLAY_LOGIN "));
        DeviceHost.run();
        CatsDevice.publish("AuthLoginExec", null);
        DeviceHost.run();
        // While a login runs, both state 1 and state 2 are refused with the app's package name.
        assertEquals(app.getPackageName(), ask(app, off, null).getString("RESPONCE_APPLI_NAME"));
        assertEquals(app.getPackageName(),
                ask(app, new Intent(MON + "PANEL_STATE_ASK").putExtra("PANEL_STATE", 2), null).getString("RESPONCE_APPLI_NAME"));
    }

    @Test
    public void autoLogoutOnlyWithTheTimerThePanelManagementAndTheLcdOn() throws Exception {
        Application app = DeviceHost.boot();
        logIn(app, "alice");
        HashMap<String, Object> power = new HashMap<>();
        // A one-second auto-logout timer, with the values as doubles as the resource carries them.
        power.put("autoLogoutSetting", 1.0);
        power.put("autoLogoutTime", 1.0);
        CatsDevice.publish("ParamSolPowerInfo", power);
        panelResult(app, 0);
        // Timer and login alone do not log out within 1.5 s, because panel management is not yet
        // enabled.
        assertFalse(loggedOutWithin(app, 1500));
        app.sendBroadcast(new Intent(MON + "ORIGINAL_PANEL_MANAGEMENT").putExtra("ENABLE", true));
        // an enabled timer of no time is refused; the second one is kept
        power.put("autoLogoutTime", 0.0);
        CatsDevice.publish("ParamSolPowerInfo", power);
        app.sendBroadcast(new Intent(MON + "PANEL_STATE_RESULT").putExtra("ID", 2).putExtra("PANEL_STATE", 2));
        // After management is enabled, a result with PANEL_STATE 2 still brings no logout within
        // 1.5 s.
        assertFalse(loggedOutWithin(app, 1500));
        app.sendBroadcast(new Intent(MON + "PANEL_STATE_RESULT").putExtra("ID", 3).putExtra("PANEL_STATE", 0));
        // Only the result with PANEL_STATE 0 lets the one-second timer log out, and exactly one
        // logout is asked of the device.
        assertTrue(loggedOutWithin(app, 10000));
        assertEquals(1, CatsDevice.reported("requestLogout"));
    }

    /**
     * Polls every 50 ms until the deadline. On the first requestLogout it answers the logout ask
     * and then waits up to 10 s for the user to be cleared. It returns false when no logout was
     * asked within ms.
     */
    private static boolean loggedOutWithin(Application app, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            DeviceHost.run();
            if (CatsDevice.reported("requestLogout") != null) {
                answerLogoutAsk();
                return DeviceHost.await(() -> DeviceUsers.loggedIn() == null);
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The monitor service's ordered PANEL_STATE_RESULT, with the list the apps add their names to. */
    private static Bundle panelResult(Application app, int state) {
        Bundle initial = new Bundle();
        // The ordered result starts with an empty list that receivers append to; ID 7 is checked
        // later against PANEL_STATE_READY.
        initial.putStringArrayList("RESPONCE_APPLI_NAME_LIST", new ArrayList<>());
        return ask(app, new Intent(MON + "PANEL_STATE_RESULT").putExtra("ID", 7).putExtra("PANEL_STATE", state), initial);
    }

    private static boolean refused(Application app, int mode) {
        // An answer naming an app means refused; a null name means the mode is allowed.
        return ask(app, new Intent(MON + "POWER_MODE_ASK").putExtra("POWER_MODE", mode), null)
                .getString("RESPONCE_APPLI_NAME") != null;
    }

    /** The settings app's notice of a window starting that many hours from now (on the minute). */
    private static Intent precedenceIntent(boolean enable, int hours, int term) {
        // Calendar.add rolls over midnight, but only hour and minute are sent, so the date is
        // lost. For example, at 00:30 with hours -1 the notice carries HOUR 23, MINUTE 30.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, hours);
        return new Intent("jp.co.velralio.advop.settings2.NOTIFY_PRECEDENCE_AUHT_EFFICIENCY").putExtra("ENABLE", enable)
                .putExtra("HOUR", start.get(Calendar.HOUR_OF_DAY)).putExtra("MINUTE", start.get(Calendar.MINUTE))
                .putExtra("TERM", term);
    }

    private static void precedence(Application app, boolean enable, int hours, int term) {
        app.sendBroadcast(precedenceIntent(enable, hours, term));
        DeviceHost.run();
    }

    /** The settings app answers the service's next GET_PRECEDENCE_AUHT_EFFICIENCY with these extras. */
    private static void answerPrecedence(Application app, Bundle extras) {
        // One-shot answer: the receiver unregisters itself after its first ask, so later asks go
        // unanswered until the test registers another.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                setResultCode(0);
                // The Bundle is copied when the answer is made, so changes the test makes
                // afterwards do not reach this answer.
                setResultExtras(new Bundle(extras));
                context.unregisterReceiver(this);
            }
        }, new android.content.IntentFilter("jp.co.velralio.advop.settings2.GET_PRECEDENCE_AUHT_EFFICIENCY"),
                android.content.Context.RECEIVER_EXPORTED);
    }

    private static Set<String> keys(String names) {
        // trim and a split on runs of spaces yield no empty key from trailing or doubled spaces,
        // e.g. "result a " gives {a, result}; a TreeSet makes the comparison independent of order.
        return new TreeSet<>(Arrays.asList(names.trim().split(" +")));
    }
}
