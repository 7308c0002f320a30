package certa.mentor.tool;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Канал MODBUS до контроллера: отправляет PDU запроса и возвращает PDU ответа. Тайм-аут и ответ
 * с ошибкой - это ModbusError (запрос не удался, связь есть); любое другое IOException означает
 * потерю связи.
 */
public abstract class ModbusLink implements Closeable {

	static final int TIMEOUT_MS = 1000;
	static final int MQTT_TIMEOUT_MS = 3000;

	/**
	 * Топики шлюза GSM: запросы RTU идут в "<Client ID шлюза>/rtu/request", ответы приходят из
	 * "<Client ID шлюза>/rtu/reply". Один кадр RTU в одном сообщении.
	 */
	public static String requestTopic(String gateCID) {
		return gateCID + "/rtu/request";
	}

	public static String replyTopic(String gateCID) {
		return gateCID + "/rtu/reply";
	}

	public static class ModbusError extends Exception {
		private static final long serialVersionUID = 1L;

		public ModbusError(String message) {
			super(message);
		}
	}

	/**
	 * Открывает канал того вида, который выбран в диалоге подключения.
	 */
	static ModbusLink open(CommSettingsPanel comm) throws IOException {
		if (comm.isTcp())
			return new TcpLink(comm.getTcpHost(), comm.getTcpPort());
		if (comm.isRtuOverTcp()) {
			Socket s = connect(comm.getTcpHost(), comm.getTcpPort());
			return new StreamRtuLink(s.getInputStream(), s.getOutputStream(), s);
		}
		if (comm.isRtuOverMqtt())
			return new MqttRtuLink(comm);
		return serial(comm.getPortName(), comm.getBaudRate(), comm.getStopBits(), comm.getParity());
	}

	static Socket connect(String host, int port) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 3000);
		socket.setSoTimeout(TIMEOUT_MS);
		return socket;
	}

	/**
	 * Последовательный порт: 8 бит данных, stopBits 1 или 2, parity - индекс в NO, ODD, EVEN.
	 */
	public static ModbusLink serial(String portName, int baudRate, int stopBits, int parity) throws IOException {
		final SerialPort port = SerialPort.getCommPort(portName);
		port.setComPortParameters(baudRate, 8, stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT,
				parity == 1 ? SerialPort.ODD_PARITY : parity == 2 ? SerialPort.EVEN_PARITY : SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, TIMEOUT_MS, 0);
		if (!port.openPort())
			throw new IOException("не удалось открыть порт " + portName);
		return new StreamRtuLink(port.getInputStream(), port.getOutputStream(), new Closeable() {
			@Override
			public void close() {
				port.closePort();
			}
		});
	}

	/**
	 * CRC-16 MODBUS (полином 0xA001, начальное значение 0xFFFF).
	 */
	public static int crc16(byte[] data, int length) {
		int crc = 0xffff;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xff;
			for (int b = 0; b < 8; b++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
		}
		return crc;
	}

	/**
	 * Кадр RTU: номер устройства, PDU и CRC младшим байтом вперед.
	 */
	public static byte[] rtuFrame(int unitId, byte[] pdu) {
		byte[] frame = new byte[pdu.length + 3];
		frame[0] = (byte) unitId;
		System.arraycopy(pdu, 0, frame, 1, pdu.length);
		int crc = crc16(frame, pdu.length + 1);
		frame[pdu.length + 1] = (byte) crc;
		frame[pdu.length + 2] = (byte) (crc >> 8);
		return frame;
	}

	/**
	 * PDU из кадра RTU с проверкой CRC; null, если CRC не сходится.
	 */
	public static byte[] rtuPdu(byte[] frame) {
		if (frame.length < 4)
			return null;
		int crc = crc16(frame, frame.length - 2);
		if ((frame[frame.length - 2] & 0xff) != (crc & 0xff) || (frame[frame.length - 1] & 0xff) != (crc >> 8))
			return null;
		byte[] pdu = new byte[frame.length - 3];
		System.arraycopy(frame, 1, pdu, 0, pdu.length);
		return pdu;
	}

	/**
	 * Длина кадра ответа RTU по его первым трем байтам (номер, функция, счетчик байт).
	 */
	public static int rtuReplyLength(byte[] head) {
		int fn = head[1] & 0xff;
		if ((fn & 0x80) != 0)
			return 5;
		if (fn >= 1 && fn <= 4)
			return 5 + (head[2] & 0xff);
		return 8;
	}

	/**
	 * Кадры RTU: запрос уходит кадром, ответ проверяется по CRC и номеру устройства.
	 */
	abstract static class RtuLink extends ModbusLink {
		@Override
		protected byte[] transact(int unitId, byte[] pdu) throws IOException, ModbusError {
			send(rtuFrame(unitId, pdu));
			byte[] reply = receive();
			byte[] replyPdu = rtuPdu(reply);
			if (replyPdu == null)
				throw new ModbusError("Ошибка CRC");
			if ((reply[0] & 0xff) != unitId)
				throw new ModbusError("Ответ другого устройства");
			return replyPdu;
		}

		abstract void send(byte[] frame) throws IOException;

		abstract byte[] receive() throws IOException, ModbusError;
	}

	/**
	 * RTU в потоке байт: последовательный порт или сокет TCP.
	 */
	static class StreamRtuLink extends RtuLink {
		private final InputStream in;
		private final OutputStream out;
		private final Closeable resource;

		StreamRtuLink(InputStream in, OutputStream out, Closeable resource) {
			this.in = in;
			this.out = out;
			this.resource = resource;
		}

		@Override
		void send(byte[] frame) throws IOException {
			// остатки прошлого ответа (после тайм-аута или сбоя) отбрасываются
			in.skip(in.available());
			out.write(frame);
			out.flush();
		}

		@Override
		byte[] receive() throws IOException, ModbusError {
			try {
				byte[] head = new byte[3];
				readFully(head, 0, 3);
				byte[] frame = new byte[rtuReplyLength(head)];
				System.arraycopy(head, 0, frame, 0, 3);
				readFully(frame, 3, frame.length - 3);
				return frame;
			} catch (InterruptedIOException e) {
				throw new ModbusError("Нет ответа");
			}
		}

		private void readFully(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				int n = in.read(b, off, len);
				if (n < 0)
					throw new IOException("соединение закрыто");
				if (n == 0)
					throw new InterruptedIOException();
				off += n;
				len -= n;
			}
		}

		@Override
		public void close() throws IOException {
			resource.close();
		}
	}

	/**
	 * RTU через брокер MQTT до шлюза GSM, который передает кадры контроллеру.
	 */
	static class MqttRtuLink extends RtuLink implements MqttCallback {
		private final MqttClient client;
		private final String gateCID;
		private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
		private volatile Throwable lost;

		MqttRtuLink(CommSettingsPanel comm) throws IOException {
			gateCID = comm.getMqttGateCID();
			String cid = Utils.strEmpty(comm.getMqttClientId()) ? "vics-" + UUID.randomUUID() : comm.getMqttClientId();
			try {
				client = new MqttClient("tcp://" + comm.getMqttHost() + ":" + comm.getMqttPort(), cid, new MemoryPersistence());
				MqttConnectOptions options = new MqttConnectOptions();
				options.setCleanSession(true);
				if (!Utils.strEmpty(comm.getMqttLogin())) {
					options.setUserName(comm.getMqttLogin());
					options.setPassword(comm.getMqttPassword().toCharArray());
				}
				client.setCallback(this);
				client.connect(options);
				client.subscribe(replyTopic(gateCID), 1);
			} catch (MqttException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		void send(byte[] frame) throws IOException {
			replies.clear();
			try {
				client.publish(requestTopic(gateCID), frame, 1, false);
			} catch (MqttException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		byte[] receive() throws IOException, ModbusError {
			try {
				byte[] frame = replies.poll(MQTT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				if (lost != null)
					throw new IOException(lost.getMessage(), lost);
				if (frame == null)
					throw new ModbusError("Нет ответа");
				return frame;
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		@Override
		public void connectionLost(Throwable cause) {
			lost = cause;
			replies.offer(new byte[0]);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			replies.offer(message.getPayload());
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}

		@Override
		public void close() throws IOException {
			try {
				if (client.isConnected())
					client.disconnect();
				client.close();
			} catch (MqttException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Выполняет один запрос. Ответ с признаком ошибки (функция | 0x80) дает ModbusError.
	 */
	public final byte[] request(int unitId, byte[] pdu) throws IOException, ModbusError {
		byte[] reply = transact(unitId, pdu);
		if (reply.length < 2 || (reply[0] & 0x7f) != pdu[0])
			throw new ModbusError("Неверный ответ");
		if ((reply[0] & 0x80) != 0)
			throw new ModbusError("Ошибка MODBUS " + (reply[1] & 0xff));
		return reply;
	}

	protected abstract byte[] transact(int unitId, byte[] pdu) throws IOException, ModbusError;

	/**
	 * MODBUS TCP: заголовок MBAP (номер транзакции, протокол 0, длина, номер устройства) и PDU.
	 */
	static class TcpLink extends ModbusLink {
		private final Socket socket;
		private final DataInputStream in;
		private final OutputStream out;
		private int transaction;

		TcpLink(String host, int port) throws IOException {
			socket = connect(host, port);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		@Override
		protected byte[] transact(int unitId, byte[] pdu) throws IOException, ModbusError {
			transaction = (transaction + 1) & 0xffff;
			byte[] frame = new byte[7 + pdu.length];
			frame[0] = (byte) (transaction >> 8);
			frame[1] = (byte) transaction;
			frame[4] = (byte) ((pdu.length + 1) >> 8);
			frame[5] = (byte) (pdu.length + 1);
			frame[6] = (byte) unitId;
			System.arraycopy(pdu, 0, frame, 7, pdu.length);
			out.write(frame);
			out.flush();
			while (true) {
				int tid = readHeader();
				int len = in.readUnsignedShort();
				in.readUnsignedByte();
				if (len < 2 || len > 254)
					throw new IOException("Неверная длина кадра MODBUS TCP");
				byte[] reply = new byte[len - 1];
				in.readFully(reply);
				// ответ на запрос, время которого уже вышло, пропускается
				if (tid == transaction)
					return reply;
			}
		}

		private int readHeader() throws IOException, ModbusError {
			try {
				int tid = in.readUnsignedShort();
				in.readUnsignedShort();
				return tid;
			} catch (java.net.SocketTimeoutException e) {
				throw new ModbusError("Нет ответа");
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
