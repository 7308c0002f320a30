/*
 * Builds and sends the SDK's HTTP requests from one lazily created instance. The profile request
 * goes to a root host chosen at construction; its answer supplies the API host, which the message
 * fetch, acknowledgement and business requests then use. Most requests go through a shared
 * SynRequestManager, while message fetches go through MessageFetcher. Profile answers are routed
 * to BaseHttpManager and message answers to MessageManager. RKCloud.context and the root host are
 * read only at construction, so they must be set before the first getInstance.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * 融科云调用HTTP接口
 */
public class RKCloudHttpKit
{
	private static RKCloudHttpKit instance;
	
	// apiHost will be keep from getProfile operation 
	private HttpHost apiHost;
	
	private Context context;
	private HttpHost httpHost = null;
	
	/**
	 * Static and shared by every request path; it is taken from RKCloud.context when the instance
	 * is built.
	 */
	private static SynRequestManager requestSender = null;
	
	private RKCloudHttpKit()
	{
		requestSender = SynRequestManager.getInstance(RKCloud.context);
		context = RKCloud.context;

		// A configured host is used with its port if one is set, otherwise without a port; with no
		// configured host, a built-in host on port 8080 is used.
		if (!TextUtils.isEmpty(RKCloud.rootHost))
		{
			if (RKCloud.rootPort > 0)
			{
				httpHost = new HttpHost(RKCloud.rootHost, RKCloud.rootPort);
			}
			else
			{
				httpHost = new HttpHost(RKCloud.rootHost);
			}
		}
		else
		{
			httpHost = new HttpHost("api.messaging.example", 8080);// app-platform host
		}
		
	}
	
	protected static RKCloudHttpKit getInstance()
	{
		// Created on the first call and kept for the process, so setRootHost calls made after that
		// do not change the host.
		if (instance == null)
		{
			instance = new RKCloudHttpKit();
		}
		
		return instance;
	}
	
	public HttpHost getApiHost()
	{
		return apiHost;
	}
	
	// accept /profile result
	final void setApiHost(String apiHost)
	{
		// Expects "host:port"; for example "h:8080" becomes host h with port 8080.
		String[] tmpHost = apiHost.split(":");
		this.apiHost = new HttpHost(tmpHost[0], Integer.parseInt(tmpHost[1]));
	}

	final void requestProfile(String key, String userName, String pwd, String packageName, String OsName, String OsVersion, String sdkver, String Manufacturer, String DeviceModel, String typestr)
	{
		// The profile request goes to the root host, because the API host is only known after this
		// answer arrives.
		Request request = new Request(TypeCodes.getProfile, httpHost, "/2.0/getProfile.do");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", key);
		params.put("username", userName);
		params.put("pwd", pwd);
		
		params.put("pkgnm", packageName);
		params.put("os", OsName);
		params.put("osv", OsVersion);
		params.put("sdkver", sdkver);
		
		params.put("mf", Manufacturer);
		params.put("md", DeviceModel);
		
		params.put("cap", typestr);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userName", userName);
		map.put("pwd", pwd);
		request.obj = map;

		request.params = params;

		request.mHttpCallback = BaseHttpManager.getInstance();

		requestSender.execute(request);
	}
	
	/**
	 * Acknowledge received messages up to the given stamp
	 * 
	 * @param stamp
	 */
	protected final void ackMessage(long stamp)
	{
		// Uses the API host and session from the profile answer, so it must not be called before
		// init succeeds.
		final Request request = new Request(TypeCodes.ackMessage, getApiHost(), "/2.0/ackMessage.do");

		request.params = new HashMap<String, String>();
		request.params.put("ss", RKCloud.getUserSession());
		request.params.put("sl", String.valueOf(stamp));
		
		request.mHttpCallback = MessageManager.getInstance();
		requestSender.execute(request);
	}
	
	/**
	 * listener is MessageManager.java
	 */
	protected final void getMessage()
    {
		if (RKCloud.userPrefs == null)
		{
			return;
		}
		
		// With no stored stamp, 0 is sent and the fetch starts from the beginning; the batch size
		// comes from MessageFetcher.
		long stamp = RKCloud.userPrefs.getLong("key_max_message_id", 0L);
		final int size = MessageFetcher.getInstance(context).getBatchSize();
		
		Request request = new Request(TypeCodes.getMessage, getApiHost(), "/2.0/getMessage.do");
		request.params = new HashMap<String, String>();
		request.params.put("ss", RKCloud.getUserSession());
		request.params.put("sl", String.valueOf(stamp));
		request.params.put("l", String.valueOf(size));
		
		// condition of using request sender
		request.requesterId = "RKCLOUD_GET_MESSAGE";
		request.requestType = Request.RequestType.MESSAGE;
		
		request.mHttpCallback = MessageManager.getInstance();
		MessageFetcher.getInstance(context).requestMessage(request);
	}
	
	protected final void close()
	{
		// Drops the API host and queued requests but keeps the instance, so a later init reuses
		// it.
		apiHost = null;
		requestSender.clearRequests();
	}
	
	/**
	 * 发送IM请求信息
	 * 
	 * @param request 请求response处理
	 */
	public void chatRequest(Request request) {
        sendRequest(request, 1);
	}
	
	/**
     * 附加userSession和业务类型后发送请求
     * 
     * @param request 请求response处理
     * @param ptype 业务提交过来的类型服务
     */
    private static void sendRequest(Request request, int ptype)
    {
    	// Overwrites any ss or ptype the caller supplied; chatRequest sends ptype 1, avRequest 2
    	// and multiVoiceRequest 3.
    	if (request.params == null)
    	{
    		request.params = new HashMap<String, String>();
    	}
    	
    	request.params.put("ss", RKCloud.getUserSession());
        request.params.put("ptype", String.valueOf(ptype));

        requestSender.execute(request);
    }
    
    /**
	 * 发送多语音会议请求信息。
	 * 
	 * @param request 请求response处理
	 */
	public void multiVoiceRequest(Request request) {
        sendRequest(request, 3);
	}
    
    /**
	 * 发送音视频请求信息。
	 * 
	 * @param request 请求response处理
	 */
    public void avRequest(Request request) {
        sendRequest(request, 2);
    }
    
	/**
	 * 取消网络请求连接
	 * 
	 * @param requestId 取消网络请求连接ID
	 */
	public void abortHttpRequest(String requestId) {
	    requestSender.abortRequest(requestId);
	}

}
