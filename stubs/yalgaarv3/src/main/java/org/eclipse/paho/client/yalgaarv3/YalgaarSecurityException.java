package org.eclipse.paho.client.yalgaarv3;

/**
 * Stand-in: the server refused the client's credentials or authorisation.
 */
public class YalgaarSecurityException extends YalgaarException {
	private static final long serialVersionUID = 1L;

	public YalgaarSecurityException(int reasonCode, Throwable cause) {
		super(reasonCode, cause);
	}
}
