/*
 * Static helpers for the listing screens: copying a stream, building labelled text, and turning a
 * BDS into a BDSCard whose post date is formatted from the created timestamp.
 */
package com.fenlavel.khoaapp.utils;

import com.fenlavel.khoaapp.modal.BDS;
import com.fenlavel.khoaapp.modal.BDSCard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {

    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy and reaches the
     * caller as an IOException, and neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (;;) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw new IOException("Stream copy failed", ex);
        }
    }

    public static String getString(String title, String data) {
        // Returns "" for null or empty data, so callers can concatenate the result directly. For
        // example, ("Area", "50") gives "Area: 50".
        if (data != null && !data.isEmpty()) {
            return title + ": " + data;
        }
        return "";
    }
    
    public static BDSCard convertBDSToBDSCard(BDS bds) {
        BDSCard mBDSCard = new BDSCard();
        mBDSCard.setAddress(bds.getAddress());
        mBDSCard.setArea(bds.getArea());
        mBDSCard.setCardImageUrl(bds.getBdsCoverImageUrl());
        mBDSCard.setPrice(bds.getPrice());
        mBDSCard.setBdsDirection(bds.getDirection());
        mBDSCard.setBds(bds);
        // The card's date comes from the created field rather than the BDS postDate field.
        String post_date = bds.getCreated();
        // SimpleDateFormat uses the device's default time zone, so the same timestamp can show
        // different days in different zones.
        DateFormat mF = new SimpleDateFormat("dd/MM/yyyy");
        // created is parsed as epoch milliseconds. A null or non-numeric value throws
        // NumberFormatException out of this method.
        Timestamp mTS = new Timestamp(Long.parseLong(post_date));
        Date mD = new Date(mTS.getTime());
        String d = mF.format(mD);
        mBDSCard.setPostDate(d);
        return mBDSCard;
    }
    
    /**
     * Returns "" for every topic and never reads the argument.
     */
    public static String getAlbumTypeByTopic(int topicMenuSelected) {
        return "";
    }
}
