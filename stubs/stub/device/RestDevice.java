/*
 * Stand-in for the device's REST server and its authEx event stream, on loopback only: https on
 * 127.0.0.1:54443 (a self-signed certificate made with the JDK's keytool at start) and http on
 * 127.0.0.1:54080, both serving the same routes. Not the device's code: it serves the routes and
 * fields that the app's REST wrapper, AsyncHttpClient and SmartSdkClient use, and answers from its
 * own state (registrations, the login in progress, the open dialogs, the settings below) and from
 * DeviceUsers; an IC card's PIN or password that a dialog brings goes on as at the panel (CatsClient).
 * A login or logout over it reaches CatsDevice (where started) as the monitor service's broadcasts
 * (AuthCerStateInfo; AuthCerCondBreakResult on logout).
 * The property paths (/rws/property/auth, /rws/property/authex) and their keys are not in the app's
 * code; they are taken from what AuthSettingManager reads, as PropertyClient sends them.
 */
package stub.device;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;

public final class RestDevice {

    /** The device's auth settings (GET /rws/property/auth and /rws/property/authex); set by whoever runs it. */
    public static volatile String userAuthenticationMethod = "basic";
    public static volatile boolean userAdministratorAuthenticationMethod = true;
    public static volatile int authenticationTimeoutValue = 0;
    public static volatile boolean customAuthenticationMethod = false;
    public static volatile boolean billingCodeFunc = false;
    /** Whether the device has the billingCode route at all (404 when not). */
    public static volatile boolean billingCodeSupported = true;
    /** The system restriction ("lock" or "unlock") that authServiceState events carry. */
    public static volatile String lockstate = "unlock";

    /** How long a userSession login waits for the login_logic app's userAuthResult. */
    private static final long AUTH_RESULT_TIMEOUT_MS = 60 * 1000;
    private static final String PASSWORD = "restdevice";
    private static final String STOP = new String("stop");
    private static final Gson GSON = new Gson();

    /** A userSession login in progress, waiting for the userAuthResult of its requestID. */
    private static final class Login {
        final String requestID;
        final CountDownLatch done = new CountDownLatch(1);
        volatile Map<String, Object> result;
        volatile boolean cancelled;

        Login(String requestID) {
            this.requestID = requestID;
        }
    }

    /** One open event stream and the events queued for it. */
    private static final class Stream {
        final String key;
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        Stream(String key) {
            this.key = key;
        }
    }

    private static SSLContext sslContext;
    private static HttpServer http;
    private static HttpServer https;
    private static ExecutorService executor;

    private static final Map<String, List<Object>> registrations = new ConcurrentHashMap<>();
    private static final List<Stream> streams = new CopyOnWriteArrayList<>();
    private static final Map<String, String> lastRequests = new ConcurrentHashMap<>();
    /** The dialogs the device asked the login_ui app for and has no answer to: requestID to dialogType. */
    private static final Map<String, String> dialogs = new ConcurrentHashMap<>();
    private static final List<String> sentEvents = new CopyOnWriteArrayList<>();
    private static final AtomicLong ids = new AtomicLong();
    private static Login pending;
    private static Map<String, Object> loginUser;

    private RestDevice() {
    }

    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            if (sslContext == null) {
                sslContext = createSslContext();
            }
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "RestDevice");
                t.setDaemon(true);
                return t;
            });
            HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 54080), 0);
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 54443), 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            for (HttpServer server : new HttpServer[] {plain, tls}) {
                server.createContext("/", RestDevice::handle);
                server.setExecutor(executor);
                server.start();
            }
            http = plain;
            https = tls;
        } catch (Exception e) {
            throw new IllegalStateException("RestDevice start", e);
        }
    }

    public static synchronized void stop() {
        if (http == null) {
            return;
        }
        for (Stream s : streams) {
            s.events.offer(STOP);
        }
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
        http = null;
        https = null;
        if (pending != null) {
            pending.cancelled = true;
            pending.done.countDown();
        }
        registrations.clear();
        streams.clear();
        lastRequests.clear();
        sentEvents.clear();
        dialogs.clear();
    }

    /** Sends an event (one JSON object) on every open event stream, as the device does on its own. */
    public static void sendEvent(String json) {
        post(json, streams);
    }

    /** The device asks the login_ui app for a dialog's input (authDialogRequest); false where no such app listens. */
    public static boolean askDialog(String dialogType) {
        List<Stream> ui = streams.stream().filter(s -> registrations.getOrDefault(s.key, List.of()).contains("login_ui"))
                .collect(Collectors.toList());
        if (ui.isEmpty()) {
            return false;
        }
        String requestID = "authDialog" + ids.incrementAndGet();
        dialogs.put(requestID, dialogType);
        post(event("authDialogRequest", map("authDialogRequest", map("requestID", requestID, "display", true,
                "dialogType", dialogType, "extensionMessage", ""))), ui);
        return true;
    }

    /** The body of the last request on a route, e.g. "POST /rws/system/authEx/authDialog" ("" for none). */
    public static String lastRequest(String route) {
        return lastRequests.get(route);
    }

    /** Every event sent so far, in order. */
    public static List<String> sentEvents() {
        return new ArrayList<>(sentEvents);
    }

    /** The api keys registered and the types each registered for. */
    public static Map<String, List<Object>> registrations() {
        return new HashMap<>(registrations);
    }

    private static SSLContext createSslContext() throws Exception {
        Path dir = Files.createTempDirectory("restdevice");
        Path file = dir.resolve("device.p12");
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=gw.machine.address", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool exit " + p.exitValue());
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastRequests.put(route, body);
        Map<String, Object> req = parse(body);
        String key = first(query, "key");
        switch (route) {
            case "POST /rws/system/authEx/register":
                reply(ex, 200, map("apiKey", register(obj(req, "application"))));
                break;
            case "GET /rws/system/authEx/events":
                if (!badKey(ex, key)) {
                    stream(ex, key);
                }
                break;
            case "POST /rws/system/authEx/userSession":
            case "POST /rws/system/authEx/userSessionNoWakeSilent":
                if (!badKey(ex, key)) {
                    login(ex, req);
                }
                break;
            case "DELETE /rws/system/authEx/userSession":
            case "DELETE /rws/system/authEx/userSessionNoWakeSilent":
                if (!badKey(ex, key)) {
                    logout(ex);
                }
                break;
            case "POST /rws/system/authEx/userAuthResult":
                if (!badKey(ex, key)) {
                    userAuthResult(ex, req);
                }
                break;
            case "POST /rws/system/authEx/billingCode":
                if (!billingCodeSupported) {
                    error(ex, 404, "error.not_found", "not_found");
                } else if (!badKey(ex, key)) {
                    Map<String, Object> user = current();
                    if (user != null) {
                        obj(user, "userAccount").put("billingCode", str(req, "billingCode"));
                        obj(user, "userAccount").put("billingCodeLabel", str(req, "billingCodeLabel"));
                    }
                    reply(ex, 200, map());
                }
                break;
            case "POST /rws/system/authEx/authDialogInputParameter":
                if (!badKey(ex, key)) {
                    dialogInput(ex, req);
                }
                break;
            case "POST /rws/system/authEx/authDialog":
            case "POST /rws/system/authEx/systemRestrictionState":
                if (!badKey(ex, key)) {
                    reply(ex, 200, map());
                }
                break;
            case "POST /rws/system/authEx/customUiDisplayState":
            case "POST /rws/system/authEx/iccardLoginEventAcceptionState":
                // The app sends these two without a key (its client never gets one); a key that
                // is given must be valid.
                if (key == null || !badKey(ex, key)) {
                    reply(ex, 200, map());
                }
                break;
            case "GET /rws/system/auth/activeUser":
            case "GET /rws/system/auth/activeBillingCode":
                Map<String, Object> user = current();
                if (user == null) {
                    error(ex, 404, "error.not_found", "no_login_user");
                } else if (route.endsWith("activeUser")) {
                    reply(ex, 200, user);
                } else {
                    Map<String, Object> account = obj(user, "userAccount");
                    reply(ex, 200, map("billingCode", account.get("billingCode"),
                            "billingCodeLabel", account.get("billingCodeLabel")));
                }
                break;
            case "POST /rws/system/auth/userAuthRequest":
                userAuthRequest(ex, req, "1".equals(first(query, "issueToken")));
                break;
            case "GET /rws/property/auth":
                reply(ex, 200, map("settings", map("userAuthenticationMethod", userAuthenticationMethod,
                        "userAdministratorAuthenticationMethod", userAdministratorAuthenticationMethod,
                        "authenticationTimeoutValue", authenticationTimeoutValue)));
                break;
            case "GET /rws/property/authex":
                reply(ex, 200, map("settings", map("customAuthenticationMethod", customAuthenticationMethod,
                        "billingCodeFunc", billingCodeFunc)));
                break;
            case "GET /rws/addressbook/status":
                List<DeviceUsers.User> all = DeviceUsers.all();
                int change = 0;
                for (DeviceUsers.User u : all) {
                    change = 31 * change + Objects.hash(u.entryId, u.name, u.password, u.icCard, u.pin);
                }
                reply(ex, 200, map("entryNum", all.size(), "generationNum", Integer.toHexString(change),
                        "allChangeNum", Integer.toHexString(change), "groupNum", 0, "tagNum", 0));
                break;
            case "GET /rws/addressbook/userAuthorities":
                userAuthorities(ex, query);
                break;
            default:
                error(ex, 404, "error.not_found", "not_found");
        }
    }

    private static String register(Map<String, Object> application) {
        String key = UUID.randomUUID().toString().replace("-", "");
        registrations.put(key, list(application.get("type")));
        return key;
    }

    private static boolean badKey(HttpExchange ex, String key) throws IOException {
        if (key != null && registrations.containsKey(key)) {
            return false;
        }
        error(ex, 400, "error.invalid_apikey", "invalid_apikey");
        return true;
    }

    /** The event stream: one JSON object per line, each followed by an empty line; an empty line after a second idle. */
    private static void stream(HttpExchange ex, String key) throws IOException {
        Stream s = new Stream(key);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.flush();
        streams.add(s);
        try {
            for (String event; (event = s.events.poll(1, TimeUnit.SECONDS)) != STOP; ) {
                out.write((event == null ? "\n" : event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the app or stop() closed the stream
        } finally {
            streams.remove(s);
            ex.close();
        }
    }

    private static void login(HttpExchange ex, Map<String, Object> req) throws IOException {
        Map<String, Object> credential = obj(req, "credential");
        String userID = str(credential, "userID");
        String password = str(credential, "password");
        String device = str(req, "device") == null ? "" : str(req, "device");
        Login login = null;
        boolean busy;
        synchronized (RestDevice.class) {
            busy = pending != null;
            if (!busy && DeviceUsers.loggedIn() == null) {
                login = pending = new Login("userAuth" + ids.incrementAndGet());
            }
        }
        if (login == null) {
            if (busy) {
                error(ex, 503, "error.system_busy", "user_login_busy");
            } else {
                error(ex, 500, "error.account_exist", "account_exist");
            }
            return;
        }
        try {
            authServiceState("login_started", "", device, nobody());
            List<Stream> logic = streams.stream()
                    .filter(s -> registrations.getOrDefault(s.key, List.of()).contains("login_logic"))
                    .collect(Collectors.toList());
            DeviceUsers.User user = null;
            Map<String, Object> described = null;
            String errorCode = "";
            boolean timedOut = false;
            if (logic.isEmpty()) {
                user = check(userID, password, device);
            } else {
                // A login_logic app decides: ask it with a userAuthRequest and wait for its userAuthResult.
                String extCredential = str(req, "extCredential");
                post(event("userAuthRequest", map("userAuthRequest", map("requestID", login.requestID,
                        "credential", map("userID", userID, "password", password),
                        "extCredential", extCredential == null ? "" : extCredential,
                        "supplicant", supplicant(device)))), logic);
                timedOut = !login.done.await(AUTH_RESULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                Map<String, Object> result = login.result;
                Map<String, Object> authResult = obj(result, "authResult");
                if (result != null && Boolean.TRUE.equals(authResult.get("loginPermission"))) {
                    String id = str(authResult, "userID");
                    Map<String, Object> account = obj(result, "userAccount");
                    user = DeviceUsers.byName(id) != null ? DeviceUsers.byName(id)
                            : new DeviceUsers.User(0, id, str(account, "password"), null, null);
                    String name = str(account, "userName");
                    described = loginUser(id, name == null ? id : name, str(account, "billingCode"),
                            str(account, "billingCodeLabel"), obj(result, "restrictedFunc"),
                            list(obj(result, "userRole").get("roleType")), list(result.get("restrictedExtApplication")));
                } else if (result != null && str(authResult, "error") != null) {
                    errorCode = str(authResult, "error");
                }
            }
            if (login.cancelled) {
                authServiceState("login_cancelled", "", device, nobody());
                error(ex, 400, "error.cannot_accept_now", "cancelled");
            } else if (user == null) {
                authServiceState("login_failed", errorCode, device, nobody());
                if (timedOut) {
                    error(ex, 500, "error.time_out", "time_out");
                } else {
                    error(ex, 400, "error.invalid_param_value", "bad_user");
                }
            } else {
                Map<String, Object> lu = described != null ? described : loginUser(user);
                synchronized (RestDevice.class) {
                    DeviceUsers.setLoggedIn(user);
                    loginUser = lu;
                }
                publishCerState(false);
                authServiceState("user_login", "", device, lu);
                reply(ex, 200, lu);
            }
        } catch (InterruptedException e) {
            error(ex, 500, "error.time_out", "time_out");
        } finally {
            synchronized (RestDevice.class) {
                pending = null;
            }
        }
    }

    /** DELETE userSession: cancels the login in progress, else logs the user out. */
    private static void logout(HttpExchange ex) throws IOException {
        Login login;
        Map<String, Object> user;
        synchronized (RestDevice.class) {
            login = pending;
            user = login == null ? current() : null;
        }
        if (login != null) {
            login.cancelled = true;
            login.done.countDown();
            reply(ex, 200, map());
        } else if (user != null) {
            authServiceState("logout_started", "", "", user);
            synchronized (RestDevice.class) {
                DeviceUsers.setLoggedIn(null);
                loginUser = null;
            }
            publishCerState(true);
            authServiceState("user_logout", "", "", user);
            reply(ex, 200, map());
        } else {
            error(ex, 500, "error.other_internal_error", "logout_failed");
        }
    }

    private static void userAuthResult(HttpExchange ex, Map<String, Object> req) throws IOException {
        Login login;
        synchronized (RestDevice.class) {
            login = pending;
        }
        if (login == null || !login.requestID.equals(str(req, "requestID"))) {
            error(ex, 400, "error.invalid_param_value", "requestID");
            return;
        }
        login.result = req;
        login.done.countDown();
        reply(ex, 200, map());
    }

    /**
     * The answer to an open dialog: the card's PIN or password goes on as at the panel, a wrong one gets
     * the PIN-error dialog; a cancel drops the card; an answer to the PIN-error dialog only closes it.
     */
    private static void dialogInput(HttpExchange ex, Map<String, Object> req) throws IOException {
        String requestID = str(req, "requestID");
        String type = requestID == null ? null : dialogs.remove(requestID);
        if (type == null) {
            error(ex, 400, "error.invalid_param_value", "requestID");
            return;
        }
        reply(ex, 200, map());
        Map<String, Object> input = obj(req, "userInput");
        if ("dialog_pin_error".equals(type)) {
            return;
        }
        if ("cancel".equals(str(input, "dialogCommand"))) {
            CatsDevice.cardUser = null;
            return;
        }
        DeviceUsers.User user = CatsDevice.cardUser;
        if ("dialog_pin".equals(type)) {
            new CatsClient().inputPin(str(obj(input, "inputParam"), "pinnumber"));
        } else {
            new CatsClient().inputPass(str(obj(input, "inputParam"), "password"));
        }
        if (user == null || CatsDevice.cardUser != null) {
            // after the fail code that CatsClient published on the main looper
            new Handler(Looper.getMainLooper()).post(() -> askDialog("dialog_pin_error"));
        }
    }

    /** One-shot authentication: the user's entry id, a token and rights, with no login. */
    private static void userAuthRequest(HttpExchange ex, Map<String, Object> req, boolean issueToken)
            throws IOException {
        Map<String, Object> credential = obj(req, "credential");
        DeviceUsers.User user = check(str(credential, "userID"), str(credential, "password"), str(req, "device"));
        if (user == null) {
            error(ex, 400, "error.invalid_param_value", "bad_user");
            return;
        }
        Map<String, Object> answer = loginUser(user);
        answer.put("entryId", String.valueOf(user.entryId));
        answer.put("token", issueToken ? UUID.randomUUID().toString() : "");
        reply(ex, 200, answer);
    }

    /** By entryIds (unknown ones in nonExistentIds) or by userName with its userPassword. */
    private static void userAuthorities(HttpExchange ex, Map<String, List<String>> query) throws IOException {
        List<Object> data = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        String name = first(query, "userName");
        if (name != null) {
            DeviceUsers.User u = DeviceUsers.byName(name);
            String password = first(query, "userPassword");
            if (u == null || password != null && !password.equals(u.password)) {
                error(ex, 400, "error.invalid_param_value", "bad_user");
                return;
            }
            data.add(authority(u));
        }
        for (String id : query.getOrDefault("entryIds", List.of())) {
            DeviceUsers.User found = null;
            for (DeviceUsers.User u : DeviceUsers.all()) {
                if (String.valueOf(u.entryId).equals(id)) {
                    found = u;
                }
            }
            if (found != null) {
                data.add(authority(found));
            } else {
                missing.add(id);
            }
        }
        reply(ex, 200, map("userNum", data.size(), "userAuthorityData", data, "nonExistentIds", missing));
    }

    private static Map<String, Object> authority(DeviceUsers.User u) {
        return map("entryId", String.valueOf(u.entryId), "name", u.name, "displayName", u.name,
                "userCodeInfo", map("loginUserName", u.name, "loginPassword", u.password),
                "restrictedFunc", restrictedFunc(u), "roleType", addressBookRoles(u.roles),
                "restrictedExtApplication", List.of());
    }

    /** The roles as the address book names them: machine_administrator is machineAdministrator there. */
    private static List<Object> addressBookRoles(List<String> roles) {
        List<Object> named = new ArrayList<>();
        for (String role : roles) {
            named.add(Pattern.compile("_(.)").matcher(role).replaceAll(m -> m.group(1).toUpperCase()));
        }
        return named;
    }

    /** The address book user for a name (or, with an IC card, a card) and its password (or the card's PIN). */
    private static DeviceUsers.User check(String id, String password, String device) {
        DeviceUsers.User u = DeviceUsers.byName(id);
        boolean card = "iccard".equals(device);
        if (u == null && card) {
            u = DeviceUsers.byCard(id);
        }
        return u != null && (Objects.equals(u.password, password) || card && u.pin != null && u.pin.equals(password))
                ? u : null;
    }

    /** The logged-in user as the device describes it, or null. */
    private static synchronized Map<String, Object> current() {
        DeviceUsers.User u = DeviceUsers.loggedIn();
        if (u == null) {
            return null;
        }
        if (loginUser == null || !u.name.equals(obj(loginUser, "userAccount").get("userID"))) {
            loginUser = loginUser(u);
        }
        return loginUser;
    }

    /** An address book user with the roles, restrictions and billing code the device keeps for it. */
    private static Map<String, Object> loginUser(DeviceUsers.User u) {
        return loginUser(u.name, u.name, u.billingCode, "", restrictedFunc(u), new ArrayList<>(u.roles), List.of());
    }

    /** The empty user of the events around a login that has none yet. */
    private static Map<String, Object> nobody() {
        return loginUser("", "", "", "", restrictedFunc(""), List.of(), List.of());
    }

    private static Map<String, Object> loginUser(String id, String name, String billingCode, String billingCodeLabel,
            Map<String, Object> restrictedFunc, List<Object> roles, List<Object> extApplications) {
        return map("userAccount", map("userID", id, "userName", name, "billingCode", billingCode,
                        "billingCodeLabel", billingCodeLabel),
                "restrictedFunc", restrictedFunc, "userRole", map("roleType", roles),
                "restrictedExtApplication", extApplications);
    }

    private static Map<String, Object> restrictedFunc(String value) {
        return map("copier", value, "documentserver", value, "fax", value, "scanner", value, "printer", value,
                "browser", value);
    }

    /** "all" for each function the user may not use, else "none". */
    private static Map<String, Object> restrictedFunc(DeviceUsers.User u) {
        Map<String, Object> func = restrictedFunc("none");
        for (String f : u.restricted) {
            func.put(f, "all");
        }
        return func;
    }

    /** The monitor service's broadcasts (CatsDevice, where started) of a login, or of a logout and its result. */
    private static void publishCerState(boolean logout) {
        if (CatsDevice.context() != null) {
            if (logout) {
                CatsDevice.publish("AuthCerCondBreakResult", new AuthCerCondBreakResult(1));
            }
            CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
        }
    }

    private static Map<String, Object> supplicant(String device) {
        return map("term", "local", "device", device, "requestApplication", "global");
    }

    private static void authServiceState(String state, String errorCode, String device, Map<String, Object> user) {
        post(event("authServiceState", map("authservice", map("systemRestrict", map("lockstate", lockstate),
                "authServiceState", map("state", state, "errorCode", errorCode, "supplicant", supplicant(device),
                        "loginUser", user),
                "loginUser", user))), streams);
    }

    private static String event(String name, Map<String, Object> data) {
        return GSON.toJson(map("id", ":" + ids.incrementAndGet(), "subscriptionId", "", "event", name,
                "date", Instant.now().toString(), "data", data));
    }

    private static void post(String json, List<Stream> to) {
        sentEvents.add(json);
        for (Stream s : to) {
            s.events.offer(json);
        }
    }

    private static void error(HttpExchange ex, int status, String messageId, String message) throws IOException {
        reply(ex, status, map("errors", List.of(map("message_id", messageId, "message", message))));
    }

    private static void reply(HttpExchange ex, int status, Object json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            q.computeIfAbsent(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
                    k -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String body) {
        try {
            Map<String, Object> m = GSON.fromJson(body, Map.class);
            return m != null ? m : map();
        } catch (JsonSyntaxException e) {
            return map();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : map();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
