/*
 * Initializes the SDK once per process and publishes app identity and configuration through public
 * static fields that other code reads directly. `initialize` stops early if the controller reports
 * the service stopped. Otherwise it reads package, version, icon and label from the
 * PackageManager, then takes the app key and other settings from manifest meta-data. It accepts
 * only a 24-character key and finally enables services through DeviceHelper. `getSelrerixPackage`
 * reuses the cached package value or reads it again from meta-data.
 */
package io.selrerix.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import io.selrerix.android.util.Logger;
import io.selrerix.android.core.SelreRixController;
import io.selrerix.android.util.DeviceHelper;
import io.selrerix.android.manager.SelreRixManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkBootstrap {

	/**
	 * Set only after every step of initialize succeeds, so a call that returns false leaves it
	 * unset and a later call repeats the whole sequence.
	 */
	private static AtomicBoolean initialized = new AtomicBoolean(false);

	public static String appKey = "";

	public static String appTag;  

	public static String xiaomiAppId = "";

	public static String xiaomiAppKey = "";

	public static String selrerixPackage = null;

	public static String appLabel;

	public static int appIcon;

	public static boolean enabled = false;

	public static String packageName;

	public static int versionCode;

	public static String versionName;

	public static Context applicationContext;

	public static boolean initialize(Context ctx) {
        if (initialized.get())
        	return true;

	    // Any exception escaping the steps below returns false, but static fields assigned before
	    // the failure keep their new values.
	    try {
			if (SelreRixController.checkServiceStopped(ctx)) {
				return false;
			}

			Logger.info("SELRERIX", "The Selrerix sdk version is 1.8.5");

			ApplicationInfo ai = getAppInfo(ctx);
	        if (ai == null) {
	            Logger.error("SELRERIX", "Failed to init due to null ApplicationInfo.");
	            return false;
	        }

			try {
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				// A null versionName throws on length() and is caught below, leaving versionName
				// null while versionCode is already stored.
				versionCode = pi.versionCode;
				// human readable version string, may be null
				versionName = pi.versionName;
				// Long names are cut to their first 30 characters, so a 35-character name keeps
				// characters 0 to 29.
				if (versionName.length() > 30) {
					versionName = versionName.substring(0, 30);
				}
			} catch (Exception ex) {
				Logger.info("SELRERIX", "Failed to get versionCode or versionName in AndroidManifest.xml.");
			}

			applicationContext = ctx.getApplicationContext();
			packageName = ctx.getPackageName();
			appIcon = ai.icon;
			// A zero icon is only logged and initialization continues.
			if (appIcon == 0) {
				Logger.error("SELRERIX", "Failed to get Application icon in AndroidManifest.xml");
			}
			appLabel = ctx.getPackageManager().getApplicationLabel(ai).toString();

			Bundle metaData = null;
			try {
				// This second lookup asks for GET_META_DATA, which the earlier getAppInfo lookup
				// did not request.
				ApplicationInfo appi = ctx.getPackageManager().getApplicationInfo(
						ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (appi != null) {
					metaData = appi.metaData;
				} else {
					Logger.error("SELRERIX", "Failed to get ApplicationInfo in AndroidManifest.xml");
				}
			} catch (PackageManager.NameNotFoundException ex) {
				Logger.info("SELRERIX", "Failed to get application info in AndroidManifest.xml", ex);
			}

			if (metaData != null) {
				// A manifest SELRERIX_APPKEY takes precedence; the value in SelreRixManager.AppKey is
				// only a fallback when the manifest entry is blank.
				appKey = metaData.getString("SELRERIX_APPKEY");
				if (DeviceHelper.isBlank(appKey))
					appKey = SelreRixManager.AppKey;
				if (DeviceHelper.isBlank(appKey)) {
					Logger.error("SELRERIX", "SELRERIX_APPKEY - not defined in AndroidManifest.xml");
					return false;
				}
				// The key must be exactly 24 characters, whichever source supplied it.
				if (appKey.length() != 24) {
					Logger.error("SELRERIX", "Invalid AppKey : " + appKey + ", Please get your Appkey from portal!");
					return false;
				}
				Logger.info("SELRERIX", "SelreRix AppKey - " + appKey);

				// The id/key pair is read from meta-data only when both fields are still empty, so
				// values assigned before initialize are kept.
				if (xiaomiAppId.length() == 0 && xiaomiAppKey.length() == 0) {
					xiaomiAppId = metaData.getString("XIAOMI_APPID");
					xiaomiAppKey = metaData.getString("XIAOMI_APPKEY");
				}

				// A blank package value only logs a warning and does not fail initialization.
				selrerixPackage = metaData.getString("SELRERIX_PKG");
				if (DeviceHelper.isBlank(selrerixPackage)) {
					Logger.warnMissingPackage();
				} else {
					Logger.info("SELRERIX", "meta-data: SELRERIX_PKG - " + selrerixPackage);
				}
			} else {
				// Without manifest meta-data the key can only come from a value already in appKey
				// or from SelreRixManager.AppKey.
				if (DeviceHelper.isBlank(appKey))
					appKey = SelreRixManager.AppKey;
				if (DeviceHelper.isBlank(appKey)) {
					Logger.error("SELRERIX", "NO meta-data defined in AndroidManifest.xml.");
					return false;
				}
				if (appKey.length() != 24) {
					Logger.error("SELRERIX", "Invalid AppKey : " + appKey + ", Please get your Appkey from portal!");
					return false;
				}
				Logger.info("SELRERIX", "SelreRix AppKey - " + appKey);
			}

			// These system properties are set only on API level 8.
			if (Build.VERSION.SDK_INT == 8) {
				System.setProperty("java.net.preferIPv4Stack", "true");
				System.setProperty("java.net.preferIPv6Addresses", "false");
			}

			DeviceHelper.enableServices(ctx);

			// This is reached only after all checks passed and services were enabled.
			initialized.set(true);

		} catch (Exception e) {
			Logger.error("SELRERIX", "Failed to init.", e);
			return false;
		}

		return true;
	}

	/**
	 * Returns null instead of throwing when the package is not found, and initialize treats that
	 * as failure.
	 */
	private static ApplicationInfo getAppInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			return pm.getApplicationInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("SELRERIX", "Failed to get Application info", e);
		}
		return null;
	}

	/**
	 * Get Selrerix Package
	 *
	 * @return the SELRERIX_PKG meta-data value, or null when it is not defined
	 */
	public static String getSelrerixPackage(Context ctx) {
		// Returns the value cached by initialize or by an earlier call, so meta-data is read again
		// only while the field is blank.
		if (!DeviceHelper.isBlank(selrerixPackage)) {
			return selrerixPackage;
		}

		Bundle metaData = null;
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null) {
				metaData = ai.metaData;
			} else {
				Logger.error("SELRERIX", "Failed to get ApplicationInfo in AndroidManifest.xml");
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.info("SELRERIX", "Failed to get application info in AndroidManifest.xml", ex);
		}

		if (metaData == null) {
			return null;
		}

		// A blank result is still stored here, so the next call sees a blank field and reads
		// meta-data again.
		selrerixPackage = metaData.getString("SELRERIX_PKG");
		if (DeviceHelper.isBlank(selrerixPackage)) {
			Logger.warnMissingPackage();
			return null;
		}

		return selrerixPackage;
	}
}
