package com.lanveria.customer.service.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What a request reports, all on the main thread: onBefore, progress, then onResponse with the
 * parsed body or onError (a failed call, a status other than 2xx or a failed parse), then onAfter.
 */
public abstract class Callback {

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    /** Progress of an upload or a download, from 0 to 1. */
    public void inProgress(float progress) {
    }

    public void inProgress(float progress, long total) {
        inProgress(progress);
    }

    /** Runs on the network thread. */
    public abstract Object parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(Object response);
}
