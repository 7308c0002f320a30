/*
 * Builds a Swing panel for choosing a MODBUS transport: serial RTU, TCP, RTU over TCP, or RTU over
 * MQTT. It edits the connection settings for that transport and stores them through Main.props.
 * Radio buttons and every text edit go through the update listener. That listener shows the right
 * parameter panels and runs isDataValid. isDataValid toggles the error labels and caches the
 * parsed values that the public getters return, so the getters are only as current as the last
 * validation. initControls loads the saved settings with document events muted by inUpdate, and
 * saveParams writes them back.
 */
package certa.mentor.tool;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class CommSettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    
    /**
     * Optional outside observer, notified with a null event after each update and after
     * setEnabled, so callers can re-query isDataValid or getDescr.
     */
    private ActionListener listener;
    
    JPanel pnlModbusType;
    ButtonGroup rgModbusType;
    JRadioButton rbModbusRtu, rbModbusTcp, rbMbRtuOverTcp, rbMbRtuOverMqtt;

    boolean calibration;
    JPanel pnlRtuParams;
    JComboBox<String> cmbxComPort;
    JLabel lblComPortError;
    JComboBox<String> cmbxSpeed;
    JLabel lblSpeedError;
    JComboBox<String> cmbxStopBits, cmbxParity;
    JCheckBox chkInit;
    
    JPanel pnlTcpParams;
    JTextField tfTcpHost;
    JLabel lblTcpHostError;
    JTextField tfTcpPort;
    JLabel lblTcpPortError;
    
    JPanel pnlMqttParams;
    JTextField tfMqttHost;
    JLabel lblMqttHostError;
    JTextField tfMqttPort;
    JLabel lblMqttPortError;
    JTextField tfMqttClientID;
    JTextField tfMqttLogin;
    JTextField tfMqttPassword;
    JTextField tfMqttGateCID;
    
    JPanel pnlId;
    JTextField tfDevId;
    JLabel lblDevIdError;
    
    /**
     * Choices for the speed combo; the combo is editable, so any number from 300 to 115200 typed
     * by the user is also accepted.
     */
    private static String SPEED[] = {"2400", "4800", "9600", "14400", "19200", "38400"};
    private static String STOP_BITS[] = {"1", "2"};
    /**
     * Order matters: isDataValid stores the selected index as parity, and getDescr maps it back
     * through this array, so index 0 is "NO".
     */
    private static String PARITY[] = {"NO", "ODD", "EVEN"};

    /**
     * Visibility is set before isDataValid runs, because isDataValid picks the TCP and MQTT
     * sections by whether their panels are visible. The TCP panel serves both TCP and RTU over
     * TCP.
     */
    ActionListener update = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			pnlRtuParams.setVisible(rbModbusRtu.isSelected());
			pnlTcpParams.setVisible(rbModbusTcp.isSelected() || rbMbRtuOverTcp.isSelected());
			pnlMqttParams.setVisible(rbMbRtuOverMqtt.isSelected());
			isDataValid();
            if (listener != null)
                listener.actionPerformed(null);
		}
	};
	
	/**
	 * Rebuilds the port list from the serial ports jSerialComm currently reports, then puts back
	 * whatever text was in the editor. Because the combo is editable, that text survives even when
	 * the port is no longer in the list.
	 */
	void updatePortsList() {
        String port = getEditComboText(cmbxComPort);
		SerialPort ports[] = SerialPort.getCommPorts();
        String sports[] = new String[ports.length];
        for (int i = 0; i < sports.length; i++)
        	sports[i] = ports[i].getSystemPortName();
        cmbxComPort.setModel(new DefaultComboBoxModel<>(sports));
        cmbxComPort.setSelectedItem(port);
	}
	
	/**
	 * When INIT is checked, the user's speed, stop bits, parity and device ID are first stored in
	 * Main.props, then overwritten with 38400, 2 stop bits, NO parity and ID 1. Those fields are
	 * locked while INIT is on. Unchecking reloads the stored values, so the user's own settings
	 * come back.
	 */
	ActionListener initChange = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean init = chkInit.isSelected();
    		cmbxSpeed.setEnabled(!init);
    		cmbxStopBits.setEnabled(!init);
    		cmbxParity.setEnabled(!init);
    		tfDevId.setEnabled(!init);
    		if (init) {
    			saveSerialParams();
    			cmbxSpeed.setSelectedItem("38400");
    			cmbxStopBits.setSelectedItem("2");
    			cmbxParity.setSelectedItem(PARITY[0]);
    			tfDevId.setText("1");
    		}
    		else
    			loadSerialParams();
		}
	};
	
	/**
	 * Shared by every text field and editable-combo editor, so each keystroke revalidates. It is
	 * skipped while inUpdate is set, so bulk loading in initControls does not fire the listener
	 * once per field.
	 */
	DocumentListener editCheck = new DocumentListener() {
		public void doUpdate() {
			if (inUpdate)
				return;
            update.actionPerformed(null);
		}
		@Override
		public void changedUpdate(DocumentEvent e) {
			doUpdate();
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			doUpdate();
		}
		@Override
		public void insertUpdate(DocumentEvent e) {
			doUpdate();
		}
	};

	/**
	 * Keys under which Main.props stores each setting; loadSerialParams, saveSerialParams,
	 * initControls and saveParams must all use the same key for a value to round-trip.
	 */
	static final String MODBUS_TYPE = "comm.modbusType";
	static final String PORT_NAME = "comm.portName";
	static final String PORT_SPEED = "comm.portSpeed";
	static final String PORT_STOP = "comm.stopBits";
	static final String PORT_PARITY = "comm.parity";
	static final String PORT_INIT = "comm.init";
	static final String TCP_HOST = "comm.tcpHost";
	static final String TCP_PORT = "comm.tcpPort";
	static final String MQTT_HOST = "comm.mqttHost";
	static final String MQTT_PORT = "comm.mqttPort";
	static final String MQTT_CID = "comm.mqttClientId";
	static final String MQTT_LOGIN = "comm.mqttLogin";
	static final String MQTT_PASSWORD = "comm.mqttPassword";
	static final String MQTT_GATECID = "comm.mqttGateCID";
	static final String DEVICE_ID = "comm.deviceId";
	
	/**
	 * Codes stored under MODBUS_TYPE; initControls treats any other stored number as RTU.
	 */
	static final int MB_TYPE_RTU = 0;
	static final int MB_TYPE_TCP = 1;
	static final int MB_TYPE_RTU_OVER_TCP = 2;
	static final int MB_TYPE_RTU_OVER_MQTT = 3;

	/**
	 * True only inside initControls; a try/finally guarantees it is cleared again.
	 */
	boolean inUpdate;
	
	/**
	 * Sentinel returned by getInt for unparsable or out-of-range input; every range checked here
	 * starts at 0 or above, so it can never be a valid result.
	 */
	static final int BAD_VALUE = Integer.MIN_VALUE;

	/**
	 * Parsed values cached by isDataValid; they may hold BAD_VALUE after a failed check, and
	 * values for a hidden section keep whatever they held before.
	 */
	int deviceId;
	String portName;
	int baudRate;
    int stopBits; // Стоп-битов
    int parity;	// Четность
    String tcpHostName;
    int tcpPort;
    String mqttHostName;
    int mqttPort;
    String mqttClientID;
    String mqttLogin, mqttPassword, mqttGateCID;
    
	public CommSettingsPanel() {
		// hidemode 3 on the sub-panels and error labels means hidden components take no space, so
		// switching transport or clearing an error collapses the layout.
		super(new MigLayout("insets 0", "", ""), true);
		pnlModbusType = new JPanel(new MigLayout("", "[]20[]20[]20[]", ""));
		pnlModbusType.setBorder(BorderFactory.createTitledBorder("MODBUS"));
		rgModbusType = new ButtonGroup();
		rbModbusRtu = new JRadioButton("RTU");
		rbModbusTcp = new JRadioButton("TCP");
		rbMbRtuOverTcp = new JRadioButton("RTU over TCP");
		rbMbRtuOverMqtt = new JRadioButton("RTU over MQTT");
		rgModbusType.add(rbModbusRtu);
		rgModbusType.add(rbModbusTcp);
		rgModbusType.add(rbMbRtuOverTcp);
		rgModbusType.add(rbMbRtuOverMqtt);
		pnlModbusType.add(rbModbusRtu);
		pnlModbusType.add(rbModbusTcp);
		pnlModbusType.add(rbMbRtuOverTcp);
		pnlModbusType.add(rbMbRtuOverMqtt);
		rbModbusRtu.addActionListener(update);
		rbModbusTcp.addActionListener(update);
		rbMbRtuOverTcp.addActionListener(update);
		rbMbRtuOverMqtt.addActionListener(update);

        pnlRtuParams = new JPanel(new MigLayout("", "[align right][]",""));
        pnlRtuParams.setBorder(BorderFactory.createTitledBorder("Последовательный порт"));
        cmbxComPort = new JComboBox<>();
        cmbxComPort.setEditable(true);
        ((JTextComponent)cmbxComPort.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
    	lblComPortError = new ErrorLabel("Введите название порта");
        
        cmbxSpeed = new JComboBox<>(new DefaultComboBoxModel<String>(SPEED));
        cmbxSpeed.setEditable(true);
        ((JTextComponent)cmbxSpeed.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
        lblSpeedError = new ErrorLabel("число от 300 до 115200");
        
        // Stop bits and parity are not editable and get no listener; their choices are read on the
        // next validation.
        cmbxStopBits = new JComboBox<>(new DefaultComboBoxModel<String>(STOP_BITS));
        cmbxParity = new JComboBox<>(new DefaultComboBoxModel<String>(PARITY));

        pnlRtuParams.add(lblComPortError, "skip 1, align left, hidemode 3, wrap");
        pnlRtuParams.add(new JLabel("Порт:"), "");
        pnlRtuParams.add(cmbxComPort, "wrap");
        pnlRtuParams.add(new JLabel("Скорость:"), "");
        pnlRtuParams.add(cmbxSpeed, "wrap");
        pnlRtuParams.add(lblSpeedError, "skip 1, align left, hidemode 3, wrap");
        pnlRtuParams.add(new JLabel("Стоп-биты:"), "");
        pnlRtuParams.add(cmbxStopBits, "wrap");
        pnlRtuParams.add(new JLabel("Четность:"), "");
        pnlRtuParams.add(cmbxParity, "wrap");
        
        pnlTcpParams = new JPanel(new MigLayout("", "[align right][]",""));
        pnlTcpParams.setBorder(BorderFactory.createTitledBorder("Параметры TCP/IP"));
        tfTcpHost = new JTextField(20);
        tfTcpHost.getDocument().addDocumentListener(editCheck);
        lblTcpHostError = new ErrorLabel("Введите сетевой адрес");
        tfTcpPort = new JTextField(8);
        tfTcpPort.getDocument().addDocumentListener(editCheck);
        lblTcpPortError = new ErrorLabel("Введите число от 1 до 65535");
        pnlTcpParams.add(lblTcpHostError, "skip 1, align left, hidemode 3, wrap");
        pnlTcpParams.add(new JLabel("Адрес:"), "");
        pnlTcpParams.add(tfTcpHost, "wrap");
        pnlTcpParams.add(lblTcpPortError, "skip 1, align left, hidemode 3, wrap");
        pnlTcpParams.add(new JLabel("Порт:"), "");
        pnlTcpParams.add(tfTcpPort, "");

        pnlMqttParams = new JPanel(new MigLayout("", "[align right][]",""));
        pnlMqttParams.setBorder(BorderFactory.createTitledBorder("Параметры MQTT"));
        tfMqttHost = new JTextField(20);
        tfMqttHost.getDocument().addDocumentListener(editCheck);
        lblMqttHostError = new ErrorLabel("Введите сетевой адрес брокера");
        tfMqttPort = new JTextField(8);
        tfMqttPort.getDocument().addDocumentListener(editCheck);
        lblMqttPortError = new ErrorLabel("Введите число от 1 до 65535");
        tfMqttClientID = new JTextField(12);
        tfMqttClientID.getDocument().addDocumentListener(editCheck);
        tfMqttLogin = new JTextField(12);
        tfMqttLogin.getDocument().addDocumentListener(editCheck);
        tfMqttPassword = new JTextField(12);
        tfMqttPassword.getDocument().addDocumentListener(editCheck);
        tfMqttGateCID = new JTextField(12);
        tfMqttGateCID.getDocument().addDocumentListener(editCheck);
        pnlMqttParams.add(lblMqttHostError, "skip 1, align left, hidemode 3, wrap");
        pnlMqttParams.add(new JLabel("Брокер:"), "");
        pnlMqttParams.add(tfMqttHost, "wrap");
        pnlMqttParams.add(lblMqttPortError, "skip 1, align left, hidemode 3, wrap");
        pnlMqttParams.add(new JLabel("Порт:"), "");
        pnlMqttParams.add(tfMqttPort, "wrap");
        pnlMqttParams.add(new JLabel("Client ID:"), "");
        pnlMqttParams.add(tfMqttClientID, "wrap");
        pnlMqttParams.add(new JLabel("Login:"), "");
        pnlMqttParams.add(tfMqttLogin, "wrap");
        pnlMqttParams.add(new JLabel("Password:"), "");
        pnlMqttParams.add(tfMqttPassword, "wrap");
        pnlMqttParams.add(new JLabel("GSM Gate CID:"), "");
        pnlMqttParams.add(tfMqttGateCID, "");
        
        pnlId = new JPanel(new MigLayout ("", "",""));
        // The checkbox drives initChange, which locks and forces the serial fields and device ID.
        chkInit = new JCheckBox("Режим INIT (перемычка)"); 
        chkInit.addActionListener(initChange);
        pnlId.add(chkInit, "span 2, wrap");
        tfDevId = new JTextField(5);
        tfDevId.getDocument().addDocumentListener(editCheck);
        lblDevIdError = new ErrorLabel("Введите число от 0 до 255");
        pnlId.add(lblDevIdError, "span, alignx center, hidemode 3, wrap");
        pnlId.add(new JLabel("Номер в сети MODBUS:"), "");
        pnlId.add(tfDevId, "wrap");
        
        add(pnlModbusType, "grow, span");
        add(pnlRtuParams, "grow, span, newline, hidemode 3");
        add(pnlTcpParams, "grow, span, newline, hidemode 3");
        add(pnlMqttParams, "grow, span, newline, hidemode 3");
        add(pnlId, "span, alignx center, newline, hidemode 3");
    }
	
	/**
	 * Builds a one-line summary from the cached values, so it reflects the last isDataValid call.
	 * Example: RTU on COM3 at 9600, parity index 0, stop bits 1 gives "COM3 (9600-8-NO-1)". It
	 * returns "?" only if no radio is selected.
	 */
	public String getDescr() {
		if (isRtu())
			return getPortName() + " (" + getBaudRate() + "-8-" + PARITY[getParity()] + "-" + getStopBits() + ")";
		if (isTcp())
			return getTcpHost() + ":" + getTcpPort() + " (TCP)";
        if (isRtuOverTcp())
        	return getTcpHost() + ":" + getTcpPort() + " (RTU over TCP)";
		if (isRtuOverMqtt())
			return getMqttHost() + ":" + getMqttPort() + " Gate " + getMqttGateCID() + " (RTU over MQTT)";
		return "?";
	}

    public void setListener(ActionListener a) {
        listener = a;
    }

    /**
     * Only direct children are toggled, which is enough here because each sub-panel holds its
     * controls directly.
     */
    void setPanelEnabled(JPanel panel, boolean value) {
    	Component cs[] = panel.getComponents();
		for (Component c : cs) {
			c.setEnabled(value);
		}
		panel.setEnabled(value);
    }
    
	/**
	 * The sub-panels are handled one by one because disabling this container alone would leave
	 * their controls active.
	 */
	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		setPanelEnabled(pnlModbusType, value);
		setPanelEnabled(pnlTcpParams, value);
		setPanelEnabled(pnlRtuParams, value);
		setPanelEnabled(pnlMqttParams, value);
		setPanelEnabled(pnlId, value);
		// INIT keeps its forced fields locked when the panel is enabled again.
		boolean unlocked = value && !chkInit.isSelected();
		cmbxSpeed.setEnabled(unlocked);
		cmbxStopBits.setEnabled(unlocked);
		cmbxParity.setEnabled(unlocked);
		tfDevId.setEnabled(unlocked);
        if (listener != null)
        	listener.actionPerformed(null);
	}

	/**
	 * Defaults apply on first run: 38400, 2 stop bits, NO parity and an empty device ID, which
	 * fails validation until the user enters one.
	 */
	private void loadSerialParams() {
		cmbxSpeed.setSelectedItem(Main.props.getString(PORT_SPEED, "38400"));
    	cmbxStopBits.setSelectedItem(Main.props.getString(PORT_STOP, STOP_BITS[1]));
    	cmbxParity.setSelectedItem(Main.props.getString(PORT_PARITY, PARITY[0]));
		tfDevId.setText(Main.props.getString(DEVICE_ID, ""));
	}

	/**
	 * Speed is read from the editor text rather than the selected item, so a typed speed not in
	 * SPEED is stored as typed.
	 */
	private void saveSerialParams() {
		Main.props.saveString(PORT_SPEED, getEditComboText(cmbxSpeed));
    	Main.props.saveString(PORT_STOP, (String) cmbxStopBits.getSelectedItem());
    	Main.props.saveString(PORT_PARITY, (String) cmbxParity.getSelectedItem());
		Main.props.saveString(DEVICE_ID, tfDevId.getText());
	}
	
    /**
     * The radio is chosen with doClick so the update listener runs and shows the right panels;
     * that listener is not muted by inUpdate. loadSerialParams runs before initChange so that,
     * with INIT on, the values it saves are the stored ones rather than the combo defaults. INIT
     * defaults to on. A final isDataValid after the flag is cleared refreshes the error labels and
     * cached values from the fully loaded fields.
     */
    public void initControls() {
        inUpdate = true;
        try {
        	cmbxComPort.requestFocusInWindow();
            int mbType = Main.props.getInt(MODBUS_TYPE, 0);
            if (mbType == MB_TYPE_TCP)
        		rbModbusTcp.doClick();
            else if (mbType == MB_TYPE_RTU_OVER_TCP)
        		rbMbRtuOverTcp.doClick();
            else if (mbType == MB_TYPE_RTU_OVER_MQTT)
        		rbMbRtuOverMqtt.doClick();
            else
                rbModbusRtu.doClick();
            cmbxComPort.setSelectedItem(Main.props.getString(PORT_NAME, ""));
            loadSerialParams();
            chkInit.setSelected(Main.props.getBool(PORT_INIT, true));
            initChange.actionPerformed(null);
            tfTcpHost.setText(Main.props.getString(TCP_HOST, ""));
            tfTcpPort.setText(Main.props.getString(TCP_PORT, ""));
            tfMqttHost.setText(Main.props.getString(MQTT_HOST, ""));
            tfMqttPort.setText(Main.props.getString(MQTT_PORT, ""));
            tfMqttClientID.setText(Main.props.getString(MQTT_CID, ""));
            tfMqttLogin.setText(Main.props.getString(MQTT_LOGIN, ""));
            tfMqttPassword.setText(Main.props.getString(MQTT_PASSWORD, ""));
            tfMqttGateCID.setText(Main.props.getString(MQTT_GATECID, ""));
            tfDevId.requestFocusInWindow();
        }
        finally {
            inUpdate = false;
        }
        isDataValid();
    }
    
    /**
     * Reads the live editor text, which includes typing not yet committed as the combo's selected
     * item.
     */
    String getEditComboText(JComboBox<String> cmbx) {
		return ((JTextComponent)cmbx.getEditor().getEditorComponent()).getText();
    }

    /**
     * Transport defaults to RTU when no other radio is selected. Serial settings are saved only
     * with INIT off, because with INIT on the fields hold the forced values and the user's own
     * were already stored when INIT was checked.
     */
    public void saveParams() {
    	int mbType = 0;
    	if (rbModbusTcp.isSelected())
    		mbType = MB_TYPE_TCP;
    	else if (rbMbRtuOverTcp.isSelected())
    		mbType = MB_TYPE_RTU_OVER_TCP;
    	else if (rbMbRtuOverMqtt.isSelected())
    		mbType = MB_TYPE_RTU_OVER_MQTT;
        Main.props.saveInt(MODBUS_TYPE, mbType);
        Main.props.saveString(PORT_NAME, getEditComboText(cmbxComPort));
        boolean init = chkInit.isSelected();
        if (!init)
        	saveSerialParams();
        Main.props.saveBool(PORT_INIT, init);
        Main.props.saveString(TCP_HOST, tfTcpHost.getText());
        Main.props.saveString(TCP_PORT, tfTcpPort.getText());
        Main.props.saveString(MQTT_HOST, tfMqttHost.getText());
        Main.props.saveString(MQTT_PORT, tfMqttPort.getText());
        Main.props.saveString(MQTT_CID, tfMqttClientID.getText());
        Main.props.saveString(MQTT_LOGIN, tfMqttLogin.getText());
        Main.props.saveString(MQTT_PASSWORD, tfMqttPassword.getText());
        Main.props.saveString(MQTT_GATECID, tfMqttGateCID.getText());
    }

	/**
	 * Parses value and checks it against the inclusive range min to max. It shows msg on failure
	 * and hides it on success. Example: "70000" with 1 to 65535 parses but is out of range, so the
	 * method returns BAD_VALUE and shows msg. "abc" fails to parse and gives the same result.
	 */
	int getInt(String value, int min, int max, JLabel msg) {
        int result;
        try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			result = BAD_VALUE;
		}
		if (result < min || result > max)
            result = BAD_VALUE;
        msg.setVisible(result == BAD_VALUE);
        return result;
	}
	
    /**
     * Counts errors across the active sections and returns true only when none are found. The
     * serial section is checked when the RTU radio is selected, the TCP and MQTT sections when
     * their panels are visible, and the device ID always, in the range 0 to 255. Example: TCP with
     * host "plc", port "502" and ID "1" gives 0 errors.
     */
    public boolean isDataValid() {
        int errorCnt = 0;

        if (rbModbusRtu.isSelected()) {
            portName = getEditComboText(cmbxComPort);
            if (Utils.strEmpty(portName)) {
                lblComPortError.setVisible(true);
            	errorCnt++;
            }
            else
                lblComPortError.setVisible(false);
            baudRate = getInt(getEditComboText(cmbxSpeed), 300, 115200, lblSpeedError);
            if (baudRate == BAD_VALUE)
            	errorCnt++;
            // The stop-bits index 0 or 1 becomes a count of 1 or 2, matching STOP_BITS.
            stopBits = cmbxStopBits.getSelectedIndex() + 1;
            parity = cmbxParity.getSelectedIndex();
        }
        if (pnlTcpParams.isVisible()) {
            tcpHostName = tfTcpHost.getText();
            if (Utils.strEmpty(tcpHostName)) {
            	lblTcpHostError.setVisible(true);
            	errorCnt++;
            }
            else 
            	lblTcpHostError.setVisible(false);
            tcpPort = getInt(tfTcpPort.getText(), 1, 65535, lblTcpPortError);
            if (tcpPort == BAD_VALUE)
            	errorCnt++;
        }
        if (pnlMqttParams.isVisible()) {
            mqttHostName = tfMqttHost.getText();
            if (Utils.strEmpty(mqttHostName)) {
            	lblMqttHostError.setVisible(true);
            	errorCnt++;
            }
            else 
            	lblMqttHostError.setVisible(false);
            mqttPort = getInt(tfMqttPort.getText(), 1, 65535, lblMqttPortError);
            if (mqttPort == BAD_VALUE)
            	errorCnt++;
            // The MQTT client ID, login, password and gate ID are copied without checks, so empty
            // values pass.
            mqttClientID = tfMqttClientID.getText();
            mqttLogin = tfMqttLogin.getText();
            mqttPassword = tfMqttPassword.getText();
            mqttGateCID = tfMqttGateCID.getText();
        }

        deviceId = getInt(tfDevId.getText(), 0, 255, lblDevIdError);
        if (deviceId == BAD_VALUE)
        	errorCnt++;
        
        return errorCnt == 0;
    }
    
    /**
     * The four transport checks read the radio buttons directly, unlike the getters below, which
     * return values cached by isDataValid.
     */
    public boolean isRtu() {
		return rbModbusRtu.isSelected();
	}

    public boolean isTcp() {
		return rbModbusTcp.isSelected();
	}

    public boolean isRtuOverTcp() {
		return rbMbRtuOverTcp.isSelected();
	}

    public boolean isRtuOverMqtt() {
		return rbMbRtuOverMqtt.isSelected();
	}

	/**
	 * This getter and those that follow return values cached by the last isDataValid run; any of
	 * the numbers may be BAD_VALUE if that run failed.
	 */
	public int getDeviceId() {
        return deviceId;
    }

	public String getPortName() {
		return portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	public String getTcpHost() {
		return tcpHostName;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public String getMqttHost() {
		return mqttHostName;
	}

	public int getMqttPort() {
		return mqttPort;
	}

	public String getMqttClientId() {
		return mqttClientID;
	}

	public String getMqttLogin() {
		return mqttLogin;
	}

	public String getMqttPassword() {
		return mqttPassword;
	}

	public String getMqttGateCID() {
		return mqttGateCID;
	}
	
}
