/*
 * Turns caller requests into intents for SelreRixService: publish, subscribe, unsubscribe,
 * numbered expand commands, keep-alive, stop and resume. Most request methods first consult a
 * cached stopped flag and silently return while it is set. When a listener is given, it is stored
 * in the shared callbacks map under a fresh sequence id, which travels in the bundle as
 * callback_id, and the service's listeners later remove it by that id. Flags such as
 * location-stopped and third-party are cached in static fields and persisted through
 * ServerConfigStore.
 */
package io.selrerix.android.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.Logger;
import io.selrerix.android.util.ServerConfigStore;

import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.json.JSONObject;

/**
 * Static front end that packs requests into intents for SelreRixService and parks caller listeners in
 * callbacks until a result arrives.
 */
public final class SelreRixController
{

    /**
     * Null means the flag has not been read yet, and the first getter call loads and caches it.
     */
    public static Boolean locationStopped = null;
    public static Boolean thirdPartyEnabled = null;
    /** Call back queue for message callbacks. */
    public static ConcurrentHashMap<Integer, IMqttActionListener> callbacks = new ConcurrentHashMap<Integer, IMqttActionListener>();
    /**
     * Holds the listener for the ',yaliget' publish outside the callbacks map, so that request
     * carries no callback_id. Each new get request replaces the previous listener.
     */
    public static IMqttActionListener aliasListener;
    /**
     * Stays null until the first isServiceStopped call, which can happen directly or through
     * checkServiceStopped. After that, only the setter below changes it.
     */
    private static Boolean serviceStoppedCache = null;
    
    /**
     * Storage is read only on the first call and defaults to true; later calls return the cached
     * value.
     */
    public static boolean isLocationStopped(Context cxt)
    {

        if (locationStopped == null)
        {
            locationStopped = ServerConfigStore.getBoolean(cxt, "key_loction_stopped", true);
        }
        return locationStopped;
    }

    public static void setLocationStopped(Context cxt, boolean stopped)
    {
        // The cache is updated before the value is persisted, so isLocationStopped sees the new
        // value without reading storage again.
        locationStopped = stopped;
        ServerConfigStore.putBoolean(cxt, "key_loction_stopped", locationStopped);
    }

    /**
     * Whether the periodic statistics report is sent; on unless a stored value says otherwise.
     */
    public static boolean isReportEnabled(Context cxt)
    {
        // Unlike the other flags, this one has no cache and reads storage on every call.
        return ServerConfigStore.getBoolean(cxt, "key_report_enabled", true);
    }

    public static void setThirdPartyEnabled(Context cxt, boolean enabled)
    {
        thirdPartyEnabled = enabled;
        ServerConfigStore.putBoolean(cxt, "key_thirdparty_enable", thirdPartyEnabled);
    }

    public static boolean isThirdPartyEnabled(Context cxt)
    {
        if (thirdPartyEnabled == null)
        {
            // Defaults to false when nothing is stored, and is cached after the first read.
            thirdPartyEnabled = ServerConfigStore.getBoolean(cxt, "key_thirdparty_enable", false);
        }
        return thirdPartyEnabled;
    }

    /**
     * As a synchronized static method, it locks on the class object while writing the cache.
     */
    private synchronized static void setServiceStoppedCache(Boolean serviceStopped)
    {
        SelreRixController.serviceStoppedCache = serviceStopped;
    }

    /**
     * An unknown id yields null, and any exception is logged and also turns into null.
     */
    public static IMqttActionListener removeCallback(int id)
    {
        try
        {
            return callbacks.remove(id);
        } catch (Exception e)
        {
            Logger.error();
        }
        return null;
    }

    /**
     * Ask the service to keep alive if it was started.
     */
    public static void keepAlive(Context context)
    {
        // Passes a delay of 0, so the stopped check in scheduleKeepAlive still applies.
        scheduleKeepAlive(context, 0);
    }

    /**
     * While the stopped flag is set, this does nothing. Otherwise it starts the service with an
     * intent that has no action.
     */
    public static void startService(Context context)
    {

        if (checkServiceStopped(context))
            return;

        context.startService(new Intent(context, SelreRixService.class));
    }

    /**
     * The delay travels only as the time extra, and the service decides what to do with it. Any
     * exception is logged and swallowed, so callers such as the receiver never see a failure.
     */
    public static void scheduleKeepAlive(Context context, int delayMillis)
    {

        try
        {
            if (checkServiceStopped(context))
                return;

            Intent intent = new Intent();
            intent.setClass(context, SelreRixService.class);
            intent.setAction("io.selrerix.android.core.KEEP_ALIVE");

            Bundle bundle = new Bundle();
            bundle.putInt("time", delayMillis);
            intent.putExtras(bundle);

            context.startService(intent);

        } catch (Exception e)
        {
            Logger.error();
        }
    }

    /**
     * Subscribe topic by the service.
     */
    public static void subscribe(Context context, String topic, IMqttActionListener listener)
    {
        // A single-topic subscribe always uses QoS 1.
        subscribeTopics(context, new String[] { topic }, 1, listener);
    }

    public static void subscribeTopics(Context context, String[] topics, int qos, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        // The topic array goes through joinArray with "$$$", so the whole list travels as one
        // string extra.
        bundle.putString("topic", DeviceHelper.joinArray(topics, "$$$"));
        bundle.putInt("qos", qos);

        if (listener != null)
        {
            // The listener is registered before the intent is sent. Without a listener, no
            // callback_id is put and nothing is tracked.
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.subscribe");
        context.startService(intent);
    }

    public static void unsubscribe(Context context, String topic, int qos, IMqttActionListener listener)
    {
        unsubscribeTopics(context, new String[] { topic }, 1, listener);
    }

    public static void unsubscribeTopics(Context context, String[] topics, int qos, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("topic", DeviceHelper.joinArray(topics, "$$$"));
        bundle.putInt("qos", qos);

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.unsubscribe");
        context.startService(intent);
    }

    /**
     * Publish topic-message by the service.
     */
    public static void publish(Context context, String topic, String msg, IMqttActionListener listener, int qos)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("topic", topic);
        bundle.putString("msg", msg);
        bundle.putInt("qos", qos);
        

        // The ',yaliget' topic keeps its listener in aliasListener and puts no callback_id in the
        // bundle.
        if (",yaliget".equals(topic))
        {
            // no callback_id
            aliasListener = listener;

        } else if (listener != null)
        {
            // Every other topic with a listener gets a fresh sequence id, stored in callbacks and
            // sent as callback_id.
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.publish");
        context.startService(intent);
    }

    public static void report(Context context, String topic, String msg)
    {
        // The topic gets a "$$report/" prefix and is sent with QoS 0 and no listener; for example,
        // "stats" becomes "$$report/stats".
        publish(context, "$$report/" + topic, msg, null, 0);
    }

    public static void setAlias(Context context, String msg, IMqttActionListener listener)
    {
        // The alias is sent as the payload on the ',yali' topic at QoS 1, with its listener
        // tracked through callbacks.
        publish(context, ",yali", msg, listener, 1);
    }

    public static void getAlias(Context context, IMqttActionListener listener)
    {
        // This sends a null payload, and publish stores the listener in aliasListener instead of
        // callbacks.
        publish(context, ",yaliget", null, listener, 1);
    }

    public static boolean isServiceStopped(Context context)
    {

        // This always reads storage, defaulting to false, and refreshes the cache, so it also
        // re-syncs checkServiceStopped.
        boolean serviceStopped = ServerConfigStore.getBoolean(context, "key_service_stopped", false);
        setServiceStoppedCache(serviceStopped);

        return serviceStopped;
    }

    public static void resumePush(Context ctx)
    {
        // The flag is cleared in storage and cache before the intent is sent, so requests made
        // right after are no longer dropped. There is no check of the current state, and the
        // package name goes along as the app extra.
        ServerConfigStore.putBoolean(ctx, "key_service_stopped", false);
        setServiceStoppedCache(false);
        Intent intent = new Intent(ctx, SelreRixService.class);
        intent.setAction("io.selrerix.android.intent.RESUMEPUSH");
        intent.putExtra("app", ctx.getPackageName());
        ctx.startService(intent);
    }

    /**
     * Marks the service as stopped and asks it to stop pushing.
     */
    public static void stopPush(Context ctx)
    {

        // Returns early when storage already says stopped, so a repeated call sends no second
        // STOPPUSH intent.
        if (isServiceStopped(ctx))
            return;

        // Setting the flag before sending makes every later request method return early.
        ServerConfigStore.putBoolean(ctx, "key_service_stopped", true);
        setServiceStoppedCache(true);
        Intent intent = new Intent(ctx, SelreRixService.class);
        intent.setAction("io.selrerix.android.intent.STOPPUSH");
        intent.putExtra("app", ctx.getPackageName());
        ctx.startService(intent);
    }

    /**
     * The cache is loaded from storage on first use. After that, only resumePush, stopPush and
     * isServiceStopped change it. A warning is logged on every call that finds the service
     * stopped.
     */
    public static boolean checkServiceStopped(Context context)
    {

        if (serviceStoppedCache == null)
            isServiceStopped(context);

        if (serviceStoppedCache)
            Logger.warn();

        return serviceStoppedCache;
    }

    /**
     * Subscribe the private topic (topic + "/p")
     */
    public static void subscribePrivate(Context context, String topic, IMqttActionListener listener)
    {
        final String appender = "/p";
        // For example, "news" becomes "news/p", which is subscribed at QoS 0 rather than the QoS 1
        // used by subscribe.
        topic += appender;
        subscribeTopics(context, new String[] { topic }, 0, listener);
    }

    /**
     * Unsubscribe the private topic (topic + "/p")
     */
    public static void unsubscribePrivate(Context context, String topic, IMqttActionListener listener)
    {
        final String appender = "/p";
        topic += appender;
        unsubscribeTopics(context, new String[] { topic }, 0, listener);
    }

    /**
     * Set broker address while debugging
     */
    public static void setTestBroker(Context context, String broker)
    {
        final String TAG = "test_broker";

        if (DeviceHelper.isBlank(broker) || !broker.startsWith("tcp://"))
        {
            SelreRixService.brokerOverride = null;
            ServerConfigStore.putString(context, TAG, broker);

        } else
        {
            SelreRixService.brokerOverride = broker;
            ServerConfigStore.putString(context, TAG, broker);
        }
    }

    /**
     * Send expand packet, expand 5
     */
    public static void sendExpand5(Context context, String appkey, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("topic", appkey);
        // The appkey goes in the topic extra, and the command byte 5 tells the expand request
        // types apart, since every expand request shares the same action.
        bundle.putByte("command", (byte) 5);

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.expand");
        context.startService(intent);
    }

    public static void sendExpand15(Context context, String appkey, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("topic", appkey);
        // Built the same way as expand 5, with command byte 15 and the appkey as topic.
        bundle.putByte("command", (byte) 15);

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.expand");
        context.startService(intent);
    }

    /**
     * Send expand packet, expand 9
     */
    public static void sendExpand9(Context context, String appid, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("topic", appid);
        // Here the topic extra carries the appid and the command byte is 9.
        bundle.putByte("command", (byte) 9);

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.expand");
        context.startService(intent);
    }

    /**
     * Publish topic-message by the service.
     */
    public static void publishToTopic(Context context, String topic, String msg, IMqttActionListener listener)
    {
        // The topic gets a ",yta/" prefix and is sent at QoS 1; for example, "news" becomes
        // ",yta/news".
        String pubTopic = ",yta/" + topic;
        publish(context, pubTopic, msg, listener, 1);
    }

    public static void sendExpand3(Context context, String appkey, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putByte("command", (byte) 3);

        // A blank appkey means no topic extra is put at all, and only the command and callback id
        // travel.
        if (!DeviceHelper.isBlank(appkey))
            bundle.putString("topic", appkey);

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.expand");
        context.startService(intent);
    }

    public static void sendExpand13(Context context, String tags, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putByte("command", (byte) 13);

        // Tags are put only when not blank, the same way as the appkey in expand 3.
        if (!DeviceHelper.isBlank(tags))
            bundle.putString("topic", tags);

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.expand");
        context.startService(intent);
    }

    public static void sendExpand7(Context context, String tag, String alias, JSONObject obj, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putByte("command", (byte) 7);

        // The tag, the alias (sent as the msg extra) and the JSON text (sent as obj) are each left
        // out when blank or null.
        if (!DeviceHelper.isBlank(tag))
            bundle.putString("topic", tag);

        if (!DeviceHelper.isBlank(alias))
            bundle.putString("msg", alias);

        if (obj != null)
            bundle.putString("obj", obj.toString());

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.expand");
        context.startService(intent);
    }

    public static void publishJsonToTopic(Context context, String topic, String msg, JSONObject obj, IMqttActionListener listener)
    {
        String pubTopic = ",yta/" + topic;
        // The message goes through command 7 instead of publish, with the ",yta/"-prefixed topic
        // as tag and msg in the alias slot.
        sendExpand7(context, pubTopic, msg, obj, listener);
    }

    public static void sendExpand19(Context context, String topic, IMqttActionListener listener)
    {
        if (checkServiceStopped(context))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("topic", topic);
        // Built like the other expand requests, with command byte 19.
        bundle.putByte("command", (byte) 19);

        if (listener != null)
        {
            int callbackId = ServerConfigStore.nextSeqId();
            callbacks.put(callbackId, listener);
            bundle.putInt("callback_id", callbackId);
        }

        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, SelreRixService.class);
        intent.setAction("io.selrerix.android.core.expand");
        context.startService(intent);
    }

    public static void setServiceParam(int interval)
    {
        // The value is written straight into the service's static field and is not persisted.
        SelreRixService.keepAliveInterval = interval;
    }
}
