package com.prinenia.ezmobile.network;

import e.a0;
import e.c0;
import e.v;

import g.p.f_2;
import g.p.l;
import g.p.o;
import g.p.q;
import g.p.r;
import g.p.u;
import g.p.w;

import java.util.Map;

public final class ApiServices extends ApiClient {

    public interface ApiService {
        @g.p.e_2
        @o
        g.b_2<c0> postForm(@w String url, @g.p.d_2 Map<String, String> params);

        @o
        g.b_2<c0> postEmpty(@w String url);

        @f_2
        g.b_2<c0> getWithQuery(@w String url, @u Map<String, String> params);

        @f_2
        g.b_2<c0> getRaw(@w String url);

        @l
        @o
        g.b_2<c0> postMultipart(@w String url, @r Map<String, a0> params, @q v.b_2 files);
    }

    /**
     * Each call builds a new client and service from scratch, so nothing is shared between
     * requests.
     */
    public static ApiService getService() {
        return (ApiService) ApiServices.createService(ApiServices.ApiService.class);
    }
}
