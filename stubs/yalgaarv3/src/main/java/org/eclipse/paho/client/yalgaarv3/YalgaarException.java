package org.eclipse.paho.client.yalgaarv3;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Stand-in: an MQTT failure with the protocol's reason code (the served client's exception).
 */
public class YalgaarException extends MqttException {
	private static final long serialVersionUID = 1L;

	public YalgaarException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}

	/** the served client's exception in this package's form */
	public static YalgaarException from(MqttException e) {
		return new YalgaarException(e.getReasonCode(), e.getCause() != null ? e.getCause() : e);
	}
}
