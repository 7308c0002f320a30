package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: the token of a published message.
 */
public interface IMqttDeliveryToken extends IMqttToken {
}
