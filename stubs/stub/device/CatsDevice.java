/*
 * Stand-in for the device's side of its CATS library and monitor service: the device's settings
 * (AuthInfo, Sysparam, SdkJInfo, Sysconfig, and what getNotification and getHomeScreenLoginSetting
 * read), who is logged in and with which rights (DeviceUsers), what the app reported to it, and the
 * DID_CHANGE_RESOURCE broadcasts by which the monitor service tells the app of each change. CatsClient
 * answers the app's calls through it, and RestDevice tells it of logins over REST. Not the device's code;
 * the start and the tests set it up (start, set, load) and play the device's own events with it
 * (publishAll, publish, readCard, askLogout).
 */
package stub.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velralio.advop.cats.resources.AuthCerStateInfo;
import jp.co.velralio.advop.cats.resources.AuthLoginFailCode;

public final class CatsDevice {

    /** The monitor service's action prefix; the resource goes in the extra RESOURCE_OBJECT. */
    public static final String DID_CHANGE_RESOURCE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.";
    /** limit_func_sys of nobody; a logged-in user's has the bit of each of its roles cleared (ROLE_BITS). */
    public static final int LIMIT_FUNC_NONE = 0x7F;
    /** The bit of limit_func_sys that each role (DeviceUsers' REST name) clears: user is a certificated user. */
    private static final Map<String, Integer> ROLE_BITS = Map.of("machine_administrator", 0x01,
            "user_administrator", 0x02, "document_administrator", 0x04, "network_administrator", 0x08, "user", 0x10,
            "supervisor", 0x20);
    /** The functions in the order of AuthCerStateInfo's limits, and the limit of each that the user may not use. */
    private static final String[] FUNCTIONS = {"copier", "fax", "printer", "scanner", "documentserver", "browser"};
    private static final int[] FULL_LIMITS = {0x1FF, 1, 0x1FF, 1, 1, 1};
    /** The fail codes the device shows for a failed login. */
    public static final String FAIL_USER = "A01";
    public static final String FAIL_PASSWORD = "A02";
    public static final String FAIL_PIN = "A03";
    public static final String FAIL_CARD = "A04";
    public static final String FAIL_BUSY = "A05";
    /** The ng_reason bit of a login the device refuses because another is under way (busy). */
    public static final int NG_BUSY = 0x40;

    private static final Gson GSON = new Gson();
    private static final Map<String, Serializable> settings = new ConcurrentHashMap<>();
    private static final Map<String, Object> reports = new ConcurrentHashMap<>();
    private static volatile Context context;
    /** The user whose IC card was read, while the device waits for the PIN or password. */
    public static volatile DeviceUsers.User cardUser;
    /** Set while the device waits for the answer to its AuthCerCondBreakAsk. */
    public static volatile boolean logoutAsked;
    /** While set, the device's authentication server is slow: a login request waits in pendingLogin. */
    public static volatile boolean holdLogins;
    /** The login request the device has not answered yet; a login cancel drops it. */
    public static volatile Runnable pendingLogin;

    static {
        defaults();
    }

    private CatsDevice() {
    }

    public static void start(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** The context the device broadcasts through; null until start. */
    public static Context context() {
        return context;
    }

    private static void defaults() {
        // admin 0x13: machine administrator, user administrator and user authentication on
        set("AuthInfo", "{\"admin\":19}");
        set("Sysparam", "{}");
        set("SdkJInfo", "{\"array\":[]}");
        set("Sysconfig", "{\"hddConnect\":1}");
        set("Notification", "{}");
        set("HomeScreenLoginSettingResult", "{\"result\":0,\"setting0\":0}");
    }

    /** Back to the first settings, nobody logged in and nothing reported or pending. */
    public static void reset() {
        defaults();
        reports.clear();
        cardUser = null;
        logoutAsked = false;
        holdLogins = false;
        pendingLogin = null;
        DeviceUsers.setLoggedIn(null);
    }

    /** Makes the resource of that class name (jp.co.velralio.advop.cats.resources) from JSON. */
    public static Serializable parse(String name, String json) {
        try {
            return (Serializable) GSON.fromJson(json, Class.forName("jp.co.velralio.advop.cats.resources." + name));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Keeps the resource parsed from JSON as the device's setting of that name. */
    public static void set(String name, String json) {
        settings.put(name, parse(name, json));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T get(String name) {
        return (T) settings.get(name);
    }

    /** Reads the settings from lines "cats.Name=JSON" (the users' lines are DeviceUsers'). */
    public static void load(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("cats.")) {
                set(key.substring(5), p.getProperty(key));
            }
        }
    }

    /** Records a report or request of the app (the call's name and its arguments). */
    public static void report(String call, Object value) {
        reports.put(call, value);
    }

    public static Object reported(String call) {
        return reports.get(call);
    }

    /** The login state: the logged-in user with its roles, limits and billing code, or nobody with ngReason. */
    public static AuthCerStateInfo cerState(int ngReason) {
        DeviceUsers.User user = DeviceUsers.loggedIn();
        if (user == null) {
            return new AuthCerStateInfo(0, ngReason, 0, null, LIMIT_FUNC_NONE);
        }
        int sys = LIMIT_FUNC_NONE;
        for (String role : user.roles) {
            sys &= ~ROLE_BITS.getOrDefault(role, 0);
        }
        int[] limits = new int[FUNCTIONS.length];
        for (int i = 0; i < limits.length; i++) {
            limits[i] = user.restricted.contains(FUNCTIONS[i]) ? FULL_LIMITS[i] : 0;
        }
        return new AuthCerStateInfo(1, 0, user.entryId, user.name, sys, limits,
                user.billingCode.isEmpty() ? null : user.billingCode);
    }

    /** Broadcasts, as the monitor service does, the first resources, the login state and CATS_CONNECTED. */
    public static void publishAll() {
        for (String name : new String[] {"AuthInfo", "Sysparam", "SdkJInfo", "Sysconfig"}) {
            publish(name, settings.get(name));
        }
        publish("AuthCerStateInfo", cerState(0));
        final Context c = context;
        new Handler(Looper.getMainLooper()).post(
                () -> c.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.CATS_CONNECTED")));
    }

    /** Broadcasts DID_CHANGE_RESOURCE.name on the main looper, after what is already posted. */
    public static void publish(String name, Serializable resource) {
        final Context c = context;
        final Intent intent = new Intent(DID_CHANGE_RESOURCE + name);
        if (resource != null) {
            intent.putExtra("RESOURCE_OBJECT", resource);
        }
        new Handler(Looper.getMainLooper()).post(() -> c.sendBroadcast(intent));
    }

    /**
     * The card reader reads a card: the device asks for its PIN, or for the password where it has none;
     * through the login_ui app's dialog where one listens (RestDevice). An unknown card, or any card while a
     * login is under way, starts a login (AuthLoginExec) that fails.
     */
    public static void readCard(String card) {
        boolean busy = pendingLogin != null;
        if (!busy) {
            cardUser = DeviceUsers.byCard(card);
        }
        if (busy || cardUser == null) {
            publish("AuthLoginExec", null);
            publish("AuthLoginFailCode", new AuthLoginFailCode(busy ? FAIL_BUSY : FAIL_CARD));
            publish("AuthCerStateInfo", cerState(busy ? NG_BUSY : 0));
        } else if (!RestDevice.askDialog(cardUser.pin != null ? "dialog_pin" : "dialog_password")) {
            publish(cardUser.pin != null ? "AuthInputPinRequest" : "AuthInputPassRequest", null);
        }
    }

    /**
     * The device asks the app whether it may log out (on a logout request or of its own accord); it
     * waits for the answer from the moment the ask is delivered.
     */
    public static void askLogout() {
        final Context c = context;
        new Handler(Looper.getMainLooper()).post(() -> {
            logoutAsked = true;
            c.sendBroadcast(new Intent(DID_CHANGE_RESOURCE + "AuthCerCondBreakAsk"));
        });
    }
}
