package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: tells that a published message was delivered.
 */
public class MqttDeliveryToken extends MqttToken implements IMqttDeliveryToken {

	MqttDeliveryToken(relocated.paho.IMqttDeliveryToken token) {
		super(token);
	}
}
