/*
 * Reads the channel id and key from manifest meta-data. It saves them, with the app's version
 * code, in the default SharedPreferences and publishes them under "system_info" in the native
 * dictionary. setChannel only delegates to parseChannel.
 */
package com.lanveria.entity.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lanveria.made.AppActivity;

public class ChannelUtil {
    private static final String CHANNEL_APPID = "appid";
    private static final String CHANNEL_APPKEY = "appkey";
    private static final String CHANNEL_VERSION_KEY = "channel_version";
    
    public static void setChannel(Context context) {
        parseChannel(context);
    }
    /**
     * The LANVERIA_CHANNEL meta-data is expected as "appId-appKey". A missing value, a value without
     * a dash, or any lookup error leaves the defaults 10000 and init.
     */
    public static void parseChannel(Context context) {
        String appId = "10000";
        String appKey = "init";
        try {
            String result = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("LANVERIA_CHANNEL").toString();
            // split("-") takes the first two parts: "20001-abc" gives appId 20001 and appKey abc,
            // and "1-a-b" drops "b".
            if (result != null && result.contains("-")) {
                String[] res = result.split("-");
                appId = res[0];
                appKey = res[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Being in finally, the save and both dictionary writes run even when the lookup
            // throws, so the defaults are still published.
            saveChannelBySharedPreferences(context, appId, appKey);
            AppActivity.dict_set_string("system_info", "channelNo", appId);
            AppActivity.dict_set_string("system_info", "appKey", appKey);
        }
    }
    private static void saveChannelBySharedPreferences(Context context, String appId, String appKey) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(CHANNEL_APPID,appId);
        editor.putString(CHANNEL_APPKEY,appKey);
        // Storing the version code ties the saved channel to the build; it is -1 if the package
        // lookup fails.
        editor.putInt(CHANNEL_VERSION_KEY,getVersionCode(context));
        // apply writes to disk in the background and does not report success.
        editor.apply();
    }
    private static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
