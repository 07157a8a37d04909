/*
 * Maps the default locale's string form to the display name of that language, read from the given
 * Resources through a chain of exact string matches. Each call reads Locale.getDefault() afresh,
 * and nothing is kept between calls. A code that matches no branch returns an empty string.
 */
package jp.co.velralio.advop.auth.cats.screen.common;

import android.content.res.Resources;

import java.util.Locale;

import jp.co.velralio.advop.auth.R;

public class ChangeLanguageMaker {
    public static String getDispLanguageByLangCode(Resources res) {
        // Locale.toString() yields the language, then "_COUNTRY" and any variant when present. A
        // locale such as "fr_CA" therefore matches none of the branches, while plain "fr" does.
        String langCode = Locale.getDefault().toString();
        // Stays empty when no branch matches, and that empty string is what unlisted locales get
        // back.
        String language = "";

        if ("ja".equals(langCode)) {
            language = res.getString(R.string.auth_disp_japanese);
        } else if ("en_GB".equals(langCode)) {
            // "en_GB" and "en" both map to the same English string, but "en_US" matches neither
            // and yields an empty string.
            language = res.getString(R.string.auth_disp_english);
        } else if ("en".equals(langCode)) {
            language = res.getString(R.string.auth_disp_english);
        } else if ("fr".equals(langCode)) {
            language = res.getString(R.string.auth_disp_french);
        } else if ("de".equals(langCode)) {
            language = res.getString(R.string.auth_disp_german);
        } else if ("it".equals(langCode)) {
            language = res.getString(R.string.auth_disp_italian);
        } else if ("es".equals(langCode)) {
            language = res.getString(R.string.auth_disp_spanish);
        } else if ("nl".equals(langCode)) {
            language = res.getString(R.string.auth_disp_dutch);
        } else if ("nb".equals(langCode)) {
            language = res.getString(R.string.auth_disp_norwegian);
        } else if ("da".equals(langCode)) {
            language = res.getString(R.string.auth_disp_danish);
        } else if ("sv".equals(langCode)) {
            language = res.getString(R.string.auth_disp_swedish);
        } else if ("pl".equals(langCode)) {
            language = res.getString(R.string.auth_disp_polish);
        } else if ("pt".equals(langCode)) {
            language = res.getString(R.string.auth_disp_portuguese);
        } else if ("hu".equals(langCode)) {
            language = res.getString(R.string.auth_disp_hungarian);
        } else if ("cs".equals(langCode)) {
            language = res.getString(R.string.auth_disp_czech);
        } else if ("fi".equals(langCode)) {
            language = res.getString(R.string.auth_disp_finnish);
        } else if ("zh_CN".equals(langCode)) {
            language = res.getString(R.string.auth_disp_simplified_chinese);
        } else if ("zh_TW".equals(langCode)) {
            language = res.getString(R.string.auth_disp_traditional_chinese);
        } else if ("th".equals(langCode)) {
            // "th", "iw", "ar" and "ko" each return the English display string rather than a name
            // of their own.
            language = res.getString(R.string.auth_disp_english);
        } else if ("ru".equals(langCode)) {
            language = res.getString(R.string.auth_disp_russian);
        } else if ("iw".equals(langCode)) {
            language = res.getString(R.string.auth_disp_english);
        } else if ("ar".equals(langCode)) {
            language = res.getString(R.string.auth_disp_english);
        } else if ("el".equals(langCode)) {
            language = res.getString(R.string.auth_disp_greek);
        } else if ("ko".equals(langCode)) {
            language = res.getString(R.string.auth_disp_english);
        } else if ("ca".equals(langCode)) {
            language = res.getString(R.string.auth_disp_catalan);
        } else if ("tr".equals(langCode)) {
            language = res.getString(R.string.auth_disp_turkish);
        } else if ("pt_BR".equals(langCode)) {
            // Matching is exact, so "pt_BR" never takes the earlier "pt" branch. Its name is the
            // two resource strings joined in order.
            language = res.getString(R.string.auth_disp_brazillian_1);
            language += res.getString(R.string.auth_disp_brazillian_2);
        }

        return language;
    }
}
