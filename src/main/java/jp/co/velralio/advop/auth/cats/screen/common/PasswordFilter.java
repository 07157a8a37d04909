/*
 * Shares two InputFilter arrays that screens pass to EditText.setFilters.
 */
package jp.co.velralio.advop.auth.cats.screen.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filters for password fields: passwordFilters lets only printable ASCII (0x20-0x7E) in, for
 * ScreenInfo's ASCII-only mode; noFilters clears the filters set before.
 */
public class PasswordFilter {

    /**
     * A single stateless filter, shared by every field that uses this array.
     */
    public static final InputFilter[] passwordFilters = {new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder sb = new StringBuilder();
            // Only the inserted range is checked, so pasting a, tab, b keeps "ab", because tab
            // (0x09) is below 0x20.
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (0x20 <= c && c <= 0x7e) {
                    sb.append(c);
                }
            }
            // null keeps the source as typed.
            return sb.length() == end - start ? null : sb;
        }
    }};

    /**
     * Setting this empty array removes every filter a field had.
     */
    public static final InputFilter[] noFilters = new InputFilter[0];
}
