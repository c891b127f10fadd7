// Stand-in for Firebase Dynamic Links' ShortDynamicLink (Google's link service). With no service
// to shorten it, the short link is the long link DynamicLink.Builder built.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Only the short link is kept; the library's class also gives a preview link and warnings.
 */
public class ShortDynamicLink {

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }
}
