package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: the progress and result of an action. The alias is the value an alias request
 * carries back.
 */
public interface IMqttToken {
	String[] getTopics();

	MqttException getException();

	void setAlias(String alias);

	String getAlias();
}
