/*
 * Reports whether Wi-Fi or mobile data is connected, through one shared instance. That instance
 * keeps the ConnectivityManager obtained from the first context it is given and reuses it for
 * later checks.
 */
package com.prinenia.ezmobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private final String logTag = NetworkChecker.class.getSimpleName();
    private static NetworkChecker instance;
    private ConnectivityManager connMgr;

    /**
     * Created on first call and reused afterwards.
     */
    public static NetworkChecker getInstance() {
        if (instance == null)
            instance = new NetworkChecker();
        return instance;
    }

    public boolean isNetworkAvailable(final Context context) {
        if (isWifiConnected(context)) {
            return true;
        }
        if (isMobileNetworkConnected(context)) {
            return true;
        }
        return false;
    }

    public boolean isWifiConnected(final Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public boolean isMobileNetworkConnected(final Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True only when the network of that type reports CONNECTED. getNetworkInfo returns null for a
     * type the device lacks; the resulting exception is caught and the method returns false.
     */
    public boolean isNetworkTypeConnected(final Context context, int type) {
        try {
            if (connMgr == null) {
                LogUtil.logDebug(logTag, "IsNetworkAvailable >> connMgr is null");
                connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connMgr != null) {
                return connMgr.getNetworkInfo(type).getState() == NetworkInfo.State.CONNECTED;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
