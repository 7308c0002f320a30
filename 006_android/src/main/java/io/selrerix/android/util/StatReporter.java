package io.selrerix.android.util;

import android.content.Context;

import io.selrerix.android.SdkBootstrap;
import io.selrerix.android.core.SelreRixController;
import io.selrerix.android.core.SelreRixService;

import org.json.JSONObject;

/**
 * The periodic statistics report: the app, the client and the network, sent as a report on the
 * topic "stat".
 */
public final class StatReporter {
	private StatReporter() {
	}

	public static void report(Context context) {
		try {
			JSONObject stat = new JSONObject();
			stat.put("a", SdkBootstrap.appKey);
			stat.put("c", SelreRixService.getClientId(context));
			stat.put("v", SdkBootstrap.versionName);
			stat.put("n", DeviceHelper.getNetworkType(context));
			stat.put("t", System.currentTimeMillis());
			SelreRixController.report(context, "stat", stat.toString());
		} catch (Exception e) {
			Logger.error();
		}
	}
}
