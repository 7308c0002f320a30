package io.selrerix.android.util;

import android.content.Context;

/**
 * Uploads the push platform id in the background.
 */
public final class ContextCallTask implements Runnable {
	final Context context;
	final int platform;
	final String pushId;

	public ContextCallTask(Context context, int platform, String pushId) {
		this.context = context;
		this.platform = platform;
		this.pushId = pushId;
	}

	@Override
	public void run() {
		DeviceHelper.uploadPlatformInfo(context, platform, pushId);
	}
}
