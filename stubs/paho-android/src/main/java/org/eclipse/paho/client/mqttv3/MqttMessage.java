package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: an MQTT message.
 */
public class MqttMessage {
	private byte[] payload;
	private int qos = 1;
	private boolean retained;

	public MqttMessage(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getQos() {
		return qos;
	}

	public void setQos(int qos) {
		this.qos = qos;
	}

	public boolean isRetained() {
		return retained;
	}

	public void setRetained(boolean retained) {
		this.retained = retained;
	}

	@Override
	public String toString() {
		return new String(payload);
	}

	static MqttMessage from(relocated.paho.MqttMessage m) {
		MqttMessage message = new MqttMessage(m.getPayload());
		message.qos = m.getQos();
		message.retained = m.isRetained();
		return message;
	}
}
