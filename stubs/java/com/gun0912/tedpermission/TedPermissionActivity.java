// Stand-in for the permission activity of TedPermission (TedPermission), declared in the app's
// manifest as the library's AAR would. It shows the rationale first when one was set, asks for
// the missing permissions, then reports the answer to the listener that check() handed over: the
// denied message (with the go-to-settings button when set) goes with a denial.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class TedPermissionActivity extends Activity {

    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_RATIONALE = "rationale_message";
    static final String EXTRA_DENIED = "denied_message";
    static final String EXTRA_SETTING_BUTTON = "setting_button";
    static final String EXTRA_SETTING_BUTTON_TEXT = "setting_button_text";
    private static final int REQUEST_PERMISSIONS = 10;

    static PermissionListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence rationale = getIntent().getCharSequenceExtra(EXTRA_RATIONALE);
        if (rationale == null) {
            request();
            return;
        }
        // The confirm label is fixed in this stub, while the library lets the app set it through
        // setRationaleConfirmText.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton("확인", (dialog, which) -> request())
                .show();
    }

    private void request() {
        requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            finish();
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        CharSequence deniedMessage = getIntent().getCharSequenceExtra(EXTRA_DENIED);
        if (deniedMessage != null) {
            showDeniedDialog(deniedMessage);
        } else {
            finish();
        }
        if (listener != null) {
            listener.onPermissionDenied(denied);
        }
    }

    private void showDeniedDialog(CharSequence deniedMessage) {
        // The close label is fixed here, unlike the library, where setDeniedCloseButtonText sets
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(deniedMessage)
                .setCancelable(false)
                .setNegativeButton("닫기", (dialog, which) -> finish());
        if (getIntent().getBooleanExtra(EXTRA_SETTING_BUTTON, false)) {
            builder.setPositiveButton(getIntent().getCharSequenceExtra(EXTRA_SETTING_BUTTON_TEXT), (dialog, which) -> {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                finish();
            });
        }
        builder.show();
    }
}
