package com.lanveria.customer.service.client.mqttv3;

/**
 * Paho's connect options.
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
}
