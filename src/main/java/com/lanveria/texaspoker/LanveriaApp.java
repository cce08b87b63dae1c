package com.lanveria.texaspoker;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;

/**
 * The game's application: screen size for the 1280x720 layout helpers, the debug flag, and the
 * version fields SystemInfo fills at start.
 */
public class LanveriaApp extends Application {

	public static String versionName;
	public static int versionCode;
	public static String phpVersionName;

	private static LanveriaApp mApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
	}

	public static LanveriaApp getApplication() {
		return mApplication;
	}

	/**
	 * The game runs in landscape, so the longer side is the width.
	 */
	public int getScreenWidth() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	public int getScreenHith() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	public boolean isDebug() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
