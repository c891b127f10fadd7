/*
 * Routes a custom-scheme or dynamic-link launch into MainActivity, carrying the deep link to open
 * as the DEEP_LINK extra. onCreate asks Firebase Dynamic Links for pending link data. Without
 * waiting for that lookup, it takes goUrl, or failing that link, from the launch URI's query and
 * stores it in the shared AppConfig.userKey. A successful lookup that finds data overwrites that
 * field with the resolved link minus the site prefix. The completion listener reads the field,
 * starts MainActivity and finishes, so this screen stays open until the lookup answers.
 */
package com.prinenia.ezmobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.LogUtil;
import com.prinenia.ezmobile.web.BaseActivity;
import app.tasks.internal.OnCompleteListener;
import app.tasks.internal.OnFailureListener;
import app.tasks.internal.OnSuccessListener;
import app.tasks.internal.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.Set;

public class SchemeResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logError(tag, "%%%%% onCreate %%%%%");

        // Set once the dynamic link lookup is left to start MainActivity and finish this screen.
        boolean waitsForLink = false;
        try {
            Intent intent = getIntent();
            Uri schemeUri = intent.getData();

            if (schemeUri != null) {
                Set<String> keys = schemeUri.getQueryParameterNames();

                // Firebase Dynamic Links
                Task<PendingDynamicLinkData> dynamicLink = FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent());
                dynamicLink.addOnSuccessListener(SchemeResultActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {

                                // Null data means no dynamic link was found, so AppConfig.userKey
                                // keeps what the query handling set.
                                if (pendingDynamicLinkData != null) {
                                    String firebaseDynamicLinks_deepLink = pendingDynamicLinkData.getLink().toString();
                                    // Here the prefix may occur anywhere in the link, and replace
                                    // strips every occurrence of the http or https site prefix. A
                                    // link made of the prefix plus /event?id=3 leaves /event?id=3
                                    // as the key.
                                    if(firebaseDynamicLinks_deepLink.indexOf("http://benefits.example") > -1) {
                                        firebaseDynamicLinks_deepLink = firebaseDynamicLinks_deepLink.replace("http://benefits.example", "");
                                    } else if(firebaseDynamicLinks_deepLink.indexOf("https://benefits.example") > -1){
                                        firebaseDynamicLinks_deepLink = firebaseDynamicLinks_deepLink.replace("https://benefits.example", "");
                                    }

                                    AppConfig.userKey = firebaseDynamicLinks_deepLink;
                                    LogUtil.logInfo(tag, "Firebase DynamicLink goUrl : " + firebaseDynamicLinks_deepLink);
                                }
                            }
                        })
                        .addOnFailureListener (SchemeResultActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // A failed lookup is only logged; the completion listener still
                                // runs and sends whatever the query handling stored.
                                LogUtil.logDebug(tag, "getDynamicLink:onFailure : " + e);
                            }
                        });

                LogUtil.logInfo(tag, "================= pathSegments =================");
                for(String key : keys) {
                    LogUtil.logInfo(tag, key + " : " + schemeUri.getQueryParameter(key));
                }
                LogUtil.logInfo(tag, "================================================");

                String scheme_key_goUrl = schemeUri.getQueryParameter("goUrl");
                String firebaseDynamicLinks_deepLink = schemeUri.getQueryParameter("link");

                LogUtil.logInfo(tag, "DEEPLINK goUrl : " + scheme_key_goUrl);
                LogUtil.logInfo(tag, "DynamicLink goUrl : " + firebaseDynamicLinks_deepLink);

                Intent intentMainActivity = new Intent(this, MainActivity.class);
                intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // goUrl takes priority over link. When both are empty, AppConfig.userKey keeps
                // whatever value it held before this launch.
                if (!CommonUtil.isEmpty(scheme_key_goUrl)) {
                    LogUtil.logInfo(tag, "goUrl putExtra init,,,,");
                    AppConfig.userKey = scheme_key_goUrl;
                } else if(!CommonUtil.isEmpty(firebaseDynamicLinks_deepLink)) {
                    // Here the prefix is stripped only when the link starts with it. replaceAll
                    // treats the prefix as a regular expression, in which each dot matches any
                    // character.
                    if(firebaseDynamicLinks_deepLink.indexOf("http://benefits.example") == 0) {
                        firebaseDynamicLinks_deepLink = firebaseDynamicLinks_deepLink.replaceAll("http://benefits.example", "");
                    } else if(firebaseDynamicLinks_deepLink.indexOf("https://benefits.example") == 0){
                        firebaseDynamicLinks_deepLink = firebaseDynamicLinks_deepLink.replaceAll("https://benefits.example", "");
                    }
                    LogUtil.logInfo(tag, "link putExtra init,,,,");
                    AppConfig.userKey = firebaseDynamicLinks_deepLink;
                }

                // MainActivity starts once the lookup has answered, with the deep link it may set.
                dynamicLink.addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                    @Override
                    public void onComplete(Task<PendingDynamicLinkData> task) {
                        // The extra takes AppConfig.userKey as it stands when the task completes,
                        // so a link stored by the success listener by then is the one sent.
                        intentMainActivity.putExtra("DEEP_LINK", AppConfig.userKey);

                        startActivity(intentMainActivity);
                        finish();
                    }
                });
                // Reached only when no exception occurred before this point; finishing is then
                // left to onComplete. Otherwise, including when there is no URI, the finally block
                // closes the screen at once.
                waitsForLink = true;
            }
        }
        catch (Exception e) {
            LogUtil.logErrorWithTrace(tag, "### Intent Error ###", e);
        }
        finally {
            if (!waitsForLink) finish();
        }
    }

}
