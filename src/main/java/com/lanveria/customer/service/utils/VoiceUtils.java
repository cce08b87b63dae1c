package com.lanveria.customer.service.utils;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Voice clips of the chat.
 */
public class VoiceUtils {

    /**
     * The clip's length in whole seconds, rounded up; 0 when it can't be read. A WAV (what the VIP
     * chat records) is measured by its header, other formats by the platform's media reader.
     */
    public static int getVoiceLength(File file) {
        byte[] header = new byte[44];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(header) == 44 && new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
                ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int byteRate = wav.getInt(28);
                return byteRate <= 0 ? 0 : (int) ((file.length() - 44 + byteRate - 1) / byteRate);
            }
        } catch (IOException e) {
            return 0;
        }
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
