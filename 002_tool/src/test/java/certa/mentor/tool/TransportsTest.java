package certa.mentor.tool;

import static certa.mentor.tool.MainFrameTest.edt;
import static certa.mentor.tool.MainFrameTest.enter;
import static certa.mentor.tool.MainFrameTest.waitFor;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

import controllerstub.ControllerStub;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

/**
 * RTU on a serial port, RTU over TCP and RTU over MQTT, each from the connect settings to live
 * panels and a written value read back, plus the RTU framing rules.
 */
public class TransportsTest {

	interface Setup {
		void fill(CommSettingsPanel comm);
	}

	/**
	 * Runs a session with the given settings and checks that it fills the panels and that a
	 * written RS485 address reaches the stand-in and reads back.
	 */
	static void session(ControllerStub stub, Setup setup) throws Exception {
		MainFrame frame = edt(() -> new MainFrame());
		ConnectionThread c = edt(() -> {
			CommSettingsPanel comm = new CommSettingsPanel();
			comm.initControls();
			setup.fill(comm);
			assertTrue(comm.isDataValid());
			frame.connection = new ConnectionThread(frame, comm);
			return frame.connection;
		});
		try {
			waitFor(() -> frame.lblModel.getText().contains("ViCS-8") && c.requestsCount > 12);
			enter(frame.pnlNetParams1.tfSetNetId, "55");
			waitFor(() -> "55".equals(frame.pnlNetParams1.tfNetId.getText()));
			assertEquals(55, stub.hregs[ConnectionThread.RS485_ADDR]);
			assertEquals(0, c.errorsCount);
		} finally {
			c.stop();
			waitFor(() -> frame.connection == null);
			edt(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void rtuOnSerialPort() throws Exception {
		File dir = new File(System.getProperty("user.home"));
		String a = new File(dir, "ttyA").getPath(), b = new File(dir, "ttyB").getPath();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
				.inheritIO().start();
		try {
			waitFor(() -> new File(a).exists() && new File(b).exists());
			ControllerStub stub = new ControllerStub(1);
			Thread t = new Thread(() -> {
				try {
					stub.serveRtuStream(new java.io.FileInputStream(b), new java.io.FileOutputStream(b));
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			session(stub, comm -> {
				comm.rbModbusRtu.doClick();
				comm.cmbxComPort.setSelectedItem(a);
			});
		} finally {
			socat.destroy();
		}
	}

	@Test
	public void rtuOverTcp() throws Exception {
		ControllerStub stub = new ControllerStub(1);
		ServerSocket server = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				stub.serveRtuTcp(server);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		session(stub, comm -> {
			comm.rbMbRtuOverTcp.doClick();
			comm.tfTcpHost.setText("localhost");
			comm.tfTcpPort.setText(Integer.toString(server.getLocalPort()));
		});
		server.close();
	}

	@Test
	public void rtuOverMqttThroughTheGate() throws Exception {
		int port = freePort();
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", Integer.toString(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		Server broker = new Server();
		broker.startServer(new MemoryConfig(p));
		try {
			ControllerStub stub = new ControllerStub(1);
			MqttClient gate = stub.serveMqtt("127.0.0.1", port, "gate7");
			session(stub, comm -> {
				comm.rbMbRtuOverMqtt.doClick();
				comm.tfMqttHost.setText("127.0.0.1");
				comm.tfMqttPort.setText(Integer.toString(port));
				comm.tfMqttGateCID.setText("gate7");
			});
			gate.disconnect();
		} finally {
			broker.stopServer();
		}
	}

	@Test
	public void rtuFramingRules() throws Exception {
		// the classic example frame: read 10 holding registers of device 1
		byte[] frame = ModbusLink.rtuFrame(1, new byte[] { 3, 0, 0, 0, 10 });
		assertArrayEquals(new byte[] { 1, 3, 0, 0, 0, 10, (byte) 0xc5, (byte) 0xcd }, frame);
		assertArrayEquals(new byte[] { 3, 0, 0, 0, 10 }, ModbusLink.rtuPdu(frame));
		frame[3] ^= 1;
		assertNull(ModbusLink.rtuPdu(frame));
		assertEquals(5, ModbusLink.rtuReplyLength(new byte[] { 1, (byte) 0x83, 2 }));
		assertEquals(11, ModbusLink.rtuReplyLength(new byte[] { 1, 3, 6 }));
		assertEquals(8, ModbusLink.rtuReplyLength(new byte[] { 1, 6, 0 }));

		byte[] pdu = { 3, 0, 0, 0, 1 };
		byte[] good = ModbusLink.rtuFrame(1, new byte[] { 3, 2, 0, 7 });
		assertArrayEquals(new byte[] { 3, 2, 0, 7 }, reply(good, pdu));
		byte[] badCrc = good.clone();
		badCrc[4] ^= 1;
		assertError(badCrc, pdu, "CRC");
		assertError(ModbusLink.rtuFrame(2, new byte[] { 3, 2, 0, 7 }), pdu, "другого");
		assertError(ModbusLink.rtuFrame(1, new byte[] { (byte) 0x83, 2 }), pdu, "MODBUS 2");
	}

	static byte[] reply(byte[] answer, byte[] pdu) throws Exception {
		// the answer comes after the request: nothing is waiting when it is sent
		ByteArrayInputStream in = new ByteArrayInputStream(answer) {
			@Override
			public synchronized int available() {
				return 0;
			}
		};
		ModbusLink link = new ModbusLink.StreamRtuLink(in, new ByteArrayOutputStream(), null);
		return link.request(1, pdu);
	}

	static void assertError(byte[] answer, byte[] pdu, String text) throws Exception {
		try {
			reply(answer, pdu);
			fail("no error");
		} catch (ModbusLink.ModbusError e) {
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
