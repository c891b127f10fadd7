package com.prinenia.ezmobile.web2;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.location.*;
import android.os.Looper;
import android.webkit.WebView;
import com.prinenia.ezmobile.MainActivity;
import com.prinenia.ezmobile.TestSupport;
import com.prinenia.ibene.R;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WebJsBridgeTest {
    MainActivity main;
    WebView web;
    WebJsBridge js;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startMain();
        web = main.findViewById(R.id.webViewTest);
        js = (WebJsBridge) shadowOf(web).getJavascriptInterface("Android");
    }

    /** What the WebView got once sendJsMessage's 500 ms passed. */
    String sent() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(web).getLastLoadedUrl().replaceFirst("^javascript:nativeCall_", "");
    }

    void grant() {
        shadowOf(main.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    }

    AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void getOsType() {
        js.getOsType();
        assertEquals("getOsType('android')", sent());
    }

    @Test
    public void checkVersion() {
        js.checkVersion("2.4.0");
        assertEquals("checkVersion('2.4.0')", sent());
        for (String v : new String[] {"3.0.0", "2.5.0"}) {
            js.checkVersion(v);
            assertEquals("스토어에 새로운 버전이 있습니다. 업데이트 후에 이용 하세요.", shadowOf(dialog()).getMessage());
            assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog();
        assertEquals("market://details?id=com.prinenia.ezwelpay",
                shadowOf(main).getNextStartedActivity().getDataString());
        js.checkVersion("2.4.1");
        assertEquals("스토어에 새로운 버전이 있습니다.", shadowOf(dialog()).getMessage());
        web.loadUrl("about:blank");
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("checkVersion('2.4.0')", sent());
    }

    @Test
    public void clearHistory() {
        shadowOf(web).pushEntryToHistory("http://a/1");
        shadowOf(web).pushEntryToHistory("http://a/2");
        js.clearHistory();
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertFalse(web.canGoBack());
    }

    @Test
    public void permissionDialogAndState() {
        js.setPermissionDialog();
        sent();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, TestSupport.answerPermissions(main, false));
        assertEquals("위치 서비스 권한이 없습니다.\n권한 설정 화면으로 이동하시겠습니까?", shadowOf(dialog()).getMessage());
        assertEquals("setLocationPermission('N')", sent());
        js.getLocationPermission();
        assertEquals("getLocationPermission('N')", sent());
        js.setPermissionDialog();
        sent();
        TestSupport.answerPermissions(main, true);
        assertEquals("setLocationPermission('Y')", sent());
        assertEquals(1, shadowOf(main.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).size());
        js.getLocationPermission();
        assertEquals("getLocationPermission('Y')", sent());
    }

    @Test
    public void copyClipboard() {
        js.copyClipboard("CODE1");
        assertEquals("CODE1", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("추천코드를 복사하였습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getCurrentLocation() {
        js.getCurrentLocation();
        assertEquals("getCurrentLocation('N', 0, 0)", sent());
        grant();
        web.loadUrl("about:blank");
        js.getCurrentLocation();
        assertEquals("no fix yet: nothing sent", "about:blank", sent());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.25);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        assertEquals("getCurrentLocation('Y',37.5,127.25)", sent());
        js.getCurrentLocation();
        assertEquals("getCurrentLocation('Y', 37.5, 127.25)", sent());
    }

    @Test
    public void getFingerprintState() {
        ShadowBiometricManager bio = org.robolectric.shadow.api.Shadow.extract(main.getSystemService(BiometricManager.class));
        bio.setCanAuthenticate(true);
        js.getFingerprintState();
        assertEquals("getFingerprintState({\"result\":\"true\",\"message\":\"ok\"})", sent());
        bio.setCanAuthenticate(false);
        js.getFingerprintState();
        assertEquals("getFingerprintState({\"result\":\"false\",\"message\":\"no Secured\"})", sent());
    }

    @Test
    public void deviceIdVisitedAndShared() {
        js.getRandomDeviceIdWithVisited();
        String first = sent();
        assertTrue(first, first.matches("getRandomDeviceIdWithVisited\\('[0-9a-f]{32}', 'N'\\)"));
        js.setVisited();
        js.getRandomDeviceIdWithVisited();
        assertEquals(first.replace("'N'", "'Y'"), sent());
        SharedPreferences prefs = main.getSharedPreferences("ezwelpay", 0);
        js.setShared("k", "v");
        assertEquals("v", prefs.getString("k", null));
        js.removeShared("k");
        assertFalse(prefs.contains("k"));
    }
}
