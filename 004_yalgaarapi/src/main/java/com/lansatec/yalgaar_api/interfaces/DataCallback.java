package com.lansatec.yalgaar_api.interfaces;

import java.util.ArrayList;

/**
 * Told a list the server answered: user ids of a channel, or channels of a user id.
 */
public interface DataCallback {
    void messageReceiveCallback(ArrayList<String> data);
}
