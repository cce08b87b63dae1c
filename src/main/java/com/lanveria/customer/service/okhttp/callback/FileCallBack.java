package com.lanveria.customer.service.okhttp.callback;

import com.lanveria.customer.service.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Writes the body to destFileDir/destFileName and hands that File. Callers override either
 * onResponse(Object) or onResponse(File); the first hands on to the second.
 */
public abstract class FileCallBack extends Callback {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public Object parseNetworkResponse(Response response) throws IOException {
        final long total = response.body().contentLength();
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        // Written beside it first, under a name of its own, so that the file shows only once it is
        // whole, even while another download of it runs.
        File part = File.createTempFile(destFileName, ".part", dir);
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            long sum = 0;
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                sum += len;
                final float progress = total > 0 ? sum * 1f / total : 0;
                OkHttpUtils.runOnMain(() -> inProgress(progress, total));
            }
        }
        if (!part.renameTo(file)) {
            throw new IOException("can't write " + file);
        }
        return file;
    }

    @Override
    public void onResponse(Object response) {
        onResponse((File) response);
    }

    public void onResponse(File response) {
    }
}
