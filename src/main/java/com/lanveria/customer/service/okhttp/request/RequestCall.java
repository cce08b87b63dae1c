/*
 * Sends a built Request through the shared OkHttp client and reports its outcome to a Callback on
 * the main thread. execute calls onBefore, wraps a multipart body in ProgressBody so the upload
 * reports progress, and queues the call. On OkHttp's thread, a failed call, a non-2xx status or an
 * exception from parseNetworkResponse becomes an error. deliver then posts onError or onResponse
 * to the main thread, followed by onAfter.
 */
package com.lanveria.customer.service.okhttp.request;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** A built request; execute sends it on okhttp's threads and reports to the callback. */
public class RequestCall {

    /**
     * Never replaced; when execute wraps the body it builds and sends a separate request.
     */
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public void execute(final Callback callback) {
        // Runs on the caller's thread, before the call is queued, and not through runOnMain.
        callback.onBefore(request);
        Request sent = request;
        // Only multipart bodies get progress, which PostFormBuilder makes once files are added; a
        // plain form or string body is sent as it is.
        if (request.body() instanceof MultipartBody) {
            sent = request.newBuilder().method(request.method(), new ProgressBody(request.body(), callback)).build();
        }
        OkHttpUtils.getClient().newCall(sent).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures that leave no response, such as a failed connection, arrive here, so
                // there is nothing to close.
                deliver(callback, call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A status outside 200-299 goes to onError as an IOException without
                        // calling parseNetworkResponse; a 404 gives "HTTP 404 from " followed by
                        // the url.
                        throw new IOException("HTTP " + response.code() + " from " + request.url());
                    }
                    // parseNetworkResponse runs here on OkHttp's thread, and only its result
                    // crosses to the main thread.
                    deliver(callback, call, callback.parseNetworkResponse(response), null);
                } catch (Exception e) {
                    deliver(callback, call, null, e);
                } finally {
                    // Closed after parsing on every path, so a parsed result must not keep reading
                    // from the body.
                    response.close();
                }
            }
        });
    }

    /**
     * Only one of result and e is used; onAfter runs in the same main-thread task after onError or
     * onResponse, so it follows either outcome.
     */
    private static void deliver(final Callback callback, final Call call, final Object result, final Exception e) {
        OkHttpUtils.runOnMain(() -> {
            if (e != null) {
                callback.onError(call, e);
            } else {
                callback.onResponse(result);
            }
            callback.onAfter();
        });
    }

    /** Reports the upload's progress while the body is written. */
    private static class ProgressBody extends RequestBody {

        private final RequestBody body;
        private final Callback callback;

        ProgressBody(RequestBody body, Callback callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Read once before writing; progress is written bytes divided by this total, so 2048
            // of 8192 bytes gives 0.25.
            final long total = contentLength();
            // The Okio buffer in front gathers the body's writes, and this forwarding sink counts
            // each chunk as it passes on to OkHttp's sink.
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    // byteCount is what this write passed on, so written is the running total sent
                    // so far.
                    written += byteCount;
                    final float progress = written * 1f / total;
                    // Each chunk posts its own progress; the captured final copy keeps each posted
                    // task at its own figure.
                    OkHttpUtils.runOnMain(() -> callback.inProgress(progress, total));
                }
            });
            body.writeTo(counting);
            // Pushes out the bytes still held in the buffer, so the last chunk is counted and sent
            // before writeTo returns.
            counting.flush();
        }
    }
}
