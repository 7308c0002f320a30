/*
 * A lazily created singleton that relays HTTP worker results to one registered CallBack and turns
 * pushed message strings into user-defined message notifications. Registering the user-defined
 * callback also registers this object with RKCloud as its message callback under 0, so incoming
 * strings arrive at onMessageReceive. That method copies the batch and hands it to the
 * synchronized processor, which keeps only messages of type "PPM". A single PPM is delivered as
 * separate fields, and several are delivered together as one JSON array string.
 */
package com.calvodor.sdkbase;

import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BaseHttpManager implements HttpCallback, RKCloud.MessageCallBack {

	final private static String TAG = BaseHttpManager.class.getSimpleName();

	private static BaseHttpManager instance = null;
	private CallBack callBack;
	private RKCloudReceivedUserDefinedMsgCallBack userDefinedMsgCallBack;

	private BaseHttpManager() {
	}

	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static BaseHttpManager getInstance() {
		if (instance == null)
			instance = new BaseHttpManager();
		return instance;
	}

	public interface CallBack {
		void doCallBack(Result result);
	}

	public final void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public final void registerUserDefinedMsgCallBack(
			RKCloudReceivedUserDefinedMsgCallBack userDefinedMsgCallBack) {
		this.userDefinedMsgCallBack = userDefinedMsgCallBack;
		RKCloud.setMessageCallBack(0,
				this);
	}

	// >>>>>>>>>>implement HttpCallback start>>>>>>>>>>
	@Override
	public void onThreadResponse(Result result) {
		// The result goes straight to the callback stored by setCallBack, so setCallBack must be
		// called before any response arrives.
		callBack.doCallBack(result);
	}

	@Override
	public void onThreadProgress(Progress progress) {
	}

	// <<<<<<<<<<implement HttpCallback end<<<<<<<<<<

	// >>>>>>>>>>implement MessageCallBack start>>>>>>>>>>
	@Override
	public void onMessageReceive(ArrayList<String> result) {
		if (result != null && result.size() > 0) {
			// Processing runs on this copy rather than on the list the caller passed in.
			ArrayList<String> personalAlertMsgs = new ArrayList<String>();
			personalAlertMsgs.addAll(result);
			processReceivedMsgs(personalAlertMsgs);
		}
	}

	private synchronized void processReceivedMsgs(List<String> msgs) {
		// 处理从服务器接收的消息
		if (msgs.size() == 0) {
			return;
		}
		RKCloudLog.d(TAG, "processReceivedMsgs()--start");

		List<PPM> ppmMsgs = new ArrayList<PPM>(msgs.size());
		String msg = null;
		PushMsg pushMsg = null;

		for (Iterator<String> it = msgs.iterator(); it.hasNext();) {
			msg = it.next();
			// Strings for which build yields null are skipped.
			pushMsg = PushMsg.build(msg);

			if (pushMsg == null) {
				continue;
			}

			// be careful, there must equals the ppm type
			if ("PPM".equals(pushMsg.getType())) {
				ppmMsgs.add((PPM) pushMsg);
				continue;
			}

		}
		int ppmSize = ppmMsgs.size();

		// 只有一条个人提醒消息
		if (ppmSize > 0) {
			// With exactly one PPM the fields go to onReceivedUserDefinedMsg, and if no callback
			// is registered the message is dropped.
			if (1 == ppmSize) {
				if (userDefinedMsgCallBack != null) {
					PPM ppm = ppmMsgs.get(0);
					userDefinedMsgCallBack.onReceivedUserDefinedMsg(
							ppm.sender, ppm.content, ppm.time);
				}
				return;
			}

			// 有多条个人提醒消息
			JSONArray jsonMsgsArray = new JSONArray();
			for (PPM ppm : ppmMsgs) {
				try {
					JSONObject jsonMsgObj = new JSONObject();
					jsonMsgObj.put("sender", ppm.sender);
					jsonMsgObj.put("content", ppm.content);
					jsonMsgObj.put("time", ppm.time);
					jsonMsgsArray.put(jsonMsgObj);
				} catch (JSONException e) {
					RKCloudLog
							.e(TAG,
									"processReceivedMsgs()--create json array error, info="
											+ e.getMessage());
				}
			}
			if (userDefinedMsgCallBack != null) {
				userDefinedMsgCallBack
						.onReceivedUserDefinedMsgs(jsonMsgsArray.toString());
			}
		}
	}

	// <<<<<<<<<<implement MessageCallBack end<<<<<<<<<<
}
