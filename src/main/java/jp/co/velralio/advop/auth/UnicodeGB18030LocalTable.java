/*
 * Builds once, at class initialization, a read-only map from local two-byte codes to single UTF-16
 * chars, and getGBtoUCMap hands that same map to every caller.
 */
package jp.co.velralio.advop.auth;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Table of the local two-byte codes that ConvertGB18030localtoUTF8 does not map by its own
 * ranges: the key is the char (lead byte << 8 | trail byte), lead byte 0x80 and up, in
 * 0x9FA6-0xA3FF, 0xBDB0-0xBDFF, 0xF000-0xFEFF, 0xFF5F-0xFFFF, or with trail byte 0x00.
 *
 * No device table is to be had. The data comes from the JDK's GB18030 charset: the map is built
 * once, for those codes only, from the two bytes decoded as GB18030, keeping the codes that
 * decode to one character (not U+FFFD). The local code is not GB18030 itself (the converter
 * shifts U+3400-U+7FFF up by 0x7000), so this is GB18030's reading of the leftover codes, not
 * the device's own assignment.
 */
public class UnicodeGB18030LocalTable {

    private static final Map<Character, Character> GB_TO_UC = createGBtoUCMap();

    static Map<Character, Character> getGBtoUCMap() {
        return GB_TO_UC;
    }

    private static Map<Character, Character> createGBtoUCMap() {
        Charset gb18030 = Charset.forName("GB18030");
        Map<Character, Character> map = new HashMap<Character, Character>();
        // c is an int because a char counter would always satisfy c <= 0xffff and wrap to 0, so
        // the loop would never end.
        for (int c = 0x8000; c <= 0xffff; c++) {
            // The codes ConvertGB18030localtoUTF8 converts itself never reach the table.
            if ((c & 0xff) != 0 && ((0xa400 <= c && c <= 0xbdaf) || (0xbe00 <= c && c <= 0xefff)
                    || (0x8000 <= c && c <= 0x9fa5) || (0xff00 <= c && c <= 0xff5e))) {
                continue;
            }
            // The high byte goes first, so 0xF0A1 is decoded as the bytes F0 A1.
            String s = new String(new byte[] {(byte) (c >> 8), (byte) c}, gb18030);
            // Pairs read as U+FFFD or as more than one char get no entry, so a missing key means
            // there is no mapping.
            if (s.length() == 1 && s.charAt(0) != '\uFFFD') {
                map.put((char) c, s.charAt(0));
            }
        }
        // The map is read-only, so a put through getGBtoUCMap throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }
}
