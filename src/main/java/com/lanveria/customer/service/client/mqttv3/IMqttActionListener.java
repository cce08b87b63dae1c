package com.lanveria.customer.service.client.mqttv3;

/**
 * Paho's listener for the end of a connect, subscribe, publish or disconnect.
 */
public interface IMqttActionListener extends org.eclipse.paho.client.mqttv3.IMqttActionListener {
}
