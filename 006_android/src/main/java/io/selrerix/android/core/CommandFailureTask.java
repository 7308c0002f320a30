package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Delivers a command's failure to the caller's listener.
 */
final class CommandFailureTask implements Runnable
{
    final CommandListener parent;
    final IMqttActionListener listener;
    final IMqttToken token;
    final Throwable error;

    CommandFailureTask(CommandListener parent, IMqttActionListener listener, IMqttToken token, Throwable error)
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
