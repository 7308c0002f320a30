package com.calvodor.sdkbase.interfaces;

/**
 * Delivers user-defined messages, either as one combined string or one at a time with sender and
 * send time.
 */
public interface RKCloudReceivedUserDefinedMsgCallBack {

    /**
     * 收到多条自定义消息
     * 
     * @param multiAppdata 多条自定义消息内容
     */
    public void onReceivedUserDefinedMsgs(String multiAppdata);

    /**
     * 收到一条自定义消息
     * 
     * @param from 消息来源帐号
     * @param data 自定义消息内容
     * @param unixTime 发送时刻
     */
    public void onReceivedUserDefinedMsg(String from, String data, long unixTime);
}
