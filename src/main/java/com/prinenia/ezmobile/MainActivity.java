/*
 * Hosts the app's single WebView and acts as the native side of its JavaScript bridge.
 * setupWebView configures cookies, clients and bridges, then goHome loads a home URL built from
 * the stored client code, device data and an optional redirect or deep link. Page calls arrive
 * through the WebBridge methods, and most answers go back as "javascript:nativeCall_..." URLs
 * passed to sendJsMessage. sendJsMessage posts each URL to ActivityHandler with a 500 ms delay, so
 * dispatchMessage loads it on the main thread. The activity also keeps a fused-location fix,
 * relays biometric results, shares invite links, uploads picked or captured files in
 * onActivityResult, and applies a press-twice rule to exit on back. onCreate must call bindViews
 * before setupWebView, because everything after it assumes webView, cookieManager and the location
 * client exist.
 */
package com.prinenia.ezmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;

import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.module.action.ActionHandler;
import com.prinenia.ezmobile.common.app.App;
import com.prinenia.ezmobile.common.biometric.BiometricAuthHelper;
import com.prinenia.ezmobile.common.listener.BiometricStatusListener;
import com.prinenia.ezmobile.common.listener.WebBridge;
import com.prinenia.ezmobile.web2.AnalyticsInterface;
import com.prinenia.ezmobile.web2.WebJsBridge;
import com.prinenia.ezmobile.network.UploadRequest;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.FilePathResolver;
import com.prinenia.ezmobile.util.LogUtil;
import com.prinenia.ezmobile.web.AppInfo;
import com.prinenia.ezmobile.web.BaseActivity;
import com.prinenia.ezmobile.web.EzWebViewClient2;
import com.prinenia.ezmobile.web.PreferenceStore;
import com.prinenia.ezmobile.web.UrlLoader;
import com.prinenia.ezmobile.web.WebChrome;
import com.prinenia.ibene.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import app.tasks.internal.OnCompleteListener;
import app.tasks.internal.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebBridge so page calls land here, and BiometricStatusListener so BiometricAuthHelper
 * can report results back through onStatusChanged.
 */
public class MainActivity extends BaseActivity implements WebBridge, BiometricStatusListener {

	private final String tag = this.getClass().getSimpleName();

	private WebChrome webChromeHandler;
	private CookieSyncManager cookieSyncManager;
	private CookieManager cookieManager;
	private AlertDialog alertDialog;
	private WebView webView;
	/**
	 * Parsed JSON of the last upload response; it is passed whole to the page callback when the
	 * server answers "OK".
	 */
	private JSONObject lastResponse;
	/**
	 * Pending upload parameters set by setPendingUpload and reset to empty after every upload
	 * outcome. An empty token makes onActivityResult forward the file-chooser result to the
	 * WebView without uploading anything.
	 */
	private String submitTypeCode = "", reqType = "", callbackName = "", token = "";

	/**
	 * Not assigned in this class. onActivityResult answers whichever callback is set and then
	 * nulls it, so each callback gets at most one value.
	 */
	public static ValueCallback<Uri> fileCallbackUri;
	public static ValueCallback<Uri[]> fileCallbackUris;

	/**
	 * For request 2002, pendingCameraUri stands in as the result URI when the returned intent
	 * carries none. A non-null cameraImageFile is uploaded directly, with no path resolution.
	 */
	public static Uri pendingCameraUri;
	public static File cameraImageFile;
	/**
	 * Taken from the "R_URL" extra. goHome appends it as the url parameter ahead of any deep link,
	 * and back handling clears it so the next home load drops it.
	 */
	private String redirectUrl;

	/**
	 * Created during field initialization on the main thread, so its queued messages run on the
	 * main looper.
	 */
	public ActivityHandler handler = new ActivityHandler(this);
	/**
	 * True while the page waits for a first fix; updateLocation answers once and clears it.
	 */
	private boolean locationRequested = false;

	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Zero means no fix yet; getCurrentLocation treats either coordinate being exactly 0 as
	 * missing.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;
	/**
	 * Set to true in setupWebView before any request is made, so the first stopLocationUpdates
	 * after launch always calls removeLocationUpdates.
	 */
	private Boolean locationUpdating;
	private Location lastLocation;
	private String lastUpdateTime;

	/**
	 * Handed to the page once by getDynamicLink and then cleared.
	 */
	String dynamicLink = null;

	/**
	 * Tracks whether the pay-code screen mode is on, so the window flag and brightness change only
	 * on transitions and not on every matching URL.
	 */
	private boolean keepScreenOn = false;
	private float originalBrightness = 0;

    /**
     * Holds the activity weakly so that delayed messages still queued do not keep a finished
     * activity alive. A message that arrives after the activity is collected is dropped silently.
     */
    private static final class ActivityHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

		private ActivityHandler(MainActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

	private boolean hasLocationPermission() {
		// Checks only the fine-location permission; coarse-only grants count as denied here.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Compares the server's dotted version with the installed versionName, part by part. A higher
	 * major, or an equal major with a higher minor, forces an update; a higher patch with equal
	 * major and minor offers an optional one; anything else reports the installed version to the
	 * page. For example, server "2.5.0" against installed "2.4.3" forces an update, "2.4.5"
	 * against "2.4.3" offers one, and "2.4.3" against "2.4.3" calls
	 * nativeCall_checkVersion('2.4.3'). Both strings are expected to hold at least three numeric
	 * parts.
	 */
	private void checkAppVersion(String serverVersionName) {
		String[] version = serverVersionName.split("\\.");
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			if (packageInfo != null) {
				String currentVersionName = packageInfo.versionName;
				String[] currentVersionNameArr = currentVersionName.split("\\.");
				if (Integer.parseInt(version[0]) > Integer.parseInt(currentVersionNameArr[0])
						|| (version[0].equals(currentVersionNameArr[0]) && Integer.parseInt(version[1]) > Integer.parseInt(currentVersionNameArr[1]))) {
					showUpdateDialog(true, currentVersionName);
				} else if (version[0].equals(currentVersionNameArr[0]) && (version[1].equals(currentVersionNameArr[1])) && Integer.parseInt(version[2]) > Integer.parseInt(currentVersionNameArr[2])) {
					showUpdateDialog(false, currentVersionName);
				} else {
					// Same callback as the optional dialog's "later" button, so the page continues
					// the same way whether no update exists or the user postpones it.
					sendJsMessage("javascript:nativeCall_checkVersion('" + currentVersionName + "')");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each fix overwrites lastLocation, both coordinates and the update time, then calls
	 * updateLocation so a waiting page request gets its answer.
	 */
	private void createLocationCallback() {
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				Log.d("sampleapp", "onLocationResult: mLocationCallback");

				lastLocation = locationResult.getLastLocation();
				latitude = lastLocation.getLatitude();
				longitude = lastLocation.getLongitude();
				lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
				updateLocation();
			}
		};
	}

	private RequestBody createTextBody(String value) {
		// Wraps a form value as a text/plain multipart part for uploadFile.
		return RequestBody.create(MediaType.parse("text/plain"), value);
	}

	/**
	 * The toast lasts for the short duration and is placed by the given Gravity with no offset.
	 */
	private void showToast(String toastString, int gravity) {
		Toast toast = Toast.makeText(this, toastString, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * "-1" marks a missing value. A random UUID is stripped of its four dashes (36 characters
	 * become 32) and stored under "uuid" in the "ezwelpay" preferences, so later calls return the
	 * same value. A stored literal "-1" would also be replaced.
	 */
	private String getOrCreateUuid() {
		String uuid = this.getSharedPref("uuid", "-1");
		if (uuid.equals("-1")) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			this.putSharedPref("uuid", uuid);
		}
		return uuid;
	}

	/**
	 * With no client code it loads the login URL. Otherwise it builds index.jsp with device,
	 * token, model, OS, package, app version and adid query parameters. Only one url parameter is
	 * added: redirectUrl takes precedence over AppConfig.userKey.
	 */
	private void goHome() {
		String clientCode = PreferenceStore.getInstance(context).getClientCode();
		String strUrl;
		if (CommonUtil.isEmpty(clientCode)) {
			strUrl = CommonUtil.getLoginUrl();
		} else {
			strUrl = CommonUtil.buildUrl(clientCode) + "/index.jsp";
			strUrl += ("?deviceId=" + AppInfo.getDeviceId(context));
			strUrl += "&osCd=20";
			strUrl += "&deviceToken=" + PreferenceStore.getInstance(context).getRegistrationId();
			strUrl += "&modelId=" + Build.MODEL;
			strUrl += "&osVer=" + Build.VERSION.RELEASE;
			strUrl += "&pkgNm=" + this.getPackageName();
			// The app version sent here is a fixed string, separate from the versionName that
			// checkAppVersion reads.
			strUrl += "&appVer=2.4.0";
			strUrl += "&adid=" + PreferenceStore.getInstance(context).getUuid();

			if (!TextUtils.isEmpty(redirectUrl)) {
				LogUtil.logError(tag, "goHome Push Link : " + redirectUrl);
				strUrl += "&url=" + redirectUrl;
			} else if (!CommonUtil.isEmpty(AppConfig.userKey)) {
				LogUtil.logInfo(tag, "cookieSyncManager : " + cookieSyncManager);
				LogUtil.logInfo(tag, "cookie userid : " + cookieManager.getCookie("userid"));
				LogUtil.logError(tag, "goHome DEEP_LINK_URL : " + AppConfig.userKey);
				try {
					strUrl += "&url=" + AppConfig.userKey;
					LogUtil.logError(tag, "goHome DEEP_LINK_URL : " + strUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Every home load, including the login URL, goes through this single loadUrl call.
		webView.loadUrl(strUrl);
	}

	/**
	 * The order matters. Device id and cookie setup come first, then clients, settings and
	 * bridges, then the location client, callback and request, and goHome runs last, because it
	 * logs through cookieManager and needs the configured WebView.
	 */
	private void setupWebView() {
		if (TextUtils.isEmpty(PreferenceStore.getInstance(context).getUuid())) {
			CommonUtil.ensureDeviceId(MainActivity.this);
		}

		cookieSyncManager = CookieSyncManager.createInstance(context);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Session cookies are dropped at every setup, so each activity creation starts without a
		// session.
		cookieManager.removeSessionCookie();

		webChromeHandler = new WebChrome(context);
		webView.setWebChromeClient(webChromeHandler);
		// Custom schemes are consumed by returning true. Pay-code URLs and URLs ending in "main"
		// only toggle screen mode and still fall through to the superclass to decide loading.
		webView.setWebViewClient(new EzWebViewClient2(this, webView) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("wpushfcm://")) {
					// Firebase 푸시 동작
					loadUrlOnUiThread("javascript:nativeCall_callFcm('  ')");
					return true;
				} else if (url.startsWith("wshare://")) {
					// 추천하기 공유
					view.stopLoading();
					shareText(url);
					return true;
				} else if (url.contains("paycode") && !url.contains("authentiCode")) {
					if (!keepScreenOn) {
						keepScreenOn = true;
						setKeepScreenOn(true);
						setScreenBrightness(1.0f);
					}
				} else if (url.endsWith("main")) {
					if (keepScreenOn) {
						keepScreenOn = false;
						setKeepScreenOn(false);
						setScreenBrightness(originalBrightness);
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.setVerticalScrollbarOverlay(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
		}
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		// Remote inspection of web contents is enabled only when the app is built debuggable.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// Pages call into native code through the names "Android" and "AnalyticsWebInterface", so
		// renaming them breaks page scripts.
		webView.addJavascriptInterface(new WebJsBridge(this), "Android");
		webView.addJavascriptInterface(new AnalyticsInterface(this), "AnalyticsWebInterface");
		EzWebViewClient2.configureWebSettings(webView.getSettings());

		// Marking updates as active here means the first onPause will attempt removal even if
		// updates were never requested.
		locationUpdating = true;
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		createLocationCallback();
		createLocationRequest();

		goHome();
	}

	/**
	 * Acts only when the intent carries extras. It logs the top activities of the app's tasks,
	 * then routes: with no WebView it restarts this activity and finishes; with a P_OID it loads
	 * the payment result page; with a DEEP_LINK it stores the link in AppConfig.userKey before
	 * goHome. R_URL is re-read each time, so an intent without it clears any earlier redirect. A
	 * SecurityException from the task query is recorded and still ends in goHome.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			try {
				if (intent.getExtras() != null) {
					LogUtil.logDebug(tag, "onNewIntent : " + intent.getExtras().toString());
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					// API 23 and later read the app's own tasks; older versions list up to five
					// running tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						for (ActivityManager.AppTask task : am.getAppTasks()) {
							LogUtil.logError(tag, task.getTaskInfo().topActivity.getShortClassName());
						}
					} else {
						List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(5);
						for (ActivityManager.RunningTaskInfo info : list) {
							LogUtil.logError(tag, info.topActivity.getShortClassName());
						}
					}

					String clientCode = PreferenceStore.getInstance(context).getClientCode();
					String pOid = intent.getStringExtra("P_OID");
					redirectUrl = intent.getStringExtra("R_URL");
					String deepLink = intent.getStringExtra("DEEP_LINK");
					// With a WebView but no client code, no branch returns, so control reaches
					// goHome, which loads the login URL.
					if (webView == null || CommonUtil.isEmpty(clientCode)) {
						if (webView == null) {
							Intent mainIntent = new Intent(this, MainActivity.class);
							startActivity(mainIntent);
							finish();
							return;
						}
					} else if (!CommonUtil.isEmpty(pOid)) {
						String url = CommonUtil.buildUrl(clientCode) + "/mw/payment/payResult.ez";
						url += "?P_OID=" + pOid;
						webView.loadUrl(url);
						return;
					} else if (!CommonUtil.isEmpty(deepLink)) {
						LogUtil.logInfo(tag, "MainActivity DEEPLINK : /" + deepLink);
						AppConfig.userKey = deepLink;
					}
					// A deep link reaches the page here because goHome appends AppConfig.userKey
					// when no redirectUrl is set.
					goHome();
				}
			} catch (SecurityException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				goHome();
			}
		}
	}

	private void bindViews() {
		webView = findViewById(R.id.webViewTest);
	}

	private void setKeepScreenOn(boolean keepOn) {
		// FLAG_KEEP_SCREEN_ON applies only while this window is visible.
		if (keepOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * All preference helpers use the same private "ezwelpay" file. Any read failure returns the
	 * default instead of throwing.
	 */
	private String getSharedPref(String prefKey, String defaultValue) {
		try {
			return this.getSharedPreferences("ezwelpay", Context.MODE_PRIVATE).getString(prefKey, defaultValue);
		} catch (Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	/**
	 * 뒤로가기 처리. 최상위 화면에서 한 번 더 누르면 앱을 종료한다.
	 */
	public void handleBackPress() {
		// Holds the exit flag from the previous press, so the app exits only when two consecutive
		// presses both arm the flag. On a login, main or gateMain page, the first press arms the
		// flag and shows a toast, and the second press clears history, cache and session and
		// exits. Any press that navigates resets the flag to false.
		boolean exitRequested = AppConfig.exitPending;
		if (!webView.getUrl().contains("/login") && !webView.getUrl().contains("/main")
				&& !webView.getUrl().contains("/gateMain")) {
			// With history, back clears a pending redirect and reloads home, or else goes back one
			// page.
			if (webView != null && webView.canGoBack()) {
				AppConfig.exitPending = false;
				if (!TextUtils.isEmpty(redirectUrl)) {
					redirectUrl = "";
					goHome();
				} else {
					webView.goBack();
				}
			} else if (!TextUtils.isEmpty(redirectUrl)) {
				redirectUrl = "";
				goHome();
				AppConfig.exitPending = false;
			} else if (CommonUtil.isEmpty(webView.getUrl()) || webView.getUrl().contains("/main")) {
				AppConfig.exitPending = true;
			} else {
				AppConfig.deepLinkPath = "";
				AppConfig.userKey = "";
				goHome();
				AppConfig.exitPending = false;
			}
		} else {
			AppConfig.exitPending = true;
		}

		if (AppConfig.exitPending) {
			if (exitRequested) {
				// History, cache and session cookies are cleared before exit, so the next launch
				// starts without them.
				webView.clearHistory();
				webView.clearCache(true);
				clearSessionAndSync();
				CommonUtil.exitApp(context);
			} else {
				Toast.makeText(context, "한번더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void openUrlInBrowser(String url) {
		// Opens the URL in whatever app handles it; it throws if nothing can handle the URL.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(browserIntent);
	}

	private void removeSharedPref(String prefKey) {
		try {
			this.getSharedPreferences("ezwelpay", Context.MODE_PRIVATE).edit().remove(prefKey).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the file as a multipart request to the client's upload endpoint with client code,
	 * submit type, request type and token as text parts. The callback first hides the loader. A
	 * response whose "success" equals "OK" (any case) calls the page function named by
	 * callbackName with the whole response and toasts errMsg; any other response shows errMsg in
	 * an alert. A transport failure shows a read-failure alert. In every case the pending upload
	 * fields are reset, so a second upload needs a new setPendingUpload.
	 */
	private void uploadFile(File file, final UrlLoader urlLoader) {
		String url = CommonUtil.buildUrl(PreferenceStore.getInstance(context).getClientCode()) + "/mw/cuser/mypage/offlinecard/ajax/offCardExUseInsertFileAjax.ez";
		Map<String, RequestBody> params = new HashMap<>();
		params.put("clientCd", createTextBody(PreferenceStore.getInstance(context).getClientCode()));
		params.put("submitTypeCode", createTextBody(submitTypeCode));
		params.put("reqType", createTextBody(reqType));
		params.put("token", createTextBody(token));

		UploadRequest uploadRequest = new UploadRequest();
		uploadRequest.uploadFile(this, url, params, file, new UploadRequest.ResultCallback() {

			@Override
			public void onResult(boolean success, Object data) {
				try {
					urlLoader.hideLoading();
					if (success) {
						lastResponse = new JSONObject(data.toString());
						String result = CommonUtil.getJsonString(lastResponse, "success", "");
						String message = CommonUtil.getJsonString(lastResponse, "errMsg", "");
						if ("OK".equalsIgnoreCase(result)) {
							// The callback name comes from the page and is placed into the script
							// as it is; the response object becomes its single argument.
							webView.loadUrl("javascript:" + callbackName + "(" + lastResponse.toString() + ")");
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						} else {
							CommonUtil.buildAlertDialog(MainActivity.this, context.getText(R.string.common_alert_title_info).toString(), message, context.getText(R.string.common_alert_btn_ok).toString(), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dlg, int which) {
									dlg.dismiss();
								}
							}, true).show();
						}
						MainActivity.this.setPendingUpload("", "", "", "");
					} else {
						MainActivity.this.setPendingUpload("", "", "", "");
						CommonUtil.buildAlertDialog(MainActivity.this, context.getText(R.string.common_alert_title_info).toString(), "파일을 읽는데 실패햐였습니다.", context.getText(R.string.common_alert_btn_ok).toString(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
							}
						}, true).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void putSharedPref(String prefKey, String value) {
		try {
			this.getSharedPreferences("ezwelpay", Context.MODE_PRIVATE).edit().putString(prefKey, value).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setScreenBrightness(float brightness) {
		// Saves the window's current value into originalBrightness before applying the new one.
		// Values from 0 to 1 override the system level for this window only.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		originalBrightness = layoutParams.screenBrightness;
		layoutParams.screenBrightness = brightness;
		getWindow().setAttributes(layoutParams);
	}

	private String getDeviceUuid() {
		return getOrCreateUuid();
	}

	/**
	 * The forced dialog offers only an update button and cannot be cancelled. The optional dialog
	 * adds "later", which reports the installed version to the page just like the no-update path.
	 */
	private void showUpdateDialog(boolean isForceUpdate, String currentVersionName) {
		AlertDialog.Builder builder = null;
		if (isForceUpdate) {
			Log.d("sampleapp", "===> 강제적 업데이트");
			builder = new AlertDialog.Builder(this)
					.setTitle("버전 확인")
					.setMessage("스토어에 새로운 버전이 있습니다. 업데이트 후에 이용 하세요.")
					.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The store listing uses a fixed package id, not getPackageName().
							String packageName = "com.prinenia.ezwelpay";
							openUrlInBrowser("market://details?id=" + packageName);
						}
					});
		} else {
			Log.d("sampleapp", "===> 선택적 업데이트");
			builder = new AlertDialog.Builder(this)
					.setTitle("버전 확인")
					.setMessage("스토어에 새로운 버전이 있습니다.")
					.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String packageName = "com.prinenia.ezwelpay";
							openUrlInBrowser("market://details?id=" + packageName);
						}
					})
					.setNegativeButton("나중에", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendJsMessage("javascript:nativeCall_checkVersion('" + currentVersionName + "')");
						}
					});
		}
		builder.setCancelable(false).show();
	}

	/**
	 * Without fine-location permission it asks through TedPermission; on grant either fine or
	 * coarse permission is enough to start. Updates are delivered on the calling thread's looper,
	 * which is the main looper when called from onResume.
	 */
	private void startLocationUpdates() {
		Log.d("sampleapp", "startLocationUpdates");

		if (!hasLocationPermission()) {
			PermissionListener permissionlistener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					Log.d("sampleapp", "GPS 접근 권한 허용");
					if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED ||
							ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
									== PackageManager.PERMISSION_GRANTED) {

						fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
						locationUpdating = true;
					} else {
						Log.d("sampleapp", "startLocationUpdates Not Permission");
					}
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {
					Log.d("sampleapp", "GPS 접근 권한 거부");
				}
			};

			TedPermission.Builder tedPermission = TedPermission.with(context)
					.setPermissionListener(permissionlistener)
					.setRationaleMessage("위치 서비스 권한이 필요합니다.")
					.setDeniedMessage("위치 서비스 권한이 없습니다.\n권한 설정 화면으로 이동하시겠습니까?")
					.setGotoSettingButton(true)
					.setGotoSettingButtonText("설정")
					.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			tedPermission.check();
		} else {
			// Uses the 10 s / 5 s high-accuracy request built in createLocationRequest;
			// locationCallback receives each fix.
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
			locationUpdating = true;
		}
	}

	/**
	 * Builds a chooser for the invite text plus URL. It lists ACTION_SEND text handlers and keeps
	 * explicit intents only for a fixed set of packages, matched by package-name substring and for
	 * some apps also by activity name. An SMS view intent is always appended, so the list is never
	 * empty at the chooser step. If no ACTION_SEND handler exists at all, nothing is shown.
	 */
	private void shareText(String url) {
		String messageBody = "샘플앱으로 결제하고 동료와 함께 적립금 받으세요~\n" + url;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		PackageManager pm = getPackageManager();
		List<ResolveInfo> resList = pm.queryIntentActivities(shareIntent, 0);
		if (resList == null || resList.isEmpty()) {
			return;
		}

		List<Intent> intents = new ArrayList<>();
		for (ResolveInfo resInfo : resList) {
			String packageName = resInfo.activityInfo.packageName;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// 페이스북 공유하기
			if (packageName.contains("com.facebook.katana")) {
				ComponentName comp = new ComponentName(packageName, resInfo.activityInfo.name);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, messageBody);
				intent.setComponent(comp);
				intent.setPackage(packageName);
				intents.add(intent);
			} else if (packageName.contains("com.kakao.talk") && resInfo.activityInfo.name.contains("com.kakao.talk.activity.SplashConnectActivity")) {
				// 카카오톡 공유하기
				ComponentName comp = new ComponentName(packageName, resInfo.activityInfo.name);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, messageBody);
				intent.setComponent(comp);
				intent.setPackage(packageName);
				intents.add(intent);
			} else if (packageName.contains("com.kakao.story")) {
				// 카카오스토리 공유하기
				ComponentName comp = new ComponentName(packageName, resInfo.activityInfo.name);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, messageBody);
				intent.setComponent(comp);
				intent.setPackage(packageName);
				intents.add(intent);
			} else if (packageName.contains("com.twitter.android") && resInfo.activityInfo.name.contains("com.twitter.composer.ComposerActivity")) {
				// 트위터 공유하기
				ComponentName comp = new ComponentName(packageName, resInfo.activityInfo.name);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, messageBody);
				intent.setComponent(comp);
				intent.setPackage(packageName);
				intents.add(intent);
			} else if (packageName.contains("com.nhn.android.band")) {
				// 밴드 공유하기
				ComponentName comp = new ComponentName(packageName, resInfo.activityInfo.name);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, messageBody);
				intent.setComponent(comp);
				intent.setPackage(packageName);
				intents.add(intent);
			} else if (packageName.contains("sms")) {
				// 메시지 공유하기
				ComponentName comp = new ComponentName(packageName, resInfo.activityInfo.name);
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, messageBody);
				intent.setComponent(comp);
				intent.setPackage(packageName);
				intents.add(intent);
			}
		}

		// 문자 메시지 공유하기
		shareIntent = new Intent(Intent.ACTION_VIEW);
		shareIntent.putExtra("sms_body", messageBody);
		shareIntent.setType("vnd.android-dir/mms-sms");
		intents.add(shareIntent);

		// 기본 선택창
		if (!intents.isEmpty()) {
			// The first intent becomes the chooser target; the remaining ones are offered as extra
			// initial choices.
			Intent chooserIntent = Intent.createChooser(intents.remove(0), "샘플앱 추천하기");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
			startActivity(chooserIntent);
		}
	}

	/**
	 * Skips removal when no updates are marked active. The flag is cleared only once the removal
	 * task completes, and the listener is tied to this activity's lifecycle.
	 */
	private void stopLocationUpdates() {
		Log.d("sampleapp", "stopLocationUpdates");

		// Remove location updates only if there are updates to remove.
		if (!locationUpdating) {
			Log.d("sampleapp", "stopLocationUpdates: updates never requested, no-op.");
			return;
		}

		Task<Void> voidTask = fusedLocationClient.removeLocationUpdates(locationCallback);
		voidTask.addOnCompleteListener(this, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				locationUpdating = false;
			}
		});
	}

	/**
	 * Before API 21 cookies are flushed with CookieSyncManager. On every API level the calling
	 * thread then blocks for 500 ms.
	 */
	private void syncCookies() {
		if (Build.VERSION.SDK_INT < 21) {
			cookieSyncManager.sync();
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers at most one pending request. If getCurrentLocation found no fix, the first fix sends
	 * nativeCall_getCurrentLocation('Y',lat,lng) and clears the flag; later fixes only refresh the
	 * fields.
	 */
	private void updateLocation() {
		latitude = lastLocation.getLatitude();
		longitude = lastLocation.getLongitude();
		if (locationRequested) {
			locationRequested = false;
			// 위치정보 1회 요청시 즉시 콜백 필요
			sendJsMessage("javascript:nativeCall_getCurrentLocation('Y'," + latitude + "," + longitude + ")");
		}
	}

	/**
	 * Despite the name it calls loadUrl directly, so it must run on the main thread; the handler
	 * path through sendJsMessage ensures that.
	 */
	private void loadUrlOnUiThread(final String url) {
		Log.d("sampleapp", "===> webviewLoadUrl(" + url + ")");
		webView.loadUrl(url);
	}

	/**
	 * Closes any open fingerAlert, then maps the state code to a page call: 900 sends 'fail' with
	 * the attempt count, 700 sends '' with the count, 901 sends 'lock' with a fixed 5, and 100
	 * sends the stored uuid for enrollment. Any other code leaves jsMsg null, which sendJsMessage
	 * ignores.
	 */
	@Override
	public void onStatusChanged(int authenticationState, int failedAttempts) {
		Log.d("javascript interface : ", "===> authenticationState(" + authenticationState + ")");

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		String jsMsg = null;
		switch (authenticationState) {
			case 900:
				jsMsg = "javascript:nativeCall_fingerAuthError('fail', " + failedAttempts + ")";
				break;

			case 700:
				jsMsg = "javascript:nativeCall_fingerAuthError('', " + failedAttempts + ")";
				break;

			case 901:
				jsMsg = "javascript:nativeCall_fingerAuthError('lock', " + 5 + ")"; //에러발생시 5회 고정
				break;

			case 100:
				jsMsg = "javascript:nativeCall_fingerEnrollAuth('" + PreferenceStore.getInstance(context).getUuid() + "')";
				break;

			default:
				break;
		}
		sendJsMessage(jsMsg);
	}

	@Override
	public void shareDynamicLink(String params) {
		shareFirebaseLink(params);
	}

	@Override
	public void showAlertDialog(String title, String message) {
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("확인", null)
				.setCancelable(false)
				.create();
		alertDialog.show();
	}

	@Override
	public void intentToAppDetail() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setVisited() {
		putSharedPref("visited", "Y");
	}

	@Override
	public void showToastMessage(String message, int length) {
		Toast.makeText(
				this,
				message,
				length == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	@Override
	public void fingerAlert(String title, String message) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendJsMessage("javascript:nativeCall_fingerAuthError('', 0)");
					}
				})
				.setCancelable(false)
				.create();
		alertDialog.show();
	}

	@Override
	public void openSecuritySettings() {
		startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
	}

	@Override
	public void getOsType() {
		String jsResult = "javascript:nativeCall_getOsType('android')";
		this.sendJsMessage(jsResult);
	}

	ActionHandler actionHandler = new ActionHandler();

	@Override
	public void getPushKey() {

	}

	@Override
	public void loadInfoNative() {
		actionHandler.cancel();
		App.getInstance().clear();
	}

	@Override
	public void getSharedTouch(String key) {
		Log.d("sampleapp", "jsCall_getSharedTouch : " + key);
		String shared = this.getSharedPref(key, "-1");
		JSONObject jsObject = new JSONObject();
		String jsResult;
		if (shared.equals("-1")) {
			try {
				jsObject.put(key, JSONObject.NULL);
				jsResult = "javascript:nativeCall_getSharedTouch(" + jsObject.toString() + ")";
			} catch (JSONException e) {
				jsResult = "javascript:nativeCall_getSharedTouch(" + "exception: " + e.getMessage() + ")";
			}

		} else {
			try {
				jsObject.put(key, shared);
				jsResult = "javascript:nativeCall_getSharedTouch(" + jsObject.toString() + ")";
			} catch (JSONException e) {
				jsResult = "javascript:nativeCall_getSharedTouch(" + "exception: " + e.getMessage() + ")";
			}
		}
		this.sendJsMessage(jsResult);
	}

	/**
	 * 링크 생성 후 Intent 로 공유
	 */
	public void shareFirebaseLink(String params) {
		String DYNAMIC_URI = getString(R.string.dynamic_links_uri_prefix);
		String FINAL_LINK = "https://pay.company.example/hidden_download/oscheck?params=" + params;

		DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
		linkBuilder.setLink(Uri.parse(FINAL_LINK));
		linkBuilder.setDomainUriPrefix(DYNAMIC_URI);

		linkBuilder.setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.prinenia.ezwelpay").build());

		// Set the parameters for the link to open on iOS
		DynamicLink.IosParameters.Builder iosParameters = new DynamicLink.IosParameters.Builder("com.prinenia.ezwelpay");
		iosParameters.setAppStoreId("YOUR_APP_STORE_ID");
		linkBuilder.setIosParameters(iosParameters.build());

		DynamicLink.SocialMetaTagParameters.Builder socialParameters = new DynamicLink.SocialMetaTagParameters.Builder();
		socialParameters.setTitle("샘플앱 추천하기");
		socialParameters.setDescription("샘플앱으로 결제하고 동료와 함께 적립금 받으세요~");
		socialParameters.setImageUrl(Uri.parse("https://pay.company.example/images/sub/sns_share_banner.png"));
		linkBuilder.setSocialMetaTagParameters(socialParameters.build());

		linkBuilder.buildShortDynamicLink(2).addOnCompleteListener(MainActivity.this, new OnCompleteListener<ShortDynamicLink>() {
			@Override
			public void onComplete(Task<ShortDynamicLink> task) {
				if (task.isSuccessful()) {
					Uri shortLink = task.getResult().getShortLink();
					shareText(shortLink.toString());
				} else {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle("샘플앱 추천하기")
							.setMessage("초대하기 메세지를 보낼수 없습니다.")
							.setPositiveButton("확인", null)
							.create()
							.show();
				}
			}
		});
	}

	/**
	 * Every native-to-page answer passes through here. A null URL is dropped, which lets callers
	 * leave jsMsg null when there is nothing to send. Otherwise the URL travels as message 2 and
	 * is loaded 500 ms later on the main thread by dispatchMessage. Messages posted with the same
	 * delay run in the order they were posted.
	 */
	void sendJsMessage(String url) {
		if (url == null) {
			return;
		}
		Log.d("sampleapp", "===> " + url);
		Message payloadMsg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		payloadMsg.what = 2;
		payloadMsg.setData(bundle);
		handler.sendMessageDelayed(payloadMsg, 500);
	}

	/**
	 * Asks for a fix every 10 s, accepts one as often as every 5 s, and prefers high accuracy.
	 */
	protected void createLocationRequest() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	public void checkVersion(String version) {
		checkAppVersion(version);
	}

	@Override
	public void setShared(String key, String value) {
		Log.d("sampleapp", "jsCall_setShared : " + key + ", val : " + value);
		putSharedPref(key, value);
	}

	/**
	 * Called on the exit path in handleBackPress, so session cookies are removed and flushed
	 * before the process ends.
	 */
	public void clearSessionAndSync() {
		cookieManager.removeSessionCookie();
		syncCookies();
	}

	@Override
	public void getCurrentLocation() {
		Log.d("sampleapp", "===> jsCall_getCurrentLocation()");

		String jsMsg = null;
		if (hasLocationPermission()) {
			if (latitude == 0 || longitude == 0) {
				locationRequested = true;
				startLocationUpdates();
			} else {
				jsMsg = "javascript:nativeCall_getCurrentLocation('Y', " + latitude + ", " + longitude + ")";
			}
		} else {
			jsMsg = "javascript:nativeCall_getCurrentLocation('N', " + 0 + ", " + 0 + ")";
		}
		sendJsMessage(jsMsg);
	}

	/**
	 * The page sets these before a file pick. uploadFile reads them when the pick result comes
	 * back, and an empty token means no upload happens.
	 */
	public void setPendingUpload(String submitTypeCode, String reqType, String callbackName, String token) {
		this.submitTypeCode = submitTypeCode;
		this.reqType = reqType;
		this.callbackName = callbackName;
		this.token = token;
	}

	@Override
	public void setPermissionDialog() {
		Log.d("sampleapp", "jsCall_setPermissionDialog");

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Log.d("sampleapp", "GPS 접근 권한 허용");
				sendJsMessage("javascript:nativeCall_setLocationPermission('Y')");
				startLocationUpdates();
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				Log.d("sampleapp", "GPS 접근 권한 거부");
				sendJsMessage("javascript:nativeCall_setLocationPermission('N')");
			}
		};

		TedPermission.Builder tedPermission = TedPermission.with(context)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage("위치 서비스 권한이 필요합니다.")
				.setDeniedMessage("위치 서비스 권한이 없습니다.\n권한 설정 화면으로 이동하시겠습니까?")
				.setGotoSettingButton(true)
				.setGotoSettingButtonText("설정")
				.setPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		tedPermission.check();
	}

	/**
	 * Reached through handler message 0. The alert cannot be cancelled, and confirming notifies
	 * the page through nativeCall_pushAlert.
	 */
	public void showPushAlert(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendJsMessage("javascript:nativeCall_pushAlert()");
					}
				})
				.setCancelable(false)
				.show();
	}

	@Override
	public void copyClipboard(String text) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
		this.showToast("추천코드를 복사하였습니다.", Gravity.CENTER);
	}

	@Override
	public void getSharedPush(String key) {
		String shared = this.getSharedPref(key, "-1");
		JSONObject jsObject = new JSONObject();
		String jsResult;
		if (shared.equals("-1")) {
			try {
				jsObject.put(key, JSONObject.NULL);
				jsResult = "javascript:nativeCall_getSharedPush(" + jsObject.toString() + ")";
			} catch (JSONException e) {
				jsResult = "javascript:nativeCall_getSharedPush(" + "exception: " + e.getMessage() + ")";
			}

		} else {
			try {
				jsObject.put(key, shared);
				jsResult = "javascript:nativeCall_getSharedPush(" + jsObject.toString() + ")";
			} catch (JSONException e) {
				jsResult = "javascript:nativeCall_getSharedPush(" + "exception: " + e.getMessage() + ")";
			}
		}
		this.sendJsMessage(jsResult);
	}

	/**
	 * Reached through handler message 1. Without USE_FINGERPRINT it toasts and tells the page to
	 * continue through nativeCall_permiNext. Otherwise a new helper receives this activity as both
	 * context and listener, and results come back through onStatusChanged.
	 */
	public void startFingerprintAuth() {
		Log.d("sampleapp", "===> startFingerAuthentication()");

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(this, "지문인증 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
			loadUrlOnUiThread("javascript:nativeCall_permiNext()");
			return;
		}

		try {
			BiometricAuthHelper biometricAuthHelper = new BiometricAuthHelper(this, this);
			biometricAuthHelper.startFingerAuth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void removeShared(String key) {
		this.removeSharedPref(key);
	}

	@Override
	public void getLocationPermission() {
		String locationPermission = null;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			locationPermission = "javascript:nativeCall_getLocationPermission('Y')";
		} else {
			locationPermission = "javascript:nativeCall_getLocationPermission('N')";
		}
		sendJsMessage(locationPermission);
	}

	/**
	 * Handles three request codes. Code 3 returns a picked contact to contactCallbackName. Code
	 * 2001 answers the single-URI chooser callback, and code 2002 answers the multi-URI callback,
	 * falling back to the camera URI. The finally block then decides whether to upload: for 2001
	 * and 2002 it stops after forwarding when token is empty, which is a plain page file input.
	 * With a token it resolves the file and uploads it, showing a file-not-found toast and
	 * resetting the pending fields when no URI, path or file exists.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		int intVersion = Build.VERSION.SDK_INT;
		Uri resultUri = null;
		try {
			LogUtil.logDebug(tag, "requestCode : " + requestCode);
			LogUtil.logDebug(tag, "-1 : " + resultCode);
			if (3 == requestCode) {
				if (data != null) {
					if (!TextUtils.isEmpty(contactCallbackName)) {
						Uri result = data.getData();
						Cursor cursor = getContentResolver().query(result, null, null, null, null);
						Toast toast;

						// Only the first row is read. The page gets a one-element array such as
						// [{"name":"Kim","phoneNum":"010..."}]; an empty number shows a no-data
						// toast instead.
						if (cursor.moveToFirst()) {
							String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							JSONObject jsObj = new JSONObject();
							jsObj.put("name", name);
							jsObj.put("phoneNum", phoneNumber);

							JSONArray jsArray = new JSONArray();
							jsArray.put(jsObj);
							if (!TextUtils.isEmpty(phoneNumber)) {
								webView.loadUrl("javascript:" + contactCallbackName + "(" + jsArray.toString() + ")");
							} else {
								toast = Toast.makeText(this, getString(R.string.address_book_error_no_data), Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast.makeText(this, getString(R.string.address_book_error_no_data), Toast.LENGTH_LONG).show();
						}
						cursor.close();
					} else {
						Toast.makeText(this, getString(R.string.address_book_error_no_function_name), Toast.LENGTH_LONG).show();
					}
				}
			} else if (requestCode == 2001) {
				// resultUri is recorded only on success, so a cancelled pick later hits the no-URI
				// branch when a token is set.
				if (resultCode == RESULT_OK) {
					resultUri = data != null ? data.getData() : null;
					if (fileCallbackUri != null) {
						Uri pickedUri = (data != null && resultCode == RESULT_OK) ? data.getData() : null;
						fileCallbackUri.onReceiveValue(pickedUri);
						fileCallbackUri = null;
					}
				}
			} else if (requestCode == 2002) {
				// A camera capture usually returns no data URI, so pendingCameraUri is used and
				// cameraImageFile kept for upload. A returned URI means a picked file, so
				// cameraImageFile is cleared and the path is resolved later.
				if (resultCode == RESULT_OK) {
					if (data == null) data = new Intent();
					if (data.getData() == null) data.setData(pendingCameraUri);
					else cameraImageFile = null;
					resultUri = data.getData();

					try {
						if (fileCallbackUris != null) {
							fileCallbackUris.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
							fileCallbackUris = null;
						}
					} catch (Exception e) {
						LogUtil.logErrorWithTrace(tag, "", e);
						setPendingUpload("", "", "", "");
					}
				} else {
					if (fileCallbackUris != null) {
						fileCallbackUris.onReceiveValue(null);
						fileCallbackUris = null;
					}
					if (fileCallbackUri != null) {
						fileCallbackUri.onReceiveValue(null);
						fileCallbackUri = null;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.logErrorWithTrace(tag, "", e);
			setPendingUpload("", "", "", "");
		} finally {
			// The superclass is called first for the file codes, so it sees every result before
			// the upload decision.
			if (requestCode == 2001 || requestCode == 2002) {
				super.onActivityResult(requestCode, resultCode, data);
				if (TextUtils.isEmpty(token)) {
					return;
				}
			}

			if (3 == requestCode) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			if (resultUri == null) {
				CommonUtil.showShortToast(context, context.getText(R.string.file_not_found).toString());
				setPendingUpload("", "", "", "");
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			// The content URI is turned into a file path with a resolver chosen by API level:
			// below 11, 11 to 18, and 19 and up.
			String filePath = null;
			if (cameraImageFile == null) {
				if (intVersion < 11) filePath = FilePathResolver.getPathLegacy(MainActivity.this, resultUri);
				else if (intVersion < 19)
					filePath = FilePathResolver.getPathHoneycomb(MainActivity.this, resultUri); // Sdk 11~18
				else filePath = FilePathResolver.getPathKitKat(MainActivity.this, resultUri); // Sdk 19~
				if (filePath == null) {
					CommonUtil.showShortToast(context, context.getText(R.string.file_not_found).toString());
					setPendingUpload("", "", "", "");
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}

			// A camera file bypasses path resolution; otherwise the resolved path must name an
			// existing file.
			File uploadFile = cameraImageFile != null ? cameraImageFile : new File(filePath);
			if (uploadFile.exists() == false) {
				CommonUtil.showShortToast(context, context.getText(R.string.file_not_found).toString());
				setPendingUpload("", "", "", "");
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			// The loader stays visible until uploadFile's callback hides it.
			UrlLoader loader = new UrlLoader(context);
			loader.showLoading();
			uploadFile(uploadFile, loader);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Log.d(tag, "onBackPressed");
		try {
			if (webView != null) {
				if (!webView.getUrl().contains("ssl.company.example") &&
						webView.getUrl().contains(".company.example")) {
					LogUtil.logDebug(tag, "javascript:navSideOut();");
					webView.loadUrl("javascript:navSideOut();");
				} else {
					handleBackPress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		if (getIntent() != null) {
			redirectUrl = getIntent().getStringExtra("R_URL");
		}

		bindViews();
		setupWebView();
	}

	@Override
	protected void onResume() {
		if (cookieSyncManager != null) {
			cookieSyncManager.startSync();
		}

		long minutes = (new Date().getTime() - AppConfig.lastLoginTime.getTime()) / 1000 / 60;
		LogUtil.logError(tag, "onResume : " + minutes);

		if (minutes > 105) {
			goHome();
		}

		Log.d("sample", "onResume");
		if (hasLocationPermission()) {
			startLocationUpdates();
		}

		super.onResume();
	}

	@Override
	public void getFingerprintState() {
		JSONObject jsObject = new JSONObject();

		BiometricManager biometricManager = BiometricManager.from(context);
		switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				try {
					jsObject.put("result", Boolean.toString(false)).put("message", "no Support");
				} catch (Exception e) {
					Log.d("sampleapp", "===> json error Exception: " + e.getMessage());
				}
				break;

			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				try {
					jsObject.put("result", Boolean.toString(false)).put("message", "no Enrolled");
				} catch (Exception e) {
					Log.d("sampleapp", "===> json error Exception: " + e.getMessage());
				}
				break;

			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				try {
					jsObject.put("result", Boolean.toString(false)).put("message", "no Secured");
				} catch (Exception e) {
					Log.d("sampleapp", "===> json error Exception: " + e.getMessage());
				}
				break;

			default:
				try {
					jsObject.put("result", Boolean.toString(true)).put("message", "ok");
				} catch (Exception e) {
					Log.d("sampleapp", "===> json error Exception: " + e.getMessage());
				}
				break;
		}
		sendJsMessage("javascript:nativeCall_getFingerprintState(" + jsObject.toString() + ")");
	}

	@Override
	public void getDynamicLink() {
		if (dynamicLink == null) {
			sendJsMessage("javascript:nativeCall_getDynamicLink('0')");
		} else {
			sendJsMessage("javascript:nativeCall_getDynamicLink('" + dynamicLink + "')");
			dynamicLink = null;
		}
	}

	@Override
	public void getRandomDeviceIdWithVisited() {
		String visited = this.getSharedPref("visited", "N");
		String jsMsg = "javascript:nativeCall_getRandomDeviceIdWithVisited('" + this.getDeviceUuid() + "', '" + visited + "')";
		this.sendJsMessage(jsMsg);
	}

	@Override
	protected void onPause() {
		Log.d("sample", "onPause");
		AppConfig.lastLoginTime = new Date();
		if (cookieSyncManager != null) {
			cookieSyncManager.stopSync();
		}
		stopLocationUpdates();
		super.onPause();
	}

	@Override
	public void openUrlWithBrowser(String url, String applicationId) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.putExtra("com.android.browser.application_id", applicationId);
		if (browserIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(browserIntent);
		}
	}

	@Override
	public void startFingerAuthentication() {
		handler.sendEmptyMessageDelayed(1, 500);
	}

	@Override
	public void clearHistory() {
		webView.clearHistory();
	}

	@Override
	public void initFingerAuthCount() {

	}

	/**
	 * Set by pickContact and read in onActivityResult for request 3; an empty value there shows a
	 * missing-function toast.
	 */
	private String contactCallbackName = "";

	/**
	 * Opens the phone-number picker with request code 3, which onActivityResult answers. A launch
	 * failure shows a toast.
	 */
	public void pickContact(String callbackName) {
		try {
			contactCallbackName = callbackName;
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(intent, 3);
		} catch (Exception e) {
			CommonUtil.showToast(context, getString(R.string.address_book_error_pick_contact), Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	/**
	 * Called by ActivityHandler on the main thread. Message 0 shows a push alert from "title" and
	 * "body" with fallback texts, message 1 starts fingerprint auth, and message 2 loads the
	 * bundled URL. Any other code is ignored.
	 */
	public void dispatchMessage(Message msg) {
		int messageId = msg.what;
		switch (messageId) {
			case 0:
				this.showPushAlert(msg.getData().getString("title", "제목"), msg.getData().getString("body", "메세지"));
				break;
			case 1:
				this.startFingerprintAuth();
				break;
			case 2:
				this.loadUrlOnUiThread(msg.getData().getString("url"));
				break;
		}
	}
}
