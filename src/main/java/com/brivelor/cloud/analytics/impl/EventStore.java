/*
 * Keeps analytics events in an app-private text file, one JSON object per line, and uploads them
 * in batches of at most 50. save appends events. uploadAndRemove is driven by an Intent carrying
 * the app credentials, the server URL and counters from the previous run. It posts the first 50
 * lines and drops them when the server accepted them or rejected all of them as invalid. It then
 * writes the remaining count and the next interval back into the same Intent and re-arms a
 * repeating alarm with it, adapting the interval to how many events arrived since the last run.
 */
package com.brivelor.cloud.analytics.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.KiiAnalyticsException;
import com.brivelor.cloud.analytics.KiiEvent;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
   private static final String TAG = "EventStore";
   /**
    * Main event file. Every line is one event, and all the line-based reads below depend on that
    * layout.
    */
   private static String FILENAME = "event.txt";
   /**
    * Receives the lines that survive removal before it replaces the main file.
    */
   private static String TMP_FILENAME = "tmp-event.txt";
   /**
    * Holds the old main file during the swap so it can be restored if the swap fails.
    */
   private static String CP_FILENAME = "cp-event.txt";

   /**
    * Appends one compact JSON line per event and creates the file if absent. JSONObject.toString
    * emits no line breaks, so each event stays on a single line.
    */
   public void save(Context context, KiiEvent event) throws IOException {
      BufferedWriter bw = null;
      try {
         FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_APPEND);
         bw = new BufferedWriter(new OutputStreamWriter(fos));
         JSONObject json = event.toJson();
         bw.write(json.toString());
         bw.newLine();
      } finally {
         if (bw != null) {
            bw.close();
         }
      }
   }

   /**
    * Runs one upload cycle. An upload exception still propagates after the finally block has
    * removed events and rescheduled. An EventRemoveException thrown there replaces it and skips
    * the count and reschedule steps.
    */
   public void uploadAndRemove(Context context, Intent intent) throws EventUploadException,
         EventRemoveException {
      // Events added since the last run are the current line count minus the count stored after
      // that run. The stored count defaults to 0, so the first run counts every line. Example: 30
      // lines left last time and 95 now gives 65.
      int oldTotalEvents = totalEventInCache(context);
      int totalEvents = intent.getIntExtra("totalEventsLast", 0);
      int totalEventsSinceLast = oldTotalEvents - totalEvents;

      JSONArray requestEventsArray;
      ApiResponse response = null;
      try {
         requestEventsArray = prepareEvents(context);
         // upload
         if (requestEventsArray.length() > 0) {
            String appID = intent.getStringExtra("appId");
            String appKey = intent.getStringExtra("appKey");
            String baseURL = intent.getStringExtra("serverUrl");
            String sdkClientInfo = intent.getStringExtra("sdkClientInfo");

            // Posts to serverUrl/apps/appId/events.
            String uri = Utils.path(baseURL, "apps", appID, "events");
            HttpPost httpRequest = new HttpPost(uri);
            httpRequest.setHeader("X-Kii-AppID", appID);
            httpRequest.setHeader("X-Kii-AppKey", appKey);
            httpRequest.setHeader("X-Kii-SDK", sdkClientInfo);

            String str = requestEventsArray.toString();
            Log.v(TAG, "request body: " + str);

            StringEntity sendEntity = new StringEntity(str, "UTF-8");
            sendEntity.setContentType("application/vnd.kii.EventRecordList+json");
            httpRequest.setEntity(sendEntity);
            // httpRequest3 returns error responses instead of throwing, so the status and content
            // type can be checked here and in isEventsRemovable.
            response = KiiAnalyticsEngine.httpRequest3(httpRequest);
            if (response != null && response.status >= 300) {
               KiiAnalyticsException cause = new KiiAnalyticsException("Bad response from server",
                     null, response.status, response.body);
               throw new EventUploadException("Event upload error", cause);
            }
         }
      } catch (IOException e) {
         throw new EventUploadException("Event upload error", e);
      } finally {
         // response stays null when there was nothing to send or the request failed with an
         // IOException, so the cache is kept for the next run.
         if (isEventsRemovable(response)) {
            try {
               remove(context);
            } catch (IOException e) {
               throw new EventRemoveException("Event remove error", e);
            }
         }
         // Stores the post-removal count so the next run measures only newly saved events.
         intent.putExtra("totalEventsLast", totalEventInCache(context));
         rescheduleEventUpload(context, intent, totalEventsSinceLast);
      }
   }

   private boolean isEventsRemovable(ApiResponse response) {
      if (response == null) {
         return false;
      }
      // Any status below 300, or a rejection of the whole batch as invalid, lets the batch be
      // dropped. Other errors keep it for retry.
      return response.status < 300 || isAllEventFailed(response);
   }

   /**
    * True only for a 400 whose Content-Type begins with the event validation exception media type,
    * compared case-insensitively. Such a batch is discarded even though the upload still reports
    * an error.
    */
   private boolean isAllEventFailed(ApiResponse response) {
      if (response.status != 400) {
         return false;
      }

      if (TextUtils.isEmpty(response.contentType)) {
         return false;
      }

      String lowerCase = response.contentType.toLowerCase(Locale.ENGLISH);
      return lowerCase.startsWith("application/vnd.kii.eventvalidationexception+json");
   }

   /**
    * Reads at most the first 50 lines and stamps each parsed event with _uploadedAt in
    * milliseconds. Lines that are not valid JSON are left out of the request but still counted, so
    * remove skips the same 50 lines. A missing file yields an empty array, and then no request is
    * made.
    */
   private JSONArray prepareEvents(Context context) throws IOException {
      JSONArray array = new JSONArray();
      BufferedReader br = null;

      try {
         FileInputStream fis = context.openFileInput(FILENAME);
         br = new BufferedReader(new InputStreamReader(fis));
         int count = 0;
         while (count < 50) {
            String line = br.readLine();
            if (line == null) {
               break;
            }
            try {
               JSONObject json = new JSONObject(line);
               json.put("_uploadedAt", System.currentTimeMillis());
               array.put(json);
            } catch (JSONException e) {
               // skip lines that are not valid JSON
            }

            count += 1;
         }
      } catch (FileNotFoundException e) {
         Log.w(TAG, "Event file has not found");
      } finally {
         if (br != null) {
            br.close();
         }
      }
      return array;
   }

   /**
    * Copies every line after the 50th into the temp file, then swaps the temp file in for the main
    * file.
    */
   private void remove(Context context) throws IOException {
      BufferedReader br = null;
      BufferedWriter bw = null;

      try {

         FileInputStream fis = context.openFileInput(FILENAME);
         br = new BufferedReader(new InputStreamReader(fis));

         bw = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(TMP_FILENAME,
               Context.MODE_PRIVATE)));
         String line;
         int count = 0;
         // keep only the lines after the first 50 (the uploaded batch)
         while ((line = br.readLine()) != null) {
            count += 1;
            if (count <= 50) {
               continue;
            }
            bw.write(line);
            bw.newLine();
         }
      } finally {
         if (br != null) {
            br.close();
         }

         if (bw != null) {
            bw.close();
         }
      }
      renameTmpToOriginal(context);
   }

   /**
    * Swaps through a backup: main becomes backup, then temp becomes main. If the second rename
    * fails, the backup is renamed back and no error is reported, leaving every event in place.
    * Afterwards the backup is deleted if it still exists.
    */
   private void renameTmpToOriginal(Context context) throws IOException {
      File orig = new File(context.getFilesDir(), FILENAME);
      File backup = new File(context.getFilesDir(), CP_FILENAME);

      // A failure here throws before any file has moved.
      renameFile(orig, backup);
      File tmp = new File(context.getFilesDir(), TMP_FILENAME);
      try {
         renameFile(tmp, orig);
      } catch (IOException e) {
         Log.w(TAG, "Rename tmp to original fails, restore from backup");
         renameFile(backup, orig);
      }

      deleteFile(context, backup);
   }

   private void renameFile(File old, File newFile) throws IOException {
      if (!old.renameTo(newFile)) {
         throw new IOException("fail to rename file " + old.getAbsolutePath());
      }
   }

   /**
    * Context.deleteFile takes a bare name, which works because every file here lives in
    * getFilesDir. A missing file is not an error.
    */
   private void deleteFile(Context context, File fileName) throws IOException {
      if (fileName.exists()) {
         if (!context.deleteFile(fileName.getName())) {
            throw new IOException("fail to delete file " + fileName.getName());
         }
      }
   }

   /**
    * Counts lines in the main file. A missing or unreadable file counts as 0.
    */
   private int totalEventInCache(Context context) {
      BufferedReader br = null;
      try {
         FileInputStream fis = context.openFileInput(FILENAME);
         br = new BufferedReader(new InputStreamReader(fis));
         int count = 0;
         while (br.readLine() != null) {
            count++;
         }
         return count;
      } catch (IOException e) {
         return 0;
      } finally {
         try {
            if (br != null) {
               br.close();
            }
         } catch (IOException e) {
            // ignore
         }
      }
   }

   private void rescheduleEventUpload(Context context, Intent serviceIntent, int newEventsAdded) {
      // The previous interval travels in the Intent and defaults to one hour (3600000 ms).
      long oldInterval = serviceIntent.getLongExtra("intervalLast", 3600000L);

      long newInterval = getInterval(context, oldInterval, newEventsAdded);
      Log.v(TAG, "Event Added :" + newEventsAdded + "Interval is :" + newInterval);
      // The config value acts only as a switch. A value of 0 stops rescheduling, and any other
      // value, including the -1 default, keeps it. Its size is never used as the interval.
      long repeatTime = Config.getEventUploadRepeatTime(context);
      if (repeatTime != 0) {
         serviceIntent.putExtra("intervalLast", newInterval);
         setAlarm(context, serviceIntent, newInterval);
      }
   }

   /**
    * Halves the interval when 50 or more events arrived, doubles it when fewer than 40 did, and
    * keeps it for 40 to 49, then clamps it to between 5 minutes and 1 hour. Example: 1 hour with
    * 60 events gives 30 minutes. 1 hour with 10 events gives 2 hours, clamped back to 1 hour. 5
    * minutes with 80 events gives 2.5 minutes, raised to 5.
    */
   private long getInterval(Context context, long oldInterval, int newEventsAdded) {
      long interval = oldInterval;

      if (newEventsAdded >= 50) {
         interval = interval / 2;
      } else if ((newEventsAdded < 40)) {
         interval = interval * 2;
      }

      if (interval > 3600000L) {
         interval = 3600000L;
      } else if (interval < 300000L) {
         interval = 300000L;
      }
      return interval;
   }

   private static void setAlarm(Context context, Intent intent, long repeatTime) {
      Log.v(TAG, "Starting alarmmanager with repeatTime :" + repeatTime);
      final AlarmManager alarmManager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);

      // Request code 0 with FLAG_CANCEL_CURRENT cancels the existing PendingIntent for an equal
      // Intent, so the new one carries the updated extras.
      final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
            PendingIntent.FLAG_CANCEL_CURRENT);
      // RTC does not wake the device. The first firing is repeatTime ms from now, then roughly
      // every repeatTime ms.
      alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + repeatTime,
            repeatTime, pendingIntent);

   }

   /**
    * Non-static inner class, so each instance is tied to an EventStore instance.
    */
   public class EventUploadException extends Exception {
      private static final long serialVersionUID = 1L;

      public EventUploadException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   public class EventRemoveException extends Exception {
      private static final long serialVersionUID = 1L;

      public EventRemoveException(String message, Throwable cause) {
         super(message, cause);
      }
   }

}
