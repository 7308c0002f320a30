package io.selrerix.android.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for delayed tasks.
 */
public final class BackgroundWorker {
	private static BackgroundWorker instance;
	private final Handler handler;

	private BackgroundWorker() {
		HandlerThread thread = new HandlerThread("SelreRixWorker");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public static synchronized BackgroundWorker getInstance() {
		if (instance == null)
			instance = new BackgroundWorker();
		return instance;
	}

	public static void postTask(Runnable task, long delayMillis) {
		getInstance().handler.postDelayed(task, delayMillis);
	}
}
