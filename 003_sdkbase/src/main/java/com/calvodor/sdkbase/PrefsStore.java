package com.calvodor.sdkbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/** 缓存存储 */
final class PrefsStore
{

	private SharedPreferences prefs = null;
	private static PrefsStore instance;

	/**
	 * This requires RKCloud.context to be set before first use, otherwise construction fails.
	 */
	private PrefsStore()
	{
		prefs = RKCloud.context.getSharedPreferences("rkcloud",Context.MODE_PRIVATE);
	}

	/**
	 * Lazy creation is unsynchronised. Concurrent first calls may each build an instance, but all
	 * of them read the same "rkcloud" file.
	 */
	public static PrefsStore getInstance()
	{
		if (instance == null)
		{
			instance = new PrefsStore();
		}

		return instance;
	}

	/**
	 * 清空所有存储的内容
	 */
	public final void clear()
	{
		prefs.edit().clear().commit();
	}

	/**
	 * 存储
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public final boolean saveInt(String key, int value)
	{
		// commit writes synchronously and returns whether the write succeeded, so callers can
		// check the boolean.
		Editor editor = prefs.edit();
		editor.putInt(key, value);

		return editor.commit();
	}

	/**
	 * 存储
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public final boolean saveLong(String key, long value)
	{
		Editor editor = prefs.edit();
		editor.putLong(key, value);

		return editor.commit();
	}

	/**
	 * 存储
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public final boolean saveString(String key, String value)
	{
		Editor editor = prefs.edit();
		editor.putString(key, value);

		return editor.commit();
	}

	/**
	 * 获取存储的信息
	 * 
	 * @param key
	 * @param defValue 如果不存在的默认值
	 * @return
	 */
	public final int getInt(String key, int defValue)
	{
		return prefs.getInt(key, defValue);
	}

	/**
	 * 获取存储的信息
	 * 
	 * @param key
	 * @param defValue 如果不存在的默认值
	 * @return
	 */
	public final long getLong(String key, long defValue)
	{
		return prefs.getLong(key, defValue);
	}

	/**
	 * 获取存储的信息
	 * 
	 * @param key
	 * @param defValue 如果不存在的默认值
	 * @return
	 */
	public final String getString(String key, String defValue)
	{
		return prefs.getString(key, defValue);
	}
}
