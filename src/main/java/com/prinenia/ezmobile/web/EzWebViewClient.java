/*
 * Drives a WebView's page loading. It shows a cancelable loading spinner from page start to page
 * finish and flushes cookies when a page finishes. For each URL the WebView navigates to, it
 * decides whether the WebView loads it or it goes to another app. http, https and javascript: URLs
 * mostly stay in the WebView. Any other scheme is parsed as an intent URI and started as an
 * activity, falling back to a market page or an install prompt when no app handles it. Load
 * errors, SSL errors and a killed renderer are each turned into a redirect, a user prompt or an
 * activity restart.
 */
package com.prinenia.ezmobile.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("TryWithIdenticalCatches")
public class EzWebViewClient extends WebViewClient
{
	private final String TAG = getClass().getSimpleName();

	/**
	 * One dialog per client, shown and hidden around every page load; cancelling it stops the
	 * current load.
	 */
	private LoadingDialog	loadingDialog;        // 로딩 다이얼로그
	private WebView 		webView;              // 웹뷰
	private Context 		context;              // 컨텍스트


	public EzWebViewClient(Context context, WebView webView)
	{
		this.context = context;
		this.webView = webView;

		// Cancelling the spinner with the back key stops the WebView's current load; the null
		// check covers a client built without a view.
		this.loadingDialog = new LoadingDialog(context, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(EzWebViewClient.this.webView != null)
					EzWebViewClient.this.webView.stopLoading();
			}
		});
		// Both LoadingDialog constructors set the dialog non-cancelable, so without this the back
		// key could never reach the cancel listener above.
		this.loadingDialog.setCancelable(true);
	}

	/**
	 * URL 에서 실행할 앱의 패키지명을 추출한다.
	 */
	private String extractPackage(String url)
	{
		String	work	= "";
		String	pkg1	= findGroup(url, "package=([^;]*);");
		String	pkg2	= findGroup(url, "pkg=(.*)");
		String	pkg3	= findGroup(url, ";package=([^;]*)");

		// When both package forms match, the ;package= form wins over the package=...; form.
		if (!CommonUtil.isEmpty(pkg3)) {
			pkg1 = pkg3;
		}

		if (CommonUtil.isEmpty(pkg1) && CommonUtil.isEmpty(pkg2)) {
			return work;
		} else if (!CommonUtil.isEmpty(pkg1)) {
			work = pkg1;
		} else {
			work = pkg2;
		}

		return work;
	}

	private String findGroup(String url, String patternStr)
	{
		String		result	= "";
		// The pattern is compiled on every call, and only the first group of the first match is
		// returned.
		Pattern		pattern	= Pattern.compile(patternStr);
		Matcher		matches	= pattern.matcher(url);

		if (matches.find()) {
			result = matches.group(1);
		}
		return result;
	}

	private boolean isWebScheme(String url)
	{
		if(url.toLowerCase().startsWith("http://") ||
				url.toLowerCase().startsWith("https://") ||
				url.toLowerCase().startsWith("javascript:")) {
			return true;
		}

		return false;
	}

	/**
	 * ISP 설치
	 */
	private void showIspInstallDialog()
	{
		CommonUtil.showCustomConfirm(
				context
				, "알림"
				, "모바일 ISP 어플리케이션이 설치되어 있지 않습니다. "	+ "\n"
						+ "설치를 눌러 진행 해 주십시요."	+ "\n"
						+ "취소를 누르면 결제가 취소 됩니다.", "설치", "취소"
						, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if(webView != null)
									webView.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
							}
						}

						, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CommonUtil.showShortToast(context, "(-1)결제를 취소 하셨습니다.");
							}
						}, false);
	}

	/**
	 * 웹 스킴이 아닌 URL 을 외부 앱으로 실행하고, 앱이 없으면 마켓으로 안내한다.
	 */
	public boolean launchIntentUrl(WebView view, String url)
	{
		// Web-scheme URLs are skipped here, and the method returns false whatever happens inside.
		if (!isWebScheme(url)) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// The browsable category plus the cleared component and selector mean the target
				// is resolved only among apps that accept browsable links, not from a component
				// named in the URI.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				// setFlags replaces any flags parsed from the URI with NEW_TASK alone.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} catch (android.content.ActivityNotFoundException e) {
				LogUtil.logErrorWithTrace(TAG, e.getMessage(), e);

				// 모바일 ISP 앱의 설치를 안내한다.
				if (url.startsWith("ispmobile://")) {
                    // Steps the WebView back off the page that raised the ispmobile scheme before
                    // offering the install.
                    view.goBack();
					showIspInstallDialog();
				} else {
                    try {
                        String packageName = extractPackage(url);
                        Intent marketLaunch;

                        // Market fallback order: an explicit package from the URL first, then two
                        // fixed package ids chosen by URL prefix or by a scheme= marker. If none
                        // applies, nothing is opened.
                        if (!CommonUtil.isEmpty(packageName)) {
                            marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Uri.encode(packageName)));
                            context.startActivity(marketLaunch);

                        }
                        else if( url.startsWith("intent:kakao") || url.startsWith("kakao")) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.kakao.talk")));
                        }
                        else if( url.contains("scheme=line")) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "jp.naver.line.android")));
                        }
                    } catch (Exception anfe) {
                        LogUtil.logErrorWithTrace(TAG, "ActivityNotFoundException >> " + anfe.getMessage(), anfe);
                    }
                }
			} catch (Exception e) {
				LogUtil.logInfo(TAG, url+" 로딩중 오류 발생");
			}
		}

		return false;
	}

	/**
	 * 로딩 다이얼로그 Hide
	 */
	public void hideLoading()
	{
		// Dismisses only while the dialog is showing and the context, which must be an Activity,
		// is not finishing.
		if(loadingDialog.isShowing()) {
			if(!((Activity)context).isFinishing()){
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * 로딩 다이얼로그 Show
	 */
	public void showLoading()
	{
		// The guard keeps repeated page starts, such as redirects, from calling show again on a
		// visible dialog.
		if(!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	/**
	 * 페이지 로딩 완료시 호출
	 */
	@Override
	public void onPageFinished(WebView view, String url)
	{
		// Before Lollipop, cookies are persisted through CookieSyncManager; later versions use
		// CookieManager.flush.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }

		hideLoading();

		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		showLoading();

		super.onPageStarted(view, url, favicon);
	}

	/**
	 * 로딩 오류 시 외부 앱을 실행하거나 안내 페이지로 이동한다.
	 */
	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtil.logError(TAG, "onReceivedError : " + errorCode + " : " + description + " : " + failingUrl);

		super.onReceivedError(view, errorCode, description, failingUrl);
        hideLoading();

        // The default target replaces the failed page with a blank one after the external app has
        // been launched.
        String newUrl = "about:blank";

        if (isWebScheme(failingUrl) || CommonUtil.isEmpty(extractPackage(failingUrl))) {  // 스킴이 웹이거나 실행할 패키지가 없는 경우
            view.stopLoading();
            newUrl = CommonUtil.buildUrl(PreferenceStore.getInstance(context).getClientCode()) + "/cuser/common/hasNoActionWarn.ez";
        } else {
            launchIntentUrl(view, failingUrl);
        }

        view.loadUrl(newUrl);
    }

	@Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        try
        {
			Log.e(TAG, "onReceivedSslError : " + view.getUrl());

        	// 웹페이지가 인증서 에러인 경우 보여줌
			Log.e(TAG, "!!!!!!!!!!!!!!!!!! error >> " +error.getPrimaryError());

			// super is not called, so the load waits until the dialog's OK or Cancel button calls
			// proceed or cancel on the handler.
			new SslWarningDialog(handler, context).show();
        }
    	catch(Exception e)
    	{
    		LogUtil.logErrorWithTrace(TAG, "!!!!!!!!!!!!!!!!!! error >> " + error.getPrimaryError(), e);
    	}

    }

	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true after removing and destroying the view and recreating the activity
			// keeps the app running. For a real crash, false lets the platform end the process.
			if (!detail.didCrash()) {
				// Renderer was killed by the system to reclaim memory.
				System.out.println("MY_APP_TAG System killed the WebView rendering process " +
						"to reclaim memory. Recreating...");

				// The dead WebView is removed and destroyed, and the screen recreated with a new one.
				if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
				view.destroy();
				((Activity) context).recreate();
				return true; // The app continues to run.
			}

			// Renderer crashed.
			System.out.println("MY_APP_TAG onRenderProcessGone. crash...");
			return false;
	}

	/**
	 * 해설 : 스킴 체크 후 웹뷰 로딩 처리
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		LogUtil.logInfo(TAG, "shouldOverrideUrlLoading : " + url);

		// Starts as true so that non-web schemes stay out of the WebView once launchIntentUrl has
		// handed them off.
		boolean isOverRide = true;
		if(isWebScheme(url)) 
		{
			LogUtil.logInfo(TAG, "Validated URL : " + url);
			// This one page is loaded explicitly and false is returned for it.
			if("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp".equals(url))
			{
				view.loadUrl(url);
				isOverRide = false;
			}
			else
			{
				// URLs containing either marker open in an external viewer, after which the page
				// runs self.close(). If the launch fails, a toast is shown and the WebView loads
				// the URL itself.
				if (url.indexOf("goOutLink") > -1 || url.indexOf("youtube.com") > -1) {
					try {
						LogUtil.logInfo(TAG, "앱 외부 이동 : " + url);

						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);

						view.loadUrl("javascript:self.close();");
						isOverRide = true;
					} catch (Exception e) {
						CommonUtil.showShortToast(context, url + " 로딩중 오류 발생");
						LogUtil.logInfo(TAG, url + " 로딩중 오류 발생");
						isOverRide = false;
					}
				} else {
					// Other web URLs take the default decision, which lets the WebView load them.
					isOverRide = super.shouldOverrideUrlLoading(view, url);
				}
			}
		}
		else
		{
			LogUtil.logError(TAG, "shouldOverrideUrlLoading etc : " + url);

			launchIntentUrl(view, url);
		}

		return isOverRide;
	}
}
