/*
 * Shows a full-screen dialog that hosts a WebView supplied by the caller, with a title bar and a
 * close button. The constructor inflates the layout and binds the title, close button and
 * container right away. attachWebView must run before cancel or a back press, because both use the
 * stored web view. The close button, a back press with no history left, and the page's own
 * window.close all end in cancel, which first runs window.close() in the page and then dismisses
 * the dialog.
 */
package com.prinenia.ezmobile.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinenia.ezmobile.web.WebChrome;
import com.prinenia.ibene.R;

public class PopupDialog extends Dialog {

    private Context context;
    private final String logTag = PopupDialog.class.getSimpleName();
    private ImageButton closeButton;
    private TextView titleView;
    private WebView webView;
    private LinearLayout containerLayout;


    public PopupDialog(Context context) {
        // The light, no-title, full-screen theme makes the dialog cover the whole screen without a
        // title bar.
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        this.context = context;
        initViews();


    }

    private void initViews() {
        this.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the attachToRoot flag has no effect, and the inflated root view itself
        // is returned.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.activity_popup, null, true);
        this.setContentView(layout);
        titleView = findViewById(R.id.tv_url);
        closeButton = findViewById(R.id.ibtnClose);
        containerLayout = findViewById(R.id.browserLayout);
    }

    @Override
    public void cancel() {
        // Asks the page to close itself before the dialog is dismissed.
        webView.loadUrl("javascript:window.close();");
        super.cancel();
    }


    public void showTitle(String subject) {
        titleView.setText(subject);
    }

    public void attachWebView(WebView web) {
        this.webView = web;
        //init
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Widens the dialog window to full size, because a dialog window is otherwise sized to its
        // content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        //add
        containerLayout.addView(webView);
        // addView gives the child default layout params, so this value is non-null and can be
        // widened to fill the container.
        ViewGroup.LayoutParams layoutParams = this.webView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.webView.setLayoutParams(layoutParams);
        this.webView.setWebChromeClient(new WebChrome(context) {
            @Override
            public void onCloseWindow(WebView window) {
                PopupDialog.this.cancel();
                super.onCloseWindow(window);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Log.d(logTag, "onReceivedTitle : " + title);
                if(titleView.getText().length() == 0 && title.indexOf("http") == -1) {
                    titleView.setText(title);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:window.close();");
                cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackProcess");
        // The page's own history is used up first; the dialog closes only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            this.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
