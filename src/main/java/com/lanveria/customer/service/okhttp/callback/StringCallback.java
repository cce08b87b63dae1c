package com.lanveria.customer.service.okhttp.callback;

import java.io.IOException;

import okhttp3.Response;

/**
 * Hands the body as a String. Callers override either onResponse(Object) or onResponse(String);
 * the first hands on to the second.
 */
public abstract class StringCallback extends Callback {

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        return response.body().string();
    }

    @Override
    public void onResponse(Object response) {
        onResponse((String) response);
    }

    public void onResponse(String response) {
    }
}
