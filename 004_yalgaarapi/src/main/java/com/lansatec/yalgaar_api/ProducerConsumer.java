/*
 * Implements subscribe, publish, unsubscribe, presence-info and history requests on the connection
 * state inherited from the parent class, and routes incoming messages back to the caller's
 * callbacks. Requests go out through the client held by objClientConnections. Replies come back
 * through ApplicationReceiver, which calls the inner objMessageCallBack; each request method
 * therefore registers that listener on the receiver first. The history and presence-info topics
 * each hold one pending request: a new request overwrites the old one, and the topic is cleared
 * once its answer has been handled.
 */
package com.lansatec.yalgaar_api;

import android.os.NetworkOnMainThreadException;
import android.util.JsonReader;
import android.util.Log;

import com.lansatec.yalgaar_api.AES.PresenceAction;
import com.lansatec.yalgaar_api.exception.ArgumentException;
import com.lansatec.yalgaar_api.interfaces.DataCallback;
import com.lansatec.yalgaar_api.interfaces.HistoryCallback;
import com.lansatec.yalgaar_api.interfaces.PresenceCallback;
import com.lansatec.yalgaar_api.interfaces.PublishMessageCallback;
import com.lansatec.yalgaar_api.interfaces.SubscribeCallback;
import com.lansatec.yalgaar_api.interfaces.UnSubscribeCallback;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.paho.client.yalgaarv3.YalgaarException;
import org.eclipse.paho.client.yalgaarv3.YalgaarMessage;
import org.json.JSONArray;
import org.json.JSONObject;

class ProducerConsumer extends YalgaarConnection {

    /**
     * Comma-joined channel list built by publishChannel and used as the topic suffix by the
     * one-argument publish.
     */
    private String publishTopics;
    private SubscribeCallback subCallback;
    private PresenceCallback preCallback;
    private DataCallback objDataCallback;
    private HistoryCallback objHistoryCallback;

    /**
     * Topic of the pending history request, set by getMessageHistory and cleared after a reply
     * parses.
     */
    private String historyTopic = "";
    /**
     * Topic of the pending presence-info request, set by getPresenceInfo and cleared once the last
     * page arrives.
     */
    private String presenceInfoTopic = "";

    /**
     * Channel names confirmed by SubscribeSuccessCallback; takeMessage only delivers messages
     * whose topic contains one of them.
     */
    ArrayList<String> arrSubscribeChannels = new ArrayList<>();

    /**
     * Decrypts when isAES is set, keeping the raw text if decryption fails. The topic is split on
     * '/' and each segment after the first is checked. The same list object grows with each match,
     * and the callback fires once per match: topic k/a/b with a and b subscribed calls it with
     * [a], then with [a, b].
     */
    private void takeMessage(String topic, String message, SubscribeCallback subCallback) {
        try {
            if (isAES) {
                try {
                    message = AESHelper.decrypt(message);
                } catch (Exception e) {

                }
            }
            if (subCallback != null) {
                ArrayList<String> subChannel = new ArrayList<>();
                String[] splitTopic = topic.split("/");
                for (int i = 1; i < splitTopic.length; i++) {
                    if (arrSubscribeChannels.contains(splitTopic[i])) {
                        subChannel.add(splitTopic[i]);
                        subCallback.messageReceiveSubCallback(subChannel, message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSON array of objects with message and dateTime; dateTime is multiplied by 1000,
     * so 12 becomes a timeStamp of 12000. The history topic is cleared only when parsing succeeds,
     * so after an error, later messages on that topic still come here.
     */
    private void takeHistoryMessage(String message) {
        try {
            ArrayList<HistoryMessage> msgList = new ArrayList<>();
            JSONArray jr = new JSONArray(message);
            for (int i = 0; i < jr.length(); i++) {
                JSONObject item = jr.getJSONObject(i);
                HistoryMessage hm = new HistoryMessage();
                hm.message = item.getString("message");
                hm.timeStamp = item.getLong("dateTime") * 1000;
                msgList.add(hm);
            }
            if (objHistoryCallback != null) {
                objHistoryCallback.historyMessageReceiveCallback(msgList);
            }
            historyTopic = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any action other than bind, compared ignoring case, counts as LEFT. A missing or non-numeric
     * timestamp becomes 0. A missing action throws on the comparison, and the notice is dropped.
     */
    private void takePresenceMessage(String message, PresenceCallback preCallback) {
        try {
            HashMap<String, String> res = parsePresenceMessage(message);
            String action = res.get("action");
            PresenceAction pa = PresenceAction.LEFT;
            if (action.equalsIgnoreCase("bind")) {
                pa = PresenceAction.JOIN;
            }
            long time = 0;
            try {
                time = Long.parseLong(res.get("timestamp"));
            } catch (Exception e) {

            }
            if (preCallback != null)
                preCallback.presenceMessageReceiveCallback(pa, res.get("channel"), res.get("uuid"), time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while a DataCallback is pending. The list comes from users, or from channels when
     * users is absent. The request ends once total is at most the second value of a two-element
     * range: total 40 with range [0, 49] ends it, total 120 with [0, 49] keeps it open for later
     * pages. Without such a range the bound stays -1, so a total of 0 or more keeps the request
     * pending.
     */
    private void takePresenceInfoMessage(String message) {
        if (objDataCallback != null) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                int total = 0;
                if (jsonObject.has("total")) {
                    total = jsonObject.getInt("total");
                }

                int upperLimit = -1;
                if (jsonObject.has("range")) {
                    JSONArray jsonArrayRange = jsonObject.getJSONArray("range");
                    if (jsonArrayRange != null && jsonArrayRange.length() == 2) {
                        upperLimit = jsonArrayRange.getInt(1);
                    }
                }

                JSONArray jsonArray = null;
                if (jsonObject.has("users")) {
                    jsonArray = jsonObject.getJSONArray("users");
                } else if (jsonObject.has("channels")) {
                    jsonArray = jsonObject.getJSONArray("channels");
                }

                ArrayList<String> response = new ArrayList<>();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        response.add(jsonArray.getString(i));
                    }
                }

                objDataCallback.messageReceiveCallback(response);
                if (total <= upperLimit) {
                    objDataCallback = null;
                    presenceInfoTopic = "";
                }
            } catch (Exception e) {

            }

        }

    }

    /**
     * Keeps action, channel, uuid and timestamp, matching field names without regard to case, and
     * skips all other fields. JsonReader's nextString also accepts numbers, returning them as
     * text. On a parse error the map holds whatever was read before it.
     */
    private HashMap<String, String> parsePresenceMessage(String message) {
        HashMap<String, String> response = new HashMap<>();
        try {
            JsonReader jsonReaderForResponse
                    = new JsonReader(new InputStreamReader(new ByteArrayInputStream(message.getBytes()), "UTF-8"));
            jsonReaderForResponse.beginObject();
            while (jsonReaderForResponse.hasNext()) {
                String name = jsonReaderForResponse.nextName();
                if (name.equalsIgnoreCase("action")) {
                    response.put("action", jsonReaderForResponse.nextString());
                } else if (name.equalsIgnoreCase("channel")) {
                    response.put("channel", jsonReaderForResponse.nextString());
                } else if (name.equalsIgnoreCase("uuid")) {
                    response.put("uuid", jsonReaderForResponse.nextString());
                } else if (name.equalsIgnoreCase("timestamp")) {
                    response.put("timestamp", jsonReaderForResponse.nextString());

                } else {
                    jsonReaderForResponse.skipValue();
                }
            }
            jsonReaderForResponse.close();
        } catch (Exception e) {

        }
        return response;
    }

    /**
     * Both callbacks are stored before the connection check, so they replace earlier ones even
     * when the call returns false. Topics take the form clientKey/channel. The first
     * YalgaarException stops the loop and reports an error, yet the method still returns true.
     */
    boolean subscribeWithSingleConnection(ArrayList<String> Channel, SubscribeCallback callback, PresenceCallback preCallback) throws ArgumentException {
        YalgaarAsyncClient objClient = objClientConnections.getClient();
        subCallback = callback;
        this.preCallback = preCallback;
        if (objClient != null && objClient.isConnected()) {
            if (arrSubscribeChannels == null) {
                arrSubscribeChannels = new ArrayList<>();
            }
            if (objApplicationReceiver == null) {
                objApplicationReceiver = new ApplicationReceiver();
            }
            // Must come before the subscribe calls so the confirmation count starts at zero for
            // exactly this channel list.
            objMessageCallBack.SetChannelList(Channel);
            objApplicationReceiver.setMessageCallback(objMessageCallBack);
            try {
                for (String routingKey : Channel) {
                    objClient.subscribe(clientKey+"/"+routingKey, 0);
                }
            } catch (YalgaarException e) {
                if (callback != null) {
                    callback.errorSubCallback("Error in subscribe channel");
                }
            }
            return true;
        } else {
            callback.errorSubCallback("Connection with server is broken,please establish connection with server");
            return false;
        }
    }

    /**
     * The single listener handed to ApplicationReceiver; it keeps the channel list of the latest
     * subscribe call and counts the confirmations received for it.
     */
    private MessageCallBack objMessageCallBack = new MessageCallBack() {
        private ArrayList<String> channelList = new ArrayList<>();
        private int noOfSubscribedChannel;

        @Override
        public void MessageArriveCallback(String topic, String message) {
            // A payload containing both isPresence and true is treated as a presence notice before
            // any topic check, and dropped while presence is disabled. The history and
            // presence-info topics are matched ignoring case.
            if (message.contains("isPresence") && message.contains("true")) {
                if (YalgaarConnection.isPresenceEnable) {
                    takePresenceMessage(message, preCallback);
                }
            } else if (topic.equalsIgnoreCase(historyTopic)) {
                takeHistoryMessage(message);

            } else if (topic.equalsIgnoreCase(presenceInfoTopic)) {
                takePresenceInfoMessage(message);

            } else {
                takeMessage(topic, message, subCallback);
            }
        }

        @Override
        public void SubscribeSuccessCallback(String channel) {
            // Only a topic with exactly one '/' records a channel: k/a adds a, while k/a/b adds
            // nothing. Success is reported once, when the count reaches the list size; with two
            // channels, the second confirmation triggers it.
            noOfSubscribedChannel += 1;

            String Topic[] = channel.split("/");
            if (Topic.length == 2) {
                arrSubscribeChannels.add(Topic[1]);
            }

            if (subCallback != null) {
                if (noOfSubscribedChannel == channelList.size()) {
                    subCallback.successSubCallback(channelList, "Successfully subscribe channel");
                }
            }

        }

        @Override
        public void SubscribeErrorCallback(String topic, String errorMessage) {
            // A null topic, as sent when ApplicationReceiver's qos handling fails, reports
            // nothing. An error on the pending history topic goes to the history callback, and any
            // other error goes to the subscribe callback.
            if (topic != null) {

                if (topic.equals(historyTopic) && objHistoryCallback != null) {
                    objHistoryCallback.historyMessageErrorCallback(errorMessage);
                } else if (subCallback != null) {
                    subCallback.errorSubCallback(errorMessage);
                }
            }

        }

        @Override
        public void SetChannelList(ArrayList<String> ChannelList) {
            noOfSubscribedChannel = 0;
            channelList.clear();
            channelList.addAll(ChannelList);
        }
    };


    /**
     * Contract between ApplicationReceiver and this class for incoming messages and subscribe
     * results; SetChannelList tells the listener which channels a subscribe call expects.
     */
    interface MessageCallBack {

        void MessageArriveCallback(String topic, String message);

        void SubscribeSuccessCallback(String channel);

        void SubscribeErrorCallback(String destinationName, String reasonCode);

        void SetChannelList(ArrayList<String> channelList);
    }

    /**
     * Clears the local channel record before disposeConnection tears the connection down.
     */
    boolean disConnectYalgaarClient() {
        if (arrSubscribeChannels != null) {
            arrSubscribeChannels.clear();
        }

        return disposeConnection();
    }

    /**
     * Joins the channels with commas: [a, b, c] gives a,b,c. An empty list throws from get(0).
     */
    void publishChannel(ArrayList<String> Channel) throws IOException, NetworkOnMainThreadException {
        publishTopics = Channel.get(0);
        for (int i = 1; i < Channel.size(); i++) {
            publishTopics = publishTopics + "," + Channel.get(i);
        }

    }

    /**
     * Publishes at QoS 0 to clientID/publishTopics, so publishChannel has to run first. The
     * payload is the message's text, encrypted when isAES is set, then trimmed and turned into
     * bytes. Returns true once publish has been called; any exception, including a missing client,
     * gives false.
     */
    public boolean publish(Object message) throws IOException{
        boolean response = false;
        try {

            YalgaarMessage msg = new YalgaarMessage();
            msg.setQos(0);
            if (isAES) {
                message = AESHelper.encrypt(message.toString());
            }
            msg.setPayload(message.toString().trim()
                    .getBytes());

            objClientConnections.getClient().publish(clientID + "/" + publishTopics, msg);
            response = true;
        } catch (Exception e) {
            Log.d(this.getClass().getCanonicalName(), "Publish failed with reason code = " + e.getMessage());
            response = false;
        }
        return response;
    }

    /**
     * Same payload handling as the one-argument form, sent to clientKey/publishTopic. The publish
     * callback is handed to the receiver, whose send handling reports the outcome later.
     */
    public boolean publish(Object message, String publishTopic, PublishMessageCallback objPublishMessageCallback) throws IOException {
        boolean response = false;
        try {

            YalgaarMessage msg = new YalgaarMessage();
            msg.setQos(0);
            if (isAES) {
                message = AESHelper.encrypt(message.toString());
            }
            msg.setPayload(message.toString().trim()
                    .getBytes());

            objClientConnections.getClient().publish(clientKey+"/" + publishTopic, msg);
            if (objApplicationReceiver != null) {
                objApplicationReceiver.setPublishCallback(objPublishMessageCallback);
            }
            response = true;
        } catch (Exception e) {

            Log.d(this.getClass().getCanonicalName(), "Publish failed with reason code = " + e.getMessage());
            response = false;
        }
        return response;
    }

    /**
     * With no connected client nothing happens and no callback fires. Channels are unsubscribed in
     * order. The first YalgaarException reports an error and returns: earlier channels stay
     * unsubscribed and later ones are not attempted. Success is reported only after every channel
     * has been unsubscribed.
     */
    void unSubscribe(ArrayList<String> Channel, UnSubscribeCallback uc) {
        YalgaarAsyncClient objClient = objClientConnections.getClient();
        if (objClient != null && objClient.isConnected()) {

            for (int i = 0; i < Channel.size(); i++) {
                try {
                    objClient.unsubscribe(clientKey+"/" + Channel.get(i));
                    try {
                        arrSubscribeChannels.remove(Channel.get(i));
                    } catch (Exception e) {

                    }
                } catch (YalgaarException e) {
                    if (uc != null) {
                        uc.errorUnSubCallback("Error in unsubscribe channel");
                    }
                    return;
                }
            }
            if (uc != null) {
                uc.successUnSubCallback(Channel, "Successfully unsubscribe channel");
            }
        }
    }

    /**
     * Stores the callback and records clientID/channel as the pending topic before subscribing, so
     * a reply on that topic is routed to takePresenceInfoMessage. Exceptions are caught and
     * nothing is reported.
     */
    void getPresenceInfo(String channel, DataCallback dc) {
        try {
            YalgaarAsyncClient objClient = objClientConnections.getClient();

            if (objClient != null) {
                if (objApplicationReceiver == null) {
                    objApplicationReceiver = new ApplicationReceiver();
                }
                objApplicationReceiver.setMessageCallback(objMessageCallBack);
                objDataCallback = dc;
                presenceInfoTopic = clientID + "/" + channel;
                objClient.subscribe(presenceInfoTopic, 0);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Same sequence as getPresenceInfo for history replies, which go to takeHistoryMessage; an
     * exception is reported to the history callback.
     */
    void getMessageHistory(String channel, HistoryCallback hc) {
        try {
            YalgaarAsyncClient objClient = objClientConnections.getClient();
            if (objClient != null) {
                if (objApplicationReceiver == null) {
                    objApplicationReceiver = new ApplicationReceiver();
                }
                objApplicationReceiver.setMessageCallback(objMessageCallBack);
                objHistoryCallback = hc;
                historyTopic = clientID + "/" + channel;
                objClient.subscribe(historyTopic, 0);
            }
        } catch (Exception e) {
            hc.historyMessageErrorCallback("Error in getting history messages");
        }
    }
}
