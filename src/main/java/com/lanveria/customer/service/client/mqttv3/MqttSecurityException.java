package com.lanveria.customer.service.client.mqttv3;

/**
 * The broker refused the client's credentials.
 */
public class MqttSecurityException extends MqttException {

	public MqttSecurityException(org.eclipse.paho.client.mqttv3.MqttSecurityException cause) {
		super(cause);
	}
}
