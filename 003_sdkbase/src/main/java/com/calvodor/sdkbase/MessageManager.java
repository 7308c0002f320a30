/*
 * Routes pushed text messages. "NMN-<id>" notices are checked against two stored message ids to
 * decide whether to fetch messages over HTTP. Any other message goes to the callback registered
 * for its module type.
 */
package com.calvodor.sdkbase;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息管理器
 */
final class MessageManager implements HttpCallback
{

	private static final MessageManager INSTANCE = new MessageManager();
	
	private MessageManager(){}
	
	public static MessageManager getInstance(){
		return INSTANCE;
	}
	
	@Override
	public final void onThreadResponse(Result result)
	{
	}

	@Override
	public final void onThreadProgress(Progress progress)
	{
		
	}
	
	/**
	 * 处理接收到的透传消息。
	 * "NMN-maxid"格式的表示要走lps获取消息流程；其它格式为"模块类型,...,内容"的正常消息，交给对应模块的回调。
	 */
	public static void onReceivedMessage(String message)
	{
		if(RKCloud.userPrefs == null || TextUtils.isEmpty(message))
		{
			return;
		}
		RKCloudLog.d("BaseMessageManager",String.format("onReceivedMessage--begin--message=%s", message));
		if (message.startsWith("NMN"))
		{
			// Both ids default to 0, so the first notice with a positive id passes both checks
			// below.
			long lastMsgId = RKCloud.userPrefs.getLong("key_max_message_id", 0L);
			RKCloudLog.d("BaseMessageManager","onReceivedMessage--maxMsgId=" + lastMsgId);
			long lpsId = RKCloud.userPrefs.getLong("key_max_lps_message_id", 0L);
			RKCloudLog.d("BaseMessageManager","onReceivedMessage--maxLPSId=" + lpsId);

			String[] stringArray = message.split("-");
			// The id is the text after the first dash; for example, "NMN-42" gives 42.
			long nmnId = Long.parseLong(stringArray[1]);
			RKCloudLog.d("BaseMessageManager","onReceivedMessage--Received NMN number= " + nmnId);
			// Example: the stored LPS id is 40 and the message id is 41. Notice 42 is saved as the
			// new LPS id and, being above 41, triggers getMessage. A repeated 42 then stops here.
			if(nmnId <= lpsId)
			{
				RKCloudLog.d("BaseMessageManager","onReceivedMessage--new LPS id <= old LPS id, so ignore and return.");
				return;
			}
			RKCloudLog.d("BaseMessageManager","onReceivedMessage--new LPS id > old LPS id");
			RKCloud.userPrefs.saveLong("key_max_lps_message_id", nmnId);
			if (nmnId <= lastMsgId)
			{
				RKCloudLog.d("BaseMessageManager","onReceivedMessage--new LPS id <= old message id, so ignore");
			}
			else
			{
				RKCloudLog.d("BaseMessageManager","onReceivedMessage--new LPS id > old message id, so do get message");
				RKCloud.rkCloudHttpKit.getMessage();
			}
		}
		else
		{
			int commaIndex = message.indexOf(",");
			if (commaIndex <= 0)
			{
				return;
			}

			// The text before the first comma is the module type. It must lie in 0..MULTIVOICE and
			// have a registered callback.
			int modeType = Integer.parseInt(message.substring(0, commaIndex));
			if (modeType < 0 || modeType > RKCloudModelType.MULTIVOICE)
			{
				return;
			}

			HashMap<Integer, RKCloud.MessageCallBack> tmpMessageCallBacks = RKCloud.getMessageCallBacks();
			if (tmpMessageCallBacks.get(modeType) != null)
			{
				// Content begins after the second comma, so "1,x,hello" delivers "hello" as a
				// one-element list to the type 1 callback.
				commaIndex = message.indexOf(",", commaIndex + 1);
				if (commaIndex <= 0)
				{
					return;
				}

				ArrayList<String> outmessage = new ArrayList<String>();
				outmessage.add(message.substring(commaIndex + 1));
				tmpMessageCallBacks.get(modeType).onMessageReceive(outmessage);

			}
		}
		RKCloudLog.d("BaseMessageManager","onReceivedMessage--end");
		
	}
}
