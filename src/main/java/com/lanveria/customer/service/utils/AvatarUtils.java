package com.lanveria.customer.service.utils;

import android.content.Context;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Device values the SDK's constants start from; these need no Context.
 */
public class AvatarUtils {

    /** This device's station id: its serial as the system gives it. */
    public static String getStationId() {
        return Build.SERIAL;
    }

    /** The first IPv4 address of this device that is not the loopback, or "" when there is none. */
    public static String getDeviceIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The file name an avatar's path or URL ends in, under which its uploaded URL is kept. */
    public static String getAvatarFileName(String avatar) {
        return avatar.substring(avatar.lastIndexOf('/') + 1);
    }

    /** The key LocalStore keeps an avatar's uploaded URL under: its file name. */
    public static String getCacheKey(String avatar) {
        return getAvatarFileName(avatar);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isOnline(context);
    }
}
