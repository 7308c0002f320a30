/*
 * Runs a background Android service that keeps one Paho MQTT async connection to a broker and
 * carries out subscribe, publish, unsubscribe and expand requests that arrive as start intents.
 * onStartCommand turns each intent into a PendingMessage and passes it to dispatch. dispatch sends
 * at once when connected; otherwise it queues the request (at most 100) and calls connect, and
 * flushPendingRequests later drains that queue. connect starts a ConnectTask thread, and
 * connectBroker asks a lookup server for the broker URL (cached for ten minutes) or falls back to
 * DNS. A Handler carries keep-alive, disconnect and 30-second per-request timeout messages, and
 * much of the state (broker URL, credentials, ping interval, status codes) is static and shared.
 */
package io.selrerix.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import io.selrerix.android.SdkBootstrap;
import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.HttpReporter;
import io.selrerix.android.util.Logger;
import io.selrerix.android.util.ServerConfigStore;
import io.selrerix.android.util.StatReporter;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class SelreRixService extends Service {
	public static boolean enabled = true;

	static int port = 1883;
	public static String brokerOverride = null;
	/**
	 * Default broker URL built from port; lookupBroker replaces it with the URL the lookup server
	 * returns.
	 */
	public static String brokerUrl = "tcp://203.0.113.10:" + port;
	public static int qos = 2;
	public static int pingIntervalSeconds = 280;
	/**
	 * Computed once when the class loads, so from the initial 280 it is 340 s; raising
	 * pingIntervalSeconds later in onCreate does not change it.
	 */
	public static int keepAliveInterval = pingIntervalSeconds + 60;

	private static long threadId;
	public static String userName = "";
	/**
	 * Placeholder until loadCredentials or requestCredentials overwrites it.
	 */
	static char[] password = "pwd".toCharArray();
	public static String clientId = "";
	static String deviceIdKey = "mDeviceId";

	MqttAsyncClient client;
	/**
	 * Single thread, so listener notifications run one at a time and off the caller's thread.
	 */
	static ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Zero means not yet read from the store; keepAlive then loads it from "l_r_time".
	 */
	static long lastReportTime = 0;
	/**
	 * One hour in milliseconds; keepAlive reports stats at most once per interval.
	 */
	public static long reportInterval = 3600000;
	/**
	 * Zero forces the next lookupBroker to contact the server; scheduleReconnect resets it on the
	 * second retry.
	 */
	private static long lastLookupTime = 0;
	static long lastPingTime = 0;

	/**
	 * Holds requests made while not connected; enqueue caps it at 100.
	 */
	Queue<PendingMessage> requestQueue = new ConcurrentLinkedQueue<PendingMessage>();

	/**
	 * Slots 2 and 4 get the DNS source of the lookup and broker resolutions, and slot 3 the lookup
	 * outcome: 0 cached, 1 failed, 2 fresh.
	 */
	public static byte[] statusCodes = new byte[5];

	/**
	 * Serializes connectBroker so only one client is built at a time.
	 */
	ReentrantLock lookupLock = new ReentrantLock();
	
	static int reconnectCount = 0;

	/**
	 * closeConnection returns early when this lock is already held.
	 */
	ReentrantLock disconnectLock = new ReentrantLock();

	Handler handler = new MessageHandler(this);

	/**
	 * Removes every queued entry with the id; the concurrent queue's iterator tolerates removal
	 * mid-loop. An id of -1 matches every request sent without a callback.
	 */
	private void removePending(int callbackId) {
		try {
			for (PendingMessage pm : requestQueue) {
				if (callbackId == pm.callbackId) {
					requestQueue.remove(pm);
				}
			}
		} catch (Exception e) {
			Logger.error();
		}
	}

	/**
	 * Offer, then poll when over 100, so the 101st entry evicts the oldest one at the head.
	 */
	private void enqueue(PendingMessage pm) {
		try {
			requestQueue.offer(pm);
			if (requestQueue.size() > 100)
				requestQueue.poll();
		} catch (Exception e) {
			Logger.error();
		}
	}

	/**
	 * Returning null means the service cannot be bound and is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.debug();
		threadId = Thread.currentThread().getId();
        // When bootstrap fails, no connection is made and no alarm is set.
        if (!SdkBootstrap.initialize(getApplicationContext()))
            return;
        brokerOverride = ServerConfigStore.getString(getApplicationContext(), "test_broker", null);
		if (!DeviceHelper.isBlank(brokerOverride)) {
			if (!brokerOverride.startsWith("tcp://"))
				brokerOverride = null;
		}
		// The stored interval can only raise the ping interval: 600 replaces 280, while 200 or the
		// default -1 is ignored.
		int rtc = 0;
		if ((rtc = ServerConfigStore.getInt(
				getApplicationContext(), "rtc_interval", -1)) > pingIntervalSeconds)
			pingIntervalSeconds = rtc;

		// Connect first, then arm the wake-up alarm that drives later pings.
		connect();
		scheduleAlarm();
	}

	/**
	 * Returns true without any network call if the last successful lookup was under ten minutes
	 * ago, keeping the current brokerUrl.
	 */
	final boolean lookupBroker() {
		if (Math.abs(System.currentTimeMillis() - lastLookupTime) < 10 * 60000) {
			Logger.debug();
			statusCodes[3] = 0;
			return true;
		}
		try {
			// The request carries the app key, an SDK version string, the network type and
			// operator, and the client id once known.
			JSONObject requestMsg = new JSONObject();
			requestMsg.put("a", SdkBootstrap.appKey);
			requestMsg.put("v", "1.8.5");
			requestMsg.put("n", DeviceHelper.getNetworkType(getApplicationContext()));
			requestMsg.put("o", DeviceHelper.getNetworkOperator(getApplicationContext()));
			if (!DeviceHelper.isBlank(clientId))
				requestMsg.put("c", clientId);
			String ipaddr = DeviceHelper.resolveDns("lookup.example");
			final int LOOKUP_PORT = 9977;
			if (!DeviceHelper.isBlank(ipaddr)) {
				// The DNS source is copied to the status slot, then reset so the next resolution
				// starts from 0.
				statusCodes[2] = DeviceHelper.dnsSource;
				DeviceHelper.dnsSource = 0;
			} else {
				// fall back to the fixed lookup address when DNS fails
				ipaddr = "203.0.113.20";
				statusCodes[2] = 1;
				DeviceHelper.dnsSource = 0;
			}
			String response = HttpReporter.sendSocketRequest(ipaddr, LOOKUP_PORT, requestMsg.toString());
			// A reply without "c" throws, which lands in the catch and the failure result.
			JSONObject json = new JSONObject(response);
			String brokerPath = json.getString("c");
			if (!DeviceHelper.isBlank(brokerPath)) {
				if (brokerPath.startsWith("tcp://")) {
					Logger.info();
					brokerUrl = brokerPath;
					lastLookupTime = System.currentTimeMillis();
					statusCodes[3] = 2;
					return true;
				}
			}
		} catch (Exception e) {
			Logger.warn();
		}
		statusCodes[3] = 1;
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null)
			action = intent.getAction();
		int delay = 0;
		
		if (action != null && action.equals("io.selrerix.android.core.KEEP_ALIVE")) {
			// A missing or zero "time" requests an immediate normal keep-alive unless a delayed
			// disconnect is pending; a nonzero time replaces both kinds with a delayed disconnect.
			if ((delay = (intent.getExtras().getInt("time", 0))) == 0) {
				handler.removeMessages(MSG_KEEP_ALIVE_NORMAL);
				if (!handler.hasMessages(MSG_KEEP_ALIVE_DISCONNECT))
					handler.sendEmptyMessage(MSG_KEEP_ALIVE_NORMAL);
			} else {
				Logger.info();
				handler.removeMessages(MSG_KEEP_ALIVE_NORMAL);
				handler.removeMessages(MSG_KEEP_ALIVE_DISCONNECT);
				handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE_DISCONNECT, delay);
			}
		} else if (action != null && action.equals("io.selrerix.android.core.subscribe")) {
			Bundle bundle = intent.getExtras();
			String topicName = bundle.getString("topic");
			// A callback id of -1 means the caller registered no callback; qos defaults to 1.
			int callbackId = bundle.getInt("callback_id", -1);
			int qos = bundle.getInt("qos", 1);
			// type 1: subscribe
			PendingMessage pm = new PendingMessage(1,
					topicName, null, qos, null, callbackId);
			dispatch(pm);
		} else if (action != null && action.equals("io.selrerix.android.core.publish")) {
			Bundle bundle = intent.getExtras();
			String topicName = bundle.getString("topic");
			String message = bundle.getString("msg");
			int qos = bundle.getInt("qos", 1);
			int callbackId = bundle.getInt("callback_id", -1);
			// Publish intents without a topic are dropped.
			if (topicName != null) {
				// type 2: publish
				PendingMessage pm = new PendingMessage(
						2, topicName, message, qos,
						null, callbackId);
				dispatch(pm);
			}
		} else if (action != null && action.equals("io.selrerix.android.core.unsubscribe")) {
			Bundle bundle = intent.getExtras();
			String topicName = bundle.getString("topic");
			int callbackId = bundle.getInt("callback_id", -1);
			int qos = bundle.getInt("qos", 1);
			// type 3: unsubscribe
			PendingMessage pm = new PendingMessage(3,
					topicName, null, qos, null, callbackId);
			dispatch(pm);
		} else if (action != null && action.equals("io.selrerix.android.intent.STOPPUSH")) {
			// Disconnects with zero quiesce time and destroys the client before stopping the
			// service.
			if (client != null) {
				try {
					client.disconnect(0);
					client.destory();			
				} catch (MqttException e) {
					Logger.error();
				}
			}
			stopSelf();
		} else if (action != null && action.equals("io.selrerix.android.intent.RESUMEPUSH")) {
			// Resumes with a keep-alive after two seconds unless one is already pending.
			if (!handler.hasMessages(MSG_KEEP_ALIVE_NORMAL)) {
				Logger.info();
				handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE_NORMAL, 2000);
			}
		}else if (action != null && action.equals("io.selrerix.android.core.expand")) {
			Bundle bundle = intent.getExtras();
			String topicName = bundle.getString("topic");
			byte command = bundle.getByte("command");
			int callbackId = bundle.getInt("callback_id", -1);
			String passThroughString = bundle.getString("msg");
			String passThroughObject = bundle.getString("obj");
			// type 4: expand
			PendingMessage pm = new PendingMessage(4,
					topicName, passThroughString, 0, passThroughObject,callbackId);
			pm.command = command;
			dispatch(pm);
		}
		return START_STICKY;
	}
	
	private final static int MSG_KEEP_ALIVE_NORMAL = 1000;
	private final static int MSG_KEEP_ALIVE_DISCONNECT = 1007;
	private final static int MSG_SUB_TIMEOUT = 1002;
	private final static int MSG_UNSUB_TIMEOUT = 1003;
	private final static int MSG_PUB_TIMEOUT = 1001;
	private final static int MSG_EXPAND_TIMEOUT = 1009;
	private final static int MSG_CONNECT_TIMEOUT = 1005;
	private final static int MSG_PING_TIMEOUT = 1006;
	
	/**
	 * IDLE until both a client and a connect thread exist; a live connect thread counts as
	 * CONNECTING even while the client is not connecting.
	 */
	final ConnectionState getConnectionState() {
		if (client == null || connectThread == null)
			return ConnectionState.IDLE;
		if (client.isConnected())
			return ConnectionState.CONNECTED;
		if (client.isConnecting() || connectThread.isAlive())
			return ConnectionState.CONNECTING;
		return ConnectionState.STOPED;
	}

	/**
	 * In every case except CONNECTED the request is queued, and from IDLE or STOPED connect is
	 * also started.
	 */
	final void dispatch(PendingMessage pm) {
		switch (pm.type) {
			case 1: // subscribe
				handleSubscribe(pm);
				break;
			case 2: // publish
				// Publishes get a timeout only when they have a callback, while subscribe and
				// unsubscribe always get one.
				if (pm.callbackId != -1) {
					scheduleTimeout(MSG_PUB_TIMEOUT, pm);
				}else{
					// Each callback-less publish to this topic restarts a 30-second message 1004,
					// so repeated publishes keep pushing it back.
					if(",yaliget".equals(pm.topic)){
						Logger.info();
						handler.removeMessages(1004);
						handler.sendEmptyMessageDelayed(1004, 30000);
					}
				}
				switch (getConnectionState()) {
					case CONNECTED:
						try {
							Logger.info();
							byte[] body = null;
							// A blank message is sent as an empty payload; retained is false.
							if (pm != null && !DeviceHelper.isBlank(pm.msg))
								body = pm.msg.getBytes("utf-8");
							else
								body = "".getBytes("utf-8");
							IMqttActionListener pubCallback = new PublishListener(this, pm);
							client.publish(pm.topic, body, pm.qos, false, null, pubCallback);
						} catch (Exception e) {
							Logger.warn();
							// Removing the callback first means the timeout handler later finds
							// nothing to notify, so the caller hears only once.
							if (pm.callbackId != -1) {
								IMqttActionListener ac = SelreRixController
										.removeCallback(pm.callbackId);
								if (ac != null) {
									executor.execute(new PublishFailureNotifier(this, ac, e));
								}
								cancelTimeout(MSG_PUB_TIMEOUT, pm);
							}
						}
						break;
					case CONNECTING:
						enqueue(pm);
						break;
					default:
						enqueue(pm);
						connect();
						break;
				}
				break;
			case 3: // unsubscribe
				scheduleTimeout(MSG_UNSUB_TIMEOUT, pm);
				switch (getConnectionState()) {
					case CONNECTED:
						try {
							Logger.info();
							// The topic field may pack several topics joined by "$$$": "a$$$b"
							// becomes ["a","b"].
							client.unsubscribe(pm.topic.split("\\$\\$\\$"), null, new CommandListener(this, pm));
						} catch (Exception e) {
							Logger.warn();
							if (pm.callbackId != -1) {
								IMqttActionListener ac = SelreRixController
										.removeCallback(pm.callbackId);
								if (ac != null) {
									executor.execute(new UnsubscribeFailureNotifier(this, ac, e));
								}
								cancelTimeout(MSG_UNSUB_TIMEOUT, pm);
							}
						}
						break;
					case CONNECTING:
						enqueue(pm);
						break;
					default:
						enqueue(pm);
						connect();
						break;
				}
				break;
			case 4: // expand
				// The expand timeout is always armed; a send failure is only logged, so the caller
				// learns of it through that timeout.
				scheduleExpandTimeout(MSG_EXPAND_TIMEOUT,pm);
				switch (getConnectionState()){
				case CONNECTED:
					try{
						Logger.info();
						client.expand(pm, new CommandListener(this, pm));
					}catch(Exception e){
						Logger.error();
					}
					break;
				case CONNECTING:
					enqueue(pm);
					break;
				default:
					enqueue(pm);
					connect();
					break;
				}
				break;
			default:
				Logger.warn();
		}
	}

	final void cancelConnectTimeout() {
		handler.removeMessages(MSG_CONNECT_TIMEOUT);
	}

	final void cancelPingTimeout() {
		handler.removeMessages(MSG_PING_TIMEOUT);
	}

	// The handler finds a message's obj by identity, so the request itself is the key; a boxed id
	// above 127 would be a new object at each call.
	private void scheduleTimeout(int what, PendingMessage pm) {
		Message next = new Message();
		next.obj = pm;
		next.what = what;
		if (!handler.hasMessages(what, pm))
			handler.sendMessageDelayed(next, 30000);
	}

	/**
	 * Works the same way as scheduleTimeout.
	 */
	private void scheduleExpandTimeout(int what,PendingMessage pm) {
		Message next = new Message();
		next.obj = pm;
		next.what = what;
		if (!handler.hasMessages(what, pm))
			handler.sendMessageDelayed(next, 30000);
	}
	
	/**
	 * Also drops queued entries with the same callback id, so a cancelled request is not sent
	 * after reconnecting.
	 */
	final void cancelTimeout(int what, PendingMessage pm) {
		handler.removeMessages(what, pm);
		removePending(pm.callbackId);
	}

	private void handleSubscribe(PendingMessage pm) {
		scheduleTimeout(MSG_SUB_TIMEOUT, pm);
		switch (getConnectionState()) {
			case CONNECTED:
				try {
					Logger.info();
					
					// Every topic gets the request's qos: "a$$$b" with qos 1 gives [1,1].
					String[] topics = pm.topic.split("\\$\\$\\$");
				    int[] qos = new int[topics.length];
				    for(int i=0;i<qos.length;i++){
				    	qos[i] = pm.qos;
				    }
					client.subscribe(topics, qos, null, new SubscribeListener(this, pm));
				} catch (Exception e) {
					Logger.error();
					if (pm.callbackId != -1) {
						IMqttActionListener ac = SelreRixController
								.removeCallback(pm.callbackId);
						if (ac != null) {
							executor.execute(new SubscribeFailureNotifier(this, ac, e));
						}
						cancelTimeout(MSG_SUB_TIMEOUT, pm);
					}
				}
				break;
			case CONNECTING:
				enqueue(pm);
				break;
			default:
				enqueue(pm);
				connect();
				break;
		}
	}

	/**
	 * Resets reconnectCount even when stopped, then does nothing else if stopped. A disconnect
	 * failure does not prevent destroying the client, and a new connect starts only when the
	 * network is up.
	 */
	final void closeConnection() {
		reconnectCount = 0;
		if(stopped){
			return;
		}
		try {
			if(disconnectLock.isLocked()){
				Logger.info();
				return;
			}
			disconnectLock.lock();
			Logger.info();
			try {
				if(client!=null){
					client.disconnect(0);
				}
			} catch (MqttException e) {
				Logger.error();
			}
			try{
				if(client!=null){
					client.destory();			
				}
			}catch (Exception e){
				Logger.error();
			}
			if (isNetworkAvailable()) 
				connect();	
		} finally {
			try{
				disconnectLock.unlock();
				DeviceHelper.releaseWakeLock();
			}catch(Exception e){
			}
		}
	}

	/**
	 * Sets a one-shot RTC_WAKEUP alarm pingIntervalSeconds ahead (280 gives 280000 ms). The same
	 * action, request code and FLAG_UPDATE_CURRENT make a repeat call replace the earlier alarm
	 * rather than add one.
	 */
	final void scheduleAlarm() {
		try{
			Logger.info();
			Intent i = new Intent(this, SelreRixReceiver.class);
			i.setAction("io.selrerix.android.intent.ping");
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (am != null) 
				am.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + 1000
								* pingIntervalSeconds, pi);
			String.format("Alarm started with interval: %ds",
					pingIntervalSeconds);
			Logger.debug();
		}catch(Throwable t){
			Logger.error();
		}
	}

	/**
	 * Only the alias listener is notified, on the executor.
	 */
	protected final void notifyConnectionChanged() {
		Logger.info();
		try {
			IMqttActionListener cb = SelreRixController.aliasListener;
			if (cb != null) {
				executor.execute(new ListenerNotifier(this, cb));
				return;
			}
		} catch (Exception e) {
			Logger.error();
		}
	}

	/**
	 * Any exception counts as available, so a failing lookup never blocks reconnecting.
	 */
	private boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isAvailable()
					|| !networkInfo.isConnected()) {
				return false;
			}
			return true;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Loads stored credentials lazily the first time the id is blank; the id stays blank when
	 * nothing is stored.
	 */
	public static String getClientId(Context ctx){
		if (!DeviceHelper.isBlank(clientId)) {
			return clientId;
		}	
		loadCredentials(ctx);
		return clientId;
	}

	public final synchronized void setStopped(boolean stopped) {
		this.stopped = stopped;
	}
	
	/**
	 * Closes the client without an explicit disconnect.
	 */
	@Override
	public void onDestroy() {
		Logger.debug();
		try {
			closeClient();
		} catch (Exception e) {
			Logger.warn();
		}
	}

	/**
	 * Parses "u_p_c", which requestCredentials writes as user$$password$$clientId: "u$$p$$c1"
	 * gives u, p, c1. With fewer than three parts the current statics stay unchanged, and any
	 * leftover "$" is stripped from the client id.
	 */
	private static boolean loadCredentials(Context context) {
		String content = ServerConfigStore.getString(context, "u_p_c", "");
		if (DeviceHelper.isBlank(content)) 
			return false;
		String[] parts = content.split("\\$\\$");
		if (parts.length < 3) 
			return false;
		userName = parts[0];
		password = parts[1].toCharArray();
		clientId = parts[2];
		if (!DeviceHelper.isBlank(clientId))
			clientId = clientId.replace("$", "");
		Logger.debug();
		return true;
	}

	/**
	 * When true, closeConnection does nothing and connect starts no new thread after a finished
	 * one.
	 */
	protected boolean stopped = false;

	/**
	 * Null until the first connect; getConnectionState reports IDLE while it is null.
	 */
	private ConnectTask connectThread = null;

	/**
	 * Scopes the broadcast with the package name as a category; blank topic or message extras are
	 * left out.
	 */
	public static void broadcastAction(Context context, String action, String topic, String message) {
		Intent broadcast = new Intent(action);
		if (!DeviceHelper.isBlank(topic))
			broadcast.putExtra("topic", topic);
		if (!DeviceHelper.isBlank(message))
			broadcast.putExtra("message", message);
		broadcast.addCategory(context.getPackageName());
		context.sendBroadcast(broadcast);
	}
	ReentrantLock threadLock = new ReentrantLock();

	/**
	 * Under threadLock, a finished thread is joined (which returns at once) and replaced unless
	 * stopped. A live thread is left alone, and the first call starts the first thread.
	 */
	final void connect() {
		Logger.info();
		try {
			threadLock.lock();
			switch (getConnectionState()) {
				case CONNECTED:
					Logger.info();
					break;
				default:
					if (connectThread != null) {
						if (!connectThread.isAlive() && !stopped) {
							try {
								Logger.info();
								connectThread.join();
								connectThread = new ConnectTask(this);
								connectThread.start();
							} catch (Exception e) {
								Logger.verbose();
							}
							break;
						}
						
						if (connectThread != null && connectThread.isAlive()) {
							Logger.info();
						} else if (stopped) {
							Logger.info();
						} else {
							Logger.info();
						}
						break;
					}
					try {
						Logger.info();
						connectThread = new ConnectTask(this);
						connectThread.start();
					} catch (Exception e) {
						Logger.error();
					}
			}
		} finally {
			try {
				threadLock.unlock();
			}catch(Exception e){
			}
		}
	}

	int retryTimes = 0;

	/**
	 * Gives up for the daemon build, a controller-stopped service, no network, or screen off while
	 * unplugged. Otherwise it schedules a keep-alive after a backoff.
	 */
	final void scheduleReconnect() {
		if (DeviceHelper.isDaemonVersion()) {
			Logger.warn();
			return;
		}
		if (SelreRixController.checkServiceStopped(getApplicationContext())) {
			return;
		}
		if (!isNetworkAvailable()) {
			return;
		}
		int batteryState = DeviceHelper.getBatteryPlugged(getApplicationContext());
		if (!DeviceHelper.isScreenOn(getApplicationContext()) && batteryState <= 0) {
			return;
		}

		int delay = 3000;
		// Doubles from 3000 ms: 3000, 6000, 12000, 24000, 48000. It is capped at half the ping
		// interval in milliseconds, 140000 for 280 s.
		delay *= Math.pow(2, retryTimes);
		retryTimes++;
		if (retryTimes == 2)
			lastLookupTime = 0;
		if (delay > pingIntervalSeconds * 500) {
			delay = pingIntervalSeconds * 500;
		}

		// retryTimes is already incremented, so from the fifth call on a retry is scheduled only
		// when batteryState is 1.
		if (retryTimes > 4 && batteryState != 1) {
			return;
		}

		if (!handler.hasMessages(MSG_KEEP_ALIVE_NORMAL)) {
			Logger.info();
			handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE_NORMAL, delay);
		}
	}

	/**
	 * Closes without disconnecting; exceptions are only logged.
	 */
	final void closeClient() {
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				Logger.error();
			}
		}
	}

	void setReconnectCount(int count) {
		reconnectCount = count;
	}

	void resetRetryTimes() {
		retryTimes = 0;
	}

	void sendActionBroadcast(String action) {
		broadcastAction(getApplicationContext(), action, null, null);
	}

	/**
	 * Drains the queue in FIFO order through dispatch, which sends each request or queues it again
	 * depending on the connection state.
	 */
	void flushPendingRequests() {
		Logger.info();
		try {
			PendingMessage pm;
			while ((pm = requestQueue.poll()) != null) {
				dispatch(pm);
			}
		} catch (Exception e) {
			Logger.error();
		}
	}

	/**
	 * An empty value makes loadCredentials return false on the next start.
	 */
	void clearCredentials() {
		ServerConfigStore.putString(getApplicationContext(), "u_p_c", "");
	}

	/**
	 * Drops the old client, then reconnects with backoff.
	 */
	void onConnectionLost() {
		closeClient();
		scheduleReconnect();
	}

	/**
	 * Looks only at the first topic of the token; a null token or empty topic list gives false.
	 */
	boolean isReservedTopic(IMqttToken token) {
		Logger.info();
		String[] topics;
		String topic;
		if (token != null && (topics = token.getTopics()) != null && topics.length > 0) {
			topic = topics[0];
		} else {
			topic = null;
		}
		if (!DeviceHelper.isBlank(topic) && topic.equals(",yali")) {
			return true;
		}
		return false;
	}

	/**
	 * When connected, pings are throttled to one per 15 s unless forced, and each ping arms a 10 s
	 * timeout. Any other state except CONNECTING triggers connect, and the wake lock is always
	 * released.
	 */
	void keepAlive(boolean force) {
		try {
			switch (getConnectionState()) {
				case CONNECTED:
					// skip pings sent less than 15s apart unless forced
					if (!force && Math.abs(System.currentTimeMillis() - lastPingTime) < 15000L) {
						return;
					}
					handler.removeMessages(MSG_PING_TIMEOUT);
					handler.sendEmptyMessageDelayed(MSG_PING_TIMEOUT, 10000L);
					client.ping(new KeepAliveListener(this));
					if (lastReportTime == 0L) {
						lastReportTime = ServerConfigStore.getLong(getApplicationContext(), "l_r_time", 0L);
					}
					long now = System.currentTimeMillis();
					// Stats are reported when none has ever been recorded or more than
					// reportInterval has passed. The time is persisted so the limit holds across
					// restarts.
					if ((lastReportTime == 0L || Math.abs(now - lastReportTime) > reportInterval)
							&& SelreRixController.isReportEnabled(getApplicationContext())) {
						StatReporter.report(getApplicationContext());
						lastReportTime = now;
						ServerConfigStore.putLong(getApplicationContext(), "l_r_time", now);
					}
					break;
				case CONNECTING:
					Logger.info();
					break;
				default:
					connect();
					break;
			}
		} catch (Exception e) {
			cancelPingTimeout();
			Logger.error();
		} finally {
			DeviceHelper.releaseWakeLock();
		}
	}

	/**
	 * The message obj is the PendingMessage. Removing the callback here makes a later failure path
	 * in dispatch find none and stay silent.
	 */
	void handleTimeout(int what, Message message) {
		Logger.info();
		try {
			int callbackId = ((PendingMessage) message.obj).callbackId;
			removePending(callbackId);
			IMqttActionListener listener = SelreRixController.removeCallback(callbackId);
			if (listener != null) {
				executor.execute(new TimeoutNotifier(this, listener));
			}
		} catch (Exception e) {
			Logger.verbose();
		}
	}

	/**
	 * Clears stopped first so closeConnection actually disconnects and reconnects.
	 */
	void restartConnection() {
		Logger.info();
		setStopped(false);
		closeConnection();
	}

	/**
	 * Has no effect while stopped, since closeConnection returns early then.
	 */
	void reconnect() {
		Logger.info();
		closeConnection();
	}

	static boolean restoreCredentials(Context context) {
		return loadCredentials(context);
	}

	/**
	 * A response with at least three keys is taken as credentials and saved only when user,
	 * password and client id are all non-blank. Otherwise error codes 9, 5 or 8 (for example
	 * {"e":5}, length 1) set the 86401 interval and stop the service.
	 */
	boolean requestCredentials() {
		JSONObject result = DeviceHelper.buildRegisterRequest(getApplicationContext());
		if (result != null && result.length() >= 3) {
			userName = result.optString("u", null);
			String pwd;
			if ((pwd = result.optString("p", null)) != null) {
				password = pwd.toCharArray();
			}
			clientId = result.optString("c", null);
			deviceIdKey = result.optString("d", null);
			if (!DeviceHelper.isBlank(deviceIdKey)) {
				DeviceHelper.saveDeviceId(getApplicationContext(), deviceIdKey);
			}
			Logger.info();
			// 86401 marks a suspended account; restore the normal interval
			if (pingIntervalSeconds == 86401) {
				pingIntervalSeconds = 300;
				ServerConfigStore.putInt(getApplicationContext(), "rtc_interval", 300);
				scheduleAlarm();
			}
			if (!DeviceHelper.isBlank(userName) && !DeviceHelper.isBlank(pwd) && !DeviceHelper.isBlank(clientId)) {
				ServerConfigStore.putString(getApplicationContext(), "u_p_c", userName + "$$" + pwd + "$$" + clientId);
				return true;
			}
		} else {
			int errorCode;
			if (result != null && result.optInt("e", -1) != -1
					&& ((errorCode = result.optInt("e", -1)) == 9 || errorCode == 5 || errorCode == 8)) {
				pingIntervalSeconds = 86401;
				ServerConfigStore.putInt(getApplicationContext(), "rtc_interval", 86401);
				stopSelf();
			}
		}
		return false;
	}

	void connectBroker(ConnectTask task) {
		if (client != null && client.isConnected()) {
			return;
		}
		try {
			try {
				lookupLock.lock();
				if (lookupBroker()) {
					if (!DeviceHelper.isBlank(brokerOverride)) {
						brokerUrl = brokerOverride;
					}
					Logger.info();
					client = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
				} else {
					String url = brokerUrl;
					String ip = DeviceHelper.resolveDns("broker.example");
					if (!DeviceHelper.isBlank(ip)) {
						url = "tcp://" + ip + ":" + port;
						Logger.info();
						statusCodes[4] = DeviceHelper.dnsSource;
						DeviceHelper.dnsSource = 0;
					} else {
						statusCodes[4] = 1;
						DeviceHelper.dnsSource = 0;
					}
					if (!DeviceHelper.isBlank(brokerOverride)) {
						url = brokerOverride;
					}
					Logger.info();
					client = new MqttAsyncClient(url, clientId, new MemoryPersistence());
				}
				client.setCallback(new MqttEventHandler(this, this));
				MqttConnectOptions options = new MqttConnectOptions();
				options.setUserName(userName);
				options.setPassword(password);
				options.setKeepAliveInterval(keepAliveInterval);
				options.setCleanSession(false);
				Logger.debug();
				handler.removeMessages(MSG_CONNECT_TIMEOUT);
				handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 10000L);
				client.connect(options, null, new ConnectListener(this));
			} catch (Throwable t) {
				cancelConnectTimeout();
				Logger.error();
				closeClient();
				setStopped(false);
			}
		} finally {
			try {
				lookupLock.unlock();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Appends a separator after each item, then cuts the last one: ["a","b"] with "," goes from
	 * "a,b," to "a,b". Null or empty input returns null.
	 */
	String join(Object[] items, String separator) {
		StringBuilder builder = new StringBuilder();
		if (items != null && items.length != 0) {
			for (Object item : items) {
				builder.append(item).append(separator);
			}
			// drop the trailing separator
			builder.delete(builder.length() - separator.length(), builder.length());
			return builder.toString();
		}
		return null;
	}

}
