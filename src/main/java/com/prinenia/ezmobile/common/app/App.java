package com.prinenia.ezmobile.common.app;

import android.app.Application;

/**
 * Holds one static App reference shared process-wide, read through getInstance.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public String getBaseUrl() {
        throw null;
    }

}
