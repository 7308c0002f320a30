package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: tells that a published message was delivered.
 */
public class MqttDeliveryToken {
	final relocated.paho.IMqttDeliveryToken token;

	MqttDeliveryToken(relocated.paho.IMqttDeliveryToken token) {
		this.token = token;
	}

	public String[] getTopics() {
		return token.getTopics();
	}
}
