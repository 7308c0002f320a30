/*
 * A static holder that starts and binds a daemon service over AIDL and asks it to connect using a
 * stored server address, port, client id and password. init stores these parameters and starts and
 * binds the service. When the binding arrives, onServiceConnected calls startLPS, which requests
 * the connection and sets the started flag. If the service disconnects, the flag is cleared and
 * startLPS is retried with the stored parameters. unInit clears the parameters, disconnects,
 * unbinds and stops the service, and all of this state is static and shared.
 */
package com.calvodor.sdkbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

final class LPS {

	private static Context context = null;
	private static String ip = null;
	private static String port = null;
	private static String password = null;
	private static String clientId = null;
	/**
	 * This flag is true once connect has been requested on the current binding, and it keeps
	 * startLPS from connecting a second time.
	 */
	private static boolean started = false;
	/**
	 * startLPSService starts and binds the service only when both this intent and lpsService are
	 * null.
	 */
	private static Intent daemonServiceIntent;
	private static LPSServiceAIDL lpsService = null;

	public interface LPSConnectCallback {
		void onConnectCallback(int result);
	}

	private static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			RKCloudLog
					.d("LPS",
							"----------------ServiceConnection:onServiceDisconnected--begin----------------");
			lpsService = null;
			// the remote side and its connection are gone, so the next bind connects again
			started = false;
			RKCloudLog
					.d("LPS",
							"ServiceConnection:onServiceDisconnected--call startLPS()");
			// The retry runs only when all four parameters are still set, and they are not set
			// after stopLPS has cleared them.
			if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(clientId)
					&& !TextUtils.isEmpty(password) && !TextUtils.isEmpty(port)) 
				startLPS(clientId, password, ip, port);
			else
				RKCloudLog
						.w("LPS",
								"----------------ServiceConnection:onServiceDisconnected--do nothing because parameter was null.----------------");
			RKCloudLog
					.d("LPS",
							"----------------ServiceConnection:onServiceDisconnected--end----------------");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RKCloudLog
					.d("LPS",
							"----------------ServiceConnection:onServiceConnected--begin----------------");
			lpsService = LPSServiceAIDL.Stub.asInterface(service);
			// ip is non-null only after init or startLPS stored it and before any stopLPS, so a
			// binding that arrives after init triggers the deferred connect.
			if (ip != null) {
				RKCloudLog
						.w("LPS",
								"ServiceConnection:onServiceConnected--ip is not null, and call startLPS()");
				startLPS(clientId, password, ip, port);
			}
			RKCloudLog
					.d("LPS",
							"----------------ServiceConnection:onServiceConnected--begin----------------");

		}
	};

	/**
	 * init returns before any connection exists, because the connect happens later in
	 * onServiceConnected once the service binds.
	 */
	public static void init(Context context, String clientId, String password,
			String serverAddress, String serverPort) {
		RKCloudLog.d("LPS", "----------------init--begin----------------");
		LPS.context = context;

		LPS.ip = serverAddress;
		LPS.port = serverPort;
		LPS.password = password;
		LPS.clientId = clientId;

		RKCloudLog.d("LPS", "init--context=" + LPS.context);
		startLPSService();
		RKCloudLog.d("LPS", "----------------init--end----------------");
	}

	/**
	 * Returns false when there is no binding yet, in which case a service start is requested, or
	 * when connect throws. Returns true when connect is requested now or was requested earlier.
	 * The parameters are stored first so that a deferred connect uses them.
	 */
	static synchronized boolean startLPS(String clientId, String password,
			String ip, String port) {
		RKCloudLog.d("LPS", "----------------startLPS--begin----------------");
		RKCloudLog.d("LPS", String.format(
				"startLPS--clientId=%s, pwd=%s, ip=%s, port=%s", clientId,
				"******", ip, port));

		LPS.ip = ip;
		LPS.port = port;
		LPS.password = password;
		LPS.clientId = clientId;

		if (null == lpsService) {
			RKCloudLog
					.d("LPS",
							"startLPS--remote service is not connect, then start service and return false.");
			startLPSService();
			return false;
		}

		if (started) {
            RKCloudLog.w("LPS", "----------------startLPS--begin----but was started!------------");
			return true;
		}
		
		// The flag is set before the remote call and reset if the call throws, so a failed attempt
		// can be retried.
		started = true;
		try {
			lpsService.connect(ip, port, clientId, password);
		} catch (RemoteException e) {
			RKCloudLog.w("LPS",
					"startLPS--connect exception, info=" + e.getMessage());
			started = false;
			return false;
		}
		RKCloudLog.d("LPS", "----------------startLPS--end----------------");
		return true;
	}

	/**
	 * 结束程序的时候，调用此方法
	 */
	public static void unInit() {
		RKCloudLog.d("LPS", "----------------unInit--begin----------------");
		stopLPS();
		RKCloudLog.d("LPS", "----------------unInit--end----------------");
	}

	private static synchronized boolean stopLPS() {
		RKCloudLog.d("LPS", "----------------stopLPS--begin----------------");
		// With the parameters cleared, neither connection callback will call startLPS afterwards.
		LPS.ip = null;
		LPS.port = null;
		LPS.password = null;
		LPS.clientId = null;
		
		// When connect was never requested, this returns without unbinding or stopping the
		// service.
		if(!started){
			RKCloudLog.w("LPS", "----------------stopLPS--begin----but was stoped!------------");
			return true;
		}
		
		started = false;
		try {
			if (null != lpsService)
                lpsService.disconnect();
		} catch (RemoteException e) {
			RKCloudLog.w("LPS",
					"stopLPS--disconnect exception, info=" + e.getMessage());
			// On a disconnect failure the binding and the service are left in place while started
			// is already false.
			return false;
		}
		RKCloudLog.d("LPS", "----------------stopLPSService--begin----------------");
		if (null != daemonServiceIntent || null != lpsService) {
			// if daemonService is null
			if (null == daemonServiceIntent) {
				// An intent is built here if needed, because stopService requires one.
				daemonServiceIntent = new Intent(context,
						LPSDaemonService.class);
			}
			context.unbindService(serviceConnection);
			context.stopService(daemonServiceIntent);
			RKCloudLog.d("LPS", "stopLPSService--LPS Service stoped");
		}

		// Clearing both fields lets the next startLPSService start and bind the service again.
		LPS.lpsService = null;
		LPS.daemonServiceIntent = null;
		RKCloudLog.d("LPS", "----------------stopLPSService--end----------------");
		RKCloudLog.d("LPS", "----------------stopLPS--end----------------");
		return true;
	}

	private static synchronized void startLPSService() {
		RKCloudLog.d("LPS", "----------------startLPSService--begin----------------");
		if (null == daemonServiceIntent) {
			RKCloudLog.d("LPS",
					"startLPSService--daemonServiceIntent is null");
		}

		if (null == lpsService) {
			RKCloudLog
					.d("LPS", "startLPSService--mLPSService is null");
		}

		if (null == daemonServiceIntent && null == lpsService) {
			daemonServiceIntent = new Intent(context, LPSDaemonService.class);
			// The service is started before binding so that it keeps running apart from the
			// binding, and BIND_AUTO_CREATE creates it if needed.
			context.startService(daemonServiceIntent);
			boolean result = context.bindService(daemonServiceIntent,
					serviceConnection, Context.BIND_AUTO_CREATE);
			RKCloudLog.d("LPS",
					"startLPSService--bind service result=" + result);
			RKCloudLog
					.d("LPS",
							"----------------startLPSService--end----------------");

		} else {
			RKCloudLog.d("LPS",
					"startLPSService--service started, so return.");
		}
	}

}
