package controllerstub;

import static certa.mentor.tool.ConnectionThread.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.fazecast.jSerialComm.SerialPort;

import certa.mentor.tool.ModbusLink;

/**
 * STAND-IN for the controller (a device), not the device itself: a MODBUS slave that holds the
 * register map of certa.mentor.tool.ConnectionThread, stores what is written, keeps a clock and
 * acts on the clear memory / delete program / reboot commands. Its readings are fixed values.
 *
 * Start: ControllerStub tcp PORT [DEVICE_ID]           MODBUS TCP
 *        ControllerStub rtu-tcp PORT [DEVICE_ID]       RTU frames over TCP
 *        ControllerStub serial DEVICE [DEVICE_ID]      RTU frames on a serial port, 38400 8N2
 *        ControllerStub mqtt HOST PORT GATE_CID [DEVICE_ID]   GSM gate: RTU frames through a broker
 * A further word "calibration", anywhere, starts the controller in calibration mode.
 */
public class ControllerStub {

	final int deviceId;
	public final int[] hregs = new int[65536];
	public final int[] iregs = new int[65536];
	public final int[] coils = new int[65536];
	public final int[] dinputs = new int[65536];
	private Duration clockShift = Duration.ZERO;
	public int modes;

	public ControllerStub(int deviceId) {
		this.deviceId = deviceId;
		putString(INFO_MODEL, 8, "ViCS-8");
		putString(INFO_BASE_MODEL, 8, "BASE-1");
		putString(INFO_FIRMWARE, 4, "2.1");
		putString(INFO_BASE_FIRMWARE, 4, "1.4");
		iregs[INFO_FEATURES] = HAS_BASE_ERRORS | HAS_CPU_TEMP | HAS_BATTERY | HAS_EEPROM_WRITES
				| HAS_ETHERNET | HAS_AI_CFG | HAS_AI_NTC | HAS_FDO_ANALOG | HAS_JUMPERS;
		iregs[INFO_RS485_COUNT] = 2;
		iregs[INFO_AI_COUNT] = 8;
		iregs[INFO_AO_COUNT] = 2;
		iregs[INFO_RELAY_COUNT] = 6;
		iregs[INFO_FDO_COUNT] = 1;
		iregs[INFO_DI_COUNT] = 8;
		iregs[INFO_CNT_COUNT] = 2;
		iregs[INFO_HREGS_RTC] = HREGS_RTC_SIZE;
		iregs[INFO_BATTERY] = 305;
		iregs[INFO_CPU_TEMP] = 362;
		iregs[INFO_STARTS] = 1;
		loadProgram("DEMO");
		factorySettings();
		// калибровка и показания входов
		int ai = iregs[INFO_AI_COUNT];
		for (int i = 0; i < ai; i++) {
			hregs[CAL_ADDR + i] = 1200;			// Pt R1
			hregs[CAL_ADDR + ai + i] = 3400;	// Pt R2
			hregs[CAL_ADDR + ai * 2 + i] = 900;	// NTC R1
			hregs[CAL_ADDR + ai * 3 + i] = 4000;	// NTC R∞
			hregs[CAL_ADDR + ai * 4 + i] = 3900;	// U 10 В
			iregs[I52XX_ADDR + i] = 2000 + i;		// АЦП
			iregs[I52XX_ADDR + ai + i] = 215 + i;	// Pt, 0.1 °C
			iregs[I52XX_ADDR + ai * 2 + i] = 198 + i;	// NTC, 0.1 °C
			iregs[I52XX_ADDR + ai * 3 + i] = 512 + i;	// U, 0.01 В
		}
		for (int i = 0; i < iregs[INFO_DI_COUNT]; i++)
			dinputs[DINPUTS_ADDR + i] = i % 2;
	}

	private void putString(int reg, int regs, String s) {
		for (int i = 0; i < regs; i++) {
			int hi = i * 2 < s.length() ? s.charAt(i * 2) : 0;
			int lo = i * 2 + 1 < s.length() ? s.charAt(i * 2 + 1) : 0;
			iregs[INFO_ADDR + reg + i] = (hi << 8) | lo;
		}
	}

	private void loadProgram(String name) {
		putString(INFO_PROG_NAME, INFO_MODES - INFO_PROG_NAME, name);
		modes = name.isEmpty() ? modes | MODE_NO_PROGRAM : modes & ~MODE_NO_PROGRAM;
	}

	/**
	 * Заводские параметры портов и настроек; калибровка не меняется.
	 */
	private void factorySettings() {
		for (int p = 0; p < 4; p++) {
			hregs[RS485_ADDR + p * 4] = 1;		// адрес
			hregs[RS485_ADDR + p * 4 + 1] = 5;	// 38400
			hregs[RS485_ADDR + p * 4 + 2] = 2;	// стоп-биты
			hregs[RS485_ADDR + p * 4 + 3] = 0;	// NO
		}
		int[] eth = { 192, 168, 0, 10, 255, 255, 255, 0, 192, 168, 0, 1, 0x02, 0, 0, 0x12, 0x34, 0x56, 502, 0, 0, 0 };
		System.arraycopy(eth, 0, hregs, ETHERNET_ADDR, eth.length);
		for (int i = 0; i < PASSWORDS_SIZE; i++)
			hregs[PASSWORDS_ADDR + i] = 0;
		for (int i = 0; i < H50XX_SIZE; i++)
			hregs[H50XX_ADDR + i] = 0;
		for (int i = 0; i < H61XX_SIZE; i++)
			hregs[H61XX_ADDR + i] = 0;
		for (int i = 0; i < HREGS_RTC_SIZE; i++)
			hregs[RTC_ADDR + i] = 0;
		hregs[RTC_ADDR + 7] = 2;
		for (int i = 0; i < COILS_SIZE; i++)
			coils[COILS_ADDR + i] = 0;
	}

	private void reboot() {
		iregs[INFO_STARTS]++;
		iregs[INFO_MAX_CYCLE] = 0;
		System.out.println("reboot, starts " + iregs[INFO_STARTS]);
	}

	/**
	 * Обновляет меняющиеся значения: часы и время цикла программы.
	 */
	private void tick() {
		LocalDateTime t = LocalDateTime.now().plus(clockShift);
		iregs[RTC_ADDR] = t.getSecond();
		iregs[RTC_ADDR + 1] = t.getMinute();
		iregs[RTC_ADDR + 2] = t.getHour();
		iregs[RTC_ADDR + 3] = t.getDayOfWeek().getValue();
		iregs[RTC_ADDR + 4] = t.getDayOfMonth();
		iregs[RTC_ADDR + 5] = t.getMonthValue();
		iregs[RTC_ADDR + 6] = t.getYear() % 100;
		iregs[INFO_MODES] = modes;
		boolean running = (modes & (MODE_NO_PROGRAM | MODE_STOPPED)) == 0;
		iregs[INFO_LAST_CYCLE] = running ? 5 + (int) (System.nanoTime() / 1000000 % 3) : 0;
		iregs[INFO_MAX_CYCLE] = Math.max(iregs[INFO_MAX_CYCLE], iregs[INFO_LAST_CYCLE]);
	}

	private void written(int address, int value) {
		System.out.println("write " + address + " = " + value);
		if (address == COMMAND_ADDR) {
			if (value == CMD_CLEAR_MEMORY) {
				factorySettings();
				iregs[INFO_EEPROM_WRITES]++;
				reboot();
			} else if (value == CMD_CLEAR_APP) {
				loadProgram("");
			} else if (value == CMD_REBOOT) {
				reboot();
			}
			hregs[COMMAND_ADDR] = 0;
		} else if (address == RTC_ADDR) {
			// запись секунд переносит все поля новой даты в часы
			int[] h = hregs;
			try {
				LocalDateTime set = LocalDateTime.of(2000 + h[RTC_ADDR + 6], h[RTC_ADDR + 5], h[RTC_ADDR + 4],
						h[RTC_ADDR + 2], h[RTC_ADDR + 1], h[RTC_ADDR]);
				clockShift = Duration.between(LocalDateTime.now(), set);
			} catch (java.time.DateTimeException e) {
				System.out.println("bad date: " + e.getMessage());
			}
		} else {
			iregs[INFO_EEPROM_WRITES]++;
		}
	}

	/**
	 * Выполняет PDU запроса и возвращает PDU ответа (или ответ с кодом ошибки).
	 */
	public synchronized byte[] handle(byte[] pdu) {
		tick();
		int fn = pdu[0] & 0xff;
		if (pdu.length < 5)
			return error(fn, 3);
		int addr = ((pdu[1] & 0xff) << 8) | (pdu[2] & 0xff);
		int val = ((pdu[3] & 0xff) << 8) | (pdu[4] & 0xff);
		switch (fn) {
		case COILS:
		case DINPUTS: {
			int[] table = fn == COILS ? coils : dinputs;
			if (val < 1 || val > 2000 || addr + val > 65536)
				return error(fn, 3);
			byte[] r = new byte[2 + (val + 7) / 8];
			r[0] = (byte) fn;
			r[1] = (byte) (r.length - 2);
			for (int i = 0; i < val; i++)
				if (table[addr + i] != 0)
					r[2 + i / 8] |= 1 << (i % 8);
			return r;
		}
		case HREGS:
		case IREGS: {
			int[] table = fn == HREGS ? hregs : iregs;
			if (val < 1 || val > 125 || addr + val > 65536)
				return error(fn, 3);
			byte[] r = new byte[2 + val * 2];
			r[0] = (byte) fn;
			r[1] = (byte) (val * 2);
			for (int i = 0; i < val; i++) {
				r[2 + i * 2] = (byte) (table[addr + i] >> 8);
				r[3 + i * 2] = (byte) table[addr + i];
			}
			return r;
		}
		case 5:
			if (val != 0 && val != 0xff00)
				return error(fn, 3);
			coils[addr] = val != 0 ? 1 : 0;
			System.out.println("coil " + addr + " = " + coils[addr]);
			return pdu.clone();
		case 6:
			hregs[addr] = val;
			written(addr, val);
			return pdu.clone();
		default:
			return error(fn, 1);
		}
	}

	static byte[] error(int fn, int code) {
		return new byte[] { (byte) (fn | 0x80), (byte) code };
	}

	/**
	 * MODBUS TCP: каждый клиент в своем потоке. Запрос к другому номеру устройства остается без
	 * ответа, как у устройства за шлюзом.
	 */
	public void serveTcp(ServerSocket server) throws IOException {
		while (true) {
			final Socket s = server.accept();
			new Thread(() -> {
				try (Socket sock = s) {
					DataInputStream in = new DataInputStream(sock.getInputStream());
					OutputStream out = sock.getOutputStream();
					while (true) {
						byte[] head = new byte[7];
						in.readFully(head);
						int len = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
						byte[] pdu = new byte[len - 1];
						in.readFully(pdu);
						if ((head[6] & 0xff) != deviceId)
							continue;
						byte[] reply = handle(pdu);
						byte[] frame = new byte[7 + reply.length];
						System.arraycopy(head, 0, frame, 0, 7);
						frame[4] = (byte) ((reply.length + 1) >> 8);
						frame[5] = (byte) (reply.length + 1);
						System.arraycopy(reply, 0, frame, 7, reply.length);
						out.write(frame);
					}
				} catch (IOException e) {
					System.out.println("client gone: " + e);
				}
			}).start();
		}
	}

	/**
	 * Ответ на кадр RTU, или null: кадр с ошибкой CRC и запрос к другому устройству остаются без
	 * ответа.
	 */
	public byte[] handleRtu(byte[] frame) {
		byte[] pdu = ModbusLink.rtuPdu(frame);
		if (pdu == null || (frame[0] & 0xff) != deviceId)
			return null;
		return ModbusLink.rtuFrame(deviceId, handle(pdu));
	}

	/**
	 * Кадры RTU в потоке байт. Все запросы программы (функции 1-6) имеют длину 8 байт.
	 */
	public void serveRtuStream(InputStream in, OutputStream out) throws IOException {
		DataInputStream din = new DataInputStream(in);
		while (true) {
			byte[] frame = new byte[8];
			din.readFully(frame);
			byte[] reply = handleRtu(frame);
			if (reply != null) {
				out.write(reply);
				out.flush();
			} else {
				System.out.println("no answer to a frame");
			}
		}
	}

	public void serveRtuTcp(ServerSocket server) throws IOException {
		while (true) {
			final Socket s = server.accept();
			new Thread(() -> {
				try (Socket sock = s) {
					serveRtuStream(sock.getInputStream(), sock.getOutputStream());
				} catch (IOException e) {
					System.out.println("client gone: " + e);
				}
			}).start();
		}
	}

	/**
	 * Шлюз GSM: кадры из топика запросов шлюза выполняются, ответы уходят в топик ответов.
	 */
	public MqttClient serveMqtt(String host, int port, final String gateCID) throws MqttException {
		final MqttClient client = new MqttClient("tcp://" + host + ":" + port, gateCID, new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setAutomaticReconnect(true);
		client.connect(options);
		client.subscribe(ModbusLink.requestTopic(gateCID), 1, (topic, message) -> {
			byte[] reply = handleRtu(message.getPayload());
			if (reply != null)
				client.publish(ModbusLink.replyTopic(gateCID), reply, 1, false);
		});
		return client;
	}

	public static void main(String[] args) throws Exception {
		List<String> words = new ArrayList<>(Arrays.asList(args));
		boolean calibration = words.remove("calibration");
		args = words.toArray(new String[0]);
		String mode = args.length > 1 ? args[0] : "";
		int idArg = mode.equals("mqtt") ? 4 : 2;
		ControllerStub stub = new ControllerStub(args.length > idArg ? Integer.parseInt(args[idArg]) : 1);
		if (calibration)
			stub.modes |= MODE_CALIBRATION;
		if (mode.equals("tcp") || mode.equals("rtu-tcp")) {
			ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
			System.out.println("controller stand-in: " + (mode.equals("tcp") ? "MODBUS TCP" : "RTU over TCP")
					+ " on port " + server.getLocalPort() + ", device id " + stub.deviceId);
			if (mode.equals("tcp"))
				stub.serveTcp(server);
			else
				stub.serveRtuTcp(server);
		} else if (mode.equals("serial")) {
			SerialPort port = SerialPort.getCommPort(args[1]);
			port.setComPortParameters(38400, 8, SerialPort.TWO_STOP_BITS, SerialPort.NO_PARITY);
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
			if (!port.openPort())
				throw new IOException("cannot open " + args[1]);
			System.out.println("controller stand-in: RTU on " + args[1] + ", device id " + stub.deviceId);
			stub.serveRtuStream(port.getInputStream(), port.getOutputStream());
		} else if (mode.equals("mqtt") && args.length > 3) {
			stub.serveMqtt(args[1], Integer.parseInt(args[2]), args[3]);
			System.out.println("controller stand-in: GSM gate " + args[3] + " at broker " + args[1] + ":" + args[2]
					+ ", device id " + stub.deviceId);
		} else {
			System.err.println("usage: ControllerStub tcp|rtu-tcp PORT [DEVICE_ID] | serial DEVICE [DEVICE_ID]"
					+ " | mqtt HOST PORT GATE_CID [DEVICE_ID]; [calibration]");
			System.exit(2);
		}
	}
}
