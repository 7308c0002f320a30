/*
 * Reacts to the result of a connect attempt. Success cancels the connect timeout and resets the
 * shared stopped flag, activity time, reconnect count and retry times. It then announces the
 * connection by broadcast and change notice, sends requests queued while connecting, and clears
 * the shared status codes. Failure may close the client, depending on the refusal code, and then
 * always cancels the timeout and schedules a reconnect.
 */
package io.selrerix.android.core;

import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Handles the result of a connect attempt for SelreRixService.
 */
final class ConnectListener implements IMqttActionListener
{

    final SelreRixService service;

    ConnectListener(SelreRixService service)
    {
        this.service = service;
    }

    @Override
    public final void onSuccess(IMqttToken token)
    {

        service.cancelConnectTimeout();
        Logger.info("SelreRixService", "Connected to the SelreRix server");

        // Reset states
        service.setStopped(false);
        SelreRixService.lastPingTime = System.currentTimeMillis();
        service.setReconnectCount(0);
        service.resetRetryTimes();
        service.sendActionBroadcast("io.selrerix.android.MESSAGE_CONNECTED_ACTION");
        service.notifyConnectionChanged();
        // requests made while connecting are sent now
        service.flushPendingRequests();

        try
        {
            // nothing recorded: keep the codes as they are
            if (SelreRixService.statusCodes[2] == 0 && SelreRixService.statusCodes[3] == 0 && SelreRixService.statusCodes[4] == 0)
                return;

            SelreRixService.statusCodes[0] = 0x01;
            SelreRixService.statusCodes[1] = 0x01;
            String errorReason = DeviceHelper.bytesToString(SelreRixService.statusCodes);
            Logger.debug();
        } catch (Exception e)
        {
        }

        // A fresh zeroed array replaces the old one after a non-empty record has been logged, or
        // after an exception in the block above.
        SelreRixService.statusCodes = new byte[5];
    }

    @Override
    public final void onFailure(IMqttToken token, Throwable e)
    {

        Logger.error();
        int reasonCode = token.getException().getReasonCode();

        // these refusal codes drop the client
        if (reasonCode == 2 || reasonCode == 4 || reasonCode == 5)
        {
            service.closeClient();
        }

        service.cancelConnectTimeout();
        service.scheduleReconnect();
        service.setStopped(false);
    }
}
