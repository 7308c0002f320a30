package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: the options of a connection.
 */
public class MqttConnectOptions {
	final relocated.paho.MqttConnectOptions options = new relocated.paho.MqttConnectOptions();

	public void setKeepAliveInterval(int seconds) {
		options.setKeepAliveInterval(seconds);
	}

	public void setConnectionTimeout(int seconds) {
		options.setConnectionTimeout(seconds);
	}

	public void setCleanSession(boolean cleanSession) {
		options.setCleanSession(cleanSession);
	}

	public void setUserName(String userName) {
		options.setUserName(userName);
	}

	public void setPassword(char[] password) {
		options.setPassword(password);
	}

	@Override
	public String toString() {
		return options.toString();
	}
}
