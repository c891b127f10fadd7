/*
 * Reports the result of the runtime fine-location request back to the web page's pending
 * geolocation request, using the callback and origin held by the LocationPromptListener that
 * created it.
 */
package com.prinenia.ezmobile.web;

import android.util.Log;

import com.gun0912.tedpermission.PermissionListener;

import java.util.List;

class LocationPermissionListener implements PermissionListener {
    final LocationPromptListener promptListener;

    LocationPermissionListener(LocationPromptListener promptListener) {
        this.promptListener = promptListener;
    }

    @Override
    public void onPermissionGranted() {
        Log.d("BenefitsApp", "GPS 접근 권한 허용");

        // Grants and remembers the grant for this origin; the denial below refuses without
        // remembering, so the page can ask again.
        promptListener.callback.invoke(promptListener.origin, true, true);
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        Log.d("BenefitsApp", "GPS 접근 권한 거부");

        promptListener.callback.invoke(promptListener.origin, false, false);
    }
}
