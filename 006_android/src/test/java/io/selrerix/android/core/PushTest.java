package io.selrerix.android.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import io.selrerix.android.SdkBootstrap;
import io.selrerix.android.manager.SelreRixManager;
import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.util.ServerConfigStore;
import io.selrerix.example.PushHost;
import selrerixstub.SelreRixServer;

/**
 * What the push SDK does, through SelreRixController, as the example app of
 * example/AndroidManifest.xml, against the push servers' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {
	static final String KEY = "example-appkey-012345678";
	static final String CODE_KEY = "code-appkey-0123456789ab";
	static SelreRixServer server;
	static int brokerPort;
	Application app;
	PushHost host;
	final List<String> events = new CopyOnWriteArrayList<>();

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = new SelreRixServer(KEY, CODE_KEY);
			int dns = freePort();
			brokerPort = freePort();
			server.start(dns, brokerPort);
			System.setProperty("selrerix.dns", "127.0.0.1:" + dns);
		}
		app = RuntimeEnvironment.getApplication();
		host = new PushHost(app);
		// a charging device with its screen on
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		SelreRixController.isServiceStopped(app);
		IntentFilter filter = new IntentFilter();
		filter.addAction("io.selrerix.android.MESSAGE_CONNECTED_ACTION");
		filter.addAction("io.selrerix.android.MESSAGE_RECEIVED_ACTION");
		filter.addAction("io.selrerix.android.PRESENCE_RECEIVED_ACTION");
		filter.addCategory(app.getPackageName());
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction().substring("io.selrerix.android.".length()) + " "
						+ intent.getStringExtra("topic") + " " + intent.getStringExtra("message"));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		if (host.service() != null) {
			SelreRixController.stopPush(app);
			host.runUntil(() -> host.service() == null, 5000);
		}
		server.connected.clear();
	}

	IMqttActionListener listener(final String name) {
		return new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken token) {
				events.add(name + " ok" + (name.contains("alias") ? " " + token.getAlias() : ""));
			}

			@Override
			public void onFailure(IMqttToken token, Throwable e) {
				events.add(name + " failed");
			}
		};
	}

	boolean seen(String event) {
		return host.runUntil(() -> events.contains(event), 10000);
	}

	void connect() {
		SelreRixController.startService(app);
		assertTrue(seen("MESSAGE_CONNECTED_ACTION null null"));
	}

	@Test
	public void a_initializeTakesA24CharacterKey() {
		Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		meta.putString("SELRERIX_APPKEY", KEY.substring(1));
		assertFalse(SdkBootstrap.initialize(app));
		// a blank manifest key falls back to the one set in code
		meta.putString("SELRERIX_APPKEY", "");
		SelreRixManager.AppKey = CODE_KEY.substring(1);
		assertFalse(SdkBootstrap.initialize(app));
		SelreRixManager.AppKey = CODE_KEY;
		assertTrue(SdkBootstrap.initialize(app));
		assertEquals(CODE_KEY, SdkBootstrap.appKey);
		assertEquals("Push example", SdkBootstrap.appLabel);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, SelreRixService.class)));
		meta.putString("SELRERIX_APPKEY", KEY);
	}

	@Test
	public void b_serviceRegistersLooksUpConnectsAndPings() {
		// a connect starts the count of pings after it anew
		SelreRixService.reconnectCount = 5;
		connect();
		assertEquals(0, SelreRixService.reconnectCount);
		assertTrue(server.log.stream().anyMatch(l -> l.startsWith("register ") && l.contains(CODE_KEY)));
		assertTrue(server.log.stream().anyMatch(l -> l.startsWith("lookup ")));
		assertTrue(server.connected.contains(SelreRixService.clientId));
		// the ping alarm is armed; when it fires, a ping goes out and its answer is noted
		assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		SelreRixService.lastPingTime = 0;
		app.sendBroadcast(new Intent("io.selrerix.android.intent.ping").setClass(app, SelreRixReceiver.class));
		assertTrue(host.runUntil(() -> SelreRixService.lastPingTime != 0, 10000));
	}

	@Test
	public void c_reconnectBacksOffUpToHalfThePingInterval() {
		connect();
		SelreRixService s = host.service();
		s.handler.removeMessages(1000);
		s.resetRetryTimes();
		long[] delays = new long[7];
		for (int i = 0; i < delays.length; i++) {
			s.scheduleReconnect();
			delays[i] = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			s.handler.removeMessages(1000);
		}
		assertArrayEquals(new long[] { 3000, 6000, 12000, 24000, 48000, 96000, 140000 }, delays);
		// on battery with the screen off nothing is scheduled
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		s.scheduleReconnect();
		assertFalse(s.handler.hasMessages(1000));
		shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
	}

	@Test
	public void d_requestsReachTheirListenersAndMessagesArrive() {
		connect();
		SelreRixController.subscribe(app, "news", listener("subscribe"));
		assertTrue(seen("subscribe ok"));
		SelreRixController.subscribeTopics(app, new String[] { "a", "b" }, 1, listener("subscribe ab"));
		assertTrue(seen("subscribe ab ok"));
		SelreRixController.publish(app, "news", "hello", listener("publish"), 1);
		assertTrue(seen("publish ok"));
		assertTrue(seen("MESSAGE_RECEIVED_ACTION news hello"));
		SelreRixController.publishToTopic(app, "b", "to b", listener("publish to b"));
		assertTrue(seen("publish to b ok"));
		assertTrue(seen("MESSAGE_RECEIVED_ACTION b to b"));
		SelreRixController.unsubscribe(app, "news", 1, listener("unsubscribe"));
		assertTrue(seen("unsubscribe ok"));
		SelreRixController.publish(app, "news", "after", null, 1);
		host.runUntil(() -> false, 1000);
		assertFalse(events.contains("MESSAGE_RECEIVED_ACTION news after"));
		// an answered request's timeout goes, whatever its id
		while (ServerConfigStore.nextSeqId() < 200);
		SelreRixController.publish(app, "news", "id 200", listener("publish 200"), 1);
		assertTrue(seen("publish 200 ok"));
		assertTrue(host.runUntil(() -> !host.service().handler.hasMessages(1001), 2000));
	}

	@Test
	public void e_privateTopicsCarryPresence() throws Exception {
		connect();
		SelreRixController.subscribePrivate(app, "room", listener("private"));
		assertTrue(seen("private ok"));
		server.publish("room/p", "joined".getBytes());
		assertTrue(seen("PRESENCE_RECEIVED_ACTION room joined"));
		SelreRixController.unsubscribePrivate(app, "room", listener("unprivate"));
		assertTrue(seen("unprivate ok"));
	}

	@Test
	public void f_publishBeforeTheLinkIsUpIsSentOnceItIs() {
		SelreRixController.subscribe(app, "early", listener("subscribe early"));
		SelreRixController.publish(app, "early", "queued", listener("publish early"), 1);
		assertTrue(seen("subscribe early ok"));
		assertTrue(seen("publish early ok"));
		assertTrue(seen("MESSAGE_RECEIVED_ACTION early queued"));
		assertTrue(host.service().requestQueue.isEmpty());
	}

	@Test
	public void g_stopPushStopsRequestsAndResumeBringsThemBack() {
		connect();
		SelreRixController.stopPush(app);
		assertTrue(host.runUntil(() -> host.service() == null, 5000));
		assertTrue(SelreRixController.isServiceStopped(app));
		SelreRixController.subscribe(app, "news", listener("while stopped"));
		host.pump();
		assertNull(host.service());
		SelreRixController.resumePush(app);
		assertFalse(SelreRixController.isServiceStopped(app));
		host.pump();
		assertTrue(seen("MESSAGE_CONNECTED_ACTION null null"));
		SelreRixController.subscribe(app, "news", listener("resumed"));
		assertTrue(seen("resumed ok"));
		assertFalse(events.contains("while stopped ok"));
	}

	@Test
	public void h_unansweredRequestFailsAfterItsTimeout() throws Exception {
		server.stopBroker();
		try {
			SelreRixController.subscribe(app, "news", listener("lonely"));
			host.runUntil(() -> false, 1000);
			assertFalse(events.contains("lonely failed"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			assertTrue(seen("lonely failed"));
		} finally {
			server.startBroker();
		}
	}

	@Test
	public void i_queueKeepsTheLatestHundredRequests() throws Exception {
		SelreRixController.setServiceParam(400);
		assertEquals(400, SelreRixService.keepAliveInterval);
		SelreRixController.setTestBroker(app, "udp://nowhere");
		assertNull(SelreRixService.brokerOverride);
		SelreRixController.setTestBroker(app, "tcp://127.0.0.1:" + brokerPort);
		assertEquals("tcp://127.0.0.1:" + brokerPort, SelreRixService.brokerOverride);
		server.stopBroker();
		try {
			SelreRixController.startService(app);
			host.pump();
			SelreRixService s = host.service();
			for (int i = 1; i <= 101; i++)
				s.dispatch(new PendingMessage(2, "t", "m" + i, 1, null, -1));
			assertEquals(100, s.requestQueue.size());
			assertEquals("m2", s.requestQueue.peek().msg);
			s.dispatch(new PendingMessage(9, "t", "x", 1, null, -1));
			assertEquals(100, s.requestQueue.size());
		} finally {
			server.startBroker();
			SelreRixController.setTestBroker(app, null);
		}
	}

	@Test
	public void j_flagsAreStoredAndThePlatformIdIsUploaded() {
		SelreRixController.setLocationStopped(app, false);
		SelreRixController.locationStopped = null;
		assertFalse(SelreRixController.isLocationStopped(app));
		SelreRixController.setThirdPartyEnabled(app, true);
		SelreRixController.thirdPartyEnabled = null;
		assertTrue(SelreRixController.isThirdPartyEnabled(app));
		connect();
		DeviceHelper.postDelayedUpload(app, 2, "tm-1");
		assertTrue(host.runUntil(() -> server.log.stream().anyMatch(l -> l.startsWith("upload ") && l.contains("\"tmid\":\"tm-1\"")
				&& l.contains(SelreRixService.userName)), 10000));
		// the upload was taken: the id is kept
		assertTrue(host.runUntil(() -> "tm-1".equals(DeviceHelper.tmRegId), 5000));
	}

	@Test
	public void k_aliasIsKeptPerClientAndReadBack() {
		// asked while the service is still connecting: the reply is heard once, and no failure
		SelreRixController.getAlias(app, listener("get alias"));
		assertTrue(seen("get alias ok null"));
		host.runUntil(() -> false, 300);
		assertFalse(events.contains("get alias failed"));
		SelreRixController.setAlias(app, "a1", listener("set alias"));
		assertTrue(seen("set alias ok a1"));
		SelreRixController.getAlias(app, listener("get alias again"));
		assertTrue(seen("get alias again ok a1"));
		assertNull(SelreRixController.aliasListener);
	}

	@Test
	public void l_extendedCommandsAnswerTheirListeners() throws Exception {
		connect();
		SelreRixController.subscribe(app, "jnews", listener("subscribe"));
		assertTrue(seen("subscribe ok"));
		org.json.JSONObject options = new org.json.JSONObject().put("priority", 1);
		SelreRixController.publishJsonToTopic(app, "jnews", "{\"a\":\"b, c\"}", options, listener("json"));
		assertTrue(seen("json ok"));
		assertTrue(seen("MESSAGE_RECEIVED_ACTION jnews {\"a\":\"b, c\"}"));
		long start = System.currentTimeMillis();
		SelreRixController.sendExpand5(app, "key", listener("expand5"));
		assertTrue(seen("expand5 failed"));
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertTrue(server.log.stream().anyMatch(l -> l.contains(",x ") && l.contains("\"n\":5") && l.contains("\"t\":\"key\"")));
	}

	@Test
	public void m_reportsReachTheBroker() {
		connect();
		SelreRixController.report(app, "usage", "opened");
		assertTrue(host.runUntil(() -> server.reports.contains(SelreRixService.clientId + " usage opened"), 10000));
		// the statistics report goes with a keep-alive once per report interval
		long stats = server.reports.stream().filter(r -> r.contains(" stat {")).count();
		SelreRixService.lastReportTime = 0;
		SelreRixService.lastPingTime = 0;
		SelreRixController.keepAlive(app);
		assertTrue(host.runUntil(() -> server.reports.stream().filter(r -> r.contains(" stat {")).count() > stats, 10000));
		int count = server.reports.size();
		SelreRixService.lastPingTime = 0;
		SelreRixController.keepAlive(app);
		host.runUntil(() -> false, 1000);
		assertEquals(server.reports.toString(), count, server.reports.size());
	}

	@Test
	public void n_aliasReplyRulesAndTimeout() throws Exception {
		connect();
		MqttEventHandler handler = new MqttEventHandler(host.service(), host.service());
		// no listener: the reply is dropped
		SelreRixController.aliasListener = null;
		handler.messageArrived(",yaliget", new org.eclipse.paho.client.mqttv3.MqttMessage("x".getBytes()));
		// a blank alias comes as null, and the listener is used once
		SelreRixController.aliasListener = listener("alias");
		handler.messageArrived(",yaliget", new org.eclipse.paho.client.mqttv3.MqttMessage(" ".getBytes()));
		assertTrue(seen("alias ok null"));
		assertNull(SelreRixController.aliasListener);
		// no reply: the alias listener fails after 30 s
		server.stopBroker();
		try {
			SelreRixController.getAlias(app, listener("late alias"));
			host.runUntil(() -> false, 500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			assertTrue(seen("late alias failed"));
			assertNull(SelreRixController.aliasListener);
		} finally {
			server.startBroker();
		}
	}
}
