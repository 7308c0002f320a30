package com.lansatec.yalgaar_api;

/**
 * One message of a channel's history.
 */
public class HistoryMessage {
    public String message;
    /** when it was published, in milliseconds */
    public long timeStamp;
}
