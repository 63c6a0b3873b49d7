/*
 * Static wrappers over android.util.Log that add the level in brackets to each message. For
 * example, logInfo(TAG, "x") logs " [INFO] x" at info level under TAG.
 */
package com.fenlavel.khoaapp.utils;

import android.util.Log;

public final class AppLogger {
    public static void logInfo(String TAG, String message) {
        Log.i(TAG, " [INFO] " + message);
    }

    public static void logError(String TAG, String message) {
        Log.e(TAG, " [ERROR] " + message);
    }

    public static void logWarning(String TAG, String message) {
        Log.w(TAG, " [WARNING] " + message);
    }
    
    public static void logDebug(String TAG, String message) {
        Log.d(TAG, " [DEBUG] " + message);
    }
    
    public static void logVerbose(String TAG, String message) {
        Log.v(TAG, " [VERBOSE] " + message);
    }    
}
