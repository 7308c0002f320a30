package com.lansatec.yalgaar_api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.lansatec.yalgaar_api.exception.ArgumentException;
import com.lansatec.yalgaar_api.interfaces.ConnectionCallback;
import com.lansatec.yalgaar_api.interfaces.HistoryCallback;
import com.lansatec.yalgaar_api.interfaces.PublishMessageCallback;
import com.lansatec.yalgaar_api.interfaces.SubscribeCallback;
import com.lansatec.yalgaar_api.interfaces.UnSubscribeCallback;

import yalgaarstub.YalgaarServer;

/**
 * What the client does, through YalgaarApiClient, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YalgaarApiClientTest {
	static final String KEY = "test-key";
	static YalgaarServer server;
	static int port;
	Application app;
	final List<String> events = new CopyOnWriteArrayList<>();
	final List<YalgaarApiClient> clients = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			server = new YalgaarServer();
			server.start(port);
		}
		ConnectionHelper.HostURL = "127.0.0.1";
		ConnectionHelper.BrokerDefultPort = port;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		for (YalgaarApiClient c : clients)
			c.disConnect();
		runUntil(() -> false, 300);
	}

	boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	boolean seen(String event) throws InterruptedException {
		return runUntil(() -> events.contains(event), 10000);
	}

	ConnectionCallback connection(String who) {
		return new ConnectionCallback() {
			@Override
			public void connectSuccessfullyCallback(String message) {
				events.add(who + " connected " + message);
			}

			@Override
			public void connectionErrorCallback(String message) {
				events.add(who + " error " + message);
			}

			@Override
			public void connectionDisconnectCallback(String message) {
				events.add(who + " disconnected");
			}
		};
	}

	SubscribeCallback subscription(String who) {
		return new SubscribeCallback() {
			@Override
			public void messageReceiveSubCallback(ArrayList<String> channels, String message) {
				events.add(who + " got " + channels + " " + message);
			}

			@Override
			public void successSubCallback(ArrayList<String> channels, String message) {
				events.add(who + " subscribed " + channels);
			}

			@Override
			public void errorSubCallback(String message) {
				events.add(who + " subscribe error " + message);
			}
		};
	}

	YalgaarApiClient connected(String who) throws Exception {
		YalgaarApiClient c = new YalgaarApiClient.Builder(app).build();
		clients.add(c);
		c.connect(KEY, false, who, connection(who));
		assertTrue(seen(who + " connected Connect successfully"));
		return c;
	}

	static int keptTokens(YalgaarApiClient c) {
		try {
			Field pc = YalgaarClient.class.getDeclaredField("objProducerConsumer");
			pc.setAccessible(true);
			Field tokens = YalgaarAsyncClient.class.getDeclaredField("tokenMap");
			tokens.setAccessible(true);
			return ((SparseArray<?>) tokens.get(((ProducerConsumer) pc.get(c)).objClientConnections.getClient())).size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void assertRejected(String text, ThrowingRunnable r) {
		try {
			r.run();
			fail("accepted");
		} catch (Exception e) {
			assertTrue(e instanceof ArgumentException);
			assertEquals(text, e.getMessage());
		}
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void connectChecksItsArgumentsAndReportsTheOutcome() throws Exception {
		YalgaarApiClient c = new YalgaarApiClient.Builder(app).build();
		assertRejected("Invalid Client Key", () -> c.connect("", false, connection("x")));
		assertRejected("Invalid Client Key", () -> c.connect("a key", false, "", null, connection("x")));
		assertRejected("AES type can not be null", () -> c.connect(KEY, false, "secret", null, connection("x")));
		assertRejected("Secrete key can not be null", () -> c.connect(KEY, false, "", AES.AESType.AES_128, connection("x")));
		assertRejected("Invalid UUID.", () -> c.connect(KEY, false, "", null, "bad uuid", connection("x")));
		assertRejected("Invalid User", () -> c.subscribe("news", null, null));
		connected("carl");
		ConnectionHelper.BrokerDefultPort = 1;
		YalgaarApiClient d = new YalgaarApiClient.Builder(app).build();
		d.connect(KEY, false, connection("dora"));
		assertTrue(runUntil(() -> events.stream().anyMatch(e -> e.startsWith("dora error")), 10000));
		// a client asked before it connects is not connected
		assertFalse(new YalgaarAsyncClient(app, "tcp://127.0.0.1:" + port, "nobody").isConnected());
	}

	@Test
	public void subscribersGetMessagesPresenceHistoryAndLists() throws Exception {
		YalgaarApiClient bob = connected("bob");
		YalgaarApiClient amy = connected("amy");
		assertRejected("Invalid subscribe channel.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50",
				() -> bob.subscribe("a.b", subscription("bob"), null));
		bob.subscribe("news", subscription("bob"), (action, channel, uuid, time) -> events.add("bob sees " + uuid + " " + action + " " + channel));
		assertTrue(seen("bob subscribed [news]"));
		amy.subscribe(new ArrayList<>(Arrays.asList("news", "sport")), subscription("amy"), null);
		assertTrue(seen("amy subscribed [news, sport]"));
		assertTrue(seen("bob sees amy JOIN news"));
		amy.publish("news", "one", null);
		amy.publish("news", "two", new PublishMessageCallback() {
			@Override
			public void successCallback() {
				events.add("amy published");
			}

			@Override
			public void errorCallback(String message) {
				events.add("amy publish error");
			}
		});
		assertTrue(seen("bob got [news] two"));
		assertTrue(seen("amy published"));
		amy.publish("news", "three", null);
		assertTrue(seen("bob got [news] three"));
		bob.getHistory("news", 2, new HistoryCallback() {
			@Override
			public void historyMessageReceiveCallback(ArrayList<HistoryMessage> messages) {
				for (HistoryMessage m : messages)
					events.add("history " + m.message + " " + (m.timeStamp % 1000 == 0 && m.timeStamp > 0));
			}

			@Override
			public void historyMessageErrorCallback(String message) {
				events.add("history error");
			}
		});
		assertTrue(seen("history three true"));
		assertTrue(events.contains("history two true"));
		assertFalse(events.contains("history one true"));
		bob.getUUIDList("news", list -> events.add("users " + list));
		assertTrue(seen("users [amy, bob]"));
		bob.getChannelList("amy", list -> events.add("channels " + list));
		assertTrue(seen("channels [news, sport]"));
		amy.unSubscribe("news", new UnSubscribeCallback() {
			@Override
			public void successUnSubCallback(ArrayList<String> channels, String message) {
				events.add("amy unsubscribed " + channels);
			}

			@Override
			public void errorUnSubCallback(String message) {
				events.add("amy unsubscribe error");
			}
		});
		assertTrue(seen("amy unsubscribed [news]"));
		assertTrue(seen("bob sees amy LEFT news"));
		assertTrue(bob.disConnect());
		assertTrue(seen("bob disconnected"));
		assertRejected("Invalid User", () -> bob.publish("news", "x", null));
	}

	@Test
	public void connectAgainWithoutDisConnectStartsANewSession() throws Exception {
		YalgaarApiClient rita = connected("rita");
		rita.subscribe("kept", subscription("rita"), null);
		assertTrue(seen("rita subscribed [kept]"));
		rita.connect(KEY, false, "rita", connection("rita again"));
		assertTrue(seen("rita again connected Connect successfully"));
		rita.subscribe("again", subscription("rita"), null);
		assertTrue(seen("rita subscribed [again]"));
		rita.publish("again", "back", null);
		assertTrue(seen("rita got [again] back"));
		// the session persists, so the broker kept the first subscription
		rita.publish("kept", "still", null);
		assertTrue(seen("rita got [kept] still"));
		// each outcome that came back released its token
		assertTrue(runUntil(() -> keptTokens(rita) == 0, 2000));
		// the old session's end reaches neither callback
		assertFalse(events.contains("rita again disconnected"));
		assertFalse(events.contains("rita disconnected"));
	}

	@Test
	public void aesMessagesAreEncryptedOnTheWireAndReadBack() throws Exception {
		YalgaarApiClient eve = new YalgaarApiClient.Builder(app).build();
		clients.add(eve);
		eve.connect(KEY, false, "shared secret", AES.AESType.AES_256, "eve", connection("eve"));
		assertTrue(seen("eve connected Connect successfully"));
		eve.subscribe("vault", subscription("eve"), null);
		assertTrue(seen("eve subscribed [vault]"));
		eve.publish("vault", "plain words", null);
		assertTrue(seen("eve got [vault] plain words"));
		String stored = server.history.get(KEY + "/vault").get(0)[0];
		assertNotEquals("plain words", stored);
		assertEquals("plain words", AESHelper.decrypt(stored));
	}

	@Test
	public void historyCountAndNamesAreChecked() throws Exception {
		YalgaarApiClient c = connected("hal");
		assertRejected("Value can not be null or zero", () -> c.getHistory("news", 0, null));
		assertRejected("Value can not be null or zero", () -> c.getHistory("", 5, null));
		assertRejected("You can not get more then 100 message", () -> c.getHistory("news", 101, null));
		assertRejected("Invalid channel Name.Only alpha numeric,hyphens,@,underscore allowed and maximum length must be 50",
				() -> c.getHistory("no/slash", 100, null));
		c.getHistory("news", 100, null);
		Method verify = YalgaarClient.class.getDeclaredMethod("verifyRoutingKey", String.class);
		verify.setAccessible(true);
		for (String ok : new String[] { "room_1", "a@b-c", "x", "1234567890123456789012345678901234567890abcdefghij" })
			assertTrue(ok, (Boolean) verify.invoke(c, ok));
		for (String bad : new String[] { "", "a b", "a.b", "a/b", "1234567890123456789012345678901234567890abcdefghijk" })
			assertFalse(bad, (Boolean) verify.invoke(c, bad));
	}

	@Test
	public void serverCredentialsNeedAValidKeyPair() {
		assertFalse(ConnectionHelper.setServerCredentials("elsewhere.example", "k", "s"));
		assertEquals("127.0.0.1", ConnectionHelper.HostURL);
		assertNull(ConnectionHelper.getServerCredentials("k", "s"));
	}

	@Test
	public void receiverRoutesOnlyItsOwnHandle() throws Exception {
		ApplicationReceiver r = new ApplicationReceiver();
		r.registerReceiver(app, "h1", connection("r"), null);
		r.setMessageCallback(new ProducerConsumer.MessageCallBack() {
			@Override
			public void MessageArriveCallback(String topic, String message) {
				events.add("message " + topic + " " + message);
			}

			@Override
			public void SubscribeSuccessCallback(String channel) {
				events.add("subscribed " + channel);
			}

			@Override
			public void SubscribeErrorCallback(String destinationName, String reasonCode) {
				events.add("refused " + destinationName + " " + reasonCode);
			}

			@Override
			public void SetChannelList(ArrayList<String> channelList) {
			}
		});
		send("h2", "subscribe", "k/a", 0);
		send("h1", "subscribe", "k/b", 1);
		send("h1", "subscribe", "k/c", 128);
		Intent m = intent("h1", "messageArrived", "k/d");
		m.putExtra("YalgaarCommunicator.PARCEL", new ParcelableYalgaarMessage("hi".getBytes(), 0, false));
		app.sendBroadcast(m);
		send("h1", "disconnect", null, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// after a disconnect the receiver is unregistered
		send("h1", "subscribe", "k/e", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("subscribed k/b", "refused k/c The server refused the subscription", "message k/d hi",
				"r disconnected"), events);
	}

	Intent intent(String handle, String action, String destination) {
		Intent i = new Intent("YalgaarCommunicator.callbackToActivity");
		i.putExtra("YalgaarCommunicator.clientHandle", handle);
		i.putExtra("YalgaarCommunicator.callbackAction", action);
		i.putExtra("YalgaarCommunicator.callbackStatus", Status.OK);
		if (destination != null)
			i.putExtra("YalgaarCommunicator.destinationName", destination);
		return i;
	}

	void send(String handle, String action, String destination, int qos) {
		app.sendBroadcast(intent(handle, action, destination).putExtra("qos", qos));
	}
}
