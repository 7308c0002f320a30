/*
 * Static logger that prefixes messages with the calling method and line and sends them to logcat
 * and an optional callback. It also appends a timestamped copy to a daily file in a per-package
 * log folder. Verbose, debug and info do nothing outside debug mode. Warn and error still reach
 * logcat and the callback, but file writing is limited to debug mode. Every method synchronizes on
 * the class, which guards the shared stream and formatter.
 */
package com.calvodor.sdkbase;

import android.os.Environment;
import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RKCloudLog {

	private static RKCloudLogCallBack logCallBack; // 日志回调

	/**
	 * 设置日志回调
	 * @param logCallBack RKCloudLogCallBack实例
	 */
	static void setLogCallBack(RKCloudLogCallBack logCallBack) {
		RKCloudLog.logCallBack = logCallBack;
	}

	public static synchronized void v(String tag, String msg) {
		if(!RKCloud.getDebugMode()) {
			return;
		}
		msg = callerLocation() + " : " + msg;
		formatAndWrite(tag, msg);
		Log.v(tag, msg);
		if(logCallBack != null) {
			logCallBack.onLog(Log.VERBOSE, tag, msg);
		}
	}

	public static synchronized void d(String tag, String msg) {
		if(!RKCloud.getDebugMode()) {
			return;
		}
		msg = callerLocation()  + " : " + msg;
		formatAndWrite(tag, msg);
		Log.d(tag, msg);
		if(logCallBack != null) {
			logCallBack.onLog(Log.DEBUG, tag, msg);
		}
	}

	public static synchronized void i(String tag, String msg) {
		if(!RKCloud.getDebugMode()) {
			return;
		}

		msg = callerLocation()  + " : " + msg;
		formatAndWrite(tag, msg);
		Log.i(tag, msg);
		if(logCallBack != null) {
			logCallBack.onLog(Log.INFO, tag, msg);
		}
	}

	public static synchronized void e(String tag, String msg) {
		msg = callerLocation() + " : " + msg;
		formatAndWrite(tag, msg);
		Log.e(tag, msg);
		if(logCallBack != null) {
			logCallBack.onLog(Log.ERROR, tag, msg);
		}
	}

	public static synchronized void w(String tag, String msg) {
		msg = callerLocation() + " : " + msg;
		formatAndWrite(tag, msg);
		Log.w(tag, msg);
		if(logCallBack != null) {
			logCallBack.onLog(Log.WARN, tag, msg);
		}
	}

	/**
	 * 写日志
	 * @param logLevel 日志级别
	 * @param tag TAG
	 * @param msg 日志内容
	 */
	static synchronized void logWithLevel(int logLevel, String tag, String msg) {
		// Unlike v, d and i, this adds no caller prefix and calls the callback even when debug
		// mode is off. Only the logcat output is gated here.
		formatAndWrite(tag, msg);
		switch (logLevel) {
			case Log.DEBUG:
				if(RKCloud.getDebugMode()) {
					Log.d(tag, msg);
				}
				break;

			case Log.ERROR:
				if(RKCloud.getDebugMode()) {
					Log.e(tag, msg);
				}
				break;

			case Log.INFO:
				if(RKCloud.getDebugMode()) {
					Log.i(tag, msg);
				}
				break;

			case Log.VERBOSE:
				if(RKCloud.getDebugMode()) {
					Log.v(tag, msg);
				}
				break;

			case Log.WARN:
				if(RKCloud.getDebugMode()) {
					Log.w(tag, msg);
				}
				break;

			// Unknown levels print as debug but reach the callback with their original value.
			default:
				if(RKCloud.getDebugMode()) {
					Log.d(tag, msg);
				}
				break;
		}

		if(logCallBack != null) {
			logCallBack.onLog(logLevel, tag, msg);
		}
	}

	private static synchronized void formatAndWrite(String tag, String msg) {
		// Each entry becomes "[MM-dd HH:mm:ss.SSS] (tag): msg" plus a newline, then is encoded
		// with the platform default charset.
		msg = String.format("[%s] (%s): %s\n", timeFormat.format(new Date()), tag, msg);
		writeToLogFile(msg.getBytes());
	}

	/**
	 * 把日志写入文件
	 * @param msgBytes
	 */
	private static synchronized void writeToLogFile(byte[] msgBytes) {
		if (!RKCloud.getDebugMode()) {
			return ;
		}
		
		if(RKCloud.context == null) { // 关键检查
			return;
		}
		 
		// The file is opened once and kept open. Its name comes from the date at opening, so
		// writes keep going to that file until one fails and this flag resets.
		if(!logFileReady) { // 准备log文件
			try{
				File logDirPath = new File(String.format("%s/com.calvodor.sdk/%s/log/",
						Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)? Environment.getExternalStorageDirectory().getAbsolutePath() : Environment.getRootDirectory().getAbsolutePath(),
						RKCloud.context.getPackageName()));
				if(!logDirPath.exists()) { 
					if(!logDirPath.mkdirs()) { // 创建出错，直接返回
						return;
					}
				} else { // 清理日志文件
					// Old files are pruned only when the folder already exists and the stream is
					// being opened, meaning on the first write in a process or after a failure.
					cleanOldLogs(logDirPath);
				}
				
				String today = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
				File logFile = new File(String.format("%s/%s%s.log", logDirPath.getAbsolutePath(), "", today));
				if(logFile.exists() || logFile.createNewFile()) {
					logStream = new FileOutputStream(logFile, true);
					logFileReady = true;
				}
			}catch(Exception e) {
			}
		}

		if(logStream == null) { // 出错
			logFileReady = false;
			return ;
		}
		
		try {
			if(logStream == null) {
				logFileReady = false;
				return ;
			}
			logStream.write(msgBytes);
		} catch (Exception e) {
			// On a failed write the stream is closed and dropped, so the next call tries to reopen
			// the file.
			logFileReady = false;
			if(logStream != null) {
				try {
					logStream.close();
				} catch (IOException e1) {
					
				}
			}
			logStream = null;
		}
	}
	
	private static FileOutputStream logStream = null;
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.PRC);
	private static boolean logFileReady = false; 
	// 清楚10天前的日志文件
	private static void cleanOldLogs(File logDirPath) {
		File[] oldLogs = logDirPath.listFiles();
		if(oldLogs == null || oldLogs.length <= 0) {
			return ;
		}
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -10);
		String pastName = String.format("%s%s.log", "", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		
		for(File file : oldLogs) {
			// Names are date strings, so a case-insensitive text compare orders them by date. The
			// file for exactly ten days ago is deleted, along with any file whose name sorts
			// before it.
			if(file.isFile() && file.getName().compareToIgnoreCase(pastName) <= 0) {
				file.delete();
			}
		}
	}

	/**
	 * 获取调用位置行号和方法
	 * @return
	 */
	private static String callerLocation() {
		// The depth is fixed at 4, so this must be called directly from a public logging method;
		// an extra wrapper call would shift the reported frame.
		int lineLocation = 4;
		return Thread.currentThread().getStackTrace()[lineLocation].getMethodName()
			+"["
			+Thread.currentThread().getStackTrace()[lineLocation].getLineNumber()
			+"]";
	}
}
