package com.lanveria.customer.service.main;

import android.content.Context;
import android.widget.Toast;

/**
 * Creates Android Toast messages
 */
public class ToastHelper {
	
	/**
	 * Never read or written; showToast uses the duration passed to it.
	 */
	private static int toastDuration;
	
	/**
	 * Show a message to the user for a variable length of time
	 * @param context Context of the application.
	 * @param message Message to display
	 * @param duration length is Toast.LENGTH_SHORT or Toast.LENGTH_LONG
	 */
	public static void showToast(Context context, CharSequence message, int duration) {		
		// Shown right away with the given duration.
		Toast.makeText(context, message, duration).show();
	}
}
