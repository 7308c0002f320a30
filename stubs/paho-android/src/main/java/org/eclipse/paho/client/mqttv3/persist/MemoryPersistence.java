package org.eclipse.paho.client.mqttv3.persist;

import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

/**
 * Stand-in: messages in flight kept in memory.
 */
public class MemoryPersistence implements MqttClientPersistence {
}
