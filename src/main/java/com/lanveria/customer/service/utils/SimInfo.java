/*
 * Reads the SIM operator name once and keeps it in a lazily built singleton, so later calls return
 * that first reading even if the SIM changes.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM card's details.
 */
public class SimInfo {

    private static SimInfo instance;

    /** The name of the SIM's operator, "" without a SIM. */
    public final String operator;

    private SimInfo(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        operator = telephony == null || telephony.getSimOperatorName() == null ? "" : telephony.getSimOperatorName();
    }

    /**
     * Synchronized, so callers racing on the first call build only one instance.
     */
    public static synchronized SimInfo getInstance(Context context) {
        if (instance == null) {
            instance = new SimInfo(context.getApplicationContext());
        }
        return instance;
    }
}
