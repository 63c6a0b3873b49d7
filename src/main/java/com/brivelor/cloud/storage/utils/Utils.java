package com.brivelor.cloud.storage.utils;

import android.net.Uri;

import com.brivelor.cloud.storage.Kii;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers shared by the storage and analytics parts.
 */
public class Utils {

    /**
     * Joins the segments with single slashes. For example, ("http://h/api/", "apps", "a") gives
     * "http://h/api/apps/a".
     */
    public static String path(String... segments) {
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '/') {
                builder.append('/');
            }
            if (builder.length() > 0 && segment.startsWith("/")) {
                segment = segment.substring(1);
            }
            builder.append(segment);
        }
        return builder.toString();
    }

    /**
     * The URL of a holder on the site. A brivelor URI such as brivelor://buckets/b/objects/o
     * gives {site}/apps/{appId}/buckets/b/objects/o; any other holder (a PhotoColle file) is
     * addressed under {site}/photocolle/ by its whole encoded URI.
     */
    public static Uri getUFEUri(Uri holderUri) {
        String base = Kii.getBaseURL();
        if ("brivelor".equals(holderUri.getScheme())) {
            return Uri.parse(path(base, "apps", Kii.getAppId(), holderUri.getAuthority(),
                    holderUri.getEncodedPath()));
        }
        return Uri.parse(path(base, "photocolle", Uri.encode(holderUri.toString())));
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
