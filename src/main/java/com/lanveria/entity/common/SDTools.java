package com.lanveria.entity.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanveria.entity.common.utils.BitmapUtil;
import com.lanveria.entity.file.FileUtil;
import com.lanveria.texaspoker.LanveriaApp;

import java.io.File;

public class SDTools {

	/**
	 * The game's temporary folder on the SD card, created when missing; no trailing separator.
	 */
	public static String getTempPath() {
		File dir = new File(FileUtil.getSDPath() + "/." + LanveriaApp.getApplication().getPackageName() + "/temp");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Writes the bitmap as dir + name + ".png"; dir ends with a separator. False when it can't be
	 * written.
	 */
	public static boolean saveBitmap(Context context, String dir, String name, Bitmap bitmap) {
		return saveBitmapNative(dir, name, bitmap);
	}

	public static boolean saveBitmapNative(String dir, String name, Bitmap bitmap) {
		return BitmapUtil.saveBitmapAsFile(bitmap, dir, name + ".png", Bitmap.CompressFormat.PNG) != null;
	}

	/**
	 * The size of a file or of all files under a folder, in MB; 0 when it does not exist.
	 */
	public static double getDirSize(File file) {
		if (file.isFile()) {
			return file.length() / 1024.0 / 1024.0;
		}
		double size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getDirSize(child);
			}
		}
		return size;
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteDir(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		file.delete();
	}
}
