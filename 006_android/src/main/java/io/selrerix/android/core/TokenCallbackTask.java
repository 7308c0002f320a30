package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Delivers the alias reply's token to the alias listener.
 */
final class TokenCallbackTask implements Runnable
{
    final MqttEventHandler parent;
    final IMqttActionListener listener;
    final IMqttToken token;

    TokenCallbackTask(MqttEventHandler parent, IMqttActionListener listener, IMqttToken token)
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
