/*
 * Delivers a publish failure to the caller's listener from the service executor. When the service
 * reports the token as a reserved topic, the caller gets a new token whose alias is the pending
 * message's payload instead of the broker's token.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttToken;

final class PublishFailureTask implements Runnable
{
    final IMqttToken token;
    final PublishListener parent;
    final IMqttActionListener listener;
    final Throwable error;

    PublishFailureTask(PublishListener parent, IMqttToken token, IMqttActionListener listener, Throwable error)
    {
        this.parent = parent;
        this.token = token;
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run()
    {

        if (parent.service.isReservedTopic(this.token))
        {
            // In this branch the broker's token is dropped, so only the alias and the error reach
            // the listener.
            MqttToken t = new MqttToken();
            t.setAlias(parent.message.msg);
            listener.onFailure(t, error);

        } else
        {
            listener.onFailure(token, error);
        }
    }
}
