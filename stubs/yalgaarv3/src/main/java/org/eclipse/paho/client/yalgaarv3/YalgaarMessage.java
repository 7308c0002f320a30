package org.eclipse.paho.client.yalgaarv3;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Stand-in: an MQTT message (the served client's).
 */
public class YalgaarMessage extends MqttMessage {

	public YalgaarMessage() {
		super();
	}

	public YalgaarMessage(byte[] payload) {
		super(payload);
	}
}
