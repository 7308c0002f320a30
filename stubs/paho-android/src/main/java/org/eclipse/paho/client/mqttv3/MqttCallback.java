package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: what a client tells its user.
 */
public interface MqttCallback {
	void connectionLost(Throwable cause);

	void messageArrived(MqttTopic topic, MqttMessage message) throws Exception;

	void deliveryComplete(MqttDeliveryToken token);
}
