package com.lanveria.customer.service.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The times shown over the chat's messages.
 */
public class TimeUtils {

    /** Messages this close to the one before show no time of their own. */
    private static final long CLOSE_MS = 60 * 1000;

    /**
     * The time alone for today's messages, with the day for older ones; realtime shows the
     * seconds too.
     */
    public static String formatTime(Context context, Date date, boolean realtime) {
        SimpleDateFormat days = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String day = days.format(date);
        boolean today = day.equals(days.format(new Date()));
        String time = new SimpleDateFormat(realtime ? "HH:mm:ss" : "HH:mm", Locale.getDefault()).format(date);
        return today ? time : day + " " + time;
    }

    public static boolean isCloseTime(long time, long previous) {
        return Math.abs(time - previous) < CLOSE_MS;
    }
}
