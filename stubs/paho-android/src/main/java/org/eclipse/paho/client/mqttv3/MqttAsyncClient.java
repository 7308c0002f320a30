package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: an MQTT client whose actions return at once and report to their listeners.
 *
 * Replies meant for this client alone come on its own topics, which it subscribes as it
 * connects: the alias reply on ",yaliget/CLIENTID" (handed to the callback as ",yaliget") and the
 * answers to extended commands on ",x/CLIENTID". An extended command goes to ",x" as JSON
 * {"id":n,"n":command,"t":topic,"m":message,"o":options}; its answer is {"id":n,"ok":bool,"r":text}.
 */
public class MqttAsyncClient {
	static final String ALIAS_REPLY = ",yaliget";
	static final String COMMANDS = ",x";
	final PingingClient client;
	private final java.util.Map<Integer, IMqttActionListener> commands = new java.util.concurrent.ConcurrentHashMap<>();
	private final java.util.concurrent.atomic.AtomicInteger commandIds = new java.util.concurrent.atomic.AtomicInteger();

	public MqttAsyncClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		try {
			client = new PingingClient(serverURI, clientId);
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void setCallback(final MqttCallback callback) {
		final String aliasTopic = ALIAS_REPLY + "/" + client.getClientId();
		final String answers = COMMANDS + "/" + client.getClientId();
		client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			@Override
			public void messageArrived(MqttTopic topic, MqttMessage message) throws Exception {
				if (topic.getName().equals(answers))
					answered(new String(message.getPayload(), "UTF-8"));
				else
					callback.messageArrived(topic.getName().equals(aliasTopic) ? new MqttTopic(ALIAS_REPLY, client) : topic,
							message);
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.deliveryComplete(token);
			}
		});
	}

	/**
	 * Connects, then subscribes this client's reply topics before the listener hears of it.
	 */
	public IMqttToken connect(MqttConnectOptions options, Object userContext, final IMqttActionListener callback)
			throws MqttException {
		try {
			return new MqttToken(client.connect(options.options, userContext, MqttToken.bridge(new IMqttActionListener() {
				@Override
				public void onSuccess(final IMqttToken token) {
					try {
						client.subscribe(new String[] { ALIAS_REPLY + "/" + client.getClientId(), COMMANDS + "/" + client.getClientId() },
								new int[] { 1, 1 }, null, MqttToken.bridge(new IMqttActionListener() {
									@Override
									public void onSuccess(IMqttToken subscribed) {
										callback.onSuccess(token);
									}

									@Override
									public void onFailure(IMqttToken subscribed, Throwable e) {
										MqttException failure = e instanceof MqttException ? (MqttException) e : new MqttException(32000, e);
										callback.onFailure(((MqttToken) token).failed(failure), failure);
									}
								}, false));
					} catch (relocated.paho.MqttException e) {
						MqttException failure = MqttException.from(e);
						callback.onFailure(((MqttToken) token).failed(failure), failure);
					}
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					callback.onFailure(token, e);
				}
			}, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
			IMqttActionListener callback) throws MqttException {
		try {
			return new MqttDeliveryToken(client.publish(topic, payload, qos, retained, userContext,
					MqttToken.bridge(callback, true)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public IMqttToken subscribe(String[] topics, int[] qos, Object userContext, IMqttActionListener callback)
			throws MqttException {
		try {
			return new MqttToken(client.subscribe(topics, qos, userContext, MqttToken.bridge(callback, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public IMqttToken unsubscribe(String[] topics, Object userContext, IMqttActionListener callback)
			throws MqttException {
		try {
			return new MqttToken(client.unsubscribe(topics, userContext, MqttToken.bridge(callback, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/**
	 * Sends a PINGREQ; the listener hears of the PINGRESP.
	 */
	public IMqttToken ping(IMqttActionListener callback) throws MqttException {
		try {
			return new MqttToken(client.ping(MqttToken.bridge(callback, false)));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public boolean isConnecting() {
		return client.isConnecting();
	}

	public IMqttToken disconnect(long quiesceTimeout) throws MqttException {
		try {
			return new MqttToken(client.disconnect(quiesceTimeout));
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/**
	 * Frees the client for good, connected or not.
	 */
	public void destory() throws MqttException {
		try {
			if (client.isConnected())
				client.disconnectForcibly(0, 1000);
			client.close(true);
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	public void close() throws MqttException {
		try {
			client.close();
		} catch (relocated.paho.MqttException e) {
			throw MqttException.from(e);
		}
	}

	/**
	 * Sends an extended command, read from the public fields of a PendingMessage of 006_android
	 * (command, topic, msg, userContent); the listener hears of the server's answer.
	 */
	public void expand(Object pendingMessage, IMqttActionListener listener) throws MqttException {
		int id = commandIds.incrementAndGet();
		StringBuilder json = new StringBuilder("{\"id\":").append(id);
		try {
			Class<?> c = pendingMessage.getClass();
			json.append(",\"n\":").append(c.getField("command").get(pendingMessage));
			json.append(",\"t\":").append(quote(c.getField("topic").get(pendingMessage)));
			json.append(",\"m\":").append(quote(c.getField("msg").get(pendingMessage)));
			json.append(",\"o\":").append(quote(c.getField("userContent").get(pendingMessage)));
		} catch (ReflectiveOperationException e) {
			throw new MqttException(32000, e);
		}
		commands.put(id, listener);
		try {
			client.publish(COMMANDS, json.append('}').toString().getBytes("UTF-8"), 1, false);
		} catch (relocated.paho.MqttException e) {
			commands.remove(id);
			throw MqttException.from(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new MqttException(32000, e);
		}
	}

	static String quote(Object value) {
		if (value == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : value.toString().toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	/**
	 * The server's answer to an extended command: {"id":n,"ok":bool,"r":text}.
	 */
	void answered(String answer) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(answer);
		IMqttActionListener listener = m.find() ? commands.remove(Integer.parseInt(m.group(1))) : null;
		if (listener == null)
			return;
		MqttToken token = new MqttToken();
		token.setAlias(answer);
		if (answer.matches("(?s).*\"ok\"\\s*:\\s*true.*"))
			listener.onSuccess(token);
		else
			listener.onFailure(token, new MqttException(32000, new Exception(answer)));
	}
}
