package com.brivelor.cloud.analytics.callback;

import com.brivelor.cloud.analytics.aggregationresult.AnalyticsResult;
import com.brivelor.cloud.analytics.aggregationresult.ResultQuery;

/**
 * Callback for query aggregation result calls.
 * 
 * <p>
 * Subclass the callback and define the behavior you want to invoke on query aggregation result.
 * </p>
 * 
 */
public abstract class KiiResultCallback {
   /**
    * Invoked when a {@link ResultQuery} completed.
    * 
    * @param result
    *           the result that contains aggregation data
    * @param e
    *           the exception happened during the operation.
    */
   public void onGetCompleted(String appID, ResultQuery resultQuery, AnalyticsResult result, Exception e) {

   }
}
