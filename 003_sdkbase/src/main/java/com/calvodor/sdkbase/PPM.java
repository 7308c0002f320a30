/*
 * Push message of type PPM carrying a time, a sender and content, read from and written to the
 * JSON part of the PushMsg wire form TYPE,json.
 */
package com.calvodor.sdkbase;

import org.json.JSONException;
import org.json.JSONObject;

class PPM extends PushMsg {
	/*
	 * 定义推送消息类型："推送类型","推送人","推送时间","推送数据(json格式)" 消息发送格式:"PPM,json"
	 */

	public static final String TYPE = "PPM";
	long time;
	String sender;
	String content;

	/**
	 * Missing or mistyped keys leave defaults: time 0, and empty strings for sender and content.
	 */
	public static PPM parseNotifyMsg(JSONObject json) {
		PPM msg = new PPM();
		msg.time = PPM.getLong(json, "time");
		msg.sender = PPM.getString(json, "srcname");
		msg.content = PPM.getString(json, "content");
		return msg;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getJson() {
		// Writes the sender under srcname, the key parseNotifyMsg reads, plus a type field that
		// parsing ignores.
		JSONObject json = new JSONObject();
		try {
			json.put("type", "PPM");
			json.put("srcname", sender);
			json.put("time", time);
			json.put("content", content);
		} catch (JSONException e) {
			RKCloudLog.w("PPM", "getJson--parse error, info=" + e.getMessage());
		}
		return json.toString();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("PPM[").append("sender=").append(sender).append(", ").append("time=").append(time).append(", ").append("content=").append(content).append("]");
		return buffer.toString();
	}
}
