// Stand-in for com.gun0912.tedpermission.TedPermission (TedPermission), only the members the app
// calls. check() reports permissions already granted at once; otherwise it starts
// TedPermissionActivity, which asks for the missing ones and reports the answer.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private PermissionListener listener;
        private CharSequence rationaleMessage;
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

        public Builder setRationaleMessage(CharSequence rationaleMessage) {
            this.rationaleMessage = rationaleMessage;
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
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // With no permissions set, nothing is missing, so this stub reports them granted, and
            // with no listener it reports nothing. TedPermission's own check() throws
            // IllegalArgumentException in both of those cases instead.
            if (missing.isEmpty()) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
                return;
            }
            // The listener can't travel in an Intent: the activity takes it from here.
            TedPermissionActivity.listener = listener;
            context.startActivity(new Intent(context, TedPermissionActivity.class)
                    .putExtra(TedPermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                    .putExtra(TedPermissionActivity.EXTRA_RATIONALE, rationaleMessage)
                    .putExtra(TedPermissionActivity.EXTRA_DENIED, deniedMessage)
                    .putExtra(TedPermissionActivity.EXTRA_SETTING_BUTTON, hasSettingButton)
                    .putExtra(TedPermissionActivity.EXTRA_SETTING_BUTTON_TEXT, settingButtonText));
        }
    }
}
