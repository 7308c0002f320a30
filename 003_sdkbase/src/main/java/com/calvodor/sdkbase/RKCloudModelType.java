package com.calvodor.sdkbase;

/**
 * 各个产品的模块类型
 */
public class RKCloudModelType {

	/** IM模块類型 */
	public static final int CHAT = 1;
	/** 视频模块类型 */
	public static final int AV = 2;
	/** 语音会议模块类型 */
	public static final int MULTIVOICE = 3;
	
}
