/*
 * Provides logging entry points taking a tag and message, optionally with a Throwable. Their
 * bodies are all empty, so every Log call in this package is a no-op. Callers still build the
 * message strings, such as the request body EventStore concatenates.
 */
package com.brivelor.cloud.analytics.impl;

public class Log {

   public static void v(String tag, String msg) {

   }

   public static void e(String tag, String msg) {

   }

   public static void i(String tag, String msg) {

   }

   public static void w(String tag, String msg) {

   }

   public static void d(String tag, String msg) {

   }

   public static void v(String tag, String msg, Throwable tr) {

   }

   public static void d(String tag, String msg, Throwable tr) {

   }

   public static void wtf(String tag, String msg) {

   }

   public static void wtf(String tag, String msg, Throwable tr) {

   }

   public static void e(String tag, String msg, Throwable tr) {

   }

   public static void i(String tag, String msg, Throwable tr) {

   }

   public static void w(String tag, String msg, Throwable tr) {

   }

}
