/*
 * Base for typed push messages, with a factory that parses the text form TYPE,json and JSON
 * getters that fall back to defaults instead of throwing.
 */
package com.calvodor.sdkbase;

import android.text.TextUtils;

import org.json.JSONObject;

abstract class PushMsg {

	private static final String TAG = PushMsg.class.getSimpleName();

	public static PushMsg build(String msg) {
		if (TextUtils.isEmpty(msg)) {
			return null;
		}

		int iStart = 0;
		// Only the first comma splits, so commas inside the JSON stay intact:
		// PPM,{"time":5,"content":"a"} gives type PPM and a PPM with time 5, content a and an
		// empty sender.
		int iEnd = msg.indexOf(",");
		// 没有类型分隔符的消息无法解析
		if (iEnd < 0) {
			return null;
		}

		String type = msg.substring(iStart, iEnd);
		String jsonStr = msg.substring(iEnd + 1);

		try {
			JSONObject json = new JSONObject(jsonStr);

			if (PPM.TYPE.equals(type) && json != null)
				return PPM.parseNotifyMsg(json);

			return null;
		} catch (Exception e) {
			RKCloudLog.e(TAG, "build -- error info=" + e.getMessage());
		}

		return null;
	}

	public abstract String getType();

	public abstract String getJson();
	
	static String getString(JSONObject json, String key){
		try {
			if(json.has(key))
				return json.getString(key);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "getString -- not find key =" + key);
		}
		// Returned when the key is missing or its value cannot be read as a string; getInt and
		// getLong return 0 in the same cases.
		return "";
	}

	static int getInt(JSONObject json, String key){
		try {
			if(json.has(key))
				return json.getInt(key);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "getInt -- not find key =" + key);
		}
		return 0;
	}

	static long getLong(JSONObject json, String key){
		try {
			if(json.has(key))
				return json.getLong(key);
		} catch (Exception e) {
			RKCloudLog.w(TAG, "getLong -- not find key =" + key);
		}
		return 0;
	}
}
