package com.lanveria.entity.utils;

import android.content.Context;

public class Utils {

	/**
	 * Converts dip to pixels for the screen's density, rounded to the nearest pixel.
	 */
	public static int formatDipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
