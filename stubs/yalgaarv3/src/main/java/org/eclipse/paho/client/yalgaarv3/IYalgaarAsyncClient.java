package org.eclipse.paho.client.yalgaarv3;

/**
 * Stand-in: an MQTT client whose actions return at once with a token.
 */
public interface IYalgaarAsyncClient {
	boolean isConnected();

	String getClientId();

	String getServerURI();

	void close() throws YalgaarException;

	IYalgaarToken connect() throws YalgaarException;

	IYalgaarToken connect(YalgaarConnectOptions options) throws YalgaarException;

	IYalgaarToken connect(Object userContext, IYalgaarActionListener callback) throws YalgaarException;

	IYalgaarToken connect(YalgaarConnectOptions options, Object userContext, IYalgaarActionListener callback)
			throws YalgaarException;

	IYalgaarToken disconnect() throws YalgaarException;

	IYalgaarToken disconnect(long quiesceTimeout) throws YalgaarException;

	IYalgaarToken disconnect(Object userContext, IYalgaarActionListener callback) throws YalgaarException;

	IYalgaarToken disconnect(long quiesceTimeout, Object userContext, IYalgaarActionListener callback)
			throws YalgaarException;

	void disconnectForcibly() throws YalgaarException;

	void disconnectForcibly(long quiesceTimeout) throws YalgaarException;

	void disconnectForcibly(long quiesceTimeout, long disconnectTimeout) throws YalgaarException;

	IYalgaarDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained)
			throws YalgaarException, YalgaarPersistenceException;

	IYalgaarDeliveryToken publish(String topic, YalgaarMessage message)
			throws YalgaarException, YalgaarPersistenceException;

	IYalgaarDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, Object userContext,
			IYalgaarActionListener callback) throws YalgaarException, YalgaarPersistenceException;

	IYalgaarDeliveryToken publish(String topic, YalgaarMessage message, Object userContext,
			IYalgaarActionListener callback) throws YalgaarException, YalgaarPersistenceException;

	IYalgaarToken subscribe(String topic, int qos) throws YalgaarException, YalgaarSecurityException;

	IYalgaarToken subscribe(String[] topic, int[] qos) throws YalgaarException, YalgaarSecurityException;

	IYalgaarToken subscribe(String topic, int qos, Object userContext, IYalgaarActionListener callback)
			throws YalgaarException;

	IYalgaarToken subscribe(String[] topic, int[] qos, Object userContext, IYalgaarActionListener callback)
			throws YalgaarException;

	IYalgaarToken unsubscribe(String topic) throws YalgaarException;

	IYalgaarToken unsubscribe(String[] topic) throws YalgaarException;

	IYalgaarToken unsubscribe(String topic, Object userContext, IYalgaarActionListener callback)
			throws YalgaarException;

	IYalgaarToken unsubscribe(String[] topic, Object userContext, IYalgaarActionListener callback)
			throws YalgaarException;

	IYalgaarDeliveryToken[] getPendingDeliveryTokens();

	void setCallback(YalgaarCallback callback);
}
