/*
 * Robolectric tests of the analytics event queue: events saved to event.txt, uploaded in batches
 * by EventUploadService or EventStore.uploadAndRemove to the server CloudStandIn starts for each
 * test, then an alarm rescheduled with the new interval carried in intent extras. Helpers build
 * the upload intent, count file lines and read the shadow AlarmManager.
 */
package com.brivelor.cloud.analytics.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.brivelor.cloud.analytics.KiiAnalyticsException;
import com.brivelor.cloud.analytics.KiiEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
   private final Context context = RuntimeEnvironment.getApplication();
   private final EventStore store = new EventStore();
   private CloudStandIn standIn;

   @Before
   public void setUp() throws IOException {
      standIn = CloudStandIn.start();
   }

   @After
   public void tearDown() {
      standIn.stop();
   }

   @Test
   public void serviceUploadsSavedEventsInBatchesAndReschedules() throws Exception {
      // 70 events make more than one batch: the first run sends 50 and leaves 20 lines in the
      // file.
      save(70);
      Intent intent = intent();
      long start = System.currentTimeMillis();
      Robolectric.buildIntentService(EventUploadService.class, intent).create().handleIntent();
      assertEquals(50, standIn.events().size());
      assertEquals(20, lines());
      // The next alarm repeats every 1800000 ms (30 minutes), fires no earlier than that after
      // start, and its PendingIntent carries the interval and the 20 events left.
      ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
      assertEquals(1800000L, alarm.interval);
      assertTrue(alarm.triggerAtTime >= start + 1800000L);
      Intent next = shadowOf(alarm.operation).getSavedIntent();
      assertEquals(1800000L, next.getLongExtra("intervalLast", 0));
      assertEquals(20, next.getIntExtra("totalEventsLast", 0));

      // Running the saved intent sends the remaining 20 in order (event 69 last) and doubles the
      // interval to 3600000.
      Robolectric.buildIntentService(EventUploadService.class, next).create().handleIntent();
      assertEquals(70, standIn.events().size());
      assertEquals(69, standIn.events().get(69).getInt("n"));
      assertEquals(0, lines());
      assertEquals(3600000L, alarms().getNextScheduledAlarm().interval);
   }

   @Test
   public void rejectedBatchIsDroppedAndFailedUploadKept() throws Exception {
      save(2);
      // An event with an empty type is one the server rejects, as in KiiAnalyticsEngineTest.
      store.save(context, new KiiEvent(""));
      try {
         store.uploadAndRemove(context, intent());
         fail();
      } catch (EventStore.EventUploadException e) {
         assertTrue(e.getCause() instanceof KiiAnalyticsException);
      }
      // After the rejection the file is empty, so the refused batch is not retried, and the server
      // holds the two events saved before it.
      assertEquals(0, lines());
      assertEquals(2, standIn.events().size());

      save(3);
      // With the server down the cause is an IOException and all three lines stay for a later run.
      standIn.stop();
      try {
         store.uploadAndRemove(context, intent());
         fail();
      } catch (EventStore.EventUploadException e) {
         assertTrue(e.getCause() instanceof IOException);
      }
      assertEquals(3, lines());
   }

   @Test
   public void intervalHalvesDoublesAndClamps() throws Exception {
      save(50);
      standIn.stop();
      // intervalLast, totalEventsLast (50 lines in the file), next interval
      long[][] cases = { { 3600000L, 0, 1800000L }, { 400000L, 0, 300000L },
            { 1000000L, 10, 1000000L }, { 1000000L, 11, 2000000L }, { 2000000L, 50, 3600000L } };
      // With 50 events waiting: last total 0 halves 3600000 to 1800000 and 400000 to 300000
      // (floor, not 200000); 10 keeps 1000000; 11 doubles it; 50 doubles 2000000 only up to the
      // 3600000 ceiling.
      for (long[] c : cases) {
         Intent intent = intent();
         intent.putExtra("intervalLast", c[0]);
         intent.putExtra("totalEventsLast", (int) c[1]);
         try {
            store.uploadAndRemove(context, intent);
            fail();
         } catch (EventStore.EventUploadException expected) {
            // the server is down: only the interval matters here
         }
         // uploadAndRemove writes the new interval back into the intent it was given, even when
         // the upload fails.
         assertEquals(c[2], intent.getLongExtra("intervalLast", 0));
      }
   }

   @Test
   public void zeroUploadIntervalInConfigSetsNoAlarm() throws Exception {
      // Only the second JSON line holds upload_interval, and its value 0 must leave no alarm set.
      write("analytics_config.js", "{\"other\":1}\n{\"upload_interval\":0}\n");
      store.uploadAndRemove(context, intent());
      assertTrue(alarms().getScheduledAlarms().isEmpty());
   }

   @Test
   public void intervalLoggerKeepsOnlyTheLatestInterval() throws Exception {
      // The log is overwritten, not appended: after two calls it holds only the second interval.
      IntervalLogger.logScheduledInterval(context, 600000L);
      IntervalLogger.logScheduledInterval(context, 300000L);
      assertEquals("{\"interval\":300000}", read("interval.log"));
   }

   private Intent intent() {
      Intent intent = new Intent(context, EventUploadService.class);
      intent.putExtra("appId", "app1");
      intent.putExtra("appKey", "key1");
      intent.putExtra("serverUrl", standIn.baseUrl());
      intent.putExtra("sdkClientInfo", SDKClientInfo.getSDKClientInfo());
      return intent;
   }

   private void save(int count) throws IOException {
      for (int i = 0; i < count; i++) {
         KiiEvent event = new KiiEvent("view");
         event.set("n", i);
         store.save(context, event);
      }
   }

   private int lines() throws IOException {
      String text = read("event.txt");
      // Splitting an empty string gives one element, so an empty file is counted as 0 explicitly.
      return text.isEmpty() ? 0 : text.split("\n").length;
   }

   private String read(String name) throws IOException {
      return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()), "UTF-8");
   }

   private void write(String name, String text) throws IOException {
      FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
      out.write(text.getBytes("UTF-8"));
      out.close();
   }

   private ShadowAlarmManager alarms() {
      return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
   }
}
