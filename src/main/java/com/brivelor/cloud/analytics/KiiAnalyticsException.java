package com.brivelor.cloud.analytics;

/**
 * Thrown when an analytics request fails: a transport error, or a response whose status is 300 or
 * more, which then carries the status and the body.
 */
public class KiiAnalyticsException extends Exception {
   private static final long serialVersionUID = 1L;

   /** Status and body of the response, when one came. */
   private int status;
   private String body;

   public KiiAnalyticsException(String message, Throwable cause) {
      super(message, cause);
   }

   public KiiAnalyticsException(String message, Throwable cause, int status, String body) {
      super(message, cause);
      this.status = status;
      this.body = body;
   }
}
