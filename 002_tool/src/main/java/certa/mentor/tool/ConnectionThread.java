package certa.mentor.tool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Сеанс связи с контроллером. Поток опрашивает контроллер по MODBUS, пишет в него изменения,
 * заказанные окном, и сообщает окну о подключении, новых данных и отключении. Значения меняются
 * только под монитором этого объекта, на нем же синхронизируется MainFrame.
 */
public class ConnectionThread implements Runnable {

	// ---- Карта регистров контроллера ----
	// Таблицы MODBUS
	public static final int COILS = 1, DINPUTS = 2, HREGS = 3, IREGS = 4;

	// Информационный блок во входных регистрах: строки по два символа ASCII в регистре
	public static final int INFO_ADDR = 0;
	public static final int INFO_MODEL = 0, INFO_BASE_MODEL = 8, INFO_FIRMWARE = 16,
			INFO_BASE_FIRMWARE = 20, INFO_PROG_NAME = 24;
	public static final int INFO_MODES = 32;		// биты MODE_...
	public static final int INFO_FEATURES = 33;		// биты HAS_...
	public static final int INFO_RS485_COUNT = 34, INFO_AI_COUNT = 35, INFO_AO_COUNT = 36,
			INFO_RELAY_COUNT = 37, INFO_FDO_COUNT = 38, INFO_DI_COUNT = 39, INFO_CNT_COUNT = 40,
			INFO_HREGS_RTC = 41;
	public static final int INFO_LAST_CYCLE = 42, INFO_MAX_CYCLE = 43, INFO_BASE_ERRORS = 44,
			INFO_STARTS = 45, INFO_EEPROM_WRITES = 46, INFO_VX_ERRORS = 47, INFO_VX_CYCLE = 48,
			INFO_VX_MAX_CYCLE = 49;
	public static final int INFO_BATTERY = 50;		// В * 100
	public static final int INFO_CPU_TEMP = 51;		// °C * 10, со знаком
	public static final int INFO_SIZE = 52;

	public static final int MODE_INIT = 1, MODE_NO_PROGRAM = 2, MODE_CALIBRATION = 4,
			MODE_STOPPED = 8, MODE_FATAL_ERROR = 16, MODE_PROGRAMMING = 32, MODE_BAD_BATTERY = 64;
	public static final int HAS_BASE_ERRORS = 1, HAS_CPU_TEMP = 2, HAS_BATTERY = 4, HAS_STACK = 8,
			HAS_EEPROM_WRITES = 16, HAS_VX_INFO = 32, HAS_ETHERNET = 64, HAS_AI_CFG = 128,
			HAS_AI_NTC = 256, HAS_FDO_ANALOG = 512, HAS_JUMPERS = 1024;

	// Блоки регистров: адрес и размер
	public static final int RS485_ADDR = 1000, RS485_SIZE = 16;
	public static final int ETHERNET_ADDR = 1100, ETHERNET_SIZE = 22;
	public static final int RTC_ADDR = 1200, HREGS_RTC_SIZE = 10, IREGS_RTC_SIZE = 7;
	public static final int PASSWORDS_ADDR = 1300, PASSWORDS_SIZE = 3;
	public static final int CAL_ADDR = 1400, CAL_SIZE = 76;
	public static final int H50XX_ADDR = 5000, H50XX_SIZE = 28;
	public static final int I52XX_ADDR = 5200, I52XX_SIZE = 62;
	public static final int H61XX_ADDR = 6100, H61XX_SIZE = 44;
	public static final int COILS_ADDR = 0, COILS_SIZE = 12;
	public static final int DINPUTS_ADDR = 0, DINPUTS_SIZE = 22;

	// Регистр команд
	public static final int COMMAND_ADDR = 9000;
	public static final int CMD_CLEAR_MEMORY = 1, CMD_CLEAR_APP = 2, CMD_REBOOT = 3;

	static final int POLL_PAUSE_MS = 200;

	/**
	 * Один регистр (или катушка) контроллера: последнее прочитанное значение и заказанная запись.
	 */
	public static class Register {
		final int table, address;
		final boolean signed;
		private int value;
		private boolean good;
		private boolean hex;
		boolean needWrite;
		int valueToWrite;
		boolean autoclear;

		Register(int table, int address, boolean signed) {
			this.table = table;
			this.address = address;
			this.signed = signed;
		}

		public boolean isGood() {
			return good;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Значение из 16 бит ответа: со знаком для знаковых регистров, иначе 0..65535.
		 */
		void setRaw(int raw) {
			value = signed ? (short) raw : raw & 0xffff;
			good = true;
		}

		void setBad() {
			good = false;
		}

		public boolean isHex() {
			return hex;
		}

		public void setHex(boolean hex) {
			this.hex = hex;
		}

		public boolean isWriting() {
			return needWrite;
		}

		public int writingValue() {
			return valueToWrite;
		}
	}

	private final MainFrame frame;
	private final CommSettingsPanel comm;
	private final List<Register[]> blocks = new ArrayList<>();
	// заказанные записи в порядке заказа: окно пишет секунды часов последними
	private final List<Register> writeOrder = new ArrayList<>();
	private final Thread thread = new Thread(this, "ConnectionThread");
	private volatile boolean stopped;
	private boolean running = true;

	public int requestsCount, errorsCount;

	public String model = "", baseModel = "", firmware = "", baseFirmware = "", progName = "";
	public boolean modeInit, modeNoProgram, modeCalibration, modeStopped, modeFatalError,
			modeProgramming, badBattery;
	public boolean actualBaseErrors, actualCpuTemp, actualBattery, actualStack, actualEepromWrites,
			actualVxInfo, actualEthernet, actualAiCfg, actualAiNTC, actualFdoAnalog, actualJumpers;
	public int actualRs485Count, actualAiCount, actualAoCount, actualRelayCount, actualFdoCount,
			actualDiCount, actualCntCount, actHRegsRTC;
	public int lastCycle, maxCycle, baseErrors, startsCount, eepromWrites, vxErrors, vxCycle,
			vxMaxCycle;
	public double batteryVolts, cpuTemp;

	public final Register[] hregsRS485 = block(HREGS, RS485_ADDR, RS485_SIZE, false);
	public final Register[] hregsEthernet = block(HREGS, ETHERNET_ADDR, ETHERNET_SIZE, false);
	public final Register[] hregsRTC = block(HREGS, RTC_ADDR, HREGS_RTC_SIZE, true);
	public final Register[] iregsRTC = block(IREGS, RTC_ADDR, IREGS_RTC_SIZE, false);
	public final Register[] hregsPasswords = block(HREGS, PASSWORDS_ADDR, PASSWORDS_SIZE, false);
	public final Register[] hregsCal = block(HREGS, CAL_ADDR, CAL_SIZE, false);
	public final Register[] hregs50xx = block(HREGS, H50XX_ADDR, H50XX_SIZE, false);
	public final Register[] iregs52xx = block(IREGS, I52XX_ADDR, I52XX_SIZE, false);
	public final Register[] hregs61xx = block(HREGS, H61XX_ADDR, H61XX_SIZE, true);
	public final Register[] coils = block(COILS, COILS_ADDR, COILS_SIZE, false);
	public final Register[] dinputs = block(DINPUTS, DINPUTS_ADDR, DINPUTS_SIZE, false);
	private final Register command = new Register(HREGS, COMMAND_ADDR, false);

	private ModbusLink link;

	/**
	 * Создает сеанс и сразу запускает поток опроса.
	 */
	public ConnectionThread(MainFrame frame, CommSettingsPanel comm) {
		this.frame = frame;
		this.comm = comm;
		thread.start();
	}

	private Register[] block(int table, int address, int size, boolean signed) {
		Register[] regs = new Register[size];
		for (int i = 0; i < size; i++)
			regs[i] = new Register(table, address + i, signed);
		blocks.add(regs);
		return regs;
	}

	/**
	 * Заказывает запись; поток запишет значение в начале следующего цикла. Регистр с autoclear
	 * контроллер сбрасывает сам после записи, поэтому его значение берется только из чтения.
	 */
	public synchronized void writeRegister(Register reg, int value, boolean autoclear) {
		reg.valueToWrite = value;
		reg.autoclear = autoclear;
		reg.needWrite = true;
		writeOrder.remove(reg);
		writeOrder.add(reg);
	}

	public void clearMemory() {
		writeRegister(command, CMD_CLEAR_MEMORY, true);
	}

	public void clearApp() {
		writeRegister(command, CMD_CLEAR_APP, true);
	}

	public void rebootController() {
		writeRegister(command, CMD_REBOOT, true);
	}

	/**
	 * Просит поток завершиться: цикл обрывается на следующем запросе (ожидание ответа прерывается),
	 * поток закроет канал, сообщит окну и разбудит ожидающих на мониторе.
	 */
	public void stop() {
		stopped = true;
		thread.interrupt();
	}

	/**
	 * Поток еще не завершился; кто ждет его на мониторе, проверяет это под монитором, чтобы не
	 * пропустить notifyAll.
	 */
	public synchronized boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		String reason = null;
		try {
			link = ModbusLink.open(comm);
		} catch (IOException e) {
			finish("Не удалось подключиться: " + e.getMessage());
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.connected();
			}
		});
		try {
			while (!stopped) {
				writePending();
				pollAll();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						frame.updateData();
					}
				});
				Thread.sleep(POLL_PAUSE_MS);
			}
		} catch (IOException e) {
			if (!stopped)
				reason = "Связь потеряна: " + e.getMessage();
		} catch (InterruptedException e) {
		}
		Thread.interrupted();
		try {
			link.close();
		} catch (IOException e) {
		}
		finish(reason);
	}

	private void finish(final String reason) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.disconnected(reason);
			}
		});
		synchronized (this) {
			running = false;
			notifyAll();
		}
	}

	/**
	 * Один запрос к контроллеру с подсчетом запросов и ошибок. Возвращает null при ошибке
	 * запроса; потеря связи прерывает сеанс.
	 */
	private byte[] request(byte[] pdu) throws IOException {
		if (stopped)
			throw new InterruptedIOException();
		synchronized (this) {
			requestsCount++;
		}
		try {
			return link.request(comm.getDeviceId(), pdu);
		} catch (ModbusLink.ModbusError e) {
			synchronized (this) {
				errorsCount++;
			}
			return null;
		}
	}

	private void writePending() throws IOException {
		List<Register> pending;
		synchronized (this) {
			pending = new ArrayList<>(writeOrder);
		}
		for (Register reg : pending) {
			int value;
			synchronized (this) {
				value = reg.valueToWrite;
			}
			byte[] reply = request(writePdu(reg, value));
			synchronized (this) {
				// значение, заказанное заново во время записи, запишется в следующем цикле
				if (reg.valueToWrite == value) {
					reg.needWrite = false;
					writeOrder.remove(reg);
				}
				if (reply != null && !reg.autoclear)
					reg.setRaw(value);
			}
		}
	}

	static byte[] writePdu(Register reg, int value) {
		if (reg.table == COILS)
			return pdu(5, reg.address, value != 0 ? 0xff00 : 0);
		return pdu(6, reg.address, value);
	}

	static byte[] pdu(int function, int address, int value) {
		return new byte[] { (byte) function, (byte) (address >> 8), (byte) address,
				(byte) (value >> 8), (byte) value };
	}

	/**
	 * Читает count значений таблицы с адреса address: регистры по 16 бит, катушки и входы по биту.
	 * null, если запрос не удался.
	 */
	int[] read(int table, int address, int count) throws IOException {
		byte[] reply = request(pdu(table, address, count));
		if (reply == null)
			return null;
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			if (table == COILS || table == DINPUTS)
				values[i] = (reply[2 + i / 8] >> (i % 8)) & 1;
			else
				values[i] = ((reply[2 + i * 2] & 0xff) << 8) | (reply[3 + i * 2] & 0xff);
		}
		return values;
	}

	private void pollAll() throws IOException {
		int[] info = read(IREGS, INFO_ADDR, INFO_SIZE);
		if (info != null) {
			synchronized (this) {
				parseInfo(info);
			}
		}
		for (Register[] regs : blocks) {
			int[] values = read(regs[0].table, regs[0].address, regs.length);
			synchronized (this) {
				for (int i = 0; i < regs.length; i++) {
					if (values == null)
						regs[i].setBad();
					else
						regs[i].setRaw(values[i]);
				}
			}
		}
	}

	static String infoString(int[] info, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			sb.append((char) (info[i] >> 8));
			sb.append((char) (info[i] & 0xff));
		}
		return sb.toString().replace("\0", "").trim();
	}

	private void parseInfo(int[] info) {
		model = infoString(info, INFO_MODEL, INFO_BASE_MODEL);
		baseModel = infoString(info, INFO_BASE_MODEL, INFO_FIRMWARE);
		firmware = infoString(info, INFO_FIRMWARE, INFO_BASE_FIRMWARE);
		baseFirmware = infoString(info, INFO_BASE_FIRMWARE, INFO_PROG_NAME);
		progName = infoString(info, INFO_PROG_NAME, INFO_MODES);
		int m = info[INFO_MODES];
		modeInit = (m & MODE_INIT) != 0;
		modeNoProgram = (m & MODE_NO_PROGRAM) != 0;
		modeCalibration = (m & MODE_CALIBRATION) != 0;
		modeStopped = (m & MODE_STOPPED) != 0;
		modeFatalError = (m & MODE_FATAL_ERROR) != 0;
		modeProgramming = (m & MODE_PROGRAMMING) != 0;
		badBattery = (m & MODE_BAD_BATTERY) != 0;
		int f = info[INFO_FEATURES];
		actualBaseErrors = (f & HAS_BASE_ERRORS) != 0;
		actualCpuTemp = (f & HAS_CPU_TEMP) != 0;
		actualBattery = (f & HAS_BATTERY) != 0;
		actualStack = (f & HAS_STACK) != 0;
		actualEepromWrites = (f & HAS_EEPROM_WRITES) != 0;
		actualVxInfo = (f & HAS_VX_INFO) != 0;
		actualEthernet = (f & HAS_ETHERNET) != 0;
		actualAiCfg = (f & HAS_AI_CFG) != 0;
		actualAiNTC = (f & HAS_AI_NTC) != 0;
		actualFdoAnalog = (f & HAS_FDO_ANALOG) != 0;
		actualJumpers = (f & HAS_JUMPERS) != 0;
		actualRs485Count = info[INFO_RS485_COUNT];
		actualAiCount = info[INFO_AI_COUNT];
		actualAoCount = info[INFO_AO_COUNT];
		actualRelayCount = info[INFO_RELAY_COUNT];
		actualFdoCount = info[INFO_FDO_COUNT];
		actualDiCount = info[INFO_DI_COUNT];
		actualCntCount = info[INFO_CNT_COUNT];
		actHRegsRTC = info[INFO_HREGS_RTC];
		lastCycle = info[INFO_LAST_CYCLE];
		maxCycle = info[INFO_MAX_CYCLE];
		baseErrors = info[INFO_BASE_ERRORS];
		startsCount = info[INFO_STARTS];
		eepromWrites = info[INFO_EEPROM_WRITES];
		vxErrors = info[INFO_VX_ERRORS];
		vxCycle = info[INFO_VX_CYCLE];
		vxMaxCycle = info[INFO_VX_MAX_CYCLE];
		batteryVolts = info[INFO_BATTERY] / 100.0;
		cpuTemp = ((short) info[INFO_CPU_TEMP]) / 10.0;
	}
}
