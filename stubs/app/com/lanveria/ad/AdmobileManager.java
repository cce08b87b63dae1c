package com.lanveria.ad;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the ads SDK, which is not part of this repository: shows no ads and reports
 * nothing.
 */
public class AdmobileManager {

	public static void push(Context context, HashMap<String, String> params, int type) {
	}
}
