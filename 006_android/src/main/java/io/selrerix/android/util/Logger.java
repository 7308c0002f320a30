package io.selrerix.android.util;

import android.util.Log;

/**
 * The SDK's log. The calls without a message log where they were made from.
 */
public final class Logger {
	static final String TAG = "SELRERIX";

	private Logger() {
	}

	private static void where(int priority) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (int i = 1; i < stack.length; i++) {
			if (!stack[i].getClassName().equals(Logger.class.getName()) && !stack[i].getClassName().startsWith("java.lang.Thread")) {
				Log.println(priority, TAG, stack[i].getClassName() + "." + stack[i].getMethodName() + ":" + stack[i].getLineNumber());
				return;
			}
		}
	}

	public static void verbose() {
		where(Log.VERBOSE);
	}

	public static void debug() {
		where(Log.DEBUG);
	}

	public static void info() {
		where(Log.INFO);
	}

	public static void warn() {
		where(Log.WARN);
	}

	public static void error() {
		where(Log.ERROR);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void warnMissingPackage() {
		Log.w(TAG, "meta-data: SELRERIX_PKG - not defined in AndroidManifest.xml");
	}
}
