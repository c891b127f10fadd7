/*
 * Runs the launch sequence. onCreate sets a default client code when none is stored, keeps the
 * R_URL extra and reports the push extras through checkPush. It then either stops a rooted device
 * with an exit dialog or starts the checks. The checks need a network connection, show a loading
 * dialog and ask the server for the app version, whose answer can change URL settings or demand an
 * update. appVersionChecked and splashImageChecked gate the move on: whichever of the version
 * answer and the one-second timer comes second sends handler message 0. That message looks up a
 * Firebase dynamic link and then starts MainActivity.
 */
package com.prinenia.ezmobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.tasks.internal.OnCompleteListener;
import app.tasks.internal.OnFailureListener;
import app.tasks.internal.OnSuccessListener;
import app.tasks.internal.Task;

import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.network.UploadRequest;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.LogUtil;
import com.prinenia.ezmobile.util.NetworkChecker;
import com.prinenia.ezmobile.web.AppInfo;
import com.prinenia.ezmobile.web.BaseActivity;
import com.prinenia.ezmobile.web.LoadingDialog;
import com.prinenia.ezmobile.web.PreferenceStore;
import com.prinenia.ibene.R;
import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class IntroActivity extends BaseActivity {

    /**
     * Last parsed version response, replaced on each successful answer.
     */
    private JSONObject appInfo;
    /**
     * Set by checkAll once the network is up; retryOrProceed measures elapsed time from it.
     */
    private Date startTime;
    private AlertDialog errorDialog;
    private LoadingDialog progressDialog;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Incremented on each message 1; retryOrProceed stops waiting once it reaches 10.
     */
    private int retryCount = 0;
    /**
     * R_URL extra from the launching intent, copied onto the MainActivity intent when not empty.
     */
    private String deepLinkUrl;

    /**
     * Written from the version callback, the timer and the handler; only appVersionChecked and
     * splashImageChecked decide when to leave, while registrationIdChecked is only logged.
     */
    boolean appVersionChecked	   = false;
    boolean registrationIdChecked  = false;
    boolean splashImageChecked 	   = false;
    boolean isUpdateAvailable      = false;

    /**
     * Registered in onResume for the "registrationComplete" local broadcast; it only flips
     * registrationIdChecked.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            registrationIdChecked = true;
        }
    };

    /**
     * Handler bound to the looper of the thread that creates the activity. Message 0 leaves for
     * MainActivity, 1 retries, -1 runs checkAll unless the error dialog is showing, and 2 marks
     * the splash as done.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            if(msg != null) {
                if (msg.what == 0) {

                    Intent intent = new Intent(context, MainActivity.class);

                    // The dynamic link lookup reads the intent that started this activity. The
                    // success and failure listeners are passed this activity, while the completion
                    // listener, which starts MainActivity, gets no activity or executor argument.
                    FirebaseDynamicLinks.getInstance()
                            .getDynamicLink(getIntent())
                            .addOnSuccessListener(IntroActivity.this, new OnSuccessListener<PendingDynamicLinkData>() {
                                @Override
                                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                    // With null data no DEEP_LINK extra is added and
                                    // AppConfig.userKey is left as it was.
                                    if (pendingDynamicLinkData != null) {

                                        String goUrl = pendingDynamicLinkData.getLink().toString();
                                        LogUtil.logInfo(tag,"Firebase DynamicLink goUrl : "+goUrl);

                                        // Strips whichever of the http or https envUrl prefixes
                                        // the link starts with, leaving the path; e.g. envUrl
                                        // followed by /goods/1 becomes /goods/1. String.replace
                                        // removes every occurrence of the prefix, and a link
                                        // starting with neither keeps its full text.
                                        String envUrl="http://mall.example";
                                        if(goUrl.indexOf(envUrl)!=0){
                                            envUrl="https://mall.example";
                                            if(goUrl.indexOf(envUrl)==0){
                                                goUrl = goUrl.replace(envUrl,"");
                                            }
                                        }else{
                                            goUrl = goUrl.replace(envUrl,"");
                                        }
                                        intent.putExtra("DEEP_LINK",goUrl);
                                        AppConfig.userKey = goUrl;
                                    }
                                }
                            })
                            .addOnFailureListener(IntroActivity.this, new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    LogUtil.logDebug(tag, "getDynamicLink:onFailure : "+e);
                                }
                            })
                            // MainActivity starts once the lookup has answered, so DEEP_LINK goes with it.
                            .addOnCompleteListener(new OnCompleteListener<PendingDynamicLinkData>() {
                                @Override
                                public void onComplete(Task<PendingDynamicLinkData> task) {
                                    startActivity(intent);
                                    finish();
                                }
                            });

                    // R_URL and the flags go on the same intent object that the completion
                    // listener passes to startActivity.
                    if(!TextUtils.isEmpty(deepLinkUrl))
                        intent.putExtra("R_URL", deepLinkUrl);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                } else if (msg.what == 1) {
                    // Each retry tick counts up before re-evaluating, so the tenth tick forces the
                    // move on.
                    retryCount++;
                    retryOrProceed();
                } else if (msg.what == -1) {
                    // A -1 that arrives while the no-connection alert is up does nothing.
                    if(!CommonUtil.isDialogShowing(errorDialog)) {
                        checkAll();
                    }
                } else if (msg.what == 2) {
                    splashImageChecked = true;
                }
            }
        }
    };



    private void checkAll() {
        LogUtil.logDebug(tag, "checkAll!!");

        //////////////////////////////////
        /// 네트워크 확인
        //////////////////////////////////

        if (!NetworkChecker.getInstance().isNetworkAvailable(context)) {
            // Only one no-connection alert shows at a time, and cancelling it exits the app.
            // checkAll returns here before startTime is set or the version request goes out.
            if(!CommonUtil.isDialogShowing(errorDialog)) {
                errorDialog = CommonUtil.showAlert(context, getString(R.string.error_no_connection));
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        CommonUtil.exitApp(context);
                    }
                });
            }
            return;
        }

        startTime = new Date();

        //////////////////////////////////
        /// 체크 로직 시작
        //////////////////////////////////

        if(!CommonUtil.isDialogShowing(progressDialog)) {
            progressDialog = new LoadingDialog(context);
            progressDialog.getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The loading dialog is anchored to the top and pushed down 70% of the display height;
            // e.g. a 2000-pixel-tall display gives y = 1400.
            progressDialog.getWindow().getAttributes().y = (int) (getDisplayHeight() * 0.70f);
            progressDialog.show();
        }
        checkAppVersion();

    }

    /**
     * Returns the display height in pixels, using getSize after Honeycomb and the older getHeight
     * otherwise; the -1 start value is overwritten on both branches.
     */
    private int getDisplayHeight() {
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int height      = -1;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            Point point = new Point();
            display.getSize(point);
            height  = point.y;
        }else {
            height  = display.getHeight();
        }

        return height;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        ImageView introImage = findViewById(R.id.iv_intro);

        // An empty stored client code is replaced by a fixed default.
        if(PreferenceStore.getInstance(context).getClientCode().length() == 0){
            PreferenceStore.getInstance(context).setClientCode("ibene");
        }

        // deepLinkUrl keeps R_URL for handler message 0; msgTag, mode and lCode go to checkPush,
        // whose completion and error callbacks do nothing.
        if(getIntent() != null) {
            deepLinkUrl = getIntent().getStringExtra("R_URL");

            String msgTag   = getIntent().getStringExtra("msgTag");
            String mode     = getIntent().getStringExtra("mode");
            String lCode    = getIntent().getStringExtra("lCode");
            FingerPushManager.getInstance(this).checkPush(msgTag, mode, lCode, new NetworkUtility.ObjectListener() {
                @Override
                public void onComplete(String action, String result, JSONObject obj) {}
                @Override
                public void onError(String error, String message) {}
            });
        }

        ////////////////////////////////////
        /// 루팅 산사람
        ////////////////////////////////////

        if(CommonUtil.isRootedDevice(this)) {
            // A rooted device gets a non-cancelable dialog whose only button sends the task back,
            // finishes and kills the process; no checks or timers are started.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage(getResources().getString(R.string.rooting_message))
                    .setCancelable(false)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moveTaskToBack(true);
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
            alert.create().show();
        } else {
            // Removing pending -1 messages first leaves only one checkAll queued; delay 0 posts it
            // to the handler's queue rather than running it inline.
            handler.removeMessages(-1);
            handler.sendEmptyMessageDelayed(-1, 0);

            // The version answer sets the flag unless it asks for a forced update. This leaves after
            // one second when that answer has come by then; a later answer leaves by itself.
            new Handler().postDelayed(new Runnable() { // 1 초 후에 실행
                @Override
                public void run() {
                    splashImageChecked = true;
                    if(appVersionChecked) {
                        handler.sendEmptyMessageDelayed(0, 0);
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Called from checkAll after the loading dialog is up; any AppConfig changes from the answer
     * are made before message 0 is sent, whichever order the answer and timer arrive in.
     */
    public void checkAppVersion(){
        UploadRequest requestApi = new UploadRequest();
        requestApi.checkAppVersion(this, new UploadRequest.ResultCallback() {
            @Override
            public void onResult(boolean isSuccess, Object result) {
                // Set by any answer. Only a forced-update response clears it.
                appVersionChecked   = true;
                // With isSuccess false the parsing is skipped, but the flag stays set, so a failed
                // request does not hold up the launch.
                if(isSuccess){
                    try {
                        //앱버전조회 통신 결과
                        LogUtil.logDebug(tag, "appversion : " + result.toString());

                        // Only code "0000" is acted on. Any other code is logged with its msg, and
                        // the launch still proceeds.
                        appInfo = new JSONObject(result.toString());
                        //STEP1 : Result Message
                        String rtnMsg = CommonUtil.getJsonString(appInfo, "msg", "") ;

                        //STEP2 : Result Code
                        if("0000".equals(CommonUtil.getJsonString(appInfo, "code", ""))){
                            try{
                                // body arrives as a JSON string inside the response and is parsed
                                // a second time; an absent body gives an empty string, which fails
                                // to parse and lands in the catch below.
                                JSONObject body =  new JSONObject(CommonUtil.getJsonString(appInfo, "body", "")) ;

                                String mobileYn = CommonUtil.getJsonString(body, "mobileYn", "Y") ;  // mobile 사용가능 여부
                                String sslYn    = CommonUtil.getJsonString(body, "sslYn", "N") ; 	// https 사용 여부
                                // mobileYn "N" empties AppConfig.urlPrefix and sslYn "Y" turns on
                                // AppConfig.sslEnabled; missing keys default to "Y" and "N", and
                                // other values leave both as they were.
                                if("N".equals(mobileYn)){
                                    AppConfig.urlPrefix = "" ;
                                }
                                if("Y".equals(sslYn)){
                                    AppConfig.sslEnabled  = true ;
                                }
                                String newVer           = CommonUtil.getJsonString(body, "verionCd", "") ;
                                final String downloadUrl= CommonUtil.getJsonString(body, "downloadUrl", "") ;

                                //강제업데이트 : 앱버전비교
                                isUpdateAvailable = CommonUtil.isOlderVersion(AppInfo.getVersionName(context), newVer);
                                LogUtil.logInfo(tag, "isUpdateAvailable : " + isUpdateAvailable);
                                if (isUpdateAvailable) {
                                    // Clearing the flag keeps this screen under the update dialog.
                                    appVersionChecked   = false ;
                                    // The dialog's OK button opens the trimmed downloadUrl with
                                    // ACTION_VIEW and finishes, while cancel exits the app;
                                    // neither path sends message 0.
                                    CommonUtil.showCustomConfirm(context,
                                        getString(R.string.common_alert_title_info),
                                        getString(R.string.intro_msg_new_app),
                                        getString(R.string.common_alert_btn_ok),
                                        getString(R.string.common_alert_btn_cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Uri uri = Uri.parse(downloadUrl.trim());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                                finish();
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                CommonUtil.exitApp(context);
                                            }
                                        }, false);
                                }
                            }catch (Exception e){
                                // Parse errors are only printed, and the screen proceeds as if the
                                // check passed.
                                e.printStackTrace() ;
                            }
                        }else{
                            LogUtil.logError(tag, rtnMsg);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // An answer after the one-second timer leaves from here.
                if(appVersionChecked && splashImageChecked) {
                    handler.sendEmptyMessageDelayed(0, 0);
                }
            }
        });
    }

    /**
     * Polls once a second. It moves on when both flags are set or after 10 retries; otherwise it
     * re-posts message 1 after 1000 ms, replacing any pending one.
     */
    public void retryOrProceed() {

        LogUtil.logError(tag, "=====> appVersionChecked : " + appVersionChecked);
        LogUtil.logError(tag, "=====> registrationIdChecked : " + registrationIdChecked);
        LogUtil.logError(tag, "=====> splashImageChecked : " + splashImageChecked);
        LogUtil.logError(tag, "=====> retryCount : " + retryCount);

        // E.g. with retryCount 3 and splashImageChecked false it re-posts message 1; with
        // retryCount 10 it leaves regardless of the flags.
        if ((retryCount >= 10) || (appVersionChecked && splashImageChecked)) {

            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // If less than 10000 ms have passed since startTime, message 0 goes out after a
            // further 1000 ms; e.g. 4000 ms elapsed gives a one-second wait, and 12000 ms gives
            // none. Pending 0 messages are removed first so only one launch is queued.
            long time = 10000L;
            long compareTime = new Date().getTime() - startTime.getTime();
            handler.removeMessages(0);
            if (time > compareTime) {
                handler.sendEmptyMessageDelayed(0, 1000);
            } else {
                LogUtil.logDebug(tag, "delay : 0");
                handler.sendEmptyMessageDelayed(0, 0);
            }

        } else {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    @Override
    protected void onPause() {
        // registrationReceiver is registered in onResume and unregistered here, keeping the two
        // calls paired across each resume and pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only registrationIdChecked changes on this broadcast, and the receiver misses any
        // broadcast sent while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
    }

}
