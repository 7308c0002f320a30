package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;

/**
 * Tells the alias listener that no alias reply came in time.
 */
final class ListenerNotifier implements Runnable
{
    final SelreRixService service;
    final IMqttActionListener listener;

    ListenerNotifier(SelreRixService service, IMqttActionListener listener)
    {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.onFailure(new MqttToken(), new MqttException(32000, null));
    }
}
