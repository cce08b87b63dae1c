package com.lanveria.entity.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lanveria.texaspoker.LanveriaApp;

import java.util.HashMap;

/**
 * The SIM card's operator and numbers. Values the device withholds (no SIM, no permission) come
 * back empty.
 */
public class SimUtil {

	/** The operator's MCC+MNC, e.g. "28601". */
	public static String getSimOperatorCode() {
		return getManager().getSimOperator();
	}

	public static String getOperatorName() {
		String name = getManager().getSimOperatorName();
		return name == null ? "" : name;
	}

	/** The SIM's state, country and operator as JSON. */
	public static String getSimInfo() {
		TelephonyManager tm = getManager();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("simState", tm.getSimState());
		map.put("simCountryIso", tm.getSimCountryIso());
		map.put("simOperator", tm.getSimOperator());
		map.put("simOperatorName", tm.getSimOperatorName());
		map.put("networkOperator", tm.getNetworkOperator());
		return new JsonUtil(map).toString();
	}

	public static String getPhoneNumbers() {
		try {
			String number = getManager().getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	private static TelephonyManager getManager() {
		return (TelephonyManager) LanveriaApp.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}
}
