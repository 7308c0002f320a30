package org.eclipse.paho.client.yalgaarv3;

/**
 * Stand-in: the token of a published message.
 */
public interface IYalgaarDeliveryToken extends IYalgaarToken {
	YalgaarMessage getMessage() throws YalgaarException;
}
