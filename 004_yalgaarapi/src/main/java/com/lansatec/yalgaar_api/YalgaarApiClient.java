package com.lansatec.yalgaar_api;

import android.content.Context;

import com.lansatec.yalgaar_api.AES.AESType;
import com.lansatec.yalgaar_api.exception.ArgumentException;
import com.lansatec.yalgaar_api.exception.ConnectFailureException;
import com.lansatec.yalgaar_api.interfaces.ConnectionCallback;
import com.lansatec.yalgaar_api.interfaces.DataCallback;
import com.lansatec.yalgaar_api.interfaces.HistoryCallback;
import com.lansatec.yalgaar_api.interfaces.PresenceCallback;
import com.lansatec.yalgaar_api.interfaces.PublishMessageCallback;
import com.lansatec.yalgaar_api.interfaces.SubscribeCallback;
import com.lansatec.yalgaar_api.interfaces.UnSubscribeCallback;

import java.util.ArrayList;

/**
 * Public entry point of the library. The nested Builder is the only way shown here to obtain an
 * implementation, and the nested constant classes hold the texts and keys that implementations
 * use.
 */
public interface YalgaarApiClient {

    /**
     * Builder class to create object of Yalgaar Client.
     */
    final class Builder{
        /**
         * The context is fixed when the Builder is created, and every client built from this
         * Builder shares it.
         */
        private final Context mContext;

        /**
         * Constructor to get context from Application
         * @param context - Application context
         */
        public Builder(Context context) throws NullPointerException{
            // The null context is rejected here, when the Builder is made, so a bad context fails
            // early instead of surfacing later inside the client.
            if (context == null){
                throw new NullPointerException("Context can not be null");
            }
            this.mContext = context;
        }

        /**
         * Construct Yalgaar Client Object
         * @return object of client
         */
        public YalgaarApiClient build(){
            // Each call returns a new YalgaarClient. Calling build twice gives two independent
            // clients over the same context.
            return new YalgaarClient(mContext);
        }
    }

    /**
     * This will connect to Yalgaar.
     *
     * @param clientKey  - Client key provided at the time of registration.
     * @param secure     - should be true if we want to use ssl connection else false.
     * @param callback   - Its a connection call back which is use to get connection status
     * @exception ArgumentException - If any of the argument is not valid.
     * @exception ConnectFailureException - If there is any connection issue.
     */
    void connect(final String clientKey, final boolean secure, final ConnectionCallback callback) throws ArgumentException, ConnectFailureException;

    /**
     * This will connect to Yalgaar.
     *
     * @param clientKey  - Client key provided at the time of registration.
     * @param secure     - should be true if we want to use ssl connection else false.
     * @param secreteKey   - Secrete key to decrypt the message from server.
     * @param callback   - Its a connection call back which is use to get connection status
     * @exception ArgumentException - If any of the argument is not valid.
     * @exception ConnectFailureException - If there is any connection issue.
     */
    void connect(final String clientKey, final boolean secure, final String secreteKey, final ConnectionCallback callback) throws ArgumentException, ConnectFailureException;

    /**
     * This will connect to Yalgaar.
     *
     * @param clientKey  - Client key provided at the time of registration.
     * @param secure     - should be true if we want to use ssl connection else false.
     * @param secreteKey   - Secrete key to decrypt the message from server.
     * @param aesType     - AES type for message encryption and decryption.
     * @param callback   - Its a connection call back which is use to get connection status
     * @exception ArgumentException - If any of the argument is not valid.
     * @exception ConnectFailureException - If there is any connection issue.
     */
    void connect(final String clientKey, final boolean secure, final String secreteKey, final AESType aesType, final ConnectionCallback callback) throws ArgumentException, ConnectFailureException;

    /**
     * This will connect to Yalgaar.
     *
     * @param clientKey  - Client key provided at the time of registration.
     * @param secure     - should be true if we want to use ssl connection else false.
     * @param secreteKey   - Secrete key to decrypt the message from server.
     * @param aesType     - AES type for message encryption and decryption.
     * @param ivKey       - IV key for message encryption and decryption.
     * @param callback   - Its a connection call back which is use to get connection status
     * @exception ArgumentException - If any of the argument is not valid.
     * @exception ConnectFailureException - If there is any connection issue.
     */
    void connect(final String clientKey, final boolean secure, final String secreteKey, final AESType aesType, final String ivKey, final ConnectionCallback callback) throws ArgumentException, ConnectFailureException;

    /**
     * This will subscribe on particular channel in Yalgaar server.
     * Here channels name should be in combination of private chat hub and group hub.
     * So combination looks like this. "First-Name-Last-Name/Chat-Hub-name".
     * "First-Name-Last-Name" - using this name server decide private chat hub name and create it.
     * If difference between private chat hub and group hub is "/"
     * Example : "My-Private-Gallery" - Its a group hub name
     *
     * @param channel              - subscribed channel name which is a string.
     * @param subscribeCallback    - Its use to get response of server after subscribed a channel.
     * @param presenceCallback     - Its use to get responses of all presence status happens after subscribing channel.
     * @exception ArgumentException - like invalid channel name or channel is null
     * @exception ConnectFailureException  - if socket is not connected.
     */
    void subscribe( final String channel, final SubscribeCallback subscribeCallback, final PresenceCallback presenceCallback)  throws ArgumentException, ConnectFailureException;

    /**
     * This will subscribe on particular channels in Yalgaar server.
     * Here channels name should be in combination of private chat hub and group hub.
     * So combination looks like this. "First-Name-Last-Name/Chat-Hub-name".
     * "First-Name-Last-Name" - using this name server decide private chat hub name and create it.
     * If difference between private chat hub and group hub is "/"
     * Example : "My-Private-Gallery" - Its a group hub name
     *
     * @param channel              - ArrayList of channels name which is a string.
     * @param subscribeCallback    - Its use to get response of server after subscribed a channel.
     * @param presenceCallback     - Its use to get responses of all presence status happens after subscribing channel.
     * @exception ArgumentException - like invalid channel name or channel is null
     * @exception ConnectFailureException  - if socket is not connected.
     */
    void subscribe( final ArrayList<String> channel, final SubscribeCallback subscribeCallback, final PresenceCallback presenceCallback)  throws ArgumentException, ConnectFailureException;

    /**
     * This will unsubscribe particular channel.
     * @param channel subscribed channel name which is a string.
     * @param unSubscribeCallback Its use to get response of server after Unsubscribe a channel.
     * @exception ConnectFailureException - if socket is not connected or any other unknown exception comes.
     * @exception ArgumentException - like invalid channel name or channel is null
     */
    void unSubscribe(final String channel, final UnSubscribeCallback unSubscribeCallback) throws ConnectFailureException, ArgumentException;

    /**
     * This will unsubscribe particular channels.
     * @param channel subscribed channels name which is a string.
     * @param unSubscribeCallback Its use to get response of server after Unsubscribe a channel.
     * @exception ArgumentException - like invalid channel name or channel is null
     * @exception ConnectFailureException - if socket is not connected or any other unknown exception comes.
     */
    void unSubscribe(final ArrayList<String> channel, final UnSubscribeCallback unSubscribeCallback) throws  ArgumentException, ConnectFailureException;

    /**
     * This will publish in Yalgaar server with only one channel which is string.
     * Here topic must be in combination of private chat hub and group hub.
     * So combination looks like this. "First-Name-Last-Name/Chat-Hub-name".
     * "First-Name-Last-Name" - using this name server decide private chat hub name and create it.
     * If difference between private chat hub and group hub is "/"
     * Example : "My-Private-Gallery" - Its a group hub name
     *
     * @param topic to publish
     * @param message data to publish
     * @param callback object for server callback on publish of data.
     * @exception ConnectFailureException - if socket is not connected or any other unknown exception comes.
     * @exception ArgumentException - like invalid topic name or topic is null or data is null
     */
    void  publish(final String topic, final String message, final PublishMessageCallback callback) throws ArgumentException, ConnectFailureException;


    /**
     * This function will disconnect with Yalgaar server.
     */
    boolean disConnect();

    /**
     * This will get the latest N messages from a channel.
     * @param channel - channel name
     * @param count - number of messages to get
     * @param historyCallback - Its a history message object which contains different history data.
     * @exception ArgumentException - like invalid topic name or topic is null or count would be zero.
     */
    void getHistory(String channel, int count, HistoryCallback historyCallback) throws ArgumentException;

    /**
     * This will provide us list of UUID of a subscribed particular channel
     * @param channel Subscribed channel name.
     * @param uuidDataCallback Its use to get response of server after uuid list of this particular channel.
     * @return Array list of uuid
     * @exception ArgumentException - like invalid channel name or channel is null.
     */
    ArrayList<String> getUUIDList(final String channel, final DataCallback uuidDataCallback) throws ArgumentException;

    /**
     * This will provide us list of channels of a particular UUID
     * @param uuid Subscribed UUID name.
     * @param channelListCallback Its use to get response of server after channel list of this particular uuid.
     * @return Array list of channel list
     * @exception ArgumentException - like invalid uuid or uuid is null.
     */
    ArrayList<String> getChannelList(final String uuid, final DataCallback channelListCallback) throws ArgumentException;


    /**
     * This class Contains Acknowledge message as Constant
     */
    class AckMessages{
         /**
          * These fields have no access modifier, so only classes in com.lansatec.yalgaar_api can read
          * them, even though the nested class itself is public.
          */
         static final String CONNECTION_ERROR="Could not connect to server";
         static final String CONNECTION_SUCCESS="Connect successfully";
         static final String CONNECTION_FAILED="Connection failed";
         static final String CONNECTION_BROKEN="Connection with server is broken,please establish connection with server";
         static final String HISTORY_MSG_ERROR="Error in getting history messages";
         /**
          * This is the caller-facing text for the topic rule: alphanumerics, hyphens, @ and
          * underscore, at most 50 characters. Changing the wording does not change any limit.
          */
         static final String INVALID_TOPIC="Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50";
         static final String INVALID_CLIENT_KEY="Invalid Client Key";
         static final String INVALID_USER="Invalid User";
         static final String INVALID_SUBSCRIBE_CHANNEL="Invalid subscribe channel.";
         static final String INVALID_PUBLISH_CHANNEL="Invalid publish channel.";
         static final String INVALID_SECRETE_KEY="Secrete key can not be null";
         static final String INVALID_AES_KEY="AES type can not be null";
         static final String INVALID_MSG="Message can not be empty";
         /**
          * The text states a ceiling of 100 messages per history request.
          */
         static final String INVALID_MSG_COUNT="You can not get more then 100 message";
         static final String INVALID_UUID="Invalid UUID.";
         static final String INVALID_CHANNEL_NAME="Invalid channel Name.";

         static final String PUBLISH_SUCCESS="Successfully publish channel";
         static final String PUBLISH_ERROR="Error in publish channel";
         /**
          * The trailing "= " expects a reason code to be appended, for example "Publish failed
          * with reason code = 4".
          */
         static final String PUBLISH_FAILED="Publish failed with reason code = ";

         static final String SUBSCRIBE_ERROR="Error in subscribe channel";
         static final String SUBSCRIBE_SUCCESS="Successfully subscribe channel";

         static final String UNSUBSCRIBE_ERROR="Error in unsubscribe channel";
         static final String UNSUBSCRIBE_SUCCESS="Successfully unsubscribe channel";

         static final String VALUE_NULL="Value can not be null";
         /**
          * This is the text for values that are rejected both when null and when zero, such as a
          * history count of 0.
          */
         static final String VALUE_NULL_OR_ZERO="Value can not be null or zero";


    }
    /**
     * This class Contains Message Tagged
     */
    class MessageTag{
         /**
          * These are key names used when reading history and presence data. A value that differs
          * from what the server sends means the field is not found.
          */
         static final String HISTORY_MSG_TAG="message";
         static final String HISTORY_DATE_TIME_TAG="dateTime";
         static final String PRESENCE_TOTAL_COUNT_TAG="total";
         static final String PRESENCE_RANGE_TAG="range";
         static final String PRESENCE_EXIST_TAG="isPresence";
         /**
          * This separator joins the private chat hub and the group hub, as in
          * "First-Name-Last-Name/Chat-Hub-name". A name without it is a group hub only.
          */
         static final String YALGAAR_CONCATENATION_TAG="/";
    }
}
