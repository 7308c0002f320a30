package org.eclipse.paho.client.yalgaarv3;

/**
 * Stand-in: told when an action completes.
 */
public interface IYalgaarActionListener {
	void onSuccess(IYalgaarToken asyncActionToken);

	void onFailure(IYalgaarToken asyncActionToken, Throwable exception);
}
