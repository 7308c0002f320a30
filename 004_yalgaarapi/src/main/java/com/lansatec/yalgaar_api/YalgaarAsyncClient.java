/*
 * Adapts the IYalgaarAsyncClient contract to a shared YalgaarCommunicator, which does the real
 * messaging and identifies this client by a string handle. Every operation wraps the caller's user
 * context and listener in a token, registers it through storeToken under a numeric string key, and
 * passes that key and the handle to the communicator so the outcome can be matched back to the
 * token. connect must run first: it fetches the communicator and schedules doConnect on a shared
 * thread pool, and doConnect obtains the handle and opens the connection. Publish tokens also take
 * the communicator's own delivery token as a delegate.
 */
package com.lansatec.yalgaar_api;

import android.content.Context;
import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.yalgaarv3.IYalgaarActionListener;
import org.eclipse.paho.client.yalgaarv3.IYalgaarAsyncClient;
import org.eclipse.paho.client.yalgaarv3.IYalgaarDeliveryToken;
import org.eclipse.paho.client.yalgaarv3.IYalgaarToken;
import org.eclipse.paho.client.yalgaarv3.YalgaarCallback;
import org.eclipse.paho.client.yalgaarv3.YalgaarClientPersistence;
import org.eclipse.paho.client.yalgaarv3.YalgaarConnectOptions;
import org.eclipse.paho.client.yalgaarv3.YalgaarException;
import org.eclipse.paho.client.yalgaarv3.YalgaarMessage;
import org.eclipse.paho.client.yalgaarv3.YalgaarPersistenceException;
import org.eclipse.paho.client.yalgaarv3.YalgaarSecurityException;

/**
 * This class is responsible for sending and receiving messages.
 * We just pass client object to received and send message to and from server.
 */
class YalgaarAsyncClient implements IYalgaarAsyncClient {

    /**
     * Static, so every instance shares one pool; a cached pool starts threads on demand and reuses
     * idle ones, and in this class only connect submits work to it.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * This stays null until the first connect call. disconnect, publish, subscribe, unsubscribe
     * and getPendingDeliveryTokens all dereference it, so calling them before connect throws
     * NullPointerException; isConnected returns false.
     */
    private YalgaarCommunicator yalgaarCommunicator;
    /**
     * Written by doConnect on a pool thread and read on caller threads, so volatile makes the
     * assignment visible. It stays null until that task runs, so an operation called right after
     * connect returns can pass a null handle to the communicator.
     */
    private volatile String clientHandle;
    /**
     * Used only to look up the communicator instance on the first connect.
     */
    Context myContext;
    private String serverURI;
    private String clientId;
    /**
     * Stays null when the three-argument constructor is used, and is handed unchanged to the
     * communicator when the handle is created.
     */
    private YalgaarClientPersistence persistence = null;
    /**
     * Keyed by the integers whose decimal strings travel to the communicator as activity tokens.
     * SparseArray itself is not synchronized, so it is touched only inside the synchronized
     * storeToken and removeToken.
     */
    private SparseArray<IYalgaarToken> tokenMap = new SparseArray<IYalgaarToken>();
    /**
     * Next free key; it grows by one per stored token and is never reset, so no two live tokens in
     * one instance share a key.
     */
    private int tokenNumber = 0;
    /**
     * connect stores the options and token here for the pool task to read; a second connect before
     * the first task runs overwrites both, so both tasks then use the latest values.
     */
    private YalgaarConnectOptions connectOptions;
    private IYalgaarToken connectToken;
    /**
     * Only stored; nothing in this class reads it.
     */
    private YalgaarCallback callback;

    /**
     * Constructor - create an YalgaarAsyncClient
     *
     * @param context The Application context
     * @param serverURI the address of the server to connect to, specified as a URI.Tcp,
     * ssl etc.
     * @param clientId a client identifier that is unique to the server being connected to
     */
    public YalgaarAsyncClient(Context context, String serverURI, String clientId) {
        // Delegates with a null persistence.
        this(context, serverURI, clientId, null);
    }

    /**
     * Constructor - create an YalgaarAsyncClient.
     * @param context The Application Context
     * @param serverURI the address of the server to connect to, specified as a URI.Tcp,
     * ssl etc.
     * @param clientId clientId a client identifier that is unique to the server being connected to
     * @param persistence the persistence class to use to store in-flight message
     */
    public YalgaarAsyncClient(Context context, String serverURI, String clientId,
                              YalgaarClientPersistence persistence) {
        myContext = context;
        this.serverURI = serverURI;
        this.clientId = clientId;
        this.persistence = persistence;
    }

    @Override
    public boolean isConnected(){
        // false until the connect task has a handle
        return clientHandle != null && yalgaarCommunicator.isConnected(clientHandle);
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getServerURI() {
        return serverURI;
    }

    @Override
    public void close() {
    }

    @Override
    public IYalgaarToken connect() throws YalgaarException {
        // Chains to connect(null, null), which supplies a fresh YalgaarConnectOptions;
        // connect(options) instead passes its argument through even when it is null.
        return connect(null, null);
    }

    @Override
    public IYalgaarToken connect(YalgaarConnectOptions options) throws YalgaarException {
        return connect(options, null, null);
    }

    @Override
    public IYalgaarToken connect(Object userContext, IYalgaarActionListener callback)
            throws YalgaarException {
        return connect(new YalgaarConnectOptions(), userContext, callback);
    }

    @Override
    public IYalgaarToken connect(YalgaarConnectOptions options, Object userContext,
                                 IYalgaarActionListener callback) {
        // The token is built and returned at once, and completion is reported through it later,
        // after the background connect has run.
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, userContext, callback);
        connectOptions = options;
        connectToken = token;

        // The communicator is looked up only once per client and reused by every later call.
        if(yalgaarCommunicator == null){
            yalgaarCommunicator = YalgaarCommunicator.getInstance(myContext);
        }

        // The actual connection is made on a background thread
        pool.execute(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        });

        // Returned before doConnect has run, so isConnected can still be false and clientHandle
        // still null at this point.
        return token;
    }

    private void doConnect(){
        // The handle is requested only once, so reconnects reuse the same handle for this server
        // URI, client id and persistence.
        if(clientHandle == null){
            clientHandle =  yalgaarCommunicator.getClient(serverURI, clientId, persistence);
        }

        // The token is registered on the pool thread just before the call, so its key reflects the
        // order in which storeToken ran across threads, not the order in which connect was called.
        String activityToken = storeToken(connectToken);
        yalgaarCommunicator.connect(clientHandle, connectOptions, null, activityToken);
    }

    @Override
    public IYalgaarToken disconnect() throws YalgaarException {
        // Variants without a listener create a token with null user context and callback; the
        // quiesce variants pass the timeout straight through.
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, null, null);
        String activityToken = storeToken(token);
        yalgaarCommunicator.disconnect(clientHandle, null, activityToken);
        return token;
    }

    @Override
    public IYalgaarToken disconnect(long quiesceTimeout) throws YalgaarException {
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, null, null);
        String activityToken = storeToken(token);
        yalgaarCommunicator.disconnect(clientHandle, quiesceTimeout, null,  activityToken);
        return token;
    }

    @Override
    public IYalgaarToken disconnect(Object userContext, IYalgaarActionListener callback)
            throws YalgaarException {
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, userContext, callback);
        String activityToken = storeToken(token);
        yalgaarCommunicator.disconnect(clientHandle, null, activityToken);
        return token;
    }

    @Override
    public IYalgaarToken disconnect(long quiesceTimeout, Object userContext,
                                    IYalgaarActionListener callback) throws YalgaarException {
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, userContext, callback);
        String activityToken = storeToken(token);
        yalgaarCommunicator.disconnect(clientHandle, quiesceTimeout, null,  activityToken);
        return token;
    }

    @Override
    public void disconnectForcibly() throws YalgaarException {

    }
    @Override
    public void disconnectForcibly(long quiesceTimeout) throws YalgaarException {

    }
    @Override
    public void disconnectForcibly(long quiesceTimeout, long disconnectTimeout) throws YalgaarException {

    }

    @Override
    public IYalgaarDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained) throws YalgaarException, YalgaarPersistenceException {
        return publish(topic, payload, qos, retained, null, null);
    }

    @Override
    public IYalgaarDeliveryToken publish(String topic, YalgaarMessage message) throws YalgaarException, YalgaarPersistenceException {
        return publish(topic, message, null, null);
    }

    @Override
    public IYalgaarDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained,
                                         Object userContext, IYalgaarActionListener callback)
            throws YalgaarException, YalgaarPersistenceException {
        // This message only carries qos and the retained flag into the wrapper token; the
        // communicator receives the raw payload, qos and retained values separately.
        YalgaarMessage message = new YalgaarMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        YalgaarDeliveryTokenAndroidService token = new YalgaarDeliveryTokenAndroidService(this, userContext, callback, message);
        // The wrapper is registered before the communicator is called, so its key already exists
        // if the outcome is reported during the call.
        String activityToken = storeToken(token);
        IYalgaarDeliveryToken internalToken = yalgaarCommunicator.publish(clientHandle, topic,
                payload, qos, retained, null, activityToken);
        // Links the wrapper to the communicator's delivery token, which is known only after
        // publish returns.
        token.setDelegate(internalToken);
        return token;
    }

    @Override
    public IYalgaarDeliveryToken publish(String topic,  YalgaarMessage message, Object userContext,
                                         IYalgaarActionListener callback)
            throws YalgaarException, YalgaarPersistenceException {
        // Here the caller's message goes to both the wrapper and the communicator, so qos and
        // retention come from the message itself.
        YalgaarDeliveryTokenAndroidService token = new YalgaarDeliveryTokenAndroidService(this, userContext, callback, message);
        String activityToken = storeToken(token);
        IYalgaarDeliveryToken internalToken = yalgaarCommunicator.publish(clientHandle, topic,
                message, null, activityToken);
        token.setDelegate(internalToken);
        return token;
    }

    @Override
    public IYalgaarToken subscribe(String topic, int qos) throws YalgaarException, YalgaarSecurityException{
        return subscribe(topic, qos, null, null);
    }

    @Override
    public IYalgaarToken subscribe(String[] topic, int[] qos) throws YalgaarException, YalgaarSecurityException{
        return subscribe(topic, qos, null, null);
    }

    @Override
    public IYalgaarToken subscribe(String topic, int qos, Object userContext,
                                   IYalgaarActionListener callback) throws YalgaarException {
        // The single topic is wrapped in a one-element array so the token records topics in the
        // same form as the array overload.
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, userContext, callback, new String[]{topic});
        String activityToken = storeToken(token);
        yalgaarCommunicator.subscribe(clientHandle, topic, qos, null, activityToken);
        return token;
    }

    @Override
    public IYalgaarToken subscribe(String[] topic, int[] qos, Object userContext,
                                   IYalgaarActionListener callback) throws YalgaarException {
        // The topic and qos arrays are passed unchanged; matching their lengths is left to the
        // communicator.
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, userContext, callback, topic);
        String activityToken = storeToken(token);
        yalgaarCommunicator.subscribe(clientHandle, topic, qos, null, activityToken);
        return token;
    }

    @Override
    public IYalgaarToken unsubscribe(String topic) throws YalgaarException {
        return unsubscribe(topic, null, null);
    }

    @Override
    public IYalgaarToken unsubscribe(String[] topic) throws YalgaarException {
        return unsubscribe(topic, null, null);
    }

    @Override
    public IYalgaarToken unsubscribe(String topic, Object userContext, IYalgaarActionListener callback)
            throws YalgaarException {
        // Unlike subscribe tokens, unsubscribe tokens are not given the topics.
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, userContext, callback);
        String activityToken = storeToken(token);
        yalgaarCommunicator.unsubscribe(clientHandle, topic,  null, activityToken);
        return token;
    }

    @Override
    public IYalgaarToken unsubscribe(String[] topic, Object userContext,
                                     IYalgaarActionListener callback) throws YalgaarException {
        IYalgaarToken token = new YalgaarTokenAndroidCommunicator(this, userContext, callback);
        String activityToken = storeToken(token);
        yalgaarCommunicator.unsubscribe(clientHandle, topic,  null, activityToken);
        return token;

    }

    @Override
    public IYalgaarDeliveryToken[] getPendingDeliveryTokens() {
        return yalgaarCommunicator.getPendingDeliveryTokens(clientHandle);
    }
    @Override
    public void setCallback(YalgaarCallback callback) {
        this.callback = callback;
    }

    /**
     * Store the token that represents the outcome of an asynchronous
     * operation.
     * @return the key to be used to lookup the token
     */
    private synchronized String storeToken(IYalgaarToken token){
        // Worked example: the first call stores the token under 0 and returns "0", leaving
        // tokenNumber at 1, and the next call returns "1". Synchronizing makes the put and the
        // increment one step, so concurrent callers never receive the same key.
        tokenMap.put(tokenNumber, token);
        return Integer.toString(tokenNumber++);
    }

    /**
     * Drops the token of an operation whose outcome has arrived.
     */
    synchronized void removeToken(String activityToken){
        // The key must be a decimal string produced by storeToken, or parseInt throws
        // NumberFormatException; removing a key that is no longer present changes nothing.
        tokenMap.remove(Integer.parseInt(activityToken));
    }
}
