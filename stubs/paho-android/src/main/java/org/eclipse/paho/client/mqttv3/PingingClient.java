package org.eclipse.paho.client.mqttv3;

/**
 * The served asynchronous client, able to send a PINGREQ whenever asked; events go to the
 * stand-in callback.
 */
class PingingClient extends relocated.paho.MqttAsyncClient {

	PingingClient(String serverURI, String clientId) throws relocated.paho.MqttException {
		super(serverURI, clientId, new relocated.paho.persist.MemoryPersistence());
	}

	/**
	 * Sends a PINGREQ; the token completes with the server's PINGRESP.
	 */
	relocated.paho.IMqttToken ping(relocated.paho.IMqttActionListener listener) throws relocated.paho.MqttException {
		relocated.paho.MqttToken token = new relocated.paho.MqttToken(getClientId());
		token.setActionCallback(listener);
		comms.sendNoWait(new relocated.paho.internal.wire.MqttPingReq(), token);
		return token;
	}

	boolean isConnecting() {
		return comms.isConnecting();
	}

	/**
	 * Hands the served client's events to the stand-in callback.
	 */
	void setCallback(final MqttCallback callback) {
		setCallback(new relocated.paho.MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			@Override
			public void messageArrived(String topic, relocated.paho.MqttMessage message) throws Exception {
				callback.messageArrived(new MqttTopic(topic, PingingClient.this), MqttMessage.from(message));
			}

			@Override
			public void deliveryComplete(relocated.paho.IMqttDeliveryToken token) {
				callback.deliveryComplete((IMqttDeliveryToken) new MqttDeliveryToken(token));
			}
		});
	}
}
