package org.eclipse.paho.client.yalgaarv3;

/**
 * Stand-in: what a client tells its user; the callers only hand it over.
 */
public interface YalgaarCallback {
}
