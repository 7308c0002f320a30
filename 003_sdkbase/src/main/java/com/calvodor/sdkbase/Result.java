package com.calvodor.sdkbase;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作结果
 */
public class Result
{
	/**
	 * 操作结果
	 */
	private String jsonResult = null;
	private int resultCode = -1; // 结果代码

	/**
	 * 获取操作结果
	 * @return
	 */
	public String getJsonResult() 
	{
		return jsonResult;
	}

	protected final void setResultCode(int resultCode) 
	{
		this.resultCode = resultCode;
	}

	protected final void setJsonResult(String jsonResult) 
	{
		this.jsonResult = jsonResult;
	}

	/**
	 * 获取错误码，详细错误码定义见 接口返回码定义
	 * @return
	 */
	public int getResultCode() 
	{
		// A negative code means it was never set, so it is read lazily from the "errcode" field of
		// the JSON. Missing or unparseable JSON yields 9998 and is cached.
		if (resultCode < 0) 
		{
			try 
			{
				resultCode = new JSONObject(jsonResult).getInt("errcode");
			} 
			catch (JSONException | RuntimeException e) 
			{
				e.printStackTrace();
				resultCode = RKCloudBaseApiResponseCode.SERVER_ERROR;
			}
		}
		return resultCode;
	}
	
	/**
	 * 文件
	 */
	public File file;
	
	/**
	 * 附件参数
	 */
	public Object obj;

	/**参数*/
	public String arg0;
	public String arg1;
	public String requesterId;
	
	public HashMap<String, String> values;

	/**事件类型*/
	public int type;


	protected Result(int type)
	{
		super();

		this.type = type;
	}
}
