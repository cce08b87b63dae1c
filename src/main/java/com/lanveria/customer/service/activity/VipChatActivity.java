/*
 * Adds a voice button that toggles recording, with a non-null recorder marking a recording in
 * progress. startRecording opens the microphone and hands the AudioRecord to a writer thread,
 * which streams PCM into a file after 44 reserved bytes. Once listening turns false or a read
 * yields nothing, the writer goes back to fill in the WAV header. stopRecording stops the source,
 * waits for the writer, works out the length in seconds, and uploads the file when any audio was
 * written. listening and recordedBytes are volatile because the UI thread and the writer thread
 * both use them.
 */
package com.lanveria.customer.service.activity;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The chat screen of a VIP (role "3"), who can also send voice: the voice button starts a
 * recording and stops it, and the recording (a WAV of 16-bit 8000 Hz mono samples) is sent.
 */
public class VipChatActivity extends BaseActivity {

    /**
     * Sample rate in Hz; at 16-bit mono each second is RATE * 2 = 16000 bytes, the figure the
     * header and the length use.
     */
    private static final int RATE = 8000;

    private AudioRecord recorder;
    private Thread writer;
    private File recording;
    /**
     * Cleared on the UI thread to end the writer's loop.
     */
    private volatile boolean listening;
    /**
     * Reset before the writer starts, increased only by the writer, and read after join.
     */
    private volatile long recordedBytes;
    private int recordedVoiceLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Button voice = (Button) findViewById(R.id.lanveria_kefu_voice);
        voice.setVisibility(Button.VISIBLE);
        voice.setOnClickListener(v -> {
            // The text switches to stop only when recording actually started, so a refused
            // permission or a failed recorder leaves it unchanged.
            if (recorder == null) {
                if (startRecording()) {
                    voice.setText(R.string.lanveria_kefu_voice_stop);
                }
            } else {
                voice.setText(R.string.lanveria_kefu_voice);
                stopRecording();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A recording still in progress is stopped and released here without waiting for the
        // writer or uploading anything.
        if (recorder != null) {
            listening = false;
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }

    /** The length in seconds of the last recording, rounded up. */
    public int getRecordedVoiceLength() {
        return recordedVoiceLength;
    }

    private boolean startRecording() {
        // Without the permission nothing is recorded, and false keeps the button text as it was.
        if (!PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO, 102, true)) {
            return false;
        }
        // The buffer is at least RATE / 5 = 1600 bytes, or 0.1 s of 16-bit mono at 8000 Hz, or the
        // platform minimum if that is larger.
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        // A recorder that failed to initialize is released and recorder is reset, so the next tap
        // starts over.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e("VipChatActivity", "can't record");
            recorder.release();
            recorder = null;
            return false;
        }
        recording = new File(IMFileHelper.getVoiceDir(this), System.currentTimeMillis() + ".wav");
        recordedBytes = 0;
        listening = true;
        // The thread gets this local reference, so stopRecording can clear recorder without taking
        // the source from the writer.
        final AudioRecord source = recorder;
        recorder.startRecording();
        writer = new Thread(() -> write(source, size));
        writer.start();
        return true;
    }

    /** Writes what the microphone hears to the recording until it stops, then the WAV header. */
    private void write(AudioRecord source, int size) {
        byte[] buffer = new byte[size];
        try (RandomAccessFile out = new RandomAccessFile(recording, "rw")) {
            // Truncates any earlier content; the 44 zero bytes hold the header's place until the
            // data size is known.
            out.setLength(0);
            out.write(new byte[44]);
            // Ends when listening is cleared or when read returns 0 or a negative error code.
            for (int n; listening && (n = source.read(buffer, 0, buffer.length)) > 0; ) {
                out.write(buffer, 0, n);
                recordedBytes += n;
            }
            // The header is written even when no audio was read, which gives a valid empty WAV.
            out.seek(0);
            // The int cast holds sizes below 2^31 bytes, about 37 hours at 16000 bytes per second.
            out.write(wavHeader((int) recordedBytes));
        } catch (IOException | IllegalStateException e) {
            Log.e("VipChatActivity", "recording failed", e);
        }
    }

    private static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields in order: RIFF size 36 + data, fmt chunk size 16, PCM format 1, 1
        // channel, RATE Hz, byte rate 16000, block align 2, 16 bits, then the data size. Example:
        // 32000 data bytes give a RIFF size of 32036.
        header.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        return header.array();
    }

    private void stopRecording() {
        AudioRecord source = recorder;
        // recorder is cleared first so the next tap starts a new recording even if stopping fails.
        recorder = null;
        listening = false;
        try {
            source.stop();
            // Waiting for the writer makes recordedBytes final and puts the header in place before
            // the file is uploaded.
            writer.join();
            // Rounds up to whole seconds: 16001 bytes give (16001 + 15999) / 16000 = 2.
            recordedVoiceLength = (int) ((recordedBytes + RATE * 2 - 1) / (RATE * 2));
            if (recordedBytes > 0) {
                getImServiceApi().uploadMediaFile(recording, MqttMessage.Type.VOICE);
            }
        } catch (InterruptedException | IllegalStateException e) {
            Log.e("VipChatActivity", "recording failed", e);
        } finally {
            // Released on every path; when join succeeded, the writer has already finished with
            // it.
            source.release();
        }
    }
}
