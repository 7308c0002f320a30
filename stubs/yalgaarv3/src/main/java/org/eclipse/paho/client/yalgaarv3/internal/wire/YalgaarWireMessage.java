package org.eclipse.paho.client.yalgaarv3.internal.wire;

/**
 * Stand-in: a packet as the server sent it.
 */
public class YalgaarWireMessage {
}
