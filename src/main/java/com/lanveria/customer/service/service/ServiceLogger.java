package com.lanveria.customer.service.service;

/**
 * Where MqttAndroidClient traces what it does.
 */
public interface ServiceLogger {

	void logInfo(String tag, String message);

	void logError(String tag, String message);

	void logException(String tag, String message, Exception e);
}
