package anywheresoftware.b4j.objects;

import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

/**
 * Stand-in runtime: an MQTT client on the served client. It raises <event>_Connected(success),
 * <event>_Disconnected and <event>_MessageArrived(topic, payload).
 */
public class MqttAsyncClientWrapper extends AbsObjectWrapper<MqttAsyncClient> {
	private BA ba;
	private String eventName;

	public static class MqttConnectOptionsWrapper extends AbsObjectWrapper<MqttConnectOptions> {
		/** an empty user name connects without credentials */
		public void Initialize(String userName, String password) {
			MqttConnectOptions o = new MqttConnectOptions();
			if (!userName.isEmpty()) {
				o.setUserName(userName);
				o.setPassword(password.toCharArray());
			}
			setObject(o);
		}

		public void setCleanSession(boolean clean) {
			getObject().setCleanSession(clean);
		}
	}

	public void Initialize(BA ba, String eventName, String serverURI, String clientId) throws MqttException {
		this.ba = ba;
		this.eventName = eventName.toLowerCase(Locale.ROOT);
		MqttAsyncClient client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				raise("_disconnected");
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				raise("_messagearrived", topic, message.getPayload());
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		setObject(client);
	}

	private void raise(String event, Object... params) {
		ba.raiseEvent(this, eventName + event, params);
	}

	public void Connect() throws MqttException {
		Connect2(new MqttConnectOptions());
	}

	public void Connect2(MqttConnectOptions options) throws MqttException {
		getObject().connect(options, null, new IMqttActionListener() {
			@Override
			public void onSuccess(IMqttToken token) {
				raise("_connected", true);
			}

			@Override
			public void onFailure(IMqttToken token, Throwable e) {
				raise("_connected", false);
			}
		});
	}

	public boolean getConnected() {
		return IsInitialized() && getObject().isConnected();
	}

	public void Subscribe(String topic, int qos) throws MqttException {
		getObject().subscribe(topic, qos);
	}

	public void Publish(String topic, byte[] payload) throws MqttException {
		getObject().publish(topic, payload, 1, false);
	}

	/**
	 * Disconnects and frees the client; no Disconnected event follows.
	 */
	public void Close() throws MqttException {
		MqttAsyncClient client = getObject();
		if (client.isConnected())
			client.disconnect().waitForCompletion();
		client.close();
	}
}
