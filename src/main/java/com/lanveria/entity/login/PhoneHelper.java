package com.lanveria.entity.login;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanveria.entity.encry.Md5;
import com.lanveria.texaspoker.LanveriaApp;

/**
 * The phone's identifiers and system version, read from the device.
 */
public class PhoneHelper {

	private static PhoneHelper instance;

	public static synchronized PhoneHelper getInstance() {
		if (instance == null) {
			instance = new PhoneHelper();
		}
		return instance;
	}

	/**
	 * The IMEI, or "" where the device withholds it (no permission, no phone, Android 10 on).
	 */
	@SuppressWarnings("deprecation")
	public String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) LanveriaApp.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * MD5 of the IMEI; of the Android ID where there is no IMEI.
	 */
	public String imeiHash() {
		String imei = getImei();
		if ("".equals(imei)) {
			imei = Settings.Secure.getString(LanveriaApp.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return Md5.hash(imei);
	}

	/**
	 * The Wi-Fi MAC address, or null where it can't be read.
	 */
	@SuppressWarnings("deprecation")
	public String getMacAddress() {
		try {
			WifiManager wm = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getRelease() {
		return Build.VERSION.RELEASE;
	}

	public String getSDK() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public String getModel() {
		return Build.MODEL;
	}
}
