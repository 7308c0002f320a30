package com.lansatec.yalgaar_api.interfaces;

import com.lansatec.yalgaar_api.HistoryMessage;

import java.util.ArrayList;

/**
 * Told the last messages of a channel.
 */
public interface HistoryCallback {
    void historyMessageReceiveCallback(ArrayList<HistoryMessage> messages);

    void historyMessageErrorCallback(String message);
}
