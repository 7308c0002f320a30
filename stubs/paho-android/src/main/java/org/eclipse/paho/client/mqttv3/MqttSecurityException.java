package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: the server refused the client's credentials or authorisation.
 */
public class MqttSecurityException extends MqttException {
	private static final long serialVersionUID = 1L;

	public MqttSecurityException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}
}
