package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;

/**
 * Tells the alias listener that no alias reply came in time. Made when the connection changes,
 * too: an alias request still within its 30 s (message 1004 pending), such as one queued while
 * connecting and sent now, is left to its reply.
 */
final class ListenerNotifier implements Runnable
{
    final SelreRixService service;
    final IMqttActionListener listener;
    final boolean timedOut;

    ListenerNotifier(SelreRixService service, IMqttActionListener listener)
    {
        this.service = service;
        this.listener = listener;
        this.timedOut = !service.handler.hasMessages(1004);
    }

    @Override
    public void run()
    {
        if (!timedOut)
            return;
        // a reply that comes later reaches no one, as after a reply
        if (SelreRixController.aliasListener == listener)
            SelreRixController.aliasListener = null;
        listener.onFailure(new MqttToken(), new MqttException(32000, null));
    }
}
