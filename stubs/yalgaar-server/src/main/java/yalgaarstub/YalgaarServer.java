package yalgaarstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * STAND-IN for the realtime messaging server, not the real service: an MQTT broker (Moquette)
 * that keeps what is published on each channel ("KEY/CHANNEL") and answers the client's queries
 * on the topic it subscribes: "CLIENTID/CHANNEL$N$history" with the last N messages as
 * [{"message":..,"dateTime":seconds}], "CLIENTID/CHANNEL$0$users" with the user ids subscribed to
 * the channel and "CLIENTID/UUID$0$channels" with the channels of a user id, as
 * {"users"|"channels":[..],"total":n,"range":[0,n]}. A client connected with a user id
 * ("KEY/UUID", not a generated "KEY/And...") makes presence messages on the channels it subscribes
 * and unsubscribes: {"isPresence":true,"action":"bind"|"unbind","channel":..,"uuid":..,
 * "timestamp":seconds}.
 *
 * Start: YalgaarServer PORT
 */
public class YalgaarServer {
	static final int HISTORY_KEPT = 100;
	public final Map<String, List<String[]>> history = new ConcurrentHashMap<>();
	/** client id -> channels ("KEY/CHANNEL") it subscribed */
	final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
	private Server broker;

	public void start(int port) throws IOException {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", Integer.toString(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "yalgaar";
			}

			@Override
			public void onPublish(InterceptPublishMessage m) {
				byte[] b = new byte[m.getPayload().readableBytes()];
				m.getPayload().getBytes(m.getPayload().readerIndex(), b);
				published(m.getTopicName(), new String(b, StandardCharsets.UTF_8));
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage m) {
				subscribed(m.getClientID(), m.getTopicFilter());
			}

			@Override
			public void onUnsubscribe(InterceptUnsubscribeMessage m) {
				unsubscribed(m.getClientID(), m.getTopicFilter());
			}

			@Override
			public void onDisconnect(InterceptDisconnectMessage m) {
				subscriptions.remove(m.getClientID());
			}

			@Override
			public void onConnectionLost(InterceptConnectionLostMessage m) {
				subscriptions.remove(m.getClientID());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		}));
		System.out.println("realtime server stand-in: MQTT 127.0.0.1:" + port);
	}

	public void stop() {
		broker.stopServer();
	}

	void published(String topic, String text) {
		if (topic.split("/").length != 2 || text.contains("\"isPresence\""))
			return;
		List<String[]> list = history.computeIfAbsent(topic, k -> Collections.synchronizedList(new ArrayList<>()));
		list.add(new String[] { text, Long.toString(System.currentTimeMillis() / 1000) });
		if (list.size() > HISTORY_KEPT)
			list.remove(0);
	}

	/** the user id of a client connected with one, or null */
	static String uuid(String clientId) {
		int slash = clientId.indexOf('/');
		String id = clientId.substring(slash + 1);
		return slash < 0 || id.matches("And\\d+") ? null : id;
	}

	void subscribed(String clientId, String topic) {
		String key = topic.substring(0, Math.max(0, topic.indexOf('/')));
		String last = topic.substring(topic.lastIndexOf('/') + 1);
		String[] query = last.split("\\$");
		if (query.length == 3 && query[2].equals("history")) {
			List<String[]> list = history.getOrDefault(key + "/" + query[0], Collections.emptyList());
			int n = Integer.parseInt(query[1]);
			StringBuilder sb = new StringBuilder("[");
			synchronized (list) {
				for (int i = Math.max(0, list.size() - n); i < list.size(); i++)
					sb.append(sb.length() > 1 ? "," : "").append("{\"message\":").append(quote(list.get(i)[0]))
							.append(",\"dateTime\":").append(list.get(i)[1]).append('}');
			}
			publish(topic, sb.append(']').toString());
		} else if (query.length == 3 && query[2].equals("users")) {
			Set<String> users = new TreeSet<>();
			for (Map.Entry<String, Set<String>> e : subscriptions.entrySet())
				if (e.getValue().contains(key + "/" + query[0]) && uuid(e.getKey()) != null)
					users.add(uuid(e.getKey()));
			publish(topic, list("users", users));
		} else if (query.length == 3 && query[2].equals("channels")) {
			Set<String> channels = new TreeSet<>();
			for (Map.Entry<String, Set<String>> e : subscriptions.entrySet())
				if (query[0].equals(uuid(e.getKey())))
					for (String c : e.getValue())
						channels.add(c.substring(c.indexOf('/') + 1));
			publish(topic, list("channels", channels));
		} else if (topic.split("/").length == 2) {
			subscriptions.computeIfAbsent(clientId, k -> ConcurrentHashMap.newKeySet()).add(topic);
			presence(clientId, topic, "bind");
		}
	}

	void unsubscribed(String clientId, String topic) {
		Set<String> set = subscriptions.get(clientId);
		if (set != null && set.remove(topic))
			presence(clientId, topic, "unbind");
	}

	void presence(String clientId, String topic, String action) {
		String uuid = uuid(clientId);
		if (uuid != null)
			publish(topic, "{\"isPresence\":true,\"action\":\"" + action + "\",\"channel\":" + quote(topic.substring(topic.indexOf('/') + 1))
					+ ",\"uuid\":" + quote(uuid) + ",\"timestamp\":\"" + System.currentTimeMillis() / 1000 + "\"}");
	}

	static String list(String name, Set<String> items) {
		StringBuilder sb = new StringBuilder("{\"" + name + "\":[");
		for (String s : items)
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(quote(s));
		return sb.append("],\"total\":").append(items.size()).append(",\"range\":[0,").append(items.size()).append("]}").toString();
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

	void publish(String topic, String text) {
		broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(text.getBytes(StandardCharsets.UTF_8))).build(), "server");
	}

	public static void main(String[] args) throws IOException {
		new YalgaarServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 1883);
	}
}
