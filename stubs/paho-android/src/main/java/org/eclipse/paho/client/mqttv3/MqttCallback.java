package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: what a client tells its user. Message and delivery events come in two forms; the
 * client calls the first of each, which hands on to the other by default, so an implementer gets
 * each event once whichever form it implements.
 */
public interface MqttCallback {
	void connectionLost(Throwable cause);

	default void messageArrived(MqttTopic topic, MqttMessage message) throws Exception {
		messageArrived(topic.getName(), message);
	}

	default void messageArrived(String topic, MqttMessage message) throws Exception {
	}

	default void deliveryComplete(IMqttDeliveryToken token) {
		deliveryComplete((MqttDeliveryToken) token);
	}

	default void deliveryComplete(MqttDeliveryToken token) {
	}
}
