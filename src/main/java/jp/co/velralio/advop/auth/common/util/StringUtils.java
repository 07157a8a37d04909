/*
 * Provides null-tolerant string helpers for cutting out a delimited section and for comparing two
 * strings.
 */
package jp.co.velralio.advop.auth.common.util;

import android.util.Log;

public class StringUtils {

    private static final String TAG = "Auth:StrUti";

    /**
     * Returns the text strictly between the first firstChar and the last lastChar. For example,
     * "E[12]" with '[' and ']' gives "12". A null source or a missing delimiter gives an empty
     * string.
     */
    public static String subString(String src, char firstChar, char lastChar) {

        String resultValue = "";

        if (src != null) {
            int firstIndex = src.indexOf(firstChar);
            int lastIndex = src.lastIndexOf(lastChar);

            if (firstIndex != -1 && lastIndex != -1) {
                try {
                    // If lastChar occurs before firstChar, substring throws and the result stays
                    // empty. For example, "]a[" gives a begin index of 3 and an end index of 0.
                    String dest = src.substring(firstIndex + 1, lastIndex);
                    resultValue = dest;
                } catch (IndexOutOfBoundsException e) {
                    Log.w(TAG, "getErrorCodeFromResponse source[" + src + "] " + e.getClass().getSimpleName());
                }
            }
        }

        return resultValue;
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null string.
     */
    public static boolean isEquals(String str1, String str2) {
        boolean result = false;

        if (str1 != null) {
            if (str2 != null) {
                result = str1.equals(str2);
            }
        } else {
            if (str2 == null) {
                result = true;
            }
        }

        return result;
    }

}
