/*
 * Each connection is saved as one JSON string under its client id, so saving a second connection
 * with the same client id replaces the first. loadAll reads every stored entry back and rebuilds
 * each one through MqttConnection.create. An unreadable entry stops the load with a
 * StoreException.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Keeps each connection's name, host, port and SSL flag across runs, in the SDK's own shared
 * preferences, keyed by client id.
 */
public class ConnectionStore {

	private final SharedPreferences prefs;

	public ConnectionStore(Context context) {
		prefs = context.getSharedPreferences("lanveria_kefu_connections", Context.MODE_PRIVATE);
	}

	public void save(MqttConnection connection) throws StoreException {
		try {
			// The SSL flag is stored as a boolean, true only when getUseSSLValue returns 1.
			JSONObject json = new JSONObject().put("name", connection.getClientName())
					.put("host", connection.getHost()).put("port", connection.getPort())
					.put("ssl", connection.getUseSSLValue() == 1);
			prefs.edit().putString(connection.getClientId(), json.toString()).apply();
		} catch (JSONException e) {
			throw new StoreException("can't save " + connection.getClientId(), e);
		}
	}

	public Collection<MqttConnection> loadAll(Context context) throws StoreException {
		List<MqttConnection> connections = new ArrayList<>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				// getAll returns Object values, so each one is turned into a string before
				// parsing.
				JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
				connections.add(MqttConnection.create(json.getString("name"), json.getString("host"),
						json.getInt("port"), context, json.getBoolean("ssl")));
			} catch (JSONException e) {
				// One bad entry aborts the whole load, and none of the connections read before it
				// are returned.
				throw new StoreException("can't read " + entry.getKey(), e);
			}
		}
		return connections;
	}
}
