/*
 * Stand-in for the device's user store: the users that the device accepts and the rights it keeps for
 * each (its CATS library and its REST server share them and answer from them), and who is logged in.
 * Not the device's code; set by whoever runs the stand-ins (the start, a test).
 */
package stub.device;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class DeviceUsers {

    /** One user of the device's address book and its rights. */
    public static final class User {
        public final long entryId;
        public final String name;
        public final String password;
        public final String icCard;
        public final String pin;
        /** Its roles by their REST names: user, machine_administrator, user_administrator, ... */
        public final List<String> roles;
        /** The functions it may not use at all, by their REST names (copier, documentserver, fax, ...). */
        public final List<String> restricted;
        /** Its billing code, "" for none. */
        public final String billingCode;

        /** A plain user: role user, no restriction, no billing code. */
        public User(long entryId, String name, String password, String icCard, String pin) {
            this(entryId, name, password, icCard, pin, List.of("user"), List.of(), "");
        }

        public User(long entryId, String name, String password, String icCard, String pin, List<String> roles,
                List<String> restricted, String billingCode) {
            this.entryId = entryId;
            this.name = name;
            this.password = password;
            this.icCard = icCard;
            this.pin = pin;
            this.roles = roles;
            this.restricted = restricted;
            this.billingCode = billingCode;
        }
    }

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static volatile User loggedIn;

    private DeviceUsers() {
    }

    public static synchronized void add(User user) {
        users.put(user.name, user);
    }

    public static synchronized void clear() {
        users.clear();
        loggedIn = null;
    }

    public static synchronized User byName(String name) {
        return name == null ? null : users.get(name);
    }

    public static synchronized User byCard(String card) {
        for (User u : users.values()) {
            if (u.icCard != null && u.icCard.equals(card)) {
                return u;
            }
        }
        return null;
    }

    public static synchronized List<User> all() {
        return new ArrayList<>(users.values());
    }

    public static User loggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(User user) {
        loggedIn = user;
    }

    /**
     * Reads lines "user.N=name,password,icCard,pin,roles,restricted,billingCode" (N the entry id; empty card
     * or pin for none; roles and restricted functions space-separated, empty roles for user).
     */
    public static void load(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                String[] f = (p.getProperty(key) + ",,,,,,").split(",", -1);
                add(new User(Long.parseLong(key.substring(5)), f[0], f[1], f[2].isEmpty() ? null : f[2],
                        f[3].isEmpty() ? null : f[3], f[4].isEmpty() ? List.of("user") : List.of(f[4].split(" ")),
                        f[5].isEmpty() ? List.of() : List.of(f[5].split(" ")), f[6]));
            }
        }
    }
}
