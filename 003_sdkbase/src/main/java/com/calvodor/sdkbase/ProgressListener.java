/*
 * Callback given the running count of bytes transferred so far.
 */
package com.calvodor.sdkbase;

interface ProgressListener {
    void onProgress(long transferred);
}
