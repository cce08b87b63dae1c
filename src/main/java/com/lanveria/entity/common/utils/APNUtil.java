package com.lanveria.entity.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * The device's network as the game reports it.
 */
public class APNUtil {

	public static final int NET_NONE = -1;

	/**
	 * "wifi" on Wi-Fi, the access point (APN) name on mobile data, else the network's type name;
	 * "none" without a connection, "" when the device names none. Lowercase.
	 */
	public static String getApnName(Context context) {
		NetworkInfo info = getActiveInfo(context);
		if (info == null || !info.isConnected()) {
			return "none";
		}
		String name = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : info.getExtraInfo();
		if (name == null || name.length() == 0) {
			name = info.getTypeName();
		}
		return name == null ? "" : name.toLowerCase(Locale.US);
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * The connected network's ConnectivityManager type (TYPE_MOBILE 0, TYPE_WIFI 1, ...), or
	 * NET_NONE.
	 */
	public static int getApnType(Context context) {
		NetworkInfo info = getActiveInfo(context);
		return info == null || !info.isConnected() ? NET_NONE : info.getType();
	}

	private static NetworkInfo getActiveInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
