package com.calvodor.sdkbase;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * 一次HTTP请求：主机、路径、参数和文件，以及接收结果的回调
 */
public class Request
{
	public enum Method
	{
		POST, GET
	}

	public enum RequestType
	{
		MESSAGE
	}

	/** 业务类型，原样带回结果 */
	public int type;
	public HttpHost host;
	public String url;
	public Method method = Method.POST;
	/** MESSAGE 类型的请求由 MessageFetcher 在后台拉取 */
	public RequestType requestType;

	public HashMap<String, String> params;
	/** 非空时以 multipart 方式上传这些文件 */
	public HashMap<String, File> files;

	/** 请求ID，用于去重和取消 */
	public String requesterId;
	public Object obj;
	public String arg0;
	public String arg1;

	public HttpCallback mHttpCallback;

	/** 上传的总字节数和上次报告的进度 */
	public long totalSize;
	public int lastProgress;

	public Request(int type, HttpHost host, String url)
	{
		this.type = type;
		this.host = host;
		this.url = url;
	}
}
