/*
 * Init failure codes for the base module, added to the inherited general codes and reported
 * through InitCallBack.onFail.
 */
package com.calvodor.sdkbase;

public class RKCloudBaseErrorCode extends RKCloudErrorCode
{
	/**
	 * AppKey授权失败
	 */
	public final static int BASE_APP_KEY_AUTH_FAIL = 1001;
	
	/**
	 * 帐号或密码错误
	 */
	public final static int BASE_ACCOUNT_PW_ERROR = 1003;
	
	/**
	 * 帐号被禁用
	 */
	public final static int BASE_ACCOUNT_BANNED = 1004;
}
