package io.selrerix.android.util;

/**
 * Resolves a host name on its own thread, so the caller can stop waiting.
 */
public final class ResultFetchTask implements Runnable {
	final String host;
	private volatile String result;

	public ResultFetchTask(String host) {
		this.host = host;
	}

	@Override
	public void run() {
		result = DeviceHelper.resolveHost(host);
	}

	/** the address, or null while unresolved */
	public String getResult() {
		return result;
	}
}
