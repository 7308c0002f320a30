package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Delivers a subscribe success to the caller's listener.
 */
final class SubscribeSuccessTask implements Runnable
{
    final SubscribeListener parent;
    final IMqttActionListener listener;
    final IMqttToken token;

    SubscribeSuccessTask(SubscribeListener parent, IMqttActionListener listener, IMqttToken token)
    {
        this.parent = parent;
        this.listener = listener;
        this.token = token;
    }

    @Override
    public void run()
    {
        listener.onSuccess(token);
    }
}
