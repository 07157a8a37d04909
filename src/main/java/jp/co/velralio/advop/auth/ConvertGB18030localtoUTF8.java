/*
 * Converts a byte string in a local GB18030-style encoding to a Java String by building UTF-16
 * code units two bytes at a time. Convert splits the input into one-byte ASCII units and two-byte
 * units. ConvertGBtoUC_2byte maps each unit by range rules or by the UnicodeGB18030LocalTable map.
 * The collected high-byte-first pairs are then decoded with the "unicode" charset.
 */
package jp.co.velralio.advop.auth;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

/**
 * GB18030(ローカル)のバイト列をUnicode文字列に変換するクラス.
 *
 */
public class ConvertGB18030localtoUTF8 {

	/** TAG. */
	private static final String TAG = "Auth:ConvGB";

    /** TXTENC_UC_REPLACEMENT_SPECIAL. */
    static final byte[] TXTENC_UC_REPLACEMENT_SPECIAL = {(byte) 0xff, (byte) 0xfd};

    /**
     * GB18030のバイト列をUnicode(UTF16)に変換する.
     *
     * @param gb18 the gb18
     * @return the string
     */
    public static String Convert(byte[] gb18) {
        String result = null;

        // Each input unit uses at least one byte and yields exactly two, so twice the input length
        // is always enough.
        byte[] tmp_uni_byte = new byte[gb18.length * 2];
        int uni_len = 0;
        for (int i = 0; i < gb18.length;) {
            // UNICODE conversion first execution
            byte[] orgbuf = new byte[2];
            int incnt;

            // The byte is signed, so 0x90 is -112 and casts to char 0xFF90; only bytes 0x00 to
            // 0x7F pass as single-byte units.
            if ((char) (gb18[i]) < 0x80) {
                incnt = 1;
                orgbuf[0] = 0;
                orgbuf[1] = gb18[i];
            } else if (i + 1 == gb18.length) {
                Log.d(TAG, "Detect illegal byte length.");
                break;
            } else {
                incnt = 2;
                orgbuf[0] = gb18[i];
                orgbuf[1] = gb18[i + 1];
            }
            byte[] newbuf = ConvertGBtoUC_2byte(orgbuf);
            tmp_uni_byte[uni_len] = newbuf[0];
            tmp_uni_byte[uni_len + 1] = newbuf[1];
            uni_len += 2;

            i += incnt;
        }
        byte[] uni_byte = Arrays.copyOf(tmp_uni_byte, uni_len);

        try {
            result = new String(uni_byte, "unicode");
        } catch (UnsupportedEncodingException e) {
            // result stays null here, so the caller receives null.
            Log.e(TAG, "UnsupportedEncodingException. " + new String(uni_byte));
        }
        return result;
    }

    /**
     * Units that match no rule, including control characters and unmapped codes, become
     * TXTENC_UC_REPLACEMENT_SPECIAL. The shifted range subtracts 0x7000, so 0xA401 becomes 0x3401;
     * the CJK ranges pass through unchanged.
     */
    private static byte[] ConvertGBtoUC_2byte(byte[] b) {
        byte[] ret = TXTENC_UC_REPLACEMENT_SPECIAL;
        char c = Bytes2Char(b);

        if (c < 0x80) {
            // ASCII
            if (isgraph(b[1]) || isspace(b[1])) {
                // graph, include ASCII version of space and ideographic-space.
                ret = b;
            }
        } else if (((0xa400 <= c && c <= 0xbdaf) || (0xbe00 <= c && c <= 0xefff)) && b[1] != 0) {
            // GB18030 NEC special char (2 byte char)
            ret = Char2Bytes((char) (c - 0x7000));
        } else if (((0x8000 <= c && c <= 0x9fa5) || (0xff00 <= c && c <= 0xff5e)) && b[1] != 0) {
            // GB18030 CJK/ALT-CJK
            ret = b;
        } else {
            Map<Character, Character> conv = UnicodeGB18030LocalTable.getGBtoUCMap();
            Character val = conv.get(c);
            if (null != val) {
                ret = Char2Bytes(val);
            }
        }
        return ret;
    }

    private static byte[] Char2Bytes(char a) {
        byte[] b = new byte[2];
        b[0] = (byte) (a >> 8);
        b[1] = (byte) (a & 0xff);
        return b;
    }

    private static char Bytes2Char(byte[] b) {
        char a = (char) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
        return a;
    }

    /**
     * Java bytes are signed, so values 0x80 and above are negative and never count as printable.
     */
    private static boolean isgraph(byte b) {
        if (0x20 <= b && b <= 0x7e) {
            return true;
        }
        return false;
    }

    private static boolean isspace(byte b) {
        switch (b) {
            case ' ':
            case '\f':
            case '\n':
            case '\r':
            case '\t':
            case 0x0b:
                return true;
            default:
                return false;
        }
    }
}
