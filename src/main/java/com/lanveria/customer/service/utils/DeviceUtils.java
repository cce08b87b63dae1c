package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * What the host app sets for this SDK in its manifest.
 */
public class DeviceUtils {

    /**
     * Whether a report names the time it happened instead of the player's id: the host app's
     * meta-data "lanveria_kefu_inform_date_mode" set to true, for games that show no player ids.
     */
    public static boolean isStolenDateMode(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta != null && meta.getBoolean("lanveria_kefu_inform_date_mode");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
