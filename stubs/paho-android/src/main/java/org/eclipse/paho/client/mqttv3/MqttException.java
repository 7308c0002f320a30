package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: an MQTT failure with the protocol's reason code.
 */
public class MqttException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int reasonCode;

	public MqttException(int reasonCode, Throwable cause) {
		super(cause == null ? "MQTT error " + reasonCode : cause.getMessage(), cause);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}

	/** the served client's exception in this package's form */
	static MqttException from(relocated.paho.MqttException e) {
		if (e instanceof relocated.paho.MqttSecurityException)
			return new MqttSecurityException(e.getReasonCode(), e);
		return new MqttException(e.getReasonCode(), e);
	}
}
