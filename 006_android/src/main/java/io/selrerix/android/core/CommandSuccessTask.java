package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Delivers a command's success to the caller's listener.
 */
final class CommandSuccessTask implements Runnable
{
    final CommandListener parent;
    final IMqttActionListener listener;
    final IMqttToken token;

    CommandSuccessTask(CommandListener parent, IMqttActionListener listener, IMqttToken token)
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
