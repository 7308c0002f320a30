package io.selrerix.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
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

/**
 * An app of the push SDK, run under Robolectric (its host) against the push servers' stand-ins:
 * it initializes with the app key of its manifest, subscribes a topic, publishes to it, and
 * prints what its listeners and the received-message broadcast get.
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
				print(what + ": success");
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
	public void run() {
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
		host.runUntil(() -> false, 500);
	}
}
