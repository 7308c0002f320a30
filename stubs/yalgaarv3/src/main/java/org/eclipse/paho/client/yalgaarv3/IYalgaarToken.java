package org.eclipse.paho.client.yalgaarv3;

import org.eclipse.paho.client.yalgaarv3.internal.wire.YalgaarWireMessage;

/**
 * Stand-in: the progress and result of an action.
 */
public interface IYalgaarToken {
	int[] getGrantedQos();

	boolean getSessionPresent();

	YalgaarWireMessage getResponse();
}
