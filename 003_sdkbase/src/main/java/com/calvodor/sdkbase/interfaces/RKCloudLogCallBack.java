package com.calvodor.sdkbase.interfaces;

/**
 * Lets the host app receive SDK log lines and write them where it likes.
 */
public interface RKCloudLogCallBack {

    /**
     * SDK在该回调方法中要求接入方打印日志
     * 
     * @param level 日志级别
     * @param tag 日志tag
     * @param msg 日志信息 
     */
    public abstract void onLog(int level, String tag, String msg);
}
