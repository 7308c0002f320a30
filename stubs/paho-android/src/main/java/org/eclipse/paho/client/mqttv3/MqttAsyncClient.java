package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: an MQTT client whose actions return at once and report to their listeners.
 */
public class MqttAsyncClient {
	final PingingClient client;

	public MqttAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		try {
			client = new PingingClient(serverURI, clientId);
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void setCallback(MqttCallback callback) {
		client.setCallback(callback);
	}

	public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback)
			throws MqttException {
		try {
			return new MqttToken(client.connect(options.options, userContext, MqttToken.bridge(callback, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
			IMqttActionListener callback) throws MqttException {
		try {
			return new MqttDeliveryToken(client.publish(topic, payload, qos, retained, userContext,
					MqttToken.bridge(callback, true)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public IMqttToken subscribe(String[] topics, int[] qos, Object userContext, IMqttActionListener callback)
			throws MqttException {
		try {
			return new MqttToken(client.subscribe(topics, qos, userContext, MqttToken.bridge(callback, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public IMqttToken unsubscribe(String[] topics, Object userContext, IMqttActionListener callback)
			throws MqttException {
		try {
			return new MqttToken(client.unsubscribe(topics, userContext, MqttToken.bridge(callback, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/**
	 * Sends a PINGREQ; the listener hears of the PINGRESP.
	 */
	public IMqttToken ping(IMqttActionListener callback) throws MqttException {
		try {
			return new MqttToken(client.ping(MqttToken.bridge(callback, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public boolean isConnecting() {
		return client.isConnecting();
	}

	public IMqttToken disconnect(long quiesceTimeout) throws MqttException {
		try {
			return new MqttToken(client.disconnect(quiesceTimeout));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/**
	 * Frees the client for good, connected or not.
	 */
	public void destory() throws MqttException {
		try {
			if (client.isConnected())
				client.disconnectForcibly(0, 1000);
			client.close(true);
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void close() throws MqttException {
		try {
			client.close();
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/**
	 * An extended command (a PendingMessage of 006_android): not carried yet.
	 */
	public void expand(Object pendingMessage) throws MqttException {
		throw new MqttException(32000, new UnsupportedOperationException("expand"));
	}
}
