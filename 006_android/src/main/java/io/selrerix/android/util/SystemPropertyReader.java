package io.selrerix.android.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads Android system properties.
 */
public final class SystemPropertyReader {
	private SystemPropertyReader() {
	}

	/**
	 * The property's value, or def when it is not set or cannot be read.
	 */
	public static String getSystemProperty(Context context, String key, String def) {
		try {
			Method get = context.getClassLoader().loadClass("android.os.SystemProperties").getMethod("get", String.class, String.class);
			String value = (String) get.invoke(null, key, def);
			return DeviceHelper.isBlank(value) ? def : value;
		} catch (Exception e) {
			return def;
		}
	}
}
