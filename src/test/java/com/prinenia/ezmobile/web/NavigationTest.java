package com.prinenia.ezmobile.web;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.AlertDialog.*;
import static com.prinenia.ezmobile.web.EzJsBridgeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.*;
import android.os.*;
import android.webkit.*;
import android.widget.TextView;

import com.prinenia.ezmobile.MainActivity;
import com.prinenia.ezmobile.TestSupport;
import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.popup.PopupDialog;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ibene.R;

import java.net.URLEncoder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Page navigation in MainActivity's WebView client and WebChrome. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	static final String SITE = "http://m.ibene.benefit-mall.example";
	static final int KEEP_ON = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	MainActivity main;
	WebView web;
	WebViewClient client;

	@Before
	public void setUp() throws Exception {
		main = TestSupport.startMain();
		web = main.findViewById(R.id.webViewTest);
		client = shadowOf(web).getWebViewClient();
	}

	boolean go(String url) {
		boolean handled = client.shouldOverrideUrlLoading(web, url);
		idle();
		return handled;
	}

	boolean toapp(String json) throws Exception {
		return go("toapp:" + URLEncoder.encode(json, "UTF-8"));
	}

	String last() {
		return shadowOf(web).getLastLoadedUrl();
	}

	String started() {
		return shadowOf(main).getNextStartedActivity().getDataString();
	}

	ResolveInfo app(String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = info.activityInfo.name = name;
		return info;
	}

	@Test
	public void toappCommands() throws Exception {
		assertTrue(toapp("{command:'1010'}"));
		assertEquals("javascript:setVersion('2.4.0');", last());
		toapp("{command:'1004'}");
		assertTrue(last().startsWith("javascript:appInit('', '', '20', '")
				&& last().endsWith("'2.4.0', '" + PreferenceStore.getInstance(main).getUuid() + "');"));
		AppConfig.userKey = "UK";
		toapp("{command:'1003',clientCd:'acme'}");
		assertEquals("http://m.acme.benefit-mall.example/mw/cuser/login/loginForm.ez?url=UK", last());
		assertTrue(toapp("{command:'1002'}"));
		assertEquals(CommonUtil.getLoginUrl() + "&clear=true", last());
		assertTrue(last().endsWith("?clientCd=ibene&clear=true"));
		assertEquals("ibene", PreferenceStore.getInstance(main).getClientCode());
		assertTrue(shadowOf(web).wasClearHistoryCalled());
		toapp("{command:'1012'}");
		assertEquals(main.getString(R.string.address_book_error_no_function_name), ShadowToast.getTextOfLatestToast());
		toapp("{command:'1012',fncName:'cb'}");
		assertEquals(3, shadowOf(main).getNextStartedActivityForResult().requestCode);
		storage();
		// The page sends the coupon unencoded: base64 keeps its '+'.
		go("toapp:{\"command\":\"1008\",\"imageData\":\"" + PNG + "\"}");
		assertEquals(SAVED, alert());
	}

	@Test
	public void pushShareAndPaycode() {
		assertTrue(go("wpushfcm://x"));
		assertEquals("javascript:nativeCall_callFcm('  ')", last());
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), app("com.example.sms"));
		assertTrue(go("wshare://invite?c=7"));
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nwshare://invite?c=7"));
		float brightness = main.getWindow().getAttributes().screenBrightness;
		assertFalse(go(SITE + "/mw/paycode.ez"));
		assertEquals(KEEP_ON, main.getWindow().getAttributes().flags & KEEP_ON);
		assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0);
		go(SITE + "/mw/main");
		assertEquals(0, main.getWindow().getAttributes().flags & KEEP_ON);
		assertEquals(brightness, main.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void nonWebSchemes() {
		assertTrue(go("foo://bar"));
		assertEquals("foo://bar", started());
		shadowOf(main.getApplication()).checkActivities(true);
		for (String id : new String[] {"com.foo", "com.kakao.talk"}) {
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)), app("store"));
		}
		go("intent://x#Intent;scheme=foo;package=com.foo;end");
		assertEquals("market://details?id=com.foo", started());
		go("kakaolink://send");
		assertEquals("market://details?id=com.kakao.talk", started());
		shadowOf(web).setCanGoBack(true);
		go("ispmobile://pay");
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		click(BUTTON_POSITIVE);
		assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", last());
		shadowOf(main.getApplication()).checkActivities(false);
		assertTrue(go("https://www.youtube.com/watch?v=1"));
		assertEquals("https://www.youtube.com/watch?v=1", started());
		assertEquals("javascript:self.close();", last());
	}

	@Test
	public void pageEvents() {
		client.onPageStarted(web, CommonUtil.getLoginUrl(), null);
		assertEquals(SITE, last());
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(web, SITE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		client.onPageStarted(web, SITE + "/mw/cuser/login/logout.ez", null);
		assertTrue(shadowOf(web).wasClearCacheCalled());
		PreferenceStore.getInstance(main).setClientCode("");
		client.onPageStarted(web, SITE + "/mw/cuser/login/loginForm.ez", null);
		assertEquals(CommonUtil.getLoginUrl(), last());
		PreferenceStore.getInstance(main).setClientCode("ibene");
		client.onReceivedError(web, -2, "down", SITE + "/x");
		assertEquals(SITE + "/cuser/common/hasNoActionWarn.ez", last());
		String[] answer = {""};
		SslErrorHandler handler = new SslErrorHandler() {
			public void proceed() { answer[0] += "proceed "; }
			public void cancel() { answer[0] += "cancel"; }
		};
		for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
			client.onReceivedSslError(web, handler, new SslError(3, new SslCertificate("a", "b", "c", "d"), "https://x"));
			assertEquals(main.getString(R.string.ssl_warning_desc), alert());
			click(button);
		}
		assertEquals("proceed cancel", answer[0]);
		shadowOf(web).getDownloadListener().onDownloadStart(SITE + "/f.pdf", "", "", "application/pdf", 1);
		assertEquals(SITE + "/f.pdf", started());
		assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
			public boolean didCrash() { return false; }
			public int rendererPriorityAtExit() { return 0; }
		}));
		assertTrue(shadowOf(web).wasDestroyCalled() && web.getParent() == null);
	}

	@Test
	public void webChrome() throws Exception {
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, web.new WebViewTransport());
		chrome.onCreateWindow(web, false, true, message);
		WebView popupWeb = ((WebView.WebViewTransport) message.obj).getWebView();
		WebViewClient popupClient = shadowOf(popupWeb).getWebViewClient();
		String url = SITE + "/pop.ez?appTitle=" + URLEncoder.encode("공지", "UTF-8");
		popupWeb.loadUrl(url);
		popupClient.onPageStarted(popupWeb, url, null);
		PopupDialog popup = (PopupDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof PopupDialog).findFirst().get();
		assertEquals("공지", ((TextView) popup.findViewById(R.id.tv_url)).getText().toString());
		popup.findViewById(R.id.ibtnClose).performClick();
		assertFalse(popup.isShowing());
		assertEquals("javascript:window.close();", shadowOf(popupWeb).getLastLoadedUrl());
		popup.show();
		popup.onBackPressed();
		assertFalse(popup.isShowing());
		popupClient.onPageStarted(popupWeb, SITE + "/x?option=outlink", null);
		assertEquals(SITE + "/x?option=outlink", started());

		boolean[] ok = new boolean[1];
		chrome.onJsAlert(web, SITE, "hi", new JsResult(r -> ok[0] = r.getResult()));
		assertEquals("hi", alert());
		click(BUTTON_POSITIVE);
		assertTrue(ok[0]);
		JsResult confirm = new JsResult(null);
		chrome.onJsConfirm(web, SITE, "sure?", confirm);
		click(BUTTON_NEUTRAL);
		assertTrue(shadowOf(confirm).wasCancelled());

		String[] got = new String[1];
		shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		grant(ACCESS_FINE_LOCATION);
		chrome.onGeolocationPermissionsShowPrompt("o", (o, allow, retain) -> got[0] = o + allow + retain);
		click(BUTTON_POSITIVE);
		assertEquals("otruetrue", got[0]);

		storage();
		MainActivity.fileCallbackUris = uris -> got[0] = "old " + uris;
		ValueCallback<Uri[]> input = uris -> { };
		chrome.onShowFileChooser(web, input, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return null; }
			public boolean isCaptureEnabled() { return true; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
		assertEquals("old null", got[0]);
		assertSame(input, MainActivity.fileCallbackUris);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
	}
}
