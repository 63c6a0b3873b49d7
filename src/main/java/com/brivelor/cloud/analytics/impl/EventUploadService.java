package com.brivelor.cloud.analytics.impl;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by the alarm that {@link EventStore} sets: uploads the stored events, which reschedules
 * the alarm.
 */
public class EventUploadService extends IntentService {
   private static final String TAG = "EventUploadService";

   public EventUploadService() {
      super(TAG);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      try {
         new EventStore().uploadAndRemove(this, intent);
      } catch (EventStore.EventUploadException e) {
         Log.w(TAG, "Event upload failed", e);
      } catch (EventStore.EventRemoveException e) {
         Log.e(TAG, "Event remove failed", e);
      }
   }
}
