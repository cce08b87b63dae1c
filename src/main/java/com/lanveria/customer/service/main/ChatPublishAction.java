package com.lanveria.customer.service.main;

import android.content.Context;
import android.util.Log;

import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;

import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Hears the end of one action (connect, subscribe, publish, disconnect) of the connection with
 * the given handle, keeps that connection's status in step, and hands the outcome to the hooks:
 * onSuccess() or onFailure(Throwable), then onActionComplete() either way. The client delivers
 * it on the main thread.
 */
public class ChatPublishAction implements IMqttActionListener {

	public enum ActionType {
		CONNECT, SUBSCRIBE, PUBLISH, DISCONNECT
	}

	private final Context context;
	private final ActionType action;
	private final String clientHandle;

	public ChatPublishAction(Context context, ActionType action, String clientHandle) {
		this.context = context;
		this.action = action;
		this.clientHandle = clientHandle;
	}

	@Override
	public void onSuccess(IMqttToken token) {
		if (action == ActionType.CONNECT) {
			setStatus(MqttConnection.ConnectionStatus.CONNECTED);
		} else if (action == ActionType.DISCONNECT) {
			setStatus(MqttConnection.ConnectionStatus.DISCONNECTED);
		}
		onSuccess();
		onActionComplete();
	}

	@Override
	public void onFailure(IMqttToken token, Throwable e) {
		Log.e("ChatPublishAction", action + " failed for " + clientHandle, e);
		if (action == ActionType.CONNECT) {
			setStatus(MqttConnection.ConnectionStatus.ERROR);
		} else if (action == ActionType.DISCONNECT) {
			setStatus(MqttConnection.ConnectionStatus.DISCONNECTED);
		}
		onFailure(e);
		onActionComplete();
	}

	public void onSuccess() {
	}

	public void onFailure(Throwable e) {
	}

	public void onActionComplete() {
	}

	private void setStatus(MqttConnection.ConnectionStatus status) {
		MqttConnection connection = ConnectionManager.getInstance(context).getConnection(clientHandle);
		if (connection != null) {
			connection.setStatus(status);
		}
	}
}
