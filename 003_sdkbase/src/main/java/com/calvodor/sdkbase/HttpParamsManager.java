/*
 * Lazily creates one shared HttpClient parameter set and hands it out with the User-Agent value
 * applied.
 */
package com.calvodor.sdkbase;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/** httpClient参数管理 */
final class HttpParamsManager
{

	private HttpParams params = null;

	private String userAgent = "rk_http(1.0)";

	private static HttpParamsManager instance = null;

	private HttpParamsManager()
	{
		params = new BasicHttpParams();
	}

	/**
	 * @return 获取单例
	 */
	public static HttpParamsManager getInstance()
	{
		if (instance == null)
		{
			instance = new HttpParamsManager();
		}

		return instance;
	}

	/** 获取设置了User-Agent的http参数 */
	public final HttpParams getHttpParams()
	{
		// The same params object comes back on every call, so all callers share any other settings
		// placed on it.
		HttpProtocolParams.setUserAgent(params, userAgent);

		return params;
	}
}
