// Stand-in for com.gun0912.tedpermission.TedPermission (TedPermission), only the members the app
// calls. It cannot ask for permissions without the activity's cooperation, so check() reports the
// ones already granted, or shows the denied message and reports the missing ones as denied.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private PermissionListener listener;
        private CharSequence deniedMessage;
        private boolean hasSettingButton;
        private CharSequence settingButtonText = "Setting";
        private String[] permissions = new String[0];

        Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        // The library shows this before asking; the stand-in never asks, so it is not shown.
        public Builder setRationaleMessage(CharSequence rationaleMessage) {
            return this;
        }

        public Builder setDeniedMessage(CharSequence deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public Builder setGotoSettingButton(boolean hasSettingButton) {
            this.hasSettingButton = hasSettingButton;
            return this;
        }

        public Builder setGotoSettingButtonText(CharSequence settingButtonText) {
            this.settingButtonText = settingButtonText;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public void check() {
            List<String> denied = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            if (denied.isEmpty()) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
                return;
            }
            if (deniedMessage != null && context instanceof Activity
                    && !((Activity) context).isFinishing()) {
                showDeniedDialog();
            }
            if (listener != null) {
                listener.onPermissionDenied(denied);
            }
        }

        private void showDeniedDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(deniedMessage)
                    .setCancelable(false)
                    .setNegativeButton("닫기", null);
            if (hasSettingButton) {
                builder.setPositiveButton(settingButtonText, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                });
            }
            builder.show();
        }
    }
}
