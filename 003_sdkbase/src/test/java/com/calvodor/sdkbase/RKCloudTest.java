package com.calvodor.sdkbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import com.sun.net.httpserver.HttpServer;

import rkcloudstub.RKCloudServer;

/**
 * What the SDK does, through RKCloud, as the example app of example/AndroidManifest.xml,
 * against the messaging server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RKCloudTest {
	static RKCloudServer server;
	static int httpPort, mqttPort;
	Application app;
	LPSDaemonService service;
	final List<String> events = new CopyOnWriteArrayList<>();

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = new RKCloudServer("127.0.0.1", "example-key");
			server.addUser("alice", "secret", false);
			server.addUser("carol", "pw", true);
			httpPort = freePort();
			mqttPort = freePort();
			server.start(httpPort, mqttPort);
		}
		app = RuntimeEnvironment.getApplication();
		// the host's part, as in the example: the push service handed to bindService
		service = Robolectric.buildService(LPSDaemonService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LPSDaemonService.class),
				service.onBind(null));
		RKCloud.setDebugMode(false);
		RKCloud.setRootHost("127.0.0.1", httpPort);
		RKCloud.setOnRKCloudFatalExceptionCallBack(code -> events.add("fatal " + code));
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			@Override
			public void onReceivedUserDefinedMsgs(String multiAppdata) {
				events.add("ppms " + multiAppdata);
			}

			@Override
			public void onReceivedUserDefinedMsg(String from, String data, long unixTime) {
				events.add("ppm " + from + " " + data + " " + unixTime);
			}
		});
		RKCloud.setMessageCallBack(1, list -> events.add("type1 " + list));
	}

	@After
	public void tearDown() {
		RKCloud.unInit();
		runUntil(() -> !server.subscribed.contains("u_alice"), 5000);
	}

	static boolean runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return done.getAsBoolean();
	}

	String init(String user, String pwd) {
		final String[] result = new String[1];
		RKCloud.init(app, user, pwd, new InitCallBack() {
			@Override
			public void onSuccess() {
				// the callback may already rely on the SDK being initialized
				result[0] = RKCloud.isSDKInitSuccess() ? "ok" : "ok, but not initialized";
			}

			@Override
			public void onFail(int errorCode) {
				result[0] = "fail " + errorCode;
			}
		});
		runUntil(() -> result[0] != null || events.size() > 0, 10000);
		return result[0];
	}

	void initAlice() {
		assertEquals("ok", init("alice", "secret"));
		assertTrue(runUntil(() -> server.subscribed.contains("u_alice"), 10000));
	}

	long count(String path) {
		return server.requests.stream().filter(r -> r.startsWith(path)).count();
	}

	@Test
	public void a_initOpensASessionAndThePushLink() {
		initAlice();
		assertTrue(RKCloud.isSDKInitSuccess());
		assertEquals("u_alice", RKCloud.getUid());
		assertEquals(httpPort, RKCloud.getAPIHost().getPort());
		assertEquals("secret", RKCloud.getPwd());
		// a message pushed as it is reaches its type's callback at once
		server.push("alice", "1,x,direct");
		assertTrue(runUntil(() -> events.contains("type1 [direct]"), 5000));
		// the keep-alive alarm pings over the link, which stays up
		app.sendBroadcast(new Intent("action_ping").setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		runUntil(() -> false, 500);
		server.push("alice", "1,x,after ping");
		assertTrue(runUntil(() -> events.contains("type1 [after ping]"), 5000));
	}

	@Test
	public void b_pushLinkReconnectsAndFetchesWhatItMissed() throws Exception {
		initAlice();
		server.stopBroker();
		server.sendMessage("alice", 1, "while away");
		// after three failed tries the alarm waits five minutes
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (int i = 0; i < 3; i++) {
			runUntil(() -> false, 500);
			app.sendBroadcast(new Intent("action_reconnect").setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		}
		assertTrue(runUntil(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == 300000), 5000));
		server.startBroker(mqttPort);
		// the reconnect alarm fires: the link comes back and asks for messages
		app.sendBroadcast(new Intent("action_reconnect").setPackage(app.getPackageName()).addCategory(app.getPackageName()));
		assertTrue(runUntil(() -> events.contains("type1 [while away]"), 10000));
		assertTrue(server.subscribed.contains("u_alice"));
		// the service's process dies and is bound again: the link comes back
		ServiceConnection lps = shadowOf(app).getBoundServiceConnections().get(0);
		ComponentName name = new ComponentName(app, LPSDaemonService.class);
		service.onDestroy();
		assertTrue(runUntil(() -> !server.subscribed.contains("u_alice"), 5000));
		lps.onServiceDisconnected(name);
		service = Robolectric.buildService(LPSDaemonService.class).create().get();
		lps.onServiceConnected(name, service.onBind(null));
		assertTrue(runUntil(() -> server.subscribed.contains("u_alice"), 10000));
		// once stopped, a network change does not bring it back
		RKCloud.unInit();
		assertTrue(runUntil(() -> !server.subscribed.contains("u_alice"), 5000));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runUntil(() -> false, 1500);
		assertFalse(server.subscribed.contains("u_alice"));
	}

	@Test
	public void c_initFailuresAreMapped() throws Exception {
		assertEquals("fail " + RKCloudBaseErrorCode.BASE_ACCOUNT_PW_ERROR, init("alice", "wrong"));
		assertEquals("fail " + RKCloudErrorCode.RK_PARAMS_ERROR, init("", "x"));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString(DeviceInfo.SDK_KEY, "other-key");
		assertEquals("fail " + RKCloudBaseErrorCode.BASE_APP_KEY_AUTH_FAIL, init("alice", "secret"));
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString(DeviceInfo.SDK_KEY, "example-key");
		// 1999 (banned) is fatal: the SDK un-inits and tells the fatal-exception callback
		assertNull(init("carol", "pw"));
		assertEquals("[fatal 2]", events.toString());
		assertFalse(RKCloud.isSDKInitSuccess());
	}

	@Test
	public void d_noticesFetchMessagesOnceAndAckTheHighestSerial() {
		initAlice();
		long first = server.sendMessage("alice", 1, "one");
		long second = server.sendMessage("alice", 1, "two");
		assertTrue(runUntil(() -> String.join("", events).contains("two"), 10000));
		runUntil(() -> false, 500);
		assertEquals(1, events.stream().filter(e -> e.contains("one")).count());
		assertEquals(1, events.stream().filter(e -> e.contains("two")).count());
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/2.0/ackMessage.do") && r.contains("sl=" + second)));
		assertTrue(second > first);
	}

	@Test
	public void e_userDefinedMessagesReachTheirCallback() throws Exception {
		initAlice();
		server.sendMessage("alice", 0, "PPM,{\"srcname\":\"bob\",\"time\":17,\"content\":\"hi\"}");
		assertTrue(runUntil(() -> events.contains("ppm bob hi 17"), 10000));
		// several at once come as one JSON array
		ArrayList<String> two = new ArrayList<>();
		two.add("PPM,{\"srcname\":\"bob\",\"time\":1,\"content\":\"a\"}");
		two.add("PPM,{\"srcname\":\"dan\",\"time\":2,\"content\":\"b\"}");
		two.add("XYZ,{}");
		RKCloud.getMessageCallBacks().get(0).onMessageReceive(two);
		String ppms = events.get(events.size() - 1);
		JSONArray a = new JSONArray(ppms.substring("ppms ".length()));
		assertEquals(2, a.length());
		assertEquals("dan", a.getJSONObject(1).getString("sender"));
	}

	static class Collect implements HttpCallback {
		final List<Result> results = new CopyOnWriteArrayList<>();
		final List<Integer> progress = new CopyOnWriteArrayList<>();

		@Override
		public void onThreadResponse(Result result) {
			results.add(result);
		}

		@Override
		public void onThreadProgress(Progress p) {
			progress.add(p.value);
		}
	}

	@Test
	public void f_requestsCarryTheSessionFilesReportProgressAndCanBeAborted() throws Exception {
		initAlice();
		Collect c = new Collect();
		Request r = new Request(7, RKCloud.getAPIHost(), "/chat/send.do");
		r.params = new HashMap<>();
		r.params.put("text", "hi");
		r.mHttpCallback = c;
		RKCloud.rkCloudHttpKit.chatRequest(r);
		Request av = new Request(8, RKCloud.getAPIHost(), "/av/call.do");
		av.mHttpCallback = c;
		RKCloud.rkCloudHttpKit.avRequest(av);
		File f = File.createTempFile("part", ".bin");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[200000]);
		}
		Request up = new Request(9, RKCloud.getAPIHost(), "/mms/upload.do");
		up.files = new HashMap<>();
		up.files.put("file", f);
		up.mHttpCallback = c;
		RKCloud.rkCloudHttpKit.multiVoiceRequest(up);
		assertTrue(runUntil(() -> c.results.size() == 3, 10000));
		for (Result res : c.results)
			assertEquals(0, res.getResultCode());
		assertTrue(server.requests.stream().anyMatch(s -> s.startsWith("/chat/send.do") && s.contains("ptype=1")
				&& s.contains("ss=") && s.contains("text=hi")));
		assertTrue(server.requests.stream().anyMatch(s -> s.startsWith("/av/call.do") && s.contains("ptype=2")));
		assertTrue(c.progress.size() > 1);
		assertEquals(100, (int) c.progress.get(c.progress.size() - 1));
		// a request to a server that never answers ends at once when aborted
		try (ServerSocket silent = new ServerSocket(0)) {
			Collect s = new Collect();
			Request slow = new Request(10, new org.apache.http.HttpHost("127.0.0.1", silent.getLocalPort()), "/slow");
			slow.requesterId = "slow-1";
			slow.mHttpCallback = s;
			RKCloud.rkCloudHttpKit.chatRequest(slow);
			runUntil(() -> false, 1000);
			RKCloud.rkCloudHttpKit.abortHttpRequest("slow-1");
			assertTrue(runUntil(() -> s.results.size() == 1, 5000));
			assertEquals(RKCloudBaseApiResponseCode.NO_NETWORK, s.results.get(0).getResultCode());
		}
	}

	/** this process's established TCP connections to the given port on this machine */
	static long openConnections(int port) throws Exception {
		String remote = String.format(":%04X", port);
		long n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(table))) {
				String[] f = line.trim().split("\\s+");
				if (f[2].endsWith(remote) && f[3].equals("01"))
					n++;
			}
		return n;
	}

	@Test
	public void fb_connectionsAreReusedAcrossRequests() throws Exception {
		initAlice();
		Collect c = new Collect();
		long[] open = new long[2];
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 30; i++) {
				Request r = new Request(7, RKCloud.getAPIHost(), "/chat/send.do");
				r.mHttpCallback = c;
				RKCloud.rkCloudHttpKit.chatRequest(r);
			}
			int expected = 30 * (round + 1);
			assertTrue(runUntil(() -> c.results.size() == expected, 15000));
			open[round] = openConnections(httpPort);
		}
		// at most one per request thread, and no more after another thirty requests
		assertTrue("open: " + open[0], open[0] <= 12);
		assertEquals(open[0], open[1]);
	}

	@Test
	public void g_fatalSessionErrorUnInits() {
		initAlice();
		server.kick("alice");
		Collect c = new Collect();
		Request r = new Request(7, RKCloud.getAPIHost(), "/chat/send.do");
		r.mHttpCallback = c;
		RKCloud.rkCloudHttpKit.chatRequest(r);
		assertTrue(runUntil(() -> events.contains("fatal 1"), 10000));
		assertFalse(RKCloud.isSDKInitSuccess());
		assertTrue(c.results.isEmpty());
		assertTrue(runUntil(() -> !server.subscribed.contains("u_alice"), 5000));
	}

	@Test
	public void h_limitsDefaultAndLogsReachTheLogCallback() {
		assertEquals(50, RKCloud.getMaxNumOfCreateGroups());
		assertEquals(100, RKCloud.getMaxNumOfGroupUsers());
		assertEquals(2097152L, RKCloud.getMediaMmsMaxSize());
		assertEquals(60, RKCloud.getAudioMmsMaxDuration());
		assertEquals(10, RKCloud.getVideoMmsMaxDuration());
		RKCloud.setRKCloudLogCallBack((level, tag, msg) -> events.add("log " + msg));
		init(null, null);
		RKCloud.setRKCloudLogCallBack(null);
		assertTrue(String.join("\n", events), events.stream().anyMatch(e -> e.contains("some params are empty")));
	}

	@Test
	public void i_nmnNoticesFetchOnlyWhatIsNew() {
		initAlice();
		runUntil(() -> count("/2.0/getMessage.do") > 0, 5000);
		RKCloud.userPrefs.saveLong("key_max_message_id", 10);
		RKCloud.userPrefs.saveLong("key_max_lps_message_id", 5);
		long fetches = count("/2.0/getMessage.do");
		MessageManager.onReceivedMessage("NMN-4");
		assertEquals(5, RKCloud.userPrefs.getLong("key_max_lps_message_id", 0));
		MessageManager.onReceivedMessage("NMN-8");
		assertEquals(8, RKCloud.userPrefs.getLong("key_max_lps_message_id", 0));
		runUntil(() -> false, 300);
		assertEquals(fetches, count("/2.0/getMessage.do"));
		MessageManager.onReceivedMessage("NMN-12");
		assertTrue(runUntil(() -> count("/2.0/getMessage.do") > fetches, 5000));
		// direct messages: the module type must be 0..3 and a second comma must follow it
		MessageManager.onReceivedMessage("7,x,y");
		MessageManager.onReceivedMessage("1,nocontent");
		MessageManager.onReceivedMessage("1,x,y,z");
		assertEquals("[type1 [y,z]]", events.toString());
	}

	static void setField(Object o, String name, int value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	@Test
	public void j_fetchBatchShrinksOnFailureAndGrowsAfterFourSuccesses() throws Exception {
		initAlice();
		MessageFetcher fetcher = MessageFetcher.getInstance(app);
		runUntil(() -> false, 500);
		setField(fetcher, "messageRows", 8);
		setField(fetcher, "successStreak", 0);
		setField(fetcher, "retryCount", 0);
		assertEquals(256, fetcher.getBatchSize());
		server.stopHttp();
		RKCloud.rkCloudHttpKit.getMessage();
		// 8 drops to 0, then three retries at 0, then it stops
		runUntil(() -> false, 2000);
		assertEquals(1, fetcher.getBatchSize());
		server.startHttp(httpPort);
		for (int i = 1; i <= 4; i++) {
			long before = count("/2.0/getMessage.do");
			RKCloud.rkCloudHttpKit.getMessage();
			assertTrue(runUntil(() -> count("/2.0/getMessage.do") > before, 5000));
			runUntil(() -> false, 200);
			assertEquals(i < 4 ? 1 : 2, fetcher.getBatchSize());
		}
	}

	@Test
	public void y_answersMissingWhatTheSdkReadsFailCleanly() throws Exception {
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int fakePort = fake.getAddress().getPort();
		String[] profile = new String[1];
		List<String> fetched = new CopyOnWriteArrayList<>();
		fake.createContext("/", ex -> {
			String body = "{\"errcode\":0}";
			if (ex.getRequestURI().getPath().equals("/2.0/getProfile.do"))
				body = profile[0];
			else if (ex.getRequestURI().getPath().equals("/2.0/getMessage.do") && fetched.add("fetch"))
				body = "{\"errcode\":0,\"msglist\":[\"x\",\"1,zz,bad\",\"1,900,good\"],\"new\":0}";
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		Field kit = RKCloudHttpKit.class.getDeclaredField("instance");
		kit.setAccessible(true);
		try {
			kit.set(null, null);
			RKCloud.setRootHost("127.0.0.1", fakePort);
			String base = "{\"errcode\":0,\"api\":\"127.0.0.1:" + fakePort + "\",\"ss\":\"s\",\"uid\":\"u_alice\"";
			profile[0] = base + "}";
			assertEquals("fail " + RKCloudErrorCode.RK_FAILURE, init("alice", "secret"));
			profile[0] = base + ",\"lps\":\"127.0.0.1\"}";
			assertEquals("fail " + RKCloudErrorCode.RK_FAILURE, init("alice", "secret"));
			assertFalse(RKCloud.isSDKInitSuccess());
			profile[0] = base + ",\"lps\":\"127.0.0.1:" + mqttPort + "\"}";
			initAlice();
			// malformed items are skipped, the rest delivered, and fetching goes on
			assertTrue(runUntil(() -> events.contains("type1 [good]"), 10000));
			int before = fetched.size();
			RKCloud.rkCloudHttpKit.getMessage();
			assertTrue(runUntil(() -> fetched.size() > before, 5000));
		} finally {
			fake.stop(0);
			kit.set(null, null);
			RKCloud.setRootHost("127.0.0.1", httpPort);
		}
	}

	@Test
	public void z_offlineInitUsesTheStoredSession() throws Exception {
		// what an earlier run stored
		PrefsStore prefs = PrefsStore.getInstance();
		prefs.saveString("key_user_session", "stored");
		prefs.saveString("key_api_host", "127.0.0.1:" + httpPort);
		prefs.saveString("key_user_name", "alice");
		prefs.saveString("key_user_pwd", "secret");
		prefs.saveString("key_user_uid", "u_alice");
		prefs.saveString("key_user_lps", "127.0.0.1:" + mqttPort);
		server.stopHttp();
		try {
			assertEquals("ok", init("alice", "secret"));
			assertTrue(RKCloud.isSDKInitSuccess());
			assertEquals("u_alice", RKCloud.getUid());
			assertTrue(runUntil(() -> server.subscribed.contains("u_alice"), 10000));
		} finally {
			server.startHttp(httpPort);
		}
	}
}
