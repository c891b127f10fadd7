/*
 * Drives IntroActivity against a backend process that answers from a releases.properties file,
 * which tests rewrite to change the answer. Each test launches the activity and idles until the
 * appversion log line shows the answer arrived. It then checks the one-second step that follows:
 * going on to MainActivity, an update alert, switched URL flags, or a plain launch when the answer
 * is unusable. The last test cuts the network and expects only the connection error.
 */
package com.prinenia.ezmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.web.LoadingDialog;
import com.prinenia.ezmobile.web.PreferenceStore;
import com.prinenia.ibene.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The launch, answered by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Shared by every test. Tests that change it restore release 2.4.0 with flags Y and N in
     * finally, so later tests see the default.
     */
    private static File releases;
    private static Process backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // A fresh temp directory per class run, holding the releases file and an uploads directory
        // for the backend.
        File dir = Files.createTempDirectory("intro").toFile();
        releases = new File(dir, "releases.properties");
        TestSupport.writeRelease(releases, "2.4.0", "Y", "N");
        backend = TestSupport.backend(releases, new File(dir, "uploads"));
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        // waitFor() makes sure the process has exited before the next test class starts its own.
        backend.destroy();
        backend.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    private static long answers() {
        // Counts appversion log lines; each launch that gets an answer adds one, so a rise past a
        // saved count marks the next answer.
        return ShadowLog.getLogsForTag("IntroActivity").stream().filter(log -> log.msg.startsWith("appversion")).count();
    }

    /** Launches IntroActivity with R_URL and a dynamic link, and waits for the version answer. */
    private IntroActivity launch() throws Exception {
        // The link parameter is encoded so the outer Uri keeps it whole. Only its path and query
        // are expected to reach MainActivity as DEEP_LINK.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class).putExtra("R_URL", "/push")
                .setData(Uri.parse("https://x.example/?link=" + Uri.encode("https://mall.example/mw/goods?no=7")));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns once the answer is in, with the one-second step still pending.
        TestSupport.idleUntil(() -> answers() > 0);
        return intro;
    }

    @Test
    public void sameReleaseGoesOnToMainActivityAfterOneSecond() throws Exception {
        IntroActivity intro = launch();
        Context app = RuntimeEnvironment.getApplication();
        // The client code is stored by the time the answer is in.
        assertEquals("ibene", PreferenceStore.getInstance(app).getClientCode());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertNull(shadowOf(intro).getNextStartedActivity());

        // At 900 ms there is still no start; the move comes at the one-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(intro).getNextStartedActivity());
        // The start is read as it is made: the dynamic link is in it by then.
        for (int i = 0; i < 100 && shadowOf(intro).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/push", next.getStringExtra("R_URL"));
        assertEquals("/mw/goods?no=7", next.getStringExtra("DEEP_LINK"));
        // IntroActivity finishes itself when it hands over to MainActivity.
        assertTrue(intro.isFinishing());
    }

    @Test
    public void answerAfterTheSecondStillDecides() throws Exception {
        try {
            // 2.10.0 must prompt for an update where 2.4.0 does not. A plain string comparison
            // would sort "2.10.0" before "2.4.0" and fail this test.
            for (String version : new String[] {"2.10.0", "2.4.0"}) {
                TestSupport.writeRelease(releases, version, "Y", "N");
                long before = answers();
                IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
                // The second passes before the answer is awaited, so nothing may have started yet;
                // the answer still decides when it arrives.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertNull(shadowOf(intro).getNextStartedActivity());
                // Compares with the count saved before this launch, since earlier launches' lines
                // are still in the log.
                TestSupport.idleUntil(() -> answers() > before);
                Intent next = shadowOf(intro).getNextStartedActivity();
                if (version.equals("2.10.0")) {
                    assertNull(next);
                    assertEquals(intro.getString(R.string.intro_msg_new_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                } else {
                    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                }
            }
        } finally {
            TestSupport.writeRelease(releases, "2.4.0", "Y", "N");
        }
    }

    @Test
    public void newerReleaseAsksToUpdateAndOkOpensTheDownload() throws Exception {
        TestSupport.writeRelease(releases, "2.10.0", "Y", "N");
        try {
            IntroActivity intro = launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(shadowOf(intro).getNextStartedActivity());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(intro.getString(R.string.intro_msg_new_app), shadowOf(dialog).getMessage());

            // OK on the update alert starts a VIEW intent for the store listing.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(intro).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("market://details?id=x", download.getDataString());
        } finally {
            TestSupport.writeRelease(releases, "2.4.0", "Y", "N");
        }
    }

    @Test
    public void answerFlagsSwitchHostAndScheme() throws Exception {
        // Both flags are reversed from the default.
        TestSupport.writeRelease(releases, "2.4.0", "N", "Y");
        try {
            launch();
            // With these flags the built address uses https and drops the m. prefix seen in
            // MainActivityTest's SITE.
            assertEquals("https://ibene.benefit-mall.example", CommonUtil.buildUrl("ibene"));
        } finally {
            TestSupport.writeRelease(releases, "2.4.0", "Y", "N");
        }
    }

    @Test
    public void otherAnswerCodeIsLoggedAndLaunchGoesOn() throws Exception {
        // An empty releases file gives an answer that carries none of the expected fields.
        Files.write(releases.toPath(), new byte[0]);
        try {
            IntroActivity intro = launch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
            // The prefix keeps its default when the answer is not used.
            assertEquals("m.", AppConfig.urlPrefix);
        } finally {
            TestSupport.writeRelease(releases, "2.4.0", "Y", "N");
        }
    }

    @Test
    public void noNetworkShowsTheConnectionErrorAndNothingElse() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No Wi-Fi and no mobile network info, so the activity finds no connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.error_no_connection), shadowOf(dialog).getMessage());
        // No loading dialog appears, so the connection check comes before any request.
        assertFalse(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        // Two seconds is past the usual one-second step, and still nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
