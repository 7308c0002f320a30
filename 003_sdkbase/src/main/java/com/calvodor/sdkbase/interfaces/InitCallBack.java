package com.calvodor.sdkbase.interfaces;

/**
 * Reports the result of SDK initialization, either success or a failure code.
 */
public interface InitCallBack {
    public void onSuccess();

    /**
     * 初始化失败
     * 
     * @param errorCode 错误码
     */
    public void onFail(int errorCode);
}
