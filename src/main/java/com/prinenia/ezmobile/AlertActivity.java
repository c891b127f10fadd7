/*
 * Acts as a pass-through screen. On create it wakes the device and shows over the lock screen,
 * then reads the R_URL extra. It starts MainActivity when one of the app's tasks has a base
 * activity whose short class name contains "MainActivity", or IntroActivity otherwise, and then
 * finishes. onNewIntent repeats that routing inside a try that reports any exception to
 * Crashlytics. dismissDialog is shared by isFinishing and onDestroy to close the dialog field.
 */
package com.prinenia.ezmobile;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.prinenia.ezmobile.util.LogUtil;
import com.prinenia.ezmobile.web.BaseActivity;
import com.prinenia.ibene.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class AlertActivity extends BaseActivity {
    private AlertDialog dialog = null;

    /**
     * Any isFinishing() query closes the dialog as a side effect before answering.
     */
    @Override
    public boolean isFinishing() {
        dismissDialog();
        return super.isFinishing();
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen instead of the default handling.
        finish();
    }

    private void dismissDialog() {
        // Exceptions from dismissing are recorded to Crashlytics and swallowed; the reference is
        // cleared only after a showing dialog is dismissed.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the screen appear over the keyguard, wake the display and blur whatever
        // lies behind.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        setContentView(R.layout.activity_alert);

        String r_url = getIntent().getStringExtra("R_URL");
        Intent intent = new Intent(this, IntroActivity.class);

        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        // From Android M, getAppTasks lists this app's own tasks; older versions read up to five
        // running tasks with getRunningTasks(5).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> taskList = am.getAppTasks();
            for(ActivityManager.AppTask task : taskList) {
                LogUtil.logError(tag, task.getTaskInfo().baseActivity.getShortClassName());
                // The loop does not stop at a match, but a match in any task switches the target;
                // e.g. a short class name ".MainActivity" contains the text and picks
                // MainActivity, while ".IntroActivity" leaves IntroActivity.
                if(task.getTaskInfo().baseActivity.getShortClassName().contains("MainActivity")){
                    intent = new Intent(this, MainActivity.class);
                }
            }
        }else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(5);
            for(ActivityManager.RunningTaskInfo task : taskInfo) {
                LogUtil.logError(tag, task.baseActivity.getShortClassName());
                if(task.baseActivity.getShortClassName().contains("MainActivity")){
                    intent = new Intent(this, MainActivity.class);
                }
            }
        }

        intent.putExtra("R_URL", r_url);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target on the stack and
        // delivers the extra through its onNewIntent rather than creating a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        // Finishing right after startActivity keeps this screen out of the back stack.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            String r_url = getIntent().getStringExtra("R_URL");
            Intent intentNew = new Intent(this, IntroActivity.class);

            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<ActivityManager.AppTask> taskList = am.getAppTasks();
                for(ActivityManager.AppTask task : taskList) {
                    LogUtil.logError(tag, task.getTaskInfo().baseActivity.getShortClassName());
                    if(task.getTaskInfo().baseActivity.getShortClassName().contains("MainActivity")){
                        intentNew = new Intent(this, MainActivity.class);
                    }
                }
            }else {
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(5);
                for(ActivityManager.RunningTaskInfo task : taskInfo) {
                    LogUtil.logError(tag, task.baseActivity.getShortClassName());
                    if(task.baseActivity.getShortClassName().contains("MainActivity")){
                        intentNew = new Intent(this, MainActivity.class);
                    }
                }
            }

            intentNew.putExtra("R_URL", r_url);
            intentNew.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentNew);
            finish();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();

        super.onDestroy();
    }
}
