/*
 * Reads the upload-interval setting from the app-private file analytics_config.js, which holds one
 * JSON object per line. getEventUploadRepeatTime returns the upload_interval of the first line
 * that has that key. It returns -1 when the file is missing or unreadable, when no line has the
 * key, or when a line before the match is not valid JSON. EventStore only stops rescheduling when
 * this returns 0.
 */
package com.brivelor.cloud.analytics.impl;

import android.content.Context;

import com.brivelor.cloud.storage.utils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

   private static final String UPLOAD_CONFIG_FILE = "analytics_config.js";
   private static final String UPLOAD_INTERVAL = "upload_interval";

   public static long getEventUploadRepeatTime(Context context) {
      long interval = -1L;
      BufferedReader br = null;
      try {
         FileInputStream fis = context.openFileInput(UPLOAD_CONFIG_FILE);
         br = new BufferedReader(new InputStreamReader(fis));
         String line;
         while ((line = br.readLine()) != null) {
            JSONObject jsonObject = new JSONObject(line);
            if (jsonObject.has(UPLOAD_INTERVAL)) {
               interval = jsonObject.getLong(UPLOAD_INTERVAL);
               break;
            }
         }
      } catch (IOException e) {
         // missing or unreadable config: keep the default
      } catch (JSONException e) {
         // malformed config: keep the default
      } finally {
         Utils.closeSilently(br);
      }

      return interval;
   }
}
