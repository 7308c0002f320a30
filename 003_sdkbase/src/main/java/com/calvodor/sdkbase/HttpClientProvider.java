package com.calvodor.sdkbase;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 创建HTTP客户端并读取响应
 */
final class HttpClientProvider
{
	private HttpClientProvider()
	{
	}

	/**
	 * 连接和读取超时为 timeoutSeconds 秒的客户端
	 */
	static DefaultHttpClient getHttpClient(int timeoutSeconds)
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutSeconds * 1000);
		HttpConnectionParams.setSoTimeout(params, timeoutSeconds * 1000);
		return new DefaultHttpClient(params);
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
