/*
 * Drives the auth cache provider through a ContentResolver the way an SDK app would, and drives
 * the cache's broadcast receivers against a booted device host. Every test boots the host first.
 * Tests that use the provider then call sdkApp, so the provider sees the test's package and pid as
 * the caller. They insert and query rows, send intents, and wait with DeviceHost.await or
 * awaitClock until the expected broadcast, cache row or singleton state appears. Steps share state
 * through the recorded broadcasts, the DeviceUsers logged-in user, and the CertificationStatus and
 * HddStatus singletons.
 */
package jp.co.velralio.advop.auth.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import jp.co.velralio.advop.auth.cache.common.CertificationStatus;
import jp.co.velralio.advop.auth.cache.common.HddStatReceiver;
import jp.co.velralio.advop.auth.cache.common.HddStatus;
import jp.co.velralio.advop.auth.cats.AuthService;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthResult;
import jp.co.velralio.advop.auth.common.oneshot.OneshotAuthResultNotifier;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;
import stub.device.RestDevice;

/** The cache jobs through CacheProvider's ContentResolver and the receivers as the manifest joins them. */
@RunWith(DeviceRunner.class)
public class CacheProviderTest {

    /**
     * The calling package; cached() reads the table Tables_USERS_com_example_sdkapp, which is
     * named after this package, so the two must change together.
     */
    static final String SDK_APP = "com.example.sdkapp";
    static final String A = "jp.co.velralio.advop.auth.";
    static final String STATE_CHANGED = "jp.co.velralio.advop.authentication.AUTH_SERVICE_STATE_CHANGED";
    /**
     * The authority an SDK app calls; the URIs that insert returns use a different authority
     * string, so the tests compare against that literal rather than BASE.
     */
    static final Uri BASE = Uri.parse("content://jp.co.velralio.isdk.sdkservice.provider.auth.addressbook");

    @Test
    public void providerKeepsTheCallingAppsTables() throws Exception {
        // Pid 4242 becomes the binder calling pid, so every provider call below is attributed to
        // SDK_APP.
        ContentResolver cr = sdkApp(DeviceHost.boot(), SDK_APP, 4242);
        // Registering the app with data_location=ram creates its tables; the answer is the URI of
        // its users table.
        assertEquals("content://jp.co.velralio.advop.auth.provider.addressbook/users",
                cr.insert(uri("app?data_location=ram"), null).toString());
        // UPDATED_BYSYSTEM of Long.MAX_VALUE, unlike the 0 used in the sync test, where rows are
        // refreshed from the device.
        cr.insert(uri("users"), user(2, "alice", "pw2", Long.MAX_VALUE));
        cr.insert(uri("users"), user(3, "bob", "pw3", Long.MAX_VALUE));
        // Sorting by entryId gives alice (2) before bob (3).
        assertEquals(List.of("alice", "bob"), column(cr.query(uri("users"), new String[] {"userId"}, null, null, "entryId")));
        ContentValues pw = new ContentValues();
        pw.put("password", "new");
        // The update matches bob's single row, so the count is 1.
        assertEquals(1, cr.update(uri("users"), pw, "userId = ?", new String[] {"bob"}));
        assertEquals(List.of("new"), column(cr.query(uri("users"), new String[] {"password"}, "entryId = ?", new String[] {"3"}, null)));
        // Two sysLoginCache inserts follow, but the query returns only bob: this table keeps one
        // row, and the later insert wins.
        cr.insert(uri("sysLoginCache"), user(2, "alice", "pw2", 1));
        cr.insert(uri("sysLoginCache"), user(3, "bob", "pw3", 1));
        assertEquals(List.of("bob"), column(cr.query(uri("sysLoginCache"), new String[] {"userId"}, null, null, null)));
        // Registers a custom table capped at 2 rows ordered by ts descending; the returned URI
        // ends with the table name.
        assertEquals("content://jp.co.velralio.advop.auth.provider.addressbook/customTable/logs", cr.insert(
                uri("customTable?table_name=logs&custom_column=ts&record_limit_column=ts&record_limit_num=2&record_limit_order=DESC"),
                null).toString());
        // a column to order by, but no record limit: the table keeps every row
        cr.insert(uri("customTable?table_name=notes&custom_column=text&record_limit_column=text"), null);
        // Ordering by _id lists the registered tables in registration order.
        assertEquals(List.of("logs", "notes"), column(cr.query(uri("customTable"), new String[] {"tableName"}, null, null, "_id")));
        // Three rows go into a table capped at two.
        for (int ts = 1; ts <= 3; ts++) {
            ContentValues v = new ContentValues();
            v.put("ts", ts);
            cr.insert(uri("customTable/logs"), v);
        }
        // With the DESC limit order, ts 3 and 2 stay and ts 1 is dropped; getString reads the
        // integer column back as text.
        assertEquals(List.of("3", "2"), column(cr.query(uri("customTable/logs"), new String[] {"ts"}, null, null, "ts DESC")));
        ContentValues note = new ContentValues();
        note.put("text", "kept");
        cr.insert(uri("customTable/notes"), note);
        assertEquals(List.of("kept"), column(cr.query(uri("customTable/notes"), new String[] {"text"}, null, null, null)));
        // Deleting with table_name drops the notes registration itself, so exactly one row is
        // removed.
        assertEquals(1, cr.delete(uri("customTable?table_name=notes"), null, null));
        // After these writes the metadata row reports a positive database size.
        assertTrue(Long.parseLong(column(cr.query(uri("metadata"), new String[] {"currentDbSize"}, null, null, null)).get(0)) > 0);
        assertEquals(1, cr.delete(uri("users"), "userId = ?", new String[] {"alice"}));
        // Gives the caller and the service the same signature, which lets the next call name
        // another package.
        signedAsThisService(RuntimeEnvironment.getApplication(), SDK_APP);
        // com.example.other never registered through app, so an insert into its users table fails
        // with error.sql_exception.
        assertEquals("error.sql_exception", error(() -> cr.insert(uri("users?package_name=com.example.other"), user(4, "x", "y", 1))));
        // metadata has no column called size, so the projection is rejected.
        assertEquals("error.invalid_projection", error(() -> cr.query(uri("metadata"), new String[] {"size"}, null, null, null)));
    }

    @Test
    public void addressBookSyncRefreshesStaleUsersKeepingOnlyKnownUserEntries() throws Exception {
        Application app = DeviceHost.boot();
        ContentResolver cr = sdkApp(app, SDK_APP, 4242);
        // The hdd location puts the rows in authCache.db, the file that cached() opens directly.
        cr.insert(uri("app?data_location=hdd"), null);
        // All three rows have UPDATED_BYSYSTEM 0, so the sync has to refresh them.
        cr.insert(uri("users"), user(2, "alice", "old", 0));
        cr.insert(uri("users"), user(1, "admin", "old", 0));
        // Entry 99 matches no device user.
        cr.insert(uri("users"), user(99, "ghost", "x", 0));
        // Moves the main looper clock on two seconds before the events are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.sendBroadcast(addressBookEvent("g1", "a1"));
        // The connect-state broadcast with STATE true, following the first address book event.
        app.sendBroadcast(new Intent(CacheManager.CONNECT_STATE.action).putExtra("STATE", true));
        // After the sync only alice remains, carrying the device's password alice123; admin (1)
        // and ghost (99) are gone.
        assertTrue(DeviceHost.await(() -> cached(app).equals(List.of("2 alice alice123"))));
        DeviceUsers.add(new DeviceUsers.User(2, "alice", "changed", null, null));
        // A new generation with the same allChangeInfo brings in the password changed on the
        // device.
        app.sendBroadcast(addressBookEvent("g2", "a1"));
        assertTrue(DeviceHost.await(() -> cached(app).equals(List.of("2 alice changed"))));
        // A different allChangeInfo (a2) leaves the cached users table empty.
        app.sendBroadcast(addressBookEvent("g3", "a2"));
        assertTrue(DeviceHost.await(() -> cached(app).isEmpty()));
    }

    @Test
    public void loginUserRefreshBringsThePasswordChangeIntoTheCache() throws Exception {
        // the custom-auth form, whose CCSAuthManager starts the cached-login status that follows the login user
        Application app = DeviceHost.boot("login_ui", "login_logic");
        // The same calling package and pid as the other provider tests.
        ContentResolver cr = sdkApp(app, SDK_APP, 4242);
        cr.insert(uri("app?data_location=ram"), null);
        // The cached password is old, while the device has alice123 for alice.
        cr.insert(uri("users"), user(2, "alice", "old", Long.MAX_VALUE));
        DeviceUsers.User alice = DeviceUsers.byName("alice");
        // Alice logged in on the device, plus certification state 0, is what the login-user status
        // follows.
        DeviceUsers.setLoggedIn(alice);
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
        // awaitClock runs the clock forward until the cached password becomes the device's
        // alice123.
        assertTrue(awaitClock(() -> List.of("alice123").equals(
                column(cr.query(uri("users"), new String[] {"password"}, null, null, null)))));
    }

    @Test
    public void receiversKeepHddCerStateAndOneShotResultsForTheCache() throws Exception {
        Application app = DeviceHost.boot();
        // is_available true makes HddStatus report READY.
        app.sendBroadcast(new Intent(HddStatReceiver.CTL_HDD_AVAILABILITY).putExtra("is_available", true));
        DeviceUsers.setLoggedIn(DeviceUsers.byName("alice"));
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
        OneshotAuthResult result = new OneshotAuthResult();
        result.setResultPackageName(app.getPackageName());
        result.setResult(true);
        result.setEntryId(2);
        result.setCertificateUserPermission("all");
        // Reads AuthService's private fields by name, so renaming oneshotAuthManager or
        // mResultNotifier breaks this test.
        Object manager = ReflectionHelpers.getField(DeviceHost.service(AuthService.class), "oneshotAuthManager");
        ((OneshotAuthResultNotifier) ReflectionHelpers.getField(manager, "mResultNotifier")).notifyResult(result);
        // Runs the host so that the queued broadcasts and notifications reach the receivers.
        DeviceHost.run();
        assertEquals(HddStatus.eIsHddReady.READY, HddStatus.getInstance().isHddReady());
        assertTrue(DeviceHost.await(() -> CertificationStatus.getInstance().getEntryId() == 2));
        assertFalse(CertificationStatus.getInstance().isGuest());
        CertificationStatus.OneShotState oneShot = CertificationStatus.getInstance().getOneShotState();
        assertEquals(2, oneShot.entry_id);
        assertEquals("all", oneShot.certifcate_user_permission);
        // An OFFLINE_REBOOT result sets the offline mode and also turns the hdd status back to
        // NOT_READY.
        app.sendBroadcast(new Intent(HddStatReceiver.APPLI_OFFLINE_RESULT).putExtra("MODE", HddStatReceiver.OFFLINE_MODE_OFFLINE_REBOOT));
        DeviceHost.run();
        assertEquals(HddStatus.eOfflineMode.OFFLINE_REBOOT, HddStatus.getInstance().getOfflineMode());
        assertEquals(HddStatus.eIsHddReady.NOT_READY, HddStatus.getInstance().isHddReady());
    }

    @Test
    public void cachedLoginAnswersAtOnceAndTheDeviceThenLogsIn() throws Exception {
        Application app = cachedLoginAsked();
        // The logic app accepts the cached login.
        app.sendBroadcast(externalAuthResult(true));
        assertTrue(DeviceHost.await(() -> sent(app, A + "INTERNAL_AUTH_RESULT", "result", true)));
        assertTrue(DeviceHost.await(() -> sent(app, STATE_CHANGED, "state", "login")));
        assertTrue(DeviceHost.await(() -> DeviceUsers.byName("alice") == DeviceUsers.loggedIn()));
        // The device is told the authentication result through the REST userAuthResult call.
        assertNotNull(RestDevice.lastRequest("POST /rws/system/authEx/userAuthResult"));
    }

    @Test
    public void cachedLoginCancelledOrFailedLeavesTheDeviceLoggedOut() throws Exception {
        Application app = cachedLoginAsked();
        // Cancelling the pending cached login is confirmed with true, and the login itself then
        // reports false.
        app.sendBroadcast(new Intent(A + "CANCEL_REQUEST_INTERNAL_AUTH"));
        assertTrue(DeviceHost.await(() -> sent(app, A + "CANCEL_REQUEST_INTERNAL_AUTH_RESULT", "result", true)
                && sent(app, A + "INTERNAL_AUTH_RESULT", "result", false)));
        // A result arriving after the cancel is answered with false.
        app.sendBroadcast(externalAuthResult(true));
        assertTrue(DeviceHost.await(() -> sent(app, A + "EXTERNAL_AUTH_RESULT_RESPONSE", "result", false)));
        // A second request, so REQUEST_EXTERNAL_AUTH is sent twice in all, counting the one from
        // cachedLoginAsked.
        app.sendBroadcast(new Intent(A + "REQUEST_INTERNAL_AUTH").putExtra("userID", "alice").putExtra("password", "alice123"));
        assertTrue(DeviceHost.await(() -> count(app, A + "REQUEST_EXTERNAL_AUTH") == 2));
        // A failed external result produces the second INTERNAL_AUTH_RESULT and a login_failed
        // event on the REST side.
        app.sendBroadcast(externalAuthResult(false));
        assertTrue(DeviceHost.await(() -> count(app, A + "INTERNAL_AUTH_RESULT") == 2
                && RestDevice.sentEvents().stream().anyMatch(e -> e.contains("login_failed"))));
        // Neither attempt reported success, and no device user is logged in.
        assertFalse(sent(app, A + "INTERNAL_AUTH_RESULT", "result", true));
        assertEquals(null, DeviceUsers.loggedIn());
    }

    /**
     * The custom-auth app (login UI and logic) as boot finds it, alice in its cache, the panel logged
     * out and the home screen shown; then its UI asks to log alice in, which is answered from the cache.
     */
    private static Application cachedLoginAsked() throws Exception {
        // These are set before boot so the booting host reads ldap and custom authentication from
        // them.
        RestDevice.userAuthenticationMethod = "ldap";
        RestDevice.customAuthenticationMethod = true;
        Application app = DeviceHost.boot("login_ui", "login_logic");
        // Granted so that the custom-auth command and event broadcasts can be delivered.
        shadowOf(app).grantPermissions(A + "CUSTOM_AUTH_CMD_PERMISSION", A + "CUSTOM_AUTH_EVENT_PERMISSION");
        // The custom app calls as pid 4545; sdkApp replaces the process list, so it alone is the
        // caller now.
        ContentResolver cr = sdkApp(app, DeviceHost.CUSTOM_APP, 4545);
        cr.insert(uri("app?data_location=ram"), null);
        // Alice is cached with the password that the later requests send.
        cr.insert(uri("users"), user(2, "alice", "alice123", Long.MAX_VALUE));
        app.sendBroadcast(new Intent(A + "NOTIFY_CUSTOM_AUTH_READY").putExtra("packageName", DeviceHost.CUSTOM_APP));
        app.sendBroadcast(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
        // A login user with empty id and name, placed in both loginUser fields of the event below.
        String nobody = "{'userAccount':{'userID':'','userName':''},'restrictedFunc':{},'userRole':{'roleType':[]},"
                + "'restrictedExtApplication':[]}";
        // The JSON is written with single quotes, then every one is swapped for a double quote.
        String loggedOut = ("{'id':':0','subscriptionId':'','event':'authServiceState','data':{'authservice':{'systemRestrict':"
                + "{'lockstate':'unlock'},'authServiceState':{'state':'user_logout','errorCode':'','supplicant':{'term':'local',"
                + "'device':'','requestApplication':'global'},'loginUser':" + nobody + "},'loginUser':" + nobody + "}}}").replace('\'', '"');
        // A one-element array, because the lambda cannot assign to a local; the event is resent on
        // rounds 0, 25, 50 and so on until the logout state is broadcast.
        int[] round = {0};
        assertTrue(DeviceHost.await(() -> {
            if (round[0]++ % 25 == 0) {
                RestDevice.sendEvent(loggedOut);
            }
            return sent(app, STATE_CHANGED, "state", "logout");
        }));
        app.sendBroadcast(new Intent(A + "REQUEST_INTERNAL_AUTH").putExtra("userID", "alice").putExtra("password", "alice123"));
        // The cached path is recognisable by requestID cached_login, which externalAuthResult
        // echoes back.
        assertTrue(DeviceHost.await(() -> sent(app, A + "REQUEST_EXTERNAL_AUTH", "requestID", "cached_login")));
        return app;
    }

    /** The logic app's answer to the cached login's request. */
    private static Intent externalAuthResult(boolean ok) {
        // Echoes requestID cached_login and alice's credentials, with copy and printer
        // restrictions set to none.
        return new Intent(A + "EXTERNAL_AUTH_RESULT").putExtra("requestID", "cached_login").putExtra("result", ok)
                .putExtra("userID", "alice").putExtra("password", "alice123").putExtra("restrictedFuncCopy", "none")
                .putExtra("restrictedFuncPrinter", "none");
    }

    /** The broadcasts sent so far, copied, since the app's threads add to them meanwhile. */
    static List<Intent> broadcasts(Application app) {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    static long count(Application app, String action) {
        // Counts every matching broadcast, extras or not.
        return broadcasts(app).stream().filter(i -> action.equals(i.getAction())).count();
    }

    static boolean sent(Application app, String action, String key, Object value) {
        // Intents without extras are skipped; value.equals compares a boxed Boolean or a String
        // against the extra, so the types have to match.
        return broadcasts(app).stream().anyMatch(i -> action.equals(i.getAction()) && i.getExtras() != null
                && value.equals(i.getExtras().get(key)));
    }

    static Uri uri(String path) {
        // The path may carry a query string, for example app?data_location=ram.
        return Uri.parse(BASE + "/" + path);
    }

    /**
     * One users or sysLoginCache row; updated goes into UPDATED_BYSYSTEM.
     */
    static ContentValues user(long entryId, String userId, String password, long updated) {
        ContentValues v = new ContentValues();
        v.put("entryId", entryId);
        v.put("userId", userId);
        v.put("password", password);
        v.put("UPDATED_BYSYSTEM", updated);
        return v;
    }

    static Intent addressBookEvent(String generation, String allChange) {
        // The event JSON carries the generation and the allChangeInfo that the sync compares.
        return new Intent(CacheManager.ADDRESSBOOK_EVENT.action).putExtra("ADDRESSBOOK_EVENT",
                "{\"event\":\"addressbook_change\",\"data\":{\"generationInfo\":\"" + generation
                        + "\",\"allChangeInfo\":\"" + allChange + "\"}}");
    }

    /** The first column of every row, read with a moveToNext loop as an SDK app reads it. */
    static List<String> column(Cursor c) {
        // Every value is read as a string, so numeric columns come back as text, for example "3".
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        // Closes the cursor once it has been read, so callers pass the query straight in.
        c.close();
        return values;
    }

    /**
     * Returns null when the call throws nothing, otherwise the RuntimeException's message, such as
     * error.sql_exception.
     */
    static String error(Runnable call) {
        try {
            call.run();
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    /** The users cached on the hdd, read from the database file without the provider's refresh ("busy" while written). */
    static List<String> cached(Context app) {
        File file = new File(app.getDataDir(), "authCache.db");
        // Opened read-only and closed in the finally block, so the provider's own connection is
        // not disturbed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT entryId, userId, password FROM Tables_USERS_com_example_sdkapp ORDER BY entryId", null)) {
            while (c.moveToNext()) {
                rows.add(c.getLong(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        } catch (android.database.sqlite.SQLiteException e) {
            // An SQLiteException while the file is being written reads as "busy", which never
            // equals an expected list, so await keeps polling.
            return List.of("busy");
        } finally {
            db.close();
        }
        return rows;
    }

    /** Runs the host, the main looper's clock going half a second a round, until the condition holds (at most 500 rounds). */
    static boolean awaitClock(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds at 500 ms each lets the looper clock run for up to 250 seconds.
        for (int i = 0; i < 500; i++) {
            // Runs the host before each check, so work that is already queued is seen straight
            // away.
            DeviceHost.run();
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The short real sleep gives the host's background threads time to run.
            Thread.sleep(20);
        }
        return false;
    }

    /** The resolver as an SDK app calls it: its package installed and its process the caller. */
    static ContentResolver sdkApp(Application app, String pkg, int pid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Installs the package so that the provider can look up the caller.
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(pkg, pid, null);
        // The pid is set again on the field after the constructor.
        proc.pid = pid;
        // Replaces the whole process list, so only the most recent sdkApp caller is known.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proc));
        // This pid is what the provider's caller checks see.
        ShadowBinder.setCallingPid(pid);
        return app.getContentResolver();
    }

    /** The caller and this service signed alike, as the device's own apps are: only such a caller may name another app's package. */
    static void signedAsThisService(Application app, String pkg) throws Exception {
        // Both packages have to be installed already, since getPackageInfo is called on each; call
        // sdkApp before this.
        for (String p : new String[] {app.getPackageName(), pkg}) {
            PackageInfo info = app.getPackageManager().getPackageInfo(p, 0);
            // The same signature bytes go on both packages, so the two compare as signed alike.
            info.signatures = new Signature[] {new Signature("0a0b")};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }
}
