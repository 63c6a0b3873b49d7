package com.brivelor.cloud.storage.utils;

import com.brivelor.cloud.storage.resumabletransfer.impl.PhotoColleMIMEUtil;

import java.io.File;

/**
 * Content types of the files the SDK uploads.
 */
public class MimeUtil {

    private static final String DEFAULT_TYPE = "application/octet-stream";

    /**
     * The content type known for the file's extension, else application/octet-stream.
     */
    public static String getInfoByFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : PhotoColleMIMEUtil.getMIMETypeByExtension(name.substring(dot + 1));
        return type == null ? DEFAULT_TYPE : type;
    }
}
