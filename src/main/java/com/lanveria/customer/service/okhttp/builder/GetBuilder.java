/*
 * Builds a GET RequestCall by adding the shared params, in insertion order, to whatever query the
 * url already has.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;

/** A GET request; the params are appended to the url's query. */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.addQueryParameter(param.getKey(), param.getValue());
        }
        // request() sets the bare url and headers, and this url call replaces that url with the
        // one carrying the query.
        return new RequestCall(request().url(query.build()).get().build());
    }
}
