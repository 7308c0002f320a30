package certa.mentor.tool;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Канал MODBUS до контроллера: отправляет PDU запроса и возвращает PDU ответа. Тайм-аут и ответ
 * с ошибкой - это ModbusError (запрос не удался, связь есть); любое другое IOException означает
 * потерю связи.
 */
public abstract class ModbusLink implements Closeable {

	static final int TIMEOUT_MS = 1000;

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
		throw new IOException("Этот вид подключения не поддерживается: " + comm.getDescr());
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
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), 3000);
			socket.setSoTimeout(TIMEOUT_MS);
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
