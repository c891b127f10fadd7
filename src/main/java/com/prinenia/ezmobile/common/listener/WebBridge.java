/*
 * Declares the calls a screen must carry out for the page. Parameters are only strings or an int,
 * and every method returns void. A query such as getOsType, getPushKey or getFingerprintState
 * therefore cannot hand its answer back through the call itself.
 */
package com.prinenia.ezmobile.common.listener;

/**
 * What the page's "Android" JavaScript interface (WebJsBridge) asks of its screen, one method for
 * each call it relays.
 */
public interface WebBridge {
    void removeShared(String key);
    void setShared(String key, String value);
    void getRandomDeviceIdWithVisited();
    void shareDynamicLink(String params);
    void setVisited();
    void intentToAppDetail();
    void getSharedPush(String key);
    void showAlertDialog(String title, String msg);

    void getOsType();
    void loadInfoNative();
    void getPushKey();
    void initFingerAuthCount();

    void clearHistory();
    void getLocationPermission();
    void getFingerprintState();
    void setPermissionDialog();
    void copyClipboard(String text);
    void getSharedTouch(String key);

    void openSecuritySettings();
    void getDynamicLink();
    void getCurrentLocation();
    void openUrlWithBrowser(String url, String applicationId);
    void showToastMessage(String msg, int length);
    void fingerAlert(String title, String msg);
    void startFingerAuthentication();
    void checkVersion(String version);

}
