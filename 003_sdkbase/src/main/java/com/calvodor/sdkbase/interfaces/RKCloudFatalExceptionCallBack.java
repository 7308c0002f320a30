/*
 * Single-method listener that receives an integer code for each fatal error.
 */
package com.calvodor.sdkbase.interfaces;

public interface RKCloudFatalExceptionCallBack {

    /**
     * 发生致命错误时触发这个回调方法
     * 
     * @param errorCode 错误码
     */
    public abstract void onRKCloudFatalException(int errorCode);
}
