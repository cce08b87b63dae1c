/*
 * Implements ServiceLogger by passing each call straight to android.util.Log: info messages at
 * info level, and errors and exceptions at error level, with the exception's stack trace attached.
 */
package com.lanveria.customer.service.main;

import android.util.Log;

import com.lanveria.customer.service.service.ServiceLogger;

/**
 * An android Logger
 *
 */
public class AndroidLogger implements ServiceLogger {

    @Override
    public void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void logException(String tag, String description, Exception thrown) {
        Log.e(tag, description, thrown);
    }

}
