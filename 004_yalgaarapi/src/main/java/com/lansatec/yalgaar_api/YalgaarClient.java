/*
 * Checks the arguments of connect, subscribe, unsubscribe, publish, history and presence calls,
 * then hands each one to a ProducerConsumer that is created on first use. Every connect overload
 * ends in iConnect, which stores the client key, security flag, AES key and type, and user id. A
 * later call that finds no ProducerConsumer uses these stored values to open a new connection. The
 * isValidUser flag gates all of these calls: it becomes true only when the wrapped connect
 * callback reports success, and it is cleared on error, on disconnect and by disConnect. While it
 * is false, every subscribe, unsubscribe, publish, history and presence call throws "Invalid
 * User", so a connect must succeed first. Client keys, user ids and channel names must all pass
 * verifyRoutingKey.
 */
package com.lansatec.yalgaar_api;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.lansatec.yalgaar_api.AES.AESType;
import com.lansatec.yalgaar_api.exception.ArgumentException;
import com.lansatec.yalgaar_api.exception.ConnectFailureException;
import com.lansatec.yalgaar_api.interfaces.ConnectionCallback;
import com.lansatec.yalgaar_api.interfaces.DataCallback;
import com.lansatec.yalgaar_api.interfaces.HistoryCallback;
import com.lansatec.yalgaar_api.interfaces.PresenceCallback;
import com.lansatec.yalgaar_api.interfaces.PublishChannelCallback;
import com.lansatec.yalgaar_api.interfaces.PublishMessageCallback;
import com.lansatec.yalgaar_api.interfaces.SubscribeCallback;
import com.lansatec.yalgaar_api.interfaces.UnSubscribeCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class implements the {@link YalgaarApiClient} interface
 * <p>Actual Implementation for publish,subscribe,unSubscribe on yalgaar
 * server</p>
 * <p>Also handle history and presence request to yalgar</p>
 *
 * @see YalgaarApiClient
 */
final class YalgaarClient implements YalgaarApiClient {

    /**
     * To store intermediate callback of user
     *
     * @see ConnectionCallback
     */
    private ConnectionCallback objConnectionCallback;

    /**
     * Context of current activity
     *
     * @see Context
     */
    private Context context;

    /**
     * Stored client key of user to create connection to yalgaar server
     * default value is empty string
     */
    private String clientKey = "";

    /**
     * Stored secrete key of user to create connection to yalgaar server
     * default value is empty string
     */
    private String secreteKey = "";

    /**
     * Stored user id of user
     * default value is empty string
     */
    private String userID = "";

    /**
     * Temp variable used to store ase type
     * default value is null
     */
    private AESType objAesType;

    /**
     * Variable to perform logic to communication with yalgaar server
     */
    private ProducerConsumer objProducerConsumer = null;

    /**
     * Used to check current client is valid or not.
     * default value is false.
     * It's become true when connectSuccessfullyCallback  method of
     * ConnectionCallback is called
     */
    private boolean isValidUser = false;

    /**
     * Stored publish channel temporary
     *
     * @see ArrayList
     */

    private ArrayList<String> publishChannelList = new ArrayList<>();

    /**
     * Set by iConnect and passed to every ConnectToYalgaar call, including the lazy reconnects in
     * the other methods.
     */
    private boolean isSecure = false;


    /**
     * Constructor
     *
     * @param context: Current application context
     */
    YalgaarClient(Context context) {
        // Kept for the whole life of the client, because every ConnectToYalgaar call needs it,
        // including reconnects made long after construction.
        this.context = context;
    }


    @Override
    public void connect(String clientKey, boolean isSecure, ConnectionCallback callback)
            throws ArgumentException, ConnectFailureException {
        // Only emptiness is checked here; the character and length check happens in iConnect.
        // Passing "" and null tells iConnect that no AES key, AES type or user id is used.
        if (TextUtils.isEmpty(clientKey))
            throw new ArgumentException("Invalid Client Key");
        iConnect(clientKey, isSecure, "", null, "", callback);
    }

    @Override
    public void connect(String clientKey, boolean isSecure, String userID, ConnectionCallback callback)
            throws ArgumentException, ConnectFailureException {
        // Delegates to the six-argument overload with no AES key or type, so the AES pair check
        // passes trivially and only the user id is validated there.
        connect(clientKey, isSecure, "", null, userID, callback);
    }

    @Override
    public void connect(String clientKey, boolean isSecure, String AESSecreteKey, AESType type, ConnectionCallback callback)
            throws ArgumentException, ConnectFailureException {
        // Same emptiness check as the other overloads; an empty key never reaches iConnect.
        if (TextUtils.isEmpty(clientKey))
            throw new ArgumentException("Invalid Client Key");
        // The AES key and type must be given together or not at all. For example, key "abc" with a
        // null type throws "AES type can not be null", while an empty key with a null type skips
        // both checks.
        if (!TextUtils.isEmpty(AESSecreteKey) || type != null) {
            if (TextUtils.isEmpty(AESSecreteKey))
                throw new ArgumentException("Secrete key can not be null");
            if (type == null)
                throw new ArgumentException("AES type can not be null");
        }
        iConnect(clientKey, isSecure, AESSecreteKey, type, "", callback);
    }

    @Override
    public void connect(String clientKey, boolean isSecure, String AESSecreteKey, AESType type, String userID, ConnectionCallback callback)
            throws ArgumentException, ConnectFailureException {
        if (TextUtils.isEmpty(clientKey))
            throw new ArgumentException("Invalid Client Key");
        if (!TextUtils.isEmpty(AESSecreteKey) || type != null) {
            if (TextUtils.isEmpty(AESSecreteKey))
                throw new ArgumentException("Secrete key can not be null");
            if (type == null)
                throw new ArgumentException("AES type can not be null");
        }
        // The user id is optional, and an empty or null id skips validation. A non-empty id must
        // match the routing pattern, so "user 1" is rejected because of the space.
        if (!TextUtils.isEmpty(userID))
            if (!verifyRoutingKey(userID))
                throw new ArgumentException("Invalid UUID.");

        iConnect(clientKey, isSecure, AESSecreteKey, type, userID, callback);
    }

    /**
     * Private method to create connection to yalgaar server
     *
     * @param clientKey      :Client Key to create connection to yalgaar server
     * @param AESSecreteKey: to use secure connection to yalgaar server
     * @param objAESType:    Type of AES
     * @param userID:        Optional to add userID
     * @param callback:      For connection response callback
     * @throws ArgumentException       On Invalid arguments
     * @throws ConnectFailureException On Termination by network fail.
     */
    private void iConnect(String clientKey, boolean isSecure, String AESSecreteKey, AESType objAESType, String userID, ConnectionCallback callback)
            throws ArgumentException, ConnectFailureException {
        // Full format check of the client key for every overload. It must be 1 to 50 characters
        // drawn from letters, digits, hyphen, underscore and @.
        if (!verifyRoutingKey(clientKey))
            throw new ArgumentException("Invalid Client Key");
        // Settings are stored before connecting so that the lazy reconnect branches elsewhere open
        // a connection with the same key, security flag, AES settings and user id.
        this.isSecure = isSecure;
        objAesType = objAESType;
        secreteKey = AESSecreteKey;
        this.clientKey = clientKey;
        this.userID = userID;
        // A repeated connect reuses the existing ProducerConsumer, dropping its callback and
        // disposing its old connection first. Only the first connect creates a new instance.
        if (objProducerConsumer != null) {
            objProducerConsumer.disConnectCallback();
            objProducerConsumer.disposeConnection();
        } else objProducerConsumer = new ProducerConsumer();
        // The caller's callback is kept as given. The lazy reconnect branches pass this one
        // directly, not the wrapper below, so connections they open do not update isValidUser.
        objConnectionCallback = callback;
        // The anonymous wrapper updates isValidUser before it forwards each event, so the flag
        // already holds its new value when the caller's callback runs. A null caller callback is
        // allowed.
        objProducerConsumer.ConnectToYalgaar(context, this.clientKey, this.isSecure,
                objAesType, secreteKey, this.userID, new ConnectionCallback() {
                    @Override
                    public void connectSuccessfullyCallback(String message) {
                        // This is the only place that makes the client usable for subscribe,
                        // publish, history and presence calls.
                        isValidUser = true;
                        if (callback != null)
                            callback.connectSuccessfullyCallback(message);
                    }

                    @Override
                    public void connectionErrorCallback(String message) {
                        // A failed connect leaves the client unusable until a later connect
                        // reports success.
                        isValidUser = false;
                        if (callback != null)
                            callback.connectionErrorCallback(message);

                    }

                    @Override
                    public void connectionDisconnectCallback(String message) {
                        // A dropped connection also clears the flag, so calls made after a
                        // disconnect throw "Invalid User" instead of reaching a dead connection.
                        isValidUser = false;
                        if (callback != null)
                            callback.connectionDisconnectCallback(message);
                        try {
                            // Forgets the subscribed channels of the dropped connection. Any
                            // exception is ignored so that the disconnect callback always
                            // finishes.
                            objProducerConsumer.arrSubscribeChannels.clear();
                        } catch (Exception ex) {
                        }
                    }
                });
    }

    @Override
    public void subscribe(String channel, SubscribeCallback callback, PresenceCallback preCallback)
            throws ArgumentException, ConnectFailureException {
        // Wraps the single channel in a one-element list, so it goes through exactly the same
        // validation as a list.
        ArrayList<String> channelList = new ArrayList<String>();
        channelList.add(channel);
        subscribe(channelList, callback, preCallback);
    }

    @Override
    public void subscribe(ArrayList<String> channelList, SubscribeCallback callback, PresenceCallback preCallback)
            throws ArgumentException, ConnectFailureException {
        if (isValidUser) {
            // An empty list is rejected with "Value can not be null", even though the list itself
            // is not null.
            if (channelList.size() != 0) {
                for (int i = 0; i < channelList.size(); i++) {
                    String routingKey = channelList.get(i);
                    // Every entry is checked before anything is sent. One null or badly formed
                    // name, such as "a.b", rejects the whole list.
                    if (routingKey == null || !verifyRoutingKey(routingKey))
                        throw new ArgumentException(
                                "Invalid subscribe channel.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50");
                }
                // Opens a new connection with the settings stored by iConnect when no
                // ProducerConsumer exists yet.
                if (objProducerConsumer == null) {
                    objProducerConsumer = new ProducerConsumer();
                    objProducerConsumer.ConnectToYalgaar(context, clientKey, isSecure, objAesType, secreteKey, userID, objConnectionCallback);
                }
                // The return value replaces isValidUser. A false result makes every later call
                // throw "Invalid User" until connect succeeds again.
                isValidUser = objProducerConsumer.subscribeWithSingleConnection(channelList, callback, preCallback);
            } else throw new ArgumentException("Value can not be null");
        } else throw new ArgumentException("Invalid User");
    }

    @Override
    public void unSubscribe(String channel, UnSubscribeCallback callback)
            throws ConnectFailureException, ArgumentException {
        // Any NullPointerException raised while unsubscribing the one-element list is reported to
        // the caller as an ArgumentException.
        try {
            ArrayList<String> temp = new ArrayList<String>();
            temp.add(channel);
            unSubscribe(temp, callback);
        } catch (NullPointerException ex) {
            throw new ArgumentException("Value can not be null");
        }
    }

    @Override
    public void unSubscribe(ArrayList<String> channelList, UnSubscribeCallback callback)
            throws ArgumentException, ConnectFailureException {
        if (isValidUser) {
            // Follows the same rules as subscribe: an empty list is rejected, and every name must
            // pass verifyRoutingKey before the request is forwarded.
            if (channelList.size() != 0) {
                for (int i = 0; i < channelList.size(); i++) {
                    String routingKey = channelList.get(i);
                    if (routingKey == null || !verifyRoutingKey(routingKey))
                        throw new ArgumentException(
                                "Invalid subscribe channel.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50");
                }
                if (objProducerConsumer == null) {
                    objProducerConsumer = new ProducerConsumer();
                    objProducerConsumer.ConnectToYalgaar(context, clientKey, isSecure, objAesType, secreteKey, userID, objConnectionCallback);
                }
                // The return value is not used, so isValidUser is left unchanged here, unlike in
                // subscribe.
                objProducerConsumer.unSubscribe(channelList, callback);
            } else throw new ArgumentException("Value can not be null");
        } else throw new ArgumentException("Invalid User");
    }

    /**
     * Rejects a null or empty name before building the list. publishChannelList is set here and
     * set again by the list version.
     */
    private void publishChannel(String channel, PublishChannelCallback callback)
            throws ArgumentException, ConnectFailureException {
        if (!TextUtils.isEmpty(channel)) {
            publishChannelList.clear();
            publishChannelList.add(channel);
            ArrayList<String> temp = new ArrayList<String>();
            temp.add(channel);
            publishChannel(temp, callback);
        } else throw new ArgumentException("Value can not be null");
    }

    /**
     * The list version keeps the validity gate and per-entry name checks used by subscribe, before
     * it records and publishes the channels.
     */
    private void publishChannel(ArrayList<String> channelList, PublishChannelCallback callback)
            throws ArgumentException, ConnectFailureException {
        if (isValidUser) {
            if (channelList.size() != 0) {
                for (String temp : channelList) {
                    if (temp == null || !verifyRoutingKey(temp))
                        throw new ArgumentException(
                                "Invalid publish channel.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50");
                }

                // publishChannelList is replaced by the requested channels before they are sent. A
                // NullPointerException is taken to mean no ProducerConsumer exists, so one is
                // created with the stored settings and the send is tried once more.
                try {
                    publishChannelList.clear();
                    publishChannelList.addAll(channelList);
                    objProducerConsumer.publishChannel(channelList);
                } catch (NullPointerException ex) {
                    objProducerConsumer = new ProducerConsumer();
                    objProducerConsumer.ConnectToYalgaar(context, clientKey, isSecure, objAesType, secreteKey, userID, objConnectionCallback);
                    try {
                        objProducerConsumer.publishChannel(channelList);
                    } catch (NetworkOnMainThreadException er) {
                        if (callback != null)
                            callback.errorPubCallback(er.getMessage());
                    } catch (IOException exx) {
                        if (callback != null)
                            callback.errorPubCallback("Error in publish channel");
                    }
                } catch (Exception ex) {
                    // Any other failure on the first attempt is reported to the callback and not
                    // retried.
                    if (callback != null)
                        callback.errorPubCallback("Error in publish channel");
                }
                // This runs whenever the try block ends without an exception escaping, including
                // after errorPubCallback has been called. A caller may therefore receive both
                // callbacks for one request.
                if (callback != null)
                    callback.successPubCallback(channelList, "Successfully publish channel");
            } else throw new ArgumentException("Value can not be null");
        } else throw new ArgumentException("Invalid User");
    }

    @Override
    public void publish(String channel, String message,
                        PublishMessageCallback objPublishMessageCallback)
            throws ArgumentException, ConnectFailureException {
        if (isValidUser) {
            // A message that is empty after trimming, such as "   ", is rejected before the
            // channel is checked.
            if (TextUtils.isEmpty(message.trim()))
                throw new ArgumentException("Message can not be empty");
            if (channel != null && verifyRoutingKey(channel)) {
                if (objProducerConsumer == null) {
                    objProducerConsumer = new ProducerConsumer();
                    objProducerConsumer.ConnectToYalgaar(context, clientKey, isSecure, objAesType, secreteKey, userID, objConnectionCallback);
                }
                try {
                    // A false result and an IOException both reach the caller as
                    // ConnectFailureException("Connection failed").
                    if (!objProducerConsumer.publish(message, channel, objPublishMessageCallback))
                        throw new ConnectFailureException("Connection failed");
                } catch (IOException e) {
                    throw new ConnectFailureException("Connection failed");
                }
            } else throw new ArgumentException(
                    "Invalid publish channel.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50");
        } else throw new ArgumentException("Invalid User");
    }

    @Override
    public boolean disConnect() {
        // Returns false and changes nothing if no ProducerConsumer was ever created. Otherwise the
        // published channels and the validity flag are cleared before the connection is closed, so
        // later calls throw "Invalid User".
        if (objProducerConsumer != null) {
            publishChannelList.clear();
            isValidUser = false;
            return objProducerConsumer.disConnectYalgaarClient();
        }
        return false;
    }

    @Override
    public void getHistory(String channel, int messageCount, HistoryCallback objHistoryCallback)
            throws ArgumentException {
        if (isValidUser) {
            // The count must be between 1 and 100. For example, 0 or -5 throws "Value can not be
            // null or zero", and 101 throws the limit error.
            if (!TextUtils.isEmpty(channel) && messageCount > 0) {
                if (messageCount > 100)
                    throw new ArgumentException("You can not get more then 100 message");
                else {
                    if (verifyRoutingKey(channel)) {
                        try {
                            if (objProducerConsumer == null) {
                                objProducerConsumer = new ProducerConsumer();
                                objProducerConsumer.ConnectToYalgaar(context, clientKey, isSecure, objAesType, secreteKey, userID, objConnectionCallback);
                            }
                            // The request is encoded as channel, count and the word history,
                            // joined by "$". For example, channel "news" with 20 gives
                            // "news$20$history". Any exception is ignored, and results arrive only
                            // through objHistoryCallback.
                            objProducerConsumer.getMessageHistory(channel + "$" + messageCount + "$history", objHistoryCallback);
                        } catch (Exception ex) {
                        }
                    } else throw new ArgumentException("Invalid channel Name.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50");
                }
            } else throw new ArgumentException("Value can not be null or zero");
        } else throw new ArgumentException("Invalid User");
    }

    @Override
    public ArrayList<String> getUUIDList(String channel, DataCallback objDataCallback) throws ArgumentException {
        if (isValidUser) {
            // The channel must match the routing pattern before any request is built.
            if (verifyRoutingKey(channel)) {
                ArrayList<String> res = new ArrayList<String>();
                try {
                    if (objProducerConsumer == null) {
                        objProducerConsumer = new ProducerConsumer();
                        objProducerConsumer.ConnectToYalgaar(context, clientKey, isSecure, objAesType, secreteKey, userID, objConnectionCallback);
                    }
                    // Builds the request string "<channel>$0$users", for example "room1$0$users".
                    // The returned list is never filled here; user ids arrive only through
                    // objDataCallback, and exceptions are ignored.
                    objProducerConsumer.getPresenceInfo(channel + "$0$users", objDataCallback);
                } catch (Exception ex) {
                }
                return res;
            } else
                throw new ArgumentException("Invalid channel Name.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50");
        } else throw new ArgumentException("Invalid User");
    }

    @Override
    public ArrayList<String> getChannelList(String UUID, DataCallback objDataCallback) throws ArgumentException {
        if (isValidUser) {
            if (verifyRoutingKey(UUID)) {
                // As in getUUIDList, this list is returned empty, and the data arrives only
                // through the callback.
                ArrayList<String> res = new ArrayList<String>();
                try {
                    if (objProducerConsumer == null) {
                        objProducerConsumer = new ProducerConsumer();
                        objProducerConsumer.ConnectToYalgaar(context, clientKey, isSecure, objAesType, secreteKey, userID, objConnectionCallback);
                    }
                    // Builds the request string "<UUID>$0$channels", for example
                    // "dev-7$0$channels", which asks for the channels of that user id.
                    objProducerConsumer.getPresenceInfo(UUID + "$0$channels", objDataCallback);
                } catch (Exception ex) {
                }
                return res;
            } else
                throw new ArgumentException("Invalid UUID.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50");
        } else throw new ArgumentException("Invalid User");
    }

    /**
     * To verify routing key like channel name,UUID,Client key
     *
     * @param key: name whose content to verify
     * @return Boolean: Return true if key valid else false
     */
    private boolean verifyRoutingKey(String key) {
        // The ^ and $ anchors apply the character set to the whole string, and {1,50} bounds its
        // length. For example, "chat_room-1@x" matches, "chat.room" fails because of the dot, and
        // a 51-character name fails.
        String pattern = "^[a-zA-Z0-9-_@]{1,50}$";
        // The pattern is compiled again on every call; the result depends only on the key passed
        // in.
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(key);
        return matcher.matches();

    }
}
