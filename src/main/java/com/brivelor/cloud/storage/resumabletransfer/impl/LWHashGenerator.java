package com.brivelor.cloud.storage.resumabletransfer.impl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A light hash that does not read the file: hex MD5 of its absolute path, length and modification
 * time. Changing the file changes the hash.
 */
public class LWHashGenerator implements HashGenerator {

    @Override
    public String getHash(File file) {
        String source = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(source.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // unexpected
            throw new RuntimeException("Unexpected error", e);
        } catch (UnsupportedEncodingException e) {
            // unexpected
            throw new RuntimeException("Unexpected error", e);
        }
    }
}
