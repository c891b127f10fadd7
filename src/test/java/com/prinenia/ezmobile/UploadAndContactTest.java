/*
 * Tests for results returned to MainActivity: a file or camera photo picked for an upload and sent
 * to a local backend, a plain web file input, and a contact picked for a JavaScript callback. pick
 * opens the picker through CommonUtil, records a pending upload on the activity, and answers the
 * started intent with the picked Uri. Outcomes are read from the WebView's last loaded javascript:
 * URL, toasts and dialogs. The upload test runs the backend as its own process and destroys it in
 * finally.
 */
package com.prinenia.ezmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewFactory;

import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.web.LoadingDialog;
import com.prinenia.ibene.R;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.*;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Results coming back to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class UploadAndContactTest {

    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startMain();
        webView = main.findViewById(R.id.webViewTest);
    }

    /** The 파일 choice: the picker opened, the upload kept pending, then the picked Uri back. */
    private void pick(File file, String token) {
        // The picker opens first, then setPendingUpload runs; the started intent is then consumed
        // and answered RESULT_OK with the file's Uri.
        CommonUtil.openImagePicker(main, true, true);
        main.setPendingUpload("S1", "R1", "cbUp", token);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pickedFileIsUploaded() throws Exception {
        // One temporary folder holds the release file and the folder the backend writes uploads
        // into.
        File dir = Files.createTempDirectory("up").toFile(), releases = new File(dir, "rel"), uploads = new File(dir, "up");
        TestSupport.writeRelease(releases, "2.4.0", "Y", "N");
        // Storage and camera permissions are granted up front, so no permission screen interrupts
        // the flow.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File receipt = new File(main.getCacheDir(), "receipt.txt");
        Files.write(receipt.toPath(), "R1".getBytes());

        // A Uri for a file that does not exist gives the file_not_found toast.
        pick(new File(main.getCacheDir(), "none.txt"), "tok");
        assertEquals(main.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());

        // Before the backend starts, the upload cannot connect, so the test waits for an error
        // dialog.
        pick(receipt, "tok"); // nothing listens on port 80 yet
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("파일을 읽는데 실패햐였습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        Process backend = TestSupport.backend(releases, uploads);
        String photo = null;
        try {
            // With the backend up, a loading dialog is expected at once, and then the cbUp
            // callback in the WebView.
            pick(receipt, "tok");
            assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
            TestSupport.idleUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:cbUp("));
            // The 카메라 choice: the camera writes the photo through the provider's Uri; a gallery
            // file picked in the same chooser wins over the camera file.
            File picked = new File(main.getCacheDir(), "picked.txt");
            Files.write(picked.toPath(), "P1".getBytes());
            // Pass one returns null data, so the camera file is used; pass two returns the gallery
            // file. Loading about:blank resets the last URL, so each wait sees a fresh callback.
            for (boolean gallery : new boolean[] {false, true}) {
                webView.loadUrl("about:blank");
                CommonUtil.openImagePicker(main, false, false);
                main.setPendingUpload("S1", "R1", "cbUp", "tok");
                Intent chooser = shadowOf(main).getNextStartedActivity();
                // The camera intent is the chooser's first initial intent, and its EXTRA_OUTPUT
                // Uri is written through the content resolver as a camera would.
                Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
                if (!gallery) {
                    // The camera file name is kept from the first pass only, because on the second
                    // pass the gallery file wins.
                    photo = MainActivity.cameraImageFile.getName();
                }
                try (OutputStream out = main.getContentResolver().openOutputStream(
                        camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                    out.write("photo".getBytes());
                }
                shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, gallery ? new Intent().setData(Uri.fromFile(picked)) : null);
                TestSupport.idleUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:cbUp("));
            }
        } finally {
            // waitFor ensures the process has exited before another test binds ports 80 and 443.
            backend.destroy();
            backend.waitFor();
        }
        // These checks read the state left by the last pass, while the uploads folder must hold
        // all three files.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("\"success\":\"OK\""));
        assertEquals("파일이 등록되었습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("R1", new String(Files.readAllBytes(new File(uploads, "receipt.txt").toPath())));
        assertEquals("P1", new String(Files.readAllBytes(new File(uploads, "picked.txt").toPath())));
        assertEquals("photo", new String(Files.readAllBytes(new File(uploads, photo).toPath())));

        // A plain file input with no pending upload gets the picked Uri back. Robolectric has no
        // WebView provider to parse the result: one parsing it as the platform's does.
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        Object statics = proxy("Statics", (p, m, a) -> new Uri[] {((Intent) a[1]).getData()});
        provider.set(null, proxy("", (p, m, a) -> statics));
        // got is an array so the lambda can write into it.
        Uri[][] got = {null};
        MainActivity.fileCallbackUris = uris -> got[0] = uris;
        // The toast count is saved to show that the plain-input path shows no toast.
        int toasts = ShadowToast.shownToastCount();
        try {
            // With an empty token the result is expected to reach fileCallbackUris rather than an
            // upload; the real provider field is restored in finally.
            pick(receipt, "");
        } finally {
            provider.set(null, null);
        }
        assertArrayEquals(new Uri[] {Uri.fromFile(receipt)}, got[0]);
        // The callback is cleared after a single use.
        assertNull(MainActivity.fileCallbackUris);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /**
     * This builds a dynamic proxy of WebViewFactoryProvider, or of its nested interface named by
     * inner, loaded by reflection.
     */
    private static Object proxy(String inner, InvocationHandler handler) throws Exception {
        Class<?> type = Class.forName("android.webkit.WebViewFactoryProvider" + (inner.isEmpty() ? "" : "$" + inner));
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * The Uri points at row 1 under Phone.CONTENT_URI; the provider answers with the one row
     * holding Contacts.number.
     */
    private void contact(String callback, String number) {
        Contacts.number = number;
        main.pickContact(callback);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
    }

    @Test
    public void pickedContactGoesToCallback() {
        // Contacts is registered under the contacts authority, so queries on Phone URIs reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        contact("cbC", "010-1234-5678");
        assertEquals("javascript:cbC([{\"name\":\"Kim\",\"phoneNum\":\"010-1234-5678\"}])",
                shadowOf(webView).getLastLoadedUrl());
        // A null number gives the no_data toast; an empty callback name gives the no_function_name
        // toast.
        contact("cbC", null);
        assertEquals(main.getString(R.string.address_book_error_no_data), ShadowToast.getTextOfLatestToast());
        contact("", "010");
        assertEquals(main.getString(R.string.address_book_error_no_function_name), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every query gets the same single row, whatever its Uri, projection or selection; writes do
     * nothing.
     */
    public static class Contacts extends ContentProvider {
        /**
         * This is static so each test case can set it before the activity queries.
         */
        static String number;

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[] {"Kim", number});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
