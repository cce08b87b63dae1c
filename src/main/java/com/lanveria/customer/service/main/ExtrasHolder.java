package com.lanveria.customer.service.main;

import android.os.Bundle;

/**
 * Pairs a callback with the bundle handed over with it; the constructor stores both as given,
 * nulls included.
 */
public class ExtrasHolder {

    private Bundle extras = null;
    private Callbacks.Callback2 callback;

    public ExtrasHolder(Callbacks.Callback2 callback, Bundle extras) {
        this.extras = extras;
        this.callback = callback;
    }


    public Bundle getExtras() {
        return extras;
    }


    public Callbacks.Callback2 getCallback() {
        return callback;
    }

}
