/*
 * Adapts ApiRequest to a RequestListener. The constructor stores the URL, parameters and listener
 * and builds the Retrofit callback, and only after that can get, post or upload send the request.
 * Network failures, non-2xx responses and parse errors all reach onError as text beginning
 * "error::". Successful bodies reach onSuccess as a JSONObject or a plain string.
 */
package com.prinenia.ezmobile.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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

        this.callback = new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (JsonRequest.this.listener != null) {
                    JsonRequest.this.listener.onError("error::" + t.getMessage());
                }

                System.out.println("error => " + t.getMessage());
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An unsuccessful response or a missing body reaches the listener as "error::"
                // followed by the status code and message.
                if (response == null || !response.isSuccessful() || response.body() == null) {
                    JsonRequest.this.listener.onError("error::" + (response == null ? "" : response.code() + " " + response.message()));
                    return;
                }

                // string() reads the whole body at once and closes it.
                try {
                    String resultStr = response.body().string();

                    // The body is sorted by its first character. A leading { gives a JSONObject. A
                    // leading [ keeps only the first element, so [{"a":1},{"a":2}] yields {"a":1}.
                    // Anything else, an empty body included, is passed on as the raw string.
                    if (resultStr.startsWith("{")) {
                        JsonRequest.this.listener.onSuccess(new JSONObject(resultStr));
                    } else if (resultStr.startsWith("[")) {
                        // For an empty array, getJSONObject(0) throws JSONException, which ends in
                        // onError.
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
