/*
 * Stand-in for the device's CATS library (resources): the login state. cer_stat 1 is logged in;
 * limit_func_sys has a cleared bit for each role (0x10 cleared: a certificated user); usr_name holds
 * the name's bytes in the charset numbered char_code. The app also fills these private fields by
 * name through reflection (AuthConverter), so their names and types stay as they are (entry_id a
 * double). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AuthCerStateInfo implements Serializable {
    /** char_code of UTF-8, in which the device sends the user name here. */
    private static final int CHAR_CODE_UTF_8 = 33;

    private Integer cer_kind = 0;
    private int cer_stat;
    private int ng_reason;
    private int char_code;
    private UserNameByteList usr_name;
    private int ticket_exist;
    private double entry_id;
    private String usr_address;
    private int limit_func_sys;
    private int limit_func_copy;
    private int limit_func_fax;
    private int limit_func_printer;
    private int limit_func_scan;
    private int limit_func_docbox;
    private int limit_func_browser;
    private int limit_func_sdk1;
    private int limit_func_sdk2;
    private int limit_func_sdk3;
    private SdkjList limit_func_sdkj_list;
    private String billing_code;

    public AuthCerStateInfo() {
    }

    /** The state of a normal (not external) login: no function limits; name null for none. */
    public AuthCerStateInfo(int cer_stat, int ng_reason, long entry_id, String name, int limit_func_sys) {
        this.cer_stat = cer_stat;
        this.ng_reason = ng_reason;
        this.entry_id = entry_id;
        this.limit_func_sys = limit_func_sys;
        this.ticket_exist = cer_stat;
        this.usr_address = "";
        this.char_code = CHAR_CODE_UTF_8;
        if (name != null) {
            usr_name = new UserNameByteList();
            usr_name.array = new ArrayList<>();
            for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
                UserNameByte one = new UserNameByte();
                one.setByte(b);
                usr_name.array.add(one);
            }
        }
        limit_func_sdkj_list = new SdkjList();
        limit_func_sdkj_list.array = new ArrayList<>();
    }

    /**
     * The state of a normal login with the user's function limits (copy, fax, printer, scan, docbox,
     * browser; 0 for none) and billing code (null for none).
     */
    public AuthCerStateInfo(int cer_stat, int ng_reason, long entry_id, String name, int limit_func_sys, int[] limits,
            String billing_code) {
        this(cer_stat, ng_reason, entry_id, name, limit_func_sys);
        limit_func_copy = limits[0];
        limit_func_fax = limits[1];
        limit_func_printer = limits[2];
        limit_func_scan = limits[3];
        limit_func_docbox = limits[4];
        limit_func_browser = limits[5];
        this.billing_code = billing_code;
    }

    public static String getResourceName() {
        return "AuthCerStateInfo";
    }

    public Integer getCer_kind() {
        return cer_kind;
    }

    public int getCer_stat() {
        return cer_stat;
    }

    public int getNg_reason() {
        return ng_reason;
    }

    public int getChar_code() {
        return char_code;
    }

    public UserNameByteList getUsr_name() {
        return usr_name;
    }

    public int getTicket_exist() {
        return ticket_exist;
    }

    public long getEntry_id() {
        return (long) entry_id;
    }

    public String getUsr_address() {
        return usr_address;
    }

    public int getLimit_func_sys() {
        return limit_func_sys;
    }

    public int getLimit_func_copy() {
        return limit_func_copy;
    }

    public int getLimit_func_fax() {
        return limit_func_fax;
    }

    public int getLimit_func_printer() {
        return limit_func_printer;
    }

    public int getLimit_func_scan() {
        return limit_func_scan;
    }

    public int getLimit_func_docbox() {
        return limit_func_docbox;
    }

    public int getLimit_func_browser() {
        return limit_func_browser;
    }

    public int getLimit_func_sdk1() {
        return limit_func_sdk1;
    }

    public int getLimit_func_sdk2() {
        return limit_func_sdk2;
    }

    public int getLimit_func_sdk3() {
        return limit_func_sdk3;
    }

    public SdkjList getSdkjList() {
        return limit_func_sdkj_list;
    }

    public String getBilling_code() {
        return billing_code;
    }

    public class UserNameByteList implements Serializable {
        private List<UserNameByte> array;

        public List<UserNameByte> getArray() {
            return array;
        }

        public void setArray(List<UserNameByte> array) {
            this.array = array;
        }
    }

    public class UserNameByte implements Serializable {
        private byte value;

        public byte getByte() {
            return value;
        }

        public void setByte(byte value) {
            this.value = value;
        }
    }

    public class SdkjList implements Serializable {
        private List<SdkjInfo> array;

        public List<SdkjInfo> getArray() {
            return array;
        }
    }

    public class SdkjInfo implements Serializable {
        private long productid;
        private int limit_func;

        public long getProductId() {
            return productid;
        }

        public int getLimitFnc() {
            return limit_func;
        }
    }
}
