package com.calvodor.sdkbase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 创建HTTP客户端并读取响应
 */
final class HttpClientProvider
{
	// 每种超时一个客户端，连接由线程安全的连接池重用
	private static final Map<Integer, DefaultHttpClient> clients = new HashMap<Integer, DefaultHttpClient>();

	private HttpClientProvider()
	{
	}

	/**
	 * 连接和读取超时为 timeoutSeconds 秒的客户端，同一超时的调用者共用一个
	 */
	static synchronized DefaultHttpClient getHttpClient(int timeoutSeconds)
	{
		DefaultHttpClient client = clients.get(timeoutSeconds);
		if (client == null)
		{
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, timeoutSeconds * 1000);
			HttpConnectionParams.setSoTimeout(params, timeoutSeconds * 1000);
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
			// 与 SynRequestManager 的请求线程数相同
			manager.setDefaultMaxPerRoute(10);
			client = new DefaultHttpClient(manager, params);
			clients.put(timeoutSeconds, client);
		}
		return client;
	}

	static HttpClient getClient(int timeoutSeconds)
	{
		return getHttpClient(timeoutSeconds);
	}

	/**
	 * 200 响应的内容作为 JSON 文本，结果码由其中的 errcode 得出
	 */
	static Result parseResponse(Request request, HttpResponse httpResp) throws IOException
	{
		Result result = new Result(request.type);
		result.setJsonResult(EntityUtils.toString(httpResp.getEntity(), "UTF-8"));
		return result;
	}

	/**
	 * 读完剩余内容，使连接可以重用
	 */
	static void consumeEntity(HttpEntity entity)
	{
		try
		{
			EntityUtils.consume(entity);
		}
		catch (IOException e)
		{
			RKCloudLog.w("HttpClientProvider", "consumeEntity--info=" + e.getMessage());
		}
	}

	static void closeEntity(HttpEntity entity)
	{
		consumeEntity(entity);
	}
}
