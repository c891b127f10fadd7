/*
 * Declares the Retrofit endpoints that ApiRequest uses, each taking its full target through @Url.
 * getService builds a fresh implementation on every call through ApiClient.createService.
 */
package com.prinenia.ezmobile.network;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

public final class ApiServices extends ApiClient {

    public interface ApiService {
        @FormUrlEncoded
        @POST
        Call<ResponseBody> postForm(@Url String url, @FieldMap Map<String, String> params);

        @POST
        Call<ResponseBody> postEmpty(@Url String url);

        /**
         * Each entry of params is appended to the URL as a query parameter.
         */
        @GET
        Call<ResponseBody> getWithQuery(@Url String url, @QueryMap Map<String, String> params);

        @GET
        Call<ResponseBody> getRaw(@Url String url);

        /**
         * The part map and the file part go out as separate multipart sections. ApiRequest.upload
         * passes an empty map here rather than null.
         */
        @Multipart
        @POST
        Call<ResponseBody> postMultipart(@Url String url, @PartMap Map<String, RequestBody> params, @Part MultipartBody.Part files);
    }

    /**
     * The cast holds because createService returns retrofit.create for the same interface class it
     * is given.
     */
    public static ApiService getService() {
        return (ApiService) ApiServices.createService(ApiServices.ApiService.class);
    }
}
