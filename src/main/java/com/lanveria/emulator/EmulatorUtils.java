/*
 * Gathers seven Build fields plus a flag from isEmulator into a map and serialises it with
 * JsonUtil.
 */
package com.lanveria.emulator;

import android.content.Context;
import android.os.Build;

import com.lanveria.entity.common.utils.JsonUtil;

import java.util.HashMap;

/**
 * Describes the device for the game, with a guess whether it is an emulator.
 */
public class EmulatorUtils {

	public static String getDeviceDetails(Context context) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("brand", Build.BRAND);
		map.put("manufacturer", Build.MANUFACTURER);
		map.put("model", Build.MODEL);
		map.put("product", Build.PRODUCT);
		map.put("device", Build.DEVICE);
		map.put("hardware", Build.HARDWARE);
		map.put("fingerprint", Build.FINGERPRINT);
		// Written as 1 or 0 rather than as a boolean.
		map.put("isEmulator", isEmulator() ? 1 : 0);
		return new JsonUtil(map).toString();
	}

	public static boolean isEmulator() {
		// Any single match decides: a fingerprint beginning "generic", or hardware "goldfish" or
		// "ranchu", makes the result true whatever the other fields say.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("unknown")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
				|| Build.PRODUCT.contains("sdk");
	}
}
