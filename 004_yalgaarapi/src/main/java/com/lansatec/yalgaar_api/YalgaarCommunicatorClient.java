package com.lansatec.yalgaar_api;

import android.os.Bundle;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.yalgaarv3.IYalgaarDeliveryToken;
import org.eclipse.paho.client.yalgaarv3.YalgaarClientPersistence;
import org.eclipse.paho.client.yalgaarv3.YalgaarConnectOptions;
import org.eclipse.paho.client.yalgaarv3.YalgaarException;
import org.eclipse.paho.client.yalgaarv3.YalgaarMessage;

/**
 * <p>One MQTT connection of {@link YalgaarCommunicator}, known by its handle. Every outcome is
 * told through {@link YalgaarCommunicator#callbackToActivity}: the extra
 * "YalgaarCommunicator.callbackAction" says which (connect, messageArrived, subscribe with the
 * granted "qos", unsubscribe, send, messageDelivered, onConnectionLost, disconnect), with
 * "YalgaarCommunicator.destinationName", "YalgaarCommunicator.PARCEL" and
 * "YalgaarCommunicator.exception" where they apply.</p>
 */
class YalgaarCommunicatorClient {

    private final YalgaarCommunicator communicator;
    private final String serverURI;
    private final String clientId;
    private final String clientHandle;
    private MqttAsyncClient client;

    YalgaarCommunicatorClient(YalgaarCommunicator communicator, String serverURI, String clientId,
                              YalgaarClientPersistence persistence, String clientHandle) {
        this.communicator = communicator;
        this.serverURI = serverURI;
        this.clientId = clientId;
        this.clientHandle = clientHandle;
    }

    private Bundle result(String action, String invocationContext, String activityToken) {
        Bundle b = new Bundle();
        b.putString("YalgaarCommunicator.callbackAction", action);
        b.putString("YalgaarCommunicator.invocationContext", invocationContext);
        b.putString("YalgaarCommunicator.activityToken", activityToken);
        return b;
    }

    private void tell(Status status, Bundle b) {
        communicator.callbackToActivity(clientHandle, status, b);
    }

    private void fail(Bundle b, Throwable e) {
        b.putSerializable("YalgaarCommunicator.exception", e instanceof MqttException
                ? YalgaarException.from((MqttException) e) : new YalgaarException(0, e));
        tell(Status.ERROR, b);
    }

    /**
     * Tells the outcome of an operation under the given action.
     */
    private IMqttActionListener outcome(final Bundle b) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                tell(Status.OK, b);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
                fail(b, e);
            }
        };
    }

    void connect(YalgaarConnectOptions options, String invocationContext, String activityToken) {
        Bundle b = result("connect", invocationContext, activityToken);
        try {
            if (client == null) {
                client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        fail(result("onConnectionLost", null, null), cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        Bundle m = result("messageArrived", null, null);
                        m.putString("YalgaarCommunicator.destinationName", topic);
                        m.putParcelable("YalgaarCommunicator.PARCEL",
                                new ParcelableYalgaarMessage(message.getPayload(), message.getQos(), message.isRetained()));
                        tell(Status.OK, m);
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                        tell(Status.OK, result("messageDelivered", null, null));
                    }
                });
            }
            client.connect(options, null, outcome(b));
        } catch (MqttException e) {
            fail(b, e);
        }
    }

    void disconnect(String invocationContext, String activityToken) {
        disconnect(30000, invocationContext, activityToken);
    }

    /**
     * The result is told when the disconnect is asked for, and the connection tells nothing after
     * it: a connect under the same handle may follow at once, and its receiver must not hear the
     * end of this session.
     */
    void disconnect(long quiesceTimeout, String invocationContext, String activityToken) {
        Bundle b = result("disconnect", invocationContext, activityToken);
        try {
            client.setCallback(null);
            client.disconnect(quiesceTimeout);
            tell(Status.OK, b);
        } catch (MqttException e) {
            fail(b, e);
        }
    }

    boolean isConnected() {
        return client != null && client.isConnected();
    }

    IYalgaarDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained,
                                  String invocationContext, String activityToken) {
        YalgaarMessage message = new YalgaarMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        return publish(topic, message, invocationContext, activityToken);
    }

    IYalgaarDeliveryToken publish(String topic, YalgaarMessage message, String invocationContext, String activityToken) {
        Bundle b = result("send", invocationContext, activityToken);
        try {
            client.publish(topic, message, null, outcome(b));
        } catch (MqttException e) {
            fail(b, e);
        }
        return new YalgaarDeliveryTokenAndroidService(null, null, null, message);
    }

    /**
     * The outcome of each topic is told with its granted qos; a refusal is 128.
     */
    void subscribe(String topic, int qos, String invocationContext, String activityToken) {
        subscribe(new String[] { topic }, new int[] { qos }, invocationContext, activityToken);
    }

    void subscribe(final String[] topics, int[] qos, final String invocationContext, final String activityToken) {
        try {
            client.subscribe(topics, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    int[] granted = token.getGrantedQos();
                    for (int i = 0; i < topics.length; i++)
                        granted(topics[i], i < granted.length ? granted[i] : 128, null);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    for (String topic : topics)
                        granted(topic, 128, e);
                }

                private void granted(String topic, int qos, Throwable e) {
                    Bundle b = result("subscribe", invocationContext, activityToken);
                    b.putString("YalgaarCommunicator.destinationName", topic);
                    b.putInt("qos", qos);
                    if (e != null)
                        fail(b, e);
                    else
                        tell(qos > 2 ? Status.ERROR : Status.OK, b);
                }
            });
        } catch (MqttException e) {
            Bundle b = result("subscribe", invocationContext, activityToken);
            b.putInt("qos", 128);
            fail(b, e);
        }
    }

    void unsubscribe(String topic, String invocationContext, String activityToken) {
        unsubscribe(new String[] { topic }, invocationContext, activityToken);
    }

    void unsubscribe(String[] topics, String invocationContext, String activityToken) {
        Bundle b = result("unsubscribe", invocationContext, activityToken);
        try {
            client.unsubscribe(topics, null, outcome(b));
        } catch (MqttException e) {
            fail(b, e);
        }
    }

    /**
     * The messages sent and not yet delivered.
     */
    IYalgaarDeliveryToken[] getPendingDeliveryTokens() {
        ArrayList<IYalgaarDeliveryToken> pending = new ArrayList<>();
        if (client != null) {
            for (IMqttDeliveryToken t : client.getPendingDeliveryTokens()) {
                try {
                    MqttMessage m = t.getMessage();
                    YalgaarMessage message = new YalgaarMessage(m.getPayload());
                    message.setQos(m.getQos());
                    pending.add(new YalgaarDeliveryTokenAndroidService(null, null, null, message));
                } catch (MqttException e) {
                    // a token without its message is left out
                }
            }
        }
        return pending.toArray(new IYalgaarDeliveryToken[0]);
    }
}
