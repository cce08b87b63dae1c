package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values kept across runs, in its own shared preferences.
 */
public class LocalStore {

    private static final String PREFS = "lanveria_kefu";
    private static final String TAB_FLAGS = "tab_flags";
    private static final String ADVICE_DRAFT = "advice_draft";
    private static final String INFORM_RECORD = "inform_record";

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

    /** The advice being written, as AdviceDomain.toString gives it, or "". */
    public static String getAdviceDraft(Context context) {
        return prefs(context).getString(ADVICE_DRAFT, "");
    }

    public static void saveAdviceDraft(Context context, String draft) {
        prefs(context).edit().putString(ADVICE_DRAFT, draft).apply();
    }

    /** The report being written, as ReportDomain.toString gives it, or "". */
    public static String getInformRecord(Context context) {
        return prefs(context).getString(INFORM_RECORD, "");
    }

    public static void saveInformRecord(Context context, String record) {
        prefs(context).edit().putString(INFORM_RECORD, record).apply();
    }
}
