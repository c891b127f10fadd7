/*
 * Keeps the running Application in a static field set during onCreate, so getInstance returns null
 * before the framework creates it. getBaseUrl builds the server address from the stored client
 * code, and clear empties the session fields in AppConfig.
 */
package com.prinenia.ezmobile.common.app;

import android.app.Application;

import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.web.PreferenceStore;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public String getBaseUrl() {
        return CommonUtil.buildUrl(PreferenceStore.getInstance(this).getClientCode());
    }

    /**
     * Puts the session state in AppConfig back to its first values.
     */
    public void clear() {
        AppConfig.sessionToken = "";
        AppConfig.userKey = "";
        AppConfig.deepLinkPath = "";
        AppConfig.exitPending = false;
    }

}
