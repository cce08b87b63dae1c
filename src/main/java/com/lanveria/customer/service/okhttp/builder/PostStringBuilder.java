package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** A POST or PUT whose body is one string of the given media type. */
public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {

    private final String method;
    private MediaType mediaType = MediaType.get("text/plain; charset=utf-8");
    private String content = "";

    public PostStringBuilder(String method) {
        this.method = method;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    /** The body, as the PUT requests name it. */
    public PostStringBuilder requestBody(String content) {
        return content(content);
    }

    @Override
    public RequestCall build() {
        return new RequestCall(request().method(method, RequestBody.create(mediaType, content)).build());
    }
}
