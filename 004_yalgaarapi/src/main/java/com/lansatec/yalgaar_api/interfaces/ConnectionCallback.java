package com.lansatec.yalgaar_api.interfaces;

/**
 * Told how a connection to the server goes.
 */
public interface ConnectionCallback {
    void connectSuccessfullyCallback(String message);

    void connectionErrorCallback(String message);

    void connectionDisconnectCallback(String message);
}
