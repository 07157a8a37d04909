/*
 * Stand-in for the device's CATS library (resources): the authentication settings. The device fills
 * the fields from its settings (stub.device.CatsDevice parses them from JSON). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class AuthInfo implements Serializable {
    private int admin;
    private Integer eq = 0;
    private int auth_dev;
    private int auth_ic_combination;
    private int diff_cert_apli;
    private Integer diff_cert_apli_legacy = 0;
    private Integer diff_cert_apli_sdkj = 0;
    private int logout_disp;
    private int option_input_skb;
    private int password_mode;
    private int password_skip;
    private int pin_alph;

    public static String getResourceName() {
        return "AuthInfo";
    }

    public int getAdmin() {
        return admin;
    }

    public Integer getEq() {
        return eq;
    }

    public int getAuth_dev() {
        return auth_dev;
    }

    public int getAuth_ic_combination() {
        return auth_ic_combination;
    }

    public int getDiff_cert_apli() {
        return diff_cert_apli;
    }

    public Integer getDiff_cert_apli_legacy() {
        return diff_cert_apli_legacy;
    }

    public Integer getDiff_cert_apli_sdkj() {
        return diff_cert_apli_sdkj;
    }

    public int getLogout_disp() {
        return logout_disp;
    }

    public int getOption_input_skb() {
        return option_input_skb;
    }

    public int getPassword_mode() {
        return password_mode;
    }

    public int getPassword_skip() {
        return password_skip;
    }

    public int getPin_alph() {
        return pin_alph;
    }
}
