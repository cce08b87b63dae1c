/*
 * Builds a POST RequestCall from the shared params and any added files. With no file, the body is
 * a url-encoded form of the params. With at least one file, it is a multipart form: the params
 * come first as text parts, then each file as a part in the order it was added, typed
 * application/octet-stream. RequestCall wraps multipart bodies to report upload progress.
 */
package com.lanveria.customer.service.okhttp.builder;

import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** A POST of the params as a form; multipart, with the files as parts, once a file is added. */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {

    /**
     * Each entry is {part name, filename, File}, and build() reads it back by index in that order.
     */
    private final List<Object[]> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        // The file is only recorded here; its bytes are read when the body is written.
        files.add(new Object[]{name, filename, file});
        return this;
    }

    @Override
    public RequestCall build() {
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> param : params.entrySet()) {
                multipart.addFormDataPart(param.getKey(), param.getValue());
            }
            for (Object[] file : files) {
                // The casts rely on the order addFile stores, with the name first, then the
                // filename, then the File.
                multipart.addFormDataPart((String) file[0], (String) file[1],
                        RequestBody.create(MediaType.get("application/octet-stream"), (File) file[2]));
            }
            body = multipart.build();
        }
        return new RequestCall(request().post(body).build());
    }
}
