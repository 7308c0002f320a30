package io.selrerix.android.core;

import android.os.PowerManager;

/**
 * Holds the wake lock taken while a ping is under way.
 */
public final class WakeLockManager
{
    private static final WakeLockManager INSTANCE = new WakeLockManager();
    private PowerManager.WakeLock wakeLock;

    private WakeLockManager()
    {
    }

    public static WakeLockManager getInstance()
    {
        return INSTANCE;
    }

    public synchronized PowerManager.WakeLock getWakeLock()
    {
        return wakeLock;
    }

    /**
     * A lock still held is released first, so only one is ever held.
     */
    public synchronized void setWakeLock(PowerManager.WakeLock lock)
    {
        if (wakeLock != null && wakeLock != lock && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = lock;
    }
}
