package com.lansatec.yalgaar_api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.yalgaarv3.IYalgaarDeliveryToken;
import org.eclipse.paho.client.yalgaarv3.YalgaarClientPersistence;
import org.eclipse.paho.client.yalgaarv3.YalgaarConnectOptions;
import org.eclipse.paho.client.yalgaarv3.YalgaarException;
import org.eclipse.paho.client.yalgaarv3.YalgaarMessage;
import org.eclipse.paho.client.yalgaarv3.YalgaarPersistenceException;

/**
 * <p>Class is used to handle initialization and management of {@link YalgaarCommunicatorClient}
 * used to communicate with yalgaar server.Instance of it contains details of yalgaar client
 * currently in use</p>
 * <p>It's singleton class.Use {@link #getInstance(Context)} method to create current object</p>
 *
 * @see YalgaarCommunicatorClient
 */
class YalgaarCommunicator {

    /**
     * <p>Tag naming this class</p>
     */
    static final String TAG = "YalgaarCommunicator";

    /**
     * <p>Context used to send broadcasts</p>
     *
     * @see Context
     */
    private Context context;

    /**
     * <p>A mapping of unique handles to YalgaarCLients associated with
     * those handles.The handle is a String containing {serverURI:clientId} </p>
     *
     * @see HashMap
     */

    private Map<String, YalgaarCommunicatorClient> clients = new HashMap<String, YalgaarCommunicatorClient>();

    /**
     * Holds the single instance created by getInstance. The field is package-visible, so code in
     * this package can read it directly.
     */
    static YalgaarCommunicator yalgaarCommunicator;

    /**
     * Constructor
     *
     * @param context
     */
    YalgaarCommunicator(Context context) {
        // Keeps the context given here for every broadcast this object sends later.
        this.context = context;
    }

    /**
     * Singleton object
     * Method used to create single object of current class
     * @param context
     *
     * @return Reference of Current object
     */
    public static YalgaarCommunicator getInstance(Context context) {
        // Only the first call creates the instance. Contexts passed in later calls are ignored and
        // the first one stays in use.
        if (yalgaarCommunicator == null)
            yalgaarCommunicator = new YalgaarCommunicator(context);
        return yalgaarCommunicator;
    }

    /**
     * <p>Sends the results of an operation as a broadcast.</p>
     * <p> Results are broadcast via a new Intent using
     * {@link android.content.Context#sendBroadcast(Intent)}.
     * The Intent carries the client handle (if any), the status
     * and any additional data from the supplied bundle.</p>
     *
     * @param clientHandle The client handle associated with this broadcast.
     * @param status       The status associated with this broadcast.
     * @param dataBundle   The bundle containing data associated with the broadcast.
     */
    void callbackToActivity(String clientHandle, Status status,
                            Bundle dataBundle) {
        // Receivers must register for this exact action string to get operation results.
        Intent callbackIntent = new Intent(
                "YalgaarCommunicator.callbackToActivity");
        // The handle extra is left out when clientHandle is null, for example when a result is not
        // tied to a client.
        if (clientHandle != null) {
            callbackIntent.putExtra(
                    "YalgaarCommunicator.clientHandle",
                    clientHandle);
        }
        callbackIntent.putExtra("YalgaarCommunicator.callbackStatus",
                status);
        // The bundle is merged last, so a bundle key equal to one of the extras above replaces
        // that value.
        if (dataBundle != null) {
            callbackIntent.putExtras(dataBundle);
        }
        context.sendBroadcast(callbackIntent);
    }

    /**
     * <p>Get an existing client or create a new client.</p>
     * <p>If there is an existing
     * client for the specified server URI and clientId combination, then the
     * handle of that client will be returned in place of creating a new one.</p>
     *
     * @param serverURI      the address of the server to connect to, specified as a URI.
     * @param clientId       the client identifier for the connection.
     * @param yalgaarPersistence the persistence class to use.
     * @return handle of the {@link YalgaarCommunicatorClient}
     */
    public String getClient(String serverURI, String clientId,
                            YalgaarClientPersistence yalgaarPersistence) {
        // The handle joins the two values with a colon, for example serverURI "s" and clientId "c"
        // give "s:c". The same pair always gives the same handle.
        String clientHandle = serverURI + ":" + clientId;
        // If a client already exists for this handle, it is returned as is and the new persistence
        // argument is ignored.
        if (!clients.containsKey(clientHandle)) {
            YalgaarCommunicatorClient client = new YalgaarCommunicatorClient(
                    this, serverURI, clientId, yalgaarPersistence, clientHandle);
            clients.put(clientHandle, client);
        }
        return clientHandle;
    }

    /**
     * <p>Connects to the Yalgaar server.</p>
     * Any exception raised while connecting is printed and not rethrown.
     *
     * @param client            the client object to use
     * @param yalgaarConnectOptions the connection options to be used.
     * @param invocationContext passed back in the resulting Intent
     * @param activityToken     passed back in the resulting Intent
     */
    public void connect(String client, YalgaarConnectOptions yalgaarConnectOptions, String invocationContext, String activityToken) {
        // Every exception, including an unknown handle, is printed and swallowed, so callers get
        // no error from this method. Results arrive only through broadcasts.
        try {
            YalgaarCommunicatorClient yalClient = clientFromHandle(client);
            yalClient.connect(yalgaarConnectOptions, invocationContext, activityToken);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disconnects from the server and forgets the client handle
     *
     * @param client            the client object to use
     * @param invocationContext passed back in the resulting Intent
     * @param activityToken     passed back in the resulting Intent
     */
    public void disconnect(String client, String invocationContext, String activityToken) {
        // An unknown handle throws IllegalArgumentException before anything is removed. Otherwise
        // the handle is forgotten right after the disconnect request, so it must be registered
        // again through getClient before reuse.
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        yalClient.disconnect(invocationContext, activityToken);
        clients.remove(client);
    }

    /**
     * Disconnects from the server and forgets the client handle
     *
     * @param client            the client object to use
     * @param quiesceTimeout    in milliseconds
     * @param invocationContext passed back in the resulting Intent
     * @param activityToken     passed back in the resulting Intent
     */
    public void disconnect(String client, long quiesceTimeout, String invocationContext, String activityToken) {
        // Same order as the other overload, with a quiesce time in milliseconds passed to the
        // client.
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        yalClient.disconnect(quiesceTimeout, invocationContext, activityToken);
        clients.remove(client);
    }

    /**
     * Indicates whether or not this client is currently connected to the server.
     *
     * @param client the client object to use
     * @return whether or not this client is currently connected to the server.
     */
    public boolean isConnected(String client) {
        // An unknown handle throws IllegalArgumentException instead of returning false.
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        return yalClient.isConnected();
    }

    /**
     * Sends a message to the yalgaar server
     * @param client            the client object to use
     * @param topic             the channel to send the message to.
     * @param payload           the set of bytes to send to the Yalgaar server
     * @param qos               the Quality of Service to delivery the message at
     * @param retained          Whether or not this message needs to be retained by the server.
     * @param invocationContext passed back in the resulting Intent
     * @param activityToken     passed back in the resulting Intent
     * @return Token for tracking the operation.
     * @throws YalgaarPersistenceException when a problem occurs storing the message
     * @throws YalgaarException            if there was an error to cause the message to fail
     * @throws IllegalArgumentException    if the client handle is unknown
     */
    public IYalgaarDeliveryToken publish(String client, String topic, byte[] payload, int qos,
            boolean retained, String invocationContext, String activityToken) throws YalgaarPersistenceException, YalgaarException {
        // The topic, payload, QoS and retained flag go to the client unchanged.
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        return yalClient.publish(topic, payload, qos, retained, invocationContext, activityToken);
    }

    /**
     * Sends a message to the yalgaar server
     *
     * @param client the client object to use
     * @param topic  the channel to send the message to.
     * @param yalgaarMessage  message
     * @param invocationContext passed back in the resulting Intent
     * @param activityToken     passed back in the resulting Intent
     * @return Token for tracking the operation.
     * @throws YalgaarPersistenceException when a problem occurs storing the message
     * @throws YalgaarException            if there was an error to cause the message to fail
     * @throws IllegalArgumentException    if the client handle is unknown
     */
    public IYalgaarDeliveryToken publish(String client, String topic, YalgaarMessage yalgaarMessage,
            String invocationContext, String activityToken) throws YalgaarPersistenceException, YalgaarException {
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        return yalClient.publish(topic, yalgaarMessage, invocationContext, activityToken);
    }

    /**
     * Subscribes to a yalgaar channel.
     *
     * @param client             the client to use for the subscription
     * @param topic              the channel for the subscription
     * @param qos                the QoS to use for the subscription.
     * @param invocationContext  arbitrary data to be passed back to the application.
     * @param activityToken      arbitrary identifier to be passed back to the Activity
     * @throws IllegalArgumentException if the client handle is unknown
     */
    public void subscribe(String client, String topic, int qos, String invocationContext, String activityToken) {
        // No name check is done here; the topic is passed on as given.
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        yalClient.subscribe(topic, qos, invocationContext, activityToken);
    }

    /**
     * Subscribes to one or more yalgaar channels.
     *
     * @param client             the client to use for the subscription
     * @param topic              one or more channels for the subscription.
     * @param qos                the QoS values to use for the subscription.
     * @param invocationContext  arbitrary data to be passed back to the application.
     * @param activityToken      arbitrary identifier to be passed back to the Activity
     * @throws IllegalArgumentException if the client handle is unknown
     */
    public void subscribe(String client, String[] topic, int[] qos, String invocationContext, String activityToken){
        // The topic and QoS arrays are passed on as given and are expected to be in matching
        // order.
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        yalClient.subscribe(topic, qos, invocationContext, activityToken);
    }

    /**
     * Unsubscribes from a yalgaar channel.
     *
     * @param client             the client to use for the unsubscription
     * @param topic              the channel for the unsubscription
     * @param invocationContext  arbitrary data to be passed back to the application.
     * @param activityToken      arbitrary identifier to be passed back to the Activity
     */
    public void unsubscribe(String client, String topic, String invocationContext, String activityToken) {
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        yalClient.unsubscribe(topic, invocationContext, activityToken);
    }

    /**
     * Unsubscribes from one or more yalgaar channels.
     *
     * @param client             the client to use for the unsubscription
     * @param topic              one or more channels for the unsubscription.
     * @param invocationContext  arbitrary data to be passed back to the application.
     * @param activityToken      arbitrary identifier to be passed back to the Activity.
     */
    public void unsubscribe(String client, String[] topic, String invocationContext, String activityToken) {
        YalgaarCommunicatorClient yalclient = clientFromHandle(client);
        yalclient.unsubscribe(topic, invocationContext, activityToken);
    }

    /**
     * Returns the delivery tokens for any outbound messages that have been sent  but not fully delivered
     *
     * @param client the client to use to determine outstanding deliveries.
     * @return An array of outbound deliveries that are still in-flight.
     */
    public IYalgaarDeliveryToken[] getPendingDeliveryTokens(String client) {
        YalgaarCommunicatorClient yalClient = clientFromHandle(client);
        return yalClient.getPendingDeliveryTokens();
    }

    /**
     * Gets the client object associated with a handle for a client,
     * If the client object is not found throw the  IllegalArgumentException.
     *
     * @param clientHandle the handle used to identify the client.
     * @return the client associated with the supplied handle.
     */
    private YalgaarCommunicatorClient clientFromHandle(String clientHandle) {
        // Every handle-based method goes through this lookup, so an unknown or already
        // disconnected handle always fails with IllegalArgumentException.
        YalgaarCommunicatorClient client = clients.get(clientHandle);
        if (client == null) {
            throw new IllegalArgumentException("Invalid ClientHandle");
        }
        return client;
    }

    /**
     * Performs disconnect operation on every client
     *
     */
    public void onDestroy() {
        // Passes null for both the invocation context and the activity token. The handles stay in
        // the map afterwards.
        for (YalgaarCommunicatorClient client : clients.values())
            client.disconnect(null, null);
    }
}
