/*
 * A chrome client for the app's WebViews that shows JavaScript alerts and confirms as native
 * dialogs and gates geolocation behind a consent dialog and runtime permission. It also routes
 * file chooser requests to an image picker and hosts window.open popups. onCreateWindow builds a
 * new WebView inside a PopupDialog, hands it to the opener through the transport message, and
 * reuses this client for it, so nested popups and dialogs take the same path. The popup's
 * page-start handler decides whether to show the dialog or send the link to an external app.
 */
package com.prinenia.ezmobile.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.prinenia.ezmobile.MainActivity;
import com.prinenia.ezmobile.popup.PopupDialog;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.LogUtil;
import com.prinenia.ibene.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.URLDecoder;

public class WebChrome extends WebChromeClient {
    private final String tag = getClass().getName();
    Context context;
    private PopupDialog dialog;

    public WebChrome(Context context) {
        this.context = context;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        LogUtil.logError(tag, "onCreateWindow >> view.getUrl() : " + view.getUrl());

        // 팝업 웹뷰 생성
        final WebView newWebView = new WebView(context);
        EzWebViewClient2.configureWebSettings(newWebView.getSettings());
        newWebView.setWebChromeClient(this);
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // The first page start shows the dialog. Later starts, while the dialog is already
        // showing, only reach the base handling.
        newWebView.setWebViewClient(new EzWebViewClient2(context, newWebView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    LogUtil.logError(WebChrome.this.tag, "onCreateWindow onPageStarted : " + url);
                    LogUtil.logError(WebChrome.this.tag, "onCreateWindow onPageStarted : " + view.getOriginalUrl());

                    // 알럿이 이미 떠있지 않은 상태에서만 수행
                    if (!dialog.isShowing()) {
                        // 외부 링크 여부 확인
                        if (url.indexOf("option=outlink") != -1) {
                            // A URL carrying option=outlink is not shown in the popup. The popup
                            // window is closed by script, the URL goes to whatever app handles
                            // ACTION_VIEW, and the base onPageStarted is skipped.
                            LogUtil.logDebug(WebChrome.this.tag, "외부링크 오픈 : " + url);
                            view.loadUrl("javascript:window.close()");

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            WebChrome.this.context.startActivity(intent);
                            return;
                        } else {
                            // The title comes from the appTitle parameter of the URL the popup was
                            // first asked to load, not the current one. For appTitle=A%2BB,
                            // getQueryParameter gives A+B and the decode below gives A B; if
                            // decoding throws, the once-decoded title is still shown.
                            String title = Uri.parse(view.getOriginalUrl()).getQueryParameter("appTitle");
                            if(title != null && title.length() > 0) {
                                try {
                                    title = URLDecoder.decode(title, "utf-8");
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                LogUtil.logError(WebChrome.this.tag, "onCreateWindow setTitle : " + title);
                                dialog.showTitle(title);
                            }
                            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            dialog.show();
                        }
                    }
                    super.onPageStarted(view, url, favicon);
                } catch(Exception e) {
                    // Any failure in this handler, including a null original URL, is only reported
                    // to Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.O) {
            newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        //Cookie Setting
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        if (currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(newWebView, true);
        }

        // A new PopupDialog is made for every window and replaces the field that the page-start
        // handler above reads.
        dialog = new PopupDialog(context);
        dialog.attachWebView(newWebView);

        // 웹뷰를 팝업으로
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    // 입력 폼 Alert 창
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true keeps the page's alert blocked until the OK button calls result.confirm.
        CommonUtil.buildAlertDialog(context, context.getString(R.string.common_alert_title_info), message, context.getString(R.string.common_alert_btn_ok),
                (dialog, which) -> result.confirm(), false);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms and the other button cancels, so JavaScript confirm() returns true or false
        // to match.
        CommonUtil.showConfirmDialog(context, message, (dialog, which) -> result.confirm(), (dialog, which) -> result.cancel(), false);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, the user first sees a consent dialog: allowing continues in
        // LocationPromptListener, and cancelling denies this origin without remembering. With GPS
        // off, the origin is granted at once without being remembered.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            CommonUtil.showCustomConfirm(context, context.getString(R.string.common_alert_title_allow_location), context.getString(R.string.common_alert_msg_allow_location),
                    context.getString(R.string.common_alert_btn_allow), context.getString(R.string.common_alert_btn_cancel),
                    new LocationPromptListener(this, callback, origin), (dialog, which) -> callback.invoke(origin, false, false), false);
        } else {
            callback.invoke(origin, true, false);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        Log.d(tag, "onShowFileChooser 5.0+");

        // Callback 초기화 (중요!)
        if (MainActivity.fileCallbackUris != null) {
            MainActivity.fileCallbackUris.onReceiveValue(null);
            MainActivity.fileCallbackUris = null;
        }

        MainActivity.fileCallbackUris = filePathCallback;
        // device capture check;
        boolean isCapture = fileChooserParams.isCaptureEnabled();
        // isCapture reflects the input element's capture attribute and is passed to the picker.
        // Returning true tells WebView that the request is being handled.
        CommonUtil.openImagePicker(context, isCapture, false);
        return true;
    }
}
