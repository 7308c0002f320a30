package com.lansatec.yalgaar_api.interfaces;

import java.util.ArrayList;

/**
 * Told of an unsubscription's outcome.
 */
public interface UnSubscribeCallback {
    void successUnSubCallback(ArrayList<String> channels, String message);

    void errorUnSubCallback(String message);
}
