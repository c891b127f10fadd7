package com.prinenia.ezmobile.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {
    /**
     * Returns the versionName of this app's own package.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 버전 이름
        return packageInfo.versionName;
    }

    /**
     * The deviceId that the home URL and appInit send: always an empty string.
     */
    public static String getDeviceId(Context context) {
        return "";
    }
}
