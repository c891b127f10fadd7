/*
 * Declares no fields or methods; only its constructor, taking a context, is defined.
 */
package com.prinenia.ezmobile.web2;

import android.content.Context;

/**
 * The page's analytics bridge, added to the WebView as "AnalyticsWebInterface".
 */
public class AnalyticsInterface {

    public AnalyticsInterface(Context context) {
    }
}
