/*
 * Exposes native actions to page JavaScript: each annotated method forwards its arguments
 * unchanged to the WebBridge handler given at construction. Every method returns void, so the page
 * gets no value back from these calls directly. Methods without @JavascriptInterface would not be
 * reachable from the page on newer Android versions. WebView calls these methods on its own
 * background thread rather than the UI thread, so handler methods that touch views must switch
 * threads.
 */
package com.prinenia.ezmobile.web2;

import android.webkit.JavascriptInterface;

import com.prinenia.ezmobile.common.listener.WebBridge;

public class WebJsBridge {

    private WebBridge handler;

    /**
     * All calls go to this handler, so it must be non-null before the page calls any method.
     */
    public WebJsBridge(WebBridge handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void getOsType() {
        //웹에서 앱 OS 타입 요청 판별
        handler.getOsType();
    }

    @JavascriptInterface
    public void checkVersion(String version) {
        // The version string is passed to the handler as the page sent it, with no parsing here.
        handler.checkVersion(version);
    }

    @JavascriptInterface
    public void clearHistory() {
        //방문 기록 삭제
        handler.clearHistory();
    }

    @JavascriptInterface
    public void setPermissionDialog() {
        handler.setPermissionDialog();
    }


    @JavascriptInterface
    public void copyClipboard(String content) {
        //클립보드에 저장
        handler.copyClipboard(content);
    }

    @JavascriptInterface
    public void getCurrentLocation() {
        //현재 위치 정보
        handler.getCurrentLocation();
    }

    @JavascriptInterface
    public void getLocationPermission() {
        //위치 정보 수신 권한 요청
        handler.getLocationPermission();
    }

    @JavascriptInterface
    public void getFingerprintState() {
        //지문
        handler.getFingerprintState();
    }

    @JavascriptInterface
    public void getRandomDeviceIdWithVisited() {
        handler.getRandomDeviceIdWithVisited();
    }

    @JavascriptInterface
    public void removeShared(String key) {
        //공유 데이터 삭제
        handler.removeShared(key);
    }

    @JavascriptInterface
    public void initFingerAuthCount() {
        //지문
        handler.initFingerAuthCount();
    }

    /**
     * Key and value are passed unchanged; how they are stored is up to the handler.
     */
    @JavascriptInterface
    public void setShared(String key, String value) {
        //공유
        handler.setShared(key, value);
    }

    @JavascriptInterface
    public void setVisited() {
        handler.setVisited();
    }

    @JavascriptInterface
    public void fingerAlert(String title, String msg) {
        //지문 알림
        handler.fingerAlert(title, msg);
    }

    @JavascriptInterface
    public void openFingerSetting() {
        //지문 설정 창 열기
        handler.openSecuritySettings();
    }

    @JavascriptInterface
    public void startFingerAuthentication() {
        //지문인식창
        handler.startFingerAuthentication();
    }

    @JavascriptInterface
    public void getPushKey() {
        //푸시 연동
        handler.getPushKey();
    }

    @JavascriptInterface
    public void openUrlWithBrowser(String url, String applicationId) {
        handler.openUrlWithBrowser(url, applicationId);
    }

    @JavascriptInterface
    public void getDynamicLink() {
        handler.getDynamicLink();
    }

    @JavascriptInterface
    public void loadInfoNative() {
        handler.loadInfoNative();
    }

    /**
     * length is forwarded as given; the handler decides how it maps to a toast duration.
     */
    @JavascriptInterface
    public void showToastMessage(String msg, int length) {
        //하단 토스트로 뿌림
        handler.showToastMessage(msg, length);
    }

    @JavascriptInterface
    public void titleAlert(String title, String msg) {
        // Forwards to the handler's showAlertDialog with the title and message from the page.
        handler.showAlertDialog(title, msg);
    }

    @JavascriptInterface
    public void getSharedPush(String key) {
        //공유
        handler.getSharedPush(key);
    }
    @JavascriptInterface
    public void getSharedSNS(String params) {
        // The params string goes unchanged to the handler's shareDynamicLink, despite this
        // method's name.
        handler.shareDynamicLink(params);
    }

    @JavascriptInterface
    public void getSharedTouch(String key) {
        //공유
        handler.getSharedTouch(key);
    }

    @JavascriptInterface
    public void intentToAppDetail() {
        //애플리케이션 상세보기 화면 띄워줌
        handler.intentToAppDetail();
    }
}
