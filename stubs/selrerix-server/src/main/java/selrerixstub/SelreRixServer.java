package selrerixstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * STAND-INS for the push service's servers, not the real ones, all on 127.0.0.1:
 * registration (HTTP 8383, /device/reg/: issues a user name, password and client id per device
 * for a known app key, {"e":5} for another), broker lookup (TCP 9977: answers the broker's URL),
 * DNS (UDP: the service's host names are this machine), platform upload (HTTP 8080, /upload:
 * code 0 for an issued user's platform id, an error code otherwise)
 * and the broker (Moquette), which lets in only issued credentials and passes ",yta/TOPIC" on to
 * TOPIC. The broker keeps each client's alias (",yali") and answers ",yaliget" on the asker's own
 * ",yaliget/CLIENTID"; it keeps what is published to "$$report/TOPIC"; it carries out extended
 * command 7 sent to ",x" (publish the message on the topic, ",yta/" taken off) and refuses any
 * other number, answering on ",x/CLIENTID".
 *
 * Start: SelreRixServer DNS_PORT BROKER_PORT APPKEY...
 */
public class SelreRixServer {
	static final String HOST = "127.0.0.1";
	static final List<String> NAMES = Arrays.asList("lookup.example.", "broker.example.", "devices.pushhub.example.",
			"bind.pushhub.example.");
	final Set<String> appKeys;
	/** device -> {user, password, client id} */
	final Map<String, String[]> devices = new ConcurrentHashMap<>();
	/** client ids connected now */
	public final Set<String> connected = ConcurrentHashMap.newKeySet();
	/** client id -> alias */
	public final Map<String, String> aliases = new ConcurrentHashMap<>();
	/** "client topic message" of each report */
	public final List<String> reports = new CopyOnWriteArrayList<>();
	/** what reached the servers, one line each */
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
	private Server broker;
	private int brokerPort;

	public SelreRixServer(String... appKeys) {
		this.appKeys = new HashSet<>(Arrays.asList(appKeys));
	}

	public void start(int dnsPort, int brokerPort) throws IOException {
		this.brokerPort = brokerPort;
		startBroker();
		startDns(dnsPort);
		startLookup(9977);
		HttpServer reg = HttpServer.create(new InetSocketAddress(HOST, 8383), 0);
		reg.createContext("/device/reg/", ex -> answer(ex, register(body(ex))));
		reg.start();
		open.add(() -> reg.stop(0));
		HttpServer upload = HttpServer.create(new InetSocketAddress(HOST, 8080), 0);
		upload.createContext("/upload", ex -> {
			String request = body(ex);
			note("upload " + ex.getRequestMethod() + " " + request);
			answer(ex, "{\"code\":" + upload(ex.getRequestMethod(), request) + "}");
		});
		upload.start();
		open.add(() -> upload.stop(0));
		System.out.println("push servers stand-in: DNS " + HOST + ":" + dnsPort + ", broker " + HOST + ":" + brokerPort
				+ ", registration 8383, lookup 9977, upload 8080");
	}

	public void stop() {
		for (AutoCloseable c : open) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		broker.stopServer();
	}

	void note(String line) {
		log.add(line);
		System.out.println(line);
	}

	/**
	 * The value of a top-level field of a flat JSON object (strings unescaped), or null.
	 */
	static String field(String json, String name) {
		int at = json.indexOf("\"" + name + "\"");
		if (at < 0)
			return null;
		int i = json.indexOf(':', at + name.length() + 2) + 1;
		while (Character.isWhitespace(json.charAt(i)))
			i++;
		if (json.charAt(i) != '"') {
			int end = i;
			while (end < json.length() && ",}".indexOf(json.charAt(end)) < 0)
				end++;
			String v = json.substring(i, end).trim();
			return v.equals("null") ? null : v;
		}
		StringBuilder sb = new StringBuilder();
		for (i++; json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\') {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The answer's code to a platform upload: 0 for a POSTed JSON object with platform 1 (and its
	 * "regid") or 2 (and its "tmid") from an issued user, 2 for a user that was not issued, 1 for
	 * anything else.
	 */
	int upload(String method, String request) {
		if (!method.equals("POST") || !request.trim().startsWith("{"))
			return 1;
		try {
			String platform = field(request, "platform");
			String id = field(request, "1".equals(platform) ? "regid" : "tmid");
			if (!"1".equals(platform) && !"2".equals(platform) || id == null || id.isEmpty())
				return 1;
			String user = field(request, "selrerix_uid");
			for (String[] c : devices.values())
				if (c[0].equals(user))
					return 0;
			return 2;
		} catch (RuntimeException e) {
			return 1;
		}
	}

	/**
	 * One device is known by its Android id ("o"); it keeps its credentials.
	 */
	String register(String request) {
		note("register " + request);
		if (!appKeys.contains(field(request, "a")))
			return "{\"e\":5}";
		String[] c = devices.computeIfAbsent(String.valueOf(field(request, "o")), k -> {
			String n = Integer.toString(devices.size() + 1);
			return new String[] { "user" + n, UUID.randomUUID().toString().substring(0, 8), "client" + n };
		});
		return "{\"u\":\"" + c[0] + "\",\"p\":\"" + c[1] + "\",\"c\":\"" + c[2] + "\",\"d\":\"dev" + c[2] + "\"}";
	}

	private void startLookup(int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(HOST, port));
		open.add(server);
		daemon(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					note("lookup " + new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
					s.getOutputStream().write(("{\"c\":\"tcp://" + HOST + ":" + brokerPort + "\"}").getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
				}
			}
		});
	}

	private void startDns(int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, port));
		open.add(socket);
		daemon(() -> {
			byte[] buf = new byte[512];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					Message query = new Message(Arrays.copyOf(p.getData(), p.getLength()));
					Record q = query.getQuestion();
					Message reply = new Message(query.getHeader().getID());
					reply.getHeader().setFlag(Flags.QR);
					reply.addRecord(q, Section.QUESTION);
					if (NAMES.contains(q.getName().toString().toLowerCase()))
						reply.addRecord(new ARecord(q.getName(), DClass.IN, 60, InetAddress.getByName(HOST)), Section.ANSWER);
					else
						reply.getHeader().setRcode(Rcode.NXDOMAIN);
					byte[] out = reply.toWire();
					socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				} catch (IOException e) {
				}
			}
		});
	}

	public void startBroker() throws IOException {
		Properties p = new Properties();
		p.setProperty("host", HOST);
		p.setProperty("port", Integer.toString(brokerPort));
		p.setProperty("allow_anonymous", "false");
		p.setProperty("persistence_enabled", "false");
		IAuthenticator issued = (clientId, user, password) -> {
			for (String[] c : devices.values())
				if (c[0].equals(user) && c[2].equals(clientId) && password != null
						&& c[1].equals(new String(password, StandardCharsets.UTF_8)))
					return true;
			return false;
		};
		AbstractInterceptHandler rules = new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "rules";
			}

			@Override
			public void onConnect(InterceptConnectMessage m) {
				connected.add(m.getClientID());
			}

			@Override
			public void onDisconnect(InterceptDisconnectMessage m) {
				connected.remove(m.getClientID());
			}

			@Override
			public void onPublish(InterceptPublishMessage m) {
				String topic = m.getTopicName();
				byte[] payload = new byte[m.getPayload().readableBytes()];
				m.getPayload().getBytes(m.getPayload().readerIndex(), payload);
				String text = new String(payload, StandardCharsets.UTF_8);
				String client = m.getClientID();
				note("publish " + client + " " + topic + " " + text);
				if (topic.startsWith(",yta/"))
					publish(topic.substring(5), payload);
				else if (topic.equals(",yali"))
					aliases.put(client, text);
				else if (topic.equals(",yaliget"))
					publish(",yaliget/" + client, aliases.getOrDefault(client, "").getBytes(StandardCharsets.UTF_8));
				else if (topic.startsWith("$$report/"))
					reports.add(client + " " + topic.substring(9) + " " + text);
				else if (topic.equals(",x"))
					publish(",x/" + client, command(text).getBytes(StandardCharsets.UTF_8));
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		};
		broker = new Server();
		broker.startServer(new MemoryConfig(p), Collections.singletonList(rules), null, issued, new PermitAllAuthorizatorPolicy());
	}

	/**
	 * Carries out an extended command {"id":n,"n":number,"t":topic,"m":message,"o":options}.
	 */
	String command(String json) {
		String id = field(json, "id");
		if ("7".equals(field(json, "n")) && field(json, "t") != null) {
			String topic = field(json, "t");
			if (topic.startsWith(",yta/"))
				topic = topic.substring(5);
			String message = field(json, "m");
			publish(topic, (message == null ? "" : message).getBytes(StandardCharsets.UTF_8));
			return "{\"id\":" + id + ",\"ok\":true,\"r\":\"published on " + topic + "\"}";
		}
		return "{\"id\":" + id + ",\"ok\":false,\"r\":\"unknown command " + field(json, "n") + "\"}";
	}

	public void stopBroker() {
		broker.stopServer();
		connected.clear();
	}

	public void publish(String topic, byte[] payload) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(payload)).build(), "server");
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		t.start();
	}

	static String body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(out);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange ex, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: SelreRixServer DNS_PORT BROKER_PORT APPKEY...");
			System.exit(2);
		}
		SelreRixServer s = new SelreRixServer(Arrays.copyOfRange(args, 2, args.length));
		s.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}
}
