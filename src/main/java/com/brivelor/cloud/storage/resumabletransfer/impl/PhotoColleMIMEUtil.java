/*
 * Maps a file extension to a MIME type string for a fixed set of still-image and video extensions,
 * using a lookup table filled once when the class loads.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.util.HashMap;
import java.util.Locale;

public class PhotoColleMIMEUtil {

    private static HashMap<String, String> mimeTypes =
    new HashMap<String, String>();

    static {
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("jpe", "image/jpeg");
        mimeTypes.put("3gp", "video/3gpp");
        mimeTypes.put("avi", "video/avi");
        mimeTypes.put("mov", "video/quicktime");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("mts", "video/vnd.mts");
        mimeTypes.put("m2ts", "video/mpeg");
    }
    public static String getMIMETypeByExtension(String extension) {
        if (extension == null) {
            return null;
        }
        // Lower-casing with the English locale makes "JPG" and "jpg" hit the same key on any
        // device locale; an unknown extension, or one given with a leading dot such as ".jpg",
        // yields null.
        extension = extension.toLowerCase(Locale.ENGLISH);
        return mimeTypes.get(extension);
    }

}
