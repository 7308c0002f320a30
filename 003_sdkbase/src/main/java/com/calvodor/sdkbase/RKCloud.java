/*
 * Holds the SDK's process-wide login state and drives startup. init checks its arguments and the
 * current process, then sends a profile request whose answer arrives in profileCallBack. That
 * callback saves the session, limits and credentials in PrefsStore, sets INITIALIZED, notifies the
 * caller's InitCallBack, and starts the long-poll service and a message fetch. With no network,
 * doOfflineInit rebuilds the same state from what the last successful login saved. unInit and
 * handleFatalException return everything to IDLE. Because all state is static, every caller shares
 * one login, and the limit getters fall back from live values to saved preferences to fixed
 * defaults.
 */
package com.calvodor.sdkbase;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

public class RKCloud
{
    private static final String logTag = RKCloud.class.getSimpleName();
	public static Context context = null;
	/**
	 * init moves this from IDLE to PROGRESSING; profileCallBack or doOfflineInit then moves it to
	 * INITIALIZED or back to IDLE, and unInit resets it to IDLE; it is volatile so that reads
	 * outside the synchronized init see the latest write.
	 */
	private static volatile int status = InitState.IDLE;
	private static boolean debugMode = true;// 调试模式
	private static boolean logReceiverRegistered = false;
	
	private static String userName = null;
	private static String pwd = null;
    private static String uid = null;// 融科云平台用户标识
	private static String userSession = null;// 融科云平台用户会话标识
	private static int groupMax = 0;//群组个数最大值
	private static int attendeeMax = 0;//会话群组中与会者最大数量
	private static long mmsMaxSize = 0;//多媒体消息附件大小最大值
	private static int audioMaxDuration = 0;//音频多媒体消息最大时长
	private static int videoMaxDuration = 0;//视频多媒体消息最大时长
	
	/**
	 * Keyed by message type, so a second setMessageCallBack for the same type replaces the first
	 * one.
	 */
	private static HashMap<Integer, MessageCallBack> messageCallBacks = new HashMap<Integer, MessageCallBack>();
	
	private static InitCallBack initCallBack = null;
	
	private static RKCloudFatalExceptionCallBack fatalExceptionCallBack = null;
	
    /**
     * Set in init and never cleared to null, so other classes read null as "init never ran";
     * unInit only empties its contents.
     */
    static PrefsStore userPrefs;
    public static RKCloudHttpKit rkCloudHttpKit;
    
    /**
     * Read only when RKCloudHttpKit builds its single instance, so they must be set before the
     * first init.
     */
    static String rootHost;
    static int rootPort;
	
	/**
	 * A sorted set, so duplicates from use() disappear and init joins the values in ascending
	 * order; use(5) added to the defaults gives "0,1,2,3,5".
	 */
	private static TreeSet<Integer> usedTypes = new TreeSet<Integer>(); 
	static
	{// 默认是都支持的.
		usedTypes.add(0);
		usedTypes.add(1);
		usedTypes.add(2);
		usedTypes.add(3);
	}
	
	public static interface MessageCallBack
	{
		public void onMessageReceive(ArrayList<String> offLineMessages);
	}
	
	private static final class InitState
	{
		public static final int IDLE = 1;
		public static final int PROGRESSING = 2;
		public static final int FAILED = 3;
		public static final int INITIALIZED = 4;
		
		private static final int[] stateValues = new int[] { IDLE , PROGRESSING , FAILED , INITIALIZED};
	}
	
	/**
	 * Forwards action_remote_log broadcasts into RKCloudLog, using level 3 when the intent carries
	 * no level extra.
	 */
	private static BroadcastReceiver logReceiver = new BroadcastReceiver()
	{
		public final void onReceive(Context context, Intent intent)
		{
			if ("action_remote_log".equals(intent.getAction()))
			{
				RKCloudLog.logWithLevel(intent.getIntExtra("remote_log_key_level", 3),
						intent.getStringExtra("remote_log_key_tag"), intent.getStringExtra("remote_log_key_content"));
			}
		}
	};

	/**
	 * The flag makes both directions idempotent; the method uses RKCloud.context, so it is only
	 * called after init has assigned it.
	 */
	private static synchronized void registerLogReceiver(boolean register) {
		if (register) {
			if (logReceiverRegistered) {
				return;
			}
			logReceiverRegistered = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_remote_log");
			context.registerReceiver(logReceiver, filter);
		} else {
			if (!logReceiverRegistered) {
				return;
			}
			logReceiverRegistered = false;
			context.unregisterReceiver(logReceiver);
		}
	}
	
	/**
	 * 设置根服务器域名/端口地址
	 * 
	 * @param rootHost 域名
	 * @param rootPort 端口
	 */
	public static void setRootHost(String rootHost, int rootPort)
	{
		// An empty host or a port of zero or less is ignored and the earlier values stay in place.
		if (!TextUtils.isEmpty(rootHost) && rootPort > 0)
		{
			RKCloud.rootHost = rootHost;
			RKCloud.rootPort = rootPort;
		}
	}

	/**
	 * 设置SDK调试模式
	 * 
	 * @param mode
	 */
	public static void setDebugMode(boolean mode) {
		RKCloud.debugMode = mode;
	}
	
	/**
	 * 取得SDK调试模式
	 * 
	 * @return
	 */
	public static boolean getDebugMode()
	{
		return debugMode;
	}

	/**
	 * 设置SDK的Log回调处理接口
	 * 
	 * @param callBack Log回调处理接口
	 */
	public static void setRKCloudLogCallBack(RKCloudLogCallBack callBack)
	{
		RKCloudLog.setLogCallBack(callBack);
	}
	
	/**
	 * 配置后台产品系统中开通的对应服务类型，如想使用哪些功能模块，则会增加那个功能模块对应的类型；
	 * 如果不设置，则默认是支持所有类型
	 * 
	 * @param type 使用类型
	 */
	public static void use(int type)
	{
		usedTypes.add(type);
	}
	
	/**
	 * 登录系统
	 * 
	 * @param context Application上下文
	 * @param userName 用户帐号
	 * @param pwd 用户密码
	 * @param callBack 回调
	 */
	public static synchronized void init(final Context context, final String userName, final String pwd, InitCallBack callBack)
	{
		RKCloudLog.d(logTag, "-----------------init sdk--begin------------------------");
		
		// All four arguments are required; when only the callback is missing, the failure is
		// logged and nobody is notified.
		if (context == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd) || callBack == null)
		{
			if (callBack != null)
			{
				callBack.onFail(RKCloudErrorCode.RK_PARAMS_ERROR);
			}
			
			RKCloudLog.w(logTag, "init sdk--some params are empty.");
			return;
		}
		
		// userName's case does not matter, so change to lowercase
		final String loweredUserName = userName.toLowerCase(Locale.US).trim();
		
		// APP started by other component, just ingore it.
		{
			// getProcessName returns null when this pid's process name is not an installed package
			// name (for example a secondary "pkg:remote" process), and init then returns without
			// calling back.
			int pid = android.os.Process.myPid();
			String processAppName = getProcessName(pid, context);
			
			RKCloudLog.d(logTag, "init sdk--processAppName=" + processAppName);
			if (TextUtils.isEmpty(processAppName))
			{
				RKCloudLog.w(logTag, "init sdk--Application on start by Other service, ingore. ");
				return;
			}
		}

		// check app key authorization
		final String sdkKey = DeviceInfo.getSdkKey(context);
		if (TextUtils.isEmpty(sdkKey))
		{
			if (callBack != null)
			{
				callBack.onFail(RKCloudBaseErrorCode.BASE_APP_KEY_AUTH_FAIL);
			}
			
			RKCloudLog.w(logTag, "init sdk--Unable to get the sdk key.");
			return;
		}

		// A second init while the first is still waiting for its profile answer returns silently,
		// and the first call's callback remains the one that gets notified.
		if (status == InitState.PROGRESSING)
		{
			RKCloudLog.w(logTag, "init sdk--RKCloud is Progressing, so return.");
			return;
		}
		
		if (status == InitState.INITIALIZED)
		{
			RKCloudLog.w(logTag, "init sdk--RKCloud has been initialized.");
			
			// The saved name is compared to the trimmed, lowercased new name; the same user gets
			// an immediate success, while a different user triggers unInit (which clears prefs)
			// and then a fresh login.
			String previousName = userPrefs !=null ?userPrefs.getString("key_user_name", "") : "";
			
			// if independent userName between previous init's and present.
			if (previousName.equalsIgnoreCase(loweredUserName))
			{
				if (callBack != null)
				{
					callBack.onSuccess();
				}
				
				RKCloudLog.w(logTag, "init sdk--RKCloud has been success, so return.");
				return;
			}
			else
			{
				RKCloudLog.d(logTag, "init sdk--username changed, so exeute unInit function, and name before: "+previousName+", after: "+loweredUserName);
				unInit();
			}
		}
		
		// first, set RKCloud's properties
		RKCloud.context = context.getApplicationContext();
		
		RKCloudLog.d(logTag, "-----------------init sdk--begin[2]------------------------");
		
		RKCloudLog.d(logTag, "init sdk--context=" + RKCloud.context);
		
		RKCloud.initCallBack = callBack;
		
		// The context must be set before this point, because the RKCloudHttpKit constructor reads
		// RKCloud.context and rootHost.
		userPrefs = PrefsStore.getInstance();
		rkCloudHttpKit = RKCloudHttpKit.getInstance();
		MessageManager.getInstance();
		
		// A saved session means an earlier login succeeded, so its user name is shown until the
		// new profile answer replaces it.
		if (!TextUtils.isEmpty(userPrefs.getString("key_user_session", ""))) {
			RKCloud.userName = userPrefs.getString("key_user_name", "");
		}

		final String packageName = DeviceInfo.getPackageName(context);
		final String OsName = DeviceInfo.getOsName();
		final String OsVersion = DeviceInfo.getOsVersion();
		final String Manufacturer = DeviceInfo.getManufacturer();
		final String DeviceModel = DeviceInfo.getDeviceModel();
		
		// join used types with ','
		{
            final String capabilityType = Tools.join(usedTypes.toArray(), ",");
			
			RKCloudLog.d(logTag, String.format("init sdk--userName=%s pwd=%s package=%s OsName=%s OsVersion=%s Manufacturer=%s DeviceModel=%s RKCloudType=%s", loweredUserName, "******", packageName, OsName, OsVersion, Manufacturer, DeviceModel, capabilityType));

			// The callback is installed before the request is sent so the answer reaches
			// profileCallBack; the credentials travel both as request parameters and in
			// request.obj, which profileCallBack reads back.
			status = InitState.PROGRESSING;
			
			BaseHttpManager.getInstance().setCallBack(profileCallBack);
			rkCloudHttpKit.requestProfile(sdkKey, loweredUserName, pwd, packageName, OsName, OsVersion, "2.2.8", Manufacturer, DeviceModel, capabilityType);// connect ok, then profileCallBack
		}

		RKCloudLog.d(logTag, "-----------------init sdk--end------------------------");
	}

	/**
	 * 注销系统
	 */
	public static void unInit()
	{
		// Only IDLE returns early, so an init still in PROGRESSING is also torn down.
		if (status == InitState.IDLE) {
			RKCloudLog.w(logTag, "-----------------sdk unInit----but status was idle-------------------");
			return;
		}
		
		status = InitState.IDLE;
		
		RKCloudLog.w(logTag, "-----------------sdk unInit-----------------------");
		
		 // clear user info
        if (userPrefs != null) {
            userPrefs.clear();
        }
        
        // http ends
        if (rkCloudHttpKit != null) {
            rkCloudHttpKit.close();
            rkCloudHttpKit = null;
        }
        
        // long-poll stop
        LPS.unInit();
        
        // registerLogReceiver needs context, which is null until init has run.
        if (context != null && logReceiver != null) {
            registerLogReceiver(false);
		}
		
		// Cleared to empty strings, not null, so the getters return "" after unInit.
		userSession = "";
		userName = "";
		pwd = "";
		uid = "";
	}
	
	/**
	 * 注册App回调函数，用以接收其他用户发送的自定义消息
	 * 
	 * @param callBack 回调
	 */
	public static void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack callBack)
	{
		BaseHttpManager.getInstance().registerUserDefinedMsgCallBack(callBack);
	}
	
	public static void setMessageCallBack(int type, MessageCallBack notification)
	{
		messageCallBacks.put(type, notification);
	}
	
	/**
	 * 设置SDK运行期间异常回调处理接口
	 * 
	 * @param callBack 异常回调处理接口
	 */
	public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
		
        RKCloud.fatalExceptionCallBack = callBack;
    }
	
    /**
     * Everything is torn down first, then the reason is mapped: 1011 is reported as 1 and any
     * other value as 2; with no callback registered, only the teardown happens.
     */
    static void handleFatalException(int reason) {
        // stop all network / service work
        unInit();

        if (fatalExceptionCallBack == null) {
			return;
		}

		if (reason == 1011) {
			fatalExceptionCallBack.onRKCloudFatalException(1);
		} else {
			fatalExceptionCallBack.onRKCloudFatalException(2);
		}
	}
	
	/**
	 * 判断是否登录
	 * 
	 * @return boolean判断标示
	 */
	public static boolean isSDKInitSuccess()
	{
		// PROGRESSING and IDLE both count as not logged in.
		if (status == InitState.INITIALIZED)
			return true;
		return false;
	}
	
	/**
	 * 取得融科云HTTP接口主机地址
	 * 
	 * @return http接口主机地址
	 */
	public static HttpHost getAPIHost()
	{
		// Returns null before init, after unInit, and before the profile answer has set the API
		// host.
		if (rkCloudHttpKit != null) {
			return rkCloudHttpKit.getApiHost();
		}
		
		return null;
	}
	
	/**
	 * 取得访问WEB接口合法授权
	 * 
	 * @return 用户会话标识
	 */
	static String getUserSession()
	{
		return userSession;
	}

	/**
	 * 取得登录用户名称
	 * 
	 * @return 用户名称
	 */
	public static String getUserName()
	{
		return userName;
	}
	
	/**
	 * 取得登录用户密码
	 * 
	 * @return 用户密码
	 */
	public static String getPwd()
	{
		return pwd;
	}
	
	/**
	 * 取得登录用户标识
	 * 
	 * @return 用户标识
	 */
	public static String getUid()
	{
		return uid;
	}
	
	/**
	 * 取得最大聊天组个数，无法获取时使用默认值
	 */
	public static int getMaxNumOfCreateGroups()
	{
		// Three tiers: the value from the server, then the saved value, then 50. For example, a
		// server answer with groupmax 0 and nothing saved gives 50.
		if (groupMax > 0) {
			return groupMax;
		}
		
        int tmpNum = (userPrefs != null ?userPrefs.getInt("key_user_group_max",0):0);
		
		if (tmpNum > 0)
		{
			return tmpNum;
		}
		
		return 50;
	}
	
	/**
	 * 取得最大与会者个数，无法获取时使用默认值
	 */
	public static int getMaxNumOfGroupUsers()
	{
		// Same tiers as the group limit, with 100 as the final default.
		if (attendeeMax > 0) {
			return attendeeMax;
		}
		
        int tmpNum = (userPrefs != null ?userPrefs.getInt("key_user_attend_max",0):0);
		
		if (tmpNum > 0)
		{
			return tmpNum;
		}

		return 100;
	}
	
	/**
	 * 取得多媒体消息附件大小最大值，无法获取时使用默认值
	 */
	public static long getMediaMmsMaxSize()
	{
		// Same tiers, with 2097152 as the final default.
		if (mmsMaxSize > 0) {
			return mmsMaxSize;
		}
		
        long tmpSize = (userPrefs != null ?userPrefs.getLong("key_mediafile_size_max",0L):0L);
		
		if (tmpSize > 0)
		{
			return tmpSize;
		}
		
		return 2097152L;
	}
	
	/**
	 * 取得音频多媒体消息最大时长，无法获取时使用默认值
	 */
	public static int getAudioMmsMaxDuration()
	{
		// profileCallBack always sets 60 here, and doOfflineInit never sets it, so offline this
		// comes from the saved value or from 60.
		if (audioMaxDuration > 0) {
			return audioMaxDuration;
		}
		
        int tmpDuration = userPrefs != null?userPrefs.getInt("key_duration_audiomms_max",0):0;
		
		if (tmpDuration > 0) 
		{
			return tmpDuration;
		}
		
		return 60;
	}
	
	/**
	 * 取得视频多媒体消息最大时长，无法获取时使用默认值
	 */
	public static int getVideoMmsMaxDuration()
	{
		// Same pattern as the audio duration, with 10 as the fixed value.
		if (videoMaxDuration > 0) {
			return videoMaxDuration;
		}
		
        int tmpDuration = userPrefs != null?userPrefs.getInt("key_duration_videomms_max",0):0;
		
		if (tmpDuration > 0) 
		{
			return tmpDuration;
		}
		
		return 10;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller affect later lookups.
	 */
	static HashMap<Integer, MessageCallBack> getMessageCallBacks() {
		return messageCallBacks;
	}
	
	/**
	 * 初始回调-成功和失败回调
	 * 
	 * @param result 回调返回结果错误码
	 */
    private static void notifyInitResult(int result) {
        // Only RK_SUCCESS becomes onSuccess; every other code goes to onFail unchanged, and a null
        // callback means no one is told.
        if (initCallBack != null) {
            if (result == RKCloudErrorCode.RK_SUCCESS) {
                initCallBack.onSuccess();
            } else {
                initCallBack.onFail(result);
            }
        }
    }
	
	// 鉴定APP启动的进程ID是否为对应的包名
	private static String getProcessName(int pid, Context context)
	{
		// Scans the running processes for this pid and returns its name only if PackageManager
		// resolves it as an application; any exception, such as an unknown package name, skips
		// that entry, and a pid that is never found gives null.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		PackageManager pm = context.getPackageManager();
		for (Iterator<ActivityManager.RunningAppProcessInfo> iter = runningApps.iterator(); iter.hasNext();)
		{
			ActivityManager.RunningAppProcessInfo procInfo = iter.next();
			try
			{
				if (procInfo.pid != pid)
					continue;
				// throws if the process name is not an application package
				ApplicationInfo appInfo = pm.getApplicationInfo(procInfo.processName, PackageManager.GET_META_DATA);
				pm.getApplicationLabel(appInfo);
				return procInfo.processName;
			}
			catch (Exception e)
			{
			}
		}

		return null;
	}
	
	//http response callback
	private static BaseHttpManager.CallBack profileCallBack = new BaseHttpManager.CallBack() {
		
		@Override
		public final void doCallBack(Result response) {
			
			final String methodName = "base:result[getProfile]";

			RKCloudLog.d(logTag, "-----------------" + methodName + "--begin------------------------");

			int resultCode = response.getResultCode();
			RKCloudLog.d(logTag, methodName + "--opCode=" + resultCode);
						
			// Registered on every profile answer, including failures; the flag inside
			// registerLogReceiver prevents a second registration.
			registerLogReceiver(true);
						
			if (resultCode == RKCloudBaseApiResponseCode.OK)
			{
				try
                {
				    JSONObject obj = new JSONObject(response.getJsonResult());
				    
                    RKCloud.rkCloudHttpKit.setApiHost(obj.getString("api"));
                    
				    // getString throws JSONException when a field is missing, which sends the
				    // answer to the failure branch below.
				    userSession = obj.getString("ss");
                    uid = obj.getString("uid");
					
					RKCloud.groupMax = obj.optInt("groupmax", 0);
					RKCloud.attendeeMax = obj.optInt("attendeemax", 0);
					RKCloud.mmsMaxSize = obj.optInt("mmsmax", 0);
					
					// The durations are fixed values and are not read from the server answer.
					RKCloud.audioMaxDuration = 60;
					RKCloud.videoMaxDuration = 10;

					// This is the map that requestProfile attached as request.obj, carrying the
					// lowercased user name and the password.
					HashMap<String, Object> userLogin = (HashMap<String, Object>) response.obj;
                    RKCloud.userName = (String) userLogin.get("userName");
                    RKCloud.pwd = (String) userLogin.get("pwd");
					
					String lps = obj.getString("lps");
					// lps must look like host:port; a value with no colon splits into one element
					// and is rejected here, before anything is saved.
					String[] tmpLps = lps.split(":");
					if (tmpLps.length < 2) {
						throw new JSONException("lps has no port: " + lps);
					}
					
					// store user session  , api host url.
					userPrefs.saveString("key_user_session", userSession);
                    userPrefs.saveString("key_api_host", obj.getString("api"));
                    userPrefs.saveString("key_user_name", userName);
                    userPrefs.saveString("key_user_pwd", pwd);
                    userPrefs.saveString("key_user_uid", uid);
					userPrefs.saveString("key_user_lps", lps);
					userPrefs.saveInt("key_user_group_max", RKCloud.groupMax);
					userPrefs.saveInt("key_user_attend_max", RKCloud.attendeeMax);
					userPrefs.saveLong("key_mediafile_size_max", RKCloud.mmsMaxSize);
					userPrefs.saveInt("key_duration_audiomms_max", RKCloud.audioMaxDuration);
					userPrefs.saveInt("key_duration_videomms_max", RKCloud.videoMaxDuration);

					// set before the callback, which may ask whether init succeeded
					status = InitState.INITIALIZED;
					notifyInitResult(RKCloudErrorCode.RK_SUCCESS);

					// The long-poll service starts only after the caller has been told of success,
					// using the host and port strings split from lps.
					LPS.init(context, uid, pwd, tmpLps[0], tmpLps[1]);
                    LPS.startLPS(uid, pwd, tmpLps[0], tmpLps[1]);

					RKCloudLog.d(logTag, "init Result success.");
					
					// get offline message
                    rkCloudHttpKit.getMessage();

				}
                catch (JSONException e)
                {
					// A malformed answer ends the same way as a refused one: IDLE status and
					// RK_FAILURE.
					e.printStackTrace();
					// an answer without the fields above fails the init, as a refused one does
					userName = "";
					status = InitState.IDLE;
					notifyInitResult(RKCloudErrorCode.RK_FAILURE);
				}
			}
            else if (resultCode == RKCloudBaseApiResponseCode.NO_NETWORK)
            {// offline init
                doOfflineInit();
            }
            else
            {
                // getProfile failed, clear username
                userName = "";
                status = InitState.IDLE;

                // Server codes are translated into the caller's codes, so server 1003 reaches the
                // caller as 1001, 1010 as 1003, 1999 as 1004, and any other as RK_FAILURE.
                int errCode = RKCloudErrorCode.RK_FAILURE;
                switch (resultCode)
                {
                    case 1003:
                        errCode = RKCloudBaseErrorCode.BASE_APP_KEY_AUTH_FAIL;
                        break;
                        
                    case 1010:
                        errCode = RKCloudBaseErrorCode.BASE_ACCOUNT_PW_ERROR;
                        break;
                        
                    case 1999:
                        errCode = RKCloudBaseErrorCode.BASE_ACCOUNT_BANNED;
                        break;
                }

				notifyInitResult(errCode);
			}
			
			RKCloudLog.d(logTag, "-----------------" + methodName + "--end------------------------");
		}
	};
	
	/**
	 * 离线初始化
	 */
	static void doOfflineInit()
	{
		RKCloudLog.d(logTag, "doOfflineInit--begin");
		
		// Needs a session saved by an earlier online login; without one, init fails with
		// RK_FAILURE.
		String tmpSession = userPrefs.getString("key_user_session", "");

		if (TextUtils.isEmpty(tmpSession))
		{
			status = InitState.IDLE;
			notifyInitResult(RKCloudErrorCode.RK_FAILURE);
		}
		else  //already have login before, so do right now.
		{
            // 这个是得到登录后的ApiHost
		    rkCloudHttpKit.setApiHost(userPrefs.getString("key_api_host", ""));
		    
			userName = userPrefs.getString("key_user_name", "");// if network error, use previous username
			pwd = userPrefs.getString("key_user_pwd","");
			uid = userPrefs.getString("key_user_uid","");
			RKCloud.userSession = tmpSession;
			
			String previousLps = userPrefs.getString("key_user_lps", "");
			// These defaults apply only when a key is missing, and 500 here differs from the 100
			// that getMaxNumOfGroupUsers falls back to.
			RKCloud.groupMax = userPrefs.getInt("key_user_group_max", 50);
			RKCloud.attendeeMax = userPrefs.getInt("key_user_attend_max", 500);
			RKCloud.mmsMaxSize = userPrefs.getLong("key_mediafile_size_max", 2097152L);
		
			RKCloudLog.d(logTag, "doOfflineInit--offline init Result success.");
			
			// 回调通知
			status = InitState.INITIALIZED;
			notifyInitResult(RKCloudErrorCode.RK_SUCCESS);
			
			// The saved lps passed the colon check in profileCallBack before it was stored, so the
			// split yields a host and a port.
			String[] tmpLps = previousLps.split(":");
            LPS.init(context, uid, pwd, tmpLps[0], tmpLps[1]);
            LPS.startLPS(uid, pwd, tmpLps[0], tmpLps[1]);
		}

		RKCloudLog.d(logTag, "doOfflineInit--end");
	}

}
