/*
 * Strips the query from a URI by keeping its string form up to the first '?'. A null URI returns
 * null.
 */
package jp.co.velralio.advop.auth.common.util;

import java.net.URI;

public class UriUtils {

    public static String getUriStrWithoutParameter(URI uri) {

        String uriStr = null;
        if (uri != null) {
            String[] splits = uri.toString().split("\\?");
            uriStr = splits[0];
        }

        return uriStr;
    }
}
