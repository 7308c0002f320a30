package org.eclipse.paho.client.yalgaarv3;

/**
 * Stand-in: where a client keeps messages in flight.
 */
public interface YalgaarClientPersistence {
}
