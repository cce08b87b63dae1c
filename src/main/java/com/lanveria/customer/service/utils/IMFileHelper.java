package com.lanveria.customer.service.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Where the chat keeps the pictures and voices it downloads.
 */
public class IMFileHelper {

    public static File getPictureDir(Context context) {
        return dir(context, "picture");
    }

    public static File getVoiceDir(Context context) {
        return dir(context, "voice");
    }

    /** The file name a URL ends in, without its query. */
    public static String getFileNameByUri(String uri) {
        return Uri.parse(uri).getLastPathSegment();
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), "lanveria_kefu/" + name);
        dir.mkdirs();
        return dir;
    }
}
