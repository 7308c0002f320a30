/*
 * Builds the main Swing window that reads and writes a controller's registers through a
 * ConnectionThread. The window has a toolbar of mode indicators and actions, a card area in the
 * middle and a statistics bar below. The connect handler takes settings from ConnectDialog, stores
 * the calibration flag and creates the ConnectionThread; connected() rebuilds every register
 * panel, and disconnected() restores the intro panel and clears the labels. updateData() copies
 * the connection's fields into the labels and refreshes each panel while holding the connection's
 * monitor, which every write handler also takes. A refresh must come after connected(), because
 * only createControls() creates the panels it uses.
 */
package certa.mentor.tool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Acts as its own WindowListener so that closing the window stops the connection first; the other
 * window callbacks are left empty.
 */
public class MainFrame extends JFrame implements WindowListener {
	private static final long serialVersionUID = 1L;

	protected JButton btnConnect, btnDisconnect, btnClearMemory, btnClearApp, btnReboot;
	JLabel lblModel, lblVersion;
	
	JPanel pnlToolbar;
	
	JScrollPane scroll;
	JPanel pnlMainContent;
	JPanel pnlWorkContent;
	
	JPanel pnlStatus;
	JPanel pnlStatusStats;
	JLabel lblStatusNotConnected;
	JLabel lblStatusPort, lblStatusRequests, lblStatusErrors;
	/**
	 * Each "Cap" label is the caption of the value label after it, so updateData() shows or hides
	 * the pair together according to the controller's capability flags.
	 */
	JLabel lblLastCycle, lblMaxCycle, lblBaseErrorsCap, lblBaseErrors, lblStartsCount, 
		lblBatteryCap, lblBattery, lblCpuTempCap, lblCpuTemp, lblEepromWritesCap, 
		lblEepromWrites, lblVxErrorsCap, lblVxErrors, lblVxCycleCap, lblVxCycle,
		lblVxMaxCycleCap, lblVxMaxCycle;
	JLabel lblModeInit, lblModeNoProg, lblModeCalibr, lblModeProg, lblProgName, 
		lblModeStopped, lblModeFatalError;
	
	IntroPanel pnlIntro;
	AInputsFilterPanel pnlAnalogInFilter;
	AInputsConfigPanel pnlAnalogInConfig;
	AInputsPtPanel pnlAnalogInPt;
	AInputsNTCPanel pnlAnalogInNTC;
	AInputsTempShiftPanel pnlAnalogTempShift;
	AInputsVoltPanel pnlAnalogInVolt;
	DInputsPanel pnlDigitalIn;
	CountersPanel pnlCounter;
	AOutputsPanel pnlAnalogOut;
	DOutputsPanel pnlDigitalOut;
	FDOPanel pnlFDO;
	RS485ParamsPanel pnlNetParams1, pnlNetParams2, pnlNetParams3, pnlNetParams4;
	ModbusTcpParamsPanel pnlModbusTcpParams;
	EthernetParamsPanel pnlEthernetParams;
	ClockParamsPanel pnlClockParams;
	HmiPasswordsPanel pnlPasswords;
	
	/**
	 * The active link, or null while disconnected. Only the connect handler sets it and
	 * disconnected() clears it. Handlers test it for null and then synchronize on it, and the
	 * panels read its register arrays and counts directly, so new panel code should use the same
	 * null check and lock.
	 */
	protected ConnectionThread connection;

	/**
	 * resetControls() restores this title. The connect handler appends the port description and,
	 * in calibration mode, a calibration marker.
	 */
	static final String TITLE = "ViCS Tool v" + VersionInfo.fullString;
	/**
	 * windowClosing() stores under this key whether the frame was maximized.
	 */
	static final String PROP_MAXIMIZE = "main.maximized";
	
	/**
	 * Copied from the dialog's settings when connecting. createControls() and the panel field
	 * initializers and constructors read it only while building, so a change affects only panels
	 * built afterwards. In calibration mode the analog panels gain ADC and calibration columns and
	 * are arranged differently.
	 */
	boolean calibration;
	
	public MainFrame() {
		super(TITLE);
		
		setLayout(new BorderLayout());
		// windowClosing() handles the close: it stops the connection and then switches to
		// EXIT_ON_CLOSE. JFrame checks the default close operation after its listeners have run,
		// so that same close event then exits.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		pnlToolbar = new JPanel(new MigLayout("",
				"",
				""));
		btnConnect = new JButton("Подключить...");
		btnConnect.addActionListener(connect);
		btnDisconnect = new JButton("Отключить");
		btnDisconnect.addActionListener(disconnect);
		lblModel = new JLabel(" ");
		lblVersion = new JLabel(" ");
		// HTML lets a label have a two-line, coloured caption. resetControls() hides every mode
		// label, and updateData() shows them from the connection's mode flags.
		lblModeInit = new JLabel("<html><center><b><font color='black'>INIT</font></b></center></html>");
		lblModeNoProg = new JLabel("<html><center><b><font color='purple'>Программа<br>не загружена</font></b></center></html>");
		lblModeCalibr = new JLabel("<html><center><b><font color='DarkGreen'>Режим<br>калибровки</font></b></center></html>");
		lblModeProg = new JLabel("<html><center><b><font color='red'>Запись<br>ПО</font></b></center></html>");
		lblProgName = new JLabel(" ");
		lblModeStopped = new JLabel("<html><center><b><font color='blue'>STOP</font></b></center></html>");
		lblModeFatalError = new JLabel("<html><center><b><font color='red'>ERROR</font></b></center></html>");
		btnClearMemory = new JButton("Очистить память");
		btnClearMemory.addActionListener(clearMemory);
		btnClearApp = new JButton("Удалить программу");
		btnClearApp.addActionListener(clearApp);
		btnReboot = new JButton("Перезапустить");
		btnReboot.addActionListener(reboot);
		
		pnlToolbar.add(btnConnect, "");
		pnlToolbar.add(btnDisconnect, "");
		pnlToolbar.add(lblModel, "al left, gapx 20");
		pnlToolbar.add(lblVersion, "al left, gapx 10");
		// With hidemode 3 a hidden component leaves the MigLayout grid entirely, so only the
		// active mode labels and buttons take space in the toolbar.
		pnlToolbar.add(lblModeInit, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeNoProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeCalibr, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearMemory, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeStopped, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeFatalError, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblProgName, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearApp, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnReboot, "hidemode 3, al left, gapx 30");
		add(pnlToolbar, BorderLayout.NORTH);
		
		// Holds one child at a time: the intro panel while disconnected, the scroll pane while
		// connected. connected() and disconnected() swap it with removeAll() and add() rather than
		// CardLayout navigation.
		pnlMainContent = new JPanel(new CardLayout());

		// "Рабочая область" - прокручиваемая панель с виджетами регистров
		pnlWorkContent = new JPanel(new MigLayout(""));
		// The scroll pane and its content panel are created once and reused; each connection only
		// refills pnlWorkContent in createControls().
		scroll = new JScrollPane(pnlWorkContent);

		pnlIntro = new IntroPanel();

		add(pnlMainContent, BorderLayout.CENTER);
		
		// Either lblStatusNotConnected or pnlStatusStats is visible; connected() and
		// disconnected() switch between them.
		pnlStatus = new JPanel();
		pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
		pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
		pnlStatusStats = new JPanel();
		pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));
		lblStatusNotConnected = new JLabel("Не подключено");
		lblStatusPort = new JLabel("");
		lblStatusRequests = new JLabel("");
		lblStatusErrors = new JLabel("");
		lblLastCycle = new JLabel("");
		lblMaxCycle = new JLabel("");
		lblBaseErrorsCap = new JLabel("    Ошибки BASE:");
		lblBaseErrors = new JLabel("");
		lblStartsCount = new JLabel("");
		// The battery and CPU temperature captions start empty because updateData() chooses their
		// text on each refresh, depending on whether the controller reports stack and RAM figures
		// instead.
		lblBatteryCap = new JLabel("");
		lblBattery = new JLabel("");
		lblCpuTempCap = new JLabel("");
		lblCpuTemp = new JLabel("");
		lblEepromWritesCap = new JLabel("     Запись EEPROM:");
		lblEepromWrites = new JLabel("");
		lblVxErrorsCap = new JLabel("      VX ошибки:");
		lblVxErrors = new JLabel("");
		lblVxCycleCap = new JLabel("    VX цикл: ");
		lblVxCycle = new JLabel("");
		lblVxMaxCycleCap = new JLabel("  (макс: ");
		lblVxMaxCycle = new JLabel("");
		
		pnlStatusStats.add(lblStatusPort);
		pnlStatusStats.add(lblCpuTempCap);
		pnlStatusStats.add(lblCpuTemp);
		pnlStatusStats.add(lblBatteryCap);
		pnlStatusStats.add(lblBattery);
		pnlStatusStats.add(new JLabel("    К-во включений: "));
		pnlStatusStats.add(lblStartsCount);
		pnlStatusStats.add(lblEepromWritesCap);
		pnlStatusStats.add(lblEepromWrites);
		pnlStatusStats.add(lblBaseErrorsCap);
		pnlStatusStats.add(lblBaseErrors);
		pnlStatusStats.add(new JLabel("    Цикл программы: "));
		pnlStatusStats.add(lblLastCycle);
		pnlStatusStats.add(new JLabel("  (макс: "));
		pnlStatusStats.add(lblMaxCycle);
		pnlStatusStats.add(new JLabel(") "));
		pnlStatusStats.add(lblVxErrorsCap);
		pnlStatusStats.add(lblVxErrors);
		pnlStatusStats.add(lblVxCycleCap);
		pnlStatusStats.add(lblVxCycle);
		pnlStatusStats.add(lblVxMaxCycleCap);
		pnlStatusStats.add(lblVxMaxCycle);
		pnlStatusStats.add(new JLabel(") "));
		pnlStatusStats.add(new JLabel("            Запросы: "));
		pnlStatusStats.add(lblStatusRequests);
		pnlStatusStats.add(new JLabel("  Ошибки: "));
		pnlStatusStats.add(lblStatusErrors);
		pnlStatus.add(lblStatusNotConnected);
		pnlStatus.add(pnlStatusStats);
		add(pnlStatus, BorderLayout.SOUTH);

		setMinimumSize(new Dimension(800, 400));
		setPreferredSize(new Dimension(980, 620));

		// Runs the disconnect path once to reach the initial state: intro card, Connect enabled,
		// Disconnect disabled, statistics hidden and labels reset. A null reason means no dialog
		// is shown.
		disconnected(null);

		pack();
		setLocationByPlatform(true);
		// The frame starts maximized; windowClosing() records whether it still is at exit.
		setExtendedState(Frame.MAXIMIZED_BOTH);
	}
	
	/**
	 * Discards the previous panels and builds a fresh set, so typed but unwritten values do not
	 * survive a reconnect. Every panel is built here, after the connect handler has set
	 * calibration, and that flag also picks the arrangement. The panel fields stay null until the
	 * first call.
	 */
	private void createControls() {
		pnlWorkContent.removeAll();
		pnlAnalogInFilter = new AInputsFilterPanel();
		pnlAnalogInConfig = new AInputsConfigPanel();
		pnlAnalogInPt = new AInputsPtPanel();
		pnlAnalogInNTC = new AInputsNTCPanel();
		pnlAnalogTempShift = new AInputsTempShiftPanel();
		pnlAnalogInVolt = new AInputsVoltPanel();
		pnlDigitalIn = new DInputsPanel(8);
		pnlCounter = new CountersPanel();
		pnlAnalogOut = new AOutputsPanel();
		pnlDigitalOut = new DOutputsPanel();
		pnlFDO = new FDOPanel();
		// The first argument is the panel's start index into hregsRS485. Each port uses four
		// consecutive registers (address, speed, stop bits, parity at +0 to +3), so the ports
		// start at 0, 4, 8 and 12.
		pnlNetParams1 = new RS485ParamsPanel(0 * 4, "RS485 №1");
		pnlNetParams2 = new RS485ParamsPanel(1 * 4, "RS485 №2");
		pnlNetParams3 = new RS485ParamsPanel(2 * 4, "RS485 №3");
		pnlNetParams4 = new RS485ParamsPanel(3 * 4, "RS485 № 4");
		pnlModbusTcpParams = new ModbusTcpParamsPanel();
		pnlEthernetParams = new EthernetParamsPanel();
		pnlClockParams = new ClockParamsPanel();
		pnlPasswords = new HmiPasswordsPanel();
		
		JLabel ref = new JLabel("<html>Параметры портов вступают в силу после снятия перемычки Init, или при перезапуске контроллера.</html>");
		ref.setOpaque(true);
		ref.setBackground(SystemColor.info);
		ref.setForeground(SystemColor.infoText);
		pnlWorkContent.add(ref, "span");
		
		pnlWorkContent.add(pnlNetParams1, "");
		// hidemode 2 gives a hidden panel zero size and zero gaps while it keeps its grid cell.
		// This keeps the clock and password panels in their columns when updateData() hides ports
		// the controller lacks.
		pnlWorkContent.add(pnlNetParams2, "hidemode 2");
		pnlWorkContent.add(pnlNetParams3, "hidemode 2");
		pnlWorkContent.add(pnlNetParams4, "hidemode 2");
		pnlWorkContent.add(pnlModbusTcpParams, "hidemode 2");
		// spany 2 lets the clock and password panels reach down into the next row, where the
		// Ethernet panel spans the five cells to their left.
		pnlWorkContent.add(pnlClockParams, "spany 2, aligny top");
		pnlWorkContent.add(pnlPasswords, "spany 2, aligny top, wrap");
		pnlWorkContent.add(pnlEthernetParams, "hidemode 2, span 5, wrap");
		
		// In calibration mode the input panels fill two long rows: temperature panels first, then
		// voltage inputs beside the digital and output panels. Otherwise all input panels share
		// one row, and the outputs follow a note about outputs used by the running program.
		if (calibration) {
			pnlWorkContent.add(pnlAnalogInFilter, "split, span");
			pnlWorkContent.add(pnlAnalogInConfig, "hidemode 3");
			pnlWorkContent.add(pnlAnalogInPt, "");				  // сперва Pt1000, потом NTC 
			pnlWorkContent.add(pnlAnalogInNTC, "hidemode 3");
			pnlWorkContent.add(pnlAnalogTempShift, "wrap");
			pnlWorkContent.add(pnlAnalogInVolt, "split, span");
			pnlWorkContent.add(pnlDigitalIn, "");
			pnlWorkContent.add(pnlCounter, "");
			pnlWorkContent.add(pnlAnalogOut, "");
			pnlWorkContent.add(pnlDigitalOut, "");
			pnlWorkContent.add(pnlFDO, "hidemode 2");
			
			// The calibration arrangement is much wider, so the frame is maximized again in case
			// the user restored it.
			setExtendedState(Frame.MAXIMIZED_BOTH);
		} else {
			// hidemode 3 removes panels that updateData() hides (input configuration and NTC) from
			// the row, so the remaining panels close up.
			pnlWorkContent.add(pnlAnalogInFilter, "split, span, hidemode 3");
			pnlWorkContent.add(pnlAnalogInConfig, "hidemode 3");
			pnlWorkContent.add(pnlAnalogInPt, "hidemode 3");				  // сперва Pt1000, потом NTC 
			pnlWorkContent.add(pnlAnalogInNTC, "hidemode 3");
			pnlWorkContent.add(pnlAnalogTempShift, "hidemode 3");
			pnlWorkContent.add(pnlAnalogInVolt, "hidemode 3");
			pnlWorkContent.add(pnlDigitalIn, "hidemode 3");
			pnlWorkContent.add(pnlCounter, "wrap");
			
			ref = new JLabel("<html>Если выход контроллера задействован в программе, то его не получится изменить "
					+ "при работающей программе.</html>");
			ref.setOpaque(true);
			ref.setBackground(SystemColor.info);
			ref.setForeground(SystemColor.infoText);
			pnlWorkContent.add(ref, "span");
			
			pnlWorkContent.add(pnlAnalogOut, "split, span");
			pnlWorkContent.add(pnlDigitalOut, "");
			pnlWorkContent.add(pnlFDO, "hidemode 2");
		}
	}

	/**
	 * Returns the toolbar and statistics to the not-connected look. It restores the base title,
	 * hides the mode labels and action buttons, and puts "-" in the cycle, error, start,
	 * temperature, battery, EEPROM and request counters.
	 */
	private void resetControls() {
		setTitle(TITLE);
		btnClearMemory.setVisible(false);
		btnClearApp.setVisible(false);
		btnReboot.setVisible(false);
		lblModel.setText("");
		lblVersion.setText("");		
		lblProgName.setText("");		
		lblModeInit.setVisible(false);
		lblModeNoProg.setVisible(false);
		lblModeCalibr.setVisible(false);
		lblModeStopped.setVisible(false);
		lblModeFatalError.setVisible(false);
		lblModeProg.setVisible(false);
		
		lblLastCycle.setText("-");
		lblMaxCycle.setText("-");
		lblBaseErrors.setText("-");
		lblStartsCount.setText("-");
		lblCpuTemp.setText("-");
		lblBattery.setText("-");
		lblEepromWrites.setText("-");
		lblStatusRequests.setText("-");
		lblStatusErrors.setText("-");
	}
	
	/**
	 * Shows a busy cursor over the frame; endWait() undoes it.
	 */
	void startWait() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	void endWait() {
		// A null cursor makes the frame use its default cursor again.
		this.setCursor(null);
	}
	
	/**
	 * Groups the controls that only make sense once the controller has answered. connected() hides
	 * them, and updateData() shows them after the first successful exchange.
	 */
	private void showStaticControls(boolean show) {
		pnlWorkContent.setVisible(show);
		btnClearApp.setVisible(show);
		btnClearMemory.setVisible(show);
		btnReboot.setVisible(show);
		lblVersion.setVisible(show);
		lblProgName.setVisible(show);
	}
	
	/**
	 * Called when a link comes up. It rebuilds the panels and shows the scroll card, but keeps the
	 * work area and controller actions hidden behind a busy cursor until updateData() sees more
	 * requests than errors. Connect is disabled and Disconnect enabled while the link exists.
	 */
	public void connected() {
		createControls();
		pnlMainContent.removeAll();
		pnlMainContent.add(scroll);
		showStaticControls(false);
		scroll.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(true);
		pnlStatusStats.setVisible(true);
		lblStatusNotConnected.setVisible(false);
		repaint();
	}
	
	/**
	 * Puts the frame back to the not-connected state. When reason is non-null, it first reports
	 * the reason in a modal error dialog. Dropping the reference lets the connect handler accept a
	 * new connection; stopping the thread is left to closeConnection().
	 */
	public void disconnected(String reason) {
		pnlMainContent.removeAll();
		pnlMainContent.add(pnlIntro);
		btnConnect.setEnabled(true);
		btnDisconnect.setEnabled(false);
		pnlStatusStats.setVisible(false);
		lblStatusNotConnected.setVisible(true);
	
		if (reason != null) {
			JOptionPane.showMessageDialog(this, reason, "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		if (connection != null) {
			connection = null;
		}
		resetControls();
		repaint();
	}
	
	/**
	 * Formats one register into a view field. A good non-hex value is divided by divisor and
	 * printed with precision decimals, e.g. 1234 with divisor 100 and precision 2 gives "12.34". A
	 * hex register ignores both and prints lower-case hex, e.g. 171 as "ab". A register whose read
	 * is not good shows "-".
	 */
	private void updateRegister(JTextField tf, ConnectionThread.Register reg, 
			int divisor, int precision, boolean cmbType) {
		String val = "-";
		if (reg.isGood()) {
			if (reg.isHex())
				val = Integer.toHexString(reg.getValue());
			else
				val = Utils.FormatDouble(((double)reg.getValue()) / divisor, precision);
		}
		// For on/off registers the field turns green only when the text is exactly "1". Any other
		// text, including "-" for a failed read, clears the colour.
		if (cmbType) {
			tf.setBackground("1".equals(val) ? Color.GREEN : null);
		}
		// Downstream, only whether wval is null matters: updateRegisterText() marks the field as
		// having a pending write but never shows the pending value.
		String wval = null;
		if (reg.isWriting())
			wval = Utils.FormatDouble(((double)reg.writingValue()) / divisor, precision);
		updateRegisterText(tf, val, wval);
	}

	/**
	 * Joins two 16-bit registers into one counter value, with reg1 as the high word and reg2 as
	 * the low word; e.g. 1 and 4464 give 65536 + 4464 = 70000. Shows "-" unless both reads are
	 * good, and marks a pending write if either register is being written.
	 */
	private void updateRegister32(JTextField tf, ConnectionThread.Register reg1, ConnectionThread.Register reg2) {
		String val = "-";
		if (reg1.isGood() && reg2.isGood()) {
			long value = (((long) reg1.getValue()) << 16) | reg2.getValue();
			val = Long.toString(value);
		}
		String wval = null;
		if (reg1.isWriting() || reg2.isWriting()) {
			// Any non-null text works here; it only switches on the pending-write marker.
			wval = " ";
		}
		updateRegisterText(tf, val, wval);
	}

	/**
	 * Puts the pending-write arrow on the side facing the edit field: right-aligned views made by
	 * createRegViews() get " -> " in front, left-aligned ones get " <- " after. The text is set
	 * only when it differs, so a periodic refresh does not rewrite unchanged fields.
	 */
	private void updateRegisterText(JTextField tf, String val, String wval) {
		if (wval != null) {
			if (tf.getHorizontalAlignment() == SwingConstants.RIGHT)
				val = " -> " + val;
			else
				val += " <- ";
		}
		if (val.equals(tf.getText()))
			return;
		tf.setText(val);
	}

	/**
	 * The last counts seen by updateData(). A label is highlighted only on the refresh where its
	 * count changed and cleared on the next one. Nothing here resets these values between
	 * connections.
	 */
	private int errors = 0;
	private int lastEepromWrites = 0;
	
	/**
	 * Copies the connection's current state into the toolbar, the statistics bar and every panel.
	 * It returns at once while disconnected, and it holds the connection's monitor throughout, as
	 * the write handlers do, so they cannot run in the middle of a refresh. The panels must
	 * already exist, so connected() has to have run for this link.
	 */
	public void updateData() {
		if (connection == null) return;
		synchronized(connection) {

		// The link counts as working once requests outnumber errors: 10 requests with 10 errors
		// keeps the work area hidden, while 11 with 10 reveals it. Nothing here hides it again
		// later.
		boolean isFine = (connection.requestsCount > connection.errorsCount);
		if (isFine) {
			scroll.setCursor(null);
			showStaticControls(true);
		}

		// The base model and base firmware are added on a second line only when their strings are
		// non-empty.
		String base = connection.baseModel;
		lblModel.setText("<html><b>" + connection.model + "</b>" 
				+ (base.isEmpty() ? "" : "<br>(" + base + ")</html>") );
		base = connection.baseFirmware;
		lblVersion.setText("<html><b>v" + connection.firmware + "</b>" 
				+ (base.isEmpty() ? "" : "<br>BASE v" + base + "</html>") );

		// The program name is blanked when the controller reports that no program is loaded.
		lblProgName.setText(connection.modeNoProgram ? "" : 
			"<html>Программа:<br><b>" + connection.progName + "</b></html>");
		lblModeInit.setVisible(connection.modeInit);
		lblModeNoProg.setVisible(connection.modeNoProgram);
		lblModeCalibr.setVisible(connection.modeCalibration);
		btnClearMemory.setVisible(connection.modeCalibration);
		btnClearApp.setVisible(isFine);
		btnReboot.setVisible(isFine);
		lblModeStopped.setVisible(connection.modeStopped);
		lblModeFatalError.setVisible(connection.modeFatalError);
		lblModeProg.setVisible(connection.modeProgramming);
		
		lblLastCycle.setText(Integer.toString(connection.lastCycle));
		lblMaxCycle.setText(Integer.toString(connection.maxCycle));
		
		lblBaseErrorsCap.setVisible(connection.actualBaseErrors);
		lblBaseErrors.setVisible(connection.actualBaseErrors);
		lblBaseErrors.setText(" " + connection.baseErrors + " ");
		
		lblStartsCount.setText(Integer.toString(connection.startsCount));
		
		lblCpuTempCap.setVisible(connection.actualCpuTemp);
		lblCpuTemp.setVisible(connection.actualCpuTemp);
		
		lblBatteryCap.setVisible(connection.actualBattery);
		lblBattery.setVisible(connection.actualBattery);
		// With actualStack, the battery and temperature labels are reused for Stack and RAM
		// figures, scaled to whole numbers: batteryVolts 0.42 becomes "42" and cpuTemp 3.5 becomes
		// "35". Otherwise they show volts with two decimals and degrees with one.
		if (connection.actualStack) {
			lblBatteryCap.setText("    Stack: ");
			lblCpuTempCap.setText("    RAM: ");
			lblBattery.setText(Utils.FormatDouble(connection.batteryVolts * 100, 0));
			lblCpuTemp.setText(Utils.FormatDouble(connection.cpuTemp * 10, 0));
		} else {
			lblBatteryCap.setText("    Батарейка: ");
			lblCpuTempCap.setText("    Темп-ра: ");
			lblBattery.setText(Utils.FormatDouble(connection.batteryVolts, 2) + " V ");
			lblCpuTemp.setText(Utils.FormatDouble(connection.cpuTemp, 1) + " °C");
		}
		
		lblEepromWritesCap.setVisible(connection.actualEepromWrites);
		lblEepromWrites.setVisible(connection.actualEepromWrites);
		lblEepromWrites.setText(" " + connection.eepromWrites + " ");
		
		lblVxErrorsCap.setVisible(connection.actualVxInfo);
		lblVxErrors.setVisible(connection.actualVxInfo);
		lblVxErrors.setText(" " + connection.vxErrors + " ");
		
		lblVxCycleCap.setVisible(connection.actualVxInfo);
		lblVxCycle.setVisible(connection.actualVxInfo);
		lblVxCycle.setText(Integer.toString(connection.vxCycle));
		
		lblVxMaxCycleCap.setVisible(connection.actualVxInfo);
		lblVxMaxCycle.setVisible(connection.actualVxInfo);
		lblVxMaxCycle.setText(Integer.toString(connection.vxMaxCycle));
		
		// A JLabel paints no background unless it is opaque, so each highlight sets opacity
		// together with the colour, and clearing both restores the plain look.
		if (connection.baseErrors > 0) {
			lblBaseErrors.setOpaque(true);
			lblBaseErrors.setBackground(Color.MAGENTA);
		} else {
			lblBaseErrors.setOpaque(false);
			lblBaseErrors.setBackground(null);
		}
		if (connection.badBattery) {
			lblBattery.setOpaque(true);
			lblBattery.setBackground(Color.RED);
		} else {
			lblBattery.setOpaque(false);
			lblBattery.setBackground(null);
		}
		
		// The EEPROM write count is highlighted yellow for one refresh whenever it differs from
		// the previous refresh: 41 then 42 highlights, and 42 again clears it.
		if (connection.eepromWrites != lastEepromWrites) {
			lblEepromWrites.setOpaque(true);
			lblEepromWrites.setBackground(Color.YELLOW);
			lastEepromWrites = connection.eepromWrites;			
		} else {
			lblEepromWrites.setOpaque(false);
			lblEepromWrites.setBackground(null);
		}
		
		lblStatusRequests.setText(" " + Integer.toString(connection.requestsCount) + " ");
		int e = connection.errorsCount;
		lblStatusErrors.setText(" " + Integer.toString(e) + " ");
		// Request errors are highlighted red the same way, for one refresh after each change in
		// the count.
		if (e != errors) {
			errors = e;
			lblStatusErrors.setOpaque(true);
			lblStatusErrors.setBackground(Color.RED);
		} else {
			lblStatusErrors.setOpaque(false);
			lblStatusErrors.setBackground(null);
		}
		
		// Each panel's updateData() returns early while the panel is hidden, so visibility is set
		// first and a panel that appears is filled in the same pass. Port 1 is not hidden here;
		// ports 2 to 4 appear when actualRs485Count reaches 2, 3 or 4.
		pnlNetParams1.updateData();
		pnlNetParams2.setVisible(connection.actualRs485Count >= 2);
		pnlNetParams2.updateData();
		pnlNetParams3.setVisible(connection.actualRs485Count >= 3);
		pnlNetParams3.updateData();
		pnlNetParams4.setVisible(connection.actualRs485Count >= 4);
		pnlNetParams4.updateData();
		pnlModbusTcpParams.setVisible(connection.actualEthernet);
		pnlModbusTcpParams.updateData();
		pnlEthernetParams.setVisible(connection.actualEthernet);
		pnlEthernetParams.updateData();
		pnlClockParams.updateData();
		pnlPasswords.updateData();
		pnlDigitalIn.updateData();
		pnlCounter.updateData();
		pnlAnalogInConfig.setVisible(connection.actualAiCfg);
		if (connection.actualAiCfg)
			pnlAnalogInConfig.updateData();
		pnlAnalogInFilter.updateData();
		pnlAnalogInPt.updateData();
		pnlAnalogInNTC.setVisible(connection.actualAiNTC);
		if (connection.actualAiNTC)
			pnlAnalogInNTC.updateData();
		pnlAnalogTempShift.updateData();
		pnlAnalogInVolt.updateData();
		pnlAnalogOut.updateData();
		pnlDigitalOut.updateData();
		pnlFDO.setVisible(connection.actualFdoAnalog);
		if (connection.actualFdoAnalog)
			pnlFDO.updateData();
		}
	}
	
	public void loadConfig(File directory) {
	}

	/**
	 * Ignored while a connection exists. If the dialog returns null, nothing else changes.
	 * Otherwise calibration is set before the ConnectionThread is created, so the panels that
	 * connected() builds later use the mode picked in the dialog. The port description goes to the
	 * status bar and the title.
	 */
	ActionListener connect = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (connection != null) return;
			startWait();
			CommSettingsPanel comm = ConnectDialog.showDialog();
			if (comm != null) {
				calibration = comm.calibration;
				String s = comm.getDescr();
				lblStatusPort.setText(s);
				setTitle(TITLE + " - " + s + (calibration ? " - КАЛИБРОВКА" : ""));
				connection = new ConnectionThread(Main.frameInstance(), comm);
			}
		}
	};

	/**
	 * Stops the link only; the frame returns to the intro card when disconnected() is called.
	 */
	ActionListener disconnect = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			closeConnection();
		}
	};	
	
	/**
	 * Asks before erasing the controller's memory. After sending the command, it tells the user
	 * that erasing takes about 15 seconds and that the controller then restarts with factory port
	 * settings. The dialogs have a null parent, so they are centred on the screen rather than over
	 * the frame.
	 */
	ActionListener clearMemory = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (JOptionPane.showConfirmDialog(null,
					"<html>После стирания памяти, контроллер вернется к заводским настройкам.<br>"
					+ "Калибровка входов/выходов сохранится.<br>"
					+ "Стереть всю память?</html>",
					"Внимание", JOptionPane.YES_NO_OPTION
					) == JOptionPane.YES_OPTION) {
				// the link may have dropped while the question was open
				if (connection == null) return;
				connection.clearMemory();
				JOptionPane.showMessageDialog(null,
						"<html>Очистка памяти занимает примерно 15 секунд.<br>"
						+ "После очистки контроллер перезапустится с заводскими параметрами портов.</html>");
			}
		}
	};
	
	ActionListener reboot = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (JOptionPane.showConfirmDialog(null,
					"<html>Перезапустить контроллер?</html>",
					"Внимание", JOptionPane.YES_NO_OPTION
					) == JOptionPane.YES_OPTION) {
				// As in the memory handler, the link may have been closed while the question was
				// open, so the null check comes after the answer.
				if (connection == null) return;
				connection.rebootController();
			}
		}
	};
	
	/**
	 * Asks before deleting the controller's program; the command is sent only if the link still
	 * exists after the answer.
	 */
	ActionListener clearApp = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent ae) {
			if (JOptionPane.showConfirmDialog(null,
					"<html>Стереть программу?</html>",
					"Внимание", JOptionPane.YES_NO_OPTION
					) == JOptionPane.YES_OPTION) {
				if (connection == null) return;
				connection.clearApp();
			}
		}
	};
	
	/**
	 * Key handler that steps a register from its edit field. Up and Down change it by 1, or by 10
	 * with Ctrl held, and Escape clears the field.
	 */
	class UpDownHandler extends KeyAdapter {
		private final ConnectionThread.Register reg;
		private final JTextField tf;
		
		public UpDownHandler(ConnectionThread.Register reg, JTextField tf) {
			this.reg = reg;
			this.tf = tf;
		}
		
		/**
		 * Starts from the typed number when the text yields a non-negative value (the fallback
		 * default here is -1); otherwise it starts from the pending write value or the last read
		 * value. Results outside 0 to 1023 are dropped: 1020 with Ctrl+Up would be 1030, so
		 * nothing happens. A valid result is written at once and echoed into the field, so the
		 * next press continues from it.
		 */
		private void incRegValue(int inc) {
			if (connection == null) return;
			synchronized(connection) {
				// A register whose read is not good is never stepped.
				if (!reg.isGood()) return;
				int value = Utils.StringToIntDef(tf.getText(), -1);
                if (value < 0)
                	value = reg.needWrite ? reg.valueToWrite : reg.getValue();
                value += inc;
                if (value < 0 || value > 1023) return;
                connection.writeRegister(reg, value, false);
                tf.setText(Integer.toString(value));
			}
		}
		
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_UP)
				incRegValue(e.isControlDown() ? 10 : 1);
			if (e.getKeyCode() == KeyEvent.VK_DOWN)
				incRegValue(e.isControlDown() ? -10 : -1);
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				tf.setText("");
		}
	}
	
	@Override
	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Stops the link, then switches to EXIT_ON_CLOSE so this close event ends the application. It
	 * also records under PROP_MAXIMIZE whether the frame was maximized; only the fully maximized
	 * state counts, so a frame maximized in one direction stores false.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		closeConnection();
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		Main.props.saveBool(PROP_MAXIMIZE, getExtendedState() == JFrame.MAXIMIZED_BOTH);
	}
	
	/**
	 * Asks the thread to stop, then waits up to 3 seconds on its monitor if it still reports
	 * running. wait() releases the monitor, so the thread can take the lock while finishing. The
	 * call returns when notified or when the time runs out, and an interrupt just ends the wait.
	 * The field itself is not cleared here.
	 */
	private void closeConnection() {
		if (connection == null) return;
		connection.stop();
		synchronized(connection) {
			try {
				if (connection.isRunning())
					connection.wait(3000);
			} catch (InterruptedException e1) {
			}
		}
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	static JButton createButton(String text, ActionListener action) {
		JButton btn = new JButton(text);
		btn.addActionListener(action);
		return btn;
	}
	
	/**
	 * Read-only and not focusable, so Tab moves only between edit fields and combos.
	 */
	private static JTextField createRegView(int width) {
		JTextField res = new JTextField(width);
		res.setEditable(false);
		res.setFocusable(false);
		return res;
	}
	
	/**
	 * Edit field with an EnterHandler attached, built from onEnter and the field itself. The write
	 * helpers compare an event's source with a field so they can write just that one.
	 */
	private static JTextField createRegEdit(int width, final ActionListener onEnter) {
		JTextField res = new JTextField(width);
		res.addKeyListener(new EnterHandler(onEnter, res));
		return res;
	}
	
	/**
	 * Index 0 of every option array is an empty entry meaning "no change". Write handlers turn the
	 * selection into a value by subtracting 1 or by using the index directly, reject the empty
	 * entry through the range check, and then select index 0 again.
	 */
	static RegComboBox createRegCombo(String[] items, final KeyListener onEnter) {
		RegComboBox res = new RegComboBox(items);
		res.addKeyListener(onEnter);
		res.setSelectedIndex(0);
		return res;
	}
	
	/**
	 * Writes only when min <= value <= max and silently does nothing otherwise, which is how an
	 * untouched combo is skipped. For example, the speed combo at index 0 yields -1 and fails min
	 * 0, while index 5 yields 4 and is written. Callers must already have checked connection for
	 * null.
	 */
	private void writeReg(ConnectionThread.Register reg, int value, int min, int max) {
		writeReg(reg, value, min, max, false);
	}
	
	/**
	 * autoclear is passed unchanged to ConnectionThread.writeRegister.
	 */
	private void writeReg(ConnectionThread.Register reg, int value, int min, int max, boolean autoclear) {
		if (value < min || value > max) return;
		connection.writeRegister(reg, value, autoclear);
	}

	private void writeRegFromTF(ConnectionThread.Register reg, JTextField field, int scale, int min, int max, JTextField source) {
		writeRegFromTF(reg, field, scale, min, max, source, false);
	}

	/**
	 * When source is a field other than this one, nothing happens. So pressing Enter in one edit
	 * field writes only that field's register, while a button, which passes null, writes every
	 * field. Values outside min to max are silently dropped.
	 */
	private void writeRegFromTF(ConnectionThread.Register reg, JTextField field, int scale, int min, int max, JTextField source, boolean autoclear) {
		if (source != null && source != field) return;
		int value;
		if (reg.isHex()) {
			try {
				// Hex registers parse the text in base 16, e.g. "ff" gives 255; the field is not
				// cleared on this path.
				value = Integer.parseInt(field.getText(), 16);
			} catch (Exception e) {
				// min - 1 fails the range check below for every range used here, so unparsable hex
				// text writes nothing.
				value = min - 1;
			}
		} else {
			double dVal = Utils.StringToDouble(field.getText());
			// Decimal input is cleared before parsing, so even rejected input disappears. The
			// value is scaled by scale and rounded. For example, "2.5" with scale 100 becomes 250,
			// and "-1.5" with scale 10 becomes -15.
			field.setText("");
			// A NaN result stops before any write.
			if (Double.isNaN(dVal)) return;
			value = Utils.Round(dVal * scale);
		}
		if (value < min || value > max) return;
		connection.writeRegister(reg, value, autoclear);
	}

	/**
	 * Writes a 32-bit counter from one field as two registers. Text that does not parse leaves
	 * value at -1. Values outside 0 to 0xffffffff are rejected after the field has been cleared,
	 * so bad input also disappears.
	 */
	private void writeRegFromTF32(ConnectionThread.Register reg1, ConnectionThread.Register reg2, JTextField field, JTextField source) {
		if (source != null && source != field) return;
		long value = -1;
		try {
			value = Long.parseLong(field.getText());
		} catch (Exception e) {
		}
		field.setText("");
		if (value < 0 || value > 0xffffffffL) return;
		// The high word goes to reg1 and the low word to reg2: 70000 splits into (70000 &
		// 0xffff0000) >> 16 = 1 and 70000 & 0xffff = 4464. Each half is written by its own
		// writeRegister call.
		connection.writeRegister(reg1, (int) ((value & 0xffff0000L) >> 16), false);
		connection.writeRegister(reg2, (int) (value & 0xffffL), false);
	}

	/**
	 * View fields made in arrays are right-aligned, so their pending-write marker is the " -> "
	 * prefix.
	 */
	private static JTextField[] createRegViews(int count, int width) {
		JTextField[] res = new JTextField[count];
		for (int i = 0; i < count; i++) {
			res[i] = createRegView(width);
			res[i].setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return res;
	}
	
	private static JTextField[] createRegEdits(int count, int width, ActionListener action) {
		JTextField[] res = new JTextField[count];
		for (int i = 0; i < count; i++) {
			res[i] = createRegEdit(width, action);
		}
		return res;
	}
	
	/**
	 * Steps a target edit field by step; the calibration W fields use it. It starts from the
	 * target's text, or from the source view's text when the target yields no non-negative number,
	 * then clamps to 0..0xffff. Only a start value above zero is stepped: an empty target with
	 * source "512" and step -1 gives "511". Focus then moves to the target so Enter can write it.
	 */
	class IncAction implements ActionListener {
		final JTextField src;
		final JTextField tgt;
		final int step;
		
		IncAction(JTextField src, JTextField tgt, int step) {
			this.src = src;
			this.tgt = tgt;
			this.step = step;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			int val = Utils.StringToIntDef(tgt.getText(), -1);
			if (val < 0) {
				val = Utils.StringToIntDef(src.getText(), -1);
			}
			if (val > 0) {
				val += step;
				if (val < 0) val = 0;
				if (val > 0xffff) val = 0xffff;
				tgt.setText(Integer.toString(val));
			}
			tgt.requestFocusInWindow();
		}
	};
	
	/**
	 * Copies the source view, here the current ADC reading, into the set field and focuses it so
	 * Enter writes it.
	 */
	class CopyAction implements ActionListener {
		final JTextField src;
		final JTextField tgt;
		
		CopyAction(JTextField src, JTextField tgt) {
			this.src = src;
			this.tgt = tgt;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			tgt.setText(src.getText());
			tgt.requestFocusInWindow();
		}
	};
	
	void resetTF(JTextField[] tf) {
		for (int i = 0; i < tf.length; i++)
			tf[i].setText("");
	}
	
	/**
	 * Voltage inputs. The panel builds 14 rows and hides those beyond actualAiCount. In
	 * calibration mode each row also shows the raw ADC value, the stored calibration value and an
	 * edit field with a copy button. Register positions depend on count and on whether NTC inputs
	 * exist, because the Pt1000 and NTC blocks come first in both arrays.
	 */
	class AInputsVoltPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				int count = connection.actualAiCount;
				// Voltage calibration follows the Pt1000 R1 and R2 blocks and, when present, the
				// two NTC blocks. With 8 inputs it starts at hregsCal[32] with NTC and at
				// hregsCal[16] without.
				int offs = connection.actualAiNTC ? count * 4 : count * 2;
				JTextField tf = e != null ? (e.getSource() instanceof JTextField ?
						(JTextField) e.getSource() : null) : null;
				for (int i = 0; i < count; i++) {
					writeRegFromTF(connection.hregsCal[offs + i], tfSetVolt[i], 
							1, 0, 65535, tf);
				}
				// Inside this inner class, updateData() means the panel's own refresh, so only
				// this panel is redrawn after writing.
				updateData();
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JButton btn1[] = new JButton[14];
		/**
		 * Field initializers read calibration when the panel is constructed, so the value view is
		 * 4 columns wide in calibration mode and 8 otherwise.
		 */
		JTextField tfVoltage[] = createRegViews(14, calibration ? 4 : 8);
		JTextField tfADCVolt[] = createRegViews(14, 5);
		JTextField tfCalVolt[] = createRegViews(14, 10);
		JTextField tfSetVolt[] = createRegEdits(14, 5, writeData);
		JLabel lblJumpers = jumpersImage("volts.png", 
				"Положение перемычек для измерения напряжения");
		
		public AInputsVoltPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Ан. входы 0-10 В"));

			if (calibration)
				add(new JLabel("<html><b>U =  10 В</b></html>"), "skip 3, span 3, al center, wrap");
			add(lblJumpers, "al left, hidemode 2");
			add(new JLabel("Напр., В"), calibration ? "al center" : "al center, wrap");
			if (calibration) {
				add(new JLabel("АЦП"), "al center");
				add(new JLabel("Калибровка U"), "span 3, al right, wrap");
			}
			for (int i = 0; i < 14; i++) {
				labels[i] = new JLabel("AI" + (i + 1) + ": ");
				add(labels[i], "al right, hidemode 3");
				add(tfVoltage[i], calibration ? "hidemode 3" : "wrap, hidemode 3");
				if (calibration) {
					add(tfADCVolt[i], "hidemode 3");
					add(tfCalVolt[i], "hidemode 3");
					add(tfSetVolt[i], "hidemode 3");
					btn1[i] = createButton("<-", new CopyAction(tfADCVolt[i], tfSetVolt[i]));
					add(btn1[i], "wrap, hidemode 3");
				}
			}
			if (calibration) {
				add(createButton("Записать", writeData), "span, al right");
			}
		}
		
		public void reset() {
			resetTF(tfSetVolt);
		}
			
		public void updateData() {
			// Hidden panels skip the refresh. connection is used without a null check, so this
			// relies on callers having checked it, as MainFrame.updateData() and the write
			// handlers do.
			if (!isVisible()) return;
			
			lblJumpers.setVisible(connection.actualJumpers);
			
			int count = connection.actualAiCount;
			for (int i = 0; i < 14; i++) {
				boolean v = (i < count);
				labels[i].setVisible(v);
				tfVoltage[i].setVisible(v);
				tfADCVolt[i].setVisible(v);
				tfCalVolt[i].setVisible(v);
				tfSetVolt[i].setVisible(v);
				// Copy buttons exist only in calibration mode; otherwise the array holds nulls.
				if (btn1[i] != null) btn1[i].setVisible(v);
			}
			for (int i = 0; i < count; i++) {
				// Read offsets in iregs52xx are: raw ADC at 0, Pt1000 temperatures at count, NTC
				// temperatures at 2*count when present, then voltages. With 8 inputs the voltages
				// start at 24 with NTC and at 16 without.
				int offs = connection.actualAiNTC ? count * 3 : count * 2;
				updateRegister(tfVoltage[i], connection.iregs52xx[offs + i], 100, 2, false);
			}
			if (calibration) {
				for (int i = 0; i < count; i++) {
					updateRegister(tfADCVolt[i], connection.iregs52xx[0 + i], 1, 0, false);
				}
				for (int i = 0; i < count; i++) {
					int offs = connection.actualAiNTC ? count * 4 : count * 2;
					updateRegister(tfCalVolt[i], connection.hregsCal[offs + i], 1, 0, false);
				}
			}
		}	
	};
	
	/**
	 * Per-input temperature corrections, stored in hregs61xx in tenths of a degree and limited to
	 * ±10.0 °C.
	 */
	class AInputsTempShiftPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				int count = connection.actualAiCount;
				// The first actualFdoCount entries of hregs61xx belong to the FDO when
				// actualFdoAnalog is set (FDOPanel writes its mode at index 0). With 8 inputs and
				// one such FDO, corrections sit at 1 to 8, filters at 9 to 16 and input types at
				// 17 to 24.
				int offs = connection.actualFdoAnalog ? connection.actualFdoCount : 0;
				JTextField tf = e != null ? (e.getSource() instanceof JTextField ?
						(JTextField) e.getSource() : null) : null;
				for (int i = 0; i < count; i++) {
					// Scale 10 and range -100..100 mean "-2.5" is written as -25 and anything
					// beyond ±10.0 is dropped; the view divides by 10 again and shows one decimal.
					writeRegFromTF(connection.hregs61xx[offs + i], tfSetdT[i], 
							10, -100, 100, tf);
				}
				updateData();
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JTextField tfdT[] = createRegViews(14, 6);
		JTextField tfSetdT[] = createRegEdits(14, 5, writeData);
		
		public AInputsTempShiftPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Поправки температур"));

			add(new JLabel("dT, °C"), "al center, span, wrap");
			for (int i = 0; i < 14; i++) {
				labels[i] = new JLabel("AI" + (i + 1) + ": ");
				add(labels[i], "al right, hidemode 3");
				add(tfdT[i], "hidemode 3");
				add(tfSetdT[i], "wrap, hidemode 3");
			}
			add(createButton("Записать", writeData), "span, al right");
		}
		
		public void updateData() {
			if (!isVisible()) return;
			
			int count = connection.actualAiCount;
			int offs = connection.actualFdoAnalog ? connection.actualFdoCount : 0;
			for (int i = 0; i < 14; i++) {
				boolean v = (i < count);
				labels[i].setVisible(v);
				tfdT[i].setVisible(v);
				tfSetdT[i].setVisible(v);
			}
			for (int i = 0; i < count; i++) {
				updateRegister(tfdT[i], connection.hregs61xx[offs + i], 10, 1, false);
			}
		}	
	};
	
	/**
	 * NTC inputs. Temperatures come from iregs52xx at 2*count, in tenths of a degree. In
	 * calibration mode the R1 and R-infinity values come from hregsCal at 2*count and 3*count,
	 * after the Pt1000 pair.
	 */
	class AInputsNTCPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				int count = connection.actualAiCount;
				JTextField tf = e != null ? (e.getSource() instanceof JTextField ?
						(JTextField) e.getSource() : null) : null;
				for (int i = 0; i < count; i++) {
					// Both calibration values of each input are written in one pass; when the
					// event comes from a field, only the matching field is written.
					writeRegFromTF(connection.hregsCal[count * 2 + i], tfSetR1NTC[i], 
							1, 0, 65535, tf);
					writeRegFromTF(connection.hregsCal[count * 3 + i], tfSetR2NTC[i], 
							1, 0, 65535, tf);
				}
				updateData();
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JButton btn1[] = new JButton[14];
		JButton btn2[] = new JButton[14];
		JTextField tfTempNTC[] = createRegViews(14, calibration ? 4 : 8);
		JTextField tfADCNTC[] = createRegViews(14, 5);
		JTextField tfR1NTC[] = createRegViews(14, 10);
		JTextField tfR2NTC[] = createRegViews(14, 10);
		JTextField tfSetR1NTC[] = createRegEdits(14, 5, writeData);
		JTextField tfSetR2NTC[] = createRegEdits(14, 5, writeData);
		
		JLabel lblJumpers = jumpersImage("ntc.png", 
				"Положение перемычек для датчика NTC");

		public AInputsNTCPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Ан. входы NTC 10k"));

			if (calibration) {
				add(new JLabel("<html><b>R1 =  842,7 Ом</b> (&gt;105 °C)</html>"), "skip 3, span 3, al center");
				add(new JLabel("<html><b>R" + "\u221E" + "</b> (&lt;-40 °C)</html>"), "skip 1, span 3, al center, wrap");
			}
			add(lblJumpers, "al left, hidemode 2");
			add(new JLabel("Темп., °C"), calibration ? "al center" : "al center, wrap");
			if (calibration) {
				add(new JLabel("АЦП"), "al center");
				add(new JLabel("Калибровка R1"), "span 3, al right");
				add(new JLabel("Калибровка R" + "\u221E"), "span 4, al right, wrap");
			}
			for (int i = 0; i < 14; i++) {
				labels[i] = new JLabel("AI" + (i + 1) + ": ");
				add(labels[i], "al right, hidemode 3");
				add(tfTempNTC[i], calibration ? "hidemode 3" : "wrap, hidemode 3");
				if (calibration) {
					add(tfADCNTC[i], "hidemode 3");
					add(tfR1NTC[i], "hidemode 3");
					add(tfSetR1NTC[i], "hidemode 3");
					btn1[i] = createButton("<-", new CopyAction(tfADCNTC[i], tfSetR1NTC[i]));
					add(btn1[i], "");
					add(tfR2NTC[i], "skip 1, hidemode 3");
					add(tfSetR2NTC[i], "");
					btn2[i] = createButton("<-", new CopyAction(tfADCNTC[i], tfSetR2NTC[i]));
					add(btn2[i], "wrap, hidemode 3");
				}
			}
			if (calibration) {
				add(createButton("Записать", writeData), "span, al right");
			}
		}
		
		public void updateData() {
			if (!isVisible()) return;
			
			lblJumpers.setVisible(connection.actualJumpers);
			
			int count = connection.actualAiCount;
			for (int i = 0; i < 14; i++) {
				boolean v = (i < count);
				labels[i].setVisible(v);
				tfTempNTC[i].setVisible(v);
				tfADCNTC[i].setVisible(v);
				tfR1NTC[i].setVisible(v);
				tfSetR1NTC[i].setVisible(v);
				if (btn1[i] != null) btn1[i].setVisible(v);
				tfR2NTC[i].setVisible(v);
				tfSetR2NTC[i].setVisible(v);
				if (btn2[i] != null) btn2[i].setVisible(v);
			}
			for (int i = 0; i < count; i++) {
				updateRegister(tfTempNTC[i], connection.iregs52xx[count * 2 + i], 10, 1, false);
			}
			if (calibration) {
				for (int i = 0; i < count; i++) {
					updateRegister(tfADCNTC[i], connection.iregs52xx[0 + i], 1, 0, false);
				}
				for (int i = 0; i < count; i++) {
					updateRegister(tfR1NTC[i], connection.hregsCal[count * 2 + i], 1, 0, false);
					updateRegister(tfR2NTC[i], connection.hregsCal[count * 3 + i], 1, 0, false);
				}
			}
		}	
	};
	
	/**
	 * Pt1000 inputs. Temperatures come from iregs52xx at count, in tenths of a degree. The R1 and
	 * R2 calibration values are the first two hregsCal blocks, hregsCal[i] and hregsCal[count +
	 * i].
	 */
	class AInputsPtPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				int count = connection.actualAiCount;
				JTextField tf = e != null ? (e.getSource() instanceof JTextField ?
						(JTextField) e.getSource() : null) : null;
				for (int i = 0; i < count; i++) {
					writeRegFromTF(connection.hregsCal[0 + i], tfSetR1Pt[i], 
							1, 0, 65535, tf);
					writeRegFromTF(connection.hregsCal[count + i], tfSetR2Pt[i], 
							1, 0, 65535, tf);
				}
				updateData();
				}
			}
		};
		
		JLabel labels[] = new JLabel[14];
		JButton btn1[] = new JButton[14];
		JButton btn2[] = new JButton[14];
		JTextField tfTempPt[] = createRegViews(14, calibration ? 4 : 8);
		JTextField tfADCPt[] = createRegViews(14, 5);
		JTextField tfR1Pt[] = createRegViews(14, 10);
		JTextField tfR2Pt[] = createRegViews(14, 10);
		JTextField tfSetR1Pt[] = createRegEdits(14, 5, writeData);
		JTextField tfSetR2Pt[] = createRegEdits(14, 5, writeData);
		
		JLabel lblJumpers = jumpersImage("pt1000.png", 
				"Положение перемычек для датчика Pt1000");

		public AInputsPtPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Ан. входы Pt1000"));
			
			if (calibration) {
				add(new JLabel("<html><b>R1 =  842,7 Ом</b> (-40 °C)</html>"), "skip 3, span 3, al center");
				add(new JLabel("<html><b>R2 = 1535,8 Ом</b> (140 °C)</html>"), "skip 1, span 3, al center, wrap");
			}
			add(lblJumpers, "al left, hidemode 2");
			add(new JLabel("Темп., °C"), calibration ? "al center" : "al center, wrap");
			if (calibration) {
				add(new JLabel("АЦП"), "al center");
				add(new JLabel("Калибровка R1"), "span 3, al right");
				add(new JLabel("Калибровка R2"), "span 4, al right, wrap");
			}
			for (int i = 0; i < 14; i++) {
				labels[i] = new JLabel("AI" + (i + 1) + ": ");
				add(labels[i], "al right, hidemode 3");
				add(tfTempPt[i], calibration ? "hidemode 3" : "wrap, hidemode 3");
				if (calibration) {
					add(tfADCPt[i], "hidemode 3");
					add(tfR1Pt[i], "hidemode 3");
					add(tfSetR1Pt[i], "hidemode 3");
					btn1[i] = createButton("<-", new CopyAction(tfADCPt[i], tfSetR1Pt[i]));
					add(btn1[i], "hidemode 3");
					add(tfR2Pt[i], "skip 1, hidemode 3");
					add(tfSetR2Pt[i], "hidemode 3");
					btn2[i] = createButton("<-", new CopyAction(tfADCPt[i], tfSetR2Pt[i]));
					add(btn2[i], "wrap, hidemode 3");
				}
			}
			if (calibration) {
				add(createButton("Записать", writeData), "span, al right");
			}
		}
		
		public void updateData() {
			if (!isVisible()) return;
			
			lblJumpers.setVisible(connection.actualJumpers);
			
			int count = connection.actualAiCount;
			for (int i = 0; i < 14; i++) {
				boolean v = (i < count);
				labels[i].setVisible(v);
				tfTempPt[i].setVisible(v);
				tfADCPt[i].setVisible(v);
				tfR1Pt[i].setVisible(v);
				tfSetR1Pt[i].setVisible(v);
				if (btn1[i] != null) btn1[i].setVisible(v);
				tfR2Pt[i].setVisible(v);
				tfSetR2Pt[i].setVisible(v);
				if (btn2[i] != null) btn2[i].setVisible(v);
			}
			for (int i = 0; i < count; i++) {
				// A raw reading of 235 with divisor 10 and one decimal shows as "23.5".
				updateRegister(tfTempPt[i], connection.iregs52xx[count + i], 10, 1, false);
			}
			if (calibration) {
				for (int i = 0; i < count; i++) {
					updateRegister(tfADCPt[i], connection.iregs52xx[0 + i], 1, 0, false);
				}
				for (int i = 0; i < count; i++) {
					updateRegister(tfR1Pt[i], connection.hregsCal[0 + i], 1, 0, false);
					updateRegister(tfR2Pt[i], connection.hregsCal[count + i], 1, 0, false);
				}
			}
		}	
	};
	
	/**
	 * Chooses each input's signal type, stored in hregs61xx after the corrections and the filters.
	 */
	class AInputsConfigPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				int count = connection.actualAiCount;
				// Type registers follow the FDO entries, the corrections and the filters, hence 2
				// * count plus the FDO entries.
				int offs = count * 2 + (connection.actualFdoAnalog ? connection.actualFdoCount : 0);
				RegComboBox cmb = e != null ? (e.getSource() instanceof RegComboBox ?
						(RegComboBox) e.getSource() : null) : null;
				for (int i=0; i<count; i++) {
					// A combo event writes just that input; any other source, or a null event,
					// writes all inputs. The selection minus 1 gives 0 for Pt1000 and 1 for 0-10
					// V, and the empty entry gives -1, which is skipped. Each combo is reset to
					// the empty entry afterwards, even when nothing was written.
					if (cmb == null || cmb == cbxSetType[i]) {
						writeReg(connection.hregs61xx[offs + i], 
								cbxSetType[i].getSelectedIndex() - 1, 0, 1);
						cbxSetType[i].setSelectedIndex(0);
					}
				}
				}
			}
		};

		/**
		 * The same EnterHandler instance is attached to every type combo, built with the write
		 * action and no source field.
		 */
		EnterHandler enter = new EnterHandler(write, null);
		/**
		 * The "all" buttons only preselect combos; nothing is sent until Write is pressed or Enter
		 * triggers the write action.
		 */
		ActionListener allPt = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < connection.actualAiCount; i++)
					cbxSetType[i].setSelectedIndex(1);
			}
		};
		ActionListener allVolts = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < connection.actualAiCount; i++)
					cbxSetType[i].setSelectedIndex(2);
			}
		};
		JLabel labels[] = new JLabel[14];
		JTextField tfType[] = createRegViews(14, 6);
		RegComboBox cbxSetType[] = new RegComboBox[14];
		
		public AInputsConfigPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Конфигурация входов"));
			add(new JLabel("Тип сигнала"), "al center, span, wrap");
			for (int i = 0; i < 14; i++) {
				labels[i] = new JLabel("AI" + (i + 1) + ": ");
				add(labels[i], "al right, hidemode 3");
				add(tfType[i], "hidemode 3");
				cbxSetType[i] = createRegCombo(AI_TYPE, enter);
				add(cbxSetType[i], "wrap, hidemode 3");
			}
			JPanel pnlBottomBtns = new JPanel(new MigLayout("", "", ""));
			pnlBottomBtns.add(createButton("Все Pt1000", allPt), "al left");
			pnlBottomBtns.add(createButton("Записать", write), "wrap, al right");
			pnlBottomBtns.add(createButton("Все 0-10 V", allVolts), "al left");
			add(pnlBottomBtns, "span, al right, newline");
		}
		
		public void updateData() {
			if (!isVisible()) return;
			int count = connection.actualAiCount;
			int offs = count * 2 + (connection.actualFdoAnalog ? connection.actualFdoCount : 0);
			for (int i = 0; i < 14; i++) {
				boolean v = (i < count);
				labels[i].setVisible(v);
				tfType[i].setVisible(v);
				cbxSetType[i].setVisible(v);
			}
			for (int i = 0; i < count; i++) {
				updateRegister(tfType[i], connection.hregs61xx[offs + i], 1, 0, false);
				// The raw type number read back is replaced by its name, shifted by one past the
				// empty entry: 0 shows "Pt1000" and 1 shows "0...10 V". Other numbers stay as
				// digits.
				int ix = Utils.StringToIntDef(tfType[i].getText(), -1);
				if (ix >= 0 && ix < AI_TYPE.length - 1)
					tfType[i].setText(AI_TYPE[ix + 1]);
			}
		}
	};
	
	/**
	 * Filter coefficient per input, accepted from 0 to 10000 and stored in hregs61xx after the
	 * temperature corrections.
	 */
	class AInputsFilterPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				int count = connection.actualAiCount;
				// Filters follow the FDO entries and the corrections, so their offset is count
				// plus the FDO entries.
				int offs = connection.actualAiCount + (connection.actualFdoAnalog ? connection.actualFdoCount : 0);
				JTextField tf = e != null ? (e.getSource() instanceof JTextField ?
						(JTextField) e.getSource() : null) : null;
				for (int i=0; i<count; i++) {
					writeRegFromTF(connection.hregs61xx[offs + i], 
							tfSetFlt[i], 1, 0, 10000, tf);
				}
				updateData();
				}
			}
		};

		JLabel labels[] = new JLabel[14];
		JTextField tfFlt[] = createRegViews(14, 6);
		JTextField tfSetFlt[] = createRegEdits(14, 5, writeData);
		
		public AInputsFilterPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Фильтры ан. входов"));
			JLabel lbl = new JLabel("К-т фильтрации");
			lbl.setToolTipText("Коэффициент фильтрации - это количество циклов, в течении которых усредняется значение АЦП");
			add(lbl, "al center, span, wrap");
			for (int i = 0; i < 14; i++) {
				labels[i] = new JLabel("AI" + (i + 1) + ": ");
				add(labels[i], "al right, hidemode 3");
				add(tfFlt[i], "hidemode 3");
				add(tfSetFlt[i], "wrap, hidemode 3");
			}
			add(createButton("Записать", writeData), "span, al right");
		}
		
		public void updateData() {
			if (!isVisible()) return;
			int count = connection.actualAiCount;
			int offs = connection.actualAiCount + (connection.actualFdoAnalog ? connection.actualFdoCount : 0);
			for (int i = 0; i < 14; i++) {
				boolean v = (i < count);
				labels[i].setVisible(v);
				tfFlt[i].setVisible(v);
				tfSetFlt[i].setVisible(v);
			}
			for (int i = 0; i < count; i++) {
				updateRegister(tfFlt[i], connection.hregs61xx[offs + i], 1, 0, false);
			}
		}
	};
	
	/**
	 * Analog outputs: setpoints live in hregs50xx. In calibration mode each row adds the DAC
	 * reading, the W calibration value and +/- stepping buttons.
	 */
	class AOutputsPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				int count = connection.actualAoCount;
				// W calibration follows the input calibration blocks in hregsCal: with 8 inputs it
				// starts at 40 with NTC and at 24 without.
				int offsW = connection.actualAiNTC ? connection.actualAiCount * 5 : connection.actualAiCount * 3;
				JTextField tf = e != null ? (e.getSource() instanceof JTextField ?
						(JTextField) e.getSource() : null) : null;
				for (int i = 0; i < count; i++) {
					// Setpoints are volts scaled by 100 and limited to 0..1000, so "7.5" is
					// written as 750 and "12" is dropped; the view divides by 100 again.
					writeRegFromTF(connection.hregs50xx[0 + i], tfSetOut[i], 100, 0, 1000, tf);
					if (calibration) {
						writeRegFromTF(connection.hregsCal[offsW + i], tfSetW[i], 1, 0, 65535, tf);
					}
				}
				updateData();
				}
			}
		};

		JTextField tfOut[] = createRegViews(6, 10);
		JTextField tfDAC[] = createRegViews(6, 5);
		JTextField tfW[] = createRegViews(6, 10);
		JTextField tfSetW[] = createRegEdits(6, 5, writeData);
		JTextField tfSetOut[] = createRegEdits(6, 5, writeData);
		JLabel labels[] = new JLabel[6];
		JButton[] btnPlus = new JButton[6];
		JButton[] btnMinus = new JButton[6];
		
		/**
		 * These buttons only fill the edit fields; the Write button sends them.
		 */
		ActionListener all10 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < connection.actualAoCount; i++)
					tfSetOut[i].setText("10");
			}
		};
		ActionListener all0 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < connection.actualAoCount; i++)
					tfSetOut[i].setText("0");
			}
		};
		

		public AOutputsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Аналоговые выходы"));
			
			add(new JLabel("Напряжение, В"), "skip 1, span 2, al left");
			if (calibration) {
				add(new JLabel("ЦАП"), "span 1, al right");
				add(new JLabel("Калибовка W"), "span 2, al right, wrap");
			}
			for (int i = 0; i < 6; i++) {
				labels[i] = new JLabel("AO" + (i + 1) + ": ");
				add(labels[i], calibration ? "al right, hidemode 3" : "al right, newline, hidemode 3");
				add(tfOut[i], "hidemode 3");
				add(tfSetOut[i], "hidemode 3");
				if (calibration) {
					add(tfDAC[i], "hidemode 3");
					add(tfW[i], "hidemode 3");
					add(tfSetW[i], "hidemode 3");
					// Stepping starts from the pending set value, or from the current W value when
					// the set field is empty, so repeated presses keep moving the same field.
					btnPlus[i] = createButton("+", new IncAction(tfW[i], tfSetW[i], +1));
					btnMinus[i] = createButton("-", new IncAction(tfW[i], tfSetW[i], -1));
					add(btnPlus[i], "hidemode 3");
					add(btnMinus[i], "wrap, hidemode 3");
				}
			}
			JPanel pnlBottomBtns = new JPanel(new MigLayout("", "", ""));
			pnlBottomBtns.add(createButton("Все 10", all10), "");
			pnlBottomBtns.add(createButton("Все 0", all0), "");
			pnlBottomBtns.add(createButton("Записать", writeData), "");
			add(pnlBottomBtns, calibration ? "span, al right" : "span, al right, newline");
		}
		
		public void updateData() {
			if (!isVisible()) return;
			int count = connection.actualAoCount;
			
			for (int i = 0; i < 6; i++) {
				boolean v = (i < count);
				tfOut[i].setVisible(v);
				tfDAC[i].setVisible(v);
				tfW[i].setVisible(v);
				tfSetW[i].setVisible(v);
				tfSetOut[i].setVisible(v);
				labels[i].setVisible(v);
				if (btnPlus[i] != null) btnPlus[i].setVisible(v);
				if (btnMinus[i] != null) btnMinus[i].setVisible(v);
			}
			for (int i = 0; i < count; i++) {
				updateRegister(tfOut[i], connection.hregs50xx[0 + i], 100, 2, false);
			}
			for (int i = 0; i < count; i++) {
				// DAC readings in iregs52xx follow the input blocks: they start at index 32 for 8
				// inputs with NTC and at 24 without.
				int offs = connection.actualAiNTC ? connection.actualAiCount * 4 : connection.actualAiCount * 3;
				updateRegister(tfDAC[i], connection.iregs52xx[offs + i], 1, 0, false);
			}
			for (int i = 0; i < count; i++) {
				int offs = connection.actualAiNTC ? connection.actualAiCount * 5 : connection.actualAiCount * 3;
				updateRegister(tfW[i], connection.hregsCal[offs + i], 1, 0, false);
			}
		}
	};
	
	/**
	 * Digital outputs. Rows 0 to 9 are relays DO1–DO10, and rows 10 and 11 are FDO1 and FDO2.
	 * Relays use coils from 0 to relayCount, and the FDO coils follow right after them in coils,
	 * not at index 10.
	 */
	class DOutputsPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		JTextField tfCoils[] = createRegViews(12, 7);
		JButton btnOut[] = new JButton[12];
		JLabel lblOut[] = new JLabel[12];
		

		public DOutputsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Дискретные выходы"));
			
			for (int i = 0; i < tfCoils.length; i++) {
				if (i < 10)
					lblOut[i] = new JLabel("DO" + (i + 1));
				else
					lblOut[i] = new JLabel("FDO" + (i + 1 - 10));
				add(lblOut[i], "al right, hidemode 3");
				add(tfCoils[i], "hidemode 3");
				// Rows 0–9 toggle relay coils by their own index; rows 10–11 toggle FDO coils
				// counted from the end of the relays.
				JButton btn  = new JButton("1/0");
				if (i < 10)
					btn.addActionListener(new DOAction(i));
				else
					btn.addActionListener(new FDOAction(i - 10));
				add(btn, "wrap, hidemode 3");
				btnOut[i] = btn;
			}
			
			JPanel pnlBottomBtns = new JPanel(new MigLayout("", "", ""));
			JButton btn = new JButton("Все 1");
			btn.addActionListener(coilsOn);
			pnlBottomBtns.add(btn, "");
			JButton bth = new JButton("Все 0");
			bth.addActionListener(coilsOff);
			pnlBottomBtns.add(bth, "");
			add(pnlBottomBtns, "span, al center");
		}

		/**
		 * Sets every relay and FDO coil to 1 (coilsOff below sets them to 0), then refreshes this
		 * panel.
		 */
		ActionListener coilsOn = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				for (int i = 0; i < connection.actualRelayCount; i++) {
					writeReg(connection.coils[i], 1, 0, 1);
				}
				for (int i = 0; i < connection.actualFdoCount; i++) {
					writeReg(connection.coils[connection.actualRelayCount + i], 1, 0, 1);
				}
				updateData();
				}
			}
		};
		
		ActionListener coilsOff = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				for (int i = 0; i < connection.actualRelayCount; i++) {
					writeReg(connection.coils[i], 0, 0, 1);
				}
				for (int i = 0; i < connection.actualFdoCount; i++) {
					writeReg(connection.coils[connection.actualRelayCount + i], 0, 0, 1);
				}
				updateData();
				}
			}
		};

		public void updateData() {
			if (!isVisible()) return;
			for (int i = 0; i < tfCoils.length; i++) {
				// With 6 relays and 1 FDO, rows 0–5 and row 10 are visible, and row 10 shows
				// coils[6].
				boolean v = (i < connection.actualRelayCount) ||
					((i >= 10) && (i < 10 + connection.actualFdoCount));
				lblOut[i].setVisible(v);
				btnOut[i].setVisible(v);
				tfCoils[i].setVisible(v);
			}
			for (int i = 0; i < connection.actualRelayCount; i++) {
				updateRegister(tfCoils[i], connection.coils[i], 1, 0, true);
			}
			
			for (int i = 0; i < connection.actualFdoCount; i++) {
				updateRegister(tfCoils[10 + i], 
						connection.coils[connection.actualRelayCount + i], 1, 0, true);
			}
		}	
	};
	
	/**
	 * Toggles one relay: a read value of 0 is written as 1, and any other value as 0. This class
	 * is not a panel, so its updateData() is MainFrame's full refresh. Taking the lock on
	 * connection again inside it is fine because Java monitors are re-entrant.
	 */
	class DOAction implements ActionListener {
		final int index;
		
		public DOAction(int i) {
			index = i;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (connection == null) return;
			synchronized(connection) {
			ConnectionThread.Register reg = connection.coils[index];
			
			int state = reg.getValue();
            state = state == 0 ? 1 : 0;
            
            writeReg(reg, state, 0, 1);
            updateData();
			}
		}
	}

	/**
	 * The same toggle for an FDO coil, which sits after the relays at coils[actualRelayCount +
	 * index].
	 */
	class FDOAction implements ActionListener {
		final int index;
		
		public FDOAction(int i) {
			index = i;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (connection == null) return;
			synchronized(connection) {
			ConnectionThread.Register reg = connection.coils[connection.actualRelayCount + index];
			
			int state = reg.getValue();
            state = state == 0 ? 1 : 0;
            
            writeReg(reg, state, 0, 1);
            updateData();
			}
		}
	}

	/**
	 * Semiconductor output settings: the mode (discrete or PWM) in hregs61xx[0], the PWM duty in
	 * hregs50xx right after the analog outputs, and the discrete state as the first coil after the
	 * relays.
	 */
	class FDOPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				// The source passed is null, so Enter in the PWM field also writes a selected
				// mode. PWM is limited to 0..100 percent.
				writeRegFromTF(connection.hregs50xx[connection.actualAoCount], 
						tfSetPWM, 1, 0, 100, null);
				// The combo selection minus 1 gives discrete 0 and PWM 1; the empty entry gives -1
				// and is skipped.
				writeReg(connection.hregs61xx[0], cbxSetMode.getSelectedIndex() - 1, 0, 1);
				cbxSetMode.setSelectedIndex(0);
				updateData();
				}
			}
		};

		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfMode = createRegView(7);
		JTextField tfDO = createRegView(7);
		JTextField tfPWM = createRegView(7);
		RegComboBox cbxSetMode = createRegCombo(FDO_CFG, enter);
		JTextField tfSetPWM = createRegEdit(4, write);
		protected JButton btnWrite = createButton("Записать", write);
		
		
		public FDOPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Полупроводниковый выход"));
			
			add(new JLabel("Режим:"), "al right");
			add(tfMode, "");
			add(cbxSetMode, "wrap");
			add(new JLabel("Дискр.:"), "al right");
			add(tfDO, "");
			JButton btn  = new JButton("1/0");
			btn.addActionListener(new FDOAction(0));
			add(btn, "wrap");
			add(new JLabel("ШИМ (%):"), "al right");
			add(tfPWM, "");
			add(tfSetPWM, "wrap");
			add(btnWrite, "skip 1, span 2");
		}
		
		private String modeString(int x) {
			// Shifts the register value past the empty entry, so 0 shows "дискр." and 1 shows
			// "ШИМ"; out-of-range values fall back to a number.
			if (++x < 0 || x >= FDO_CFG.length) 
				return Integer.toString(x);
			return FDO_CFG[x];
		}
		
		public void updateData() {
			if (!isVisible()) return;
			updateRegister(tfPWM, connection.hregs50xx[connection.actualAoCount], 1, 0, false);
			updateRegister(tfDO, connection.coils[connection.actualRelayCount], 1, 0, true);
			ConnectionThread.Register reg = connection.hregs61xx[0];
			String newText = reg.isGood() ? modeString(reg.getValue()) : "-";
			// Here the pending-write marker is driven by needWrite and shows nothing of the
			// pending mode itself.
			String wval = reg.needWrite ? modeString(reg.writingValue()) : null;
			updateRegisterText(tfMode, newText, wval);
		}
	};
	
	/**
	 * Digital inputs laid out in up to three columns; the constructor argument is the number of
	 * rows per column.
	 */
	class DInputsPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		JTextField tfDI[] = createRegViews(22, 4);
		JLabel lblDI[] = new JLabel[22];
		JLabel lblJumpers = jumpersImage("pt1000.png", 
				"Положение перемычек для дискретного входа");

		public DInputsPanel(int maxRow) {
			// The column constraints form three label/value pairs separated by 20-pixel gaps.
			super(new MigLayout("", "[][]20[][]20[][]", ""));
			setBorder(BorderFactory.createTitledBorder("Дискретные входы"));

			// Rows are filled left to right: index i1 in the first column, maxRow + i1 in the
			// second and 2*maxRow + i1 in the third, and a column that runs out gets blank labels
			// so the next one keeps its place. With maxRow 8 the columns hold DI1–8, DI9–16 and
			// DI17–22, and the last two rows of the third column are blank. The ninth pass stops
			// once the second column is also done. Entries never placed keep a null label, which
			// updateData() allows for.
			int i1 = 0;
			int i2 = maxRow;
			int i3 = maxRow * 2;
			boolean fin1 = false;
			boolean fin2 = false;
			
			add(lblJumpers, "span, al left, hidemode 3");
			
			// три колонки входов, недостающие ячейки заполняются пустыми метками
			while (!fin1) {
				if (i1 < maxRow) {
					lblDI[i1] = new JLabel("DI" + (i1 + 1) + ": ");
					add(lblDI[i1], "al right, hidemode 2");
					add(tfDI[i1], "hidemode 2");
				} else {
					fin1 = true;
					if (fin2) break;
					add(new JLabel(" "), ""); add(new JLabel(" "), "");
				}
				
				// The second column is limited both by the array length and by 2*maxRow, so it
				// never takes entries that belong to the third.
				if (i2 < tfDI.length && i2 < maxRow * 2) {
					lblDI[i2] = new JLabel("DI" + (i2 + 1) + ": ");
					add(lblDI[i2], "al right, hidemode 2");
					add(tfDI[i2], "hidemode 2");
				} else {
					fin2 = true;
					if (fin1) break;
					add(new JLabel(" "), ""); add(new JLabel(" "), "");
				}
				
				if (i3 < tfDI.length) {
					lblDI[i3] = new JLabel("DI" + (i3 + 1) + ": ");
					add(lblDI[i3], "al right, hidemode 2");
					add(tfDI[i3], "wrap, hidemode 2");
				} else {
					if (fin2) break;
					add(new JLabel(" "), ""); add(new JLabel(" "), "wrap");
				}
				i1++; i2++; i3++;
			}			
		}
		
		public void updateData() {
			if (!isVisible()) return;
			
			lblJumpers.setVisible(connection.actualJumpers);
			
			for (int i = 0; i < tfDI.length; i++) {
				// Inputs beyond actualDiCount are hidden; the visible ones turn green when they
				// read 1.
				boolean v = (i < connection.actualDiCount);
				tfDI[i].setVisible(v);
				if (lblDI[i] != null) lblDI[i].setVisible(v);
				if (v) {
					updateRegister(tfDI[i], connection.dinputs[i], 1, 0, true);
				}
			}
		}	
	};	
	
	/**
	 * 32-bit pulse counters, each stored as two consecutive hregs50xx registers after the analog
	 * outputs and the FDO PWM register.
	 */
	class CountersPanel extends JPanel {

		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				// With 4 analog outputs and an analog-capable FDO, counter 0 uses hregs50xx[5] and
				// [6], and counter 1 uses [7] and [8].
				int reg = connection.actualAoCount +
					(connection.actualFdoAnalog ? connection.actualFdoCount : 0);
				JTextField tf = e != null ? (e.getSource() instanceof JTextField ?
						(JTextField) e.getSource() : null) : null;
				// Enter in one counter's field writes only that counter. The Write button writes
				// every counter whose field holds valid text, and "Все 0" only fills in zeros.
				for (int i = 0; i < connection.actualCntCount; i++) {
					writeRegFromTF32(connection.hregs50xx[reg + i * 2], 
							connection.hregs50xx[reg + i * 2 + 1], tfSetCounter[i], tf);
				}
				updateData();
				}
			}
		};

		ActionListener all0 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < connection.actualCntCount; i++)
					tfSetCounter[i].setText("0");
			}
		};
		

		JTextField tfCounter[] = createRegViews(10, 10);
		JTextField tfSetCounter[] = createRegEdits(10, 9, writeData);
		JLabel labels[] = new JLabel[10];
		
		public CountersPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Счетчики импульсов"));
			
			for (int i = 0; i < 10; i++) {
				labels[i] = new JLabel("DIxx: ");
				add(labels[i], "al right, newline, hidemode 3");
				add(tfCounter[i], "hidemode 3");
				add(tfSetCounter[i], "hidemode 3");
			}
			
			JPanel pnlBottomBtns = new JPanel(new MigLayout("", "", ""));
			pnlBottomBtns.add(createButton("Все 0", all0), "");
			pnlBottomBtns.add(createButton("Записать", writeData), "");
			add(pnlBottomBtns, "span, al right, newline");
		}
		
		public void updateData() {
			if (!isVisible()) return;		
			int reg = connection.actualAoCount +
				(connection.actualFdoAnalog ? connection.actualFdoCount : 0);
			
			for (int i = 0; i < 10; i++) {
				boolean v = (i < connection.actualCntCount);
				// Labels are numbered after the analog inputs, so with 8 analog inputs the first
				// counter reads "DI9: ".
				labels[i].setText("DI" + (i + connection.actualAiCount + 1) + ": ");
				labels[i].setVisible(v);
				tfCounter[i].setVisible(v);
				tfSetCounter[i].setVisible(v);
				if (v) {
					ConnectionThread.Register reg1 = connection.hregs50xx[reg + i * 2];
					ConnectionThread.Register reg2 = connection.hregs50xx[reg + i * 2 + 1];
					
					updateRegister32(tfCounter[i], reg1, reg2);
				}
			}
		}
	};
	
	/**
	 * Clock setup. hregsRTC holds the values to set: seconds, minutes, hours, weekday, day, month
	 * and two-digit year at 0–6, then summer time, calibration and, when the controller has more
	 * than nine such registers, VBAT control. iregsRTC holds the running time.
	 */
	class ClockParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				// Every write here passes null as source, so Enter in any clock field writes all
				// fields that hold valid input; empty fields are skipped.
				writeReg(connection.hregsRTC[7], 
						cbxSetSummerTime.getSelectedIndex() - 1, 0, 4);
				cbxSetSummerTime.setSelectedIndex(0);
				writeRegFromTF(connection.hregsRTC[8], tfSetCalibr, 
						1, -500, 500, null, true
						);
				// The VBAT register exists only when actHRegsRTC exceeds 9, so it is written only
				// then.
				if (connection.actHRegsRTC > 9) {
					writeReg(connection.hregsRTC[9], 
							cbxSetNoVbat.getSelectedIndex() - 1, 0, 1);
					cbxSetNoVbat.setSelectedIndex(0);
				}

				writeRegFromTF(connection.hregsRTC[1], 
						tfSetMinute, 1, 0, 59, null);
				writeRegFromTF(connection.hregsRTC[2], 
						tfSetHour, 1, 0, 23, null);
				
				// The weekday and month combos use the index directly. Index 0 is the empty entry
				// and fails min 1; index 3 writes 3, which is "СР" for the weekday and "март" for
				// the month.
				writeReg(connection.hregsRTC[3], 
						cbxSetDOW.getSelectedIndex(), 1, 7);
				cbxSetDOW.setSelectedIndex(0);

				writeRegFromTF(connection.hregsRTC[4], 
						tfSetDate, 1, 1, 31, null);
				writeReg(connection.hregsRTC[5], 
						cbxSetMonth.getSelectedIndex(), 1, 12);
				cbxSetMonth.setSelectedIndex(0);

				writeRegFromTF(connection.hregsRTC[6], 
						tfSetYear, 1, 0, 99, null);
				// секунды пишутся последними: их запись переносит все поля в RTC
				writeRegFromTF(connection.hregsRTC[0], 
						tfSetSecond, 1, 0, 59, null, true
						);

				updateData();
				}
			}
		};

		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfSeconds = createRegView(9);
		JTextField tfMinutes = createRegView(9);
		JTextField tfHours = createRegView(9);
		JTextField tfDayOfWeek = createRegView(9);
		JTextField tfDayOfMonth = createRegView(9);
		JTextField tfMonth = createRegView(9);
		JTextField tfYear = createRegView(9);
		JTextField tfSummerTime = createRegView(9);
		JTextField tfCalibr = createRegView(9);
		JLabel lblNoVbat = new JLabel("Контроль VBAT");
		JTextField tfNoVbat = createRegView(9);
		
		JTextField tfNewSeconds = createRegView(4);
		JTextField tfNewMinutes = createRegView(4);
		JTextField tfNewHours = createRegView(4);
		JTextField tfNewDayOfWeek = createRegView(4);
		JTextField tfNewDayOfMonth = createRegView(4);
		JTextField tfNewMonth = createRegView(4);
		JTextField tfNewYear = createRegView(4);
		JTextField tfSetSecond = createRegEdit(4, write);
		JTextField tfSetMinute = createRegEdit(4, write);
		JTextField tfSetHour = createRegEdit(4, write);
		RegComboBox cbxSetDOW = createRegCombo(WEEKDAY, enter);
		JTextField tfSetDate = createRegEdit(4, write);
		RegComboBox cbxSetMonth = createRegCombo(MONTH, enter);
		JTextField tfSetYear = createRegEdit(4, write);
		RegComboBox cbxSetSummerTime = createRegCombo(SUMMERTIME, enter);
		JTextField tfSetCalibr = createRegEdit(6, write);
		RegComboBox cbxSetNoVbat = createRegCombo(VBAT_CONTROL, enter);
		
		protected JButton btnWrite = createButton("Записать", write);
		protected JButton btnSync = createButton("Зап. текущее время", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Fills the set fields from the local clock and writes at once. Calendar months
				// count from 0, hence the +1. Calendar weekdays run from Sunday = 1, so
				// subtracting 1 gives Monday = 1 and Sunday = 0, and Sunday then becomes 7 to
				// match a list that starts at Monday. The year keeps its last two digits to fit
				// the 0..99 range.
				Calendar c = Calendar.getInstance();
				tfSetYear.setText(Integer.toString(c.get(Calendar.YEAR) % 100));
				cbxSetMonth.setSelectedIndex(c.get(Calendar.MONTH) + 1);
				tfSetDate.setText(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
				int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
				if (dow == 0) dow = 7;
				cbxSetDOW.setSelectedIndex(dow);
				tfSetHour.setText(Integer.toString(c.get(Calendar.HOUR_OF_DAY)));
				tfSetMinute.setText(Integer.toString(c.get(Calendar.MINUTE)));
				tfSetSecond.setText(Integer.toString(c.get(Calendar.SECOND)));
				// Calls the write handler directly with a null event, which the handler never
				// reads.
				write.actionPerformed(null);
			}
		});

		public ClockParamsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Настройка часов"));

			if (calibration) {
				add(lblNoVbat, "al right, hidemode 3");
				add(tfNoVbat, "hidemode 3");
				add(cbxSetNoVbat, "span 2, wrap, hidemode 3");
				
				add(new JLabel("Калибровка:"), "al right");
				add(tfCalibr, "");
				add(tfSetCalibr, "span 2, wrap");
			}
				
			add(new JLabel("Летнее время:"), "al right");
			add(tfSummerTime, "");
			add(cbxSetSummerTime, "span 2, wrap");
			
			JLabel lbl = new JLabel("Все поля времени записываются в RTC при записи секунд");
			add(lbl, "span");
			lbl.setOpaque(true);
			lbl.setBackground(SystemColor.info);
			lbl.setForeground(SystemColor.infoText);

			add(new JLabel("Год:"), "al right");
			add(tfYear, "");
			add(tfNewYear, "");
			add(tfSetYear, "wrap");
			
			add(new JLabel("Месяц:"), "al right");
			add(tfMonth, "");
			add(tfNewMonth, "");
			add(cbxSetMonth, "wrap");
			add(new JLabel("День:"), "al right");
			add(tfDayOfMonth, "");
			add(tfNewDayOfMonth, "");
			add(tfSetDate, "wrap");

			add(new JLabel("День недели:"), "al right");
			add(tfDayOfWeek, "");
			add(tfNewDayOfWeek, "");
			add(cbxSetDOW, "wrap");
			add(new JLabel("Час:"), "al right");
			add(tfHours, "");
			add(tfNewHours, "");
			add(tfSetHour, "wrap");
			add(new JLabel("Минута:"), "al right");
			add(tfMinutes, "");
			add(tfNewMinutes, "");
			add(tfSetMinute, "wrap");
			add(new JLabel("Секунда:"), "al right");
			add(tfSeconds, "");
			add(tfNewSeconds, "");
			add(tfSetSecond, "wrap");

			add(btnSync, "span 2, align left");
			add(btnWrite, "span 2, align right");
		}
		
		/**
		 * Shows the running time (iregsRTC) in the first column and the values waiting in hregsRTC
		 * in the second. Summer time, weekday, month and VBAT numbers are replaced by names when
		 * they are in range.
		 */
		public void updateData() {
			if (!isVisible()) return;
			
			updateRegister(tfNewSeconds, connection.hregsRTC[0], 1, 0, false);
			updateRegister(tfNewMinutes, connection.hregsRTC[1], 1, 0, false);
			updateRegister(tfNewHours, connection.hregsRTC[2], 1, 0, false);
			updateRegister(tfNewDayOfWeek, connection.hregsRTC[3], 1, 0, false);
			updateRegister(tfNewDayOfMonth, connection.hregsRTC[4], 1, 0, false);
			updateRegister(tfNewMonth, connection.hregsRTC[5], 1, 0, false);
			updateRegister(tfNewYear, connection.hregsRTC[6], 1, 0, false);
			updateRegister(tfSummerTime, connection.hregsRTC[7], 1, 0, false);

			// Summer time is stored starting at 0, so it maps to SUMMERTIME[ix + 1]; e.g. 0 shows
			// "выключено".
			int ix = Utils.StringToIntDef(tfSummerTime.getText(), -1);
			if (ix >= 0 && ix < SUMMERTIME.length - 1)
				tfSummerTime.setText(SUMMERTIME[ix + 1]);
			
			updateRegister(tfCalibr, connection.hregsRTC[8], 1, 0, false);
			updateRegister(tfNoVbat, connection.hregsRTC[9], 1, 0, false);

			ix = Utils.StringToIntDef(tfNoVbat.getText(), -1);
			if (ix >= 0 && ix < VBAT_CONTROL.length - 1)
				tfNoVbat.setText(VBAT_CONTROL[ix + 1]);

			lblNoVbat.setVisible(connection.actHRegsRTC > 9);
			tfNoVbat.setVisible(connection.actHRegsRTC > 9);
			cbxSetNoVbat.setVisible(connection.actHRegsRTC > 9);
			
			
			updateRegister(tfSeconds, connection.iregsRTC[0], 1, 0, false);
			updateRegister(tfMinutes, connection.iregsRTC[1], 1, 0, false);
			updateRegister(tfHours, connection.iregsRTC[2], 1, 0, false);
			updateRegister(tfDayOfWeek, connection.iregsRTC[3], 1, 0, false);

			// Weekday and month are stored 1-based and index their arrays directly; e.g. weekday 1
			// shows "ПН".
			ix = Utils.StringToIntDef(tfDayOfWeek.getText(), -1);
			if (ix > 0 && ix < WEEKDAY.length)
				tfDayOfWeek.setText(WEEKDAY[ix]);
			
			updateRegister(tfDayOfMonth, connection.iregsRTC[4], 1, 0, false);
			updateRegister(tfMonth, connection.iregsRTC[5], 1, 0, false);

			ix = Utils.StringToIntDef(tfMonth.getText(), -1);
			if (ix > 0 && ix < MONTH.length)
				tfMonth.setText(MONTH[ix]);
			
			updateRegister(tfYear, connection.iregsRTC[6], 1, 0, false);
		}
	}
	
	/**
	 * Option tables for the combos and for turning stored numbers into names. Index 0 is always
	 * the empty "no change" entry, so most lookups shift the stored number by one.
	 */
	private static String[] AI_TYPE = new String[] { "", "Pt1000", "0...10 V" };
	private static String[] FDO_CFG = new String[] { "", "дискр.", "ШИМ" };
	private static String[] SPEED = new String[] { "", "1200", "2400", "4800", "9600", "19200", "38400" };
	private static String[] STOP_BITS = new String[] { "", "1", "2" };
	private static String[] PARITY = new String[] { "", "NO", "EVEN", "ODD" };
	private static String[] WEEKDAY = new String[] { "", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС" };
	private static String[] MONTH = new String[] { "", "январь", "февраль", "март", "апрель", "май", "июнь", 
			"июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь" };
	private static String[] SUMMERTIME = new String[] { "", "выключено", "Зап. Европа", "Центр. Европа", 
			"Вост. Европа", "США, Канада" };
	private static String[] VBAT_CONTROL = new String[] { "", "включен", "ВЫКЛЮЧЕН" };

	/**
	 * One RS485 port's settings: four holding registers starting at startAddr.
	 */
	class RS485ParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private final int startAddr;
		
		ActionListener write = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				// The address is limited to 1..254. Speed is the combo index minus 1 (0 = 1200 up
				// to 5 = 38400), stop bits use the index directly (1 or 2), and parity is the
				// index minus 1 (0 NO, 1 EVEN, 2 ODD). The empty entries fail their range checks
				// and are skipped.
				writeRegFromTF(connection.hregsRS485[startAddr + 0], 
						tfSetNetId, 1, 1, 254, null);
				writeReg(connection.hregsRS485[startAddr + 1], 
						cbxSetNetSpeed.getSelectedIndex() - 1, 0, 5);
				cbxSetNetSpeed.setSelectedIndex(0);
				writeReg(connection.hregsRS485[startAddr + 2], 
						cbxSetNetStopBits.getSelectedIndex(), 1, 2);
				cbxSetNetStopBits.setSelectedIndex(0);
				writeReg(connection.hregsRS485[startAddr + 3], 
						cbxSetNetParity.getSelectedIndex() - 1, 0, 2);
				cbxSetNetParity.setSelectedIndex(0);
				
				updateData();
				}
			}
		};
		
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfNetId = createRegView(6);
		JTextField tfNetSpeed = createRegView(6);
		JTextField tfNetParity = createRegView(6);
		JTextField tfNetStopBits = createRegView(6);
		JTextField tfSetNetId = createRegEdit(4, write);
		RegComboBox cbxSetNetSpeed = createRegCombo(SPEED, enter);
		RegComboBox cbxSetNetParity = createRegCombo(PARITY, enter);
		RegComboBox cbxSetNetStopBits = createRegCombo(STOP_BITS, enter);
		
		protected JButton btnWrite = createButton("Записать", write);

		public RS485ParamsPanel(int addr, String title) {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(title));
			startAddr = addr;
			add(new JLabel("Адрес:"), "al right");
			add(tfNetId, "");
			add(tfSetNetId, "wrap");
			add(new JLabel("Скорость:"), "al right");
			add(tfNetSpeed, "");
			add(cbxSetNetSpeed, "wrap");
			add(new JLabel("Четность:"), "al right");
			add(tfNetParity, "");
			add(cbxSetNetParity, "wrap");
			add(new JLabel("Стоп-биты:"), "al right");
			add(tfNetStopBits, "");
			add(cbxSetNetStopBits, "wrap");
			add(btnWrite, "span 2, align right");
		}
		
		private String parityString(int x) {
			x += 1;
			if (x < 0 || x >= PARITY.length)
				return Integer.toString(x);
			return PARITY[x];
		}
		
		public void updateData() {
			if (!isVisible()) return;
			updateRegister(tfNetId, connection.hregsRS485[startAddr + 0], 1, 0, false);
			updateRegister(tfNetSpeed, connection.hregsRS485[startAddr + 1], 1, 0, false);
			
			// A stored speed of 4 shows as SPEED[5], "19200".
			int ix = Utils.StringToIntDef(tfNetSpeed.getText(), -1);
			if (ix >= 0 && ix < SPEED.length - 1)
				tfNetSpeed.setText(SPEED[ix + 1]);

			// Parity goes through parityString(), which uses the same one-place shift; stop bits
			// are shown as the raw number.
			ConnectionThread.Register reg = connection.hregsRS485[startAddr + 3];
			updateRegisterText(tfNetParity,
					reg.isGood() ? parityString(reg.getValue()) : "-",
					!reg.needWrite ? null : parityString(reg.writingValue()));
			
			updateRegister(tfNetStopBits, connection.hregsRS485[startAddr + 2], 1, 0, false);
		}
	}
	
	/**
	 * Ethernet settings, one byte per register: IP at 0–3, mask at 4–7, gateway at 8–11 and MAC at
	 * 12–17, each limited to 0..255. Every write passes null as source, so Enter in any field
	 * writes all filled fields.
	 */
	class EthernetParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener write = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				writeRegFromTF(connection.hregsEthernet[0], 
						tfSetIP[0], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[1], 
						tfSetIP[1], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[2], 
						tfSetIP[2], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[3], 
						tfSetIP[3], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[4], 
						tfSetMask[0], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[5], 
						tfSetMask[1], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[6], 
						tfSetMask[2], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[7], 
						tfSetMask[3], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[8], 
						tfSetGW[0], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[9], 
						tfSetGW[1], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[10], 
						tfSetGW[2], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[11], 
						tfSetGW[3], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[12], 
						tfSetMAC[0], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[13], 
						tfSetMAC[1], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[14], 
						tfSetMAC[2], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[15], 
						tfSetMAC[3], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[16], 
						tfSetMAC[4], 1, 0, 255, null);
				writeRegFromTF(connection.hregsEthernet[17], 
						tfSetMAC[5], 1, 0, 255, null);
				
				updateData();
				}
			}
		};

		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfIP[] = createRegViews(4, 3);
		JTextField tfMask[] = createRegViews(4, 3);
		JTextField tfGW[] = createRegViews(4, 3);
		JTextField tfMAC[] = createRegViews(6, 3);
		JTextField tfSetIP[] = createRegEdits(4, 3, write);
		JTextField tfSetMask[] = createRegEdits(4, 3, write);
		JTextField tfSetGW[] = createRegEdits(4, 3, write);
		JTextField tfSetMAC[] = createRegEdits(6, 3, write);

		protected JButton btnWrite = createButton("Записать", write);

		public EthernetParamsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Параметры Ethernet"));
			
			add(new JLabel("  IP:"), "al right");
			add(tfIP[0], "");
			add(tfIP[1], "");
			add(tfIP[2], "");
			add(tfIP[3], "");
			add(new JLabel("   Маска:"), "al right");
			add(tfMask[0], "");
			add(tfMask[1], "");
			add(tfMask[2], "");
			add(tfMask[3], "");
			add(new JLabel("   Шлюз:"), "al right");
			add(tfGW[0], "");
			add(tfGW[1], "");
			add(tfGW[2], "");
			add(tfGW[3], "");
			add(new JLabel("   MAC:"), "al right");
			add(tfMAC[0], "");
			add(tfMAC[1], "");
			add(tfMAC[2], "");
			add(tfMAC[3], "");
			add(tfMAC[4], "");
			add(tfMAC[5], "wrap");
			
			add(tfSetIP[0], "skip 1");
			add(tfSetIP[1], "");
			add(tfSetIP[2], "");
			add(tfSetIP[3], "");
			add(tfSetMask[0], "skip 1");
			add(tfSetMask[1], "");
			add(tfSetMask[2], "");
			add(tfSetMask[3], "");
			add(tfSetGW[0], "skip 1");
			add(tfSetGW[1], "");
			add(tfSetGW[2], "");
			add(tfSetGW[3], "");
			add(tfSetMAC[0], "skip 1");
			add(tfSetMAC[1], "");
			add(tfSetMAC[2], "");
			add(tfSetMAC[3], "");
			add(tfSetMAC[4], "");
			add(tfSetMAC[5], "wrap");

			add(new JLabel("Введите нули для загрузки значений по умолчанию"), 
					"skip 1, span 17, al left");
			add(btnWrite, "span 4, align right");
		}
		
		/**
		 * The MAC registers are flagged as hex on every refresh. They are therefore shown in hex,
		 * and writeRegFromTF parses MAC input as hex, e.g. "1a" as 26.
		 */
		public void updateData() {
			if (!isVisible()) return;
			// MAC-адрес отображается в шестнадцатеричном виде
			for (int i = 12; i <= 17; i++)
				connection.hregsEthernet[i].setHex(true);
			updateRegister(tfIP[0], connection.hregsEthernet[0], 1, 0, false);
			updateRegister(tfIP[1], connection.hregsEthernet[1], 1, 0, false);
			updateRegister(tfIP[2], connection.hregsEthernet[2], 1, 0, false);
			updateRegister(tfIP[3], connection.hregsEthernet[3], 1, 0, false);
			updateRegister(tfMask[0], connection.hregsEthernet[4], 1, 0, false);
			updateRegister(tfMask[1], connection.hregsEthernet[5], 1, 0, false);
			updateRegister(tfMask[2], connection.hregsEthernet[6], 1, 0, false);
			updateRegister(tfMask[3], connection.hregsEthernet[7], 1, 0, false);
			updateRegister(tfGW[0], connection.hregsEthernet[8], 1, 0, false);
			updateRegister(tfGW[1], connection.hregsEthernet[9], 1, 0, false);
			updateRegister(tfGW[2], connection.hregsEthernet[10], 1, 0, false);
			updateRegister(tfGW[3], connection.hregsEthernet[11], 1, 0, false);
			updateRegister(tfMAC[0], connection.hregsEthernet[12], 1, 0, false);
			updateRegister(tfMAC[1], connection.hregsEthernet[13], 1, 0, false);
			updateRegister(tfMAC[2], connection.hregsEthernet[14], 1, 0, false);
			updateRegister(tfMAC[3], connection.hregsEthernet[15], 1, 0, false);
			updateRegister(tfMAC[4], connection.hregsEthernet[16], 1, 0, false);
			updateRegister(tfMAC[5], connection.hregsEthernet[17], 1, 0, false);
		}
	};
	
	/**
	 * Four Modbus TCP port numbers (0..65535) in hregsEthernet from index 18, right after the MAC.
	 */
	class ModbusTcpParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener write = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				for (int i = 0; i < tfPort.length; i++) {
					writeRegFromTF(connection.hregsEthernet[18 + i], 
							tfSetPort[i], 1, 0, 65535, null);
				}
				updateData();
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfPort[] = createRegViews(4, 4);
		JTextField tfSetPort[] = createRegEdits(4, 4, write);

		protected JButton btnWrite = createButton("Записать", write);

		public ModbusTcpParamsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Порты MODBUS TCP"));
			
			for (int i = 0; i < tfPort.length; i++) {
				add(new JLabel("Порт №" + (i + 1) + ":"), "");
				add(tfPort[i], "");
				add(tfSetPort[i], "wrap");
			}
			add(btnWrite, "span 4, align right");
		}
		
		public void updateData() {
			if (!isVisible()) return;
			for (int i = 0; i < tfPort.length; i++) {
				updateRegister(tfPort[i], connection.hregsEthernet[18 + i], 1, 0, false);
			}
		}
	};
	
	/**
	 * Three display passwords of up to four digits (0..9999), one per hregsPasswords entry.
	 */
	class HmiPasswordsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener write = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (connection == null) return;
				synchronized(connection) {
				for (int i = 0; i < tfPwd.length; i++) {
					writeRegFromTF(connection.hregsPasswords[i], 
							tfSetPwd[i], 1, 0, 9999, null);
				}
				updateData();
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfPwd[] = createRegViews(3, 4);
		JTextField tfSetPwd[] = createRegEdits(3, 4, write);
		String[] pwdNames = new String[] { "Пользователь:", "Сервис:", "Разработчик:" };
		
		protected JButton btnWrite = createButton("Записать", write);

		public HmiPasswordsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Пароли для дисплея"));
			
			for (int i = 0; i < tfPwd.length; i++) {
				add(new JLabel(pwdNames[i]), "");
				add(tfPwd[i], "");
				add(tfSetPwd[i], "wrap");
			}
			add(btnWrite, "span 4, align right");
		}
		
		public void updateData() {
			if (!isVisible()) return;
			for (int i = 0; i < tfPwd.length; i++) {
				updateRegister(tfPwd[i], connection.hregsPasswords[i], 1, 0, false);
			}
		}
	};
	
	/**
	 * Jumper picture loaded through Utils.getResource, with the description as its tooltip; the
	 * panels hide it when actualJumpers is false.
	 */
	JLabel jumpersImage(String imageName, String toolTip) {
		JLabel lblPic = new JLabel(new ImageIcon(Utils.getResource(imageName)));
		lblPic.setToolTipText(toolTip);
		return lblPic;
	}

}
