/*
 * Stand-in for the device's CATS library (resources): the machine configuration: hddConnect 1 when
 * a hard disk is fitted, and the extended info (read by SysconfigExtInfoParser; null for none). Not
 * the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.HashMap;

public class Sysconfig implements Serializable {
    private Integer hddConnect = 0;
    private HashMap<String, Object> extInfo;

    public Integer getHddConnect() {
        return hddConnect;
    }

    public HashMap<String, Object> getExtInfo() {
        return extInfo;
    }
}
