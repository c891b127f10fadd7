/*
 * Tests of MainActivity's WebView. They cover the URL loaded at start and on a new intent, and
 * what the back key does for each kind of history entry. They also cover GPS updates across pause
 * and resume, the home reload after a long pause, and the push alert sent through the activity's
 * handler. start() stores a client code, builds the activity and returns the URL it loaded; home()
 * rebuilds the expected home URL.
 */
package com.prinenia.ezmobile;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.web.PreferenceStore;
import com.prinenia.ibene.R;
import java.time.Duration;
import java.util.Date;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Host expected for the stored client code, with the default m. prefix and the http scheme.
     */
    static final String SITE = "http://m.ibene.benefit-mall.example";
    ActivityController<MainActivity> ctl;
    WebView web;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    String start(String code, Intent intent) {
        // A null code leaves the preference unset; with no code stored, the first URL is the login
        // form.
        if (code != null) PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setClientCode(code);
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        web = ctl.get().findViewById(R.id.webViewTest);
        return shadowOf(web).getLastLoadedUrl();
    }

    String home() {
        // The query mirrors what MainActivity sends under Robolectric: an empty device id and
        // token, its model and OS values, and adid equal to the stored uuid.
        return SITE + "/index.jsp?deviceId=&osCd=20&deviceToken=&modelId=robolectric&osVer=15&pkgNm=com.prinenia.ibene"
                + "&appVer=2.4.0&adid=" + PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).getUuid();
    }

    @Test
    public void loadsLoginOrHomeUrlKeepingUuid() {
        assertTrue(start(null, null).endsWith("/mw/cuser/login/appLoginForm_2018.ez?clientCd=ibene"));
        String uuid = PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).getUuid();
        assertFalse(uuid.isEmpty());
        // With R_URL, the home URL gets url=/r appended.
        assertEquals(home() + "&url=/r", start("ibene", new Intent().putExtra("R_URL", "/r")));
        // A set userKey takes the place of R_URL in the url parameter.
        AppConfig.userKey = "deep";
        assertEquals(home() + "&url=deep", start(null, null));
        // The uuid made on first start is reused by later starts.
        assertEquals("uuid kept", uuid, PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).getUuid());
    }

    @Test
    public void newIntentLoadsPayResultOrHomeWithLink() {
        start("ibene", null);
        // P_OID loads the payment result page instead of home.
        ctl.newIntent(new Intent().putExtra("P_OID", "42"));
        assertEquals(SITE + "/mw/payment/payResult.ez?P_OID=42", shadowOf(web).getLastLoadedUrl());
        ctl.newIntent(new Intent().putExtra("DEEP_LINK", "d"));
        assertEquals(home() + "&url=d", shadowOf(web).getLastLoadedUrl());
        ctl.newIntent(new Intent().putExtra("R_URL", "/r"));
        assertEquals(home() + "&url=/r", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backKey() {
        start("ibene", new Intent().putExtra("R_URL", "/r"));
        // For an entry outside the site, back closes the side menu through JavaScript instead of
        // going back.
        shadowOf(web).pushEntryToHistory("https://m.company.example/a");
        ctl.get().onBackPressed();
        assertEquals("javascript:navSideOut();", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(SITE + "/p1");
        ctl.get().onBackPressed();
        // The first back on a site page loads home instead of going back.
        assertEquals("redirect pending: home", home(), shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(SITE + "/p2");
        ctl.get().onBackPressed();
        // The next back goes back in history.
        assertEquals(SITE + "/p1", web.getUrl());
        shadowOf(web).pushEntryToHistory(SITE + "/main");
        ctl.get().onBackPressed();
        // A back on /main shows the exit toast and sets exitPending.
        assertEquals("한번더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppConfig.exitPending);
        web.clearHistory();
        shadowOf(web).pushEntryToHistory(SITE + "/x");
        AppConfig.userKey = "u";
        // With a cleared history and userKey set, back loads home and clears exitPending.
        ctl.get().onBackPressed();
        assertEquals("no history: home", home(), shadowOf(web).getLastLoadedUrl());
        assertFalse(AppConfig.exitPending);
    }

    @Test
    public void resumeReloadsHomeAndTracksLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        start("ibene", null);
        LocationManager lm = ctl.get().getSystemService(LocationManager.class);
        // With the fine-location permission granted, a resume registers one GPS request and a
        // pause removes it.
        assertEquals(1, shadowOf(lm).getLocationRequests(GPS_PROVIDER).size());
        for (int i = 0; i < 2; i++) {
            ctl.pause();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, shadowOf(lm).getLocationRequests(GPS_PROVIDER).size());
            // A resume soon after a pause keeps the current page, so the about:blank load survives
            // both rounds.
            web.loadUrl("about:blank");
            ctl.resume();
            assertEquals(1, shadowOf(lm).getLocationRequests(GPS_PROVIDER).size());
        }
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        ctl.pause();
        // A last login 106 minutes ago makes the next resume reload home.
        AppConfig.lastLoginTime = new Date(System.currentTimeMillis() - 106 * 60000L);
        ctl.resume();
        assertEquals(home(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pushAlertSendsPushAlertOnOk() {
        start("ibene", null);
        // Message what 0 with title and body in its data bundle makes the handler show an alert.
        Message msg = Message.obtain(ctl.get().handler, 0);
        msg.getData().putString("title", "T");
        msg.getData().putString("body", "B");
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("B", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The JavaScript call follows OK after a delay within 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("javascript:nativeCall_pushAlert()", shadowOf(web).getLastLoadedUrl());
    }
}
