/*
 * Handles the result of a keep-alive ping. Success cancels the ping timeout, stamps the shared
 * activity time, bumps the shared reconnect count and releases the wake lock. Failure cancels the
 * timeout and closes the connection.
 */
package io.selrerix.android.core;

import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

final class KeepAliveListener implements IMqttActionListener
{

    final SelreRixService service;

    KeepAliveListener(SelreRixService service)
    {
        this.service = service;
    }

    @Override
    public final void onSuccess(IMqttToken token)
    {

        service.cancelPingTimeout();
        Logger.verbose();

        // Mark activity
        SelreRixService.lastPingTime = System.currentTimeMillis();

        SelreRixService.reconnectCount++;
        // After the count is zeroed, the first success makes it 1 and no pull-up happens. The
        // second makes it 2, and from then on every success calls pullUpServices.
        if (SelreRixService.reconnectCount >= 2)
        {
            DeviceHelper.pullUpServices(service.getApplicationContext());
        }
        // Releases the wake lock taken by SelreRixReceiver when the ping alarm fired.
        DeviceHelper.releaseWakeLock();
    }

    @Override
    public final void onFailure(IMqttToken token, Throwable error)
    {

        Logger.error();
        service.cancelPingTimeout();
        // To close connection
        service.closeConnection();
    }
}
