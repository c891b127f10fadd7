// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), Google's link service,
// which can't be reached here. A received link is read straight from the intent's data Uri, and
// built links are left long (see DynamicLink.Builder).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.tasks.internal.Task;
import app.tasks.internal.TaskCompletionSource;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    /**
     * Succeeds with the intent data's `link` query parameter as the deep link, or with null data
     * when the intent carries none.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Only the link query parameter is read here; unlike the library, no short link is
        // resolved through the Dynamic Links service, and the task is already complete when
        // returned.
        Uri data = intent != null ? intent.getData() : null;
        String link = data != null && data.isHierarchical() ? data.getQueryParameter("link") : null;
        TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
        source.setResult(TextUtils.isEmpty(link) ? null : new PendingDynamicLinkData(Uri.parse(link)));
        return source.getTask();
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
