package com.prinenia.ezmobile.network;

import e.w;

import g.m;

import java.util.concurrent.TimeUnit;

public class ApiClient {

    /**
     * Builds a fresh client and service on every call; both limits set on the builder are 20
     * seconds.
     */
    protected static Object createService(Class<?> serviceClass) {
        w.b_2 httpClient = new w.b_2();
        httpClient.c(20L, TimeUnit.SECONDS);
        httpClient.b(20L, TimeUnit.SECONDS);

        w client = httpClient.a();

        m.b_2 builder = new m.b_2();
        builder.a("http://api.example");
        builder.e(client);
        m retrofit =  builder.c();
        return retrofit.d(serviceClass);
    }
}
