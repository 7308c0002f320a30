/*
 * Relays the broker's result for one publish back to its caller. On success or failure, it pulls
 * the caller's listener from the controller's callback map by callback id. It then runs a success
 * or failure task for it on the service executor and cancels the message's 1001 timeout. Success
 * also stamps the shared last-activity time.
 */
package io.selrerix.android.core;

import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class PublishListener implements IMqttActionListener
{

    final PendingMessage message;
    final SelreRixService service;

    PublishListener(SelreRixService service, PendingMessage message)
    {
        this.service = service;
        this.message = message;
    }

    @Override
    public final void onSuccess(IMqttToken token)
    {

        Logger.debug();
        // Mark activity
        SelreRixService.lastPingTime = System.currentTimeMillis();

        // A callback id of -1 skips the hand-off and leaves any timeout in place.
        if (message.callbackId != -1)
        {

            // The atomic removal means only one caller of removeCallback for this id receives the
            // listener. If the id is already gone, no task runs, but the timeout is still
            // cancelled.
            IMqttActionListener listener = SelreRixController.removeCallback(message.callbackId);
            if (listener != null)
            {
                SelreRixService.executor.execute(new PublishSuccessTask(this, token, listener));
            }
            // remove the timeout message
            service.cancelTimeout(1001, message);
        }
    }

    @Override
    public final void onFailure(IMqttToken token, Throwable error)
    {

        if (message.callbackId != -1)
        {

            IMqttActionListener listener = SelreRixController.removeCallback(message.callbackId);
            if (listener != null)
            {
                SelreRixService.executor.execute(new PublishFailureTask(this, token, listener, error));
            }
            // remove the timeout message
            service.cancelTimeout(1001, message);
        }
    }
}
