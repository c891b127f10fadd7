/*
 * Thin static wrappers over android.util.Log; the error variants log an empty string in place of a
 * null message, while debug and info pass the message unchanged.
 */
package com.prinenia.ezmobile.util;

import android.util.Log;

public class LogUtil {
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, (msg == null? "" : msg));
    }

    public static void logErrorWithTrace(String tag, String msg, Throwable tr) {
        Log.e(tag, (msg == null? "" : msg), tr);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
