package org.eclipse.paho.client.mqttv3;

/**
 * Stand-in: a token, wrapping the served client's token when there is one.
 */
public class MqttToken implements IMqttToken {
	final relocated.paho.IMqttToken token;
	private String alias;
	private MqttException exception;

	public MqttToken() {
		this.token = null;
	}

	MqttToken(relocated.paho.IMqttToken token) {
		this.token = token;
	}

	@Override
	public String[] getTopics() {
		return token == null ? null : token.getTopics();
	}

	@Override
	public MqttException getException() {
		if (exception == null && token != null && token.getException() != null)
			exception = MqttException.from(token.getException());
		return exception;
	}

	/** this token, failed with the given exception */
	MqttToken failed(MqttException e) {
		exception = e;
		return this;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	/** the served client's listener that reports to the given one with this package's tokens */
	static relocated.paho.IMqttActionListener bridge(final IMqttActionListener listener, final boolean delivery) {
		if (listener == null)
			return null;
		return new relocated.paho.IMqttActionListener() {
			@Override
			public void onSuccess(relocated.paho.IMqttToken t) {
				listener.onSuccess(delivery ? new MqttDeliveryToken((relocated.paho.IMqttDeliveryToken) t) : new MqttToken(t));
			}

			@Override
			public void onFailure(relocated.paho.IMqttToken t, Throwable e) {
				MqttToken token = delivery ? new MqttDeliveryToken((relocated.paho.IMqttDeliveryToken) t) : new MqttToken(t);
				listener.onFailure(token, e instanceof relocated.paho.MqttException ? token.getException() : e);
			}
		};
	}
}
