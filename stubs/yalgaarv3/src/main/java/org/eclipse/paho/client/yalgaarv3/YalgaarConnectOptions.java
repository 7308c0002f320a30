package org.eclipse.paho.client.yalgaarv3;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * Stand-in: the options of a connection (the served client's).
 */
public class YalgaarConnectOptions extends MqttConnectOptions {
}
