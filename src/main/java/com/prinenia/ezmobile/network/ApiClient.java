/*
 * Builds a Retrofit implementation of the given interface with 20-second connect and read
 * timeouts. Each call creates a new OkHttpClient and Retrofit. The fixed base URL applies only to
 * relative @Url values, since an absolute @Url replaces it.
 */
package com.prinenia.ezmobile.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    protected static Object createService(Class<?> serviceClass) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(20L, TimeUnit.SECONDS);
        httpClient.readTimeout(20L, TimeUnit.SECONDS);

        OkHttpClient client = httpClient.build();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("http://api.example");
        builder.client(client);
        Retrofit retrofit =  builder.build();
        return retrofit.create(serviceClass);
    }
}
