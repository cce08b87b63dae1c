/*
 * Describes one MQTT client connection: its client name, host, port, SSL choice, connect options
 * and the MqttAndroidClient that does the networking, plus a status that listeners are told about.
 * The create factory derives the server URI and client id. setStatus changes the status and
 * notifies each registered PropertyChangeListener. toString renders the name, the localized status
 * and the host for display. Equality rests on the client id alone.
 */
package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.service.MqttAndroidClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * A class to hold all details about a Connection
 */
public class MqttConnection {
	
	//ENUM for connection status
	public static enum ConnectionStatus {
		CONNECTING,CONNECTED,DISCONNECTING,DISCONNECTED,ERROR,NONE
	}

    private String clientId = null;
    private String clientName = null;
    private String host = null;
    private int port = 0;
    /**
     * Stays NONE until setStatus is called; isConnected is true only for CONNECTED.
     */
    private ConnectionStatus status = ConnectionStatus.NONE;
    private ArrayList<String> subscriptions = null;
    private MqttAndroidClient androidClient = null;
    private MqttConnectOptions connectOptions;

    private ArrayList<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
    private Context context = null;
    
    private boolean useSSL = false;

    private long timestamp = -1;

    public MqttConnection(String clientId, String clientName, String host, int port, Context context, MqttAndroidClient client, boolean useSSL) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.host = host;
        this.port = port;
        this.context = context;
        this.androidClient = client;
        this.useSSL = useSSL;
        subscriptions = new ArrayList<>();
        this.log("Client: " + clientName + " created");
    }

    //Used to create a standard connection; the flag selects ssl:// over tcp://
    public static MqttConnection create(String clientName, String host, int port, Context context, boolean useSSL) {
        String serverUri;
        if (useSSL)
        {
            serverUri = "ssl://" + host + ":" + port;
        }
        else
        {
            serverUri = "tcp://" + host + ":" + port;
        }
        String clientId = serverUri + clientName;

        MqttAndroidClient client = new MqttAndroidClient(context, serverUri, clientName);
        return new MqttConnection(clientId, clientName, host, port, context, client, useSSL);
    }


    public void log(String message)
    {
    }

    /**
     * Calls listeners in the order they were added, on the caller's thread; an exception from one
     * stops the rest.
     */
    private void firePropertyChange(PropertyChangeEvent event) {
        for(PropertyChangeListener listener:listeners) {
            listener.propertyChange(event);
        }
    }

    public String getClientId() {
        return clientId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setConnectOptions(MqttConnectOptions connectOptions) {
        this.connectOptions = connectOptions;
    }

    public void setStatus(ConnectionStatus status) {
        this.status = status;
        // The event carries null old and new values, so listeners must read the state from the
        // event's source, this connection, for example through isConnected or toString.
        firePropertyChange(new PropertyChangeEvent(this, "connectionStatus", null, null));
    }

    public void addListener(PropertyChangeListener l) {
        listeners.add(l);
    }

    public boolean isConnected() {
        return (status == ConnectionStatus.CONNECTED) ? true : false;
    }

    public String getClientName() {
        return clientName;
    }

    public String getHost() {
        return host;
    }

    public MqttAndroidClient getAndroidClient() {
        return androidClient;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MqttConnection)) {
            return false;
        }
        MqttConnection other = (MqttConnection) o;
        // Throws NullPointerException when this connection's client id is null; a null id on the
        // other side just compares unequal.
        return this.clientId.equals(other.clientId);
    }

    public MqttConnectOptions getConnectOptions() {
        return connectOptions;
    }

    public int getPort() {
        return port;
    }

    public int getUseSSLValue()
    {
    	return (useSSL) ? 1 : 0;
    }



    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(clientName);
        sb.append("\n ");

        // Each of the six statuses maps to a string resource, so the context given to the
        // constructor must be non-null here. For a connected client named c1 on host broker, the
        // result is c1, a newline and a space, the connected string, a space, then broker.
        switch (status)
        {
        case CONNECTED:
        	sb.append(context.getString(R.string.lanveria_kefu_connectedto));
        	break;
        case DISCONNECTED:
        	sb.append(context.getString(R.string.lanveria_kefu_disconnected));
        	break;
        case NONE:
        	sb.append(context.getString(R.string.lanveria_kefu_no_status));
        	break;
        case CONNECTING:
        	sb.append(context.getString(R.string.lanveria_kefu_connecting));
        	break;
        case DISCONNECTING:
        	sb.append(context.getString(R.string.lanveria_kefu_disconnecting));
        	break;
        case ERROR:
        	sb.append(context.getString(R.string.lanveria_kefu_connectionError));
        	break;
        }

        sb.append(" " + host);
        return sb.toString();
    }




}
