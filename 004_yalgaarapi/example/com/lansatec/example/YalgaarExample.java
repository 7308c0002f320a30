package com.lansatec.example;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.lansatec.yalgaar_api.AES;
import com.lansatec.yalgaar_api.HistoryMessage;
import com.lansatec.yalgaar_api.YalgaarApiClient;
import com.lansatec.yalgaar_api.interfaces.ConnectionCallback;
import com.lansatec.yalgaar_api.interfaces.HistoryCallback;
import com.lansatec.yalgaar_api.interfaces.PresenceCallback;
import com.lansatec.yalgaar_api.interfaces.PublishMessageCallback;
import com.lansatec.yalgaar_api.interfaces.SubscribeCallback;

/**
 * An app of the realtime client, run under Robolectric (its host) against the server stand-in at
 * the client's default host (api.yalgaar.io, made this machine by the hosts file): two clients,
 * the second with AES, subscribe a channel; each publishes; it prints the message, presence,
 * history, uuid-list and channel-list callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class YalgaarExample {
	int events;

	void print(String line) {
		System.out.println("example: " + line);
		events++;
	}

	static void runFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	ConnectionCallback connection(final String who, final boolean[] up) {
		return new ConnectionCallback() {
			@Override
			public void connectSuccessfullyCallback(String message) {
				up[0] = true;
				print(who + " connect: " + message);
			}

			@Override
			public void connectionErrorCallback(String message) {
				print(who + " connect error: " + message);
			}

			@Override
			public void connectionDisconnectCallback(String message) {
				up[0] = false;
				print(who + " disconnected: " + message);
			}
		};
	}

	SubscribeCallback subscribe(final String who) {
		return new SubscribeCallback() {
			@Override
			public void messageReceiveSubCallback(ArrayList<String> channels, String message) {
				print(who + " got on " + channels + ": " + message);
			}

			@Override
			public void successSubCallback(ArrayList<String> channels, String message) {
				print(who + " subscribe: " + message + " " + channels);
			}

			@Override
			public void errorSubCallback(String message) {
				print(who + " subscribe error: " + message);
			}
		};
	}

	PresenceCallback presence(final String who) {
		return (action, channel, uuid, time) -> print(who + " presence: " + uuid + " " + action + " " + channel);
	}

	PublishMessageCallback published(final String who) {
		return new PublishMessageCallback() {
			@Override
			public void successCallback() {
				print(who + " publish: success");
			}

			@Override
			public void errorCallback(String message) {
				print(who + " publish error: " + message);
			}
		};
	}

	@Test
	public void run() throws Exception {
		String key = "example-key";
		YalgaarApiClient bob = new YalgaarApiClient.Builder(RuntimeEnvironment.getApplication()).build();
		YalgaarApiClient alice = new YalgaarApiClient.Builder(RuntimeEnvironment.getApplication()).build();
		boolean[] bobUp = new boolean[1], aliceUp = new boolean[1];
		try {
			bob.connect("bad key!", false, connection("bob", bobUp));
		} catch (Exception e) {
			print("bad client key: " + e.getMessage());
		}
		bob.connect(key, false, "bob", connection("bob", bobUp));
		runUntil(() -> bobUp[0], 10000);
		alice.connect(key, false, "secret words", AES.AESType.AES_256, "alice", connection("alice", aliceUp));
		runUntil(() -> aliceUp[0], 10000);
		try {
			bob.subscribe("no spaces allowed", subscribe("bob"), presence("bob"));
		} catch (Exception e) {
			print("bad channel: " + e.getMessage());
		}
		bob.subscribe("news", subscribe("bob"), presence("bob"));
		runFor(1000);
		alice.subscribe(new ArrayList<>(Arrays.asList("news", "sport")), subscribe("alice"), presence("alice"));
		runFor(1000);
		alice.publish("news", "hello from alice", published("alice"));
		bob.publish("news", "hello from bob", published("bob"));
		runFor(1500);
		bob.getHistory("news", 2, new HistoryCallback() {
			@Override
			public void historyMessageReceiveCallback(ArrayList<HistoryMessage> messages) {
				for (HistoryMessage m : messages)
					print("bob history: " + m.message + " at " + m.timeStamp);
			}

			@Override
			public void historyMessageErrorCallback(String message) {
				print("bob history error: " + message);
			}
		});
		runFor(1000);
		bob.getUUIDList("news", list -> print("bob uuid list of news: " + list));
		runFor(1000);
		bob.getChannelList("alice", list -> print("bob channel list of alice: " + list));
		runFor(1000);
		alice.unSubscribe("sport", null);
		runFor(500);
		alice.disConnect();
		bob.disConnect();
		runFor(1000);
	}
}
