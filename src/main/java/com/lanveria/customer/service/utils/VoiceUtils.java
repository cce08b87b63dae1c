package com.lanveria.customer.service.utils;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Voice clips of the chat.
 */
public class VoiceUtils {

    /** The clip's length in whole seconds, rounded up; 0 when it can't be read. */
    public static int getVoiceLength(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : (int) ((Long.parseLong(duration) + 999) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
