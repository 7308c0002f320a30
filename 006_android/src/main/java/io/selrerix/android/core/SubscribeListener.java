/*
 * Relays the broker's result for one subscribe request back to its caller. On success or failure,
 * it takes the caller's listener from the controller's callback map by callback id. It then runs a
 * success or failure task for it on the service executor and cancels the message's 1002 timeout.
 * Success also stamps the shared last-activity time.
 */
package io.selrerix.android.core;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class SubscribeListener implements IMqttActionListener
{

    final PendingMessage message;
    final SelreRixService service;

    SubscribeListener(SelreRixService service, PendingMessage message)
    {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void onSuccess(final IMqttToken token)
    {

        // Mark activity
        SelreRixService.lastPingTime = System.currentTimeMillis();

        // A callback id of -1 skips both the listener hand-off and the timeout cancel.
        if (message.callbackId != -1)
        {
            // Because the removal is atomic, only one caller of removeCallback for this id gets
            // the listener. A missing id just skips the task.
            final IMqttActionListener listener = SelreRixController.removeCallback(message.callbackId);
            if (listener != null)
            {
                SelreRixService.executor.execute(new SubscribeSuccessTask(this, listener, token));
            }
            // remove the timeout message
            service.cancelTimeout(1002, message);
        }
    }

    /**
     * @see org.eclipse.paho.client.mqttv3.IMqttActionListener#onFailure(org .eclipse.paho.client.mqttv3.IMqttToken, java.lang.Throwable)
     */
    @Override
    public final void onFailure(final IMqttToken token, final Throwable error)
    {

        // Failure follows the same path as success, and unlike the connect listener it never
        // closes the client or schedules a reconnect.
        if (message.callbackId != -1)
        {
            final IMqttActionListener listener = SelreRixController.removeCallback(message.callbackId);
            if (listener != null)
            {
                SelreRixService.executor.execute(new SubscribeFailureTask(this, listener, token, error));
            }
            // remove the timeout message
            service.cancelTimeout(1002, message);
        }
    }
}
