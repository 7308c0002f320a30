package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: where a client keeps messages in flight. The stand-in keeps them in memory whatever
 * is given.
 */
public interface MqttClientPersistence {
}
