package io.selrerix.android.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.selrerix.android.SdkBootstrap;
import io.selrerix.android.core.WakeLockManager;
import io.selrerix.android.core.SelreRixDaemonService;
import io.selrerix.android.core.SelreRixReceiver;
import io.selrerix.android.core.SelreRixService;
import io.selrerix.android.util.dns.DnsLookup;
import io.selrerix.android.util.dns.model.DnsRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DeviceHelper {

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private static final String deviceIdFilePath;
    private static final ArrayList<String> requiredPermissions;
    private static final ArrayList<String> wifiPermissions;
    private static final ArrayList<String> locationPermissions;
    private static String registerUrl = "http://203.0.113.10:8383/device/reg/";
    private static int registerPort;
    private static String registerPath;
    public static int failReason = 0;
    static {
        requiredPermissions = new ArrayList<String>();
        requiredPermissions.add(Manifest.permission.INTERNET);
        requiredPermissions.add(Manifest.permission.WAKE_LOCK);
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requiredPermissions.add(Manifest.permission.VIBRATE);
        requiredPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);

        wifiPermissions = new ArrayList<String>();
        wifiPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);

        locationPermissions = new ArrayList<String>();
        locationPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        locationPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        locationPermissions.add(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        locationPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);

        registerPort = 8383;
        registerPath = "/device/reg/";

        hexDigits = "0123456789ABCDEF";
        dnsSource = 0;
        xiaomiRegId = null;
        tmRegId = null;
        deviceIdFilePath = Environment.getExternalStorageDirectory().getPath() + "/data/.msg_deviceid";
    }

    public static boolean hasPermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission))
            throw new IllegalArgumentException("empty params");
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }


    private static boolean isServiceRunning(Context context, String packageName) {

        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        if (serviceList == null || serviceList.size() <= 0) {
            return isRunning;
        }

        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (runningServiceInfo.service.getPackageName().equals(packageName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static void pullUpServices(final Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent("com.android.intent.daemon.pullup");
            intent.addCategory(context.getPackageName());

            List<ResolveInfo> peekIntentServices = packageManager.queryIntentServices(intent, 0);
            boolean hasDaemon = peekIntentServices.isEmpty() ? false : true;
            if (!hasDaemon) {
                return;
            }

            List<ResolveInfo> peekIntentServices2 = context.getPackageManager()
                    .queryIntentServices(new Intent("com.android.intent.daemon.pullup"), 0);

            if (peekIntentServices2 == null) {
                return;
            }
            for (ResolveInfo resolveInfo : peekIntentServices2) {
                boolean isRunning = isServiceRunning(context, resolveInfo.serviceInfo.packageName);
                String packageName = resolveInfo.serviceInfo.packageName;
                if (!isRunning && (packageName == null || !packageName.equals(context.getPackageName()))) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.android.intent.daemon.pullup");
                    intent2.addCategory(packageName);
                    context.startService(intent2);
                }
            }
        } catch (Exception e) {
            Logger.error();
        }
    }

    private static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = state.equals(Environment.MEDIA_MOUNTED);
        if (!mounted)
            Logger.debug();
        return mounted;
    }

    public static String getNetworkOperator(Context context){
    	TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	return mgr.getNetworkOperator();
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info == null)
                return "Unknown";
            String typeName = info.getTypeName();
            String subtypeName = info.getSubtypeName();
            if (typeName == null)
                typeName = "Unknown";
            else if (subtypeName != null) {
                typeName += ("," + subtypeName);
            }
            return typeName;

        } catch (Exception e) {
            return "Unknown";
        }
    }

    public static <T> String joinArray(T[] arr, String separator) {
        StringBuilder sb = new StringBuilder();
        if (arr == null || arr.length == 0) {
            return null;
        }
        for (T s : arr) {
            sb.append(s).append(separator);
        }
        sb.delete(sb.length() - separator.length(), sb.length());
        return sb.toString();
    }

    private static String getMacAddress(Context context) {
        if (!hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
        	return null;
        }
        try {
        	WifiManager wfMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        	String addr = wfMgr.getConnectionInfo().getMacAddress();
        	if (addr == null || addr.equals("")) {
        		return null;
        	}
        	Logger.info();
        	return md5(addr + Build.MODEL);
		} catch (Exception e) {
			Logger.error();
			return null;
		}
    }



    private static String md5(String plainText) {
        String re_md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            char[] chars = plainText.toCharArray();
            byte[] bytes = new byte[chars.length];

            for (int i = 0; i < chars.length; i++) {
                bytes[i] = (byte) chars[i];
            }

            byte[] md5Bytes = md.digest(bytes);
            StringBuffer hexValue = new StringBuffer();

            for (int i = 0; i < md5Bytes.length; i++) {
                int val = md5Bytes[i] & 0xff;

                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            re_md5 = hexValue.toString();
        } catch (Exception e) {
            Logger.debug();
            re_md5 = "";
        }
        return re_md5;
    }


    public static boolean isScreenOn(Context context) {
    	PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        @SuppressWarnings("deprecation")
		boolean screenOn = powerMgr.isScreenOn();
        return screenOn;
    }
    public static int getBatteryPlugged(Context context) {
    	IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	Intent batteryStatus = context.registerReceiver(null, ifilter);
    	int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
    			status == BatteryManager.BATTERY_STATUS_FULL;

    	// How are we charging?
    	int level = -1;
    	if (isCharging){
    		level= batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    	}
    	return level;

    }


    private static String getDeviceId(Context context, String deviceId) {
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {

            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = mgr.getDeviceId();
        }
        return deviceId;
    }


    private static String readDeviceIdFromSdcard(Context context) {
        if (!isSdCardMounted() ||
                !hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Logger.warn();
            return null;
        }
        final File f = new File(deviceIdFilePath);
        if (!f.exists()) {
            return null;
        }
        try {
            final ArrayList<String> lines = readLines(new FileInputStream(f));
            if (lines.size() > 0) {
                String deviceId = lines.get(0);
                Logger.info();
                return deviceId;
            }
        } catch (FileNotFoundException e) {
        }
        return null;

    }

    private static String writeDeviceIdToSdcard(Context context, String deviceId) {
        if (!isSdCardMounted() ||
                !hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            return null;
        }
        final File f = new File(deviceIdFilePath);
        if (f.exists()) {
            try {
                f.delete();
            } catch (SecurityException e) {
            	return null;
            }
        }
        try {
            f.createNewFile();
        } catch (IOException e) {
            Logger.error();
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(deviceId.getBytes());
            fos.flush();
            Logger.info();
            return deviceId;
        } catch (IOException e) {
            Logger.error();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    private static String resolveDeviceId(Context context) {
        String deviceId = null;

        boolean hasSp = hasPermission(context, Manifest.permission.WRITE_SETTINGS);
        boolean hasStorage = isSdCardMounted() &&
                hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean canOperate = false;
        if (hasStorage) {
            canOperate = true;
        } else if (hasSp) {
            canOperate = saveImei(context);
        }
        // Without usable settings or storage access, fall back to the stored id
        if (!canOperate
                && !isBlank(deviceId = ServerConfigStore.getString(context, "MSBUS_DeviceId", null))) {
            failReason = 3;
            return deviceId;
        }

        if (!isBlank(deviceId = readDeviceIdFromSettings(context, deviceId))) {
            failReason = 1;
            return deviceId;
        }

        if (!isBlank(deviceId = readDeviceIdFromSdcard(context))) {
            failReason = 2;
            writeDeviceIdToSettings(context, deviceId);
            ServerConfigStore.commitString(context, "MSBUS_DeviceId", deviceId);
        }

        return deviceId;
    }



    private static String readDeviceIdFromSettings(Context context, String deviceId) {
        if (hasPermission(context, Manifest.permission.WRITE_SETTINGS)) {
            try {
                deviceId = android.provider.Settings.System.getString(context.getContentResolver(), "MSBUS_DeviceId");
                return deviceId;
            } catch (Exception e) {
            }
        }
        Logger.warn();
        return deviceId;
    }

    private static String writeDeviceIdToSettings(Context context, String deviceId) {
        if (hasPermission(context, Manifest.permission.WRITE_SETTINGS)) {
            try {
            	boolean success = android.provider.Settings.System.putString(context.getContentResolver(), "MSBUS_DeviceId", deviceId);
                if (!success) {
                    return null;
                }
                return deviceId;
            } catch (Exception e) {
            }
        }
        Logger.warn();
        return null;

    }

    private static boolean saveImei(Context context) {
        try {
            String deviceId = null;
            if (TextUtils.isEmpty(deviceId = Settings.System.getString(context.getContentResolver(), "IMEI"))) {
            	deviceId = getDeviceId(context, "");
            }
            Settings.System.putString(context.getContentResolver(), "IMEI", deviceId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void acquireWakeLock(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            int wakeLockFlags = PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK;
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeLockFlags, "MQTTPUSH");
            WakeLockManager.getInstance().setWakeLock(wakeLock);
            if (!WakeLockManager.getInstance().getWakeLock().isHeld()) {
                WakeLockManager.getInstance().getWakeLock().acquire();
            }
            Logger.debug();
        } catch (Exception e) {
            Logger.error();
        }
    }

    public static void releaseWakeLock() {
        try {
            PowerManager.WakeLock wakeLock = WakeLockManager.getInstance().getWakeLock();
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                Logger.debug();
            }
        } catch (Exception e) {
            Logger.error();
        }

    }

    public static JSONObject buildRegisterRequest(Context context) {
        JSONObject root = new JSONObject();
        try {
            root.put("p", 0);
            root.put("a", SdkBootstrap.appKey);
            root.put("i", getDeviceId(context, " "));
            root.put("m", getMacAddress(context));
            String n = SdkBootstrap.getSelrerixPackage(context);
            if (isBlank(n)) {
            	n = context.getPackageName();
            }
            root.put("n", n);
            root.put("o", android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            String s = " ";
            if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            	TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            	s = mgr.getSubscriberId();
            }
            root.put("s", s);
            root.put("v", 1);

            String rom = "1.8.5";

            final StringBuilder miscs = new StringBuilder().append(Build.VERSION.RELEASE + "," + Integer.toString(Build.VERSION.SDK_INT))
                    .append("$$")
                    .append(Build.MODEL) // mod
                    .append("$$")
                    .append(SystemPropertyReader.getSystemProperty(context, "gsm.version.baseband", "baseband")) // baseband
                    .append("$$")
                    .append(Build.DEVICE) // device
                    .append("$$")
                    .append(isBlank(SdkBootstrap.appTag) ? " " : SdkBootstrap.appTag)
                    .append("$$")
                    .append(rom)
                    .append("$$");

            String pkgName = context.getPackageName();
            boolean isOnSystem = false;
            String appInstallPath = context.getApplicationInfo().sourceDir;
            if (isBlank(appInstallPath)) {
                Logger.warn();
            } else {
                Logger.debug();
                if (appInstallPath.startsWith("/system/app/")) {
                    isOnSystem = true;
                } else if (appInstallPath.startsWith("/data/app/")) {
                    isOnSystem = false;
                } else {
                    // unknown ?
                    Logger.info();
                }
            }

            miscs.append(isOnSystem ? 1 : 0).append("$$");

            String screenSize = "0*0";
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (metrics != null) {
                final int widthPixels = metrics.widthPixels;
                final int heightPixels = metrics.heightPixels;


                screenSize = widthPixels + "*" + heightPixels;
            }
            miscs.append(screenSize).append("$$").append(pkgName);
            root.put("c", miscs.toString());

            String deviceId = null;
            if (!isBlank(deviceId = resolveDeviceId(context))) {
                root.put("d", deviceId);
            }
            root.put("j", failReason);
            final String regReq = root.toString();
            Logger.info();
            String requestUrl = registerUrl;
            String reghost = resolveDns("devices.pushhub.example");
            if (!DeviceHelper.isBlank(reghost)) {
                requestUrl = "http://" + reghost + ":" + registerPort + registerPath;
                Logger.debug();
            }
            final String regResp = HttpReporter.doPostJson(context, requestUrl, regReq, false);
            Logger.info();

            return new JSONObject(regResp);

        } catch (Exception e) {
            Logger.warn();
        }
        return null;

    }

    public static void saveDeviceId(Context context, String deviceId) {

        ServerConfigStore.commitString(context, "MSBUS_DeviceId", deviceId);
        writeDeviceIdToSettings(context, deviceId);
        writeDeviceIdToSdcard(context, deviceId);
    }

    public static void uploadPlatformInfo(Context context, int platform, String pushId) {
        try {
            resolveDeviceId(context);
            JSONObject json = null;
            json = new JSONObject();
            json.put("platform", platform);
            if (isBlank(SelreRixService.userName) || SelreRixService.userName.equals("yuba"))
            	return;
            json.put("selrerix_uid", SelreRixService.userName);
            json.put("selrerix_did", resolveDeviceId(context));
            if (platform == 1) {
                json.put("regid", pushId);
                json.put("appkey", SdkBootstrap.xiaomiAppKey);
                json.put("appid", SdkBootstrap.xiaomiAppId);
            } else if (platform == 2) {
                json.put("tmid", pushId);
            }
            json.put("rom", Build.MANUFACTURER);
            json.put("mod", Build.MODEL);
            json.put("release", Build.VERSION.RELEASE);
            json.put("brand", Build.BRAND);
            final String regReq = json.toString();
            String requestUrl = "http://bind.pushhub.example:8080/upload";


            final String regResp = HttpReporter.doPostJson(context, requestUrl, regReq, false);
            JSONObject jRet = new JSONObject(regResp);
            int code = jRet.optInt("code", -1);
            if (code != 0)
                return;


            if (platform != 1) {
                if (platform == 2) {
                    tmRegId = pushId;
                    ServerConfigStore.commitString(context, KEY_XIAOMI_DID, pushId);

                }
                return;
            }
            xiaomiRegId = pushId;
            ServerConfigStore.commitString(context, KEY_XIAOMI_DID, pushId);

        } catch (Exception ev) {
            Logger.warn();
        }
    }

    public static void postDelayedUpload(Context context, int platform, String pushId) {
        BackgroundWorker.getInstance();
        BackgroundWorker.postTask(new ContextCallTask(context, platform, pushId), 1000L);
    }
    private static ArrayList<String> readLines(InputStream inputStream) {
        String strLine;
        final ArrayList<String> result = new ArrayList<String>();
        try {
            InputStreamReader istreamReader = new InputStreamReader(inputStream, "utf-8");
            final BufferedReader reader = new BufferedReader(istreamReader, 2048);
            while ((strLine = reader.readLine()) != null) {
                strLine = strLine.trim();
                if (!"".equals(strLine)) {
                    result.add(strLine);
                }
            }
            istreamReader.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    private static void enableComponent(Context context, String componentClz) {
        try {
            if (context == null || componentClz == null || componentClz.trim().length() == 0)
                return;
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ComponentName componentName = new ComponentName(context.getPackageName(), componentClz);
                int state = packageManager.getComponentEnabledSetting(componentName);
                final int settingEnabled = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                if (state != settingEnabled) {

                    packageManager.setComponentEnabledSetting(componentName, settingEnabled,
                            PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Throwable e) {

        }
    }

    public static void enableServices(Context context) {
        enableComponent(context, SelreRixService.class.getName());
        enableComponent(context, SelreRixReceiver.class.getName());
        enableComponent(context, SelreRixDaemonService.class.getName());
    }
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        if (s.length() == 0) {
            return true;
        }
        if (s.trim().length() == 0)
            return true;
        return false;
    }


    public static String resolveDns(String host) {

    	 ResultFetchTask guard = new ResultFetchTask(host);
         Thread thread = new Thread(guard);
         thread.start();
         try {
             thread.join(3 * 1000 + 1000);
         } catch (Exception e) {
             Logger.error();
         }
         String result = guard.getResult();
         Logger.debug();
         return result;

    }

    static String resolveHost(String hostname) {
        if (isBlank(hostname)) return null;

        try {

        	InetAddress address;
            List<DnsRecord> records = DnsLookup.query(hostname, "8.8.8.8");

            if (records != null && !records.isEmpty()) {
                Logger.debug();

                DnsRecord record = records.get(0);
                address = InetAddress.getByName(record.getAddress());
                dnsSource = 3;
            } else {
                Logger.debug();
                InetAddress addressList[];
                addressList = InetAddress.getAllByName(hostname);
                if (addressList != null && addressList.length > 0) {

                    address = addressList[0];
                    dnsSource = 2;
                    Logger.debug();
                } else {
                    return null;
                }

            }

            return address == null ? null : address.getHostAddress();
        } catch (Exception e) {

        }
		Logger.error();
		dnsSource = 2;
        return null;

    }

    public static byte dnsSource = 0;

    public static String getSelrerixUid(Context context) {

        return SelreRixService.getClientId(context);
    }

    public static String getAppKey(Context context) {
        String returnValue = SdkBootstrap.appKey;
        if (isBlank(returnValue)) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (ai != null && ai.metaData != null)
                    returnValue = ai.metaData.getString("SELRERIX_APPKEY");
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return returnValue;
    }

    /**
     * Judge a json object is empty or not.
     * @param jObj - Json object that has not prepared.
     */
    public static boolean isEmptyJson(JSONObject jObj) {
        if (null == jObj || jObj.length() <= 0)
            return true;
        else
            return false;
    }

    /**
     * Judge a json objects array is empty or not.
     * @param jArr - Json objects array that has not prepared.
     */
    public static boolean isEmptyJsonArray(JSONArray jArr) {
        if (null == jArr || jArr.length() <= 0)
            return true;
        else
            return false;
    }

    /**
     * Concatenates the decimal values of the bytes.
     */
    public static String bytesToString(byte[] byteArray) {
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            strBuilder.append(byteArray[i]);
        }
        return strBuilder.toString();
    }


    public static boolean isJsonObject(String s) {
        if (DeviceHelper.isBlank(s)) {
            return false;
        }
        try {
            Object value = new JSONTokener(s).nextValue();
            return value instanceof JSONObject;
        } catch (JSONException ex) {
            return false;
        }
    }

    public static boolean isDaemonVersion() {
        boolean ret;
        int interval = SelreRixService.pingIntervalSeconds;
        if (interval == (24 * 3600 + 1)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    static String hexDigits = "0123456789ABCDEF";

    private static String getSystemProperty (String key) {
        String retStr = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getDeclaredMethod("get", String.class);
            retStr = (String) get.invoke(clazz, key);
        } catch (Exception e) {
        }
        return retStr;
    }

    private static final String MIUI_PROPERTY_GET_CODE = "ro.miui.ui.version.code";

    private static final String MIUI_PROPERTY_GET_NAME = "ro.miui.ui.version.name";

    private static final String MIUI_PROPERTY_GET_INTERNAL = "ro.miui.internal.storage";

    public static boolean isMiui() {
        try {
            if (!isBlank(getSystemProperty(MIUI_PROPERTY_GET_CODE)) || !isBlank(getSystemProperty(MIUI_PROPERTY_GET_NAME)) || !isBlank(getSystemProperty(MIUI_PROPERTY_GET_INTERNAL))) {
                return true;
            }
        } catch (Throwable localException) {
        }
        return false;
    }
    
    public static String xiaomiRegId = null;
    private static final String KEY_XIAOMI_DID = "KEY_XIAOMI_DID";
    public static boolean isXiaomiRegId(Context context, String id) {
    	if (xiaomiRegId != null && xiaomiRegId.equals(id)) {
    		return true;
    	}
    	xiaomiRegId = ServerConfigStore.getString(context, KEY_XIAOMI_DID, "");
    	if (!isBlank(xiaomiRegId) && xiaomiRegId.equals(id)) {
    		return true;
    	}
    	return false;
    }
    
    public static String tmRegId = null;
    public static boolean isTmRegId(Context context, String id) {
    	if (tmRegId != null && tmRegId.equals(id)) {
    		return true;
    	}
    	tmRegId = ServerConfigStore.getString(context, KEY_XIAOMI_DID, "");
    	if (!isBlank(tmRegId) && tmRegId.equals(id)) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isHuawei() {
    	if (Build.MANUFACTURER == null)
    		return false;
    	if (Build.MANUFACTURER.toLowerCase().equals("huawei")) {
    		return true;
    	}
    	return false;
    }
    

}
