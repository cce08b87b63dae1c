package com.lanveria.customer.service.main;

import android.os.Bundle;

/**
 * Pairs a message type with the bundle handed over with it; the constructor stores both as given,
 * nulls included.
 */
public class ExtrasHolder {

    private Bundle extras = null;
    private Conversation.MessageType messageType;

    public ExtrasHolder(Conversation.MessageType messageType, Bundle extras) {
        this.extras = extras;
        this.messageType = messageType;
    }


    public Bundle getExtras() {
        return extras;
    }


    public Conversation.MessageType getMessageType() {
        return messageType;
    }

}
