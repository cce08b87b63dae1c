/*
 * Holds static upload defaults: a null MqttMessage, a fixed upload servlet URL, and an empty
 * string.
 */
package com.lanveria.customer.service.main;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;

/**
 * 上传相关的基本配置
 */
public class UploadConfig {
	public static final MqttMessage emptyMessage = null;
	public static String uploadUrl = "http://203.0.113.20:8080/day0827"
			+ "/servlet/UploadHandleServlet";
	public static final String emptyString = new String();
}
