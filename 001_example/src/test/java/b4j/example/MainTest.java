package b4j.example;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import anywheresoftware.b4j.objects.Form;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * What the tester does, through main's subs, on the runtime stand-in, against a broker on this
 * machine.
 */
public class MainTest {
	static Server broker;
	static int port;
	static MqttClient other;
	static final List<String> published = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", Integer.toString(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(p));
		other = new MqttClient("tcp://127.0.0.1:" + port, "other", new MemoryPersistence());
		other.connect();
		other.subscribe("#", (topic, m) -> published.add(topic + ":" + new String(m.getPayload(), StandardCharsets.UTF_8)));
		Platform.setImplicitExit(false);
		Platform.startup(() -> {
		});
		fx(() -> {
			main.initializeProcessGlobals();
			return null;
		});
	}

	@AfterClass
	public static void stop() {
		broker.stopServer();
	}

	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(10, TimeUnit.SECONDS);
	}

	static void waitFor(BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!fx(() -> cond.getAsBoolean())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** starts the tester as main.start does, on a new stage */
	static Form appstart(String... args) throws Exception {
		return fx(() -> {
			if (main._mqtt.IsInitialized() && main._mqtt.getConnected())
				main._mqtt.Close();
			Form f = new Form();
			f.initWithStage(main.ba, new Stage(), 950, 650);
			main.ba.raiseEvent(null, "appstart", f, (Object) args);
			return f;
		});
	}

	static void send(String text) throws Exception {
		fx(() -> {
			main._text_send.setText(text);
			main._text_send.getObject().fireEvent(new ActionEvent());
			return null;
		});
	}

	static String key(KeyCode code) throws Exception {
		return fx(() -> {
			main._text_send.getObject().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
			return main._text_send.getText();
		});
	}

	static String rx() throws Exception {
		return fx(() -> main._text_rx.getText());
	}

	static boolean connectedTo(String text) throws Exception {
		return rx().contains(text);
	}

	@Test
	public void withSixArgumentsItConnectsSubscribesPublishesAndReceives() throws Exception {
		Form f = appstart("127.0.0.1", Integer.toString(port), "user", "secret", "t/pub", "t/sub");
		assertEquals(930.0, fx(() -> main._panel_main.getObject().getPrefWidth()), 0);
		assertEquals(950, (int) f.getWidth());
		waitFor(() -> main._mqtt.getConnected() && main._text_rx.getText().contains("Connected to MQTT broker"));
		Thread.sleep(300);
		send("hello Привет");
		waitFor(() -> published.contains("t/pub:hello Привет"));
		// JavaFX text areas keep line feeds only
		assertTrue(fx(() -> main._text_tx.getText()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d > hello Привет\n"));
		assertEquals("", fx(() -> main._text_send.getText()));
		other.publish("t/sub", "from outside".getBytes(StandardCharsets.UTF_8), 1, false);
		waitFor(() -> main._text_rx.getText().matches("(?s).*\\d\\d:\\d\\d:\\d\\d > from outside\n"));
		// empty input does nothing
		int before = published.size();
		send("");
		assertEquals(before, published.size());
		assertTrue(fx(() -> main._text_tx.getText()).endsWith("hello Привет\n"));
	}

	@Test
	public void withoutArgumentsItAsksForTheConnectCommand() throws Exception {
		appstart();
		assertTrue(rx().startsWith("No start parameters, use <connect> command first"));
		send("plain text");
		assertTrue(rx().contains("Not connected to MQTT broker."));
		assertEquals("plain text", fx(() -> main._text_send.getText()));
		assertEquals(0, (int) fx(() -> main._key_history.getSize()));
		// a connect command short of its fields or bracket gets the usage too and stays to be edited
		send("mqttconnect(127.0.0.1,1883,u");
		assertEquals(2, rx().split("You need to use connect command").length - 1);
		assertEquals("mqttconnect(127.0.0.1,1883,u", fx(() -> main._text_send.getText()));
		send("mqttconnect(127.0.0.1,1883,u,p,a,b");
		assertEquals(3, rx().split("You need to use connect command").length - 1);
	}

	@Test
	public void connectCommandConnectsAndReconnectsWhileConnected() throws Exception {
		appstart();
		send("mqttconnect(127.0.0.1," + port + ",u1,p1,a/pub,a/sub)");
		assertEquals("127.0.0.1", main._server);
		assertEquals(Integer.toString(port), main._port);
		assertEquals("u1", main._username);
		assertEquals("p1", main._password);
		assertEquals("a/pub", main._pub_topic);
		assertEquals("a/sub", main._sub_topic);
		waitFor(() -> main._mqtt.getConnected());
		send("mqttconnect(127.0.0.1," + port + ",u2,p2,b/pub,b/sub)");
		// the old link is closed at once, the new one is made a second later
		assertFalse(main._mqtt.getConnected());
		waitFor(() -> main._mqtt.getConnected() && "b/sub".equals(main._sub_topic));
		Thread.sleep(300);
		send("on b");
		waitFor(() -> published.contains("b/pub:on b"));
		other.publish("b/sub", "to b".getBytes(StandardCharsets.UTF_8), 1, false);
		waitFor(() -> main._text_rx.getText().contains("> to b"));
		assertFalse(published.contains("a/pub:on b"));
		// an incomplete one while connected keeps the link
		send("mqttconnect(127.0.0.1," + port + ",u3");
		assertTrue(main._mqtt.getConnected());
		assertTrue(rx().endsWith("<broker_password>,<pub_topic>,<sub_topic>)\n"));
		assertFalse(rx().contains("Not connected"));
		assertEquals("b/sub", main._sub_topic);
	}

	@Test
	public void failedConnectIsReported() throws Exception {
		appstart();
		int unused;
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		send("mqttconnect(127.0.0.1," + unused + ",u,p,x,y)");
		waitFor(() -> main._text_rx.getText().contains("MQTT conn fail, restart the application"));
		assertTrue(fx(() -> main._text_send.getObject().isDisabled()));
	}

	@Test
	public void upAndDownBrowseAHistoryOfOneHundred() throws Exception {
		appstart("127.0.0.1", Integer.toString(port), "u", "p", "h/pub", "h/sub");
		waitFor(() -> main._mqtt.getConnected());
		for (int i = 1; i <= 103; i++) {
			send("m" + i);
			String sent = "h/pub:m" + i;
			// the client takes only a few unacknowledged messages at a time
			waitFor(() -> published.contains(sent));
		}
		assertEquals(100, (int) fx(() -> main._key_history.getSize()));
		assertEquals("m4", fx(() -> main._key_history.Get(0)));
		assertEquals("m103", key(KeyCode.UP));
		assertEquals("m102", key(KeyCode.UP));
		assertEquals("m101", key(KeyCode.DOWN));
		assertEquals("m102", key(KeyCode.DOWN));
		assertEquals("m103", key(KeyCode.DOWN));
		assertEquals("m103", key(KeyCode.DOWN));
	}

	@Test
	public void doubleClickClearsAPane() throws Exception {
		appstart();
		MouseEvent once = new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null);
		MouseEvent twice = new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 2,
				false, false, false, false, true, false, false, true, false, false, null);
		fx(() -> {
			main._text_tx.setText("sent\r\n");
			main._text_rx.getObject().fireEvent(once);
			main._text_tx.getObject().fireEvent(twice);
			return null;
		});
		assertEquals("", fx(() -> main._text_tx.getText()));
		assertTrue(rx().contains("No start parameters"));
		fx(() -> {
			main._text_rx.getObject().fireEvent(twice);
			return null;
		});
		assertEquals("", rx());
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CloseHarness.class.getName()).inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}
}
