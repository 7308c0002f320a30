package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: a topic of a connected client, to publish on.
 */
public class MqttTopic {
	private final String name;
	private final relocated.paho.MqttAsyncClient client;

	MqttTopic(String name, relocated.paho.MqttAsyncClient client) {
		this.name = name;
		this.client = client;
	}

	public String getName() {
		return name;
	}

	/**
	 * Publishes the message on this topic and waits until it is sent.
	 */
	public MqttDeliveryToken publish(MqttMessage message) throws MqttException {
		try {
			relocated.paho.IMqttDeliveryToken t = client.publish(name, message.getPayload(), message.getQos(),
					message.isRetained());
			t.waitForCompletion();
			return new MqttDeliveryToken(t);
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}
}
