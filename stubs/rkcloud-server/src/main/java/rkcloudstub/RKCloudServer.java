package rkcloudstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * STAND-IN for the messaging server of 003_sdkbase, not the real service. Its HTTP API:
 * /2.0/getProfile.do checks the SDK key, user and password it was started with and opens a
 * session; /2.0/getMessage.do answers the user's stored messages after a serial;
 * /2.0/ackMessage.do forgets what is acknowledged; any other path answers what it received. Its
 * push link is an MQTT broker that lets each user in with client id and user name = uid and the
 * user's password. Messages are put in with /admin/send (stored, then "NMN-serial" pushed) and
 * /admin/push (pushed as they are); /admin/kick ends a user's sessions.
 *
 * Start: RKCloudServer HOST HTTP_PORT MQTT_PORT SDK_KEY USER:PASSWORD[:banned]...
 */
public class RKCloudServer {
	final String host;
	final String sdkKey;
	private final Map<String, String[]> users = new HashMap<>();		// name -> password, banned
	private final Map<String, String> sessions = new HashMap<>();		// session -> name
	private final Map<String, TreeMap<Long, String>> messages = new HashMap<>();
	private long serial;
	/** "path {params}" of each request received */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** client ids that have subscribed and are still connected */
	public final Set<String> subscribed = ConcurrentHashMap.newKeySet();
	private HttpServer http;
	private Server broker;
	private int mqttPort;
	private volatile boolean brokerUp;

	public RKCloudServer(String host, String sdkKey) {
		this.host = host;
		this.sdkKey = sdkKey;
	}

	public synchronized void addUser(String name, String password, boolean banned) {
		users.put(name, new String[] { password, banned ? "banned" : "" });
	}

	static String uid(String name) {
		return "u_" + name;
	}

	public void start(int httpPort, int mqttPort) throws IOException {
		startBroker(mqttPort);
		startHttp(httpPort);
		System.out.println("messaging server stand-in: HTTP " + host + ":" + httpPort() + ", push " + host + ":" + mqttPort);
	}

	public void startBroker(int mqttPort) throws IOException {
		Properties p = new Properties();
		p.setProperty("host", host);
		p.setProperty("port", Integer.toString(mqttPort));
		p.setProperty("allow_anonymous", "false");
		p.setProperty("persistence_enabled", "false");
		broker = new Server();
		IAuthenticator auth = (clientId, userName, password) -> {
			synchronized (this) {
				for (Map.Entry<String, String[]> u : users.entrySet())
					if (uid(u.getKey()).equals(userName) && userName.equals(clientId) && password != null
							&& u.getValue()[0].equals(new String(password, StandardCharsets.UTF_8)))
						return true;
				return false;
			}
		};
		AbstractInterceptHandler links = new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "links";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage m) {
				subscribed.add(m.getClientID());
			}

			@Override
			public void onDisconnect(InterceptDisconnectMessage m) {
				subscribed.remove(m.getClientID());
			}

			@Override
			public void onConnectionLost(InterceptConnectionLostMessage m) {
				subscribed.remove(m.getClientID());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		};
		broker.startServer(new MemoryConfig(p), Collections.singletonList(links), null, auth, new PermitAllAuthorizatorPolicy());
		this.mqttPort = mqttPort;
		brokerUp = true;
	}

	public void stopBroker() {
		brokerUp = false;
		broker.stopServer();
		subscribed.clear();
	}

	public void startHttp(int httpPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stopHttp() {
		http.stop(0);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		stopHttp();
		stopBroker();
	}

	/**
	 * Stores a message for the user and pushes its "NMN-serial" notice; returns the serial.
	 */
	public synchronized long sendMessage(String user, int type, String content) {
		long s = ++serial;
		messages.computeIfAbsent(user, k -> new TreeMap<>()).put(s, type + "," + s + "," + content);
		push(user, "NMN-" + s);
		return s;
	}

	/**
	 * Publishes the text on the user's push topic as it is; while the broker is down it is lost.
	 */
	public void push(String user, String text) {
		if (!brokerUp)
			return;
		broker.internalPublish(MqttMessageBuilders.publish().topicName(uid(user)).retained(false)
				.qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(text.getBytes(StandardCharsets.UTF_8)))
				.build(), "server");
	}

	public synchronized void kick(String user) {
		sessions.values().removeIf(user::equals);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = type != null && type.startsWith("multipart/") ? parseMultipart(type, body)
					: parseForm(new String(body, StandardCharsets.UTF_8));
			if (ex.getRequestURI().getRawQuery() != null)
				params.putAll(parseForm(ex.getRequestURI().getRawQuery()));
			String answer = answer(ex.getRequestURI().getPath(), params, body.length);
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	synchronized String answer(String path, Map<String, String> params, int size) {
		requests.add(path + " " + new TreeMap<>(params));
		System.out.println("request " + path + " " + params.keySet());
		switch (path) {
		case "/2.0/getProfile.do": {
			if (!sdkKey.equals(params.get("key")))
				return "{\"errcode\":1003}";
			String[] u = users.get(params.get("username"));
			if (u == null || !u[0].equals(params.get("pwd")))
				return "{\"errcode\":1010}";
			if (!u[1].isEmpty())
				return "{\"errcode\":1999}";
			String session = UUID.randomUUID().toString();
			sessions.put(session, params.get("username"));
			return "{\"errcode\":0,\"api\":\"" + host + ":" + httpPort() + "\",\"ss\":\"" + session + "\",\"uid\":\""
					+ uid(params.get("username")) + "\",\"lps\":\"" + host + ":" + mqttPort + "\"}";
		}
		case "/admin/send":
			return "{\"errcode\":0,\"serial\":" + sendMessage(params.get("to"), Integer.parseInt(params.get("type")),
					params.get("content")) + "}";
		case "/admin/push":
			push(params.get("to"), params.get("text"));
			return "{\"errcode\":0}";
		case "/admin/kick":
			kick(params.get("user"));
			return "{\"errcode\":0}";
		default:
		}
		String user = sessions.get(params.get("ss"));
		if (user == null)
			return "{\"errcode\":1011}";
		TreeMap<Long, String> stored = messages.computeIfAbsent(user, k -> new TreeMap<>());
		switch (path) {
		case "/2.0/getMessage.do": {
			long after = Long.parseLong(params.get("sl"));
			int limit = Integer.parseInt(params.get("l"));
			List<String> list = new ArrayList<>(stored.tailMap(after, false).values());
			StringBuilder sb = new StringBuilder("{\"errcode\":0,\"msglist\":[");
			for (int i = 0; i < Math.min(limit, list.size()); i++)
				sb.append(i > 0 ? "," : "").append(quote(list.get(i)));
			return sb.append("],\"new\":").append(Math.max(0, list.size() - limit)).append('}').toString();
		}
		case "/2.0/ackMessage.do": {
			long upTo = Long.parseLong(params.get("sl"));
			stored.headMap(upTo, true).clear();
			System.out.println("ack " + user + " " + upTo);
			return "{\"errcode\":0}";
		}
		default:
			return "{\"errcode\":0,\"path\":" + quote(path) + ",\"user\":" + quote(user) + ",\"bytes\":" + size
					+ ",\"params\":" + quote(new TreeMap<>(params).toString()) + "}";
		}
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/**
	 * The fields of a multipart/form-data body; a file part gives its name with its size in bytes.
	 */
	static Map<String, String> parseMultipart(String contentType, byte[] body) {
		Map<String, String> m = new HashMap<>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headEnd < 0 || nameAt < 0 || nameAt > headEnd)
				continue;
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String value = part.substring(headEnd + 4, part.length() - 2);
			boolean file = part.substring(0, headEnd).contains("filename=");
			m.put(name, file ? value.length() + " bytes"
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("usage: RKCloudServer HOST HTTP_PORT MQTT_PORT SDK_KEY USER:PASSWORD[:banned]...");
			System.exit(2);
		}
		RKCloudServer server = new RKCloudServer(args[0], args[3]);
		for (int i = 4; i < args.length; i++) {
			String[] u = args[i].split(":");
			server.addUser(u[0], u[1], u.length > 2 && u[2].equals("banned"));
		}
		server.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}
}
