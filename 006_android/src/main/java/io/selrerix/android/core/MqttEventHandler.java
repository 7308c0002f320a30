/*
 * Receives Paho MQTT callbacks for the service. A lost connection closes the client, schedules a
 * reconnect and, unless the service reports CONNECTED, broadcasts a disconnect. Each message is
 * decoded as UTF-8 and routed by topic. The ",yaliget" reply goes to the pending alias listener on
 * the service executor. Topics ending in "/p" are broadcast as presence, and all others as plain
 * messages.
 */
package io.selrerix.android.core;

import android.content.ContextWrapper;

import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.Logger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;

public final class MqttEventHandler
    implements MqttCallback
{
	final SelreRixService service;


    private ContextWrapper context;

    public MqttEventHandler(SelreRixService service, ContextWrapper context)
    {
    	this.service = service;
    	this.context = context;
    }

    public final void connectionLost(Throwable throwable)
    {
        Logger.warn();
        service.closeClient();
        service.scheduleReconnect();
        // This state check runs after the reconnect has been scheduled.
        if(service.getConnectionState() != ConnectionState.CONNECTED)
            service.sendActionBroadcast("io.selrerix.android.MESSAGE_DISCONNECTED_ACTION");
    }

    public final void deliveryComplete(IMqttDeliveryToken token)
    {
        Logger.debug();
    }

    /**
     * Called when a message has been received from the server
     * 
     * @param topic
     *            The topic of the message
     * @param message
     *            The message data
     */
    public final void messageArrived(String topic, MqttMessage message) throws Exception
    {
        String msg;
        // Every arrival refreshes the shared last-ping timestamp, whatever its topic.
        SelreRixService.lastPingTime = System.currentTimeMillis();
        msg = new String(message.getPayload(), "UTF-8");
        Logger.debug();
        if(!DeviceHelper.isBlank(topic) && topic.equals(",yaliget")) {
            IMqttToken mqttToken = new MqttToken();
            mqttToken.setAlias(msg);
            service.handler.removeMessages(1004);
            try {
                IMqttActionListener listener = SelreRixController.aliasListener;
                if(listener != null) {
                    // A blank alias reaches the listener as null, not as the raw payload.
                    if(DeviceHelper.isBlank(mqttToken.getAlias()))
                        mqttToken.setAlias(null);
                    SelreRixService.executor.execute(new TokenCallbackTask(this, listener, mqttToken));
                }
                // The static listener is cleared after dispatch, or when none was set, so one
                // reply serves one registration; if execute throws, this step is skipped.
                SelreRixController.aliasListener = null;
            } catch(Exception exception) {
                Logger.error();
            }
        } else if(!DeviceHelper.isBlank(topic) && topic.endsWith("/p")) {
            // For example, "room/a/p" becomes "room/a", since only the final "/p" is cut.
            String presenceTopic = topic.substring(0, topic.lastIndexOf("/p"));
            SelreRixService.broadcastAction(service.getApplicationContext(), "io.selrerix.android.PRESENCE_RECEIVED_ACTION", presenceTopic, msg);
        } else { // topic is blank or does not end with /p
            SelreRixService.broadcastAction(service.getApplicationContext(), "io.selrerix.android.MESSAGE_RECEIVED_ACTION", topic, msg);
        }
    }
}
