package com.lornelin.servermousewififast;

import static org.junit.Assert.*;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * The three connectors and the command handler, started by main's AppStart, driving
 * this desktop's pointer and keyboard.
 */
public class ConnectorsTest {
	static Server broker;

	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", "51044");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(p));
		Platform.setImplicitExit(false);
		Platform.startup(() -> {
		});
		// AppStart as main.start raises it: the off-screen form, the tray icon (the desktop needs a
		// tray, such as trayer's), the three connectors and the command handler
		fx(() -> {
			main.initializeProcessGlobals();
			main._appstart(null, new String[0]);
			return null;
		});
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

	static boolean pointerAt(int x, int y) {
		Point p = MouseInfo.getPointerInfo().getLocation();
		return p.x == x && p.y == y;
	}

	static void sendTcp(OutputStream out, String command) throws Exception {
		byte[] b = command.getBytes(StandardCharsets.UTF_8);
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).array());
		out.write(b);
		out.flush();
	}

	static void sendUdp(String command) throws Exception {
		byte[] b = command.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 54324));
		}
	}

	@Test
	public void tcpPacketsMoveAndClickUntilTheClientLeaves() throws Exception {
		AtomicInteger clicks = new AtomicInteger();
		fx(() -> {
			Pane root = new Pane();
			root.setOnMouseClicked(e -> clicks.incrementAndGet());
			Stage s = new Stage();
			s.setScene(new Scene(root, 200, 200));
			s.setX(400);
			s.setY(300);
			s.show();
			return null;
		});
		try (Socket s = new Socket("127.0.0.1", 54323)) {
			sendTcp(s.getOutputStream(), "1 move 500 400");
			waitFor(() -> pointerAt(500, 400));
			assertTrue(main._tcpconnector._asyncstreams.IsInitialized());
			sendTcp(s.getOutputStream(), "1 click");
			waitFor(() -> clicks.get() == 1);
		}
		waitFor(() -> !main._tcpconnector._asyncstreams.IsInitialized());
		// it keeps listening: a new client is served
		try (Socket s = new Socket("127.0.0.1", 54323)) {
			sendTcp(s.getOutputStream(), "1 move 510 410");
			waitFor(() -> pointerAt(510, 410));
		}
		// a client that comes while another is connected takes over, and stays
		Socket previous = new Socket("127.0.0.1", 54323);
		for (int i = 1; i <= 3; i++) {
			try (Socket s = previous) {
				previous = new Socket("127.0.0.1", 54323);
				Thread.sleep(300);
				int x = 520 + i;
				sendTcp(previous.getOutputStream(), "1 move " + x + " 420");
				waitFor(() -> pointerAt(x, 420));
			}
		}
		// B comes and then A leaves while the UI thread is busy: A's end, run after B is in place,
		// leaves B connected
		CountDownLatch busy = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		try (Socket a = previous; Socket b = new Socket("127.0.0.1", 54323)) {
			Thread.sleep(300);
			a.close();
			Thread.sleep(300);
			busy.countDown();
			Thread.sleep(300);
			sendTcp(b.getOutputStream(), "1 move 530 420");
			waitFor(() -> pointerAt(530, 420));
		}
	}

	@Test
	public void udpDatagramsAreCommands() throws Exception {
		sendUdp("1 move 120 130");
		waitFor(() -> pointerAt(120, 130));
	}

	@Test
	public void mqttConnectorConnectsToTheLocalBroker() throws Exception {
		waitFor(() -> main._mqttconnector._client.getConnected());
		// its event name is hidden, so its Connected sub is never reached
		assertEquals("Trying to connect.", main._mqttconnector._status);
	}

	@Test
	public void typedTextReachesTheFocusedField() throws Exception {
		TextField tf = fx(() -> {
			TextField t = new TextField();
			Stage s = new Stage();
			s.setScene(new Scene(new Pane(t), 200, 50));
			s.show();
			s.requestFocus();
			t.requestFocus();
			return t;
		});
		waitFor(() -> tf.isFocused());
		main._commandhandler._handledata("2 type Hi x!y (50%)?".getBytes(StandardCharsets.UTF_8));
		waitFor(() -> "Hi x!y (50%)?".equals(tf.getText()));
	}

	@Test
	public void commandsAreDecodedAndBadOnesChangeNothing() throws Exception {
		main._remotecommand c = main._commandhandler._parsecommand("2 type a b  c".getBytes(StandardCharsets.UTF_8));
		assertEquals(2, c.Command);
		assertEquals("type", c.Method);
		assertArrayEquals(new Object[] { "a b  c" }, c.Args);
		c = main._commandhandler._parsecommand("1 move 3 4\n".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(new Object[] { "3", "4" }, c.Args);

		sendUdp("1 move 200 210");
		waitFor(() -> pointerAt(200, 210));
		for (String bad : new String[] { "", "hello", "1", "1 move x 3", "9 move 1 1", "1 fly 5 5", "2 press NOKEY" })
			main._commandhandler._handledata(bad.getBytes(StandardCharsets.UTF_8));
		sendUdp("x");
		Thread.sleep(300);
		assertTrue(pointerAt(200, 210));
		// the connector still works
		sendUdp("1 move 220 230");
		waitFor(() -> pointerAt(220, 230));
	}
}
