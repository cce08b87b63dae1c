package com.lanveria.customer.service.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.okhttp.builder.GetBuilder;
import com.lanveria.customer.service.okhttp.builder.PostFormBuilder;
import com.lanveria.customer.service.okhttp.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

/**
 * Entry of the SDK's HTTP layer on okhttp3: one shared client, a builder per request kind, and
 * the main thread, on which every callback is delivered.
 */
public class OkHttpUtils {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** GET, the params as the query. */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** POST of a form, multipart when a file is added. */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** POST of a raw body of the given media type. */
    public static PostStringBuilder postString() {
        return new PostStringBuilder("POST");
    }

    /** PUT of a raw body of the given media type. */
    public static PostStringBuilder put() {
        return new PostStringBuilder("PUT");
    }

    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
