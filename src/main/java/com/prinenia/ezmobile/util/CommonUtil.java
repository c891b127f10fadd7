/*
 * Static helpers for the app: version comparison, toasts and alert dialogs, tracking extra
 * activities that are finished on exit, URL building, JSON reads, and file, gallery or camera
 * picking with permission checks. The dialog methods funnel into two builders, and a button is
 * added only when the caller gives it what that builder needs. openImagePicker shares state with
 * MainActivity: it sets cameraImageFile and pendingCameraUri before it starts a picker with
 * request code 2002. exitApp finishes every tracked activity, then the given one, and ends the
 * process.
 */
package com.prinenia.ezmobile.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.prinenia.ezmobile.MainActivity;
import com.prinenia.ezmobile.config.AppConfig;
import com.prinenia.ezmobile.web.PreferenceStore;
import com.prinenia.ibene.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CommonUtil {
    /**
     * Static list, so tracked activities stay referenced until removeDummyActivity or
     * clearDummyActivities drops them.
     */
    private static ArrayList<Activity> dummyActivities = new ArrayList<Activity>();

    /**
     * Pads each dotted part to four characters with leading spaces, then compares the strings. For
     * example, "1.2" becomes "   1   2" and "1.10" becomes "   1  10"; a space sorts before '1',
     * so 1.2 counts as older. Parts longer than four characters are not cut, so ordering holds
     * only for parts of up to four characters.
     */
    public static boolean isOlderVersion(String currentVersion, String liveVersion) {
        String thisVersion = toPaddedVersion(currentVersion);
        String newVersion = toPaddedVersion(liveVersion);
        return thisVersion.compareTo(newVersion) < 0;
    }

    private static String toPaddedVersion(String version) {
        return padVersionParts(version, ".", 4);
    }

    private static String padVersionParts(String input, String delimiter, int pad) {
        // LITERAL treats "." as a plain dot rather than the regex wildcard.
        Pattern pattern = Pattern.compile(delimiter, Pattern.LITERAL);
        String[] strings = pattern.split(input);

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < strings.length; i++) {
            // "%4s" right-aligns the part, so "7" becomes "   7".
            builder.append(String.format("%" + pad + "s", strings[i]));
        }

        return builder.toString();
    }

    public static void showShortToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String msg, int duration) {
        // Any exception from building or showing the toast is printed and swallowed, so callers
        // never see it.
        try {
            Toast.makeText(context, msg, duration).show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void addDummyActivity(Activity activity) {
        // isEmpty only tests an Activity for null, so null and already-tracked activities are
        // ignored.
        if(isEmpty(activity) || dummyActivities.contains(activity)) return;
        LogUtil.logDebug("CommonUtil", "addDummyActivity >> activity : " + activity.getClass().getSimpleName());
        dummyActivities.add(activity);
    }

    public static void removeDummyActivity(Activity activity) {
        if(!isEmpty(activity) && dummyActivities.contains(activity)) {
            LogUtil.logDebug("CommonUtil", "removeDummyAcitivy >> activity : " + activity.getClass().getSimpleName());
            dummyActivities.remove(activity);
        }
        // Garbage collection is requested whether or not anything was removed.
        System.gc();
    }

    public static AlertDialog showAlert(final Context context, String msg) {
        // The alert cannot be cancelled, and its OK button exits the app, so context must be an
        // Activity for the cast in exitApp.
        return CommonUtil.buildAlertDialog(context,
                context.getString(R.string.common_alert_title_info),
                msg,
                context.getString(R.string.common_alert_btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtil.exitApp(context);
                    }
                },
                false);
    }

    public static void clearDummyActivities() {
        // Every activity is finished first, and the list is cleared only after the loop, so
        // nothing is removed while the iterator is in use.
        Iterator<Activity> iterator = dummyActivities.iterator();
        while(iterator.hasNext()) {
            Activity activity = iterator.next();
            LogUtil.logDebug("CommonUtil", "clearDummyAcitivy >> activity : " + activity.getClass().getSimpleName());
            if(!isEmpty(activity))
                activity.finish();
        }
        dummyActivities.clear();
        System.gc();
    }

    public static AlertDialog buildAlertDialogWithIcon(Context context, int icon, String title, String msg, String okText,
                                                       DialogInterface.OnClickListener listener, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // -1 means no icon; buildAlertDialog and buildDialog always pass it.
        if(icon != -1) builder.setIcon(icon);

        if(!isEmpty(title)) builder.setTitle(title);
        if(!isEmpty(msg)) builder.setMessage(msg);

        builder.setCancelable(isCancelable);
        // A null listener is replaced by one that only dismisses, so the OK button is always
        // present.
        builder.setPositiveButton(okText, (isEmpty(listener)? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        } : listener));

        if(!isCancelable) {
            // consume the search key so it cannot dismiss the dialog
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }

                    return false;
                }
            });
        }

        // show() both creates and displays the dialog, so the returned dialog is already showing.
        return builder.show();
    }

    public static AlertDialog buildAlertDialog(Context context, String title, String msg, String okText, DialogInterface.OnClickListener listener, boolean isCancelable) {
        return buildAlertDialogWithIcon(context, -1, title, msg, okText, listener, isCancelable);
    }

    public static AlertDialog buildDialogWithButtons(Context context, int icon, String title, String msg, String okText, String middleText, String cancelText,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnClickListener middleListener,
                                      DialogInterface.OnClickListener cancelListener,
                                      boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(isCancelable);

        if(icon != -1) builder.setIcon(icon);

        if(!isEmpty(title)) builder.setTitle(title);
        if(!isEmpty(msg)) builder.setMessage(msg);

        // Unlike buildAlertDialogWithIcon, a button is left out when its label is empty or its
        // listener is null.
        if(!isEmpty(okText) && !isEmpty(okListener))
            builder.setPositiveButton(okText, okListener);
        if(!isEmpty(middleText) && !isEmpty(middleListener))
            builder.setNeutralButton(middleText, middleListener);
        if(!isEmpty(cancelText) && !isEmpty(cancelListener))
            builder.setNegativeButton(cancelText, cancelListener);

        return builder.show();
    }

    public static AlertDialog showInfoAlert(Context context, String msg) {
        return buildAlertDialog(context,
                context.getString(R.string.common_alert_title_info),
                msg,
                context.getString(R.string.common_alert_btn_ok),
                null,
                true);
    }

    public static AlertDialog showConfirmDialog(Context context, String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, boolean isCancelable) {
        // The Cancel label and listener go into the neutral slot, and the negative slot gets ""
        // and null, so only OK and a neutral Cancel button appear.
        return buildDialog(context,
                context.getString(R.string.common_alert_title_confirm),
                msg,
                context.getString(R.string.common_alert_btn_ok),
                context.getString(R.string.common_alert_btn_cancel),
                "",
                okListener,
                cancelListener,
                null,
                isCancelable);
    }

    /** 커스텀 버튼명을 지정할 수 있도록... */
    public static AlertDialog showCustomConfirm(Context context, String title, String msg, String okButton, String cancelButton, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, boolean isCancelable) {
        // Same slot layout as showConfirmDialog: cancelButton is shown as the neutral button.
        return buildDialog(context,
                title,
                msg,
                okButton,
                cancelButton,
                "",
                okListener,
                cancelListener,
                null,
                isCancelable);
    }

    public static AlertDialog buildDialog(Context context, String title, String msg, String okText, String middleText, String cancelText,
                          DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener middleListener, DialogInterface.OnClickListener cancelListener, boolean isCancelable) {
        return buildDialogWithButtons(context, -1, title, msg, okText, middleText, cancelText, okListener, middleListener, cancelListener, isCancelable);
    }

    public static void exitApp(Context context) {
        // Tracked activities are finished first, then the given context, which must be an
        // Activity; System.exit then ends the process with status -1.
        CommonUtil.clearDummyActivities();
        ((Activity)context).finish();
        System.exit(-1);
    }

    public static String getLoginUrl() {
        return "https://ssl" + getDomain() + "/mw/cuser/login/appLoginForm_2018.ez?clientCd=ibene";
    }

    public static String buildUrl(String clientCode) {
        String domain = getDomain();
        return CommonUtil.isEmpty(clientCode)?
                String.format("https://ssl%s", domain) :
                String.format("%s%s%s%s", AppConfig.sslEnabled?"https://":"http://", AppConfig.urlPrefix, clientCode, domain);
    }

    public static String getDomain() {
        return ".benefit-mall.example";
    }

    public static String getJsonString(JSONObject json, String key, String defaultValue) {
        try {
            // Gives the default for a null object or an empty string value. A missing key makes
            // org.json's get throw, which is logged and also gives the default. A JSON null is not
            // empty and comes back as the text "null".
            defaultValue = CommonUtil.isEmpty(json) || CommonUtil.isEmpty(json.get(key))? defaultValue : json.get(key).toString();
        } catch(Exception e) {
            Log.e("CommonUtil", "getJsonToString >> " + json + " : " + key);
        }

        return defaultValue;
    }

    public static String getAppPackageName(Context context) {
        return context.getApplicationInfo().packageName;
    }

    public static String getAppDataPath(Context context) {
        // Builds the path from the package name instead of asking the Context for its data
        // directory.
        return "/data/data/" + getAppPackageName(context);
    }

    public static void openImagePicker(Context context, boolean isOnlyImage, boolean isAnyFile) {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                openImagePicker(context, isOnlyImage, isAnyFile);
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Log.e("CommonUtil", "권한없음");
                Toast.makeText(context, context.getResources().getText(R.string.permissions_deny_msg), Toast.LENGTH_SHORT).show();
            }
        };

        // On Android 6.0 and later, a missing permission starts a TedPermission request and
        // returns. When it is granted, onPermissionGranted calls this method again with the same
        // arguments, and the checks then pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                TedPermission.with(context)
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(context.getResources().getString(R.string.permissions_msg))
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                        .check();
                return;
            }
        }

        // 카메라 이미지 파일 초기화
        MainActivity.cameraImageFile = null;

        // isOnlyImage chooses between a picker with no camera (any openable file when isAnyFile,
        // otherwise the image gallery) and the camera branch, where cameraImageFile and
        // pendingCameraUri are set.
        if (isOnlyImage) {
            Intent intent;
            if(isAnyFile){
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            else {
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            Intent chooser = Intent.createChooser(intent, context.getString(R.string.file_upload_title));
            ((Activity) context).startActivityForResult(chooser, 2002);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageRoot = Environment.getExternalStorageDirectory();
            // The name uses only hour, minute and second, so 14:03:09 gives
            // "welfare_140309_camera.jpg". Shots taken at the same time on different days get the
            // same name.
            String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
            String imageFileName = "welfare_" + timeStamp + "_camera.jpg";
            MainActivity.cameraImageFile = new File(imageRoot, imageFileName);

            // From Android 7.0 on, the camera must get a content URI from the FileProvider
            // authority; older versions take a plain file URI.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                MainActivity.pendingCameraUri = FileProvider.getUriForFile(context, "com.prinenia.ibene.fileprovider", MainActivity.cameraImageFile);
            } else {
                MainActivity.pendingCameraUri = Uri.fromFile(MainActivity.cameraImageFile);
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MainActivity.pendingCameraUri);

            if(!isOnlyImage) {
                // 이미지 선택 인텐트 생성
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                Intent chooser = Intent.createChooser(pickIntent, context.getString(R.string.file_upload_title)); // 이미지 선택창에 카메라 인텐트 추가한다.
                // The camera intent is added to the gallery chooser's initial intents, so one
                // chooser offers both, and either result comes back with request code 2002.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { takePictureIntent });
                ((Activity) context).startActivityForResult(chooser, 2002);
            } else {
                ((Activity) context).startActivityForResult(takePictureIntent, 2002);
            }
        }
    }

    public static boolean isEmpty(Object obj) {
        // Only null, an empty List, an empty Map or an empty String count as empty. Any other
        // type, such as an empty Set or array, is empty only when null.
        boolean retval = false;
        if(obj == null) retval = true;
        else if(obj instanceof List && ((List)obj).size() == 0) retval = true;
        else if(obj instanceof Map && ((Map)obj).size() == 0) retval = true;
        else if(obj instanceof String && ((String)obj).length() == 0) retval = true;
        return retval;
    }

    public static boolean isRootedDevice(Context context) {
        // A su binary in the system folders marks a rooted device.
        for (String path : new String[] {"/system/bin/su", "/system/xbin/su"}) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static boolean isDialogShowing(Dialog dialog) {
        return (dialog != null && dialog.isShowing());
    }

    public static void ensureDeviceId(final Context context) {
        // A random UUID is stored only when none is saved yet, so later calls keep the first id.
        if(isEmpty(PreferenceStore.getInstance(context).getUuid()))
            PreferenceStore.getInstance(context).setUuid(UUID.randomUUID().toString());
    }

    public static boolean ensureDirectory(String path){
        LogUtil.logInfo("CommonUtil", "path : " + path);
        File d = new File(path);
        int count = 0;
        // Each pass walks the path one level at a time and calls mkdir on each missing level. At
        // most four passes run. It returns true if the directory already existed or exists after
        // one of the first three passes; after a fourth pass it returns false.
        while(!d.exists()) {
            // For an absolute path like "/a/b", split gives "", "a" and "b", so tempDir goes "",
            // "/a", "/a/b". mkdir on the empty first path just fails and is logged.
            String[] dirs = path.split("/");
            String tempDir = "";
            for(int i=0; i<dirs.length; i++) {
                if(i==0) tempDir = dirs[i];
                else tempDir += "/" + dirs[i];
                File f = new File(tempDir);
                if(!f.exists()) {
                    LogUtil.logError("CommonUtil", f.getAbsolutePath() + " is not exist >> " + f.mkdir());
                } else {
                    LogUtil.logError("CommonUtil", f.getAbsolutePath() + " is exist!!");
                }
                LogUtil.logDebug("CommonUtil", i + " : tempDir : " + tempDir);
            }
            count++;
            if(count > 3) {
                break;
            }
        }

        return count <= 3;
    }
}
