package com.lanveria.customer.service.client.mqttv3;

/**
 * Paho's token of a published message.
 */
public interface IMqttDeliveryToken extends org.eclipse.paho.client.mqttv3.IMqttDeliveryToken {
}
