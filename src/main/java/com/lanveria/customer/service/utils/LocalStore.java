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
    private static final String FID = "fid";
    private static final String STATISTIC_HISTORY = "statistic_history";
    private static final String AVATAR = "avatar_";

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

    /** The fid of the agent of the last session, null when there was none. */
    public static String getFid(Context context) {
        return prefs(context).getString(FID, null);
    }

    public static void saveFid(Context context, String fid) {
        prefs(context).edit().putString(FID, fid).apply();
    }

    /** Whether the chat is connected: nothing reads it back, so it is not kept. */
    public static void setChatOnline(Context context, boolean online) {
    }

    /** The uploaded URL of the avatar with the given file name, "" when it was never uploaded. */
    public static String getAvatar(Context context, String name) {
        return prefs(context).getString(AVATAR + name, "");
    }

    public static void saveAvatarPath(Context context, String name, String url) {
        prefs(context).edit().putString(AVATAR + name, url).apply();
    }

    /** The connection log not yet reported, "" when there is none. */
    public static String getStatisticHistory(Context context) {
        return prefs(context).getString(STATISTIC_HISTORY, "");
    }

    public static void saveStatisticHistory(Context context, String json) {
        prefs(context).edit().putString(STATISTIC_HISTORY, json).apply();
    }

    public static void clearStatisticHistory(Context context) {
        prefs(context).edit().remove(STATISTIC_HISTORY).apply();
    }
}
