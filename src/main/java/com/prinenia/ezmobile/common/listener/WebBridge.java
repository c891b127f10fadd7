package com.prinenia.ezmobile.common.listener;

/**
 * Operations an implementing screen must provide. The three pay callbacks are separate, so start,
 * finish and cancel each need their own handling.
 */
public interface WebBridge {
    void sendResult(String data);
    void runScript(String script, String data);
    void closeWindow();
    void shareDynamicLink(String msg);
    void showProgress();
    void hideProgress();
    void copyText(String text);
    void showAlertDialog(String title, String msg);

    void onPayStarted();
    void onPayFinished();
    void onPayCancelled();
    void onResume2();

    void onBackPressed2();
    void goBack();
    void goForward();
    void reload();
    void loadUrl(String url);
    void openUrl(String url);

    void openSecuritySettings();
    void stopLoading();
    void clearHistory();
    void setCookie(String domain, String cookie);
    void showErrorCode(String msg, int code);
    void showPopup(String msg, String num);
    void refresh();
    void setTitle2(String title);

}
