/*
 * Checks the rules behind the panel's login jobs in cats/AuthService. It covers how the login
 * banner decodes the user name from the device's code page and limit_func_sys, how AuthConverter
 * builds the states the service takes, and which login and logout requests the login state
 * refuses. It also covers logging out a second user and which screen layer shows. Most tests boot
 * through DeviceHost, show the home screen, and then feed broadcasts or CatsDevice resource
 * states, running the host after each one. The layer test instead builds a ScreenLayerControl on a
 * BaseWindow and reads the windows through the shadow WindowManager.
 */
package jp.co.velralio.advop.auth.cats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.velralio.advop.auth.DeviceHost.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.velralio.advop.auth.CharCodeType;
import jp.co.velralio.advop.auth.DeviceHost;
import jp.co.velralio.advop.auth.DeviceRunner;
import jp.co.velralio.advop.auth.R;
import jp.co.velralio.advop.auth.cache.common.AuthConverter;
import jp.co.velralio.advop.auth.cats.screen.BaseWindow;
import jp.co.velralio.advop.auth.cats.screen.Screen;
import jp.co.velralio.advop.auth.cats.screen.ScreenLayerControl;
import jp.co.velralio.advop.auth.cats.screen.ScreenLayerControl.ScreenLayer;
import jp.co.velralio.advop.auth.common.event.EventLoginResult;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;

/** The rules the panel's jobs rest on: cats/AuthService's loginState, screen layers, AuthConverter, CharCodeType. */
@RunWith(DeviceRunner.class)
public class LoginRulesTest {

    private static final String AUTH = "jp.co.velralio.advop.auth.";
    /**
     * Entry id of the user the device reports in bannerName.
     */
    private static final int ENTRY = 9;

    private Application app;

    private void boot() throws Exception {
        app = DeviceHost.boot();
        // Marks the home screen as displayed, as the other panel jobs expect.
        send(new Intent("com.android.launcher.action.DISP_INFO").putExtra("disp", true));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the host after each broadcast so its handling is done before the next assertion.
        DeviceHost.run();
    }


    /** The device reports entry ENTRY logged in with that limit_func_sys and name bytes; the banner's name. */
    private String bannerName(int charCode, byte[] name, int limitFuncSys) {
        // cer_stat 1 with a ticket reports a logged-in user. char_code picks the code page and
        // limit_func_sys the kind of user.
        StringBuilder json = new StringBuilder("{\"cer_stat\":1,\"ticket_exist\":1,\"usr_address\":\"\",\"entry_id\":" + ENTRY
                + ",\"char_code\":" + charCode + ",\"limit_func_sys\":" + limitFuncSys
                + ",\"limit_func_sdkj_list\":{\"array\":[]},\"usr_name\":{\"array\":[");
        for (int i = 0; i < name.length; i++) {
            // Java's byte is signed, so a byte such as 0xb0 is written as -80, and the device
            // resource carries it that way.
            json.append(i == 0 ? "" : ",").append("{\"value\":").append(name[i]).append('}');
        }
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.parse("AuthCerStateInfo", json.append("]}}").toString()));
        DeviceHost.run();
        // The banner's text is the user extra of the AUTH_LOGIN_RESULT broadcast.
        return sent(AUTH + "AUTH_LOGIN_RESULT").getStringExtra("user");
    }

    private static byte[] bytes(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }

    @Test
    public void bannerNameIsDecodedFromTheCodePageOfTheDevice() throws Exception {
        boot();
        // Char codes 1, 5 and 13 decode the name bytes as Shift_JIS, windows-1251 and EUC-KR.
        assertEquals("\u5c71\u7530", bannerName(1, bytes("\u5c71\u7530", "Shift_JIS"), 0x6F));
        assertEquals("\u0418\u0432\u0430\u043d", bannerName(5, bytes("\u0418\u0432\u0430\u043d", "windows-1251"), 0x6F));
        assertEquals("\uae40", bannerName(13, bytes("\uae40", "EUC-KR"), 0x6F));
        // Char codes 8 and 2 are checked with raw bytes. The expected text is what the asserts
        // give.
        assertEquals("Li\u40a1\u3000", bannerName(8, new byte[] {'L', 'i', (byte) 0xb0, (byte) 0xa1, (byte) 0xa1, (byte) 0xa1}, 0x6F));
        assertEquals("A\u1c05B\u1d07", bannerName(2, new byte[] {'A', 0x1c, 0x05, 'B', 0x1d, 0x07}, 0x6F));
        // Code 14 has no charset, so the banner falls back to no name instead of failing.
        assertEquals("no name", bannerName(14, bytes("bob", "UTF-8"), 0x6F));
        // With limit_func_sys 0x6E or 0x2F the banner shows a fixed message in place of the name.
        assertEquals(app.getString(R.string.auth_msg_admin_machine), bannerName(33, bytes("bob", "UTF-8"), 0x6E));
        assertEquals(app.getString(R.string.auth_msg_service), bannerName(33, bytes("bob", "UTF-8"), 0x2F));
        assertEquals(CharCodeType.UTF_8, CharCodeType.convCharCodeToEnum(33));
        try {
            // The fallback for code 14 matches this: convCharCodeToEnum refuses it.
            CharCodeType.convCharCodeToEnum(14);
            assertTrue(false);
        } catch (UnsupportedEncodingException expected) {
        }
    }

    @Test
    public void authConverterBuildsTheStatesTheServiceTakes() throws Exception {
        boot();
        HashMap<String, String> apps = new HashMap<>();
        apps.put("123", "all");
        apps.put("456", "none");
        EventLoginResult result = new EventLoginResult().setResult(EventLoginResult.Result.OK).setUserName("\u00c9lodie")
                .setRestrictedFuncCopy(EventLoginResult.RestrictedFuncCopy.AUTO_COLOR)
                .setRestrictedFuncPrinter(EventLoginResult.RestrictedFuncPrinter.COLOR)
                .setRestrictedFuncFax(EventLoginResult.RestrictedFuncFax.ALL).setRestrictedExtApplication(apps);
        Intent intent = AuthConverter.cnvEventLoginResult2AuthCerStateIntentUri(result, 7);
        AuthCerStateInfo info = (AuthCerStateInfo) intent.getSerializableExtra("RESOURCE_OBJECT");
        assertEquals(7, info.getEntry_id());
        // AUTO_COLOR gives 0x130, where FULL_COLOR gave 0x110 in CacheRulesTest.
        assertEquals(0x130, info.getLimit_func_copy());
        assertEquals(0x114, info.getLimit_func_printer());
        assertEquals(1, info.getLimit_func_fax());
        assertEquals(0, info.getLimit_func_scan());
        int restricted = 0;
        for (AuthCerStateInfo.SdkjInfo sdkj : info.getSdkjList().getArray()) {
            // Weights product 123 by 1 and the others by 10. A total of 1 means 123 has limit 1
            // (all) and 456 has 0 (none).
            restricted += sdkj.getProductId() == 123 ? sdkj.getLimitFnc() : 10 * sdkj.getLimitFnc();
        }
        assertEquals(1, restricted);
        // Sending the built state as the device would makes the banner show the name and the
        // button offer logout.
        send(intent);
        assertEquals("\u00c9lodie", sent(AUTH + "AUTH_LOGIN_RESULT").getStringExtra("user"));
        assertEquals(AUTH + "AUTH_BUTTON_LOGOUT", sent(AUTH + "AUTH_BUTTON").getStringExtra("value"));
        // cnvLogout gives result 0 for false and 1 for true.
        assertEquals(0, ((AuthCerCondBreakResult) AuthConverter.cnvLogout2AuthCerCondBreakResult(false)
                .getSerializableExtra("RESOURCE_OBJECT")).getResult());
        assertEquals(1, ((AuthCerCondBreakResult) AuthConverter.cnvLogout2AuthCerCondBreakResult(true)
                .getSerializableExtra("RESOURCE_OBJECT")).getResult());
    }

    @Test
    public void loginStateRefusesRequestsOutOfTurn() throws Exception {
        boot();
        // A logout with nobody logged in is refused at once and never reaches the device.
        send(new Intent(AUTH + "REQUEST_LOGOUT"));
        assertTrue(!sent(AUTH + "LOGOUT_RESULT").getBooleanExtra("result", true));
        assertNull(CatsDevice.reported("requestLogout"));
        // holdLogins keeps the device's answer to a login pending, so a second request arrives
        // while the first is in progress.
        CatsDevice.holdLogins = true;
        send(new Intent(AUTH + "REQUEST_LOGIN").putExtra("user_id", "alice").putExtra("password", "alice123"));
        assertTrue(DeviceHost.await(() -> CatsDevice.pendingLogin != null));
        Runnable alice = CatsDevice.pendingLogin;
        send(new Intent(AUTH + "REQUEST_LOGIN").putExtra("user_id", "bob").putExtra("password", "bob456"));
        // A login requested while another is pending is refused, and the pending one is left in
        // place.
        assertTrue(!sent(AUTH + "LOGIN_RESULT").getBooleanExtra("result", true));
        assertTrue(alice == CatsDevice.pendingLogin);
        alice.run();
        // Running the held answer completes alice's login.
        assertTrue(DeviceHost.await(() -> sent(AUTH + "LOGIN_RESULT").getBooleanExtra("result", false)));
        CatsDevice.holdLogins = false;
        send(new Intent(AUTH + "START_LOGIN ").setPackage(app.getPackageName())
                .putExtra("user_id", "bob").putExtra("password", "bob456"));
        // The wait gives the service's threads time to act before the host runs. The logged-in
        // user is still alice.
        Thread.sleep(300);
        DeviceHost.run();
        assertEquals("alice", DeviceUsers.loggedIn().name);
    }

    @Test
    public void serviceLoginRefusesLogout() throws Exception {
        boot();
        // limit_func_sys 0x2F reports a service login.
        bannerName(33, bytes("svc", "UTF-8"), 0x2F);
        send(new Intent(AUTH + "REQUEST_LOGOUT"));
        assertTrue(!sent(AUTH + "LOGOUT_RESULT").getBooleanExtra("result", true));
        assertNull(CatsDevice.reported("requestLogout"));
    }

    @Test
    public void aSecondUserLoggedInOnTheDeviceIsLoggedOut() throws Exception {
        boot();
        DeviceUsers.setLoggedIn(DeviceUsers.byName("alice"));
        bannerName(33, bytes("alice", "UTF-8"), 0x6F);
        // The device now reports entry 3, bob, while entry 9 was logged in.
        CatsDevice.publish("AuthCerStateInfo", new AuthCerStateInfo(1, 0, 3, "bob", 0x6F));
        DeviceHost.run();
        // The service asks the device to log out, reported with the value 1.
        assertTrue(DeviceHost.await(() -> Integer.valueOf(1).equals(CatsDevice.reported("requestLogout"))));
        assertTrue(find(R.id.logout_wait_screen) != null);
        // The wait screen appears without its cancel button.
        assertNull(find(R.id.bt_wait_logout_cancel));
    }

    private View find(int id) {
        // Only views actually shown count, so hidden screens left in a window are skipped.
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** A screen that shows its name in the window. */
    private static final class Named extends Screen {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public void show(ViewGroup window) {
            // The name is the window's first child, which shown() reads.
            TextView text = new TextView(window.getContext());
            text.setText(name);
            window.addView(text);
        }

        @Override
        public void delete(ViewGroup window) {
            window.removeAllViews();
        }

        @Override
        public void redraw(ViewGroup window) {
        }
    }

    /** The names the app's windows show now. */
    private String shown() {
        // Concatenates the first-child text of every window, so a single name means one screen is
        // visible.
        StringBuilder names = new StringBuilder();
        for (View window : windows()) {
            if (window instanceof ViewGroup && ((ViewGroup) window).getChildAt(0) instanceof TextView) {
                names.append(((TextView) ((ViewGroup) window).getChildAt(0)).getText());
            }
        }
        return names.toString();
    }

    @Test
    public void screenLayersShowTheHighestHeldScreen() {
        app = RuntimeEnvironment.getApplication();
        ScreenLayerControl layers = new ScreenLayerControl(new BaseWindow(app));
        // A lone screen shows whatever its layer.
        layers.show(new Named("oneshot"), ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
        assertEquals("oneshot", shown());
        layers.show(new Named("login"), ScreenLayer.LOGIN_SCREEN_LAYER);
        layers.show(new Named("overLui"), ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
        // LOGIN_SCREEN_LAYER is shown above AUTH_SCREEN_OVER_LUI_LAYER and
        // ONESHOT_LOGIN_SCREEN_LAYER.
        assertEquals("login", shown());
        layers.show(new Named("high"), ScreenLayer.HIGH_PRIORITY_LAYER);
        assertEquals("high", shown());
        // Deleting a layer shows the next highest held screen. The order proved here is high,
        // login, oneshot, then overLui.
        layers.delete(ScreenLayer.HIGH_PRIORITY_LAYER);
        assertEquals("login", shown());
        layers.delete(ScreenLayer.LOGIN_SCREEN_LAYER);
        assertEquals("oneshot", shown());
        layers.delete(ScreenLayer.ONESHOT_LOGIN_SCREEN_LAYER);
        assertEquals("overLui", shown());
        layers.delete(ScreenLayer.AUTH_SCREEN_OVER_LUI_LAYER);
        // With every layer deleted, no window remains.
        assertTrue(windows().isEmpty());
        // Emptying the layers sends OVERLAY_SYSTEM_UNREGISTER twice.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "jp.co.velralio.advop.monitorservice.OVERLAY_SYSTEM_UNREGISTER".equals(i.getAction())).count());
    }
}
