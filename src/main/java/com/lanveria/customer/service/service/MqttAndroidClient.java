/*
 * Wraps Paho's MqttAsyncClient for the chat. It forwards connect, subscribe, publish and
 * disconnect, and turns Paho's exceptions into the chat's own MqttException types. Each action is
 * traced before it is sent, and onMainThread wraps the caller's listener so that failures are also
 * logged. Incoming Paho messages are copied into the chat's MqttMessage before they cross to the
 * main thread. The trace callback is optional and shared by these paths, and each use checks it
 * for null.
 */
package com.lanveria.customer.service.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttSecurityException;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The chat's MQTT client, on Paho's asynchronous client with its state in memory. Like a client
 * of an Android service, it hands every callback and every action's result to the main thread.
 * Messages are published at QoS 1 and not retained.
 */
public class MqttAndroidClient {

	private static final String TAG = "MqttAndroidClient";

	private final MqttAsyncClient client;
	/**
	 * Bound to the main looper, so every post runs on the UI thread in the order it was posted.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * May stay null, and then nothing is traced or logged.
	 */
	private ServiceLogger traceCallback;

	public MqttAndroidClient(Context context, String serverUri, String clientId) {
		try {
			// MemoryPersistence keeps in-flight messages only in memory, so they don't outlive the
			// process.
			client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			// Paho's checked exception from the constructor surfaces as an unchecked
			// IllegalArgumentException, unlike the other methods, which throw the chat's
			// MqttException.
			throw new IllegalArgumentException(e);
		}
	}

	public void connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback)
			throws MqttException {
		trace("connect to " + client.getServerURI());
		try {
			// Returns at once; the outcome reaches callback later, on the main thread, through
			// onMainThread.
			client.connect(options, userContext, onMainThread("connect", callback));
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			// Only errors Paho throws synchronously come out here; later failures go to the
			// listener's onFailure.
			throw wrap(e);
		}
	}

	public void subscribe(String topic, int qos, Object userContext, IMqttActionListener callback)
			throws MqttException {
		trace("subscribe to " + topic);
		try {
			client.subscribe(topic, qos, userContext, onMainThread("subscribe", callback));
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	public void publish(String topic, MqttMessage message, Object userContext, IMqttActionListener callback)
			throws MqttException {
		trace("publish to " + topic);
		try {
			// Only the payload is taken from message; no other field of it is sent.
			client.publish(topic, message.getPayload(), 1, false, userContext, onMainThread("publish", callback));
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	public void disconnect(Object userContext, IMqttActionListener callback) throws MqttException {
		trace("disconnect");
		try {
			client.disconnect(userContext, onMainThread("disconnect", callback));
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw wrap(e);
		}
	}

	public void disconnect() throws MqttException {
		// With no listener, a success posts nothing and a failure is only logged.
		disconnect(null, null);
	}

	/**
	 * Each message arrives as a new chat message holding its payload. An exception thrown by the
	 * callback is traced and the message dropped.
	 */
	public void setCallback(final MqttCallback callback) {
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {

			@Override
			public void connectionLost(final Throwable cause) {
				trace("connection lost: " + cause);
				mainHandler.post(() -> callback.connectionLost(cause));
			}

			@Override
			public void messageArrived(final String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
				// Copied on Paho's thread, so the chat's message type, not Paho's, crosses to the
				// main thread.
				final MqttMessage chatMessage = new MqttMessage(message.getPayload());
				mainHandler.post(() -> {
					try {
						callback.messageArrived(topic, chatMessage);
					} catch (Exception e) {
						// Without a trace callback the exception is dropped silently, and it still
						// doesn't escape the posted task.
						if (traceCallback != null) {
							traceCallback.logException(TAG, "messageArrived " + topic, e);
						}
					}
				});
			}

			/** The chat's callback takes no note of the token, so none is handed on. */
			@Override
			public void deliveryComplete(final org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
				mainHandler.post(() -> callback.deliveryComplete(null));
			}
		});
	}

	/**
	 * Sets where the client traces its actions and failures.
	 */
	public void setTraceCallback(ServiceLogger traceCallback) {
		this.traceCallback = traceCallback;
	}

	/**
	 * action appears only in the failure log; a null callback still gets a wrapper, so failures
	 * are logged.
	 */
	private org.eclipse.paho.client.mqttv3.IMqttActionListener onMainThread(final String action,
			final IMqttActionListener callback) {
		return new org.eclipse.paho.client.mqttv3.IMqttActionListener() {

			@Override
			public void onSuccess(final IMqttToken token) {
				if (callback != null) {
					// The token is handed on as Paho gave it, only moved to the main thread.
					mainHandler.post(() -> callback.onSuccess(token));
				}
			}

			@Override
			public void onFailure(final IMqttToken token, final Throwable e) {
				if (traceCallback != null) {
					// Logged on Paho's thread, before the failure is posted.
					traceCallback.logError(TAG, action + " failed: " + e);
				}
				if (callback != null) {
					mainHandler.post(() -> callback.onFailure(token, e));
				}
			}
		};
	}

	private void trace(String message) {
		if (traceCallback != null) {
			traceCallback.logInfo(TAG, message);
		}
	}

	private static MqttException wrap(org.eclipse.paho.client.mqttv3.MqttException e) {
		// Checked first because Paho's security exception is a subclass of its MqttException and
		// would otherwise become the plain wrapper.
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttSecurityException) {
			return new MqttSecurityException((org.eclipse.paho.client.mqttv3.MqttSecurityException) e);
		}
		return new MqttException(e);
	}
}
