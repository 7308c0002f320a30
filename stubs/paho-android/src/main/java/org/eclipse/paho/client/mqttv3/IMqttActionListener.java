package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: told when an action completes.
 */
public interface IMqttActionListener {
	void onSuccess(IMqttToken asyncActionToken);

	void onFailure(IMqttToken asyncActionToken, Throwable exception);
}
