package com.lanveria.entity.sysInfo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanveria.activity.Game;

/**
 * Runtime permissions the game asks the player for.
 */
public class PermissionManager {

	public static final int REQUEST_AUDIO = 1011;

	private static PermissionManager instance;

	public static synchronized PermissionManager getInstance() {
		if (instance == null) {
			instance = new PermissionManager();
		}
		return instance;
	}

	/**
	 * True when the camera may be used; otherwise asks the player, whose answer reaches
	 * Game.onRequestPermissionsResult under reqCode, and returns false.
	 */
	public boolean checkCameraPermissions(int reqCode) {
		if (ContextCompat.checkSelfPermission(Game.mGame, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(Game.mGame, new String[] {Manifest.permission.CAMERA}, reqCode);
		return false;
	}

	public boolean checkAudioPermissions() {
		if (ContextCompat.checkSelfPermission(Game.mGame, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(Game.mGame, new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
		return false;
	}
}
