package anywheresoftware.b4a.objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Locale;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * Stand-in runtime: a connected TCP socket, the server socket that accepts it and a UDP socket.
 */
public class SocketWrapper extends AbsObjectWrapper<Socket> {

	public InputStream getInputStream() throws IOException {
		return getObject().getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return getObject().getOutputStream();
	}

	/**
	 * Each Listen accepts one connection in the background and raises
	 * <event>_NewConnection(successful, socket).
	 */
	public static class ServerSocketWrapper extends AbsObjectWrapper<ServerSocket> {
		private BA ba;
		private String eventName;

		public void Initialize(BA ba, int port, String eventName) throws IOException {
			this.ba = ba;
			this.eventName = eventName.toLowerCase(Locale.ROOT);
			setObject(new ServerSocket(port));
		}

		public void Listen() {
			Thread t = new Thread(() -> {
				SocketWrapper s = new SocketWrapper();
				try {
					s.setObject(getObject().accept());
					ba.raiseEvent(this, eventName + "_newconnection", true, s);
				} catch (IOException e) {
					ba.raiseEvent(this, eventName + "_newconnection", false, s);
				}
			}, "Listen");
			t.setDaemon(true);
			t.start();
		}

		/**
		 * This machine's first IPv4 address on the network, or 127.0.0.1 when there is none.
		 */
		public String GetMyIP() throws IOException {
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(n.getInetAddresses()))
					if (a instanceof Inet4Address && !a.isLoopbackAddress())
						return a.getHostAddress();
			return "127.0.0.1";
		}
	}

	/**
	 * Receives datagrams in the background; each raises <event>_PacketArrived(packet).
	 */
	public static class UDPSocket extends AbsObjectWrapper<DatagramSocket> {

		public static class UDPPacket extends AbsObjectWrapper<DatagramPacket> {
			public byte[] getData() {
				return getObject().getData();
			}

			public int getOffset() {
				return getObject().getOffset();
			}

			public int getLength() {
				return getObject().getLength();
			}
		}

		public void Initialize(final BA ba, String eventName, int port, final int receiveBufferSize) throws IOException {
			final String event = eventName.toLowerCase(Locale.ROOT) + "_packetarrived";
			final DatagramSocket socket = new DatagramSocket(port);
			setObject(socket);
			Thread t = new Thread(() -> {
				while (!socket.isClosed()) {
					UDPPacket p = new UDPPacket();
					p.setObject(new DatagramPacket(new byte[receiveBufferSize], receiveBufferSize));
					try {
						socket.receive(p.getObject());
					} catch (IOException e) {
						return;
					}
					ba.raiseEvent(this, event, p);
				}
			}, "UDPSocket");
			t.setDaemon(true);
			t.start();
		}
	}
}
