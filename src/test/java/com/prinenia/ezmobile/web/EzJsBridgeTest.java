/*
 * Tests for the JavaScript interface that MainActivity registers on its WebView under "ezmobile".
 * They call its methods directly and read the effects from dialogs, toasts, started intents, files
 * and the WebView shadow. The static helpers idle the main looper, read and click the latest alert
 * dialog, grant permissions, and mount storage with free space; they are package-visible so
 * NavigationTest can use them. Several tests call first without permission, deny the request, then
 * grant and call again.
 */
package com.prinenia.ezmobile.web;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.prinenia.ezmobile.*;
import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.popup.PopupDialog;
import com.prinenia.ibene.R;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The "ezmobile" interface; its helpers serve NavigationTest too. */
@RunWith(RobolectricTestRunner.class)
public class EzJsBridgeTest {
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	static final String SAVED = "쿠폰이 저장되었습니다.", FAILED = "파일 다운로드가 실패하였습니다.";
	MainActivity main;
	WebView web;
	EzWebViewClient2.JsBridge js;

	@Before
	public void setUp() throws Exception {
		main = TestSupport.startMain();
		web = main.findViewById(R.id.webViewTest);
		// The bridge is fetched from the WebView shadow and cast so that its methods can be called
		// directly.
		js = (EzWebViewClient2.JsBridge) shadowOf(web).getJavascriptInterface("ezmobile");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String alert() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** Storage permissions and a mounted card with room. */
	static void storage() {
		grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The external storage directory is given 100000 blocks in total, with 90000 free and
		// available, so space checks pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
	}

	/** The permission request denied: the stand-in's denied dialog and the app's toast. */
	static String denied(Activity a) {
		// After the denial, the permission screen's dialog must carry permissions_msg, and the
		// app's toast is returned for the caller to check.
		TestSupport.answerPermissions(a, false);
		assertEquals(a.getString(R.string.permissions_msg), alert());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void callSaveCoupon() {
		js.callSaveCoupon(PNG);
		idle();
		assertEquals(main.getString(R.string.permissions_deny_msg), denied(main));
		storage();
		// The package folder under AppConfig.storagePath may already hold files, so they are
		// counted first; one save must add exactly one file and one MediaStore image.
		File dir = new File(AppConfig.storagePath, main.getPackageName());
		int before = dir.exists() ? dir.list().length : 0;
		js.callSaveCoupon(PNG);
		idle();
		assertEquals(SAVED, alert());
		assertEquals(before + 1, dir.list().length);
		try (android.database.Cursor media = main.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(1, media.getCount());
		}
		// Empty image data must fail with the coupon error alert.
		js.callSaveCoupon("");
		idle();
		assertEquals("쿠폰 다운로드에 실패하였습니다.", alert());
	}

	@Test
	public void clearHistoryAndGetAppInfo() throws Exception {
		js.clearHistory();
		idle();
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		js.getAppInfo();
		idle();
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:setAppInfo('{") && url.endsWith("}');") && url.contains("\"OS_CD\":\"20\"")
				&& url.contains("\"ADID\":\"" + PreferenceStore.getInstance(main).getUuid()));
	}

	@Test
	public void fileDownMgr() throws Exception {
		MockWebServer server = TestSupport.mockServer(0, false);
		server.enqueue(new MockResponse().setBody("report"));
		// The responses are served in order: one success, a 404 for the failed download, and one
		// body for the "../" name, which must still fail and write nothing outside Download.
		server.enqueue(new MockResponse().setResponseCode(404));
		server.enqueue(new MockResponse().setBody("x"));
		String url = "http://127.0.0.1:" + server.getPort() + "/f";
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		try {
			js.fileDownMgr(url, "r.txt");
			// The download runs off the main thread, and the wait ends when the app starts the
			// viewer chooser.
			TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
			assertEquals("report", new String(Files.readAllBytes(new File(download, "r.txt").toPath())));
			// The chooser wraps a view intent whose content Uri must resolve to text/plain and
			// read back the downloaded bytes.
			Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("text/plain", view.getType());
			assertEquals("text/plain", main.getContentResolver().getType(view.getData()));
			try (java.io.InputStream in = main.getContentResolver().openInputStream(view.getData())) {
				assertEquals("report", new String(in.readAllBytes()));
			}
			// A failed download, then a name escaping Download.
			for (String name : new String[] {"gone.txt", "../x.txt"}) {
				// The previous dialog is held so the wait accepts only a new one.
				AlertDialog before = dialog();
				js.fileDownMgr(url, name);
				TestSupport.idleUntil(() -> dialog() != before && alert().equals(FAILED));
			}
			assertFalse(new File(download.getParentFile(), "x.txt").exists());
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void layoutBack() {
		// With history present, "1" does not go back and "0" does; on the main page URL, "0" shows
		// the press-again-to-exit toast instead.
		shadowOf(web).setCanGoBack(true);
		js.layoutBack("1");
		idle();
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		js.layoutBack("0");
		idle();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		web.loadUrl("http://m.ibene.benefit-mall.example/main");
		js.layoutBack("0");
		idle();
		assertEquals("한번더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openShowsPopup() {
		// The relative path must open in a PopupDialog whose inner WebView loads it on the host
		// built with the "m." prefix that freshProcess set.
		js.open("/mw/event.ez", "pop", "");
		idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof PopupDialog && popup.isShowing());
		WebView inner = (WebView) ((LinearLayout) popup.findViewById(R.id.browserLayout)).getChildAt(0);
		assertEquals("http://m.ibene.benefit-mall.example/mw/event.ez", shadowOf(inner).getLastLoadedUrl());
	}

	@Test
	public void openFileChooser() {
		js.openFileChooser("S", "R", "cb", "T");
		idle();
		// The first positive click meets the denied permissions. After granting, the same dialog's
		// buttons are reused: positive opens a GET_CONTENT chooser, and neutral opens a chooser
		// whose first initial intent is the camera.
		assertEquals(main.getString(R.string.file_upload_title), shadowOf(dialog()).getTitle());
		AlertDialog choice = dialog();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.permissions_deny_msg), denied(main));
		storage();
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent file = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, file.getAction());
		choice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent camera = (Intent) shadowOf(main).getNextStartedActivityForResult().intent
				.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
	}

	@Test
	public void pushUserKey() {
		// The text "null" stores an empty key; once a key is stored, a later key from the same
		// screen is ignored.
		js.pushUserKey("null");
		idle();
		assertEquals("", PreferenceStore.getInstance(main).getUserKey());
		js.pushUserKey("K1");
		idle();
		assertEquals("K1", PreferenceStore.getInstance(main).getUserKey());
		js.pushUserKey("K2");
		idle();
		assertEquals("K1", PreferenceStore.getInstance(main).getUserKey());
		// A new screen finds the device registered ("504") and still binds its key.
		WebView other = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webViewTest);
		((EzWebViewClient2.JsBridge) shadowOf(other).getJavascriptInterface("ezmobile")).pushUserKey("K2");
		idle();
		assertEquals("K2", PreferenceStore.getInstance(main).getUserKey());
	}
}
