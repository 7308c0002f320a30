package com.lansatec.yalgaar_api.interfaces;

import java.util.ArrayList;

/**
 * Told of a subscription's outcome and of the messages on its channels.
 */
public interface SubscribeCallback {
    void messageReceiveSubCallback(ArrayList<String> channels, String message);

    void successSubCallback(ArrayList<String> channels, String message);

    void errorSubCallback(String message);
}
