/*
 * Tests for activities that only read their launch intent, start MainActivity or IntroActivity
 * with data taken from it, and finish. Each case goes through forwarded, which creates the
 * activity, runs the main looper, asserts it is finishing and returns the intent it started.
 * Statics are reset before each test because one case checks a value the activity writes into
 * AppConfig.
 */
package com.prinenia.ezmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.prinenia.ezmobile.config.AppConfig;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

/** The screens that only forward to MainActivity (or IntroActivity) and finish. */
@RunWith(RobolectricTestRunner.class)
public class TrampolineActivitiesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    /**
     * Only create() runs, so the forwarding and finish must happen in onCreate or a task it posts;
     * the method returns null when nothing was started.
     */
    private static Intent forwarded(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void alertActivityForwardsPushUrl() {
        // On the first pass no app task exists, so the push is expected to go through
        // IntroActivity.
        Intent push = new Intent().putExtra("R_URL", "/mw/notice");
        Intent next = forwarded(AlertActivity.class, push);
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/mw/notice", next.getStringExtra("R_URL"));

        // A recent task whose base activity is MainActivity makes the app look already running, so
        // the same push is expected to go straight to MainActivity with CLEAR_TOP and SINGLE_TOP.
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
        next = forwarded(AlertActivity.class, push);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/mw/notice", next.getStringExtra("R_URL"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
    }

    @Test
    public void schemeResultPassesDeepLink() {
        // goUrl is percent-encoded in the query, and the forwarded extra is the decoded
        // "/mw/event".
        Intent next = forwarded(SchemeResultActivity.class, view("ibenelink://open?goUrl=%2Fmw%2Fevent"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/mw/event", next.getStringExtra("DEEP_LINK"));

        // With a full link parameter, only its path and query reach DEEP_LINK, and the same value
        // is expected in AppConfig.userKey.
        String link = "https://benefits.example/mw/goods?no=7";
        next = forwarded(SchemeResultActivity.class, view("ibenelink://open?link=" + Uri.encode(link)));
        assertEquals("/mw/goods?no=7", next.getStringExtra("DEEP_LINK"));
        assertEquals("/mw/goods?no=7", AppConfig.userKey);

        // An intent with no data starts nothing, so forwarded returns null.
        assertNull(forwarded(SchemeResultActivity.class, new Intent()));
    }

    @Test
    public void payResultForwardsOrderAndDecodedUrl() {
        // R_URL is encoded twice: "/" becomes "%2F" and then "%252F". Uri query parsing removes
        // one layer, so the activity must decode once more to produce the plain path asserted
        // below.
        String rUrl = Uri.encode(Uri.encode("/mw/pay/done?x=1"));
        Intent next = forwarded(PayResultActivity.class, view("ibenepay://result?P_OID=77&R_URL=" + rUrl));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("77", next.getStringExtra("P_OID"));
        assertEquals("/mw/pay/done?x=1", next.getStringExtra("R_URL"));
    }
}
