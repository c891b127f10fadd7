package com.prinenia.ezmobile.web2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.prinenia.ezmobile.MainActivity;
import com.prinenia.ezmobile.TestSupport;
import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.web.PreferenceStore;
import com.prinenia.ibene.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The "Android" JS interface calls handled by MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebJsBridgeMoreTest {
    private MainActivity main;
    private WebView web;
    private WebJsBridge js;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startMain();
        web = main.findViewById(R.id.webViewTest);
        js = (WebJsBridge) shadowOf(web).getJavascriptInterface("Android");
    }

    private String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(web).getLastLoadedUrl();
    }

    private void resolves(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void sharedPushAndTouch() {
        js.setShared("k", "v");
        js.getSharedPush("k");
        assertEquals("javascript:nativeCall_getSharedPush({\"k\":\"v\"})", sent());
        js.getSharedTouch("none");
        assertEquals("javascript:nativeCall_getSharedTouch({\"none\":null})", sent());
    }

    @Test
    public void fingerAlertCancel() {
        js.fingerAlert("T", "M");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("M", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:nativeCall_fingerAuthError('', 0)", sent());
    }

    @Test // no fingerprint permission
    public void fingerAuthWithoutPermission() {
        js.startFingerAuthentication();
        assertEquals("javascript:nativeCall_permiNext()", sent());
        assertEquals("지문인증 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingerAuthOutcomes() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        js.startFingerAuthentication();
        sent();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("javascript:nativeCall_fingerEnrollAuth('" + PreferenceStore.getInstance(main).getUuid() + "')", sent());
        js.startFingerAuthentication();
        sent();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        assertEquals("javascript:nativeCall_fingerAuthError('lock', 5)", sent());
        js.startFingerAuthentication();
        sent();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertEquals("javascript:nativeCall_fingerAuthError('fail', 1)", sent());
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        sent();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertTrue(ShadowLog.getLogsForTag("sampleapp").stream().anyMatch(log -> log.msg.equals(
                "===> webviewLoadUrl(javascript:nativeCall_fingerAuthError('fail', 3))")));
    }

    @Test
    public void initFingerAuthCountAndPushKeyQuiet() {
        String home = shadowOf(web).getLastLoadedUrl();
        js.initFingerAuthCount();
        js.getPushKey();
        assertEquals(home, sent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsScreens() {
        js.openFingerSetting();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        js.intentToAppDetail();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, detail.getAction());
        assertEquals("package:" + main.getPackageName(), detail.getDataString());
    }

    @Test
    public void openUrlWithBrowser() {
        String url = "https://shop.example/item";
        js.openUrlWithBrowser(url, "app1");
        assertNull(shadowOf(main).getNextStartedActivity());
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "browser");
        js.openUrlWithBrowser(url, "app1");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(url, browser.getDataString());
        assertEquals("app1", browser.getStringExtra("com.android.browser.application_id"));
    }

    @Test
    public void dynamicLink() {
        js.getDynamicLink();
        assertEquals("javascript:nativeCall_getDynamicLink('0')", sent());
    }

    @Test
    public void loadInfoNativeClearsSession() {
        AppConfig.sessionToken = "t";
        AppConfig.userKey = "u";
        AppConfig.deepLinkPath = "d";
        AppConfig.exitPending = true;
        js.loadInfoNative();
        assertEquals("", AppConfig.sessionToken + AppConfig.userKey + AppConfig.deepLinkPath);
        assertFalse(AppConfig.exitPending);
    }

    @Test
    public void toastsAndTitleAlert() {
        js.showToastMessage("short", 0);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        js.showToastMessage("long", 1);
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        js.titleAlert("T", "M");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("M", shadowOf(dialog).getMessage());
    }

    @Test
    public void sharedSnsThroughChooser() {
        js.getSharedSNS("abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        resolves(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.kakao.story");
        js.getSharedSNS("abc");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.kakao.story", share.getPackage());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        Uri link = Uri.parse(text.substring(text.indexOf("https://ibene.link.example?")));
        assertEquals("https://pay.company.example/hidden_download/oscheck?params=abc", link.getQueryParameter("link"));
    }
}
