package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionUtils {

    /**
     * Whether the permission is granted; when it isn't and request is true, the user is asked for
     * it with the given request code (the answer comes to the activity).
     */
    public static boolean checkPermission(Context context, String permission, int requestCode, boolean request) {
        boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        if (!granted && request && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[] {permission}, requestCode);
        }
        return granted;
    }

    /**
     * Whether the permission is granted; when it isn't, the fragment asks the user for it, and the
     * answer comes to the fragment.
     */
    public static boolean requestPermissionIfNeeded(Activity activity, Fragment fragment, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        fragment.requestPermissions(new String[] {permission}, requestCode);
        return false;
    }
}
