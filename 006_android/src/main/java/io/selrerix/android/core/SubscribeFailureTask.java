package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Delivers a subscribe failure to the caller's listener.
 */
final class SubscribeFailureTask implements Runnable
{
    final SubscribeListener parent;
    final IMqttActionListener listener;
    final IMqttToken token;
    final Throwable error;

    SubscribeFailureTask(SubscribeListener parent, IMqttActionListener listener, IMqttToken token, Throwable error)
    {
        this.parent = parent;
        this.listener = listener;
        this.token = token;
        this.error = error;
    }

    @Override
    public void run()
    {
        listener.onFailure(token, error);
    }
}
