/*
 * Shared helpers for the Robolectric tests. freshProcess puts every static the app keeps back to
 * its starting value, and startMain calls it first, then stores a client code and launches
 * MainActivity. The other helpers drive the main looper while work runs on other threads:
 * answering a permission request, polling a condition for up to 15 seconds, and starting local
 * HTTP(S) servers or a separate backend process for the app to connect to.
 */
package com.prinenia.ezmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.util.NetworkChecker;
import com.prinenia.ezmobile.web.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.gun0912.tedpermission.TedPermissionActivity;

import okhttp3.mockwebserver.MockWebServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: a fresh process's static state, waiting on network answers, local servers. */
public final class TestSupport {

    /** Puts the statics the app keeps back to a new process's values. */
    public static void freshProcess() throws Exception {
        // The singletons are nulled through reflection, so no state from an earlier test survives
        // in them.
        clearStatic(PreferenceStore.class, "instance");
        clearStatic(NetworkChecker.class, "instance");
        // Config fields go back to their start values, and lastLoginTime is set to the current
        // time.
        AppConfig.urlPrefix = "m.";
        AppConfig.sessionToken = "";
        AppConfig.userKey = "";
        AppConfig.sslEnabled = false;
        AppConfig.exitPending = false;
        AppConfig.deepLinkPath = "";
        AppConfig.lastLoginTime = new Date();
        // MainActivity's pending file-chooser callbacks and camera file are nulled, so a result
        // left over from one test cannot reach another.
        MainActivity.fileCallbackUri = null;
        MainActivity.fileCallbackUris = null;
        MainActivity.cameraImageFile = null;
        MainActivity.pendingCameraUri = null;
        // Retrofit hands callbacks to the main thread only on "Dalvik".
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** A fresh process with the ibene client code, and MainActivity started in it. */
    public static MainActivity startMain() throws Exception {
        freshProcess();
        // The client code is written before the activity is built, so MainActivity's setup already
        // sees it.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setClientCode("ibene");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Passing null as the target works only for static fields, and getDeclaredField throws
     * NoSuchFieldException if the name is absent.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The permission activity that `from` started: past its rationale, the system's answer given
     * to all it asked for. Returns what it asked for.
     */
    public static String[] answerPermissions(Activity from, boolean grant) {
        // The intent that `from` started is taken off its shadow and used to build
        // TedPermissionActivity, so the permission screen runs with the same extras;
        // getNextStartedActivity also consumes that entry.
        TedPermissionActivity ask = Robolectric.buildActivity(TedPermissionActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // If no request is recorded after idling, the screen is showing its rationale dialog
        // first, and clicking its positive button lets it go on to ask.
        if (shadowOf(ask).getLastRequestedPermission() == null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        // On grant, the permissions are also granted on the application shadow, so later
        // permission checks agree with the result passed back.
        if (grant) {
            shadowOf(ask.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // There is one result per requested permission, all with the same value, so the answer is
        // all or nothing.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }

    /** Runs the main looper until the condition holds, waiting up to 15 s for other threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15000 ms from now; each pass idles, checks, then sleeps 20 ms so
        // background threads can post to the main looper between checks.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still succeeds; past the deadline the test fails instead of hanging.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    /** A mock server on the given port of this machine, https with the backend's certificate. */
    public static MockWebServer mockServer(int port, boolean https) throws Exception {
        MockWebServer server = new MockWebServer();
        if (https) {
            // The PKCS12 key store in the backend stub folder supplies the server's key and
            // certificate; the path is relative to the test run's working directory.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/backend/backend.p12")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Only key managers are given, so the server presents its certificate while trust
            // managers and randomness use defaults; false in useHttps means no tunnel proxy.
            ssl.init(kmf.getKeyManagers(), null, null);
            server.useHttps(ssl.getSocketFactory(), false);
        }
        // The server binds to the loopback address; port 0 picks a free port, as NetworkTest's
        // setUp uses.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    /** Starts the backend stand-in on 80 and 443 with the given release data and upload folder. */
    public static Process backend(File releases, File uploads) throws Exception {
        // BackendServer.java is run as a single-file source program with the current JVM, and
        // inheritIO sends its output to the test console.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/BackendServer.java", "--releases", releases.getPath(),
                "--uploads", uploads.getPath()).inheritIO().start();
        // The helper tries port 443 about every 100 ms, with a 200 ms connect timeout, for up to
        // 30 s; a successful connect means the server is listening, and on timeout the process is
        // destroyed so it does not outlive the test.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return process;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new AssertionError("backend did not start");
    }

    /** Release data for the backend: this app's entry with the given version and flags. */
    public static void writeRelease(File file, String version, String mobileYn, String sslYn) throws Exception {
        // Four keys sharing one prefix are written; for example writeRelease(f, "2.4.0", "Y", "N")
        // gives lines ending in =2.4.0, =Y and =N, plus a fixed market download URL.
        Files.write(file.toPath(), ("20.002.verionCd=" + version + "\n20.002.downloadUrl=market://details?id=x\n"
                + "20.002.mobileYn=" + mobileYn + "\n20.002.sslYn=" + sslYn + "\n").getBytes());
    }
}
