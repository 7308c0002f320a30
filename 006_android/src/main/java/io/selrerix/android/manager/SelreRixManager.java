package io.selrerix.android.manager;

/**
 * What an app sets in code for the SDK.
 */
public final class SelreRixManager {
	/** the app key when the manifest gives no SELRERIX_APPKEY; 24 characters */
	public static String AppKey = "";

	private SelreRixManager() {
	}
}
