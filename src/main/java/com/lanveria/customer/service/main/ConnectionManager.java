/*
 * Keeps one shared registry of MQTT connections keyed by client id, filled from the connection
 * store when the instance is first built and written back to it on each save. Callers get the
 * instance through getInstance, then read entries through getConnection or the map itself, and
 * register connections through saveConnection.
 */
package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.service.MqttAndroidClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the known connections by client id and persists them through the connection store.
 */
public class ConnectionManager {

    private HashMap<String, MqttConnection> connections = null;
    private ConnectionStore store = null;

    private static ConnectionManager instance = null;

    /**
     * If loadAll throws, the error is only printed and the manager starts with an empty map.
     */
    private ConnectionManager(Context context) {
        connections = new HashMap<>();
        store = new ConnectionStore(context);
        try {
            Collection<MqttConnection> connections = store.loadAll(context);
            for(MqttConnection connection:connections) {
                this.connections.put(connection.getClientId(), connection);
            }
        } catch (StoreException ex) {
             ex.printStackTrace();
        }
    }

    public synchronized static ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    public static void setInstance(ConnectionManager connectionManager) {
        instance = connectionManager;
    }

    public MqttConnection getConnection(String id) {
        return connections.get(id);
    }

    public MqttAndroidClient createAndroidClient(Context context, String clientId, String clientName){
        return new MqttAndroidClient(context, clientId, clientName);
    }

    /**
     * Returns the manager's own map, not a copy, so a caller's changes alter the registry but
     * never reach the store.
     */
    public Map<String,MqttConnection> getConnections()
    {
        return connections;
    }

    public void saveConnection(MqttConnection connection) {
        // The map is updated before the store write, so a failed save still leaves the connection
        // in memory; an entry with the same client id is replaced.
        connections.put(connection.getClientId(), connection);
        try {
            store.save(connection);
        } catch (StoreException ex) {
             ex.printStackTrace();
        }
    }
}
