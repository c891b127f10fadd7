/*
 * Holds mutable settings and session state as public static fields shared across the process.
 * storagePath is read once, when the class loads, and App.clear resets the session token, user
 * key, deep-link path and exit flag.
 */
package com.prinenia.ezmobile.config;

import android.os.Environment;

import java.util.Date;

public class AppConfig {
    public static final String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String urlPrefix = "m.";
    public static String sessionToken = "";
    public static String userKey = "";
    public static boolean debugEnabled = false;
    public static Date lastLoginTime = new Date();
    public static boolean sslEnabled = false;
    public static boolean exitPending = false;
    public static String deepLinkPath = "";
}
