package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttToken;

/**
 * Tells the caller's listener that its subscribe could not be sent.
 */
final class SubscribeFailureNotifier implements Runnable
{
    final SelreRixService service;
    final IMqttActionListener listener;
    final Throwable error;

    SubscribeFailureNotifier(SelreRixService service, IMqttActionListener listener, Throwable error)
    {
        this.service = service;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run()
    {
        listener.onFailure(new MqttToken(), error);
    }
}
