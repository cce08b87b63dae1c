package com.lanveria.customer.service.activity;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.PermissionUtils;

import java.io.File;

/**
 * The chat screen of a VIP (role "3"), who can also send voice: the voice button starts a
 * recording and stops it, and the recording is sent.
 */
public class VipChatActivity extends BaseActivity {

    private MediaRecorder recorder;
    private File recording;
    private long recordStart;
    private int recordedVoiceLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Button voice = (Button) findViewById(R.id.lanveria_kefu_voice);
        voice.setVisibility(Button.VISIBLE);
        voice.setOnClickListener(v -> {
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

    /** The length in seconds of the last recording. */
    public int getRecordedVoiceLength() {
        return recordedVoiceLength;
    }

    private boolean startRecording() {
        if (!PermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO, 102, true)) {
            return false;
        }
        recording = new File(IMFileHelper.getVoiceDir(this), System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recording.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordStart = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception e) {
            Log.e("VipChatActivity", "can't record", e);
            recorder.release();
            recorder = null;
            return false;
        }
    }

    private void stopRecording() {
        try {
            recorder.stop();
            recordedVoiceLength = (int) ((SystemClock.elapsedRealtime() - recordStart + 999) / 1000);
            getImServiceApi().uploadMediaFile(recording, MqttMessage.Type.VOICE);
        } catch (RuntimeException e) {
            Log.e("VipChatActivity", "recording failed", e);
        } finally {
            recorder.release();
            recorder = null;
        }
    }
}
