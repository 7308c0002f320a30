package com.calvodor.example;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.calvodor.sdkbase.LPSDaemonService;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

/**
 * An app of the SDK, run under Robolectric (its host) against the messaging server stand-in:
 * it inits, registers a message callback and a user-defined message callback, has the server
 * send one typed message and one PPM message, and prints what arrives.
 *
 * -Drkcloud.host=127.0.0.1 -Drkcloud.port=8090 -Drkcloud.user=alice -Drkcloud.password=secret
 */
@RunWith(RobolectricTestRunner.class)
public class RKCloudExample {
	static final String host = System.getProperty("rkcloud.host", "127.0.0.1");
	static final int port = Integer.getInteger("rkcloud.port", 8090);
	static final String user = System.getProperty("rkcloud.user", "alice");
	static final String password = System.getProperty("rkcloud.password", "secret");
	volatile String initResult;
	volatile int received;

	/**
	 * The host's part: Robolectric runs no service by itself, so the push service is created
	 * here and handed to the SDK's bindService.
	 */
	static void hostPushService(Application app) {
		LPSDaemonService service = Robolectric.buildService(LPSDaemonService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LPSDaemonService.class),
				service.onBind(null));
	}

	/** lets the main thread run what was posted to it until the condition holds */
	static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	static void admin(String query) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/admin/" + query).openConnection();
		try (InputStream in = c.getInputStream()) {
			System.out.println("example: server: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		hostPushService(app);
		// release mode: the SDK's debug log names its caller by a stack depth counted on Android
		RKCloud.setDebugMode(false);
		RKCloud.setRootHost(host, port);
		RKCloud.setMessageCallBack(1, messages -> {
			System.out.println("example: MessageCallBack type 1: " + messages);
			received++;
		});
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(new RKCloudReceivedUserDefinedMsgCallBack() {
			@Override
			public void onReceivedUserDefinedMsgs(String multiAppdata) {
				System.out.println("example: user-defined messages: " + multiAppdata);
				received++;
			}

			@Override
			public void onReceivedUserDefinedMsg(String from, String data, long unixTime) {
				System.out.println("example: user-defined message from " + from + " at " + unixTime + ": " + data);
				received++;
			}
		});
		RKCloud.init(app, user, password, new InitCallBack() {
			@Override
			public void onSuccess() {
				initResult = "success, uid " + RKCloud.getUid();
			}

			@Override
			public void onFail(int errorCode) {
				initResult = "failed, error " + errorCode;
			}
		});
		runUntil(() -> initResult != null, 15000);
		System.out.println("example: init: " + initResult);
		if (!RKCloud.isSDKInitSuccess() && !runUntil(RKCloud::isSDKInitSuccess, 5000))
			return;
		// the push link connects meanwhile
		runUntil(() -> false, 2000);
		String to = URLEncoder.encode(user, "UTF-8");
		admin("send?to=" + to + "&type=1&content=" + URLEncoder.encode("hello from the server", "UTF-8"));
		admin("send?to=" + to + "&type=0&content="
				+ URLEncoder.encode("PPM,{\"srcname\":\"bob\",\"time\":1765800000,\"content\":\"ping\"}", "UTF-8"));
		runUntil(() -> received >= 2, 15000);
		runUntil(() -> false, 1000);
		System.out.println("example: received " + received + " message(s)");
		RKCloud.unInit();
	}
}
