package com.lanveria.entity.common;

import com.lanveria.texaspoker.LanveriaApp;

import java.io.File;

/**
 * Files the game keeps on the device.
 */
public class SDTools
{
	/**
	 * The folder for temporary files (no trailing separator).
	 */
	public static String getTempPath()
	{
		return LanveriaApp.getApplication().getCacheDir().getAbsolutePath();
	}

	/**
	 * The size of a file or of all files under a folder, in MB; 0 when it does not exist.
	 */
	public static double getDirSize(File file)
	{
		if (file.isFile())
		{
			return file.length() / 1024.0 / 1024.0;
		}
		double size = 0;
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				size += getDirSize(child);
			}
		}
		return size;
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void deleteDir(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteDir(child);
			}
		}
		file.delete();
	}
}
