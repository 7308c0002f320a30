package certa.mentor.tool;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import controllerstub.ControllerStub;

/**
 * The tool as a user runs it: Main starts the window, the connect dialog sets up a Modbus TCP
 * session to the controller stand-in, and the panels read and write its registers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainFrameTest {
	static ControllerStub stub;
	static int port;
	static MainFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		stub = new ControllerStub(1);
		ServerSocket server = new ServerSocket(0);
		port = server.getLocalPort();
		Thread t = new Thread(() -> {
			try {
				stub.serveTcp(server);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		new File(System.getProperty("user.home"), ".vics-tool.properties").delete();
		Main.props.saveBool(MainFrame.PROP_MAXIMIZE, false);
		Main.main(new String[0]);
		waitFor(() -> Main.frameInstance() != null && Main.frameInstance().isShowing());
		frame = Main.frameInstance();
	}

	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return r.get();
	}

	static void waitFor(BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!edt(() -> cond.getAsBoolean())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static ConnectDialog openDialog() throws Exception {
		SwingUtilities.invokeLater(() -> frame.btnConnect.doClick());
		AtomicReference<ConnectDialog> dlg = new AtomicReference<>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ConnectDialog && w.isShowing())
					dlg.set((ConnectDialog) w);
			return dlg.get() != null;
		});
		return dlg.get();
	}

	static void answerYes() throws Exception {
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION);
					return true;
				}
			return false;
		});
	}

	static void enter(JTextField tf, String text) throws Exception {
		edt(() -> {
			tf.setText(text);
			for (java.awt.event.KeyListener l : tf.getKeyListeners())
				l.keyPressed(new KeyEvent(tf, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
	}

	@Test
	public void a_startsIdleWithIntroAndSavedWindowState() throws Exception {
		assertTrue(edt(() -> frame.pnlIntro.isShowing()));
		assertTrue(edt(() -> frame.lblStatusNotConnected.isVisible()));
		assertEquals("Не подключено", frame.lblStatusNotConnected.getText());
		assertEquals(Frame.NORMAL, (int) edt(() -> frame.getExtendedState()));
	}

	@Test
	public void b_dialogValidatesRemembersAndCancels() throws Exception {
		ConnectDialog dlg = openDialog();
		edt(() -> {
			dlg.comm.rbModbusTcp.doClick();
			dlg.comm.tfTcpHost.setText("");
			dlg.comm.tfTcpPort.setText("70000");
			return null;
		});
		assertTrue(dlg.comm.lblTcpHostError.isVisible());
		assertTrue(dlg.comm.lblTcpPortError.isVisible());
		assertFalse(dlg.btnOk.isEnabled());
		edt(() -> {
			dlg.comm.tfTcpHost.setText("localhost");
			dlg.comm.tfTcpPort.setText("65535");
			return null;
		});
		assertFalse(dlg.comm.lblTcpPortError.isVisible());
		assertTrue(dlg.btnOk.isEnabled());
		// OK saves what was typed; a restart reads it back from the settings file
		edt(() -> {
			dlg.comm.saveParams();
			dlg.btnCancel.doClick();
			return null;
		});
		waitFor(() -> !dlg.isShowing());
		assertNull(frame.connection);
		assertTrue(edt(() -> frame.pnlIntro.isShowing()));
		Main.Props reread = new Main.Props(new File(System.getProperty("user.home"), ".vics-tool.properties"));
		assertEquals("localhost", reread.getString(CommSettingsPanel.TCP_HOST, null));
		assertEquals(CommSettingsPanel.MB_TYPE_TCP, reread.getInt(CommSettingsPanel.MODBUS_TYPE, -1));
		ConnectDialog again = openDialog();
		assertEquals("65535", again.comm.tfTcpPort.getText());
		assertTrue(again.comm.isTcp());
		edt(() -> {
			again.btnCancel.doClick();
			return null;
		});
	}

	@Test
	public void c_connectsOverTcpAndShowsController() throws Exception {
		ConnectDialog dlg = openDialog();
		edt(() -> {
			dlg.comm.tfTcpPort.setText(Integer.toString(port));
			dlg.btnOk.doClick();
			return null;
		});
		waitFor(() -> frame.connection != null && frame.connection.requestsCount > 20
				&& frame.lblModel.getText().contains("ViCS-8"));
		assertTrue(frame.lblVersion.getText().contains("v2.1"));
		assertTrue(frame.lblProgName.getText().contains("DEMO"));
		assertEquals(0, frame.connection.errorsCount);
		assertTrue(edt(() -> frame.pnlNetParams2.isVisible() && !frame.pnlNetParams3.isVisible()));
		// readings scaled by the register's divisor: 21.5 °C is stored as 215
		assertEquals("21.5", edt(() -> frame.pnlAnalogInPt.tfTempPt[0].getText()));
		assertEquals("36.2 °C", frame.lblCpuTemp.getText());
		assertTrue(frame.getTitle().endsWith("localhost:" + port + " (TCP)"));
	}

	@Test
	public void cb_clockFieldsGoOutBeforeTheSeconds() throws Exception {
		MainFrame.ClockParamsPanel clock = frame.pnlClockParams;
		edt(() -> {
			clock.tfSetDate.setText("25");
			clock.cbxSetMonth.setSelectedIndex(3);
			clock.tfSetYear.setText("1");
			clock.tfSetHour.setText("3");
			clock.tfSetMinute.setText("33");
			clock.tfSetSecond.setText("10");
			clock.btnWrite.doClick();
			return null;
		});
		int rtc = ConnectionThread.RTC_ADDR;
		waitFor(() -> stub.iregs[rtc + 4] == 25 && stub.iregs[rtc + 5] == 3 && stub.iregs[rtc + 6] == 1
				&& stub.iregs[rtc + 2] == 3 && stub.iregs[rtc + 1] == 33);
	}

	@Test
	public void d_editsReachTheController() throws Exception {
		enter(frame.pnlNetParams1.tfSetNetId, "17");
		enter(frame.pnlClockParams.tfSetMinute, "42");
		waitFor(() -> "17".equals(frame.pnlNetParams1.tfNetId.getText())
				&& "42".equals(frame.pnlClockParams.tfNewMinutes.getText()));
		assertEquals(17, stub.hregs[ConnectionThread.RS485_ADDR]);
		assertEquals(42, stub.hregs[ConnectionThread.RTC_ADDR + 1]);
		// out of range: the RS485 address must be 1..254, so nothing is written
		enter(frame.pnlNetParams1.tfSetNetId, "255");
		// a negative correction is kept signed: -1.5 °C is stored as -15 and shown as -1.5
		int offs = frame.connection.actualFdoCount;
		enter(frame.pnlAnalogTempShift.tfSetdT[0], "-1.5");
		waitFor(() -> "-1.5".equals(frame.pnlAnalogTempShift.tfdT[0].getText()));
		assertEquals(0xfff1, stub.hregs[ConnectionThread.H61XX_ADDR + offs]);
		assertEquals(17, stub.hregs[ConnectionThread.RS485_ADDR]);
	}

	@Test
	public void e_countersAreSplitIntoTwoRegisters() throws Exception {
		int reg = frame.connection.actualAoCount + frame.connection.actualFdoCount;
		enter(frame.pnlCounter.tfSetCounter[1], "70000");
		waitFor(() -> "70000".equals(frame.pnlCounter.tfCounter[1].getText()));
		assertEquals(1, stub.hregs[ConnectionThread.H50XX_ADDR + reg + 2]);
		assertEquals(4464, stub.hregs[ConnectionThread.H50XX_ADDR + reg + 3]);
		enter(frame.pnlCounter.tfSetCounter[0], "4294967296");
		enter(frame.pnlCounter.tfSetCounter[0], "-1");
		Thread.sleep(500);
		assertEquals("0", edt(() -> frame.pnlCounter.tfCounter[0].getText()));
	}

	@Test
	public void f_outputsAndInputs() throws Exception {
		edt(() -> {
			frame.pnlDigitalOut.btnOut[2].doClick();
			return null;
		});
		waitFor(() -> "1".equals(frame.pnlDigitalOut.tfCoils[2].getText()));
		assertEquals(1, stub.coils[ConnectionThread.COILS_ADDR + 2]);
		assertEquals("1", edt(() -> frame.pnlDigitalIn.tfDI[1].getText()));
		enter(frame.pnlAnalogOut.tfSetOut[0], "7.5");
		waitFor(() -> "7.50".equals(frame.pnlAnalogOut.tfOut[0].getText()));
		assertEquals(750, stub.hregs[ConnectionThread.H50XX_ADDR]);
	}

	@Test
	public void g_commandsAfterConfirmation() throws Exception {
		int starts = frame.connection.startsCount;
		SwingUtilities.invokeLater(() -> frame.btnReboot.doClick());
		answerYes();
		waitFor(() -> frame.connection.startsCount == starts + 1);
		SwingUtilities.invokeLater(() -> frame.btnClearApp.doClick());
		answerYes();
		waitFor(() -> frame.connection.modeNoProgram && frame.lblModeNoProg.isVisible());
		// clearing the memory is offered only in calibration mode
		assertFalse(edt(() -> frame.btnClearMemory.isVisible()));
		stub.modes |= ConnectionThread.MODE_CALIBRATION;
		waitFor(() -> frame.btnClearMemory.isVisible());
		SwingUtilities.invokeLater(() -> frame.btnClearMemory.doClick());
		answerYes();
		waitFor(() -> "1".equals(frame.pnlNetParams1.tfNetId.getText()));
		assertEquals(1, stub.hregs[ConnectionThread.RS485_ADDR]);
	}

	@Test
	public void h_disconnectAndCloseStopTheLink() throws Exception {
		edt(() -> {
			frame.btnDisconnect.doClick();
			return null;
		});
		waitFor(() -> frame.connection == null && frame.pnlIntro.isShowing() && frame.btnConnect.isEnabled());
		edt(() -> {
			frame.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertEquals(JDialog.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
		assertTrue(Main.props.getString(MainFrame.PROP_MAXIMIZE, null) != null);
	}

	@Test
	public void i_wrongDeviceIdCountsErrors() throws Exception {
		ConnectionThread c = edt(() -> {
			CommSettingsPanel comm = new CommSettingsPanel();
			comm.rbModbusTcp.doClick();
			comm.chkInit.setSelected(false);
			comm.initChange.actionPerformed(null);
			comm.tfTcpHost.setText("localhost");
			comm.tfTcpPort.setText(Integer.toString(port));
			comm.tfDevId.setText("9");
			assertTrue(comm.isDataValid());
			frame.connection = new ConnectionThread(frame, comm);
			return frame.connection;
		});
		waitFor(() -> c.errorsCount >= 2);
		assertTrue(c.errorsCount <= c.requestsCount);
		// a stop ends the cycle at the next request, not after every unanswered one
		long stop = System.currentTimeMillis();
		c.stop();
		waitFor(() -> frame.connection == null);
		assertTrue(System.currentTimeMillis() - stop < 2500);
	}

	@Test
	public void j_getIntChecksClosedRange() throws Exception {
		CommSettingsPanel comm = edt(() -> new CommSettingsPanel());
		JLabel msg = new JLabel();
		assertEquals(1, comm.getInt("1", 1, 65535, msg));
		assertFalse(msg.isVisible());
		assertEquals(65535, comm.getInt("65535", 1, 65535, msg));
		assertEquals(CommSettingsPanel.BAD_VALUE, comm.getInt("0", 1, 65535, msg));
		assertTrue(msg.isVisible());
		assertEquals(CommSettingsPanel.BAD_VALUE, comm.getInt("", 1, 65535, msg));
		assertEquals(CommSettingsPanel.BAD_VALUE, comm.getInt("12a", 1, 65535, msg));
	}
}
