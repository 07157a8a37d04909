/*
 * Maps numeric character-code values to Java charset names and decodes byte messages that mix
 * ordinary text with two-byte escape sequences. Each constant carries its numeric code and
 * overrides getCharsetName with the charset it decodes with, and convCharCodeToEnum finds the
 * constant for a code. changeCharCode splits the input into runs of ordinary bytes and escape
 * pairs. Ordinary runs are decoded with the given charset name, or with ConvertGB18030localtoUTF8
 * for GB2312. Each escape pair becomes a three-byte UTF-8 sequence.
 */
package jp.co.velralio.advop.auth;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * キャラクタコードの種別.
 *
 */
public enum CharCodeType {

	/** SHIFT_JIS. */
    Shift_JIS(1) {
        @Override
        public String getCharsetName() {
            return "Shift_JIS";
        }
    },
    /** WIN1252. */
    WinLatin1(2) {
        @Override
        public String getCharsetName() {
            return "windows-1252";
        }
    },
    /** WIN1250. */
    WinLatin2(3) {
        @Override
        public String getCharsetName() {
            return "windows-1250";
        }
    },
    /** WIN1253. */
    WinGreek(4) {
        @Override
        public String getCharsetName() {
            return "windows-1253";
        }
    },
    /** WINC1251. */
    WinCyrillic(5) {
        @Override
        public String getCharsetName() {
            return "windows-1251";
        }
    },
    /** WINT1254. */
    WinTurkish(6) {
        @Override
        public String getCharsetName() {
            return "windows-1254";
        }
    },
    /** WINB1257. */
    WinBaltic(7) {
        @Override
        public String getCharsetName() {
            return "windows-1257";
        }
    },
    /** GB2312. */
    GB2312(8) {
        @Override
        public String getCharsetName() {
            return "GB2312";
        }
    },
    /** BIG5. */
    Big5(9) {
        @Override
        public String getCharsetName() {
            return "Big5";
        }
    },
    /** WINH1255. */
    WinHebrew(10) {
        @Override
        public String getCharsetName() {
            return "windows-1255";
        }
    },
    /** WINA1256. */
    WinArabic(11) {
        @Override
        public String getCharsetName() {
            return "windows-1256";
        }
    },
    /** D874. */
    DosThai(12) {
        @Override
        public String getCharsetName() {
            return "windows-874";
        }
    },
    /** KSC. */
    KS_C_5601_1992(13) {
        @Override
        public String getCharsetName() {
            return "EUC-KR";
        }
    },
    /** UTF8. */
    UTF_8(33) {
        @Override
        public String getCharsetName() {
            return "UTF-8";
        }
    };

	/** TAG. */
	public static final String TAG = "Auth:CCode";
    
    /** char_code to compare to kind inside this Enum. */
    private int char_code;
    
    /**
     * コンストラクタ.
     *
     * @param char_code
     *            the char code
     */
    private CharCodeType(int char_code) {
        // Codes run from 1 to 13 and then jump to 33; no constant uses 14 to 32.
        this.char_code = char_code;
    }

    /**
     * キャラクタのCodeタイプを返す.
     *
     * @return char_code Character set
     */
    public int getCharCodeType() {
        return this.char_code;
    }

    /**
     * キャラクタコード値を対応する種別に変換する.
     *
     * @param char_code Character set
     * @return kind result char_code
     * @throws UnsupportedEncodingException UnsupportedEncodingException Class
     */
    public static CharCodeType convCharCodeToEnum(int char_code)
            throws UnsupportedEncodingException {

        // Linear search over values(); an unmatched code such as 14 is logged and reported as an
        // UnsupportedEncodingException with no message.
        for (CharCodeType kind : CharCodeType.values()) {
            if (kind.getCharCodeType() == char_code) {
                return kind;
            }
        }

        Log.e(TAG, "convCharCodeToEnum:Unsupported charCode["
                + char_code + "]");
        throw new UnsupportedEncodingException();
    }

    /**
     * CharCode 変換.
     *
     * @param messageCode the message code
     * @param cname the cname
     * @return the string
     */
    public static String changeCharCode(byte[] messageCode, String cname) {

        // Stays empty for empty input; on a charset failure it holds whatever was appended before
        // the exception.
        String message = "";

        //HEXログの出力
        try {
            String messagecode = "";
            for (int x = 0; x < messageCode.length; x++) {
                messagecode += "," + messageCode[x];
            }
            if (message.length() != 0) {
                Log.d(TAG, "messageCode:****");
            }

            // startIndex counts the ordinary bytes seen since the last flush, so the pending run
            // always spans messageCode[i - startIndex] to messageCode[i - 1].
            int i = 0;
            int startIndex = 0;
            while (i < messageCode.length) {
                // 0x1c and 0x1d each consume themselves plus the following byte. Any ordinary
                // bytes collected before the marker are decoded and appended first, so output
                // order matches input order.
                if (messageCode[i] == 0x1c) {
                    // 0x1c
                    Log.d(TAG, "hit:0x1c normalBufSize:" + startIndex);

                    // append (before)"normal" string
                    if (startIndex > 0) {
                        byte[] normalBuf = new byte[startIndex];
                        for (int j = 0; j < startIndex; j++) {
                            normalBuf[j] = messageCode[i - startIndex + j];
                        }
                        // Only the exact name "GB2312", as returned by the GB2312 constant, takes
                        // the table-driven converter; every other name goes to the String
                        // constructor.
                        if ("GB2312".equals(cname)) {
                            message += ConvertGB18030localtoUTF8.Convert(normalBuf);
                        } else {
                            message += new String(normalBuf, cname);
                        }
                        startIndex = 0;
                    }
                    // 0xe1b080 + next byte (UTF-8 three bytes)
                    byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb0, (byte) 0x80};
                    // Byte addition wraps within 8 bits: a following byte of 0x05 makes the last
                    // byte 0x85, giving e1 b0 85, which new String decodes with the platform
                    // default charset.
                    gaijiBuf[2] += messageCode[i + 1];
                    message += new String(gaijiBuf);
                    i++;
                    i++;
                } else if (messageCode[i] == 0x1d) {
                    // 0x1d
                    Log.d(TAG, "hit:0x1d normalBufSize:" + startIndex);

                    // append (before)"normal" string
                    if (startIndex > 0) {
                        byte[] normalBuf = new byte[startIndex];
                        for (int j = 0; j < startIndex; j++) {
                            normalBuf[j] = messageCode[i - startIndex + j];
                        }
                        if ("GB2312".equals(cname)) {
                            message += ConvertGB18030localtoUTF8.Convert(normalBuf);
                        } else {
                            message += new String(normalBuf, cname);
                        }
                        startIndex = 0;
                    }
                    // 0xe1b480 + next byte (UTF-8 three bytes)
                    byte[] gaijiBuf = {(byte) 0xe1, (byte) 0xb4, (byte) 0x80};
                    // Same as the 0x1c case but with b4 as the middle byte; a following byte of
                    // 0x05 yields e1 b4 85.
                    gaijiBuf[2] += messageCode[i + 1];
                    message += new String(gaijiBuf);
                    i++;
                    i++;
                } else {
                    // "normal" string

                    // next character
                    startIndex++;
                    i++;
                    // When the last input byte is ordinary, the pending run is flushed here
                    // because no marker follows to trigger it. Example: 41 42 1c 05 43 with UTF-8
                    // gives "AB", then the e1 b0 85 sequence, then "C" from this flush.
                    if (i == messageCode.length) {

                        // append (before)"normal" string
                        byte[] normalBuf = new byte[startIndex];
                        for (int j = 0; j < startIndex; j++) {
                            normalBuf[j] = messageCode[i - startIndex + j];
                        }
                        if ("GB2312".equals(cname)) {
                            message += ConvertGB18030localtoUTF8.Convert(normalBuf);
                        } else {
                            message += new String(normalBuf, cname);
                        }
                        startIndex = 0;
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name ends the whole scan, not just the current run.
            Log.w(TAG, "changeCharCode "
                    + e.getClass().getSimpleName());
        }

        Log.d(TAG, "message:****" + "charsetName:" + cname);

        return message;
    }

    /**
     * abstract method.
     * charsetNameを取得
     * @return charsetName String
     * @throws UnsupportedEncodingException UnsupportedEncodingException Class
     */
    public abstract String getCharsetName() throws UnsupportedEncodingException;
}
