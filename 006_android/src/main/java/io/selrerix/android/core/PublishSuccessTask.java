/*
 * Delivers a publish success to the caller's listener from the service executor. Reserved-topic
 * tokens are replaced by a new token that carries only the pending message's payload as its alias.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttToken;

final class PublishSuccessTask implements Runnable
{
    final IMqttToken token;
    final PublishListener parent;
    final IMqttActionListener listener;

    PublishSuccessTask(PublishListener parent, IMqttToken token, IMqttActionListener listener)
    {
        this.parent = parent;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void run()
    {

        if (parent.service.isReservedTopic(this.token))
        {
            MqttToken t = new MqttToken();
            t.setAlias(parent.message.msg);
            listener.onSuccess(t);
        } else
        {
            listener.onSuccess(token);
        }
    }
}
