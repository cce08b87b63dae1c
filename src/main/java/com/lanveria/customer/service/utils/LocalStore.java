package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept across runs, in its own shared preferences.
 */
public class LocalStore {

    private static final String PREFS = "lanveria_kefu";
    private static final String TAB_FLAGS = "tab_flags";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The tab flags saved by saveDynamicInfoFlags, or "" when none were saved. */
    public static String getTabFlags(Context context) {
        return prefs(context).getString(TAB_FLAGS, "");
    }

    public static void saveDynamicInfoFlags(Context context, String flags) {
        prefs(context).edit().putString(TAB_FLAGS, flags).apply();
    }
}
