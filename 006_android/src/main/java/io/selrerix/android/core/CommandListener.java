/*
 * Relays the broker's result for one queued command back to the caller that asked for it. On
 * success or failure, it takes the caller's listener out of the controller's shared callback map
 * by the message's callback id. It then runs a success or failure task for that listener on the
 * service executor and cancels the message's pending 1003 timeout. Success also stamps the
 * service's shared last-activity time.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class CommandListener implements IMqttActionListener
{

    final PendingMessage message;
    final SelreRixService service;

    CommandListener(SelreRixService service, PendingMessage message)
    {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void onSuccess(final IMqttToken token)
    {

        // Mark activity
        SelreRixService.lastPingTime = System.currentTimeMillis();

        // Messages carrying -1 skip both the listener hand-off and the timeout cancel.
        if (message.callbackId != -1)
        {
            // The map removal is atomic, so only one caller of removeCallback for an id ever
            // receives the listener.
            final IMqttActionListener listener = SelreRixController.removeCallback(message.callbackId);
            if (listener != null)
            {
                SelreRixService.executor.execute(new CommandSuccessTask(this, listener, token));
            }
            // remove the timeout message
            service.cancelTimeout(1003, message);
        }
    }

    @Override
    public final void onFailure(final IMqttToken token, final Throwable error)
    {

        if (message.callbackId != -1)
        {
            final IMqttActionListener listener = SelreRixController.removeCallback(message.callbackId);
            if (listener != null)
            {
                SelreRixService.executor.execute(new CommandFailureTask(this, listener, token, error));
            }
            // remove the timeout message
            service.cancelTimeout(1003, message);
        }
    }
}
