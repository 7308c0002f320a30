/*
 * Wraps one lazily created partial wake lock that is held at most once at a time. acquire takes it
 * only if it is not held, release drops it only if it is held, and both run under the helper's
 * lock.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

class WakeLockHelper {

    private Context context;
    private PowerManager.WakeLock wakeLock;
    private String tag = WakeLockHelper.class.getSimpleName();
    private static final AtomicInteger counter = new AtomicInteger(1);
    private int wakeLockFlags = PowerManager.PARTIAL_WAKE_LOCK;

    public WakeLockHelper(Context context) {
        this.context = context;
    }

    public final void acquire() {

        synchronized (this) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // The static counter gives each helper's lock a distinct tag, such as
                // WakeLockHelper1 and then WakeLockHelper2.
                wakeLock = powerManager.newWakeLock(wakeLockFlags, tag + counter.getAndIncrement());
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            } else {
                Log.w(tag, "WakeLock was locked, so wake do nothing.");
            }
        }
    }

    public final void release() {
        synchronized (this) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
