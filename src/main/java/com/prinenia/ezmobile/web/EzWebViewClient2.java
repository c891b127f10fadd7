/*
 * Bridges a WebView-hosted site to the device: it registers a JavaScript object and a download
 * listener on the WebView, intercepts "toapp:" URLs and login-related page loads, and runs the
 * native work they ask for. Bridge calls arrive off the UI thread and are mostly posted through
 * the shared Handler so that WebView and dialog work runs on the thread that built the client.
 * Coupon images arrive as Base64, are written as PNG files, inserted into the media store and
 * announced to the media scanner. File downloads go through a permission check, then an AsyncTask
 * that owns the shared progress dialog from onPreExecute to onPostExecute. Popup windows build a
 * fresh WebView with a new instance of this client, so each popup gets the same bridge and URL
 * handling.
 */
package com.prinenia.ezmobile.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.prinenia.ezmobile.MainActivity;
import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.popup.PopupDialog;
import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.LogUtil;
import com.prinenia.ezmobile.util.StorageUtil;
import com.prinenia.ibene.R;
import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the base client; every override here does its own work first and then defers to the
 * superclass, except shouldOverrideUrlLoading, which returns true without calling it for "toapp:"
 * URLs.
 */
public class EzWebViewClient2 extends EzWebViewClient {

    private final String className = getClass().getName();

    /**
     * Shared between FileDownloadTask's onPreExecute, which creates and shows it, and
     * onPostExecute, which dismisses it, so onPostExecute relies on onPreExecute having run for
     * the same task.
     */
    private ProgressDialog progressDialog;
    private WebView webView;
    /**
     * Created at field initialisation, so it posts to the looper of the thread that constructs
     * this client; bridge methods use it to move work off the JavaScript binding thread.
     */
    public Handler handler = new Handler();
    private Context context;
    /**
     * Set only after the push service accepts the user key binding; once true, later pushUserKey
     * calls are skipped for the life of this client instance.
     */
    private boolean pushKeyRegistered = false;

    /**
     * Casts the context given to the constructor, so it throws ClassCastException whenever the
     * client was built with any context other than MainActivity.
     */
    final MainActivity getMainActivity() {
        return (MainActivity) context;
    }

    /**
     * Registering the bridge and download listener in the constructor means any WebView handed in
     * is ready for page scripts before its first load.
     */
    public EzWebViewClient2(Context context, WebView webView) {
        super(context, webView);

        this.context = context;
        this.webView = webView;

        setupWebView();
    }

    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        // Page scripts reach the JsBridge methods through the global name "ezmobile", e.g.
        // ezmobile.callSaveCoupon(data).
        webView.addJavascriptInterface(new JsBridge(), "ezmobile");
        // Hands every WebView download to whatever app handles a VIEW intent for the URL; user
        // agent, disposition, MIME type and length are not used.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        });
    }

    /**
     * Base64로 인코딩 된 쿠폰 이미지를 디코딩하여 미디어 저장소에 저장
     *
     * @param imageData
     */
    private void saveBase64Image(String imageData) {
        // On API 23 and later all three permissions must already be granted; if any one is
        // missing, the save is deferred to the permission flow and this call ends.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            ) {

                // On a grant the method calls itself again with the same data; the permission
                // check then passes and the save continues past the early return.
                PermissionListener permissionListener = new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        saveBase64Image(imageData);
                    }

                    @Override
                    public void onPermissionDenied(List<String> list) {
                        Log.e(className, "권한없음");
                        // The toast is skipped while the activity is finishing, which avoids
                        // showing UI for a closing screen.
                        if (!((Activity) context).isFinishing()) {
                            Toast.makeText(context, context.getResources().getText(R.string.permissions_deny_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                };

                TedPermission.with(context)
                        .setPermissionListener(permissionListener)
                        .setDeniedMessage(context.getResources().getString(R.string.permissions_msg))
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                        .check();
                // Without this return the image would be written before the user has answered the
                // permission request.
                return;
            }
        }

        // Null or empty data shows the same failure alert as an exception, without touching
        // storage.
        if (!CommonUtil.isEmpty(imageData)) {
            FileOutputStream fos = null;
            try {
                Uri uri = null;
                String dir = "";

                LogUtil.logInfo(className, "Const.MAX_REST_MEMORY_SIZE : 20971520");
                LogUtil.logInfo(className, "imageData.length() : " + imageData.length());
                LogUtil.logInfo(className, "MIN MEMORY : " + (imageData.length() + 20971520));

                // External storage is chosen only when mounted and holding more than the image
                // text length plus 20971520 bytes; e.g. a 100000-character string needs over
                // 21071520 free bytes. Otherwise internal data storage is tried with the same
                // threshold.
                if (StorageUtil.isExternalStorageMounted()
                        && StorageUtil.getExternalStorageAvailableBytes() > (imageData.length() + 20971520)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    dir = AppConfig.storagePath + "/" + context.getApplicationInfo().packageName;
                    LogUtil.logError(className, "MemoryUtil.getAvailableExternalMemorySize() : " + StorageUtil.getExternalStorageAvailableBytes());
                } else if (StorageUtil.getDataStorageAvailableBytes() > (imageData.length() + 20971520)) {
                    uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                    dir = CommonUtil.getAppDataPath(context);
                    LogUtil.logError(className, "MemoryUtil.getAvailableInternalMemorySize() : " + StorageUtil.getDataStorageAvailableBytes());
                }

                // A null uri means neither volume passed the free-space test, so nothing is
                // written and only the alert is shown.
                if (uri == null) {
                    CommonUtil.showInfoAlert(context, "저장공간이 부족합니다.");
                } else {
                    // If the Base64 text decodes but is not a readable image, BitmapFactory
                    // returns null and the compress call throws, landing in the catch with the
                    // failure alert.
                    Bitmap bt_img = decodeBase64(imageData);

                    CommonUtil.ensureDirectory(dir);

                    // The millisecond timestamp prefix keeps names distinct across saves, e.g.
                    // 1700000000000_sampleapp.png, unless two saves fall in the same millisecond.
                    String fileName = System.currentTimeMillis() + "_sampleapp.png";
                    File result = new File(dir + "/" + fileName);

                    result.setWritable(true);

                    fos = new FileOutputStream(result);

                    // PNG is lossless, so the quality value 80 has no effect on the output.
                    bt_img.compress(Bitmap.CompressFormat.PNG, 80, fos);

                    LogUtil.logInfo(className, result.getAbsolutePath() + " : " + result.exists());

                    // The metadata rows point the media store at the file already written on disk;
                    // SIZE reads the file length after compress has written into the still-open
                    // stream.
                    ContentValues values = new ContentValues(7);

                    values.put(MediaStore.Images.Media.TITLE, result.getName());
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, result.getName());
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.ORIENTATION, 0);
                    // From Q on, the media store refuses a written _data path.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.DATA, result.getAbsolutePath());
                    values.put(MediaStore.Images.Media.SIZE, result.length());

                    // The row goes into the external or internal images table matching the storage
                    // volume chosen above, so the two branches stay paired.
                    context.getContentResolver().insert(uri, values);

                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
                    intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
                    intentFilter.addDataScheme("file");
                    context.registerReceiver(mediaScanReceiver, intentFilter);

                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + dir + "/" + fileName)));

                    CommonUtil.showInfoAlert(context, "쿠폰이 저장되었습니다.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logErrorWithTrace(className, "쿠폰 다운로드에 실패하였습니다.", e);
                CommonUtil.showInfoAlert(context, "쿠폰 다운로드에 실패하였습니다.");
            } finally {
                // Closing in finally also covers the exception path, where the stream may have
                // been opened before compress or the insert failed.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Reached only when the image data is null or empty.
            CommonUtil.showInfoAlert(context, "쿠폰 다운로드에 실패하였습니다.");
        }
    }

    /**
     * Logs scanner progress and unregisters itself on the first event that is not a scan-start,
     * keeping the registration alive through STARTED so the later event can still arrive.
     */
    private final BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assumes a non-null action, which holds for the three actions in the filter.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                LogUtil.logInfo(className, "@@@@@@@@@@@@@@@@@@@@@@@@@ ACTION_MEDIA_SCANNER_STARTED @@@@@@@@@@@@@@@@@@@@@@@@@");
            } else {
                if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    LogUtil.logInfo(className, "@@@@@@@@@@@@@@@@@@@@@@@@@ ACTION_MEDIA_SCANNER_FINISHED @@@@@@@@@@@@@@@@@@@@@@@@@");
                } else {
                    LogUtil.logInfo(className, "@@@@@@@@@@@@@@@@@@@@@@@@@ else : " + intent.getAction() + " @@@@@@@@@@@@@@@@@@@@@@@@@");
                }

                // 스캔 시작 알림에서는 등록을 유지하고, 그 외의 알림에서 해제
                context.unregisterReceiver(this);
            }
        }
    };

    final class JsBridge {
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void callSaveCoupon(final String data) {
            LogUtil.logError("JavascriptInterface", "callSaveCoupon");
            // The save is posted because it shows dialogs and may start a permission request,
            // which need the handler's thread rather than the JavaScript binding thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveBase64Image(data);
                }
            });
        }

        /**
         * 웹 history clear
         */
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void clearHistory() {
            LogUtil.logError("JavascriptInterface", "clearHistory");
            // WebView methods must run on the thread that owns the view, which is why the history
            // clear is posted rather than called directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            });
        }

        /**
         * Asks for storage read and write permissions with a rationale and a settings shortcut;
         * only on a grant does it start a FileDownloadTask with the URL and a file name relative
         * to the public Download folder.
         */
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void fileDownMgr(final String url, final String fileName) {
            LogUtil.logError("JavascriptInterface", "fileDownMgr : " + url + ", " + fileName);

            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Log.d("sampleapp", "파일 접근 권한 허용");

                    // A new task is created for each call because an AsyncTask instance can
                    // execute only once.
                    new FileDownloadTask().execute(url, fileName);
                }

                @Override
                public void onPermissionDenied(List<String> list) {
                    Log.d("sampleapp", "프일 접근 권한 거부");
                }
            };

            TedPermission.with(context)
                    .setPermissionListener(permissionListener)
                    .setRationaleMessage("파일을 다운로드하기 위해서는 접근 권한이 필요합니다.")
                    .setDeniedMessage("저장소 접근 권한이 없습니다.\n권한 설정 화면으로 이동하시겠습니까?")
                    .setGotoSettingButton(true)
                    .setGotoSettingButtonText("설정")
                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }

        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void getAppInfo() throws JSONException {
            LogUtil.logError("JavascriptInterface", "getAppInfo");

            final JSONObject jsonAppInfo = new JSONObject();
            jsonAppInfo.put("MODEL_NM", Build.MODEL);
            jsonAppInfo.put("OS_VER", Build.VERSION.RELEASE);
            jsonAppInfo.put("APP_VER", "2.4.0");
            jsonAppInfo.put("PKG_NM", context.getPackageName());
            // ADID carries the stored UUID and DEVICE_TOKEN the stored registration id, both read
            // from PreferenceStore at call time.
            jsonAppInfo.put("ADID", PreferenceStore.getInstance(context).getUuid());
            jsonAppInfo.put("DEVICE_TOKEN", PreferenceStore.getInstance(context).getRegistrationId());
            jsonAppInfo.put("OS_CD", "20");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The reply is asynchronous: the page must define setAppInfo globally before
                    // calling getAppInfo, or the injected call fails in the page.
                    webView.loadUrl("javascript:setAppInfo('" + jsonAppInfo.toString() + "');");
                }
            });
        }

        /**
         * 뒤로가기 처리
         *
         * @param value
         */
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void layoutBack(final String value) {
            LogUtil.logError("JavascriptInterface", "layoutBack : " + value);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the exact string "0" triggers the activity's back handling; any other
                    // value, including null, is ignored.
                    if (TextUtils.equals("0", value)) {
                        getMainActivity().handleBackPress();
                    }
                }
            });
        }

        /**
         * 웹 팝업 처리
         *
         * @param url
         * @param name
         * @param features
         */
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void open(final String url, final String name, final String features) {
            LogUtil.logError("JavascriptInterface", "open");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Delegates to the static openWindow, which builds a popup WebView; name and
                    // features are only logged there.
                    openWindow(context, url, name, features);
                }
            });
        }

        /**
         * 이미지 업로드 처리
         *
         * @param submitTypeCode
         * @param reqType
         * @param callbackName
         * @param token
         */
        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void openFileChooser(final String submitTypeCode, final String reqType, final String callbackName, final String token) {
            LogUtil.logError("JavascriptInterface", "openFileChooser : " + submitTypeCode + ", " + reqType + ", " + callbackName + ", " + token);
            // Only the dialog is shown here; the four arguments are held by the task and stored in
            // the activity once the user picks a source.
            handler.post(new UploadChooserTask(submitTypeCode, reqType, callbackName, token));
        }

        @SuppressLint("JavascriptInterface")
        @JavascriptInterface
        public void pushUserKey(final String userKey) {
            LogUtil.logError("JavascriptInterface", "pushUserKey : " + userKey);
            // The literal text "null" is rejected here because a JavaScript null can arrive as
            // that string; an empty key passes this check and is caught by the isEmpty test inside
            // the posted task.
            if (!"null".equals(userKey) && !pushKeyRegistered) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(userKey)) {
                            // Registration is two-step: the device is registered first, and only
                            // its callback binds the user key as the unique identity, so the
                            // binding never precedes the device registration.
                            FingerPushManager.getInstance(context).setDevice(new NetworkUtility.ObjectListener() {
                                @Override
                                public void onComplete(String resultCode, String resultMsg, JSONObject data) {
                                    //핑거푸시 서버에서 기기 등록이 정상 처리되었으면 기기 고유키에 user_key를 바인딩한다.
                                    FingerPushManager.getInstance(context).setUniqueIdentity(userKey, false, null, new NetworkUtility.ObjectListener() {
                                        @Override
                                        public void onComplete(String resultCode, String resultMsg, JSONObject data) {
                                            //고유키 등록에 성공하면 유저키를 저장한다.
                                            PreferenceStore.getInstance(context).setUserKey(userKey);
                                            // Setting the flag only in the success callbacks means
                                            // failed bindings leave later pushUserKey calls free
                                            // to retry.
                                            pushKeyRegistered = true;
                                            LogUtil.logError("JavascriptInterface", "pushUserKey success : " + resultCode + ", " + resultMsg);
                                        }

                                        @Override
                                        public void onError(String resultCode, String resultMsg) {
                                            LogUtil.logError("JavascriptInterface", "pushUserKey error : " + resultCode + ", " + resultMsg);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String resultCode, final String resultMsg) {
                                    // On device-registration error, only code "504" with a user
                                    // key that differs from the stored one still attempts the
                                    // identity binding; e.g. a "504" with the same stored key does
                                    // nothing further.
                                    String keyNo = PreferenceStore.getInstance(context).getUserKey();
                                    if (resultCode.equals("504") && !TextUtils.equals(userKey, keyNo)) {
                                        FingerPushManager.getInstance(context).setUniqueIdentity(userKey, false, null, new NetworkUtility.ObjectListener() {
                                            @Override
                                            public void onComplete(String resultCode, String resultMsg, JSONObject data) {
                                                //고유키 등록에 성공하면 유저키를 저장한다.
                                                PreferenceStore.getInstance(context).setUserKey(userKey);
                                                pushKeyRegistered = true;
                                                LogUtil.logError("JavascriptInterface", "pushUserKey success : " + resultCode + ", " + resultMsg);
                                            }

                                            @Override
                                            public void onError(String resultCode, String resultMsg) {
                                                LogUtil.logError("JavascriptInterface", "pushUserKey error : " + resultCode + ", " + resultMsg);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // Reached for a "null" key or after a successful registration; it only logs the
                // current flag.
                LogUtil.logError("JavascriptInterface", "isGetPushUserKey : " + pushKeyRegistered);
            }
        }

        /**
         * 업로드 방식 선택 다이얼로그 표시
         */
        final class UploadChooserTask implements Runnable {

            /**
             * Fields copied from the bridge call; the inner listeners read these outer fields
             * directly rather than through their chooserTask reference.
             */
            final String submitTypeCode;
            final String reqType;
            final String callbackName;
            final String token;

            UploadChooserTask(String submitTypeCode, String reqType, String callbackName, String token) {
                this.submitTypeCode = submitTypeCode;
                this.reqType = reqType;
                this.callbackName = callbackName;
                this.token = token;
            }

            @Override
            public void run() {
                // Shows a two-button dialog (file or camera); the final true is passed through to
                // CommonUtil.showCustomConfirm unchanged.
                AlertDialog dialog = CommonUtil.showCustomConfirm(
                        context,
                        context.getString(R.string.file_upload_title),
                        "",
                        context.getString(R.string.file_upload_file),
                        context.getString(R.string.file_upload_camera),
                        new FileChoiceListener(this), new CameraChoiceListener(this),
                        true
                );
                // Cancelling the dialog, e.g. by back press when cancellable, clears the pending
                // upload so a stale callback is not kept.
                dialog.setOnCancelListener(new UploadCancelListener(this));
            }


            final class FileChoiceListener implements DialogInterface.OnClickListener {
                final UploadChooserTask chooserTask;

                FileChoiceListener(UploadChooserTask chooserTask) {
                    this.chooserTask = chooserTask;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker is opened before the pending upload is stored; the activity's
                    // picker result handler is expected to read the stored values when the result
                    // returns.
                    CommonUtil.openImagePicker(context, true, true);

                    // temp 저장
                    getMainActivity().setPendingUpload(submitTypeCode, reqType, callbackName, token);
                }

            }

            final class CameraChoiceListener implements DialogInterface.OnClickListener {
                final UploadChooserTask chooserTask;

                CameraChoiceListener(UploadChooserTask chooserTask) {
                    this.chooserTask = chooserTask;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same flow as the file choice but with false as the second picker argument;
                    // the stored upload parameters are identical.
                    CommonUtil.openImagePicker(context, false, true);
                    // temp 저장
                    getMainActivity().setPendingUpload(submitTypeCode, reqType, callbackName, token);
                }

            }

            final class UploadCancelListener implements DialogInterface.OnCancelListener {
                final UploadChooserTask chooserTask;

                UploadCancelListener(UploadChooserTask chooserTask) {
                    this.chooserTask = chooserTask;
                }

                /**
                 * Four empty strings are written as the cleared state, so the activity must treat
                 * empty values as no pending upload.
                 */
                @Override
                public void onCancel(DialogInterface dialog) {
                    // temp clear
                    getMainActivity().setPendingUpload("", "", "", "");
                }
            }
        }
    }

    /**
     * Takes the URL as params[0] and a file name as params[1], writes the body under the external
     * Download folder and returns the saved path, or an empty string on any failure.
     */
    class FileDownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            int count;
            String filename = null;
            InputStream input = null;
            OutputStream output = null;

            try {

                Log.d("sampleapp", "file url : " + params[0]);
                Log.d("sampleapp", "file name : " + params[1]);

                // The target folder is the public Download directory on the primary external
                // storage, not the per-app directory used for coupons.
                String rootDir = Environment.getExternalStorageDirectory().toString() + "/Download";

                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // 파일 다운로드

                input = new BufferedInputStream(url.openStream(), 8192);

                // The canonical-path check rejects names that resolve outside the Download folder,
                // e.g. "../x.txt" resolves to the storage root and fails the prefix test, while
                // "a/b.pdf" passes.
                filename = rootDir + "/" + params[1];
                String baseDirPath = new File(rootDir).getCanonicalPath();
                String targetPath = new File(filename).getCanonicalPath();
                // Appending the separator to the base stops a sibling such as "Download2/x" from
                // matching the "Download" prefix.
                if (!targetPath.startsWith(baseDirPath + File.separator)) {
                    input.close();
                    throw new IOException("Invalid file name : " + params[1]);
                }
                output = new FileOutputStream(filename);

                byte data[] = new byte[1024];

                // Copies in 1024-byte chunks until read returns -1 at end of stream; an empty body
                // yields an empty file with a success result.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure, including the rejected name, maps to an empty filename, which
                // onPostExecute treats as a failed download.
                Log.e("Error: ", e.getMessage());
                filename = "";
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The return value is the full path, so onPostExecute can rebuild the File and find
            // its extension from it.
            return filename;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String filename) {
            Log.d("sampleapp", "Downloaded : " + filename);

            // Dismissed before branching so the progress dialog closes on both success and
            // failure.
            progressDialog.dismiss();

            if (filename.length() > 0) {

                File file = new File(filename);

                // The MIME type comes from the file extension; an unknown extension gives a null
                // type, which is passed to the intent as is.
                String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_VIEW);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A content URI from FileProvider is used with a read grant so the receiving app
                // can open a file it has no direct access to; the authority must match the
                // provider declared for the app.
                shareIntent.setDataAndType(FileProvider.getUriForFile(context, "com.prinenia.ibene.fileprovider", file), mimetype);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(shareIntent, "사용할 앱 선택"));

            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("확인");
                alert.setMessage("파일 다운로드가 실패하였습니다.").setCancelable(false);
                alert.setPositiveButton("확인", null);
                alert.create().show();
            }
        }

        /**
         * Before starting background thread Show Progress Bar Dialog
         **/
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, which is why the shared progress dialog
            // is created here.
            super.onPreExecute();

            System.out.println("Starting download");
            // Each run replaces the shared progress dialog, so overlapping downloads leave only
            // the latest one reachable for dismissal.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("파일 다운로드중...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }


    /**
     * Static so popup WebViews built in openWindow can apply the same settings; it enables
     * JavaScript, zoom, storage, file and content access, wide viewport and multiple windows.
     */
    @SuppressWarnings("deprecation")
    public static void configureWebSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Scripts cannot open windows without a user gesture, while multiple-window support stays
        // on, so window requests go through the WebChromeClient.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setBlockNetworkLoads(false);
        // Pages loaded from file URLs may read content from any origin.
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setTextZoom(100);
        // Appends ";APP_ANDROID ;webbizz" to the default agent so the server can tell requests
        // from the app apart from a plain browser.
        webSettings.setUserAgentString(new StringBuffer(webSettings.getUserAgentString()).append(";APP_ANDROID ;webbizz").toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, HTTP subresources are loaded inside HTTPS pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // 웹뷰 안에서 안드로이드 로컬 스토리지 사용 가능
        webSettings.setDatabaseEnabled(true);

        // 웹뷰에서 이미지 자동 로딩
        webSettings.setLoadsImagesAutomatically(true);

        // 이미지 로드 막지 않음.
        webSettings.setBlockNetworkImage(false);

        // 웹뷰 안에서 웹 파일 접근 괜찮음
        webSettings.setAllowFileAccessFromFileURLs(true);

        // content 프로토콜 접근 허용
        webSettings.setAllowContentAccess(true);

        // 사용자가 입력한 폼데이터 저장 거부
        webSettings.setSaveFormData(false);
    }

    /**
     * Opens a page in a new WebView shown inside a PopupDialog; the dialog is shown only when the
     * context is a non-finishing Activity.
     */
    public static void openWindow(Context context, String url, String name, String features) {
        LogUtil.logError(EzWebViewClient2.class.getSimpleName(), "open >> url : " + url + ", name : " + name + ", features : " + features);
        // A URL without "://" is treated as a path and prefixed with the host built from the
        // stored client code, e.g. "/a.ez" becomes that host followed by "/a.ez".
        if (!url.contains("://")) {
            url = CommonUtil.buildUrl(PreferenceStore.getInstance(context).getClientCode()) + url;
        }

        // 웹뷰 생성
        WebView webView = new WebView(context);
        // 웹뷰 환경 설정
        configureWebSettings(webView.getSettings());

        webView.setWebChromeClient(new WebChrome(context));
        // The popup gets its own client instance, which registers the "ezmobile" bridge and
        // download listener on the new view.
        webView.setWebViewClient(new EzWebViewClient2(context, webView));

        // Remote debugging of web contents follows the app's debuggable flag, so only debuggable
        // builds can be inspected; the setting is static and affects every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebSettings webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, the renderer keeps bound priority even when the popup is not
            // visible, via the true argument.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // 페이지 로딩
        webView.loadUrl(url);

        // The view is attached to the dialog after loading starts, so the page may already be
        // loading when the dialog appears.
        PopupDialog popDialog = new PopupDialog(context);
        popDialog.attachWebView(webView);

        // The Activity cast throws for a non-Activity context, so callers must pass an Activity.
        if (!((Activity) context).isFinishing()) {
            // 다이얼로그 표시
            popDialog.show();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Switches the shared debug flag off after every completed page load, regardless of which
        // page finished.
        AppConfig.debugEnabled = false;

        LogUtil.logDebug(className, "onPageFinished >> url : " + url);

        String path = "";

        // The path-and-after substring is computed and discarded; a malformed URL is caught and
        // ignored so the superclass call below always runs.
        try {
            URI uri = new URI(url);
            path = uri.getPath();
            path = url.substring(url.indexOf(path));
        } catch (Exception e) {
        }

        super.onPageFinished(view, url);

	}

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The stored client code decides below whether login pages are redirected to the generic
        // login URL or to the client-specific host.
        String clientCode = PreferenceStore.getInstance(context).getClientCode();
        String orgUrl = view.getOriginalUrl() == null ? "" : view.getOriginalUrl();

        LogUtil.logError(className, "onPageStarted >> url : " + url);
        LogUtil.logError(className, "onPageStarted >> orgUrl : " + orgUrl);

        // Clears the stored session token once a page URL contains it anywhere other than as
        // "url=" plus the token; e.g. with token "abc", ".../x?t=abc" clears it while
        // ".../login?url=abc" keeps it.
        if (!CommonUtil.isEmpty(AppConfig.sessionToken) && url.indexOf("url=" + AppConfig.sessionToken) == -1 && url.indexOf(AppConfig.sessionToken) != -1) {
            AppConfig.sessionToken = "";
        }

        // Every redirect below applies only to URLs that contain "/login"; other pages pass
        // straight to the superclass.
        if (url.indexOf("/login") != -1) {
            // With no stored client code, a loginForm.ez load that is neither the app login form
            // nor reached from it is replaced by the generic login URL.
            if (CommonUtil.isEmpty(clientCode)
                    && orgUrl.indexOf("/mw/cuser/login/appLoginForm_2018.ez?clientCd=ibene") == -1
                    && url.indexOf("/mw/cuser/login/appLoginForm_2018.ez?clientCd=ibene") == -1
                    && url.indexOf("/mw/cuser/login/loginForm.ez") != -1) {

                LogUtil.logInfo(className, "!!!!! GO URL_APP_LOGIN : " + url);

                // Stopping the current load before loading the new URL prevents the original login
                // page from finishing behind the redirect.
                url = CommonUtil.getLoginUrl();

                view.stopLoading();

                view.loadUrl(url);
            } else if (url.indexOf("/mw/cuser/login/logout.ez") != -1) {

                // Logout clears cache and history, then has the activity clear the session; the
                // logout page itself keeps loading.
                view.clearCache(true);
                view.clearHistory();

                // 로그아웃
                getMainActivity().clearSessionAndSync();
            } else if (url.indexOf("/mw/cuser/login/appLoginForm_2018.ez?clientCd=ibene") != -1 && !CommonUtil.isEmpty(clientCode)) {
                // A stored client code sends the app login form straight to that client's host,
                // skipping the shared form.
                LogUtil.logInfo(className, "!!!!! GO LOGIN PAGE : " + url);

                url = CommonUtil.buildUrl(clientCode);

                view.stopLoading();

                view.loadUrl(url);
            } else if (url.indexOf("/mw/cuser/login/appLoginForm.ez") != -1) {
                // The older app login form is redirected in both cases: to the generic login URL
                // without a client code, to the client host with one.
                if (CommonUtil.isEmpty(clientCode)) {
                    LogUtil.logInfo(className, "!!!!! GO getAppLoginUrl : " + url);
                    url = CommonUtil.getLoginUrl();
                } else {
                    LogUtil.logInfo(className, "!!!!! GO getClientHost : " + url);
                    url = CommonUtil.buildUrl(clientCode);
                }

                view.stopLoading();

                view.loadUrl(url);
            }
        }

        // The superclass receives the possibly rewritten url, not the one originally started.
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errCode, String description, final String failingUrl) {
        super.onReceivedError(view, errCode, description, failingUrl);
    }

    /**
     * Assumes plain Base64 without a data-URI prefix; the result is null when the bytes are not a
     * decodable image, and malformed Base64 text throws.
     */
    public Bitmap decodeBase64(String base64Str) {
        byte[] decodedString = Base64.decode(base64Str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.logDebug(className, "### shouldOverrideUrlLoading url : " + url);
        // Any URL containing "toapp:" is handled here and never passed to the superclass; unknown
        // commands and parse errors still return true, so the WebView does not navigate.
        if (url.indexOf("toapp:") != -1) {
            try {
                JSONObject jsonData;

                String enc_url = null;
                // The six characters skipped are the length of "toapp:", leaving only the
                // URL-encoded JSON payload after it.
                enc_url = url.substring(url.indexOf("toapp:") + 6);

                // The payload must be URL-encoded JSON with at least a "command" field; "fncName"
                // is read for every command but used only by "1012".
                String dec_url = URLDecoder.decode(enc_url, "UTF-8");

                jsonData = new JSONObject(dec_url);

                String command = CommonUtil.getJsonString(jsonData, "command", "");
                String jsFncName = CommonUtil.getJsonString(jsonData, "fncName", "");

                // Command "1002" resets the client code, clears cache, history and session, then
                // loads the generic login URL with "&clear=true", which assumes that URL already
                // has a query string.
                if ("1002".equals(command)) {
                    // logout
                    PreferenceStore.getInstance(context).setClientCode("");
                    // The empty value written just before is overwritten at once, so the stored
                    // code always ends as this fixed value.
                    PreferenceStore.getInstance(context).setClientCode("ibene");

                    view.clearCache(true);
                    view.clearHistory();

                    getMainActivity().clearSessionAndSync();

                    view.loadUrl(CommonUtil.getLoginUrl() + "&clear=true");

                    return true;

                } else if ("1003".equals(command)) {
                    // Command "1003" stores the given client code and loads that client's login
                    // form; an empty code falls back to the generic login URL instead.
                    String clientCd = CommonUtil.getJsonString(jsonData, "clientCd", "");
                    if (!CommonUtil.isEmpty(clientCd)) {


                        PreferenceStore.getInstance(context).setClientCode(clientCd);

                        // The session token takes priority over the user key as the url parameter;
                        // e.g. with both set, only the session token is appended.
                        url = CommonUtil.buildUrl(clientCd) + "/mw/cuser/login/loginForm.ez";

                        if (!CommonUtil.isEmpty(AppConfig.sessionToken)) {
                            url += "?url=" + AppConfig.sessionToken;
                        } else if (!CommonUtil.isEmpty(AppConfig.userKey)) {
                            url += "?url=" + AppConfig.userKey;
                        }

                    } else {
                        url = CommonUtil.getLoginUrl();

                        // The stop happens only in the fallback branch; the client-specific branch
                        // loads its URL without stopping the current load.
                        view.stopLoading();
                    }

                    view.loadUrl(url);

                    return true;

                } else if ("1004".equals(command)) {

                    // Command "1004" calls the page's appInit with eight single-quoted values in a
                    // fixed order; the page function must accept them in that order.
                    url = "javascript:appInit('"
                            + AppInfo.getDeviceId(context)
                            + "', '"
                            + PreferenceStore.getInstance(context).getRegistrationId()
                            + "', '"
                            + "20"
                            + "', '"
                            + Build.MODEL
                            + "', '"
                            + Build.VERSION.RELEASE
                            + "', '"
                            + context.getPackageName()
                            + "', '"
                            + "2.4.0"
                            + "', '"
                            + PreferenceStore.getInstance(context).getUuid()
                            + "');";

                    view.loadUrl(url);

                } else if ("1008".equals(command)) {
                    // 디코딩하지 않은 원본 문자열에서 이미지 데이터를 읽는다
                    enc_url = url.substring(url.indexOf("toapp:") + 6);

                    // Command "1008" reparses the raw text after "toapp:", not the decoded text,
                    // so this command's payload must be valid JSON without URL decoding.
                    jsonData = new JSONObject(enc_url);

                    // A missing imageData field yields an empty string, which saveBase64Image
                    // answers with the failure alert.
                    String imgData = CommonUtil.getJsonString(jsonData, "imageData", "");

                    saveBase64Image(imgData);

                    return true;
                } else if ("1010".equals(command)) {
                    LogUtil.logDebug(className, "appversion :" + AppInfo.getVersionName(context));
                    // Command "1010" returns the installed version name to the page through
                    // setVersion, then falls through to the final return true.
                    url =
                            "javascript:setVersion('"
                                    + AppInfo.getVersionName(context)
                                    + "');";
                    view.loadUrl(url);


                } else if ("1011".equals(command)) {
                    // Command "1011" is only logged; returning true stops the navigation.
                    LogUtil.logError(className, "############### command : " + command + " ###############");
                    return true;

                } else if ("1012".equals(command)) {
                    // Command "1012" needs a function name for the activity's contact picker to
                    // call back; without one it shows an error toast.
                    if (!TextUtils.isEmpty(jsFncName)) {
                        this.getMainActivity().pickContact(jsFncName);
                    } else {
                        CommonUtil.showToast(context, context.getString(R.string.address_book_error_no_function_name), Toast.LENGTH_LONG);
                    }
                    return true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Commands without their own return, "1004", "1010" and unknown ones, and any
            // exception during parsing all reach this line.
            return true;
        }

        // Only URLs without "toapp:" reach the base client's handling.
        return super.shouldOverrideUrlLoading(view, url);
    }


}
