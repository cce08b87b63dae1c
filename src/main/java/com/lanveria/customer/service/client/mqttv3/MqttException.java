package com.lanveria.customer.service.client.mqttv3;

/**
 * A failure Paho's client reported, with its reason code.
 */
public class MqttException extends org.eclipse.paho.client.mqttv3.MqttException {

	public MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause.getReasonCode(), cause);
	}
}
