/*
 * Receives the library's callback broadcasts for one client handle and turns them into calls on
 * the caller's callback interfaces. registerReceiver has to run first: it registers for the
 * callbackToActivity action and stores the handle, context and connection callback that onReceive
 * later reads. setMessageCallback and setPublishCallback add the message and publish listeners
 * afterwards. onReceive drops broadcasts for other handles, removes the finished operation's
 * token, then dispatches on the callbackAction extra. A disconnect or lost connection notifies the
 * connection callback and unregisters the receiver, so it has to be registered again before later
 * broadcasts reach it.
 */
package com.lansatec.yalgaar_api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;

import com.lansatec.yalgaar_api.interfaces.ConnectionCallback;
import com.lansatec.yalgaar_api.interfaces.PublishMessageCallback;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

import org.eclipse.paho.client.yalgaarv3.YalgaarException;

public class ApplicationReceiver extends BroadcastReceiver {

    String TAG = ApplicationReceiver.class.getSimpleName();
    Context context;
    ConnectionCallback connectionCallBack;
    /**
     * Set through setMessageCallback; messageArrived and subscribe results go only to this
     * listener.
     */
    ProducerConsumer.MessageCallBack objMessageCallBack = null;
    PublishMessageCallback objPublishMessageCallback;
    String clientHandle;
    /**
     * When false, printDebugLog writes nothing; nothing in this class changes it, so both info and
     * error logs are written.
     */
    private boolean debug = true;
    ClientConnections objClientConnection;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle data = intent.getExtras();
        String handleFromIntent = data.
                getString("YalgaarCommunicator.clientHandle");

        // only handle callbacks addressed to this client
        try {
            // A null handle, or a receiver that has not been registered yet (clientHandle null),
            // drops the broadcast. Nothing further is read from it.
            if (handleFromIntent == null || !handleFromIntent.equals(clientHandle)) {
                return;
            }
        } catch (Exception e) {}

        String action = data.
                getString("YalgaarCommunicator.callbackAction");
        Status status;
        // the operation's outcome is here, so its token is no longer kept
        String activityToken = data.getString("YalgaarCommunicator.activityToken");
        // Runs for every action whose broadcast carries an activityToken, before dispatch, and is
        // skipped while no connection or client has been handed in through registerReceiver.
        if (activityToken != null && objClientConnection != null && objClientConnection.getClient() != null)
            objClientConnection.getClient().removeToken(activityToken);

        // callbackAction is compared with no null check; an action matching none of the branches
        // ends onReceive with no callback.
        if (action.equals("connect")) {
            // Connect outcome: Status OK gives a fixed success text. Any other status reports the
            // exception's message, or a default text when the broadcast carries no exception.
            // Without a connection callback nothing is reported.
            if (connectionCallBack != null) {
                YalgaarException exceptionThrown = null;
                try {
                    status = (Status) data
                            .getSerializable("YalgaarCommunicator.callbackStatus");
                } catch (Exception ex) {
                    // An extra that cannot be cast to Status ends onReceive with a
                    // RuntimeException instead of a callback.
                    throw new RuntimeException("Unexpected error");
                }
                if (status == Status.OK) {
                    connectionCallBack.connectSuccessfullyCallback("Connect successfully");
                } else {
                    try {
                        exceptionThrown = (YalgaarException) data
                                .getSerializable("YalgaarCommunicator.exception");
                        if (exceptionThrown != null) {
                            printDebugLog("Reason Code ="+exceptionThrown.getReasonCode(),true);
                            printDebugLog(action + " Fail, Reason = "+exceptionThrown.getMessage(),true);
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException("Unexpected error");
                    }
                    String msg = "Could not connect to server";
                    if (exceptionThrown != null) {
                        msg = exceptionThrown.getMessage();
                    }
                    connectionCallBack.connectionErrorCallback(msg);
                }
            }
        } else if (action.equals("messageArrived")) {
            // The payload is passed on as its toString text; if the message or the message
            // callback is null, the exception is caught and the broadcast has no effect.
            String destinationName = data
                    .getString("YalgaarCommunicator.destinationName");
            ParcelableYalgaarMessage message = data
                    .getParcelable("YalgaarCommunicator.PARCEL");
            try {
                printDebugLog("Topic : " + destinationName+"\nMessage : "+message, false);
                objMessageCallBack.MessageArriveCallback(destinationName, message.toString());
            } catch (Exception e) {

            }

        } else if (action.equals("subscribe")) {
            // Subscribe results are classified by parseQOS from the qos extra.
            parseQOS(data);

        } else if (action.equals("unsubscribe")) {

        } else if (action.equals("send")) {
            // Send outcome is reported only once a publish callback is set. On failure the reason
            // code and message are logged and the message goes to errorCallback. Any exception in
            // this block, including a missing exception extra, ends handling with no callback.
            try{ if (objPublishMessageCallback != null) {
                status = (Status) data
                        .getSerializable("YalgaarCommunicator.callbackStatus");
                if (status == Status.OK) {
                    objPublishMessageCallback.successCallback();
                } else {
                    YalgaarException ye = (YalgaarException) data
                            .getSerializable("YalgaarCommunicator.exception");
                    printDebugLog("Reason Code ="+ye.getReasonCode(),true);
                    printDebugLog(action + " Fail Reason = "+ye.getMessage(),true);
                    objPublishMessageCallback.errorCallback(ye.getMessage());
                }
            }}catch (Exception e){}
        } else if (action.equals("messageDelivered")) {

        }else if (action.equals("onConnectionLost")) {
            // A lost connection and an explicit disconnect take the same path, including
            // unregistering this receiver.
            executeDisconnectCallback(data);

        } else if (action.equals("disconnect")) {
            executeDisconnectCallback(data);
        }

    }

    /**
     * Builds the message, preferring the exception's text over the default, notifies the
     * connection callback, then unregisters from the context saved by registerReceiver. Exceptions
     * from either step are caught, so a repeated unregister ends in the catch with no further
     * effect.
     */
    private void executeDisconnectCallback(Bundle data) {
        String msg="Connection with server is broken,please establish connection with server";
        YalgaarException reason = (YalgaarException) data
                .getSerializable("YalgaarCommunicator.exception");
        if (reason != null) {
            msg= reason.getMessage();
            printDebugLog("Message ="+msg, true);
            printDebugLog("Reason Code ="+reason.getReasonCode(),true);
        }

        try{connectionCallBack.connectionDisconnectCallback(msg);}catch (Exception e){}
        try {
            context.unregisterReceiver(this);

        } catch (Exception e) {

        }
    }

    /**
     * Registers for the single callback action, then stores the state onReceive needs; a broadcast
     * arriving before these assignments finds no handle and is dropped. From TIRAMISU (API 33) on,
     * the receiver is registered as not exported, so broadcasts from other apps do not reach it.
     */
    public void registerReceiver(Context myContext, String clientHandle, ConnectionCallback connectionCallBack, ClientConnections objClientConnection) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("YalgaarCommunicator.callbackToActivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            myContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            myContext.registerReceiver(this, filter);
        }
        this.context = myContext;
        this.clientHandle = clientHandle;
        this.connectionCallBack = connectionCallBack;
        this.objClientConnection = objClientConnection;
    }

    public void setMessageCallback(ProducerConsumer.MessageCallBack objMessageCallBack) {
        this.objMessageCallBack = objMessageCallBack;
    }

    public void setPublishCallback(PublishMessageCallback objPublishMessageCallback) {
        this.objPublishMessageCallback = objPublishMessageCallback;
    }

    private String[] parseDestinationName(String destinationName) {
        String res[] = new String[2];

        try {
            JsonReader jsonReaderForResponse = new JsonReader(new InputStreamReader(new ByteArrayInputStream(destinationName.getBytes()), "UTF-8"));
            jsonReaderForResponse.beginObject();
            while (jsonReaderForResponse.hasNext()) {
                String name = jsonReaderForResponse.nextName();
                if (name.equalsIgnoreCase("exchange")) {
                    res[0] = jsonReaderForResponse.nextString();
                } else if (name.equalsIgnoreCase("routingkey")) {
                    res[1] = jsonReaderForResponse.nextString();

                } else {
                    jsonReaderForResponse.skipValue();
                }
            }
        } catch (Exception e) {

        }

        return res;
    }

    /**
     * A qos above 100 is sent to SubscribeErrorCallback, with its text looked up in the named
     * resource bundle using the qos number as key; any other value counts as success. If the
     * lookup or a callback throws, a generic error with a null destination is sent instead, as
     * long as a message callback is set.
     */
    private void parseQOS(Bundle data) {
        try {

            int qos = data.getInt("qos");
            String destinationName = data
                    .getString("YalgaarCommunicator.destinationName");

            printDebugLog("qos = " + qos, false);

            if (qos > 100) {
                ResourceBundle messages = ResourceBundle.getBundle("org.eclipse.paho.client.yalgaarv3.internal.nls.messages");
                objMessageCallBack.SubscribeErrorCallback(destinationName, messages.getString(Integer.toString(qos)));
            } else {
                objMessageCallBack.SubscribeSuccessCallback(destinationName);
            }
        } catch (Exception mre) {
            if (objMessageCallBack != null)
                objMessageCallBack.SubscribeErrorCallback(null, "Error in subscribe channel");
        }
    }

    /**
     * Logs at error level when showErrorLog is true and at info level otherwise.
     */
    private void printDebugLog(String log, boolean showErrorLog) {
        if (debug) {
            if (showErrorLog)
                Log.e(TAG, log);
            else
                Log.i(TAG, log);
        }
    }

}
