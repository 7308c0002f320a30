package com.lansatec.yalgaar_api.interfaces;

import java.util.ArrayList;

/**
 * Told of the outcome of setting the publish channels.
 */
public interface PublishChannelCallback {
    void successPubCallback(ArrayList<String> channels, String message);

    void errorPubCallback(String message);
}
