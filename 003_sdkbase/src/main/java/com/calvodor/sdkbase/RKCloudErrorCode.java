/*
 * General result codes shared across the SDK. notifyInitResult turns only RK_SUCCESS into
 * onSuccess and passes every other value to onFail. RKCloudBaseErrorCode inherits these and adds
 * 1001, 1003 and 1004.
 */
package com.calvodor.sdkbase;

public class RKCloudErrorCode
{
	/**
	 * 请求成功
	 */
	public static final int RK_SUCCESS= 0;
	
	/**
	 * 请求失败
	 */
	public static final int RK_FAILURE= 1;
	
	/**
	 * 网络连接失败
	 */
	public static final int RK_NOT_NETWORK= 2;
	
	/**
	 * 参数错误
	 */
	public static final int RK_PARAMS_ERROR= 3;
	
	/**
	 * 没有初始化
	 */
	public static final int RK_SDK_UNINIT= 4;
	
	/**
	 * 用户认证失败
	 */
	public static final int RK_INVALID_USER= 5;
	
	/**
	 * 该终端不支持音视频通话
	 */
	public static final int RK_NONSUPPORT_AVCALL= 6;
	
	/**
	 * 该终端不支持会议公能
	 */
	public static final int RK_NONSUPPORT_MEETING= 7;
	
	/**
	 * 当前已存在音视频通话
	 */
	public static final int RK_EXIST_AV_CALLING= 8;
	
	/**
	 * 当前已存在会议通话
	 */
	public static final int RK_EXIST_MEETINGING= 9;
	
	/**
	 * 请求正在执行中，请耐心等待
	 */
	public static final int RK_BEING_EXECUTION= 10;

}
