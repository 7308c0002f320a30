/*
 * Fetches pending messages from a server with HTTP POST, one request at a time, and delivers them
 * to per-type callbacks on a background thread. requestMessage counts calls and starts a
 * RequestRunnable thread only when no fetch is running; that thread holds a wake lock, runs
 * executeRequest, then calls getMessage once more if calls arrived meanwhile. executeRequest sends
 * the request, turns the response into a Result through parseResponse, and on success passes the
 * message list to handleMessages, which drops serials already seen, groups the rest by type,
 * queues them and acks the highest serial. MessageDispatchThread, started by the constructor,
 * takes each queued batch and calls the callback registered for each type. A power-of-two batch
 * size grows after runs of successes and shrinks, or is retried, after network or parse failures.
 */
package com.calvodor.sdkbase;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance; the fetch counters below are read and changed by the request thread
 * inside executeRequest.
 */
final class MessageFetcher {
	/** 日志的TAG */
	private String tag = getClass().getSimpleName();
	
	/**
	 * Created lazily by getInstance; there is no way to replace or clear it.
	 */
	private static MessageFetcher instance = null;
		
	/** 接收消息的队列，每个元素是按消息类型分组的一批消息，由分发线程取出处理 */
	private final LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>> messageQueue = new LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>>();
	
	/** 消息处理线程的句柄 */
	private MessageDispatchThread dispatchThread;

	/**
	 * 连接的唤醒锁
	 */
	private WakeLockHelper connectionGuard;
	
	/** 应用程序context */
	private Context context;
	
	/** 当前的 请求消息的pow */
	private int messageRows = 8;
	
	/** 请求消息的成功连续次数，满4次则pow加一 */
	private int successStreak = 0;
	
	/** pow降为0后仍失败时的重试次数 */
	private int retryCount = 0;
	
	/**
	 * Guarded by the synchronized accessors; true while a RequestRunnable thread owns the fetch.
	 */
	private boolean getMessageRunning = false;
	/**
	 * Counts requestMessage calls; the request thread zeroes it before fetching, so afterwards it
	 * holds only the calls made during the fetch.
	 */
	private AtomicInteger requestCount = new AtomicInteger(0);
		
	/**
	 * 是否正在拉取消息。
	 */
	private synchronized boolean isGetMessageRunning() {
		return getMessageRunning;
	}

	/**
	 * 设置是否正在拉取消息.
	 * 
	 * @param messageRunning
	 */
	private synchronized void setGetMessageRunning(boolean messageRunning) {
		this.getMessageRunning = messageRunning;
	}
	
	/**
	 * 私有构造方法
	 */
	private MessageFetcher(Context context) {
		this.context = context;
		connectionGuard = new WakeLockHelper(context);
		
		// 注册处理消息队列的任务
		dispatchThread = new MessageDispatchThread();
		dispatchThread.start();
	}
	
	/**
	 * 获取单例
	 * 
	 * @param context
	 * @return
	 */
	public static MessageFetcher getInstance(Context context) {
		// Only the first caller's Context is kept; Contexts passed on later calls are ignored.
		if(instance == null) {
			instance = new MessageFetcher(context);
		}
		
		return instance;
	}
	
	/**
	 * 返回拉消息的一批条数
	 * @return 2^当前pow 的结果作为条数
	 */
	public final int getBatchSize() {
		// messageRows stays within 0..8, so the result runs from 1 to 256; for example messageRows
		// 5 gives 32.
		return (int) Math.pow(2, messageRows);
	}
	
	/**
	 * 请求的消息
	 * 
	 * @param request
	 */
	public final synchronized void requestMessage(Request request) {
		// Counted before the running check, so a call made while a fetch is in progress is not
		// lost but triggers one follow-up fetch.
		requestCount.incrementAndGet();
		if(isGetMessageRunning() == false) {
			setGetMessageRunning(true);
			new Thread(new RequestRunnable(request)).start();
		}
	}
	
	final class RequestRunnable implements Runnable {

		private Request request;

		public RequestRunnable(Request request) {
			this.request = request;
		}
		
		/**
		 * 首先检查一些基本条件，然后执行消息拉取处理
		 */
		@Override
		public final void run() {
			// 检测参数有效性
			if(request == null) {
				RKCloudLog.e(tag, "getMessage request is null.");
				return;
			}
			
			if(request.host == null) {
				RKCloudLog.e(tag, "getMessage request.host is null.");
				return;
			}
			
			RKCloudLog.d("DoRquestThread", String.format("start new DoRquestThread url=%s", request.host.getHostName() + request.url));
		
			// 锁住唤醒锁
			connectionGuard.acquire();
			
			// 在执行请求之前，重置请求标记为0，期间可能会收到新的请求
			requestCount.set(0);
			
			// 执行真正的消息请求处理
			executeRequest(MessageFetcher.this, request);
		
			// The flag is cleared before the follow-up check, so a requestMessage call made from
			// the getMessage below can start a new thread instead of being swallowed.
			setGetMessageRunning(false);
			// executeRequest后如果还有新请求，则请求一次
			if((requestCount.get() > 0) && (RKCloud.rkCloudHttpKit != null)) {
				RKCloud.rkCloudHttpKit.getMessage();
			}
		
			// 释放唤醒锁
			connectionGuard.release();
		}

	}	
		
	/**
	 * 处理一批拉到的消息：按类型放入队列，上报收到的最大serial并返回它
	 * 
	 * @param result
	 */
	@SuppressLint("UseSparseArrays")
	private synchronized long handleMessages(List<String> result) {
		// Highest serial seen in this batch, duplicates included; stays 0 when no item parses.
		long maxSerial = 0;
		long storedMaxSerial = RKCloud.userPrefs.getLong("key_max_message_id", 0L);
		
		// 接收消息
		HashMap<Integer, ArrayList<String>> dataMap = new HashMap<Integer, ArrayList<String>>();
		// Each item is expected as "type,serial,content". The content may itself hold commas,
		// since only the first two are split on. An item with a missing comma or a non-numeric
		// field is skipped, so the rest of the batch is still delivered and acked.
		for(String item : result) {
			// For "3,105,hi" startIndex is 1 and endIndex is 5; a missing comma gives -1 and the
			// substring calls below throw.
			int startIndex = item.indexOf(",");
			int endIndex = item.indexOf(",", startIndex+1);
			
			int type;
			long currentMSGID;
			try {
				type = Integer.parseInt(item.substring(0, startIndex));
				currentMSGID = Long.parseLong(item.substring(startIndex + 1, endIndex));
			} catch(RuntimeException e) {
				RKCloudLog.w(tag, "handleMessages--skip malformed item: " + item);
				continue;
			}
			// Everything after the second comma, so "3,105,a,b" yields type 3, serial 105 and
			// content "a,b".
			String content = item.substring(endIndex+1);
			
			// 更新maxSerial，方便后续使用
			if(currentMSGID > maxSerial) {
				// Updated before the duplicate check, so a batch of only old messages still
				// produces a serial to ack.
				maxSerial = currentMSGID;
			}
				
			// 不大于客户端记录的最大ID的消息视为已收到过，跳过
			if(currentMSGID <= storedMaxSerial) {
				continue;
			}
					
			// Grouping keeps the server order within one type; the order across types follows
			// HashMap iteration and is not defined.
			ArrayList<String> contentList = dataMap.get(type);
			if(contentList == null) {
				contentList = new ArrayList<String>();
				dataMap.put(type, contentList);
			} 
			
			contentList.add(content);
		}
			
		// 加到消息队列
		if(dataMap.size() > 0) {
			RKCloudLog.d(tag, "have new message to add queue");
			// Hands the whole batch to MessageDispatchThread as one queue element; nothing is
			// queued when every item was a duplicate or malformed.
			messageQueue.add(dataMap);
		}
		
		// 记录并上报收到的最大serial
		if(0 != maxSerial) {
			if(storedMaxSerial < maxSerial) {
				RKCloudLog.d(tag, "mMsgMaxSerialNum < maxSerial:maxSerial=" + maxSerial);
				RKCloud.userPrefs.saveLong("key_max_message_id", maxSerial);
			}
			
			// Acked even when nothing new was delivered, so the server can advance past messages
			// the client already holds.
			RKCloud.rkCloudHttpKit.ackMessage(maxSerial);
			RKCloudLog.d(tag, "ackMessage serial=" + maxSerial);
		} else {
			RKCloudLog.d(tag, "ackMessage serial= 0 ");
		}
		
		// executeRequest compares this against the long-polling max id to decide whether to fetch
		// again.
		return maxSerial;
	}

	/**
	 * 消息分发线程
	 *
	 */
	private final class MessageDispatchThread extends Thread {
		// 根据业务类型从队列中取出Message消息进行处理
		MessageDispatchThread() {
			super("DispatchMessageThread");
		}
		
		@Override
		public final void run() {
			super.run();
			
			try {
				while(!isInterrupted()) {
					// The timeout makes poll return null now and then, so the loop rechecks
					// isInterrupted instead of blocking forever.
					HashMap<Integer, ArrayList<String>> dataMap = messageQueue.poll(5*1000,TimeUnit.SECONDS);
					
					if(dataMap != null) {
						RKCloudLog.d(tag, "have new message to dispatch");
						for(Map.Entry<Integer, ArrayList<String>> item : dataMap.entrySet()) {
							int type = item.getKey();
							ArrayList<String> contentList = item.getValue();
							
							// Looked up for each batch, so callbacks registered after the thread
							// started still receive messages; types with no callback are dropped.
							HashMap<Integer, RKCloud.MessageCallBack> messageListeners = RKCloud.getMessageCallBacks();
							if(messageListeners.get(type) != null) {
								messageListeners.get(type).onMessageReceive(contentList);
							}
						}
					}
				}  
			} catch (InterruptedException e) {
				// An interrupt while waiting ends the thread; nothing restarts it.
				RKCloudLog.e(tag, e.toString());
			}
		}
	}
	
	/**
	 * 拉取消息时调用的函数,同步等待返回结果
	 * 
	 * @param self
	 * @param request
	 */
	private static void executeRequest(MessageFetcher self, Request request) {
		// Default result, returned as is when the request is not a POST, since only POST sends
		// anything.
		Result result = new Result(request.type);
		HttpResponse httpResp = null;

		try {
			RKCloudLog.d(self.tag, request.url + "/Host=" + request.host.toHostString());

			if(request.method == Request.Method.POST) {
				// 需要post请求
				HttpPost httpPost = new HttpPost(request.url);
				HttpParams httpParams = HttpParamsManager.getInstance().getHttpParams();
				// 15 s read timeout and 10 s connect timeout, in milliseconds.
				HttpConnectionParams.setSoTimeout(httpParams, 15000);
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				httpPost.setParams(httpParams);

				// 设置请求参数名字和请求值
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				for (String key : request.params.keySet()) {
					String value = request.params.get(key);
					RKCloudLog.d(self.tag, request.url + "/" + key + ":" + value);
					list.add(new BasicNameValuePair(key, value));
				}

				// 设置http请求参数
				httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
				// access API
				HttpClient httpClient = HttpClientProvider.getClient(15); 
				// Sent to request.host with request.url as the path; the response entity is closed
				// in the finally block below.
				httpResp = httpClient.execute(request.host, httpPost);
				
				RKCloudLog.w(self.tag, "httpResp.getStatusLine=" + httpResp.getStatusLine());
				result = self.parseResponse(request, httpResp);
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so it must be caught first to map to
			// the parse error code rather than NO_NETWORK.
			RKCloudLog.w(self.tag, "ClientProtocolException -- info=" + e.toString());
			result.setResultCode(RKCloudBaseApiResponseCode.CLIENT_HTTP_PROTOCOL_PARSEERROR);
		} catch (IOException e) {
			RKCloudLog.w(self.tag, "IOException -- info=" + e.toString());
			RKCloudLog.w(self.tag, String.format("API = %s", request.url));
			result.setResultCode(RKCloudBaseApiResponseCode.NO_NETWORK);
		} catch (NumberFormatException e) {
			RKCloudLog.w(self.tag, "NumberFormatException -- info=" + e.toString());
			result.setResultCode(RKCloudBaseApiResponseCode.CLIENT_HTTP_PROTOCOL_PARSEERROR);
		} catch (Exception e) {
			RKCloudLog.w(self.tag, "Exception -- info=" + e.toString());
			result.setResultCode(RKCloudBaseApiResponseCode.NO_NETWORK);
		} finally {
			// close the connection
			if (null != httpResp) {
				RKCloudLog.w(self.tag, "close http entity");
				// Runs after parseResponse has read the body, and also when an exception followed
				// a received response.
				HttpClientProvider.closeEntity(httpResp.getEntity());
			}
		}

		// 把请求附带的信息带到结果中
		result.requesterId = request.requesterId;
		result.arg0 = request.arg0;
		result.arg1 = request.arg1;
		result.obj = request.obj;
		
		// Both codes go to handleFatalException before the kit check, so this runs even when
		// rkCloudHttpKit is null.
		if (result.getResultCode() == 1011 || result.getResultCode() == 1999) {
			RKCloud.handleFatalException(result.getResultCode());
		}
        
		// Without the HTTP kit there is no way to ack or fetch again, so the counters are left
		// untouched.
		if (RKCloud.rkCloudHttpKit == null) {
			return;
		}
		
		if (result.getResultCode() == RKCloudBaseApiResponseCode.OK) { // 访问成功
			RKCloudLog.d(self.tag, "get message sucess, reason=" + result.getResultCode());
			
			// Success clears the failure retries; after four successes in a row the batch grows
			// one step, e.g. messageRows 5 and four successes give 6 (256 at most).
			self.retryCount = 0; // 推送消息请求成功后，retryCount置为0。
			self.successStreak++; // 记录推送消息的成功次数。
			if (self.successStreak > 3) { // 连续成功4次后successStreak置0，messageRows加一（最大为8）。
				self.successStreak = 0;
				if (self.messageRows < 8) {
					self.messageRows++;
				}
				RKCloudLog.d(self.tag, "get message messageRows=" + self.messageRows);
			}

			try {
				// The body is expected to hold a "msglist" array of "type,serial,content" strings
				// and a "new" count of messages still waiting on the server.
				JSONObject response = new JSONObject(result.getJsonResult());
				JSONArray ja = response.getJSONArray("msglist");
				int leftMessageCount = response.getInt("new");

				if (ja != null && ja.length() > 0) {
					int length = ja.length();
					RKCloudLog.d(self.tag, "get message sucess, message count=" + length);
					
					List<String> resultSet = new ArrayList<String>(length);
					for (int i = 0; i < length; i++) {
						resultSet.add(ja.getString(i));
					}

					long maxSerial = self.handleMessages(resultSet);
					long maxLPSMessageId = RKCloud.userPrefs.getLong("key_max_lps_message_id", 0L);
					// A batch whose top serial is below the stored long-polling max id means
					// messages are still missing, so another fetch is made at once and the "new"
					// count is not consulted.
					if(maxSerial < maxLPSMessageId) {
						// 消息串了 重新拉取
						RKCloudLog.d(self.tag, "currentMSGID < KEY_MAX_LPS_MESSAGE_ID then getMessage");
						RKCloud.rkCloudHttpKit.getMessage();
						return;
					}
				} else {
					RKCloudLog.d(self.tag, "get message sucess, but get no message.");
				}
				
				// 如果还有消息未处理那么接着获取
				if (leftMessageCount > 0) {
					// More messages remain on the server, so fetching continues; each fetch goes
					// through requestMessage's single-thread rule.
					RKCloud.rkCloudHttpKit.getMessage();
				}
				return;
			} catch (JSONException e) { 
				// A JSON error falls through to the failure path: the streak is reset, but the
				// code is still OK, so none of the retry branches match.
				e.printStackTrace();
			}
		} 
		// 推送消息 失败  
		self.successStreak = 0;
		// Only these three codes back off and retry; URL_NOT_FOUND and other codes just reset the
		// streak and stop.
		if (result.getResultCode() == RKCloudBaseApiResponseCode.CLIENT_HTTP_PROTOCOL_PARSEERROR
				|| result.getResultCode() == RKCloudBaseApiResponseCode.NO_NETWORK
				|| result.getResultCode() == RKCloudBaseApiResponseCode.CLIENT_HTTP_RESULT_PARSE_ERROR) {// 访问失败
			RKCloudLog.d(self.tag, "get message fail, reason=" + result.getResultCode());
			// From the top size the batch drops straight to 1 (messageRows 0); from 1..7 it
			// shrinks one step, e.g. 5 becomes 4, and fetches again.
			if (self.messageRows == 8) {
				self.messageRows = 0;
				RKCloudLog.d(self.tag, "getMessagePow = " + self.messageRows);
				RKCloud.rkCloudHttpKit.getMessage();
			} else if (self.messageRows != 0) {
				self.messageRows--;
				RKCloudLog.d(self.tag, "get message messageRows=" + self.messageRows);
				RKCloud.rkCloudHttpKit.getMessage();
			} else {
				// At the smallest batch up to three more attempts are made; the fourth failure
				// resets the counters and stops fetching until the next request.
				if (self.retryCount < 3) {
					RKCloudLog.d(self.tag, "get message retry times < 3 do retry get message.");
					self.retryCount++;
					RKCloud.rkCloudHttpKit.getMessage();
				} else {
					RKCloudLog.d(self.tag, "get message retry times > 3 reset all params.");
					self.retryCount = 0;
					self.messageRows = 0;
					self.successStreak = 0;
				}
			}
		}
	}
	
	/**
	 * 解析返回的结果
	 *
	 * @param request
	 * @param httpResp
	 * @return Result
	 */
	private Result parseResponse(Request request, HttpResponse httpResp) {
		Result result = new Result(request.type);

		// get status code
		int statusCode = httpResp.getStatusLine().getStatusCode();

		// On 200 the body is stored as the JSON result; any read failure is reported as
		// CLIENT_HTTP_RESULT_PARSE_ERROR instead.
		if(HttpStatus.SC_OK == statusCode) {
			try {
				String response = EntityUtils.toString(httpResp.getEntity(), HTTP.UTF_8);
				RKCloudLog.i(tag, request.url + " : " + response);

				result.setJsonResult(response);
			} catch (UnsupportedEncodingException e) {
				RKCloudLog.e(tag, "processHttpResponse -- UnsupportedEncodingException info=" + e.getMessage());
				result.setResultCode(RKCloudBaseApiResponseCode.CLIENT_HTTP_RESULT_PARSE_ERROR);
			} catch (IllegalStateException e) {
				RKCloudLog.e(tag, "processHttpResponse -- IllegalStateException info=" + e.getMessage());
				result.setResultCode(RKCloudBaseApiResponseCode.CLIENT_HTTP_RESULT_PARSE_ERROR);
			} catch (IOException e) {
				result.setResultCode(RKCloudBaseApiResponseCode.CLIENT_HTTP_RESULT_PARSE_ERROR);
				RKCloudLog.e(tag, "processHttpResponse -- IOException info=" + e.getMessage());
			}
		} else if(HttpStatus.SC_NOT_FOUND == statusCode) {// 404
			// A 404 maps to URL_NOT_FOUND, which executeRequest does not retry.
			result.setResultCode(RKCloudBaseApiResponseCode.URL_NOT_FOUND);
		} else {
			// Every other status, e.g. 500, is treated as NO_NETWORK, which sends it into the
			// shrinking retry path in executeRequest.
			result.setResultCode(RKCloudBaseApiResponseCode.NO_NETWORK);
		}
		
		RKCloudLog.d(tag, String.format("%s/result=%s", result.type, result.getResultCode()));
		return result;
	}
}
