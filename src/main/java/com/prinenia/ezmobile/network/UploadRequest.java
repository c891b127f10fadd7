/*
 * Builds on JsonRequest for two jobs, checking the app version and uploading one file. Both report
 * through a ResultCallback, either as true with the parsed response or as false with a JSONObject
 * whose "error" key holds the message. checkAppVersion fills url, params and action, and the
 * overridden get then sends a GET or a POST according to action. uploadFile recompresses large JPG
 * or PNG files before sending them as a multipart part named uploadFile. The callback lives in a
 * field, so a second call on the same instance replaces the callback an earlier pending request
 * will use.
 */
package com.prinenia.ezmobile.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.prinenia.ezmobile.util.CommonUtil;
import com.prinenia.ezmobile.util.LogUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadRequest extends ApiRequest {

    public interface ResultCallback {
        public void onResult(boolean success, Object response);
    }

    /**
     * Chooses the send path in get: 10 sends a GET, 20 a POST, and any other value sends nothing.
     */
    private int action = 0;
    private ResultCallback resultCallback = null;

    /**
     * Downsamples in two passes: the first reads only the image bounds, and the second decodes
     * with the chosen inSampleSize. Output goes to a new imageNNN.jpg in cacheDir; null when the
     * image cannot be re-encoded.
     */
    private File compressImage(Context ctx, String filePath, int targetSize) {

        Bitmap bitmap = null;
        File outputFile = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha, so PNG transparency is
            // lost.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true; //이미지를 디코드하지 않고도 작업 가능
            BitmapFactory.decodeFile(filePath, options); //비트맵으로 이미지를 디코딩하지 않고 옵션값만 가져온다.

            // Integer division counts how many times the image exceeds 1440x2560 on each side. For
            // example, 6000x4000 gives widthScale 4 and heightScale 1, so scale is 4 and the image
            // decodes at 1500x1000.
            int widthScale = (options.outWidth / 1440);
            int heightScale = (options.outHeight / 2560);

            int scale = (widthScale > heightScale) ? widthScale : heightScale;
            // Rounds down to a power of two no larger than 8. A scale below 2, including any image
            // inside the bounds, decodes at full size.
            if (scale >= 8) {
                options.inSampleSize = 8;
            } else if (scale >= 4) {
                options.inSampleSize = 4;
            } else if (scale >= 2) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 1;
            }

            options.inJustDecodeBounds = false; //이미지를 디코드
            bitmap = BitmapFactory.decodeFile(filePath, options); //옵션값 적용하여 디코드

            File cacheDir = ctx.getCacheDir();

            // createTempFile already creates the file under a unique name, so the following
            // createNewFile returns false and changes nothing.
            outputFile = File.createTempFile("image", ".jpg", cacheDir);
            outputFile.createNewFile();

            FileOutputStream out = new FileOutputStream(outputFile);
            // Quality 100 keeps full JPEG quality, so any size drop comes from the sample size
            // alone.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

        } catch (Exception e) {
           // Any failure, including a null bitmap from an unreadable file, makes the method return
           // null.
           e.printStackTrace();
           outputFile = null;
        }

        return outputFile;
    }

    @Override
    public void get() {

        switch (action) {
            case 10:
                new JsonRequest(url, params, new RequestListener() {
                    @Override
                    public void onSuccess(Object response) {
                        if (resultCallback != null)
                            resultCallback.onResult(true, response);
                    }

                    @Override
                    public void onError(String message) {
                        try {
                            JSONObject error = new JSONObject();
                            error.put("error", message);
                            if (resultCallback != null)
                                resultCallback.onResult(false, error);
                        } catch (Exception fex) {

                        }
                    }
                }).get();
                break;
            case 20:
                new JsonRequest(url, params, new RequestListener() {
                    @Override
                    public void onSuccess(Object response) {
                        if (resultCallback != null)
                            resultCallback.onResult(true, response);
                    }

                    @Override
                    public void onError(String message) {
                        try {
                            JSONObject error = new JSONObject();
                            error.put("error", message);
                            if (resultCallback != null)
                                resultCallback.onResult(false, error);
                        } catch (Exception fex) {

                        }
                    }
                }).post();
                break;
        }
    }

    public void checkAppVersion(Context ctx, ResultCallback callback) {

        // The endpoint path is appended to a base URL built from an empty client code.
        this.url = CommonUtil.buildUrl("") + "/mw/cuser/appInfo/appVersionView.ez";

        LogUtil.logError(UploadRequest.class.getName(), "AppVersion url : " + url);

        this.resultCallback = callback;

        this.params = new HashMap<>();
        this.params.put("mwAppInfoBean.osType", "20");
        this.params.put("appType", "002");
        action = 10;
        this.get();
    }

    public void uploadFile(Context ctx, String url, Map<String, RequestBody> params, File file, ResultCallback callback) {

        // The extension is taken from the file URI. A null file gives an empty extension, which
        // skips compression.
        String fileExt = file == null ? "" : MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

        // For example, a 6 MB photo.png is re-encoded as a JPEG, so the uploaded name ends in
        // .jpg.
        if ((fileExt.toLowerCase().equals("jpg") || fileExt.toLowerCase().equals("png")) && file.length() > 5000000L) {
            file = compressImage(ctx, file.getAbsolutePath(), 100);
        }
        // A null file at this point, whether passed in or left by failed compression, reports
        // failure with an empty error message before any request is made.
        if (file == null) {
            try {
                JSONObject error = new JSONObject();
                error.put("error", "");
                if (callback != null)
                    callback.onResult(false, error);
                return;
            } catch (Exception error2) {
            }
        }

        this.url = url;
        this.resultCallback = callback;

        MultipartBody.Part mpFile = MultipartBody.Part.createFormData("uploadFile", Uri.encode(file.getName()),
                RequestBody.create(MediaType.parse("*/*"), file));

        // The request goes through upload, which sends mpFile as a multipart post.
        new JsonRequest(this.url, this.params, new RequestListener() {
            @Override
            public void onSuccess(Object response) {
                if (resultCallback != null)
                    resultCallback.onResult(true, response);
            }

            @Override
            public void onError(String message) {
                try {
                    JSONObject error = new JSONObject();
                    error.put("error", message);
                    if (resultCallback != null)
                        resultCallback.onResult(false, error);
                } catch (Exception fex) {

                }
            }
        }).upload(params, mpFile);

    }
}
