/*
 * Runs HTTP requests in the background. execute queues a Request, a single dispatch thread takes
 * it off the queue, and it hands the Request to a pool of ten worker threads. Each RequestTask
 * sends its request as a GET, a form POST or a multipart POST with progress reports. Requests are
 * keyed by requesterId, which lets execute drop a request whose id is already queued or in flight
 * and lets abortRequest cancel one in flight. Callers, the dispatch thread and the workers share
 * the queue and the in-flight map, and the methods that touch the map or scan the queue
 * synchronize on the manager. Each finished request yields a Result for the request's callback,
 * except two result codes that go to the fatal-error handler.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

final class SynRequestManager {

    /**
     * Lazy singleton, made under the class lock so two threads calling it first at once get the
     * same instance and one dispatch thread.
     */
    public static synchronized SynRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new SynRequestManager(context);
        }

        return instance;
    }

    /**
     * Removes the id from the in-flight map before aborting, so the worker's later removeRequest
     * finds nothing. A request still waiting in the queue is not in that map and is left alone. If
     * the abort makes the pending execute throw, the worker's general catch reports NO_NETWORK.
     */
    public final synchronized void abortRequest(String requestId) {
        HttpRequestBase htb = activeRequests.remove(requestId);
        RKCloudLog.d(TAG, "abortRequest--requestId=" + requestId);
        if (htb != null && !htb.isAborted()) {
            RKCloudLog.d(TAG, "abortRequest--call htb.abort()");
            htb.abort();
        }
    }

    /**
     * Holds the manager lock while it checks both the queue and the in-flight map for the same
     * requesterId. A request whose id is already queued or running is logged and dropped without
     * calling its callback.
     */
    public final synchronized void execute(Request request) {
        RKCloudLog.d(TAG, "execute--begin ");
        RKCloudLog.d(
                TAG,
                String.format("execute--requestBufferSize=%s, requestId=%s", requestQueue.size(), request.requesterId));
        try {
            if (containsRequest(request.requesterId) || activeRequests.containsKey(request.requesterId)) {
                RKCloudLog.w(TAG, "execute--request has been exist, so ignore this request.");

            } else {
                // The queue is unbounded, so put never waits for space. It only throws if the
                // calling thread is already interrupted; the request is then lost, and only the
                // dispatch thread's state is logged.
                requestQueue.put(request);
            }
        } catch (InterruptedException e) {
            RKCloudLog.w(
                    TAG,
                    String.format(
                            "execute--exception info--thread id:%s, thread running:%s, thread state:%s",
                            dispatchThread.getId(),
                            dispatchThread.isAlive(),
                            dispatchThread.getState()));
            RKCloudLog.w(TAG, "thread id = " + dispatchThread.getId());
        }
    }

    /**
     * Drops every waiting request without calling their callbacks, while requests already handed
     * to the pool keep running.
     */
    public final void clearRequests() {
        requestQueue.clear();
    }

    private static final String TAG = "SynRequest";

    /**
     * Used only for GET requests, because POST requests fetch a client from HttpClientProvider on
     * each send.
     */
    private DefaultHttpClient httpClient = null;
    private DispatchThread dispatchThread;
    private Context appContext;
    private WakeLockHelper wakeLockHelper;
    private static SynRequestManager instance = null; // 单例的引用 

    /**
     * Unbounded, so the dispatch thread's poll is its only consumer, and clearRequests and
     * removeMoreGetMessageRequests are the only other ways entries leave it.
     */
    private final LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<Request>(); // 请求队列

    private ExecutorService executor = Executors.newFixedThreadPool(10); // 最多10个请求线程

    // 正在执行的请求，按请求ID保存，以便取消
    private HashMap<String, HttpRequestBase> activeRequests = new HashMap<String, HttpRequestBase>();

    /**
     * Starts the dispatch thread at once, so the singleton begins polling the queue as soon as it
     * is built.
     */
    private SynRequestManager(Context context) {
        appContext = context;
        wakeLockHelper = new WakeLockHelper(context);
        httpClient = HttpClientProvider.getHttpClient(120);
        // 一开始就启动这个队列管理者线程
        dispatchThread = new DispatchThread();
        dispatchThread.start();
    }

    /**
     * Called by a worker after its request finishes, so a later abortRequest or execute with the
     * same id no longer sees it as in flight.
     */
    private synchronized void removeRequest(String requestId) {
        if (requestId != null) {
            RKCloudLog.d(TAG, "removeRequest--requestId=" + requestId);
            activeRequests.remove(requestId);
        }
    }

    /**
     * Null ids are skipped, so such requests can never be aborted or matched as duplicates while
     * in flight.
     */
    private synchronized void addRequest(String requestId, HttpRequestBase request) {
        if (requestId != null) {

            RKCloudLog.d(TAG, "addRequest--requestId=" + requestId);
            activeRequests.put(requestId, request);
        }
    }

    /**
     * Scans the waiting queue one entry at a time. Null or empty ids never match, so a request
     * without an id is never treated as a duplicate of a queued one.
     */
    private synchronized boolean containsRequest(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return false;
        }

        for (Request request : requestQueue) {
            if (request != null && requestId.equals(request.requesterId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the dispatch thread just after a MESSAGE request was polled. It deletes the
     * still-queued requests of the same type, while the polled one goes on to run. For example, if
     * three requests of type 5 wait behind the polled one, all three are dropped without
     * callbacks.
     */
    private synchronized void removeMoreGetMessageRequests(int type) {
        for (Iterator<Request> ir = requestQueue.iterator(); ir.hasNext();) {
            Request request = ir.next();
            if (request != null && type == request.type) {
                RKCloudLog.d(TAG, "removeMoreGetMessageRequest--remove more getMessage rquest.");
                ir.remove();
            }
        }
    }

    private final class DispatchThread extends Thread {
        DispatchThread() {
            super("SynHTTPRequestThread");
        }

        @Override
        public void run() {
            super.run();
            try {
                // The timed poll wakes the loop at least every 30 seconds, so an interrupt is
                // noticed even when the queue stays empty. An interrupt during the wait throws and
                // ends the thread, after which queued requests are no longer dispatched.
                while (!currentThread().isInterrupted()) {
                    // 最多等待30秒取请求，没有请求则继续循环
                    Request request = requestQueue.poll(30, TimeUnit.SECONDS);

                    if (null != request) // 如果有请求，那么交给线程池执行这次的请求.
                    {
                        // 分发请求期间持有wakelock
                        wakeLockHelper.acquire();

                        // The wake lock covers only the hand-off to the pool. submit returns
                        // without waiting, so the HTTP work itself runs without it.
                        try {
                            if (request.requestType == Request.RequestType.MESSAGE) {
                                RKCloudLog
                                        .w(TAG, "SendRequestThread--run--remove more request,type=" + request.type);
                                removeMoreGetMessageRequests(request.type);
                            }

                            RequestTask requestTask = new RequestTask(request);

                            executor.submit(requestTask);
                        } finally {
                            wakeLockHelper.release();
                        }
                    }
                }
            } catch (InterruptedException e) {
                RKCloudLog.w(TAG, "SendRequestThread--run--exception info=" + e.getMessage());
            }
        }

    }

    /**
     * Maps the status code to a Result. A 200 response is parsed by HttpClientProvider; if that
     * throws, the initial Result keeps its type and gets the parse-error code. Status 404 and 408
     * get their own codes, and any other status, such as 500 or 302, is reported as NO_NETWORK.
     */
    private static Result processHttpResponse(Request request, HttpResponse httpResp) {

        Result requestResult = new Result(request.type);

        int statusCode = httpResp.getStatusLine().getStatusCode();

        if (HttpStatus.SC_OK == statusCode) {
            try {
                requestResult = HttpClientProvider.parseResponse(request, httpResp);
            } catch (Exception e) {
                requestResult.setResultCode(RKCloudBaseApiResponseCode.CLIENT_HTTP_RESULT_PARSE_ERROR);
                RKCloudLog.w(TAG, "processHttpResponse -- Exception info=" + e.getMessage());
            }
        } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
            requestResult.setResultCode(RKCloudBaseApiResponseCode.URL_NOT_FOUND);
        } else if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode) {
            requestResult.setResultCode(RKCloudBaseApiResponseCode.REQUEST_TIMEOUT);
        } else {
            requestResult.setResultCode(RKCloudBaseApiResponseCode.NO_NETWORK);
        }

        RKCloudLog.d(
                TAG,
                String.format(
                        "processHttpResponse--%s/result recode=%s",
                        requestResult.type,
                        requestResult.getResultCode()));

        return requestResult;
    }

    /**
     * Runs one request on a pool thread and turns every caught outcome, whether success, error
     * status or exception, into a Result for the callback.
     */
    final class RequestTask implements Runnable {
        private Request request;

        public RequestTask(Request requestParam) {
            request = requestParam;
        }

        @Override
        public final void run() {
            int errorCode;
            RKCloudLog.d(
                    TAG,
                    String.format(
                            "DoRquestThread--run--start new DoRquestThread url=%s",
                            request.host.getHostName() + request.url));

            // Returned unchanged if the method is neither POST nor GET.
            Result requestResult = new Result(request.type);

            HttpResponse httpResp = null;

            try {
                RKCloudLog.d(TAG, String.format("processRequest--url:%s%s", request.host.toHostString(), request.url));

                // 构建httpPost或者httpGet，设置参数，execute
                if (request.method == Request.Method.POST) {
                    HttpPost httpPost = new HttpPost(request.url);

                    HttpParams params = HttpParamsManager.getInstance().getHttpParams();
                    // These timeouts are in milliseconds, 120 s to wait for data and 10 s to
                    // connect, and they are set only for POST.
                    HttpConnectionParams.setSoTimeout(params, 120000);
                    HttpConnectionParams.setConnectionTimeout(params, 10000);// 设置连接时间
                    httpPost.setParams(params);

                    // 设置请求参数
                    if (request.files == null) {
                        // With no files, the params are sent as a UTF-8 url-encoded form body.
                        List<NameValuePair> paramsPostList = new ArrayList<NameValuePair>();
                        for (String name : request.params.keySet()) {
                            String value = request.params.get(name);
                            RKCloudLog.d(TAG, String.format("processRequest--%s/%s:%s", request.url, name, value));
                            paramsPostList.add(new BasicNameValuePair(name, value));
                        }
                        httpPost.setEntity(new UrlEncodedFormEntity(paramsPostList, HTTP.UTF_8));
                    } else {
                        // Zeroed before the entity exists, then set from the entity's total length
                        // once all parts are added, before execute sends the body.
                        request.totalSize = 0;
                        ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressListener() {
                            @Override
                            public void onProgress(long transferred) {
                                if (request.mHttpCallback != null) {
                                    // Percent of bytes sent, so 512 of 2048 bytes gives 25. The
                                    // long division already truncates, and any value over 100 is
                                    // clamped.
                                    int progress = (int) (Math.floor(transferred * 100L / request.totalSize));
                                    if (progress > 100) {
                                        progress = 100;
                                    }

                                    // Only a changed percentage is reported.
                                    if (progress != request.lastProgress) {
                                        request.lastProgress = progress;
                                        request.mHttpCallback
                                                .onThreadProgress(new Progress(
                                                        request.type,
                                                        request.requesterId,
                                                        progress));
                                    }
                                }
                            }
                        });

                        // Each plain param becomes a UTF-8 text part and each file becomes a file
                        // part, all in the same multipart body.
                        for (String name : request.params.keySet()) {
                            String value = request.params.get(name);
                            RKCloudLog.d(TAG, String.format("processRequest--%s/%s:%s", request.url, name, value));
                            entity.addPart(name, new StringBody(value, Charset.forName("UTF-8")));
                        }

                        for (String name : request.files.keySet()) {
                            File file = request.files.get(name);
                            entity.addPart(name, new FileBody(file));
                        }

                        request.totalSize = entity.getContentLength();

                        RKCloudLog.d(TAG, String.format("processRequest--totalFileSize=%s", request.totalSize));

                        httpPost.setEntity(entity);
                    }

                    // 需要对hpost进行保存！以便取消
                    addRequest(request.requesterId, httpPost);
                    // Sent through a client fetched from HttpClientProvider, not through the
                    // httpClient field that GET uses.
                    httpResp = HttpClientProvider.getHttpClient(120).execute(request.host, httpPost);

                    RKCloudLog.w(TAG, "processRequest--httpResp.getStatusLine=" + httpResp.getStatusLine());
                    requestResult = processHttpResponse(request, httpResp);
                } else if (request.method == Request.Method.GET) {
                    // 需要对hget进行保存！以便取消
                    HttpGet httpGet = new HttpGet(request.url);
                    addRequest(request.requesterId, httpGet);
                    // request.params are not sent for GET, so any query values must already be in
                    // request.url.
                    httpResp = httpClient.execute(request.host, httpGet);
                    requestResult = processHttpResponse(request, httpResp);
                }
            } catch (ClientProtocolException e) {
                // Protocol and number-format failures both map to the protocol parse-error code,
                // while every other exception, including I/O failures, maps to NO_NETWORK.
                RKCloudLog.w(TAG, "processRequest--ClientProtocolException info=" + e.getMessage());
                errorCode = RKCloudBaseApiResponseCode.CLIENT_HTTP_PROTOCOL_PARSEERROR;
                requestResult = new Result(request.type);
                requestResult.setResultCode(errorCode);
            } catch (NumberFormatException e) {

                RKCloudLog.w(TAG, "processRequest--NumberFormatException info=" + e.getMessage());
                errorCode = RKCloudBaseApiResponseCode.CLIENT_HTTP_PROTOCOL_PARSEERROR;
                requestResult = new Result(request.type);
                requestResult.setResultCode(errorCode);
            } catch (Exception e) {
                RKCloudLog.w(TAG, "processRequest--Exception info=" + e.getMessage());
                errorCode = RKCloudBaseApiResponseCode.NO_NETWORK;
                requestResult = new Result(request.type);
                requestResult.setResultCode(errorCode);
            } finally {
                // Runs whenever a response arrived, even if processing it threw, so its entity
                // always reaches consumeEntity.
                if (httpResp != null) {
                    RKCloudLog.w(TAG, "processRequest--close http entity");
                    HttpClientProvider.consumeEntity(httpResp.getEntity());
                }
            }

            // 删除请求ID
            removeRequest(request.requesterId);
            // Copies the request's id and pass-through values onto the Result so the callback can
            // match it to its request.
            requestResult.requesterId = request.requesterId;

            // 处理结果
            requestResult.arg0 = request.arg0;
            requestResult.arg1 = request.arg1;
            requestResult.obj = request.obj;

            // 通知请求结果
            if (requestResult.getResultCode() == 1011 || requestResult.getResultCode() == 1999) {
                // For codes 1011 and 1999 only the fatal handler is told, and the request's own
                // callback is not called.
                RKCloud.handleFatalException(requestResult.getResultCode());
            } else {
                request.mHttpCallback.onThreadResponse(requestResult);
            }
        }

    }

}
