package com.lansatec.yalgaar_api.interfaces;

import com.lansatec.yalgaar_api.AES.PresenceAction;

/**
 * Told when a user joins or leaves a subscribed channel.
 */
public interface PresenceCallback {
    void presenceMessageReceiveCallback(PresenceAction action, String channel, String uuid, long timestamp);
}
