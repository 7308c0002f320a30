package com.calvodor.sdkbase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 设备和应用信息
 */
final class DeviceInfo
{
	/** 应用在 AndroidManifest.xml 的 application 中以此名称的 meta-data 给出 SDK key */
	static final String SDK_KEY = "RKCLOUD_KEY";

	private DeviceInfo()
	{
	}

	/**
	 * 应用 manifest 中的 SDK key，没有时为 null
	 */
	static String getSdkKey(Context context)
	{
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(SDK_KEY);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	static String getPackageName(Context context)
	{
		return context.getPackageName();
	}

	static String getOsName()
	{
		return "Android";
	}

	static String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	static String getDeviceModel()
	{
		return Build.MODEL;
	}
}
