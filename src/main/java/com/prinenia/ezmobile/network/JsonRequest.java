package com.prinenia.ezmobile.network;

import e.c0;

import g.l;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends ApiRequest {

    RequestListener listener;

    public JsonRequest(String url, Map<String, String> params, RequestListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;

        // Failures reach the listener as "error::" followed by the throwable's message.
        this.callback = new g.d_2<c0>() {
            @Override
            public void a(g.b_2<c0> call, Throwable t) {
                t.printStackTrace();
                if (JsonRequest.this.listener != null) {
                    JsonRequest.this.listener.onError("error::" + t.getMessage());
                }

                System.out.println("error => " + t.getMessage());
            }

            @Override
            public void b(g.b_2<c0> call, l<c0> response) {
                // An unsuccessful response or a missing body returns silently, and the listener is
                // never called for it.
                if (response == null || !response.c() || response.a() == null) {
                    return;
                }

                try {
                    String resultStr = response.a().e0();

                    // Object bodies pass as a JSONObject. Arrays pass only their first element, so
                    // an empty array ends in onError. Anything else passes as the raw string.
                    if (resultStr.startsWith("{")) {
                        JsonRequest.this.listener.onSuccess(new JSONObject(resultStr));
                    } else if (resultStr.startsWith("[")) {
                        JSONArray resultJson = new JSONArray(resultStr);
                        JsonRequest.this.listener.onSuccess(resultJson.getJSONObject(0));
                    } else {
                        JsonRequest.this.listener.onSuccess(resultStr);
                    }
                } catch (IOException ex) {
                    System.out.println("error => " + ex.getMessage());
                    JsonRequest.this.listener.onError("error::" + ex.getMessage());
                } catch (JSONException ex) {
                    System.out.println("error => " + ex.getMessage());
                    JsonRequest.this.listener.onError("error::" + ex.getMessage());
                }
            }
        };
    }
}
