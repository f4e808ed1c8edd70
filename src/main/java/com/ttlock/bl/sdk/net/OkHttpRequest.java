/*
 * Posts a form to a url on one shared OkHttpClient and returns the reply body as text, or null
 * when any exception is thrown.
 */
package com.ttlock.bl.sdk.net;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpRequest {

    private static final OkHttpClient client = new OkHttpClient();

    public static String sendPost(String url, Map<?, ?> params) {
        FormBody.Builder body = new FormBody.Builder();
        params.forEach((key, value) -> {
            // Null values are skipped entirely, and keys and values pass through String.valueOf,
            // so 3.5 is sent as "3.5".
            if (value != null) body.add(String.valueOf(key), String.valueOf(value));
        });
        try (Response response = client.newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
            // The status code is not checked, so a non-JSON error page comes back as an ordinary
            // body.
            return response.body().string();
        } catch (Exception e) {
            return null;
        }
    }
}
