package com.lanveria.customer.service.main;

import android.os.Bundle;

/**
 * Pairs a callback with the bundle handed over with it; the constructor stores both as given,
 * nulls included.
 */
public class ExtrasHolder {

    private Bundle extras = null;
    private Conversation.MessageType callback;

    public ExtrasHolder(Conversation.MessageType callback, Bundle extras) {
        this.extras = extras;
        this.callback = callback;
    }


    public Bundle getExtras() {
        return extras;
    }


    public Conversation.MessageType getCallback() {
        return callback;
    }

}
