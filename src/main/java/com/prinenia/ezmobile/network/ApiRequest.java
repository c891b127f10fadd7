/*
 * Base request holding a URL, string parameters and a Retrofit callback, which subclasses fill in
 * before calling get, post or upload. Each send method picks a service call by whether parameters
 * are present and enqueues it, so the callback runs asynchronously. A null or empty params map
 * means no query string or form body is sent.
 */
package com.prinenia.ezmobile.network;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

    /**
     * JsonRequest reports to this listener. onSuccess receives either a parsed JSON object or the
     * raw body string, and onError receives a text message.
     */
    public interface RequestListener {
        public void onSuccess(Object response);

        public void onError(String message);
    }

    public String url;
    public Map<String, String> params;

    /**
     * Must be set before any send method is called, because each one hands it straight to enqueue.
     */
    public Callback<ResponseBody> callback;

    public void get() {
        Call<ResponseBody> call;
        if (params != null && params.size() > 0) {
            call = ApiServices.getService().getWithQuery(url, params);
        } else {
            call = ApiServices.getService().getRaw(url);
        }
        call.enqueue(callback);
    }

    public void post() {
        Call<ResponseBody> call;
        if (params != null && params.size() > 0) {
            call = ApiServices.getService().postForm(url, params);
        } else {
            call = ApiServices.getService().postEmpty(url);
        }
        call.enqueue(callback);
    }

    /**
     * Files or uploadParams go as a multipart post. With neither, postForm is sent with this.params
     * instead.
     */
    public void upload(Map<String, RequestBody> uploadParams, MultipartBody.Part files) {
        Call<ResponseBody> call;
        if (files != null || (uploadParams != null && uploadParams.size() > 0)) {
            call = ApiServices.getService().postMultipart(url, uploadParams != null ? uploadParams : new HashMap<String, RequestBody>(), files);
        } else {
            call = ApiServices.getService().postForm(url, this.params);
        }
        call.enqueue(callback);
    }
}
