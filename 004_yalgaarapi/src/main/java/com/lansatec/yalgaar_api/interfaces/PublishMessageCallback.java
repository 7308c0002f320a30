package com.lansatec.yalgaar_api.interfaces;

/**
 * Told of a publish's outcome.
 */
public interface PublishMessageCallback {
    void successCallback();

    void errorCallback(String message);
}
