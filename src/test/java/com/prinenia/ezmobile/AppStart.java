/*
 * A scripted run with no assertions that prints what the app shows at start. It prints
 * IntroActivity and whether a loading dialog appears, the version answer taken from the log, and
 * any alert still showing after one second. It then prints the screen started next and, when that
 * is MainActivity, its latest toast and the URL its WebView loads.
 */
package com.prinenia.ezmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.prinenia.ibene.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (start.sh): IntroActivity launched against the running backend stand-in, on to
 * MainActivity, printing the screens, dialogs, toasts and the URL the WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.freshProcess();
        System.out.println("screen: IntroActivity");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + (loading == null ? "none" : loading.getClass().getSimpleName() + " (loading)"));
        // idleUntil keeps idling until IntroActivity has logged its appversion answer.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("IntroActivity").stream()
                .anyMatch(log -> log.msg.startsWith("appversion")));
        ShadowLog.getLogsForTag("IntroActivity").stream().filter(log -> log.msg.startsWith("appversion"))
                .forEach(log -> System.out.println("version answer: " + log.msg.substring(log.msg.indexOf(':') + 2)));
        // One second lets IntroActivity's delayed step run: either an alert or the start of
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("dialog: " + shadowOf(alert).getMessage());
        }
        // No started intent means IntroActivity stopped at a dialog, so the run ends there.
        Intent next = shadowOf(intro).getNextStartedActivity();
        if (next == null) {
            System.out.println("stays on IntroActivity");
            return;
        }
        System.out.println("screen: " + next.getComponent().getShortClassName());
        // MainActivity is built from the intent IntroActivity started, so that intent's extras
        // reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = main.findViewById(R.id.webViewTest);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
    }
}
