package com.lanveria.customer.service.client.mqttv3;

/**
 * Events of a client's connection, delivered on the main thread.
 */
public interface MqttCallback {

	void connectionLost(Throwable cause);

	void messageArrived(String topic, MqttMessage message) throws Exception;

	void deliveryComplete(IMqttDeliveryToken token);
}
