/*
 * Checks the rules that the cache jobs rest on one at a time, away from the full flows in
 * CacheProviderTest. AuthConverter is called directly to turn a login result into the
 * AuthCerStateInfo broadcast and an address-book authority into an entry URI. The provider tests
 * reuse CacheProviderTest's helpers: a caller made by sdkApp, tables made by inserting the app
 * row, then queries as that caller. One test builds authCache.db by hand before boot, to see which
 * tables the provider keeps at start.
 */
package jp.co.velralio.advop.auth.cache;

import static jp.co.velralio.advop.auth.cache.CacheProviderTest.SDK_APP;
import static jp.co.velralio.advop.auth.cache.CacheProviderTest.column;
import static jp.co.velralio.advop.auth.cache.CacheProviderTest.error;
import static jp.co.velralio.advop.auth.cache.CacheProviderTest.sdkApp;
import static jp.co.velralio.advop.auth.cache.CacheProviderTest.signedAsThisService;
import static jp.co.velralio.advop.auth.cache.CacheProviderTest.uri;
import static jp.co.velralio.advop.auth.cache.CacheProviderTest.user;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import jp.co.velralio.advop.auth.cache.common.AuthConverter;
import jp.co.velralio.advop.auth.cache.webapi.resource.UserAuthorities;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;

/** The rules the cache jobs rest on: AuthConverter's conversions, the stale and refresh rules, the provider's caller checks. */
@RunWith(DeviceRunner.class)
public class CacheRulesTest {

    @Test
    public void cachedLoginResultBecomesTheDevicesAuthState() {
        HashMap<String, String> apps = new HashMap<>();
        apps.put("1001", "all");
        apps.put("1002", "none");
        EventLoginResult login = new EventLoginResult().setResult(EventLoginResult.Result.OK).setUserName("alice")
                .setRestrictedFuncCopy(EventLoginResult.RestrictedFuncCopy.FULL_COLOR)
                .setRestrictedFuncPrinter(EventLoginResult.RestrictedFuncPrinter.COLOR)
                .setRestrictedFuncFax(EventLoginResult.RestrictedFuncFax.ALL)
                .setRestrictedFuncScanner(EventLoginResult.RestrictedFuncScanner.NONE)
                .setRestrictedExtApplication(apps);
        // The second argument becomes the entry id of the resulting state.
        Intent intent = AuthConverter.cnvEventLoginResult2AuthCerStateIntentUri(login, 2);
        AuthCerStateInfo info = (AuthCerStateInfo) intent.getSerializableExtra("RESOURCE_OBJECT");
        // The state travels as a monitor-service resource-change broadcast, with the
        // AuthCerStateInfo in RESOURCE_OBJECT.
        assertEquals("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AuthCerStateInfo", intent.getAction());
        assertEquals(List.of(1, 2L, 1, 0x6F), List.of(info.getCer_stat(), info.getEntry_id(), info.getTicket_exist(), info.getLimit_func_sys()));
        assertEquals(List.of(0x110, 0x114, 1, 0), List.of(info.getLimit_func_copy(), info.getLimit_func_printer(),
                info.getLimit_func_fax(), info.getLimit_func_scan()));
        // The user name is carried as an array of values: five entries for alice.
        assertEquals(5, info.getUsr_name().getArray().size());
        HashMap<Long, Integer> limits = new HashMap<>();
        for (AuthCerStateInfo.SdkjInfo sdkj : info.getSdkjList().getArray()) {
            limits.put(sdkj.getProductId(), sdkj.getLimitFnc());
        }
        // Each restricted app becomes an SDKJ entry keyed by product id: all gives limit 1, none
        // gives 0.
        assertEquals(java.util.Map.of(1001L, 1, 1002L, 0), limits);
    }

    @Test
    public void addressBookAuthorityBecomesTheCachedEntry() throws Exception {
        UserAuthorities.UserAuthorityData data = new Gson().fromJson("{\"userAuthorityData\":[{\"entryId\":\"2\","
                + "\"userCodeInfo\":{\"loginUserName\":\"alice\",\"loginPassword\":\"pw\"},\"restrictedFunc\":{\"copier\":\"fullColor\","
                + "\"printer\":\"color\",\"fax\":\"all\",\"scanner\":\"none\"},\"roleType\":[\"user\",\"machineAdministrator\"],"
                + "\"restrictedExtApplication\":[{\"productId\":\"1001\",\"restriction\":\"none\"}]}]}",
                UserAuthorities.class).userAuthorityData.get(0);
        StringBuffer buf = new StringBuffer();
        // The converter writes an intent URI into the buffer. Parsing it back gives the entry's
        // extras.
        AuthConverter.cnvUserAuthorityData2ResExternalAuth(data, buf);
        Intent entry = Intent.parseUri(buf.toString(), 0);
        // restrictedFunc words are replaced by the entry's own permission words, paired here in
        // order.
        assertEquals(List.of("2", "alice", "autocolor", "monochro", "none", "all"), List.of(entry.getStringExtra("ENTRY_ID"),
                entry.getStringExtra("USER_ID"), entry.getStringExtra("COPIER_PERMISSION"), entry.getStringExtra("PRINTER_PERMISSION"),
                entry.getStringExtra("FAX_PERMISSION"), entry.getStringExtra("SCANNER_PERMISSION")));
        // Role user plus machineAdministrator gives machine admin all, user admin none and
        // certificate user all.
        assertEquals(List.of("all", "none", "all"), List.of(entry.getStringExtra("MACHINE_ADMIN_PERMISSION"),
                entry.getStringExtra("USER_ADMIN_PERMISSION"), entry.getStringExtra("CERTIFICATE_USER_PERMISSION")));
    }

    @Test
    public void queryRefreshesStaleAndMissingUsersFromTheAddressBook() throws Exception {
        ContentResolver cr = sdkApp(DeviceHost.boot(), SDK_APP, 4242);
        cr.insert(uri("app?data_location=ram"), null);
        // alice is stale (0) and bob is kept (Long.MAX_VALUE), so only alice is refreshed on
        // query.
        cr.insert(uri("users"), user(2, "alice", "old", 0));
        cr.insert(uri("users"), user(3, "bob", "mine", Long.MAX_VALUE));
        String[] password = {"password"};
        // Querying a stale user returns the address book's password, not the cached one.
        assertEquals(List.of("alice123"), column(cr.query(uri("users"), password, "userId = ?", new String[] {"alice"}, null)));
        assertEquals(List.of("mine"), column(cr.query(uri("users"), password, "userId = ?", new String[] {"bob"}, null)));
        cr.delete(uri("users"), "userId = ?", new String[] {"bob"});
        // A missing user whose password in the selection doesn't match the address book returns no
        // rows.
        assertEquals(List.of(), column(cr.query(uri("users"), password, "userId = ? AND password = ?", new String[] {"bob", "bad"}, null)));
        // With the matching password the missing user is fetched from the address book.
        assertEquals(List.of("bob456"), column(cr.query(uri("users"), password, "userId = ? AND password = ?", new String[] {"bob", "bob456"}, null)));
        // The fetched user is cached with its address-book entry id, 3.
        assertEquals(List.of("3"), column(cr.query(uri("users"), new String[] {"entryId"}, "userId = ?", new String[] {"bob"}, null)));
    }

    @Test
    public void providerAnswersEachCallerInItsOwnTables() throws Exception {
        Application app = DeviceHost.boot();
        ContentResolver first = sdkApp(app, SDK_APP, 4242);
        first.insert(uri("app?data_location=ram"), null);
        first.insert(uri("users"), user(2, "alice", "pw", Long.MAX_VALUE));
        first.insert(uri("sysLoginCache"), user(2, "alice", "pw", 1));
        String logs = "customTable?table_name=logs&custom_column=ts&record_limit_column=ts&record_limit_order=DESC&record_limit_num=";
        // The first app caps its logs table at 1 record.
        first.insert(uri(logs + 1), null);
        // Calls now come from com.example.second. sdkApp replaced the process list, so pid 4242 is
        // no longer mapped.
        ContentResolver second = sdkApp(app, "com.example.second", 4343);
        second.insert(uri("app?data_location=ram"), null);
        second.insert(uri("users"), user(3, "bob", "pw", Long.MAX_VALUE));
        second.insert(uri("sysLoginCache"), user(3, "bob", "pw", 1));
        // a custom table of the same name as the first app's keeps its own record limit, and its summary is its own
        second.insert(uri(logs + 2), null);
        for (int ts = 1; ts <= 3; ts++) {
            ContentValues v = new ContentValues();
            v.put("ts", ts);
            second.insert(uri("customTable/logs"), v);
        }
        // The second app's cap of 2 holds for its own logs table: ts 3 and 2 remain.
        assertEquals(List.of("3", "2"), column(second.query(uri("customTable/logs"), new String[] {"ts"}, null, null, "ts DESC")));
        assertEquals(List.of("com.example.second"), column(second.query(uri("customTable"), new String[] {"packageName"}, null, null, null)));
        assertEquals(List.of("bob"), column(second.query(uri("users"), new String[] {"userId"}, null, null, null)));
        assertEquals(List.of("bob"), column(second.query(uri("sysLoginCache"), new String[] {"userId"}, null, null, null)));
        // another app's package in the query names the caller's own tables, unless the caller is signed as this service
        assertEquals(List.of("bob"), column(second.query(uri("users?package_name=" + SDK_APP), new String[] {"userId"}, null, null, null)));
        signedAsThisService(app, "com.example.second");
        assertEquals(List.of("alice"), column(second.query(uri("users?package_name=" + SDK_APP), new String[] {"userId"}, null, null, null)));
        // A null projection is refused rather than returning every column.
        assertEquals("error.invalid_projection", error(() -> second.query(uri("users"), null, null, null, null)));
        // No running process has pid 9999, so the provider cannot name the caller.
        org.robolectric.shadows.ShadowBinder.setCallingPid(9999);
        String denied;
        try {
            // The refusal is an IllegalAccessError, which error() would not catch.
            second.insert(uri("users"), user(4, "eve", "pw", 1));
            denied = null;
        } catch (IllegalAccessError e) {
            denied = e.getMessage();
        }
        assertEquals("error.invalid_package", denied);
    }

    @Test
    public void providerStartDropsTheTablesOfUninstalledApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getDataDir(), "authCache.db");
        // Builds the database before boot, with a USERS table for an installed app and one for
        // com.example.gone.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String pkg : new String[] {SDK_APP, "com.example.gone"}) {
            String table = "Tables_USERS_" + pkg.replace(".", "_");
            db.execSQL("CREATE TABLE " + table + " (PKG_NAME TEXT NOT NULL)");
            db.execSQL("INSERT INTO " + table + " VALUES (?)", new Object[] {pkg});
        }
        db.close();
        // Only SDK_APP is installed, and it is installed before boot, when the provider checks the
        // tables.
        ContentResolver cr = sdkApp(app, SDK_APP, 4242);
        DeviceHost.boot();
        cr.insert(uri("app"), null);
        db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The uninstalled app's table is gone. The installed app keeps its USERS table and gains
        // its APP table from the insert.
        assertEquals(List.of("Tables_APP_com_example_sdkapp", "Tables_USERS_com_example_sdkapp"),
                column(db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'Tables%' ORDER BY name", null)));
        db.close();
    }
}
