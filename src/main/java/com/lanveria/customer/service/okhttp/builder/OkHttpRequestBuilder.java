/*
 * Holds the url, tag, headers and params that each request builder shares, set through chained
 * setters. The self type T lets each setter return the subclass, so the subclass's own methods can
 * follow in the chain. In build(), a subclass calls request() to get a Request.Builder with the
 * url, tag and headers already set, then adds its method and body.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * What every request builder takes: the url, a tag, headers and params (a null map is none).
 */
@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {

    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    /**
     * Starts empty and keeps insertion order, so addParams works before any params call and params
     * go out in the order they were added.
     */
    protected Map<String, String> params = new LinkedHashMap<>();

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public T headers(Map<String, String> headers) {
        this.headers = headers;
        return (T) this;
    }

    public T params(Map<String, String> params) {
        // Copies the given map, so addParams adds to this builder's own map and not the caller's;
        // null gives an empty map.
        this.params = params == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(params);
        return (T) this;
    }

    public T addParams(String key, String val) {
        // A key given twice keeps only its last value.
        params.put(key, val);
        return (T) this;
    }

    protected Request.Builder request() {
        // The url must be set before build(), since okhttp's url() rejects a null or malformed
        // url.
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces any earlier value under the same name.
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder;
    }

    public abstract RequestCall build();
}
