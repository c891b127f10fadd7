package com.prinenia.ezmobile.network;

import e.a0;
import e.c0;
import e.v;

import java.util.Map;

public class ApiRequest {

    public interface RequestListener {
        public void onSuccess(Object response);

        public void onError(String message);
    }

    public String url;
    public Map<String, String> params;

    /**
     * Must be set before get, post or upload are called; JsonRequest assigns it in its
     * constructor.
     */
    public g.d_2<c0> callback;

    /**
     * Null and empty params both take the parameterless call.
     */
    public void get() {
        g.b_2<c0> call;
        if (params != null && params.size() > 0) {
            call = ApiServices.getService().getWithQuery(url, params);
        } else {
            call = ApiServices.getService().getRaw(url);
        }
        call.R(callback);
    }

    public void post() {
        g.b_2<c0> call;
        if (params != null && params.size() > 0) {
            call = ApiServices.getService().postForm(url, params);
        } else {
            call = ApiServices.getService().postEmpty(url);
        }
        call.R(callback);
    }

    /**
     * Without uploadParams the files are dropped, and postForm is sent with this.params instead.
     */
    public void upload(Map<String, a0> uploadParams, v.b_2 files) {
        g.b_2<c0> call;
        if (uploadParams != null && uploadParams.size() > 0) {
            call = ApiServices.getService().postMultipart(url, uploadParams, files);
        } else {
            call = ApiServices.getService().postForm(url, this.params);
        }
        call.R(callback);
    }
}
