/*
 * A Handler fixed to the main looper, so anything posted to it runs on the main thread, whichever
 * thread posts it.
 */
package com.prinenia.ezmobile.module.action;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts pending actions on the main thread; cancel() drops every callback and message still
 * waiting.
 */
public class ActionHandler extends Handler {

    public ActionHandler() {
        super(Looper.getMainLooper());
    }

    public void cancel() {
        // A null token matches every callback and message, not only those posted with a null
        // token.
        removeCallbacksAndMessages(null);
    }
}
