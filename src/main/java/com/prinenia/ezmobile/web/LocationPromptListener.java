/*
 * Handles the allow button of the in-app location consent dialog by starting an Android runtime
 * request for fine location. It keeps the WebChrome, whose context hosts the request, along with
 * the WebView geolocation callback and origin. The LocationPermissionListener it creates reads
 * those two fields to answer the page.
 */
package com.prinenia.ezmobile.web;

import android.Manifest;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

class LocationPromptListener implements DialogInterface.OnClickListener {
    final WebChrome webChrome;
    final GeolocationPermissions.Callback callback;
    final String origin;

    LocationPromptListener(WebChrome webChrome, GeolocationPermissions.Callback callback, String origin) {
        this.webChrome = webChrome;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PermissionListener permissionListener = new LocationPermissionListener(this);

        // When the permission is refused, the library shows the denied message with a button that
        // leads to the app's settings screen.
        TedPermission
                .with(webChrome.context)
                .setPermissionListener(permissionListener)
                .setRationaleMessage("위치 서비스 권한이 필요합니다.")
                .setDeniedMessage("위치 서비스 권한이 없습니다.\n권한 설정 화면으로 이동하시겠습니까?")
                .setGotoSettingButton(true)
                .setGotoSettingButtonText("설정")
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                .check();
    }
}
