/*
 * Keeps one MQTT connection alive in a background service. Bound clients call connect or
 * disconnect through the binder, and every connection step then runs in order on one handler
 * thread. Repeating alarms drive the heartbeat and the reconnect retries. They arrive as
 * package-limited broadcasts, which the receiver turns back into handler messages, as it also does
 * for network changes and screen-on events. Incoming messages, authentication results and every
 * log line leave the service as broadcasts limited to the app's own package. The running flag is
 * set in onCreate and cleared first in onDestroy, and it gates every post to the handler so
 * nothing is queued after the looper quits.
 */
package com.calvodor.sdkbase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.MqttTopic;

public class LPSDaemonService extends Service implements MqttCallback {

	// 变量
	private Context appContext = null;
	/**
	 * 180000 ms between heartbeat alarms; this is separate from the 1200 s MQTT keep-alive set in
	 * onCreate.
	 */
	private final int PING_INTERVAL = 1000 * 60 * 3;// ping时间间隔
	/**
	 * 10000 ms retry spacing, used while fewer than three reconnect attempts have been counted.
	 */
	private final int RECONNECT_INTERVAL_SHORT = 1000 * 10;// 短重连时间间隔
	/**
	 * 300000 ms retry spacing, used once reconnectCount reaches 3; see startReconnect.
	 */
	private final int RECONNECT_INTERVAL_LONG = 1000 * 60 * 5;// 长重连时间间隔
	/**
	 * The alarm intents also carry the package name as package and category, so they match the
	 * filter registered in onCreate.
	 */
	private final String ACTION_RECONNECT = "action_reconnect";// 定时Intent--重连
	private final String ACTION_PING = "action_ping";// 定时Intent--PING
	/**
	 * These are instance fields, but final with constant initializers, so they are compile-time
	 * constants and can serve as case labels in ServiceHandler; they must stay that way.
	 */
	public final int WHAT_MSG_CONNECT = 0;// 连接服务器
	public final int WHAT_MSG_RECONNECT = 1;// 重连服务器
	public final int WHAT_MSG_PING = 2;// PING服务器
	public final int WHAT_MSG_DISCONNECT = 3;// 断开连接服务器
	/**
	 * Fixed request codes give each alarm a single PendingIntent identity, so starting an alarm
	 * again replaces it and stopping can cancel it.
	 */
	private final int REQUEST_CODE_PING = 1;// 心跳PendingIntent请求码
	private final int REQUEST_CODE_RECONNECT = 2;// 重连PendingIntent请求码

	private AlarmManager alarmManager = null;// 定时管理器
	private PowerManager.WakeLock wakeLock;// CPU唤醒锁

	private Looper looper;
	/**
	 * All connection work is posted here, so connect, reconnect, ping and disconnect never run at
	 * the same time as each other.
	 */
	private ServiceHandler handler;
	/**
	 * Replaced on each connect and set to null only by a disconnect request; reconnect and ping
	 * both stop when it is null.
	 */
	private MqttClient mqttClient = null;
	/**
	 * Created once in onCreate; connect fills in the user name and password, and reconnect reuses
	 * the same object.
	 */
	private MqttConnectOptions connectOptions = null;

	/**
	 * Counts reconnect attempts since the last success or network change; it is written both on
	 * the handler thread and by the main-thread receiver, and a value of 3 or more selects the
	 * long retry interval.
	 */
	private int reconnectCount = 0;

	/**
	 * Last parameters from a connect request; serverUri and topic must be non-empty for a
	 * reconnect to run.
	 */
	private String host = null;
	private String port = null;
	private String serverUri = null;
	private String topic = null;
	private String password = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sendRemoteLog(Log.DEBUG, "----------------onCreate--begin----------------");
		// 获取全局上下文
		appContext = this.getApplicationContext();

		sendRemoteLog(Log.DEBUG, "onCreate--context=" + appContext);

		// 创建Looper、Handler以及Thread
		HandlerThread handlerThread = new HandlerThread(LPSDaemonService.class.getSimpleName());
		handlerThread.start();
		looper = handlerThread.getLooper();
		handler = new ServiceHandler(looper);

		// service启动标识
		setRunning(true);

		// 注册网络状态广播
		IntentFilter intentNetworkFilter = new IntentFilter();
		intentNetworkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentNetworkFilter.addAction(Intent.ACTION_SCREEN_ON);
		// The same receiver is registered twice, once per filter; the single unregisterReceiver in
		// onDestroy removes both registrations.
		appContext.registerReceiver(actionReceiver, intentNetworkFilter);

		// 注册重连和心跳
		IntentFilter intentConnectFilter = new IntentFilter();
		intentConnectFilter.addAction(ACTION_RECONNECT);
		intentConnectFilter.addAction(ACTION_PING);
		// An intent matches only if the filter lists every category the intent carries, so this
		// category must stay in step with the alarm intents.
		intentConnectFilter.addCategory(getPackageName());
		appContext.registerReceiver(actionReceiver, intentConnectFilter);

		// 获取唤醒锁
		PowerManager powerManager = (PowerManager) appContext.getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LPSDaemonService.class.getSimpleName());

		alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

		// Shared by connect and reconnect: 1200 s keep-alive, 15 s connect timeout, and a clean
		// session, so the broker keeps no subscriptions between connections and every connect must
		// subscribe again.
		connectOptions = new MqttConnectOptions();
		// 心跳间隔，单位：秒
		connectOptions.setKeepAliveInterval(1200);
		// 设置超时时间，单位：秒
		connectOptions.setConnectionTimeout(15);
		connectOptions.setCleanSession(true);

		// API 17及以下以前台服务方式运行
		if (Build.VERSION.SDK_INT <= 17) {
			Notification notice = new Notification();
			// On API 17 and below the service runs in the foreground with an empty notification
			// under id Integer.MAX_VALUE; onDestroy stops it under the same check.
			startForeground(Integer.MAX_VALUE, notice);
		}

		sendRemoteLog(Log.DEBUG, "----------------onCreate--end----------------");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		sendRemoteLog(Log.DEBUG, "----------------onStartCommand----------------");
		// Asks the system to restart the service after it is killed and to redeliver the last
		// start intent; the intent itself is never read.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Synchronized because binder threads, the main-thread receiver and onDestroy all read or
	 * write the flag.
	 */
	private synchronized boolean isRunning() {
		return isRunning;
	}

	private synchronized void setRunning(boolean running) {
		this.isRunning = running;
	}

	private boolean isRunning = false;// service启动标识

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared before the looper quits, so binder calls and broadcasts stop posting to a queue
		// that no longer runs.
		setRunning(false);
		RKCloudLog.i("LPSDaemonService", "----------------onDestroy--begin----------------");
		sendRemoteLog(Log.WARN, "----------------onDestroy--begin----------------");
		// 退出looper循环
		looper.quit();

		// API 17及以下停止前台服务
		if (Build.VERSION.SDK_INT <= 17) {
			stopForeground(true);
		}

		appContext.unregisterReceiver(actionReceiver);

		// 断开连接
		if (null != mqttClient) {
			try {
				mqttClient.disconnect();

			} catch (MqttException e) {
				sendRemoteLog(Log.WARN, "onDestroy--disconnect mqtt exception, info=" + e.getMessage());
			}
		}

		// Alarms are held by the system beyond the service's life, so both repeating
		// PendingIntents are cancelled here.
		stopPing();
		stopReconnect();
		sendRemoteLog(Log.WARN, "----------------onDestroy--end----------------");
		RKCloudLog.i("LPSDaemonService", "----------------onDestroy--end----------------");
	}

	/**
	 * Binder methods run on binder threads. They only pack their arguments into a Message for the
	 * handler thread and return at once, so callers learn results only through the broadcasts.
	 */
	private LPSServiceAIDL.Stub serviceBinder = new LPSServiceAIDL.Stub() {

		@Override
		public void connect(String ip, String port, String topic, String pwd) {
			sendRemoteLog(Log.DEBUG, "----------------LPSServiceAIDL:connect--begin----------------");
			// 准备请求数据
			Map<String, String> params = new HashMap<String, String>();
			params.put("ip", ip);
			params.put("port", port);
			// The topic argument is stored under the key clientId; the handler uses it as client
			// id, user name and subscription topic.
			params.put("clientId", topic);
			params.put("pwd", pwd);

			// 连接服务器
			Message message = Message.obtain();
			message.what = WHAT_MSG_CONNECT;
			message.obj = params;

			// While the service is stopping, the request is dropped with a warning instead of
			// being posted.
			if (isRunning()) {
				handler.sendMessage(message);
			} else {
				RKCloudLog.w("LPSDaemonService", "sendMessage  what = " + WHAT_MSG_CONNECT + " but work not working.");
			}
			sendRemoteLog(Log.DEBUG, "----------------LPSServiceAIDL:connect--end----------------");
		}

		@Override
		public void disconnect() {
			sendRemoteLog(Log.DEBUG, "----------------LPSServiceAIDL:disconnect--begin----------------");
			// 断开连接
			Message message = Message.obtain();
			message.what = WHAT_MSG_DISCONNECT;
			message.obj = null;

			if (isRunning()) {
				handler.sendMessage(message);
			} else {
				RKCloudLog.w("LPSDaemonService", "sendMessage  what = " + WHAT_MSG_DISCONNECT + " but work not working.");
			}

			sendRemoteLog(Log.DEBUG, "----------------LPSServiceAIDL:disconnect--end----------------");
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		sendRemoteLog(Log.DEBUG, "----------------onBind------------------");
		return serviceBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		sendRemoteLog(Log.WARN, "----------------onUnbind------------------");
		return super.onUnbind(intent);
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			sendRemoteLog(Log.DEBUG, "LPSHandler--HandleMessage--begin--what=" + msg.what);
			super.handleMessage(msg);

			switch (msg.what) {
			// 连接服务器
			case WHAT_MSG_CONNECT: {
				// 服务器地址、端口、帐号以及密码
				@SuppressWarnings("unchecked")
				Map<String, String> params = (Map<String, String>) msg.obj;
				String mqttHost = params.get("ip");
				String mqttPort = params.get("port");
				String topic = params.get("clientId");
				String pwd = params.get("pwd");
				sendRemoteLog(Log.DEBUG, "connect--begin");

				// 连接前先断开
				sendRemoteLog(Log.DEBUG, "connect--do disconnect before connect.");
				// Cancels both alarms and closes any previous client first, so a stale ping or
				// reconnect cannot act on the old session.
				disconnectClient();

				// 初始化连接以及订阅参数
				sendRemoteLog(Log.DEBUG, String.format("connect--ip=%s, port=%s, clientId=%s, pwd=%s", mqttHost, mqttPort, topic, "******"));
				host = mqttHost;
				port = mqttPort;
				LPSDaemonService.this.topic = topic;
				password = pwd;
				serverUri = String.format("tcp://%s:%s", host, port);

				try {
					// Connect to the server, 连接服务器
					mqttClient = new MqttClient(serverUri, LPSDaemonService.this.topic, null/* persistence */);
					mqttClient.setCallback(LPSDaemonService.this);

					sendRemoteLog(Log.WARN, "connect--set connect options.");
					connectOptions.setPassword(password.toCharArray());
					connectOptions.setUserName(LPSDaemonService.this.topic);

					sendRemoteLog(Log.WARN, "connect--1. connect");
					mqttClient.connect(connectOptions);

					// subscribe to topic, 订阅此topic
					sendRemoteLog(Log.WARN, "connect--2. subscribe");
					// QoS 2 subscription; because the session is clean, this must repeat on every
					// connect.
					mqttClient.subscribe(LPSDaemonService.this.topic, 2);

					// 连接,订阅成功后，关闭重连机制，打开心跳机制
					sendRemoteLog(Log.WARN, "connect--3. success, so stop lps reconnect, and start lps ping.");
					stopReconnect();
					startPing();

					// send auth ok broadcast
					sendAuthResult(0);
				} catch (MqttSecurityException e) {

					// 认证失败
					if (e.getReasonCode() == 4) {
						// 广播发送登录失败
						sendAuthResult(1001);
					}

					// Security failures schedule no reconnect. This catch must stay ahead of the
					// MqttException catch, because MqttSecurityException extends MqttException and
					// the later catch would otherwise take these failures.
					sendRemoteLog(Log.WARN, "connect--MqttSecurityException info=" + e.getMessage());
				} catch (MqttException e) {
					sendRemoteLog(Log.WARN, "connect--MqttException info=" + e.getMessage());
					// 启动重连机制
					sendRemoteLog(Log.WARN, "connect--LPS connect failed, then start lps reconnect.");
					// Other failures arm the reconnect alarm; with reconnectCount below 3, its
					// first tick comes at once and then every 10 s.
					startReconnect();
				}
				sendRemoteLog(Log.DEBUG, "connect--end");
				break;
			}

			// 重连服务器
			case WHAT_MSG_RECONNECT:
				sendRemoteLog(Log.WARN, "reconnect--begin");
				// if has some error, return, and stop reconnect
				if (TextUtils.isEmpty(serverUri) || TextUtils.isEmpty(topic) || null == connectOptions || null == mqttClient) {
					sendRemoteLog(Log.WARN, String.format("reconnect--some params null or empty, so return. host=%s, topic=%s", serverUri, topic));
					break;
				}

				sendRemoteLog(Log.DEBUG, "reconnect--mqtt connect state: " + mqttClient.isConnected());

				// 重连次数计数，达到3次后使用长重连间隔
				reconnectCount++;
				// The count rises before the network check, so offline ticks count too, but only a
				// failed connect at exactly 3 switches the alarm to the long interval.
				sendRemoteLog(Log.DEBUG, "reconnect--reconnectCount=" + reconnectCount);

				// 网络不可用时不发起重连
				ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				boolean isNetwokAvalibale = info != null && info.isAvailable() && info.isConnected();
				if (!isNetwokAvalibale) {
					sendRemoteLog(Log.WARN, "reconnect--network is not avaliable, so return.");
					break;
				}

				sendRemoteLog(Log.DEBUG, String.format("reconnect--host=%s, topic=%s", serverUri, topic));
				// 已经处于连接状态，则关闭重连，并重新启动ping
				if (mqttClient.isConnected()) {
					// Reached when the connection is already up, for example after a network
					// change; the ping alarm restarts from now.
					reconnectCount = 0;
					stopReconnect();
					stopPing();
					startPing();
					break;
				}

				try {
					// Connect to the server
					sendRemoteLog(Log.WARN, "reconnect--1. connect");
					// Reuses the existing client and options, so the user name and password from
					// the last connect still apply.
					mqttClient.connect(connectOptions);

					// subscribe to topic
					sendRemoteLog(Log.WARN, "reconnect--2. subscribe");
					mqttClient.subscribe(topic, 2);

					// 重连,订阅成功后，关闭重连机制，打开心跳机制，将重连次数设置为0
					sendRemoteLog(Log.WARN, "reconnect--3. success, so getmessage, reset reconnectCount value, stop lps reconnect, and start lps ping.");
					// Broadcasts the fixed text NMN on the normal message channel after each
					// successful reconnect, though not after a first connect.
					notifyMessage("NMN");

					reconnectCount = 0;
					stopReconnect();
					startPing();
				} catch (MqttException e) {// 重连失败，等待下一次定时重连
					sendRemoteLog(Log.WARN, "reconnect--exception info=" + e.getMessage());
					e.printStackTrace();
					// the third failure in a row sets the alarm again, now with the long interval
					if (reconnectCount == 3) {
						// Example: the 10 s alarm fails at counts 1 and 2 and keeps running; the
						// failure at count 3 replaces it with a 300000 ms alarm, and later
						// failures leave that alarm in place.
						startReconnect();
					}
				}
				sendRemoteLog(Log.WARN, "reconnect--end");
				break;

			// PING服务器
			case WHAT_MSG_PING:
				sendRemoteLog(Log.DEBUG, "ping--begin");
				// The wake lock is touched only under the service monitor, which releaseWakeLock
				// also takes.
				synchronized (LPSDaemonService.this) {
					if (null != wakeLock) {
						wakeLock.acquire();
					}
				}

				// No client means no session was requested, so the heartbeat stops itself.
				if (null == mqttClient) {
					sendRemoteLog(Log.WARN, "ping--service not start, so stop lps ping, and return.");
					stopPing();
					releaseWakeLock();
					break;
				}

				// Ping 之前检查是否连接
				if (!mqttClient.isConnected()) {
					// A lost connection hands control from the heartbeat alarm to the reconnect
					// alarm.
					sendRemoteLog(Log.WARN, "ping--lps is unconnected, and stop lps ping, start lps reconnect.");
					stopPing();
					startReconnect();
					releaseWakeLock();
					break;
				}

				try {
					sendRemoteLog(Log.DEBUG, "ping--do ping.");
					mqttClient.ping();
				} catch (MqttException e) {
					sendRemoteLog(Log.WARN, "ping--exception info=" + e.getMessage());
					// ping出现异常，认为LPS连接已经断开
					e.printStackTrace();
					sendRemoteLog(Log.WARN, "ping--ping failed, so stop lps ping, start lps reconnect.");
					stopPing();
					startReconnect();
				}
				// Reached on success and on ping failure; each earlier exit releases the lock
				// itself, so every acquire above is matched by one release.
				releaseWakeLock();
				sendRemoteLog(Log.DEBUG, "ping--end");
				break;

			case WHAT_MSG_DISCONNECT:
				disconnectClient();
				// asked for, so no reconnect, ping or network change brings this client back
				mqttClient = null;
				break;

			default:
				break;
			}

			sendRemoteLog(Log.DEBUG, "LPSHandler--HandleMessage--end");
		}

	}

	/** MQTT CALLBACK **/

	@Override
	public void connectionLost(Throwable cause) {
		sendRemoteLog(Log.WARN, "----------------connectionLost begin------------------");
		// Called by the MQTT client on its own thread; it only re-arms alarms and leaves the
		// actual reconnect to the handler thread.
		sendRemoteLog(Log.WARN, "connectionLost--info=" + cause.getMessage());

		sendRemoteLog(Log.WARN, "connectionLost--stop ping, and start reconnect.");
		stopPing();
		startReconnect();

		sendRemoteLog(Log.WARN, "----------------connectionLost end------------------");
	}

	@Override
	public void messageArrived(MqttTopic topic, MqttMessage message) throws Exception {
		sendRemoteLog(Log.DEBUG, "----------------messageArrived begin------------------");
		// The payload bytes are decoded with the platform default charset and broadcast as text.
		String msg = new String(message.getPayload());
		sendRemoteLog(Log.DEBUG, String.format("messageArrived--msg=%s, isRetained=%s", msg, message.isRetained()));
		notifyMessage(msg);

		// 若为retain消息，需主动清理
		if (message.isRetained()) {
			// Publishing an empty retained message at QoS 0 removes the retained message the
			// broker holds for this topic, so it is not delivered again on the next subscribe.
			MqttMessage msgClear = new MqttMessage(new byte[0]);
			msgClear.setQos(0);
			msgClear.setRetained(true);
			topic.publish(msgClear);
		}
		sendRemoteLog(Log.DEBUG, "----------------messageArrived end------------------");

	}

	@Override
	public void deliveryComplete(MqttDeliveryToken token) {
		sendRemoteLog(Log.WARN, "----------------deliveryComplete------------------");
	}

	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sendRemoteLog(Log.DEBUG, "----------------BroadcastReceiver:onReceive--begin----------------");

			// Runs on the main thread; every branch only posts a handler message, gated by the
			// running flag.
			final String action = intent.getAction();
			sendRemoteLog(Log.DEBUG, "BroadcastReceiver:onReceive--action=" + action);
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				sendRemoteLog(Log.DEBUG, "BroadcastReceiver:onReceive--network state changed, so reset reconnectCount value, and call reconnect.");
				// Resets the count and posts a reconnect at once; an alarm that is already armed
				// keeps its interval until startReconnect is called again.
				reconnectCount = 0;
				Message msg = Message.obtain();
				msg.what = LPSDaemonService.this.WHAT_MSG_RECONNECT;
				msg.obj = null;
				if (isRunning()) {
					handler.sendMessage(msg);
				} else {
					RKCloudLog.w("LPSDaemonService", "sendMessage  what = " + LPSDaemonService.this.WHAT_MSG_RECONNECT + " but work not working.");
				}

			} else if (ACTION_RECONNECT.equals(action)) {

				Message msg = Message.obtain();
				msg.what = LPSDaemonService.this.WHAT_MSG_RECONNECT;
				msg.obj = null;
				if (isRunning()) {
					handler.sendMessage(msg);
				} else {
					RKCloudLog.w("LPSDaemonService", "sendMessage  what = " + LPSDaemonService.this.WHAT_MSG_RECONNECT + " but work not working.");
				}

			} else if (ACTION_PING.equals(action)) {
				Message msg = Message.obtain();
				msg.what = LPSDaemonService.this.WHAT_MSG_PING;
				msg.obj = null;
				if (isRunning()) {
					handler.sendMessage(msg);
				} else {
					RKCloudLog.w("LPSDaemonService", "sendMessage  what = " + LPSDaemonService.this.WHAT_MSG_PING + " but work not working.");
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {// 点亮屏幕时发送PING消息
				Message msg = Message.obtain();
				msg.what = LPSDaemonService.this.WHAT_MSG_PING;
				msg.obj = null;
				if (isRunning()) {
					handler.sendMessage(msg);
				} else {
					RKCloudLog.w("LPSDaemonService", "sendMessage  what = " + LPSDaemonService.this.WHAT_MSG_PING + " but work not working.");
				}
			}
			sendRemoteLog(Log.DEBUG, "----------------BroadcastReceiver:onReceive--end----------------");
		}
	};

	/**
	 * 开启心跳
	 */
	private synchronized void startPing() {
		sendRemoteLog(Log.DEBUG, "startLPSPing--begin");
		// Because the alarm starts at the current elapsed time, the first ping fires immediately
		// and then every PING_INTERVAL, waking the device if it sleeps.
		long triggerAtTime = SystemClock.elapsedRealtime();
		Intent pingIntent = new Intent(ACTION_PING);
		pingIntent.setPackage(getPackageName());
		// Action, package, category and request code must equal those in stopPing, or the cancel
		// there won't match; the same identity with FLAG_UPDATE_CURRENT makes a second start
		// replace the first.
		pingIntent.addCategory(getPackageName());
		// create a PendingIntent object and broadcast intent
		PendingIntent pi = PendingIntent.getBroadcast(appContext, REQUEST_CODE_PING, pingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 周期性发送心跳广播，使用开机时间计时，不受系统时间更改的影响
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, PING_INTERVAL, pi);
		sendRemoteLog(Log.DEBUG, "startLPSPing--end");
	}

	/**
	 * 关闭心跳
	 */
	private synchronized void stopPing() {
		sendRemoteLog(Log.WARN, "stopLPSPing--begin");
		Intent ping = new Intent(ACTION_PING);
		ping.setPackage(getPackageName());
		ping.addCategory(getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(appContext, REQUEST_CODE_PING, ping, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pi);
		sendRemoteLog(Log.WARN, "stopLPSPing--end");
	}

	/**
	 * 开启重连
	 */
	private synchronized void startReconnect() {
		sendRemoteLog(Log.DEBUG, "startLPSReconnect--begin");
		long triggerAtTime = SystemClock.elapsedRealtime();

		// create a PendingIntent object
		Intent reConnect = new Intent(ACTION_RECONNECT);
		reConnect.setPackage(getPackageName());
		reConnect.addCategory(getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(appContext, REQUEST_CODE_RECONNECT, reConnect, PendingIntent.FLAG_UPDATE_CURRENT);

		// Example: reconnectCount 2 gives 10000 ms, while 3 or more gives 300000 ms; either way
		// the first tick is immediate.
		int intervalTime = reconnectCount >= 3 ? RECONNECT_INTERVAL_LONG : RECONNECT_INTERVAL_SHORT;
		sendRemoteLog(Log.DEBUG, String.format("startLPSReconnect--reconnectCount=%d, intervalTime=%d", reconnectCount, intervalTime));
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, intervalTime, pi);
		sendRemoteLog(Log.DEBUG, "startLPSReconnect--end");
	}

	/**
	 * 停止重连
	 */
	private synchronized void stopReconnect() {
		sendRemoteLog(Log.WARN, "stopLPSReconnect--begin");
		// Mirrors the intent in startReconnect, so getBroadcast returns the PendingIntent that
		// cancel needs.
		Intent rIntent = new Intent(ACTION_RECONNECT);
		rIntent.setPackage(getPackageName());
		rIntent.addCategory(getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(appContext, REQUEST_CODE_RECONNECT, rIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pi);
		sendRemoteLog(Log.WARN, "stopLPSReconnect--end");
	}

	private void disconnectClient() {
		sendRemoteLog(Log.WARN, "disconnect--begin");
		// 停止ping和重连
		sendRemoteLog(Log.WARN, "disconnect--stop lps ping and reconnect.");
		// Alarms are cancelled before disconnecting, so no ping or reconnect is queued against a
		// client that is being closed.
		stopPing();
		stopReconnect();

		// 断开连接
		if (null != mqttClient) {
			try {
				sendRemoteLog(Log.DEBUG, "disconnect--do disconnect.");
				mqttClient.disconnect();
			} catch (MqttException e) {
				sendRemoteLog(Log.WARN, "disconnect--exception info=" + e.getMessage());
			}
		}

		sendRemoteLog(Log.WARN, "disconnect--end");
	}

	/**
	 * 释放唤醒锁
	 */
	private void releaseWakeLock() {
		synchronized (LPSDaemonService.this) {
			// Checking isHeld avoids releasing a lock that is not held.
			if (null != wakeLock && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	private void notifyMessage(String msg) {
		sendRemoteLog(Log.DEBUG, "messageNotify--begin" + "--msg=" + msg);
		Intent intent = new Intent();
		// Listeners receive the text under lps.message.key on the action lps.message.receive,
		// limited to this package.
		intent.putExtra("lps.message.key", msg);
		intent.setAction("lps.message.receive");
		intent.setPackage(getPackageName());

		sendBroadcast(intent);
		sendRemoteLog(Log.DEBUG, "messageNotify--end");
	}

	private void sendAuthResult(int authResult) {
		Intent intent = new Intent();
		intent.setAction("lps_auth_result_broadcast");
		// 0 after a successful connect and subscribe, and 1001 in the authentication-failure case.
		intent.putExtra("lps_auth_result_key", authResult);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Every log line, including the begin and end markers, becomes a package-limited broadcast
	 * carrying level, tag and text.
	 */
	private void sendRemoteLog(final int level, String msg) {
		Intent intent = new Intent();
		intent.setPackage(getPackageName());
		intent.setAction("action_remote_log");
		intent.putExtra("remote_log_key_level", level);
		intent.putExtra("remote_log_key_tag", LPSDaemonService.class.getSimpleName());
		intent.putExtra("remote_log_key_content", msg);
		sendBroadcast(intent);
	}
}
