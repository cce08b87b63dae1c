/*
 * Reads the device's network state through the system connectivity and Wi-Fi services. isOnline
 * and getNetworkType both go through activeNetwork, which yields null when the connectivity
 * service is missing, so both treat that case as no connection. getConnectivity returns what
 * getNetworkType returns, and getIpAddress hands the work to AvatarUtils.getDeviceIp.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * The device's network as the chat reports and checks it.
 */
public class NetworkUtils {

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is active but still connecting counts as offline here.
        return info != null && info.isConnected();
    }

    /** The kind of the active network, e.g. "WIFI" or "MOBILE", or "NONE". */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }

    public static String getConnectivity(Context context) {
        return getNetworkType(context);
    }

    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Gives "" when the Wi-Fi service or its connection info is absent, and otherwise whatever
        // address string the platform reports.
        return wifi == null || wifi.getConnectionInfo() == null ? "" : wifi.getConnectionInfo().getMacAddress();
    }

    public static String getIpAddress() {
        return AvatarUtils.getDeviceIp();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
