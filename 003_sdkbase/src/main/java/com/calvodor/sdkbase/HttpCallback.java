/*
 * Callback pair through which an HTTP worker thread reports its result and progress.
 */
package com.calvodor.sdkbase;

public interface HttpCallback {
	void onThreadResponse(Result result);
	
	void onThreadProgress(Progress progress);
}
