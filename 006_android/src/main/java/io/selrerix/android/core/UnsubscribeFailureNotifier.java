package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttToken;

/**
 * Tells the caller's listener that its unsubscribe could not be sent.
 */
final class UnsubscribeFailureNotifier implements Runnable
{
    final SelreRixService service;
    final IMqttActionListener listener;
    final Throwable error;

    UnsubscribeFailureNotifier(SelreRixService service, IMqttActionListener listener, Throwable error)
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
