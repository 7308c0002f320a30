package io.selrerix.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.selrerix.android.SdkBootstrap;
import io.selrerix.android.core.SelreRixController;
import io.selrerix.android.core.SelreRixService;

/**
 * An app of the push SDK, run under Robolectric (its host) against the push servers' stand-ins:
 * it initializes with the app key of its manifest, subscribes a topic, publishes to it, sets and
 * gets its alias, sends publishJsonToTopic to a topic another client (an observer registered as
 * a second device) subscribes, sends extended command 9, reports, and prints what its listeners,
 * the received-message broadcast and the observer get.
 *
 * -Dselrerix.dns=127.0.0.1:5353 (the DNS stand-in) -Dexample.topic=news
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
	static final String topic = System.getProperty("example.topic", "news");
	final List<String> seen = new CopyOnWriteArrayList<>();

	IMqttActionListener listener(final String what) {
		return new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken token) {
				print(what + ": success" + (token.getAlias() != null ? ", alias " + token.getAlias() : ""));
			}

			@Override
			public void onFailure(IMqttToken token, Throwable e) {
				print(what + ": failure " + e);
			}
		};
	}

	void print(String line) {
		System.out.println("example: " + line);
		seen.add(line);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushHost host = new PushHost(app);
		print("initialize: " + SdkBootstrap.initialize(app) + ", app key " + SdkBootstrap.appKey);
		IntentFilter filter = new IntentFilter();
		filter.addAction("io.selrerix.android.MESSAGE_CONNECTED_ACTION");
		filter.addAction("io.selrerix.android.MESSAGE_RECEIVED_ACTION");
		filter.addAction("io.selrerix.android.PRESENCE_RECEIVED_ACTION");
		filter.addCategory(app.getPackageName());
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				print(intent.getAction().substring("io.selrerix.android.".length()) + " topic="
						+ intent.getStringExtra("topic") + " message=" + intent.getStringExtra("message"));
			}
		}, filter);
		SelreRixController.startService(app);
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("MESSAGE_CONNECTED")), 20000);
		SelreRixController.subscribe(app, topic, listener("subscribe " + topic));
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("subscribe")), 10000);
		SelreRixController.publish(app, topic, "hello from the example", listener("publish " + topic), 1);
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("MESSAGE_RECEIVED")), 10000);

		SelreRixController.setAlias(app, "a1", listener("setAlias a1"));
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("setAlias")), 10000);
		SelreRixController.getAlias(app, listener("getAlias"));
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("getAlias")), 10000);

		MqttAsyncClient observer = observer("news2");
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("observer subscribe")), 10000);
		SelreRixController.publishJsonToTopic(app, "news2", "json for news2", new JSONObject(), listener("publishJsonToTopic news2"));
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("observer got")), 10000);
		SelreRixController.sendExpand9(app, "app-id", listener("sendExpand9"));
		host.runUntil(() -> seen.stream().anyMatch(s -> s.startsWith("sendExpand9")), 10000);
		SelreRixController.report(app, "usage", "{\"opened\":1}");
		host.runUntil(() -> false, 1000);
		observer.disconnect(0);
	}

	/**
	 * A second client, registered as another device, that prints what arrives on the topic.
	 */
	MqttAsyncClient observer(String topic) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8383/device/reg/").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"a\":\"" + SdkBootstrap.appKey + "\",\"o\":\"observer\"}").getBytes("UTF-8"));
		JSONObject reg = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		final MqttAsyncClient client = new MqttAsyncClient(SelreRixService.brokerUrl, reg.getString("c"), new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void messageArrived(String t, MqttMessage m) {
				print("observer got on " + t + ": " + new String(m.getPayload()));
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(reg.getString("u"));
		options.setPassword(reg.getString("p").toCharArray());
		client.connect(options, null, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken token) {
				try {
					client.subscribe(new String[] { topic }, new int[] { 1 }, null, listener("observer subscribe"));
				} catch (Exception e) {
					print("observer: " + e);
				}
			}

			@Override
			public void onFailure(IMqttToken token, Throwable e) {
				print("observer: " + e);
			}
		});
		return client;
	}
}
