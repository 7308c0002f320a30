/*
 * Enumerates the five connection states, with STOPED spelled as it stands.
 */
package io.selrerix.android.core;

public enum ConnectionState
{
    CONNECTED,
    CONNECTING,
    IDLE,
    STOPED,
    UNKNOWN
}
