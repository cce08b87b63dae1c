package com.lanveria.entity.file;

import android.os.Environment;

import com.lanveria.texaspoker.LanveriaApp;

import java.io.File;

public class FileUtil {

	/**
	 * The app's folder on the SD card (external storage) when it is mounted, else its internal
	 * files folder.
	 */
	public static String getSDPath() {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = LanveriaApp.getApplication().getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = LanveriaApp.getApplication().getFilesDir();
		}
		return dir.getAbsolutePath();
	}
}
