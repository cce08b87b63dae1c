package com.lanveria.entity.sysInfo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanveria.activity.Game;

/**
 * Runtime permissions of the game activity: each check returns true when the permission is
 * granted, and otherwise asks the user for it and returns false.
 */
public class PermissionManager {

    public static final int REQUEST_AUDIO = 1011;

    private static PermissionManager mInstance;

    public static synchronized PermissionManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    public boolean checkAudioPermissions() {
        if (ContextCompat.checkSelfPermission(Game.mGame, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(Game.mGame, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        return false;
    }
}
