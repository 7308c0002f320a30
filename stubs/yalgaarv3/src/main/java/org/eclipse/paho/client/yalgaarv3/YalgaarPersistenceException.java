package org.eclipse.paho.client.yalgaarv3;

/**
 * Stand-in: messages in flight could not be kept.
 */
public class YalgaarPersistenceException extends YalgaarException {
	private static final long serialVersionUID = 1L;

	public YalgaarPersistenceException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}
}
