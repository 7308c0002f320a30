package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: a blocking MQTT client; each call waits until the server has answered.
 */
public class MqttClient {
	private final PingingClient client;

	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		try {
			client = new PingingClient(serverURI, clientId);
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void setCallback(MqttCallback callback) {
		client.setCallback(callback);
	}

	public void connect(MqttConnectOptions options) throws MqttSecurityException, MqttException {
		try {
			client.connect(options.options).waitForCompletion();
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void subscribe(String topic, int qos) throws MqttException {
		try {
			client.subscribe(topic, qos).waitForCompletion();
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/**
	 * Sends a PINGREQ and waits for the PINGRESP.
	 */
	public void ping() throws MqttException {
		try {
			client.ping(null).waitForCompletion(30000);
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect() throws MqttException {
		try {
			client.disconnect().waitForCompletion();
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}
}
