package com.brivelor.cloud.analytics.callback;

import com.brivelor.cloud.analytics.KiiEvent;

/**
 * Callback for {@link KiiEvent} upload and push operations.
 * 
 * <p>
 * Subclass the callback and override the methods you need.
 * </p>
 * 
 */
public abstract class KiiEventCallback {
   /**
    * Invoked when an upload of the event completed.
    * 
    * @param e
    *           the exception happened during the operation.
    */
   public void onUploadCompleted(KiiEvent event, Exception e) {

   }

   /**
    * Invoked when a push of the event completed.
    * 
    * @param e
    *           the exception happened during the operation.
    */
   public void onPushCompleted(KiiEvent event, Exception e) {

   }
}
