/*
 * Stand-in for the device's CATS library: the app's calls to the device's authentication system. Each
 * is answered as the device does, from its state in stub.device.CatsDevice and DeviceUsers: queries
 * at once, the rest by the next DID_CHANGE_RESOURCE broadcasts; reports are recorded. A call before
 * CatsDevice.start finds no device and throws. The answers go out at once, so the timeouts given to
 * the constructors are never reached. Not the device's code.
 */
package jp.co.velralio.advop.cats;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;
import jp.co.velralio.advop.cats.resources.AuthCerCondBreakResult;
import jp.co.velralio.advop.cats.resources.AuthLoginCancelResult;
import jp.co.velralio.advop.cats.resources.AuthLoginFailCode;
import jp.co.velralio.advop.cats.resources.AuthLogoutCancelResult;
import jp.co.velralio.advop.cats.resources.AuthUserInfo;
import jp.co.velralio.advop.cats.resources.HomeScreenLoginSettingResult;
import jp.co.velralio.advop.cats.resources.Notification;
import stub.device.CatsDevice;
import stub.device.DeviceUsers;

public class CatsClient {

    public CatsClient() {
    }

    public CatsClient(int readTimeout) {
    }

    public CatsClient(int connectTimeout, int readTimeout) {
    }

    private static void reach() throws IOException {
        if (CatsDevice.context() == null) {
            throw new ConnectException("monitor service not running");
        }
    }

    /** Logged in; or, while the one-shot screen is shown, the card's user goes to the one-shot job. */
    private static void logIn(DeviceUsers.User user, boolean card) {
        CatsDevice.cardUser = null;
        if (card && Integer.valueOf(1).equals(CatsDevice.reported("oneshotAuthDisplay"))) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("userID", user.name);
            info.put("password", user.password);
            CatsDevice.publish("IccardAuthInfo", info);
        } else {
            DeviceUsers.setLoggedIn(user);
            CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
        }
    }

    /** A login asked while the device holds another (pendingLogin) fails, busy. */
    public void requestLogin(String userName, String password) throws IOException {
        reach();
        if (CatsDevice.pendingLogin != null) {
            failLogin(CatsDevice.FAIL_BUSY, CatsDevice.NG_BUSY);
        } else if (CatsDevice.holdLogins) {
            CatsDevice.pendingLogin = () -> {
                CatsDevice.pendingLogin = null;
                answerLogin(userName, password);
            };
        } else {
            answerLogin(userName, password);
        }
    }

    private static void answerLogin(String userName, String password) {
        DeviceUsers.User user = DeviceUsers.byName(userName);
        if (user != null && Objects.equals(user.password, password)) {
            logIn(user, false);
        } else {
            failLogin(user == null ? CatsDevice.FAIL_USER : CatsDevice.FAIL_PASSWORD, 0);
        }
    }

    private static void failLogin(String code, int ngReason) {
        CatsDevice.publish("AuthLoginFailCode", new AuthLoginFailCode(code));
        CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(ngReason));
    }

    public void requestLogout(int factor) throws IOException {
        reach();
        CatsDevice.report("requestLogout", factor);
        CatsDevice.askLogout();
    }

    /** "1" lets the device log out, "0" refuses; an answer nothing was asked for is dropped. */
    public void answerCerCondBreak(String ans) throws IOException {
        reach();
        if (CatsDevice.logoutAsked) {
            CatsDevice.logoutAsked = false;
            boolean ok = "1".equals(ans);
            if (ok) {
                DeviceUsers.setLoggedIn(null);
            }
            CatsDevice.publish("AuthCerCondBreakResult", new AuthCerCondBreakResult(ok ? 1 : 0));
            if (ok) {
                CatsDevice.publish("AuthCerStateInfo", CatsDevice.cerState(0));
            }
        }
    }

    public void requestLoginCancel() throws IOException {
        reach();
        CatsDevice.cardUser = null;
        CatsDevice.pendingLogin = null;
        CatsDevice.publish("AuthLoginCancelResult", new AuthLoginCancelResult(DeviceUsers.loggedIn() == null ? 1 : 0));
    }

    public void requestLoginNotExe() throws IOException {
        reach();
        CatsDevice.cardUser = null;
    }

    public void requestLogoutCancel() throws IOException {
        reach();
        boolean asked = CatsDevice.logoutAsked;
        CatsDevice.logoutAsked = false;
        CatsDevice.publish("AuthLogoutCancelResult",
                new AuthLogoutCancelResult(asked && DeviceUsers.loggedIn() != null ? 1 : 0));
    }

    public void requestLogoutConfirml() throws IOException {
        reach();
        CatsDevice.logoutAsked = false;
    }

    public void requestInputPinCancel() throws IOException {
        reach();
        CatsDevice.cardUser = null;
    }

    public void inputPassCancel() throws IOException {
        reach();
        CatsDevice.cardUser = null;
    }

    public void inputPin(String pin) throws IOException {
        reach();
        DeviceUsers.User user = CatsDevice.cardUser;
        if (user != null && user.pin != null && user.pin.equals(pin)) {
            logIn(user, true);
        } else {
            CatsDevice.publish("AuthLoginFailCode", new AuthLoginFailCode(CatsDevice.FAIL_PIN));
            CatsDevice.publish("AuthIccPinFail", null);
        }
    }

    public void inputPass(String password) throws IOException {
        reach();
        DeviceUsers.User user = CatsDevice.cardUser;
        if (user != null && Objects.equals(user.password, password)) {
            logIn(user, true);
        } else {
            CatsDevice.publish("AuthLoginFailCode", new AuthLoginFailCode(CatsDevice.FAIL_PASSWORD));
            CatsDevice.publish("AuthIccPassFail", null);
        }
    }

    public void inputOptionSkb(String skb) throws IOException {
        reach();
        CatsDevice.report("inputOptionSkb", skb);
    }

    public void inputDispCheetah(int disp) throws IOException {
        reach();
        CatsDevice.report("inputDispCheetah", disp);
    }

    public void keyboardInputInfo(int result, String inputInfo, int cancelReason) throws IOException {
        reach();
        CatsDevice.report("keyboardInputInfo", Arrays.asList(result, inputInfo, cancelReason));
    }

    /**
     * The user and password typed into the device's one-shot window (kind, stat): a user's own password closes the
     * window (AuthWindowInfo kind 0, stat 0); a wrong one leaves it as it is, for another try.
     */
    public void loginUserInfo(int kind, int stat, int inputMode, String userId, String password, int authDevice)
            throws IOException {
        reach();
        DeviceUsers.User user = DeviceUsers.byName(userId);
        boolean ok = user != null && Objects.equals(user.password, password);
        HashMap<String, Object> window = new HashMap<>();
        window.put("kind", ok ? 0 : kind);
        window.put("stat", ok ? 0 : stat);
        CatsDevice.publish("AuthWindowInfo", window);
        CatsDevice.report("loginUserInfo", Arrays.asList(kind, stat, inputMode, userId, password, authDevice));
    }

    public void normalAuthDisplay(int disp) throws IOException {
        reach();
        CatsDevice.report("normalAuthDisplay", disp);
    }

    public void oneshotAuthDisplay(int disp) throws IOException {
        reach();
        CatsDevice.report("oneshotAuthDisplay", disp);
    }

    public void setAppAclInfo(int info) throws IOException {
        reach();
        CatsDevice.report("setAppAclInfo", info);
    }

    /** result 1 with the logged-in user, 0 when nobody is. */
    public AuthUserInfo getAuthUserInfo() throws IOException {
        reach();
        DeviceUsers.User user = DeviceUsers.loggedIn();
        return user == null ? new AuthUserInfo(0, null, null) : new AuthUserInfo(1, user.name, user.password);
    }

    public Notification getNotification() throws IOException {
        reach();
        return CatsDevice.get("Notification");
    }

    public HomeScreenLoginSettingResult getHomeScreenLoginSetting() throws IOException {
        reach();
        return CatsDevice.get("HomeScreenLoginSettingResult");
    }

    /** Result 0 for the modes the device knows (ex_offline, go_on), else -3, which the app does not retry. */
    public AppliOfflineExecute doAplioffline(String mode, String scControl) throws IOException {
        reach();
        boolean known = "ex_offline".equals(mode) || "go_on".equals(mode);
        if (known) {
            CatsDevice.report("doAplioffline", mode);
        }
        return new AppliOfflineExecute(known ? 0 : -3);
    }
}
